/*
 * Gives screens one place for shared app state. Lists and strings go through putString and
 * getString into one private SharedPreferences file, with lists turned into JSON by Gson and read
 * back through getList with a TypeToken type. Network, SIP and payment flags live in static
 * fields. Because both stores sit outside the instance, the lazily made singleton and any instance
 * built with new see the same values. The other helpers parse server JSON, show toasts, check
 * connectivity and screen size, hide the keyboard and build initials tiles for contacts.
 */
package com.midetor.midetorApp.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.midetor.midetorApp.contactsync.pojo.PhoneBookRecord;
import com.midetor.midetorApp.contactsync.pojo.PhonePojo;
import com.midetor.midetorApp.models.CountryList;
import com.midetor.midetorApp.models.CurrencyList;
import com.midetor.midetorApp.models.PlanCountryList;
import com.midetor.midetorApp.ui.view.java.model.Boast;
import com.midetor.midetorApp.ui.view.java.model.RateList;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Values shared between screens. Lists and strings are kept in their own SharedPreferences file
 * (Gson for lists), so any instance, new or singleton, reads what another one stored; the flags
 * without a Context are static.
 */
public class GlobalClass {

    /**
     * Name of the preferences file that every stored value shares; changing it leaves values
     * stored earlier under the old name unread.
     */
    private static final String PREF_NAME = "com.midetor.midetorApp_GlobalClass";

    private static GlobalClass instance;

    /**
     * These are static, so they last only as long as the process and are the same for every
     * instance; none of them is written to preferences.
     */
    private static boolean isOnline;
    private static String accountStatus;
    private static int accountStatusCode;
    private static boolean isFocusable;
    /**
     * These two are boxed, so their getters return null rather than false until a setter first
     * runs.
     */
    private static Boolean isCardSaved;
    private static Boolean temporaryDetailStored;
    private static String isPlanPurchased;

    public GlobalClass() {
    }

    /**
     * Synchronized so that two threads calling at once cannot each create an instance; instances
     * made with new still read the same preferences and statics.
     */
    public static synchronized GlobalClass getInstance() {
        if (instance == null) {
            instance = new GlobalClass();
        }
        return instance;
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private static void putString(Context ctx, String key, String value) {
        // commit writes to disk before returning; a null value removes the key, since
        // SharedPreferences treats putString with null as a remove.
        prefs(ctx).edit().putString(key, value).commit();
    }

    private static String getString(Context ctx, String key) {
        // Null when the key was never stored or was removed.
        return prefs(ctx).getString(key, null);
    }

    /**
     * The Type is needed because generics are erased: Gson can only build list elements of the
     * right class from a TypeToken's type. Returns null, not an empty list, when nothing is
     * stored.
     */
    private static <T> ArrayList<T> getList(Context ctx, String key, Type type) {
        String json = getString(ctx, key);
        return json == null ? null : new Gson().<ArrayList<T>>fromJson(json, type);
    }

    /** The value of key in a JSON body, e.g. the message of {"error":"..."}; null if absent. */
    public String trimMessage(String body, String key) {
        try {
            // A body that is not JSON, or lacks the key, ends in the catch and yields null; e.g.
            // {"error":"Bad PIN"} with key "error" gives "Bad PIN".
            return new JSONObject(body).getString(key);
        } catch (Exception e) {
            return null;
        }
    }

    public void displayMessage(Context ctx, String message) {
        // A null message, as trimMessage returns on failure, shows nothing.
        if (message != null) {
            Boast.makeText(ctx, message, android.widget.Toast.LENGTH_LONG).show();
        }
    }

    public boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null, which counts as offline.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void hideKeypad(Activity activity) {
        View view = activity.getCurrentFocus();
        // Without a focused view there is no window token to close the keyboard from, so nothing
        // happens.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public boolean isTablet(Context ctx) {
        // The masked size compares as an ordered value, so large and xlarge screens count as
        // tablets while normal and small ones do not.
        return (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public boolean isSmall(Context ctx) {
        // Only the small size class matches, not normal or larger.
        return (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_SMALL;
    }

    /** Initials of a name: first letter of the first and the last word, upper case. */
    public String split_word(String name) {
        // Trimming first keeps leading spaces from making an empty first word; " ann lee smith "
        // splits into ann, lee, smith and gives "AS".
        String[] words = name.trim().split("\\s+");
        // A blank name trims to "", which splits into one empty word, so the method returns ""
        // instead of failing in substring.
        if (words[0].isEmpty()) {
            return "";
        }
        String letters = words[0].substring(0, 1);
        // A one-word name such as "bob" yields just "B".
        if (words.length > 1) {
            letters += words[words.length - 1].substring(0, 1);
        }
        return letters.toUpperCase();
    }

    /** A round tile with the text, in a colour picked from the text; 96 px, as image views need a size. */
    public TextDrawable name_image(String text) {
        TextDrawable tile = TextDrawable.builder().buildRound(text, ColorGenerator.MATERIAL.getColor(text));
        tile.setIntrinsicWidth(96);
        tile.setIntrinsicHeight(96);
        return tile;
    }

    public void setPlanCountryList(Context ctx, ArrayList<PlanCountryList> list) {
        putString(ctx, "plan_country_list", new Gson().toJson(list));
    }

    public ArrayList<PlanCountryList> getPlanCountryRecord(Context ctx) {
        return getList(ctx, "plan_country_list", new TypeToken<ArrayList<PlanCountryList>>() {}.getType());
    }

    public void setCountryList(Context ctx, ArrayList<CountryList> list) {
        putString(ctx, "country_list", new Gson().toJson(list));
    }

    public ArrayList<CountryList> getCountryRecord(Context ctx) {
        return getList(ctx, "country_list", new TypeToken<ArrayList<CountryList>>() {}.getType());
    }

    public void setCurrencyList(Context ctx, ArrayList<CurrencyList> list) {
        putString(ctx, "currency_list", new Gson().toJson(list));
    }

    public ArrayList<CurrencyList> getCurrencyRecord(Context ctx) {
        return getList(ctx, "currency_list", new TypeToken<ArrayList<CurrencyList>>() {}.getType());
    }

    public void set_call_rate_list(Context ctx, ArrayList<RateList> list) {
        // Null clears the stored rates instead of storing the JSON text of null.
        putString(ctx, "call_rate_list", list == null ? null : new Gson().toJson(list));
    }

    /** Stores the contacts snapshot, {"currentPhoneRecord":[{ContactId, ContactFirstName, ...}]}. */
    public void setCurrentRecord(Context ctx, String json) {
        putString(ctx, "current_phone_record", json);
    }

    /** The stored snapshot, one record (with its one phone) per stored row; null if none. */
    public PhoneBookRecord[] getCurrentRecord(Context ctx) {
        String json = getString(ctx, "current_phone_record");
        if (json == null) {
            return null;
        }
        try {
            // A missing array, ContactId or PhoneId throws, and the whole result becomes null
            // rather than a partial array.
            JSONArray rows = new JSONObject(json).getJSONArray("currentPhoneRecord");
            PhoneBookRecord[] records = new PhoneBookRecord[rows.length()];
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                PhoneBookRecord record = new PhoneBookRecord();
                record.setContactId(row.getLong("ContactId"));
                // optString fills absent names and numbers with "", so only the two ids are
                // required; {"ContactId":5,"PhoneId":9,"PhoneNo":"123"} gives record 5 with phone
                // 9:"123" and blank names.
                record.setFirstName(row.optString("ContactFirstName"));
                record.setLastName(row.optString("ContactLastName"));
                record.getPhones().add(new PhonePojo(row.optString("PhoneNo"), row.getLong("PhoneId")));
                records[i] = record;
            }
            return records;
        } catch (Exception e) {
            return null;
        }
    }

    public void set_Contact_sync_flag(Context ctx, boolean flag) {
        // Kept in the same preferences file, but as a boolean rather than a string.
        prefs(ctx).edit().putBoolean("contact_sync_flag", flag).commit();
    }

    public void setCoins(Context ctx, String coins) {
        putString(ctx, "coins", coins);
    }

    public String getCoins(Context ctx) {
        return getString(ctx, "coins");
    }

    /**
     * Takes the value before the Context, the reverse of the other setters.
     */
    public void setProfileUpdate(String value, Context ctx) {
        putString(ctx, "prof_update", value);
    }

    public void setPaymenthistory(Context ctx, String value) {
        putString(ctx, "payment_history", value);
    }

    public String getPaymenthistory(Context ctx) {
        return getString(ctx, "payment_history");
    }

    public void setRechargeAmount(Context ctx, String json) {
        putString(ctx, "recharge_amount", json);
    }

    public String getRechargeAmount(Context ctx) {
        return getString(ctx, "recharge_amount");
    }

    public void set_stripe_Amount(Context ctx, String json) {
        putString(ctx, "stripe_amount", json);
    }

    public String get_stripe_Amount(Context ctx) {
        return getString(ctx, "stripe_amount");
    }

    public void setIsFocusable(boolean focusable) {
        isFocusable = focusable;
    }

    public boolean isFocusable() {
        return isFocusable;
    }

    public void setIsCardSaved(boolean saved) {
        isCardSaved = saved;
    }

    public Boolean isCardSaved() {
        return isCardSaved;
    }

    public void setIsTemporaryDetailStored(boolean value) {
        temporaryDetailStored = value;
    }

    public Boolean isTemporaryDetailStored() {
        return temporaryDetailStored;
    }

    public void setIsPlanPurchased(String purchased) {
        isPlanPurchased = purchased;
    }

    /** Network state for the SIP layer. */
    public void setIsOnline(boolean online) {
        isOnline = online;
    }

    public boolean isOnline() {
        return isOnline;
    }

    /** SIP registration state: "YES", "NO", "SipConnecting" or "SipDisconnecting". */
    public void setAccountStatus(String status) {
        accountStatus = status;
    }

    public String getAccountStatus() {
        return accountStatus;
    }

    /** SIP registration code: 200 registered, 0 none. */
    public void setAccountStatusCode(int code) {
        accountStatusCode = code;
    }

    public int getAccountStatusCode() {
        return accountStatusCode;
    }
}
