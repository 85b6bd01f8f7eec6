/*
 * Persists the app's account, plan, calling, currency and reward-tracking values as key-value
 * entries in one private SharedPreferences file, with a getter and a setter per value. The
 * constructor opens the file and takes one editor that every setter reuses; each setter puts its
 * value and calls commit(), which writes to disk on the calling thread before returning, so the
 * value is readable at once through any instance. Getters read the file directly and fall back to
 * a fixed default when a key is absent. The conference contact list is the exception: it lives in
 * the context's default preferences file, which clearSession does not touch.
 */
package com.midetor.midetorApp.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Defaults differ by getter: most String getters return null and Boolean getters false when
 * nothing is stored, while the country id and position return "0", the coffee flag "false" and the
 * switch flag "true".
 */
public class PrefManager {
    // Shared Preferences
    SharedPreferences pref;

    // Editor for Shared preferences
    SharedPreferences.Editor editor;

    // Context
    Context _context;

    // Shared pref mode
    int PRIVATE_MODE = Context.MODE_PRIVATE;

    // Shared preferences file name
    private static final String PREF_NAME = "com.midetor.midetorApp_Preferences";

    // All Shared Preferences Keys

    public static final String KEY_NAME = "name";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_COMPANYNAME = "company_name";
    private static final String  KEY_FrstNAME = "first_name";
    private static final String KEY_LastNAME = "last_name";
    private static final String KEY_Number = "number";
    private static final String KEY_IS_LOGGED_IN = "isLoggedIn";
    private static final String KEY_DISPLAYBalance = "display_balance";
    private static final String KEY_IS_WAITING_FOR_SMS = "IsWaitingForSms";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_DeviceId = "device_id";

    private static final String KEY_Base_Currency = "Base_currency";
    private static final String KEY_Currencycode = "currency_code";

    public static final String KEY_PRICE = "price";
    public static final String SWITCH_FLAG = "switch_flag";

    public static final String Key_OTPNUMBER = "otp_number";
    /**
     * Holds the same string as KEY_Number, so setKey_sIGNUPNUMBER and setKEY_Number write one
     * shared entry and the later call wins.
     */
    public static final String Key_sIGNUPNUMBER = "number";
    public static final String Key_Didestinationno = "extension";
    public static final String Key_ContactUs = "contact_us";
    public static final String  KEY_PAYPAL_TAX = "paypal_tax";
    public static final String  KEY_PAYPAL_CLIENTID = "paypal_clientid";
    public static final String  KEY_PAYPAL_STATUS = "paypal_status";
    public static final String  KEY_STRIPE_PUBLIC_KEY = "stripe_public_key";
    public static final String KEY_EXP_DATE = "pExpDate";

    /**
     * Both set_balance/get_balance and setBalance/getBalance use this key, so the two pairs read
     * and write one value.
     */
    public static final String KEY_BALANCE = "balance";
    public static final String KEY_IS_ONGOING_CALL = "ongoing_call";
    public static final String KEY_CALLING_FLAG = "calling_flag";

    public static final String KEY_IMAGE_PATH = "image_path";
    public static final String KEY_DESCRIPTION = "description";
    /**
     * The stored key includes its leading space, so the value is found only through this exact
     * constant.
     */
    public static final String KEY_SELECTED_PLAN_TYPE = " plan_type";
    public static final String KEY_LOGIN_USER = "login_user";
    public static final String KEY_AVAILABLE_SEC = "available_sec";
    public static final String KEY_RECURRING_MAIN = "recurring_main";
    public static final String KEY_RATE_FLAG = "rate_flag";
    public static final String KEY_ISONLINE = "is_online";
    public static final String KEY_DIGITS_ON_TEXT_WATCHER = "digits_text_watecher";
    public static final String KEY_COUNTRY_CODE = "country_code";
    public static final String KEY_SELECTED_COUNTRY_ID = "selected_country_id";
    public static final String KEY_SELECTED_COUNTRY_POS = "selected_country_pos";
    public static final String KEY_CONTACT_SYNC = "contact_sync";
    public static final String KEY_COUNTRY_ID = "country_id";
    public static final String KEY_DIALPAD_COUNTY_CODE = "dialpad_country_code";
    public static final String KEY_DIALPAD_COUNTY_ID = "dialpad_country_id";

    public static final String coffeeFlag = "coffeeFlag";
    public static final String wheelFlag = "wheelFlag";
    public static final String coffeeTime = "coffeeTime";
    /**
     * Keys here repeat under other names: DateFlag and DateFlag_AD are both "currentDate",
     * KEY_CLICKCOUNTER and KEY_CLICKCOUNTER_Ad are both "clickCount", KEY_DATE_EARN and
     * KEY_DATE_Ad are both "date_earn". Every pair reads and writes one stored value. Flag (the
     * plan auto-renew Boolean) and KEY_FLAG (a String) have keys of their own.
     */
    public static final String Keydate = "date";
    public static final String Flag = "flag";
    public static final String DateFlag = "currentDate";
    public static final String KEY_CLICKCOUNTER = "clickCount";
    public static final String KEY_DATE_EARN = "date_earn";
    public static final String KeyDay = "days";
    public static final String KeyDateTime = "date_time";
    public static final String KEY_DATE_COINTEXT = "coinText";
    public static final String KEY_Local_Currency = "currency";

    public static final String DateFlag_AD  = "currentDate";
    public static final String KEY_CLICKCOUNTER_Ad = "clickCount";
    public static final String KEY_DATE_Ad  = "date_earn";
    public static final String KEY_FLAG = "ad_flag";

    /**
     * Written only by setSignUpCredential and read back only through getSignUpCredential's map
     * under "id".
     */
    private static final String KEY_ID = "id";

    /**
     * context must be non-null, since getSharedPreferences is called on it at once.
     */
    public PrefManager(Context context) {
        this._context = context;
        // getSharedPreferences with the same name yields the same file, so separate PrefManager
        // instances see each other's committed values.
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    /**
     * flag is a boxed Boolean, and a null value throws NullPointerException when unboxed for
     * putBoolean.
     */
    public void set_is_ongoing_call_flag(Boolean flag) {
        editor.putBoolean(KEY_IS_ONGOING_CALL, flag);
        editor.commit();
    }

    public Boolean get_is_ongoing_call_flag() {
        // Reads false when the flag was never set or after clearSession.
        return pref.getBoolean(KEY_IS_ONGOING_CALL, false);
    }

    public String getKeyLoginUser() {
        return pref.getString(KEY_LOGIN_USER, null);
    }

    public void setKeyLoginUser(String loginUser) {
        editor.putString(KEY_LOGIN_USER, loginUser);
        editor.commit();
    }

    /**
     * Serializes the ids as a JSON array, e.g. ids 4 and 9 become "[4,9]" and an empty list
     * becomes "[]"; id must be non-null because addAll throws NullPointerException on null.
     */
    public void setCallerIdArray(ArrayList<Integer> id){

        Gson gson = new Gson();
        List<Integer> textList = new ArrayList<Integer>();
        textList.addAll(id);
        String jsonText = gson.toJson(textList);
        // The key is a literal with no constant, so getCallerIdArray must repeat the same text to
        // find it.
        editor.putString("caller_id_for_conference_call", jsonText);
        editor.commit();
        editor.apply();
    }

    /**
     * Returns the raw JSON text rather than a list, so callers parse it themselves; null if
     * nothing was stored or after clearSession.
     */
    public String getCallerIdArray(){
        return pref.getString("caller_id_for_conference_call", null);
    }

    /**
     * Writes to the context's default preferences file, not the PREF_NAME file, so clearSession
     * leaves this list in place.
     */
    public void manageConferenceContact(Context ctx,ArrayList<String> number){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // This local editor shadows the field, so these writes never pass through the shared
        // editor or its pending puts.
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        List<String> textList1 = new ArrayList<String>();
        // A non-null list, even an empty one, is stored as JSON text, e.g. numbers "101" and "102"
        // give ["101","102"].
        if (number!=null){
            textList1.addAll(number);
            System.out.println("Manage contact pref : "+textList1.size());
            String jsonText = gson.toJson(textList1);
            editor.putString("manage_conference_contact",jsonText);
        }else {
            // Putting null removes the entry, so getManageConferenceContact then returns null.
            editor.putString("manage_conference_contact",null);
        }
        editor.commit();
        editor.apply();
    }

    /**
     * Must be given a context that reaches the same default file as manageConferenceContact;
     * returns raw JSON or null.
     */
    public String getManageConferenceContact(Context ctx){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getString("manage_conference_contact",null);
    }

    public String getKeyDialpadCountyId() {
        return pref.getString(KEY_DIALPAD_COUNTY_ID, null);
    }

    public String getKeyDialpadCountyCode() {
        return pref.getString(KEY_DIALPAD_COUNTY_CODE, null);
    }

    public void setKeyDialpadCountyId(String dialpad_country_id) {
        editor.putString(KEY_DIALPAD_COUNTY_ID, dialpad_country_id);
        editor.commit();
    }

    public void setKeyDialpadCountyCode(String dialpad_country_code) {
        editor.putString(KEY_DIALPAD_COUNTY_CODE, dialpad_country_code);
        editor.commit();
    }

    public void setIsWaitingForSms(boolean isWaiting) {
        editor.putBoolean(KEY_IS_WAITING_FOR_SMS, isWaiting);
        editor.commit();
    }

    public void set_contact_sync(boolean contact) {
        editor.putBoolean(KEY_CONTACT_SYNC, contact);
        editor.commit();
    }

    public boolean get_contact_sync() {
        return pref.getBoolean(KEY_CONTACT_SYNC, false);
    }

    public boolean isWaitingForSms() {
        return pref.getBoolean(KEY_IS_WAITING_FOR_SMS, false);
    }


    /**
     * Overwrites whatever setKEY_Number last stored, as both use the "number" entry.
     */
    public void setKey_sIGNUPNUMBER(String signupnumber) {
        editor.putString(Key_sIGNUPNUMBER, signupnumber);
        editor.commit();
    }

    public String getKey_sIGNUPNUMBER() {
        return pref.getString(Key_sIGNUPNUMBER, null);
    }

    public void setKey_Didestinationno(String destinationno) {
        editor.putString(Key_Didestinationno, destinationno);
        editor.commit();
    }

    public String getKey_Didestinationno() {
        return pref.getString(Key_Didestinationno, null);
    }

    public void setKey_OTPNUMBER(String otpnumber) {
        editor.putString(Key_OTPNUMBER, otpnumber);
        editor.commit();
    }
    public String getKey_OTPNUMBER() {
        return pref.getString(Key_OTPNUMBER, null);
    }

    public void setToken(String token) {
        editor.putString(KEY_TOKEN, token);
        editor.commit();
    }

    public String getToken() {
        // Returns null before any token is stored and after clearSession.
        return pref.getString(KEY_TOKEN, null);
    }

    public void setKEY_DeviceId(String deviceid) {
        editor.putString( KEY_DeviceId, deviceid);
        editor.commit();
    }

    public String getKEY_DeviceId() {
        return pref.getString( KEY_DeviceId, null);
    }

    public void setKey_ContactUs(String contactus) {
        editor.putString(Key_ContactUs, contactus);
        editor.commit();
    }

    public String getKey_ContactUs() {
        return pref.getString(Key_ContactUs, null);
    }

    public String getKeyPaypalTax() {
        return pref.getString(KEY_PAYPAL_TAX, null);
    }

    public void setKeyPaypalTax(String paypaltax) {
        editor.putString(KEY_PAYPAL_TAX, paypaltax);
        editor.commit();
    }

    public String getKeyPaypalClientid() {
        return pref.getString(KEY_PAYPAL_CLIENTID, null);
    }

    public void setKeyPaypalClientid(String paypalclientid) {
        editor.putString(KEY_PAYPAL_CLIENTID, paypalclientid);
        editor.commit();
    }

    public String getKeyPaypalStatus() {
        return pref.getString(KEY_PAYPAL_STATUS, null);
    }

    public void setKeyPaypalStatus(String paypalstatus) {
        editor.putString(KEY_PAYPAL_STATUS, paypalstatus);
        editor.commit();
    }

    public void setKEY_FrstNAME(String Firstname) {
        editor.putString(KEY_FrstNAME, Firstname);
        editor.commit();
    }

    public String getKEY_FrstNAME() {
        return pref.getString(KEY_FrstNAME, null);
    }

    public void setKEY_LastNAME(String Lastname) {
        editor.putString(KEY_LastNAME, Lastname);
        editor.commit();
    }

    public String getKEY_LastNAME() {
        return pref.getString(KEY_LastNAME, null);
    }

    /**
     * Writes the same "number" entry that setKey_sIGNUPNUMBER and setSignUpCredential write.
     */
    public void setKEY_Number(String Number) {
        editor.putString(KEY_Number, Number);
        editor.commit();
    }
    public void setKeyStripePublicKey(String stripeclientid) {
        editor.putString(KEY_STRIPE_PUBLIC_KEY, stripeclientid);
        editor.commit();
    }

    public String getStripePublickey() {
        return pref.getString(KEY_STRIPE_PUBLIC_KEY, null);
    }
    public String getKEY_Number() {
        return pref.getString(KEY_Number, null);
    }

    public void setKeyPassword(String password) {
        editor.putString(KEY_PASSWORD, password);
        editor.commit();
    }

    public String getKeyPassword() {
        return pref.getString(KEY_PASSWORD, null);
    }

    public void setLoggedIn(boolean setLogin) {
        editor.putBoolean(KEY_IS_LOGGED_IN, setLogin);
        editor.commit();
    }

    /**
     * Defaults to false, so a fresh install or a cleared session reads as logged out.
     */
    public boolean isLoggedIn() {
        return pref.getBoolean(KEY_IS_LOGGED_IN, false);
    }

    /**
     * Removes every entry in the PREF_NAME file (login state, token, plan data, flags, currencies
     * and reward dates alike) but not the conference contact list kept in the default file.
     */
    public void clearSession() {
        editor.clear();
        editor.commit();
    }

    /**
     * Writes all ten values in one commit, so they reach disk together; a null argument removes
     * that entry instead of storing it.
     */
    public void setSignUpCredential(String number, String firstname,String lastname,
                                    String password,String token,String email,
                                    String displaybalance,String id,String deviceid,String companyname) {

        editor.putString(KEY_Number, number);
        editor.putString(KEY_FrstNAME, firstname);
        editor.putString(KEY_LastNAME, lastname);
        editor.putString(KEY_PASSWORD, password);
        editor.putString(KEY_TOKEN, token);
        editor.putString(KEY_EMAIL, email);
        editor.putString(KEY_DISPLAYBalance, displaybalance);
        editor.putString(KEY_ID, id);
        editor.putString(KEY_DeviceId,deviceid);
        editor.putString(KEY_COMPANYNAME,companyname);

        editor.commit();

    }

    /**
     * Builds a fresh map keyed by the stored key strings, e.g. "first_name" and "email"; a missing
     * entry maps to null, so the map always holds exactly ten keys.
     */
    public HashMap<String, String> getSignUpCredential() {
        HashMap<String, String> credential = new HashMap<String, String>();
        credential.put(KEY_Number, pref.getString(KEY_Number, null));
        credential.put(KEY_FrstNAME, pref.getString(KEY_FrstNAME, null));
        credential.put(KEY_LastNAME, pref.getString(KEY_LastNAME, null));
        credential.put(KEY_PASSWORD, pref.getString(KEY_PASSWORD, null));
        credential.put(KEY_TOKEN, pref.getString(KEY_TOKEN, null));
        credential.put(KEY_EMAIL, pref.getString(KEY_EMAIL, null));
        credential.put(KEY_DISPLAYBalance, pref.getString(KEY_DISPLAYBalance, null));
        credential.put(KEY_ID, pref.getString(KEY_ID, null));
        credential.put(KEY_DeviceId, pref.getString(KEY_DeviceId, null));
        credential.put(KEY_COMPANYNAME, pref.getString(KEY_COMPANYNAME, null));
        return credential;
    }


    /*Plan Data*/

    public void set_plan_data(String country_code, String description, String image_path, String name,
                              String available_sec, String price, String recurring_main, String expDate) {

        // All eight plan fields are written by the single commit at the end, so a reader never
        // sees a half-written plan from this method.
        editor.putString(KEY_COUNTRY_CODE, country_code);
        editor.putString(KEY_DESCRIPTION, description);
        editor.putString(KEY_IMAGE_PATH, image_path);
        editor.putString(KEY_NAME, name);
        editor.putString(KEY_AVAILABLE_SEC, available_sec);
        editor.putString(KEY_PRICE, price);
        editor.putString(KEY_RECURRING_MAIN, recurring_main);
        editor.putString(KEY_EXP_DATE, expDate);
        editor.commit();
    }
    public HashMap<String, String> get_plan_data() {
        // Keys the map with the same constants set_plan_data writes, so
        // get_plan_data().get(KEY_PRICE) returns the stored price or null.
        HashMap<String, String> data = new HashMap<String, String>();

        data.put(KEY_COUNTRY_CODE,pref.getString(KEY_COUNTRY_CODE, null));
        data.put(KEY_DESCRIPTION, pref.getString(KEY_DESCRIPTION, null));
        data.put(KEY_IMAGE_PATH, pref.getString(KEY_IMAGE_PATH, null));
        data.put(KEY_NAME, pref.getString(KEY_NAME, null));
        data.put(KEY_AVAILABLE_SEC, pref.getString(KEY_AVAILABLE_SEC, null));
        data.put(KEY_PRICE, pref.getString(KEY_PRICE, null));
        data.put(KEY_RECURRING_MAIN, pref.getString(KEY_RECURRING_MAIN, null));
        data.put(KEY_EXP_DATE, pref.getString(KEY_EXP_DATE, null));

        return data;
    }

    /**
     * Stored under the "flag" key as a Boolean.
     */
    public void set_plan_auto_renew_switch(Boolean flag) {
        editor.putBoolean(Flag, flag);
        editor.commit();
    }

    public Boolean get_plan_auto_renew_switch() {
        // Defaults to false, so an unset switch reads as auto-renew off.
        return pref.getBoolean(Flag, false);
    }

    /*Balance */

    public void set_balance(String balance) {

        editor.putString(KEY_BALANCE, balance);
        editor.commit();
    }
    public String get_balance() {
        return pref.getString(KEY_BALANCE, null);
    }

    /**
     * The online state is stored as text, not as a Boolean, so callers compare strings such as
     * "true".
     */
    public void set_onlineflag(String isOnline) {

        editor.putString(KEY_ISONLINE, isOnline);
        editor.commit();
    }
    public String get_onlineflag() {
        return pref.getString(KEY_ISONLINE, null);
    }



    public void set_rate_flag(Boolean flag){
        editor.putBoolean(KEY_RATE_FLAG,flag);
        editor.commit();
    }

    public Boolean get_rate_flag() {
        // Defaults to false until set_rate_flag stores a value.
        return pref.getBoolean(KEY_RATE_FLAG, false);
    }



    public void set_selected_plan_type(String selected_plan_type) {
        editor.putString(KEY_SELECTED_PLAN_TYPE, selected_plan_type);
        editor.commit();
    }
    public String get_selected_plan_type() {
        return pref.getString(KEY_SELECTED_PLAN_TYPE, null);
    }



    public void set_country_id(String selected_country_id) {
        editor.putString(KEY_SELECTED_COUNTRY_ID, selected_country_id);
        editor.commit();
    }
    public String get_country_id() {
        // Falls back to the text "0" rather than null, so a caller parsing it as a number gets 0
        // when no country was chosen.
        return pref.getString(KEY_SELECTED_COUNTRY_ID, "0");
    }

    public void set_country_position(String selected_country_position) {
        editor.putString(KEY_SELECTED_COUNTRY_POS, selected_country_position);
        editor.commit();
    }
    public String get_country_position() {
        // Also falls back to "0" when no position was stored.
        return pref.getString(KEY_SELECTED_COUNTRY_POS, "0");
    }

    public String getKeyDigitsOnTextWatcher() {
        return pref.getString(KEY_DIGITS_ON_TEXT_WATCHER, null);
    }

    public void setKeyDigitsOnTextWatcher(String dialdigit) {
        editor.putString(KEY_DIGITS_ON_TEXT_WATCHER, dialdigit);
        editor.commit();
    }

    public void set_calling_flag(Boolean flag) {
        editor.putBoolean(KEY_CALLING_FLAG, flag);
        editor.commit();
    }

    public Boolean get_calling_flag() {
        // Defaults to false when no call flag was ever stored.
        return pref.getBoolean(KEY_CALLING_FLAG, false);
    }


    public String getDate(){
        // "date" is an entry apart from "date_earn", "date_time" and "currentDate".
        return pref.getString(Keydate,null);
    }
    public void setDate(String date){
        editor.putString(Keydate,date);
        editor.commit();
    }

    /**
     * Shares its "date_earn" entry with setDateAd, so either setter replaces the other's value.
     */
    public void setDateEarn(String dateTime) {
        editor.putString(KEY_DATE_EARN, dateTime);
        editor.commit();
    }

    public String getDateEarn() {
        return pref.getString(KEY_DATE_EARN, null);
    }



    /**
     * The count is kept as text, e.g. "3", so callers convert it to a number and back; it shares
     * its entry with setClickCounterAd.
     */
    public void setClickCounter(String clickCount) {
        editor.putString(KEY_CLICKCOUNTER, clickCount);
        editor.commit();
    }

    public String getClickCounter() {
        return pref.getString(KEY_CLICKCOUNTER, null);
    }

    public String getDateFlag(){
        // Reads the "currentDate" entry that getDateFlagAd also reads.
        return pref.getString(DateFlag,null);
    }
    public void setDateFlag(String flag){
        editor.putString(DateFlag,flag);
        editor.commit();
    }

    public String getCoffeeFlag() {
        // Falls back to the text "false", a String rather than a Boolean, so callers compare it
        // with string equality.
        return pref.getString(coffeeFlag, "false");
    }

    public void setCoffeeFlag(String Flag) {
        editor.putString(coffeeFlag, Flag);
        editor.commit();
    }

    public String getCoffeeTime() {
        return pref.getString(coffeeTime, null);
    }

    public void setCoffeeTime(String Time) {
        editor.putString(coffeeTime, Time);
        editor.commit();
    }

    public String getWheelFlag() {
        // Unlike getCoffeeFlag, this returns null when unset.
        return pref.getString(wheelFlag, null);
    }

    public void setWheelFlag(String Flag) {
        editor.putString(wheelFlag, Flag);
        editor.commit();
    }

    /*Balance */

    public String getBalance() {
        // Returns the same value as get_balance.
        return pref.getString(KEY_BALANCE, null);
    }

    public void setBalance(String BALANCE) {
        editor.putString(KEY_BALANCE, BALANCE);
        editor.commit();
    }




    /*Shared preference For Advertisement*/


    public void setDateAd(String dateTime) {
        // Uses KEY_DATE_EARN directly, so a value set here is what getDateEarn returns.
        editor.putString(KEY_DATE_EARN, dateTime);
        editor.commit();
    }

    public String getDateAd() {
        return pref.getString(KEY_DATE_EARN, null);
    }



    public void setClickCounterAd(String clickCount) {
        // Writes the "clickCount" entry shared with setClickCounter, so ad and earn counts are one
        // number.
        editor.putString(KEY_CLICKCOUNTER, clickCount);
        editor.commit();
    }

    public String getClickCounterAd() {
        return pref.getString(KEY_CLICKCOUNTER, null);
    }

    public String getDateFlagAd(){
        // Same "currentDate" entry as getDateFlag.
        return pref.getString(DateFlag,null);
    }
    public void setDateFlagAd(String flag){
        editor.putString(DateFlag,flag);
        editor.commit();
    }
    public String getDays(){
        // The day count is kept as text and is null until setDays runs.
        return pref.getString(KeyDay,null);
    }
    public void setDays(String days){
        editor.putString(KeyDay,days);
        editor.commit();
    }

    public String getFlag(){
        // Reads the "ad_flag" String, which returns null when unset.
        return pref.getString(KEY_FLAG,null);
    }
    /**
     * Stored under "ad_flag", apart from the Boolean of set_plan_auto_renew_switch.
     */
    public void setFlag(String flag){
        editor.putString(KEY_FLAG,flag);
        editor.commit();
    }



    public void set_switch_flag(String flag) {
        editor.putString(SWITCH_FLAG, flag);
        editor.commit();
    }

    public String get_switch_flag() {
        // Defaults to the string "true", so an unset switch reads as on, unlike the Boolean flags
        // here, which default to false.
        return pref.getString(SWITCH_FLAG, "true");
    }

    public String getKeyDateCointext() {
        return pref.getString(KEY_DATE_COINTEXT, null);
    }

    public void setKeyDateCointext(String Date) {
        editor.putString(KEY_DATE_COINTEXT, Date);
        editor.commit();
    }



    public void setDateTime(String dateTime) {
        // "date_time" is an entry apart from the other date keys.
        editor.putString(KeyDateTime, dateTime);
        editor.commit();
    }

    public String getDateTime() {
        return pref.getString(KeyDateTime, null);
    }




    public void setBaseCurrency(String baseCurrency) {
        // Stored under "Base_currency", apart from the local currency entry.
        editor.putString(KEY_Base_Currency, baseCurrency);
        editor.commit();
    }

    public String getBaseCurrency() {
        return pref.getString(KEY_Base_Currency, null);
    }

    public void setLocalCurrency(String localCurrency) {
        // Stored under "currency", so the base and local currency are kept and read independently.
        editor.putString(KEY_Local_Currency, localCurrency);
        editor.commit();
    }

    public String getLocalCurrency() {
        return pref.getString(KEY_Local_Currency, null);
    }

}
