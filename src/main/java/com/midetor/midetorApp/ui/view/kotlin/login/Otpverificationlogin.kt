/*
 * Verifies a one-time code for a login flow, and on success turns the stored login into a SIP
 * account and starts the SIP service. onCreate reads the number, password and device id from
 * PrefManager and starts a five-minute countdown. The verify button posts the typed code through
 * sendOtp. A 200 reply leads to requestLogin, which stores the returned profile, marks the user
 * logged in and calls saveAndFinish. saveAccount then builds the SipProfile with buildAccount,
 * inserts or updates it through the content resolver and starts the service on a worker thread.
 * When the countdown ends, the resend button replaces the verify button and resendOtp asks for a
 * new code.
 */
package com.midetor.midetorApp.ui.view.kotlin.login

import android.app.Activity
import android.content.ComponentName
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.midetor.midetorApp.CrashApplicationClass
import com.midetor.midetorApp.MainActivity
import com.midetor.midetorApp.R
import com.midetor.midetorApp.api.GlobalClass
import com.midetor.midetorApp.api.SipManager
import com.midetor.midetorApp.api.SipProfile
import com.midetor.midetorApp.api.SipUri
import com.midetor.midetorApp.db.DBProvider
import com.midetor.midetorApp.helper.PrefManager
import com.midetor.midetorApp.ui.view.java.model.Boast
import com.midetor.midetorApp.ui.view.kotlin.model.APIReqParam
import com.midetor.midetorApp.ui.view.kotlin.model.URLCollection
import com.midetor.midetorApp.utils.CustomDistribution
import com.midetor.midetorApp.utils.PreferencesProviderWrapper
import com.midetor.midetorApp.utils.PreferencesWrapper
import com.midetor.midetorApp.wizards.WizardIface
import com.midetor.midetorApp.wizards.WizardUtils
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.VolleyLog
import com.android.volley.toolbox.JsonObjectRequest
import com.crashlytics.android.Crashlytics

import dmax.dialog.SpotsDialog

import io.fabric.sdk.android.Fabric

import java.util.UUID
import java.util.concurrent.TimeUnit

import org.json.JSONException
import org.json.JSONObject

/**
 * Only onCreate sets most lateinit fields, so the listeners, requestLogin and saveAccount all
 * depend on it having run first.
 */
class Otpverificationlogin : AppCompatActivity() {
    lateinit var _tv: TextView


    lateinit var verifyOtpBtn: Button
    lateinit var resendBtn: Button
    lateinit var ct: CountDownTimer
    lateinit var inputOtp: EditText
    /**
     * The log tag comes from OtpVerfication's simple name, not this class, so log lines from both
     * screens share one tag.
     */
    private val TAG = OtpVerfication::class.java.simpleName
    private var sDialog: SpotsDialog? = null
    lateinit var OTP_number: String

    lateinit var pref: PrefManager
    /**
     * Holds the signup number from preferences; it is read again in onResume so a number edited
     * elsewhere shows up on return.
     */
    lateinit var str: String
    private var ctx: Context? = null
    private var sPassWord: String? = null
    /**
     * sUserName and sPassWord are read once in onCreate and reused as the login credentials and as
     * the SIP username and password in buildAccount.
     */
    private var sUserName: String? = null

    private var sId: String? = null
    private var sNumber: String? = null
    private var sBalance: String? = null
    private var sFirstName: String? = null
    private var sLastName: String? = null
    private var sCompanyName: String? = null
    private var sEmail: String? = null
    private var sCurrencyCode: String? = null
    private var sToken: String? = null
    private var password: String? = null
    private var deviceId: String? = null
    private var apiReqParam: APIReqParam? = null
    private var gc: GlobalClass? = null

    private var size: Int? = null
    private var uName: EditText? = null

    private var flagb: Boolean? = null
    private var apiRequest: APIReqParam? = null
    /**
     * Assigned only inside saveAccount, so reading it before a save throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var account: SipProfile
    // Intents for wizards
    private var CHOOSE_WIZARD: Int = 0
    private var wizard: WizardIface? = null


    private var prefProviderWrapper: PreferencesProviderWrapper? = null

    private var wizardId: String? = null

    /**
     * With CHOOSE_WIZARD at 0, MODIFY_FILTERS and FINAL_ACTIVITY_CODE are both 1, so request codes
     * above 1 are handed to the wizard in onActivityResult.
     */
    val MODIFY_FILTERS: Int = CHOOSE_WIZARD + 1

    val FINAL_ACTIVITY_CODE: Int = MODIFY_FILTERS
    var currentActivityCode: Int = FINAL_ACTIVITY_CODE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fabric.with(applicationContext, Crashlytics())
        setContentView(R.layout.activity_otpverificationlogin)

        sDialog = SpotsDialog(this, R.style.CustomSpotDialog)
        gc = GlobalClass.getInstance()

        inputOtp = findViewById<EditText>(R.id.inputOtp)
        verifyOtpBtn = findViewById<Button>(R.id.btn_verify_otp)
        resendBtn = findViewById<Button>(R.id.btn_resend_otp)
        pref = PrefManager(applicationContext)

        ctx = this@Otpverificationlogin
        str = pref.key_sIGNUPNUMBER
        sUserName = pref.getKEY_Number()
        sPassWord = pref.keyPassword
        deviceId = pref.getKEY_DeviceId()
        pref.key_OTPNUMBER
        apiRequest = APIReqParam()

        println("edit number${str}")
        _tv = findViewById<TextView>(R.id.timer2min)
        // Runs for 300000 ms (five minutes) and ticks every 60 ms. For 125000 ms left, minutes = 2
        // and seconds = 125 - 120 = 5, so the label ends in "02:05".
        ct = object : CountDownTimer(300000, 60) {
            override fun onTick(millisUntilFinished: Long) {
                _tv.setText(
                    resources.getString(R.string.lbl_resendmsg)+" " +
                            String.format(
                                "%02d:%02d",
                                TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                                TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(
                                    TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))
                            )
                )
            }
            // On expiry the verify button is removed and resend is shown, so a code can no longer
            // be submitted until a resend restarts the timer.
            override fun onFinish() {
                resendBtn.visibility = View.VISIBLE;
                verifyOtpBtn.visibility = View.GONE;
                _tv.setText(resources.getString(R.string.lbl_resend))
                _tv.setVisibility(View.GONE)
            }
        }.start()
        // verifying the code entered manually
        verifyOtpBtn.setOnClickListener(object : View.OnClickListener {
            // The request is only sent when the field is non-empty and the network check passes.
            // The countdown is cancelled after the request is queued, not after the reply arrives.
            override fun onClick(it: View) {
                if (isValid()) {
                    if (gc!!.isNetworkAvailable(ctx)) {
                        sendOtp(sUserName.toString(), inputOtp.text.toString())
                        ct.cancel()
                    } else {
                        Boast.makeText(applicationContext, resources.getString(R.string.err_network), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
        resendBtn.setOnClickListener(object : View.OnClickListener {
            // CountDownTimer.start restarts from the full five minutes. The timer label is shown
            // again because onFinish had hidden it.
            override fun onClick(it: View) {
                resendOtp(sUserName.toString())
                ct.start()
                _tv.setVisibility(View.VISIBLE)
            }
        })
    }

    /**
     * Only checks that the field is non-empty; length and digits are left for the server to judge.
     */
    private fun isValid(): Boolean {
        var `val` = true;
        val otp_str = inputOtp!!.text.toString()
        if (otp_str.isEmpty()) {
            inputOtp!!.error = resources.getString(R.string.ent_otp)
            `val` = false
        } else {
            inputOtp!!.error = null
        }
        return `val`
    }

    // Function :post request from the server to send otpverification code to
    // new user signup

    private fun sendOtp(number: String, otpnumber: String) {
        // Posts number, otp_number and action "send_otp" to BASE_URL + "/otpsend". Only a
        // response_code of "200" continues to login; any other code just hides the dialog.
        showDialog()
        val params = HashMap<String, String>()
        params["number"] = number
        params["otp_number"] = otpnumber
        params["action"] = "send_otp"
        val jsonObjectRequest1 = object : JsonObjectRequest(Request.Method.POST, URLCollection.obj.BASE_URL + "/otpsend", JSONObject(params), Response.Listener { response ->
            hideDialog()
            Log.d(TAG, "/post request Forgot Password! Response: $response")
            try {
                val gson = JSONObject(response.toString())
                // The value is discarded, but getString throws when "success" is missing, so such
                // a reply skips login through the JSONException branch.
                gson.getString("success")
                if (gson.getString("response_code") == "200") {
                    // The login is started with a no-op handler; requestLogin itself opens
                    // MainActivity on success.
                    requestLogin {}
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }, object : Response.ErrorListener {
            // Only replies with a body produce a message: the body and the key "error" are passed
            // to trimMessage, and a non-null result is displayed. Timeouts or no-response errors
            // only hide the dialog and log.
            override fun onErrorResponse(error: VolleyError) {
                hideDialog()
                VolleyLog.e("Error: ", error.message)
                val networkResponse = error.networkResponse
                if (networkResponse != null && networkResponse.data != null) {
                    val statusCode = error.networkResponse.statusCode
                    var obj = String(networkResponse.data);
                    obj = gc!!.trimMessage(obj, "error");
                    if (obj != null) {
                        gc!!.displayMessage(applicationContext, obj);
                    }

                }
            }
        }) {
            override fun getHeaders(): MutableMap<String, String> {

                val headers = HashMap<String, String>()
                headers.put("Content-Type", URLCollection.obj.CONTENT_TYPE)
                headers.put("x-auth-token", URLCollection.obj.XAUTH_TOKEN)
                return headers
            }
        }
        CrashApplicationClass.getInstance()!!.addToRequestQueue(jsonObjectRequest1, TAG)
    }

    /**
     * Same endpoint as sendOtp but with action "resend_otp" and no code. The reply must carry
     * otp_number to be handled.
     */
    private fun resendOtp(number: String) {
        showDialog()
        val params = HashMap<String, String>()
        params["number"] = number

        params["action"] = "resend_otp"
        val jsonObjectRequest1 = object : JsonObjectRequest(Request.Method.POST, URLCollection.obj.BASE_URL + "/otpsend", JSONObject(params), Response.Listener { response ->
            hideDialog()
            Log.d(TAG, "/post request Forgot Password! Response received")
            try {
                val gson = JSONObject(response.toString())
                var success = gson.getString("success")
                // Read before the response_code check, so a reply without otp_number throws here
                // and shows no toast, even for code 200.
                OTP_number = response.getString("otp_number")

                // On 200 the new code is saved in preferences and OtpVerfication is started; this
                // activity stays on the back stack.
                if (gson.getString("response_code") == "200") {
                    Toast.makeText(applicationContext, success.toString(), Toast.LENGTH_LONG).show()
                    pref.setKey_OTPNUMBER(OTP_number)
                    val intent = Intent(this@Otpverificationlogin, OtpVerfication::class.java)
                    startActivity(intent)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError) {
                hideDialog()
                VolleyLog.e("Error: ", error.message)
                val networkResponse = error.networkResponse
                if (networkResponse != null && networkResponse.data != null) {
                    val statusCode = error.networkResponse.statusCode
                    var obj = String(networkResponse.data);
                    obj = gc!!.trimMessage(obj, "error");
                    if (obj != null) {
                        gc!!.displayMessage(applicationContext, obj);
                    }

                }
            }
        }) {
            override fun getHeaders(): MutableMap<String, String> {

                val headers = HashMap<String, String>()
                // Uses a literal content type, while the other requests take
                // URLCollection.obj.CONTENT_TYPE.
                headers.put("Content-Type", "application/json")
                headers.put("x-auth-token", URLCollection.obj.XAUTH_TOKEN)
                return headers
            }
        }
        CrashApplicationClass.getInstance()!!.addToRequestQueue(jsonObjectRequest1, TAG)
    }

    /**
     * Posts username, password, mobile type and device id to BASE_URL + "login". The handler gets
     * the parsed response for every reply that parses, whatever its code. It gets null on a Volley
     * error and is not called at all on a JSONException.
     */
    fun requestLogin(completionHandler: (JSONObject?) -> Unit) {
        showDialog();
        gc!!.hideKeypad(this);
        val path = "login"
        val jsonParams = JSONObject()
        jsonParams.put(apiRequest!!.USERNAME, sUserName);
        jsonParams.put(apiRequest!!.PASSWORD, sPassWord);
        jsonParams.put(apiRequest!!.MobileType, apiRequest!!.ANDROID)
        jsonParams.put(apiRequest!!.DEVICE_ID, deviceId);

        val jsonObjReq1 = object : JsonObjectRequest(Method.POST,
            URLCollection.obj.BASE_URL + path, jsonParams,
            Response.Listener { response ->
                Log.d(TAG, "/post request OK!")
                hideDialog()
                try {
                    // Every field read below must be present, or getString throws and the rest of
                    // the success path is skipped, including the handler call.
                    if (response.getString(apiRequest!!.RESPONSECODE).equals("200")) {
                        sId = response.getString(apiRequest!!.ID);
                        sNumber = response.getString(apiRequest!!.NUMBER);
                        sBalance = response.getString(apiRequest!!.BALANCE);
                        sFirstName = response.getString(apiRequest!!.FIRSTNAME);
                        sLastName = response.getString(apiRequest!!.LASTNAME);
                        sCompanyName = response.getString(apiRequest!!.COMPANY_NAME);
                        sEmail = response.getString(apiRequest!!.EMAIL);
                        sCurrencyCode = response.getString(apiRequest!!.CURRENCY_CODE);
                        // Overwrites the BALANCE value read above, so the balance stored in
                        // preferences is the DISPLAY_BALANCE string.
                        sBalance = response.getString(apiRequest!!.DISPLAY_BALANCE)
                        sToken = response.getString(apiRequest!!.TOKEN);
                        Log.d(TAG, "id: ${sId}")
                        val dir_params_array = response.getJSONObject(apiRequest!!.DIR_PARAMS)
                        // The password saved with the credentials comes from the nested DIR_PARAMS
                        // object, not from the one the user logged in with.
                        password = dir_params_array.getString(apiRequest!!.PASSWORD)
                        // set Params in shared Preference
                        pref.setSignUpCredential(sNumber, sFirstName, sLastName, password, sToken, sEmail, sBalance, sId, deviceId, sCompanyName);
                        pref.setLoggedIn(true);
                        // Runs before MainActivity starts; it creates or updates the SIP account
                        // and launches the service thread, so finish() runs after that work has
                        // been queued.
                        saveAndFinish();
                        hideDialog();
                        val i = Intent(applicationContext, MainActivity::class.java)
                        startActivity(i);
                        finish()
                    }
                    completionHandler.invoke(response)
                } catch (e: JSONException) {
                    Log.d(TAG, "Json Exception " + e.message)
                }

            }, Response.ErrorListener { error ->
                VolleyLog.e(TAG, "/post request fail Paypal! Error: " + error.message)
                val networkResponse = error.networkResponse
                if (networkResponse != null && networkResponse.data != null) {
                    var obj = String(networkResponse.data);
                    obj = gc!!.trimMessage(obj, "error");
                    if (obj != null) {
                        gc!!.displayMessage(ctx, obj);
                    }

                }
                hideDialog();

                // The dialog is hidden before the handler runs, so a handler that shows UI does
                // not race the spinner.
                completionHandler.invoke(null)
            }) {
            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                headers.put("Content-Type", URLCollection.obj.CONTENT_TYPE)
                headers.put("x-auth-token", URLCollection.obj.XAUTH_TOKEN)
                return headers
            }
        }
        // Uses a safe call here, unlike the other requests, so a missing application instance
        // drops the login silently.
        CrashApplicationClass.getInstance()?.addToRequestQueue(jsonObjReq1, TAG)
    }


    /**
     * The isShowing checks keep repeated show or dismiss calls from nested requests from stacking
     * or dismissing a dialog that is not showing.
     */
    private fun showDialog() {
        if (sDialog != null && !sDialog!!.isShowing) {
            sDialog!!.show()
        }
    }

    private fun hideDialog() {
        if (sDialog != null && sDialog!!.isShowing) {
            sDialog!!.dismiss()
        }
    }

    fun getCHOOSE_WIZARD(): Int {
        return CHOOSE_WIZARD
    }

    /**
     * Each call returns a new code above FINAL_ACTIVITY_CODE. With the start value of 1, the first
     * call returns 2 and the next returns 3.
     */
    fun getFreeSubActivityCode(): Int {
        currentActivityCode++
        return currentActivityCode
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data);

        // A chosen wizard id saves the account under that id, then returns RESULT_OK with this
        // activity's own intent and closes.
        if (requestCode == CHOOSE_WIZARD && resultCode == Activity.RESULT_OK) {
            if (data != null && data.extras != null) {
                val wId = data.getStringExtra("ID");
                if (wId != null) {

                    // Save as chosen wizard
                    saveAccount(wId)
                    // Issue that we want to finish
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }

        }
        // Propagate result activity to the wizard
        if (requestCode > FINAL_ACTIVITY_CODE) {
            // wizard must already be set by setWizardId, or the non-null assertion throws.
            wizard!!.onActivityResult(requestCode, resultCode, data);
        }

    }

    // Set current wizard
    private fun setWizardId(wId: String? = null): Boolean {
        // oldWId is the stored wizardId field, which changes only when a wizard is created
        // successfully. The fallback guards compare against that stored value, not against the id
        // just requested.
        var oldWId: String? = wizardId
        var wClass: WizardUtils.WizardInfo? = WizardUtils.getWizardClass(wId);

        // An unknown id falls back to "BASIC"; a class that cannot be created falls back to
        // "EXPERT".
        if (wClass == null) {
            // Try again with default wizard
            if (oldWId != "BASIC") {
                return setWizardId("BASIC");
            }

            return false;
        }

        val wizard = wClass.classObject;
        try {
            // Reflective creation needs a public no-argument constructor; the two catch blocks
            // below handle access and instantiation failures the same way.
            val newWizard = wizard.newInstance() as WizardIface;
            this.wizard = newWizard;
            this.wizardId = wId;

        } catch (e: IllegalAccessException) {
            com.midetor.midetorApp.utils.Log.e(TAG, "Can't access wizard class", e);
            if (oldWId != "EXPERT") {
                return setWizardId("EXPERT");
            }
            return false;
        } catch (e: InstantiationException) {
            com.midetor.midetorApp.utils.Log.e(TAG, "Can't access wizard class", e);
            if (oldWId != "EXPERT") {
                return setWizardId("EXPERT");
            }
            return false;
        }

        return true;

    }


    /**
     * Despite the name this only saves; requestLogin is the one that finishes the activity.
     */
    fun saveAndFinish() {
        saveAccount();

    }

    private fun saveAccount() {
        saveAccount(wizardId)
    }

    /**
     * The wizard stored on the account is this parameter when given, otherwise the id that
     * setWizardId just set from the intent's "wizard" extra.
     */
    private fun saveAccount(wizardId: String? = null) {

        val intent = getIntent()
        // With no "id" extra the value is -1, which loads a profile whose id is -1 and leads to
        // the insert branch below.
        val id: Long = intent.getLongExtra("id", -1L)
        var wId=intent.getStringExtra("wizard");
        setWizardId(wId)

        account = SipProfile.getProfileFromDbId(this, id, DBProvider.ACCOUNT_FULL_PROJECTION)
        var needRestart: Boolean = false;
        val sh_Pref = PreferencesWrapper(applicationContext);
        account = buildAccount(account)
        account.wizard = wizardId ?: this.wizardId

        // New accounts are inserted and receive their row id from the returned URI. That id is
        // written into each default filter before the filter is inserted, and whether a service
        // restart is needed is asked only here.
        if (account.id == -1L) {
            // This account does not exists yet
            sh_Pref.startEditing();
            wizard!!.setDefaultParams(sh_Pref);
            sh_Pref.endEditing();
            this.applyNewAccountDefault(account)
            val args_uri = contentResolver.insert(SipProfile.ACCOUNT_URI, account.getDbContentValues())
            account.id = ContentUris.parseId(args_uri)
            val filters = wizard!!.getDefaultFilters(account)
            if (filters != null) {
                for (filter in filters) {
                    filter.account = account.id.toInt()
                    contentResolver.insert(SipManager.FILTER_URI, filter.getDbContentValues())
                }
            }
            needRestart = wizard!!.needRestart()
        } else {


            // Existing accounts get the wizard's default preferences again and have their row
            // updated in place; filters are left unchanged and no restart is requested.
            sh_Pref.startEditing();
            wizard!!.setDefaultParams(sh_Pref);
            sh_Pref.endEditing();
            contentResolver.update(
                ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, account.id),
                account.getDbContentValues(), null, null
            )

        }


        if (needRestart) {
            val updatePreferenceIntent = Intent("com.midetor.midetorApp.service.ACTION_SIP_REQUEST_RESTART")
            sendBroadcast(updatePreferenceIntent)
        }
        // prefProviderWrapper must be set before startSipService, because postStartSipService
        // reads it on the worker thread.
        this.prefProviderWrapper = PreferencesProviderWrapper(this);
        prefProviderWrapper!!.setPreferenceBooleanValue("has_been_quit", false);

        startSipService();
    }



    /**
     * Only applies when outbound support (use_rfc5626) is on and no instance id exists yet. The id
     * is wrapped as "<urn:uuid:...>" around a random UUID.
     */
    private fun applyNewAccountDefault(account: SipProfile) {


        // Give the account an auto-generated +sip.instance id when outbound support is on
        if (account.use_rfc5626 && TextUtils.isEmpty(account.rfc5626_instance_id)) {
            val autoInstanceId = UUID.randomUUID().toString()
            account.rfc5626_instance_id = "<urn:uuid:$autoInstanceId>"
        }

    }

    /**
     * Fills the profile in place and returns the same object. For SERVER_SIP_IP "h:5060" and user
     * "u", acc_id becomes "<sip:u@h:5060>" and reg_uri "sip:h:5060".
     */
    fun buildAccount(account: SipProfile): SipProfile {
        android.util.Log.d(TAG, "begin of save ....")
        account.display_name = sUserName
        account.username = sUserName
        if (URLCollection.obj.SERVER_SIP_IP.contains(":")) {
            // Only the first two parts are used, so a value with more than one colon loses the
            // rest in acc_id. Because empty trailing parts are dropped, a value ending in ":"
            // leaves one part, and parser[1] throws.
            val parser = URLCollection.obj.SERVER_SIP_IP.split(":".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()
            account.acc_id = "<" + "sip" + ":" + SipUri.encodeUser(sUserName) + "@" +
                    parser[0].trim { it <= ' ' } + ":" + parser[1].trim { it <= ' ' } + ">";
            account.reg_uri = "sip" + ":" + URLCollection.obj.SERVER_SIP_IP;
        } else {

            account.acc_id = "<" + "sip" + ":" + SipUri.encodeUser(sUserName) + "@" + URLCollection.obj.SERVER_SIP_IP.trim { it <= ' ' } + ">";
            account.reg_uri = "sip" + ":" + URLCollection.obj.SERVER_SIP_IP;
        }

        var proxy = account.reg_uri;

        // The registrar URI doubles as the only proxy; realm "*" and scheme "Digest" pair it with
        // the password stored in data.
        account.proxies = arrayOf(proxy)
        account.realm = "*"
        account.username = sUserName!!.trim { it <= ' ' }
        account.data = sPassWord
        account.scheme = "Digest"
        account.datatype = 0
        account.transport = 1
        return account;
    }


    protected fun getText(edt: EditText): String {
        return edt.text.toString();
    }

    fun fillLayout(account: SipProfile) {

        val serverFull = account.reg_uri

        if (serverFull != null) {
            serverFull.replaceFirst("sip:".toRegex(), "")
        }
        SipUri.parseSipContact(account.acc_id)
    }

    private fun startSipService() {
        // The service start runs on a named background thread, and postStartSipService follows on
        // that same thread rather than on the UI thread.
        val t: Thread = object : Thread("StartSip") {
            override fun run() {
                val sipService = Intent("com.midetor.midetorApp.service.SipService")
                // The package is set explicitly so the implicit action resolves only within
                // URLCollection.obj.PACKAGE_NAME.
                sipService.setPackage(URLCollection.obj.PACKAGE_NAME)
                sipService.putExtra("outgoing_activity",
                    ComponentName(this@Otpverificationlogin, Login::class.java))
                startService(sipService)
                postStartSipService()
            }
        }
        t.start()
    }

    private fun postStartSipService() {
        // When the distribution shows a first-settings screen, it opens only while
        // "has_already_setup" is false. NEW_TASK is set because the call comes from the worker
        // thread. Otherwise the flag is set to true without showing anything.
        if (CustomDistribution.showFirstSettingScreen()) {
            if (!prefProviderWrapper!!.getPreferenceBooleanValue("has_already_setup", false)) {
                val ssintent = Intent("com.midetor.midetorApp.ui.action.PREFS_FAST")
                ssintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(ssintent)
            }
        } else {
            prefProviderWrapper!!.setPreferenceBooleanValue("has_already_setup", true)
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshes only str; the credentials read in onCreate are not reloaded.
        str = pref.key_sIGNUPNUMBER
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }
}
