/*
 * Handles the last step of sign-up: the user types a one-time code, which is checked against the
 * code stored in preferences and then posted to the server; on success the activity logs in, loads
 * the plan country list, saves a SIP account and opens MainActivity. Control runs from the verify
 * button through isValid and sendOtp to requestLogin, then postCountryCode, then saveAndFinish,
 * saveAccount, buildAccount and startSipService, with each Volley callback starting the next
 * request. The steps share the pref, gc, apiRequest, timer and progress-dialog fields that
 * onCreate sets up, so onCreate must run before any other method here. The dialog opened in
 * sendOtp stays up across the chained requests and is hidden by whichever callback ends the chain.
 */
package com.midetor.midetorApp.ui.view.kotlin.login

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
import com.midetor.midetorApp.models.PlanCountryList
import com.midetor.midetorApp.ui.view.java.fontstyle.ErrorStateLinearLayout
import com.midetor.midetorApp.ui.view.java.model.Boast
import com.midetor.midetorApp.ui.view.kotlin.model.APIReqParam
import com.midetor.midetorApp.ui.view.kotlin.model.URLCollection
import com.midetor.midetorApp.utils.CustomDistribution
import com.midetor.midetorApp.utils.PreferencesProviderWrapper
import com.midetor.midetorApp.utils.PreferencesWrapper
import com.midetor.midetorApp.wizards.WizardIface
import com.midetor.midetorApp.wizards.WizardUtils
import com.android.volley.AuthFailureError
import com.android.volley.Request
import com.android.volley.Response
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
 * this class handel otp and call volley request for verify the OTP.
 */
class OtpVerfication : AppCompatActivity() {

    /**
     * Tag of the last wizard that setWizardId instantiated; it stays null until a lookup succeeds,
     * and saveAccount() passes it on as the account's wizard.
     */
    private var wizardId: kotlin.String? = null
    /**
     * Set only by setWizardId; saveAccount and onActivityResult dereference it with !!, so a
     * wizard must have been created before they run.
     */
    private var wizard: WizardIface? = null

    //  Object
    private val TAG = OtpVerfication::class.java.simpleName

    //  Button
    private var verifyOtpBtn : Button? = null
    /**
     * Shown only by the timer's onFinish, at which point it takes the verify button's place.
     */
    private var resendBtn : Button? = null
    //  EditText
    private var inputOtp : EditText? = null
    //  SharedPreferences
    lateinit var str: String
    /**
     * Code the server sent earlier, read once in onCreate; isValid compares the typed code against
     * it before any request goes out.
     */
    lateinit var otpnumb_pref: String

    //spotdialog
    private var sDialog: SpotsDialog? = null

    //context
    private var ctx: Context? = null

    //signup credentials
    private var sBalance: String? = null
    /**
     * sUserName and sPassWord come from preferences in onCreate, and buildAccount uses them as the
     * SIP identity and the digest password.
     */
    private var sUserName: String? = null
    private var sPassWord: String? = null
    private var sFirstName: String? = null
    private var sLastName: String? = null
    private var sCurrencyCode: String? = null
    private var sEmail: String? = null
    private var sCompanyName: String? = null
    private var sToken: String? = null
    private var sId: String? = null
    private var deviceId: String? = null
    private var sNumber: String? = null
    private var password: String? = null

    //instance
    private var gc: GlobalClass ?= null
    /**
     * Assigned only inside saveAccount, which loads the profile and then rebuilds it.
     */
    private lateinit var account: SipProfile

    //constant
    val CHOOSE_WIZARD = 0
    /**
     * Request codes: CHOOSE_WIZARD is 0 and MODIFY_FILTERS is 1, and FINAL_ACTIVITY_CODE is 1 as
     * well, so any code above 1 belongs to the wizard.
     */
    val MODIFY_FILTERS = CHOOSE_WIZARD + 1

    val FINAL_ACTIVITY_CODE = MODIFY_FILTERS

    /**
     * Counter used by getFreeSubActivityCode; it starts at 1, so the first code handed out is 2.
     */
    var currentActivityCode = FINAL_ACTIVITY_CODE


    //general varuable
    lateinit var otp_err : TextView

    /**
     * Created in saveAccount just before the SIP service starts; postStartSipService reads it,
     * which relies on that order.
     */
    private var prefProviderWrapper: PreferencesProviderWrapper? = null

    /**
     * Both lists are replaced with new empty lists at the start of each postCountryCode call, so
     * results never pile up across calls.
     */
    lateinit var planCountryRecord: ArrayList<PlanCountryList>
    lateinit var planCounList: ArrayList<String>
    private var apiRequest: APIReqParam ?= null

    //pref
    private var pref: PrefManager? = null
    //general variable
    private var OTP_number: String? = null

    //text_otp_error
    lateinit var text_otp_error: ErrorStateLinearLayout
    /**
     * _tv shows the countdown, and ct is kept so that a successful verification can cancel it and
     * resend can restart it.
     */
    private var _tv: TextView ?= null
    private var ct: CountDownTimer ?= null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Crashlytics is set up before the layout is inflated, so failures during view setup can
        // be reported.
        Fabric.with(applicationContext, Crashlytics())
        setContentView(R.layout.activity_otp_verfication)

        //spotdialog
        sDialog = SpotsDialog(this, R.style.CustomSpotDialog)

        //instance creation
        gc = GlobalClass.getInstance()

        //init
        inputOtp = findViewById(R.id.inputOtp) as EditText
        verifyOtpBtn = findViewById(R.id.btn_verify_otp) as Button
        resendBtn = findViewById(R.id.btn_resend_otp) as Button
        pref = PrefManager(applicationContext)
        ctx = this

        //set str
        str = pref!!.getKey_sIGNUPNUMBER()
        // The username, password and device id are read now and reused by buildAccount when the
        // SIP account is written.
        sUserName = pref!!.getKEY_Number()
        sPassWord = pref!!.getKeyPassword()
        deviceId = pref!!.getKEY_DeviceId()

        //init the otp number sent by api
        otpnumb_pref = pref!!.key_OTPNUMBER

        // instance of request param
        apiRequest = APIReqParam()

        //init the timer
        _tv = findViewById(R.id.timer2min) as TextView
        /**
         * Timer to countdown sms.
         * if user not catch otp from log then user can resend.
         * */
        ct = object : CountDownTimer(300000, 60) {
            // The timer runs for 300000 ms (five minutes) and ticks every 60 ms, so the label is
            // refreshed many times a second but its shown seconds change only once a second.
            override fun onTick(millisUntilFinished: Long) {

                // Whole minutes, then the seconds left over after those minutes; for example
                // 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, shown as "02:05".
                val v = String.format(
                    "%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)
                    )
                )
                _tv!!.text = resources.getString(R.string.lbl_resendmsg) + " " + v
            }

            // When the countdown ends, the verify button is swapped for the resend button and the
            // label is hidden, so the lbl_resend text set just before it is not visible.
            override fun onFinish() {
                resendBtn!!.visibility = View.VISIBLE
                verifyOtpBtn!!.visibility = View.GONE
                _tv!!.text = resources.getString(R.string.lbl_resend)
                _tv!!.visibility = View.GONE
            }
        }.start()


        // The code is checked locally first, then connectivity; only when both pass is it posted
        // with the stored sign-up number.
        verifyOtpBtn!!.setOnClickListener {
            if(isValid()){
                if (gc!!.isNetworkAvailable(ctx)) {
                    sendOtp(str, inputOtp!!.text.toString())
                } else {
                    Boast.makeText(
                        applicationContext,
                        resources.getString(R.string.err_network),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

        // Resend posts the number with no code; the server replies with a new code that resendOtp
        // stores.
        resendBtn!!.setOnClickListener {
            if (gc!!.isNetworkAvailable(ctx)) {
                resendOtp(str)
            } else {
                Boast.makeText(
                    applicationContext,
                    resources.getString(R.string.err_network),
                    Toast.LENGTH_SHORT
                ).show()
            }
            // The countdown restarts and its label reappears even when there was no network, while
            // the buttons keep the state that onFinish gave them.
            ct!!.start()
            _tv!!.visibility = View.VISIBLE
        }
    }

    /**
     * Returns false with an error on the field if the input is empty, or if it differs from
     * otpnumb_pref (for example, stored "1234" and typed "1243"); otherwise it clears the error
     * and returns true.
     */
    private fun isValid() : Boolean{
        if(inputOtp!!.text.toString().length == 0){
            inputOtp!!.error = resources.getString(R.string.ent_otp)
            return false
        } else if(inputOtp!!.text.toString() != otpnumb_pref){
            inputOtp!!.error = resources.getString(R.string.wrong_otp)
            return false
        } else
        {
            inputOtp!!.error= null
        }
        return true
    }

    /**
     * sending otp to api and check form the api which successfully login and move to MainActivity.
     * @param number String
     * @param otpnumber String
     * */
    private fun sendOtp(number: String, otpnumber: String) {
        // The dialog stays open on the success path until postCountryCode or requestLogin hides
        // it.
        showDialog()
        val params = HashMap<String, String>()
        params.put("number", number)
        params.put("otp_number", otpnumber)
        params.put("action","send_otp")
        // Only the parameter keys are logged, so the number and the code do not reach logcat.
        Log.d("OTP Params: ", params.keys.toString())
        // Mobile verification API
        val jsonObjReq1 = object : JsonObjectRequest(Request.Method.POST,
            URLCollection.obj.BASE_URL + "otpsend",JSONObject(params),
            Response.Listener { response ->
                try {
                    val profileObj = JSONObject(response.toString())

                    // The value is discarded, but a reply without "success" throws JSONException
                    // and is caught below, so no login is requested.
                    profileObj.getString("success")
                    // The response code is compared as the string "200"; a match starts the login
                    // chain and cancels the countdown so the resend button does not appear
                    // mid-login.
                    if (profileObj.getString("response_code") == "200") {
                        //result response login
                        requestLogin { }
                        ct!!.cancel()
                    } else {
                        hideDialog()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            },
            Response.ErrorListener { error ->
                hideDialog()
                // The server's error body is reduced to its "error" field by gc.trimMessage and
                // shown when present; the typed code is cleared only when the server actually
                // returned a body.
                VolleyLog.e("Error: ", error.message)
                var json: String? = null
                val response = error.networkResponse
                if (response != null && response.data != null) {
                    val errorCode = response.statusCode
                    json = String(response.data)
                    json = gc!!.trimMessage(json, "error")
                    if (json != null) {
                        gc!!.displayMessage(applicationContext, json)
                    }
                    inputOtp!!.setText("")
                }
            }) { //no semicolon or coma
            // Each request in this activity sends the same token header alongside the JSON content
            // type.
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                headers["Content-Type"] =  URLCollection.obj.CONTENT_TYPE
                headers["x-auth-token"] = URLCollection.obj.XAUTH_TOKEN

                return headers
            }
        }

        // Adding request to request queue
        CrashApplicationClass.getInstance()!!.addToRequestQueue(
            jsonObjReq1,
            TAG
        )
    }

    /**
     * this method to receive otp from the server , called when the user taps resend.
     * @param number secured number
     * */
    private fun resendOtp(number: String) {
        // The dialog is hidden as soon as a reply or an error comes back.
        showDialog()
        val params = HashMap<String, String>()
        params.put("number", number)
        params.put("action","resend_otp")
        val jsonObjReq1 = object : JsonObjectRequest(Request.Method.POST,
            URLCollection.obj.BASE_URL + "/otpsend",JSONObject(params),
            Response.Listener { response ->
                hideDialog()
                try {
                    // response and profileObj hold the same JSON, so reading from either gives the
                    // same values.
                    var profileObj = JSONObject(response.toString())
                    val success = profileObj.getString("success")
                    // The new code is read before the response code is checked; if "otp_number" is
                    // missing, JSONException skips the rest of the handler.
                    OTP_number = response.getString("otp_number")
                    if (profileObj.getString("response_code") == "200") {
                        Boast.makeText(
                            applicationContext,
                            success.toString(),
                            Toast.LENGTH_LONG
                        ).show()
                        // The new code is saved, then a new instance of this activity is started,
                        // whose onCreate reads it into otpnumb_pref.
                        pref!!.setKey_OTPNUMBER(OTP_number)
                        val intent = Intent(this, OtpVerfication::class.java)
                        startActivity(intent)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            },
            Response.ErrorListener { error ->
                hideDialog()
                VolleyLog.e("Error: ", error.message)
                var json: String? = null
                val response = error.networkResponse
                if (response != null && response.data != null) {
                    val errorCode = response.statusCode
                    json = String(response.data)
                    json = gc!!.trimMessage(json, "error")
                    if (json != null) {
                        gc!!.displayMessage(applicationContext, json)
                    }
                }
            }) { //no semicolon or coma
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                headers["Content-Type"] = "application/json"
                headers["x-auth-token"] = URLCollection.obj.XAUTH_TOKEN

                return headers
            }
        }

        CrashApplicationClass.getInstance()!!.addToRequestQueue(
            jsonObjReq1,
            TAG
        )
    }

    /**
     * Posts the sign-up number, the password, the platform type and the device id to the login
     * endpoint; on "200" it stores the returned profile, marks the user as logged in and chains
     * postCountryCode. completionHandler gets the response for any parsed reply and null on a
     * Volley error; a JSONException skips it.
     */
    @Throws(JSONException::class)
    fun requestLogin(completionHandler: (JSONObject?) -> Unit){
        // These locals are re-read from preferences and hide the fields of the same names for the
        // rest of this method.
        val str = pref!!.getKey_sIGNUPNUMBER()
        val sPassWord = pref!!.getKeyPassword()
        val deviceId = pref!!.getKEY_DeviceId()

        gc!!.hideKeypad(this)

        val url_new = URLCollection.obj.BASE_URL

        val path = "login"
        val params = JSONObject()
        params.put(apiRequest!!.USERNAME, str)
        params.put(apiRequest!!.PASSWORD, sPassWord)
        params.put(apiRequest!!.MobileType, apiRequest!!.ANDROID)
        params.put(apiRequest!!.DEVICE_ID, deviceId)

        val jsonObjReq1 = object : com.android.volley.toolbox.JsonObjectRequest(Request.Method.POST,
            url_new+path,params,
            Response.Listener { response ->
                Log.d(TAG, "/post requestLogin OK!")
                try {
                    if (response.getString(apiRequest!!.RESPONSECODE) == "200") {

                        sId = response.getString(apiRequest!!.ID)
                        sNumber = response.getString(apiRequest!!.NUMBER)
                        // sBalance is set again from DISPLAY_BALANCE a few lines below, so the
                        // stored value is the display balance.
                        sBalance = response.getString(apiRequest!!.BALANCE)
                        sFirstName = response.getString(apiRequest!!.FIRSTNAME)
                        sLastName = response.getString(apiRequest!!.LASTNAME)
                        sCompanyName = response.getString(apiRequest!!.COMPANY_NAME)
                        sEmail = response.getString(apiRequest!!.EMAIL)
                        sCurrencyCode = response.getString(apiRequest!!.CURRENCY_CODE)
                        sBalance = response.getString(apiRequest!!.DISPLAY_BALANCE)
                        sToken = response.getString(apiRequest!!.TOKEN)
                        val dir_params_array = response.getJSONObject(apiRequest!!.DIR_PARAMS)
                        // The credential saved to preferences comes from the nested DIR_PARAMS
                        // object, not from the password sent in this request.
                        password = dir_params_array.getString(apiRequest!!.PASSWORD)


                        pref!!.setSignUpCredential(sNumber, sFirstName, sLastName, password, sToken, sEmail, sBalance, sId, this@OtpVerfication.deviceId, sCompanyName)
                        pref!!.setLoggedIn(true)

                        val params = JSONObject()
                        params.put(apiRequest!!.ID, sId)
                        params.put(apiRequest!!.TOKEN, sToken)
                        params.put(apiRequest!!.ACTION, "country_list")
                        // The callback does nothing; navigation to MainActivity happens inside
                        // postCountryCode itself.
                        postCountryCode(params){result ->
                            result?.let {
                            }
                        }
                    } else {
                        // A non-200 login hides the dialog and leaves the user on this screen.
                        hideDialog()
                    }
                    completionHandler(response)
                } catch (e: JSONException) {
                    Log.d(TAG, "Json Exception " + e.message)
                }
            },
            Response.ErrorListener { error ->
                VolleyLog.e(
                    TAG,
                    "/post requestLogin fail ! Error: " + error.message
                )
                // The dialog is hidden before and after the message is shown; hideDialog checks
                // isShowing, so the second call does nothing.
                hideDialog()
                var json: String? = null
                val response = error!!.networkResponse
                if (response != null && response.data != null) {
                    json = String(response.data)
                    json = gc!!.trimMessage(json, "error")
                    if (json != null) {
                        gc!!.displayMessage(ctx, json)
                    }
                }
                hideDialog()

                completionHandler(null)
            }) {
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                headers["Content-Type"] = URLCollection.obj.CONTENT_TYPE
                headers["x-auth-token"] = URLCollection.obj.XAUTH_TOKEN
                return headers
            }
        }

        CrashApplicationClass.getInstance()?.addToRequestQueue(jsonObjReq1, TAG)


    }

    /**
     * Builds the country list: index 0 is a placeholder entry (id "0", value "Country"), and each
     * top-level value in the reply that is a JSONObject adds one entry, so plain fields such as
     * the response code are skipped. On "200" it saves the SIP account, opens MainActivity with
     * the server message and finishes this activity.
     */
    fun postCountryCode(params: JSONObject, completionHandler: (JSONObject?) -> Unit) {

        planCountryRecord = ArrayList<PlanCountryList>()
        planCounList = ArrayList<String>()

        val url_new = URLCollection.obj.BASE_URL
        val path = "plans"

        val jsonObjReq1 = object : com.android.volley.toolbox.JsonObjectRequest(Request.Method.POST,
            url_new+path,params,
            Response.Listener<JSONObject> { response ->
                try {
                    //  Set Response to view
                    val responsecode = response.getString(apiRequest!!.RESPONSECODE)
                    // The message is read before the code check; a reply without it throws
                    // JSONException, which the empty catch below swallows, so completionHandler is
                    // not called.
                    val mess = response.getString(apiRequest!!.MESSAGE)

                    if (responsecode == "200") {
                        hideDialog()
                        val resobj = JSONObject(response.toString())
                        val keys = resobj.keys()
                        val planCountryList = PlanCountryList()
                        planCountryList.planCountId = "0"
                        planCountryList.planCountryValue = "Country"
                        planCountryList.planCountryCode = ""
                        planCountryList.planImageName = "na"
                        planCountryRecord.add(planCountryList)
                        planCounList.add(planCountryList.planCountryValue)
                        while (keys.hasNext()) {
                            val key = keys.next()
                            if (resobj.get(key) is JSONObject) {
                                // Each country object is re-parsed from its string form, which
                                // gives a separate copy to read from.
                                val xx = JSONObject(resobj.get(key).toString())
                                val planCountryList = PlanCountryList()
                                planCountryList.setPlanCountId(xx.optString("id"))
                                planCountryList.setPlanCountryValue(xx.optString("value"))
                                planCountryList.setPlanCountryCode(xx.optString("countrycode"))
                                // Spaces in the country name become underscores to build the flag
                                // file name; for example "United States" gives FLAG_URL +
                                // "themes/theme/images/flags/United_States.png".
                                val nicename = xx.optString("nicename").replace(" ", "_")
                                val flagImage = URLCollection.obj.FLAG_URL+"themes/theme/images/flags/"+nicename+".png"
                                planCountryList.setPlanImageName(flagImage)
                                planCountryRecord.add(planCountryList)
                                planCounList.add(xx.getString("value"))
                            }
                        }
                        // A fresh login is recorded as having no purchased plan, and the list is
                        // stored through GlobalClass for later screens.
                        gc!!.setIsPlanPurchased("no")
                        gc!!.setPlanCountryList(ctx, planCountryRecord)

                        // The account is saved before MainActivity starts, so the SIP service is
                        // already being launched when the main screen opens.
                        saveAndFinish()
                        hideDialog()
                        val i = Intent(applicationContext, MainActivity::class.java)
                        i.putExtra("countryResponce", mess)
                        startActivity(i)
                        finish()
                    }
                    // The handler is called after finish() on success and also on a non-200 reply,
                    // which leaves the user on this screen.
                    completionHandler(response)
                } catch (e: JSONException) {

                }


            }, Response.ErrorListener { error ->
                VolleyLog.e(
                    TAG,
                    "/post postCountryCode request fail! Error: " + error.message
                )
                // Only a 401 stops here with a message; any other status with a body still saves
                // the account and opens MainActivity, passing the trimmed error text in
                // "countryResponce".
                hideDialog()
                var json: String? = null
                val response = error.networkResponse
                if (response != null && response.data != null) {
                    val errorCode = error.networkResponse.statusCode
                    if (error.networkResponse.statusCode == 401) {
                        json = String(response.data)
                        json = gc!!.trimMessage(json, "error")
                        gc!!.displayMessage(ctx, json)
                    } else {
                        json = String(response.data)
                        json = gc!!.trimMessage(json, "error")
                        saveAndFinish()
                        hideDialog()
                        val i = Intent(applicationContext, MainActivity::class.java)
                        i.putExtra("countryResponce", json)
                        startActivity(i)
                        finish()
                    }


                }
                // With no response body nothing is shown and no screen change happens; only the
                // handler is told null.
                completionHandler(null)
            }) {
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                headers["Content-Type"] = URLCollection.obj.CONTENT_TYPE
                headers["x-auth-token"] = URLCollection.obj.XAUTH_TOKEN
                return headers
            }
        }

        CrashApplicationClass.getInstance()?.addToRequestQueue(jsonObjReq1, TAG)
    }

    /**
     * getting activity code .
     * return code
     */
    fun getFreeSubActivityCode(): Int {
        // The counter is incremented before it is returned, so calls give 2, 3, 4 and so on, all
        // above FINAL_ACTIVITY_CODE.
        currentActivityCode++
        return currentActivityCode
    }

    /**
     * A CHOOSE_WIZARD result that carries an "ID" extra saves the account under that wizard and
     * closes with RESULT_OK; codes above FINAL_ACTIVITY_CODE are passed to the current wizard.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CHOOSE_WIZARD) {
            if (resultCode == RESULT_OK && data != null && data.extras != null) {
                val _wizardId = data.getStringExtra("ID")
                if (_wizardId != null) {
                    saveAccount(_wizardId)
                    setResult(RESULT_OK, intent)
                    finish()
                }
            }
        }
        if (requestCode > FINAL_ACTIVITY_CODE) {
            wizard!!.onActivityResult(requestCode, resultCode, data)
        }
    }


    /**
     * Pre set the wizard from a wizard signature tag
     * @param wizardTag A wizard signature tag
     * @return True if success in setting the wizard.
     */
    private fun setWizardId(wizardTag : String? = null): Boolean {
        // An unknown tag falls back to "BASIC", and a class that cannot be instantiated falls back
        // to "EXPERT"; false is returned only when wizardId already holds that fallback tag.
        val wInfo = WizardUtils.getWizardClass(wizardTag)
        if (wInfo == null) {
            // Defaults is not into known wizards, use basic wizard
            if (wizardId != "BASIC") {
                return setWizardId("BASIC")
            } // else already set
            return false
        }
        try {
            // The wizard is created by reflection through its no-argument constructor, and the
            // result is cast to WizardIface.
            wizard = wInfo.classObject!!.newInstance() as WizardIface
        } catch (e: IllegalAccessException) {
            com.midetor.midetorApp.utils.Log.e(TAG, "Can't access wizard class", e)
            if (wizardId != "EXPERT") {
                return setWizardId("EXPERT")
            } // else already set
            return false
        } catch (e: InstantiationException) {
            com.midetor.midetorApp.utils.Log.e(TAG, "Can't access wizard class", e)
            if (wizardId != "EXPERT") {
                return setWizardId("EXPERT")
            } // else already set
            return false
        }

        // wizardId changes only after an instance was created, so a failed lookup leaves the
        // earlier tag in place.
        wizardId = wizardTag
        return true
    }


    /**
     * Despite its name, this only saves the account; the callers in postCountryCode start
     * MainActivity and call finish() themselves.
     */
    fun saveAndFinish() {
        saveAccount()
    }

    private fun saveAccount() {
        saveAccount(wizardId);
    }

    /**
     * Loads the profile whose id is in the launching intent's "id" extra (-1 when absent), applies
     * the wizard from the "wizard" extra, fills in credentials and server data, then inserts or
     * updates the row; it ends by clearing "has_been_quit" and starting the SIP service.
     */
    private fun saveAccount(_wizardId : String?= null) {
        var restartNeeded = false
        val intent = intent;
        val accountId=intent.getLongExtra("id",-1);

        val wizId = intent.getStringExtra("wizard")

        setWizardId(wizId);
        // The lookup uses the full account projection, so buildAccount starts from every stored
        // column.
        account = SipProfile.getProfileFromDbId(this, accountId, DBProvider.ACCOUNT_FULL_PROJECTION);
        val sh_Pref : PreferencesWrapper = PreferencesWrapper(applicationContext)

        account = buildAccount(account);
        // An explicit wizard id passed in takes priority over the one setWizardId just recorded.
        account.wizard = _wizardId ?: wizardId
        // An id of -1 takes the insert path: wizard default preferences, RFC 5626 defaults, a new
        // row, default filters and a possible restart.
        if (account.id == -1L) {
            // Fill prefs
            sh_Pref.startEditing()
            wizard!!.setDefaultParams(sh_Pref)
            sh_Pref.endEditing()

            // Finally insert it into the database
            applyNewAccountDefault(account);
            val uri = contentResolver.insert(SipProfile.ACCOUNT_URI, account.getDbContentValues())
            // The new row id is parsed from the returned URI, because each default filter below
            // must point at it.
            account.id = ContentUris.parseId(uri);
            // Insert the wizard's default filters
            val filters = wizard!!.getDefaultFilters(account);
            if (filters != null) {
                for (filter in filters!!) {
                    filter.account = account.id.toInt();
                    contentResolver.insert(SipManager.FILTER_URI, filter.getDbContentValues());
                }
            }
            // A restart is requested only for newly inserted accounts and only when the wizard
            // asks for it; updates never set restartNeeded.
            restartNeeded = wizard!!.needRestart();
        } else {
            sh_Pref.startEditing();
            wizard!!.setDefaultParams(sh_Pref);
            sh_Pref.endEditing();

            contentResolver.update(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, account.id), account.getDbContentValues(), null, null);
        }

        if (restartNeeded) {
            val stoper =  Intent("com.midetor.midetorApp.service.ACTION_SIP_REQUEST_RESTART");
            sendBroadcast(stoper);
        }


        // The wrapper must exist before startSipService, because postStartSipService reads it on
        // the service thread.
        prefProviderWrapper = PreferencesProviderWrapper(this)
        prefProviderWrapper!!.setPreferenceBooleanValue("has_been_quit", false)
        //Finally launch sip service if not already done
        startSipService();
    }

    /**
     * Sets an instance id only when RFC 5626 is on and none is stored, in the form "<urn:uuid:" +
     * random UUID + ">", so an existing id is kept.
     */
    private fun applyNewAccountDefault(account : SipProfile) {
        // Generate specific details with rfc5626
        if (account.use_rfc5626 && TextUtils.isEmpty(account.rfc5626_instance_id)) {
            var uuid = UUID.randomUUID().toString()
            account.rfc5626_instance_id = "<urn:uuid:" + uuid + ">"
        }
    }

    /**
     * Fills the account with the stored credentials and the SIP server settings.
     * @return the same account
     */
    fun buildAccount(account: SipProfile): SipProfile {
        // If SERVER_SIP_IP contains a colon, it is split into host and port and both parts are
        // trimmed; for example "host:5060" with user "alice" gives "<sip:alice@host:5060>".
        // Otherwise only the trimmed host is used.
        Log.d(TAG, "begin of save ....")
        account.display_name = sUserName;
        account.username = sUserName
        if(URLCollection.obj.SERVER_SIP_IP!!.contains(":")){
            val splitacc = URLCollection.obj.SERVER_SIP_IP!!.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            account.acc_id = "<sip:" + SipUri.encodeUser(sUserName) + "@" + splitacc[0].trim { it <= ' ' } + ":" + splitacc[1].trim { it <= ' ' } +">"
        } else {
            account.acc_id = "<sip:" + SipUri.encodeUser(sUserName) + "@" + URLCollection.obj.SERVER_SIP_IP!!.trim { it <= ' ' } + ">"
        }
        // The registrar URI uses the untrimmed server value, and the same URI is the only proxy.
        val regUri  = "sip:" + URLCollection.obj.SERVER_SIP_IP!!;
        account.reg_uri = regUri;
        account.proxies = arrayOf<String>(regUri)

        // Fill the auth info
        account.realm = "*"
        // The auth username is the trimmed name, replacing the untrimmed value set above, while
        // display_name keeps the raw value.
        account.username = sUserName!!.trim { it <= ' ' }
        account.data = sPassWord;
        account.scheme = "Digest";
        account.datatype = SipProfile.CRED_DATA_PLAIN_PASSWD;
        account.transport = SipProfile.TRANSPORT_UDP

        return account;
    }

    /**
     * Parses the account's registrar and contact URIs.
     * @param account
     */
    fun fillLayout(account: SipProfile) {
        val serverFull = account.reg_uri
        if (serverFull != null) {
            val takeFull = serverFull.replaceFirst("sip:".toRegex(), "")
        }
        val parsed: SipUri.ParsedSipContactInfos  = SipUri.parseSipContact(account.acc_id)
    }

    protected fun getText(edt: EditText): String {
        return edt.text.toString()
    }

    /**
     * Start sip service if needed
     */
    private fun startSipService() {
        // If service is not started, start it
        val t1 = object : Thread("StartSip") {
            // The service intent is started on a background thread named "StartSip", and
            // setPackage ties it to this app's package.
            override fun run() {
                val it1 = Intent("com.midetor.midetorApp.service.SipService");
                it1.setPackage(URLCollection.obj.PACKAGE_NAME)
                it1.putExtra("outgoing_activity", ComponentName(this@OtpVerfication, com.midetor.midetorApp.ui.view.kotlin.login.Login::class.java));
                startService(it1);
                // postStartSipService runs on that same background thread, which is why the
                // activity it may start carries FLAG_ACTIVITY_NEW_TASK.
                postStartSipService();
            }
        };
        t1.start();
    }

    /**
     * Do what we have to do after sip service is created
     */
    private fun postStartSipService() {


        // If nothing already done run the first launch wizard
        if (CustomDistribution.showFirstSettingScreen()) {
            // The quick-settings screen opens only when the distribution asks for a first settings
            // screen and setup has not been marked done; otherwise setup is marked done straight
            // away.
            if (!prefProviderWrapper!!.getPreferenceBooleanValue("has_already_setup", false)) {
                val it = Intent("com.midetor.midetorApp.ui.action.PREFS_FAST");
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(it);
            }
        } else {
            prefProviderWrapper!!.setPreferenceBooleanValue("has_already_setup", true);
        }

    }


    //spotdialog
    private fun showDialog() {
        // Both helpers check isShowing first, so repeated show or hide calls along the request
        // chain do nothing extra.
        if (sDialog != null) {
            if (!sDialog!!.isShowing) sDialog!!.show()
        }
    }
    private fun hideDialog() {
        if (sDialog != null) {
            if (sDialog!!.isShowing) sDialog!!.dismiss()
        }
    }

    override fun onResume() {
        super.onResume()
        // The sign-up number is read again on every resume, so a change made on another screen is
        // used for the next verify or resend.
        str = pref!!.getKey_sIGNUPNUMBER()
    }


    override fun onBackPressed() {
        // super.onBackPressed() finishes this activity, and then the sign-up screen is opened in
        // its place.
        super.onBackPressed()
        val intent = Intent(this, SignUp::class.java)
        startActivity(intent)
    }
}
