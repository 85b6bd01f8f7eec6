/*
 * Drives sign-in: it checks the typed username and password, posts them with a device identifier
 * to the login endpoint, and on success turns the same credentials into a stored SIP account and
 * starts the SIP service. On creation it also fetches currency and country lists and hands them to
 * GlobalClass, each with a placeholder first entry. A plan-country request, when it succeeds,
 * records the user, saves the SIP account through the wizard chosen by setWizardId, and opens
 * MainActivity. saveAccount relies on shared state set earlier: uName and passWord from getInit,
 * wizard from setWizardId, and prefProviderWrapper, which is set before postStartSipService reads
 * it.
 */
package com.midetor.midetorApp.ui.view.kotlin.login

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.ContentUris
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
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
import com.midetor.midetorApp.db.DataBaseHandler
import com.midetor.midetorApp.helper.PrefManager
import com.midetor.midetorApp.models.CountryList
import com.midetor.midetorApp.models.CurrencyList
import com.midetor.midetorApp.models.PlanCountryList
import com.midetor.midetorApp.ui.view.java.fontstyle.ErrorStateLinearLayout
import com.midetor.midetorApp.ui.view.java.model.Boast
import com.midetor.midetorApp.ui.view.kotlin.callingcard.GoBack
import com.midetor.midetorApp.ui.view.kotlin.model.APIReqParam
import com.midetor.midetorApp.ui.view.kotlin.model.URLCollection
import com.midetor.midetorApp.utils.CustomDistribution
import com.midetor.midetorApp.utils.PreferencesProviderWrapper
import com.midetor.midetorApp.utils.PreferencesWrapper
import com.midetor.midetorApp.wizards.WizardIface
import com.midetor.midetorApp.wizards.WizardUtils
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyLog
import com.android.volley.toolbox.JsonObjectRequest
import com.crashlytics.android.Crashlytics

import dmax.dialog.SpotsDialog

import io.fabric.sdk.android.Fabric

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.UUID

import kotlin.jvm.JvmField
import kotlin.jvm.internal.Ref
import kotlin.text.Charsets

import org.json.JSONException
import org.json.JSONObject

/**
 * Activity that owns the login form and the follow-up requests; it listens for taps on its own
 * buttons through onClick.
 */
class Login : AppCompatActivity(), View.OnClickListener {

    private var signup: TextView? = null
    private var login: Button? = null
    private var forgotpassword: TextView? = null
    private var goback: TextView? = null
    /**
     * Bound in getInit, which runs only when the user is not logged in. Reading uName or passWord
     * before that throws, and buildAccount and fillLayout both read them.
     */
    private lateinit var uName: EditText
    private lateinit var passWord: EditText

    private var pref: PrefManager? = null
    lateinit var un_err: TextView
    lateinit var pass_err: TextView
    lateinit var text_user_error: ErrorStateLinearLayout
    lateinit var text_pass_error: ErrorStateLinearLayout
    /**
     * Holds the key names for the JSON request and response fields; urlapireq below is a second
     * instance used by the list requests.
     */
    private var apiRequest: APIReqParam? = null
    private var gc: GlobalClass? = null
    /**
     * Created in onCreate before either list request is queued, so the Volley callbacks can call
     * hideDialog without meeting an uninitialised lateinit.
     */
    lateinit var spotDialog: SpotsDialog
    private var sId: String? = null
    private var sToken: String? = null
    private var sFirstName: String? = null
    private var sLastName: String? = null
    private var sCompanyName: String? = null
    private var sNumber: String? = null
    private var sBalance: String? = null
    private var sCurrencyCode: String? = null
    internal var dataBaseHandler: DataBaseHandler? = null
    lateinit var currlist: ArrayList<String>
    lateinit var currrecord: ArrayList<CurrencyList>

    private var sEmail: String? = null
    private var ctx: Context? = null
    val CHOOSE_WIZARD = 0
    private var sPassWord: String? = null
    internal var sUserName: String? = null
    /**
     * Sent as DEVICE_ID in the login body. It comes from TelephonyManager.deviceId when the
     * phone-state permission allows it; a null or empty value is replaced by a random UUID. It
     * stays null if permission is still pending when the user logs in.
     */
    private var deviceId: String? = null
    private val TAG = Login::class.java.simpleName
    lateinit var csrecord: ArrayList<CountryList>
    lateinit var cslist: ArrayList<String>
    /**
     * Request code for the three-permission request; onRequestPermissionsResult matches it to
     * route the grant results.
     */
    private val PREMISSION_CONTACT_REQUEST_CODE = 1
    internal var urlapireq = APIReqParam()
    /**
     * Pixel text size for the login button on tablets, set only in getInit.
     */
    private var size: Int? = null
    private var objParams_curr: String? = null
    private var objLimitParams_curr: String? = null
    private var objParams_country: String? = null
    private var objLimitParams_country: String? = null
    /**
     * Wizard key last accepted by setWizardId; its fallback checks compare against it to stop the
     * BASIC and EXPERT retries from recursing.
     */
    private var wizardId: String? = null
    lateinit var planCountryRecord: ArrayList<PlanCountryList>
    lateinit var planCounList: ArrayList<String>
    /**
     * With CHOOSE_WIZARD = 0, MODIFY_FILTERS and FINAL_ACTIVITY_CODE are both 1. Codes above
     * FINAL_ACTIVITY_CODE come from getFreeSubActivityCode and belong to the wizard.
     */
    val MODIFY_FILTERS = CHOOSE_WIZARD + 1
    val FINAL_ACTIVITY_CODE = MODIFY_FILTERS
    var currentActivityCode = FINAL_ACTIVITY_CODE
    /**
     * Set by saveAccount from the database row for the intent's "id" extra, then filled in by
     * buildAccount.
     */
    private lateinit var account: SipProfile
    /**
     * Created by reflection in setWizardId. saveAccount and onActivityResult dereference it with
     * !!, so setWizardId must succeed first.
     */
    private var wizard: WizardIface? = null
    internal var uName_db: String? = null
    private var prefProviderWrapper: PreferencesProviderWrapper? = null


    object obj {
        @JvmField
        val ACC_STATUS_YES = "YES"
        @JvmField
        val ACC_STATUS_NO = "NO"
    }

    /**
     * If PrefManager reports a session, MainActivity starts in place of this screen, whose form is
     * never inflated.
     * Otherwise the login layout is bound and a device id is obtained. The currency and country
     * requests run in both cases.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fabric.with(applicationContext, Crashlytics())
        pref = PrefManager(this)
        apiRequest = APIReqParam()
        gc = GlobalClass.getInstance()
        ctx = this
        spotDialog = SpotsDialog(this, R.style.CustomSpotDialog)
        if (!pref!!.isLoggedIn) {
            setContentView(R.layout.login)
            getInit()
            // From Lollipop upward the device id is read only when all three permissions are
            // already granted. If not, requestPermission runs and deviceId is filled later by
            // onRequestPermissionsResult or the dialog's negative button.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (checkPermission()) {
                    val tManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

                    deviceId = tManager.deviceId
                    if (deviceId != null && deviceId!!.length != 0) {
                    } else {
                        deviceId = UUID.randomUUID().toString()
                    }
                } else {
                    requestPermission()
                }
            } else {
                // Below Lollipop the id is read directly without a runtime permission check.
                val tManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

                deviceId = tManager.deviceId
                if (deviceId != null && deviceId!!.length != 0) {
                } else {
                    deviceId = UUID.randomUUID().toString()
                }
            }
        } else {
            val main = Intent(applicationContext, MainActivity::class.java)
            startActivity(main)
            finish()
        }

        // The field list and limit string are copied into the request body under the OBJECT_PARAMS
        // and OBJECT_LIMIT_PARAMS keys from APIReqParam.
        objParams_curr = "id, value"
        objLimitParams_curr = "1,000"
        val jsonParams_curr = JSONObject()
        jsonParams_curr.put(urlapireq.OBJECT, "currencycode")
        jsonParams_curr.put(urlapireq.OBJECT_PARAMS, objParams_curr)
        jsonParams_curr.put(urlapireq.OBJECT_LIMIT_PARAMS, objLimitParams_curr)
        // The empty handler ignores the response; the request's listener stores the parsed list in
        // GlobalClass itself.
        postCurrencyList(jsonParams_curr) {

        }

        objParams_country = "id, value, nicename"
        objLimitParams_country = "1,400"
        val jsonParams = JSONObject()
        jsonParams.put(urlapireq.OBJECT, "countrycode")
        jsonParams.put(urlapireq.OBJECT_PARAMS, objParams_country)
        jsonParams.put(urlapireq.OBJECT_LIMIT_PARAMS, objLimitParams_country)
        // Only the country request adds an ordering key, asking for rows by country name
        // ascending.
        jsonParams.put(urlapireq.OBJECT_ORDERBY_PARAMS, "country ASC")
        postCountrylist(jsonParams) {
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Binds the form views and routes taps on the login, sign-up, forgot-password and calling-card
     * controls to onClick. On tablets, as GlobalClass.isTablet decides, the button text is set to
     * 20 px.
     */
    fun getInit() {
        uName = findViewById(R.id.eUsername) as EditText
        passWord = findViewById(R.id.ePassword) as EditText
        signup = findViewById(R.id.txtSignUp1) as TextView
        forgotpassword = findViewById(R.id.txtForgatPassword) as TextView
        goback = findViewById(R.id.txtCallingcard) as TextView
        un_err = findViewById(R.id.unerror) as TextView
        pass_err = findViewById(R.id.passerror) as TextView
        login = findViewById(R.id.btnLogin) as Button
        if (gc!!.isTablet(this)) {
            size = 20
            login!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, size!!.toFloat())
        }
        goback!!.setOnClickListener(this)
        login!!.setOnClickListener(this)
        signup!!.setOnClickListener(this)
        forgotpassword!!.setOnClickListener(this)
    }

    /**
     * Dispatches by view id. Login validates first and checks the network before queuing
     * requestLogin; the three text links each open their own activity.
     */
    override fun onClick(currentButton: View) {

        when (currentButton.id) {
            R.id.btnLogin -> {
                sUserName = uName.text.toString()
                sPassWord = passWord.text.toString()
                // isValid rereads both fields and sets the error markers on the EditText, so a
                // failed check needs no further handling here.
                if (isValid) {
                    if (gc!!.isNetworkAvailable(ctx)) {
                        // The completion handler is empty, so from this path only requestLogin's
                        // own listener reacts to the result: it logs the user in, or shows the
                        // server's error text.
                        requestLogin() {

                        }
                    } else {
                        Boast.makeText(applicationContext, resources.getString(R.string.err_network), Toast.LENGTH_SHORT).show()
                    }
                }
            }
            R.id.txtForgatPassword -> {
                val forgotpassword = Intent(applicationContext, ForgotPassword::class.java)
                startActivity(forgotpassword)
            }
            R.id.txtCallingcard -> {
                val callingcard = Intent(applicationContext, GoBack::class.java)
                startActivity(callingcard)
            }
            R.id.txtSignUp1 -> {
                val signup = Intent(applicationContext, SignUp::class.java)
                startActivity(signup)
            }
        }

    }

    /**
     * Computed on every read. It checks username before password, so only the first empty field
     * gets an error. trim { it <= ' ' } drops spaces and control characters, so "   " counts as
     * empty.
     */
    val isValid: Boolean
        get() {
            sUserName = uName.text.toString()
            sPassWord = passWord.text.toString()

            if (uName.text.toString().trim { it <= ' ' }.isEmpty()) {
                un_err.visibility = View.GONE
                pass_err.visibility = View.GONE
                uName.error = resources.getString(R.string.err_username)
                return false
            } else if (passWord.text.toString().trim { it <= ' ' }.isEmpty()) {
                // Clears the username error line when the failure is on the password, so a stale
                // username error does not linger.
                un_err.text = ""
                un_err.visibility = View.GONE
                pass_err.visibility = View.GONE
                passWord.error = resources.getString(R.string.err_password)
                return false
            } else {

                un_err.text = ""
                pass_err.text = ""
                un_err.visibility = View.GONE
                pass_err.visibility = View.GONE
                return true
            }
        }


    /**
     * Creates the database handler, shows the spinner and hides the keyboard before queuing a POST
     * to BASE_URL + "login". The body carries the username, password, the ANDROID mobile type and
     * deviceId. Both outcomes hide the spinner and call completionHandler, with the response or
     * with null. A "200" reply stores the credentials and posts the plan
     * countries, whose answer opens MainActivity; an unverified account opens the OTP step.
     */
    fun requestLogin(completionHandler: (response: JSONObject?) -> Unit) {
        dataBaseHandler = DataBaseHandler(ctx)
        showDialog()
        gc!!.hideKeypad(this)
        val path = "login"
        val jsonParams = JSONObject()
        jsonParams.put(apiRequest!!.USERNAME, sUserName)
        jsonParams.put(apiRequest!!.PASSWORD, sPassWord)
        jsonParams.put(apiRequest!!.MobileType, apiRequest!!.ANDROID)
        jsonParams.put(apiRequest!!.DEVICE_ID, deviceId)
        val apiReq = LoginRequest(this, path, jsonParams, completionHandler, Request.Method.POST, URLCollection.obj.BASE_URL + path, jsonParams,

                Response.Listener<JSONObject> { response ->
                    hideDialog()
                    try {
                        if (response.getString(apiRequest!!.RESPONSECODE).equals("200")) {
                            // An account whose number is not verified yet goes to the OTP step of
                            // the log-in with the number and password it needs.
                            if (response.optString(apiRequest!!.STATUS) == obj.ACC_STATUS_NO) {
                                pref!!.setKey_sIGNUPNUMBER(response.getString(apiRequest!!.NUMBER))
                                pref!!.keyPassword = sPassWord
                                pref!!.setKEY_DeviceId(deviceId)
                                startActivity(Intent(this, Otpverificationlogin::class.java))
                            } else {
                                sId = response.getString(apiRequest!!.ID)
                                sNumber = response.getString(apiRequest!!.NUMBER)
                                sBalance = response.getString(apiRequest!!.BALANCE)
                                sFirstName = response.getString(apiRequest!!.FIRSTNAME)
                                sLastName = response.getString(apiRequest!!.LASTNAME)
                                sCompanyName = response.getString(apiRequest!!.COMPANY_NAME)
                                sEmail = response.getString(apiRequest!!.EMAIL)
                                sCurrencyCode = response.getString(apiRequest!!.CURRENCY_CODE)
                                sBalance = response.getString(apiRequest!!.DISPLAY_BALANCE)
                                sToken = response.getString(apiRequest!!.TOKEN)
                                val password = response.getJSONObject(apiRequest!!.DIR_PARAMS).getString(apiRequest!!.PASSWORD)
                                pref!!.setSignUpCredential(sNumber, sFirstName, sLastName, password, sToken, sEmail, sBalance, sId, deviceId, sCompanyName)
                                pref!!.setLoggedIn(true)

                                val params = JSONObject()
                                params.put(apiRequest!!.ID, sId)
                                params.put(apiRequest!!.TOKEN, sToken)
                                params.put(apiRequest!!.ACTION, "country_list")
                                val formattedDate = Ref.ObjectRef<String>()
                                formattedDate.element = SimpleDateFormat("dd/MMM/yyyy HH:mm:ss").format(Date())
                                postCountryCode(params, LoginDetailRecorder(LoginHolder(this), formattedDate))
                            }
                        }
                        completionHandler(response)
                    } catch (e: JSONException) {
                    }
                },
                Response.ErrorListener { error ->
                    VolleyLog.e(TAG, "/post request fail Login! Error: " + error.message)
                    // networkResponse is null when no HTTP response arrived, for example on a
                    // timeout, so the body is read only when both it and its data are present.
                    val response = error.networkResponse
                    if (response != null && response.data != null) {
                        var json: String? = String(response.data, Charsets.UTF_8)
                        // GlobalClass.trimMessage pulls the "error" field out of the raw UTF-8
                        // body; nothing is displayed when it yields null.
                        json = gc!!.trimMessage(json, "error")
                        if (json != null) {
                            gc!!.displayMessage(ctx, json)
                        }
                    }
                    hideDialog()
                    completionHandler(null)
                })
        // Volley's DefaultRetryPolicy here receives an initial timeout of 0, a retry count of -1
        // and the default backoff multiplier.
        apiReq.retryPolicy = DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // Adding request to request queue
        CrashApplicationClass.getInstance()?.addToRequestQueue(apiReq, TAG)
    }

    /**
     * Posts params to BASE_URL + "plans". On response code "200" it builds the plan-country list,
     * records the logged-in user, saves the SIP account and opens MainActivity. Both record lists
     * are reset first, so a 400 reply publishes whatever was parsed before, here an empty list.
     */
    fun postCountryCode(params: JSONObject, completionHandler: (response: JSONObject?) -> Unit) {
        planCountryRecord = ArrayList()
        planCounList = ArrayList()
        val path = "plans"
        println("Plan country : " + params)
        val apiReq = LoginPostCountryCodeRequest(this, path, params, completionHandler, Request.Method.POST, URLCollection.obj.BASE_URL + path, params,

                Response.Listener<JSONObject> { response ->
                    Log.d(TAG, "/post Country request OK! Response: " + response)
                    try {
                        if (response.getString(apiRequest!!.RESPONSECODE).equals("200")) {
                            val resobj = JSONObject(response.toString())
                            // The response is one flat object; only values that are themselves
                            // JSON objects count as rows, so scalar fields such as the response
                            // code are skipped.
                            val keys = resobj.keys()
                            while (keys.hasNext()) {
                                val key = keys.next()
                                if (resobj[key] is JSONObject) {
                                    val xx = JSONObject(resobj[key].toString())

                                    val plan_country_info = PlanCountryList()
                                    plan_country_info.planCountId = xx.optString("id")
                                    plan_country_info.setPlanCountryValue(xx.optString("value"))
                                    plan_country_info.setPlanCountryCode(xx.optString("countrycode"))
                                    var flage_path: String
                                    // Spaces in the country name become underscores to build the
                                    // flag file name: "United States" gives FLAG_URL +
                                    // "themes/theme/images/flags/United_States.png".
                                    if (xx.optString("nicename").contains(" "))
                                        flage_path = xx.optString("nicename").replace(" ", "_")
                                    else
                                        flage_path = xx.optString("nicename")
                                    flage_path = URLCollection.obj.FLAG_URL +
                                            "themes/theme/images/flags/" + flage_path + ".png"
                                    plan_country_info.planImageName = flage_path
                                    planCountryRecord.add(plan_country_info)
                                    // getString throws JSONException when "value" is missing,
                                    // unlike optString above. The catch below then swallows it,
                                    // and neither the navigation nor completionHandler runs.
                                    planCounList.add(xx.getString("value"))
                                }
                            }
                            gc!!.setPlanCountryList( ctx, planCountryRecord )

                            // The user is stored and the account saved before MainActivity opens,
                            // so the next screen sees both.
                            pref!!.setKeyLoginUser(sUserName)
                            saveAndFinish()
                            hideDialog()
                            val i = Intent(applicationContext, MainActivity::class.java)
                            startActivity(i)
                            finish()


                        } else {
                            response.getString(apiRequest!!.ERROR)
                        }
                        completionHandler( response )
                    } catch (e: JSONException) {
                    }


                },

                Response.ErrorListener { error ->
                    VolleyLog.e(TAG, "/post Country request fail! Error: " + error.message)
                    val response = error.networkResponse
                    if (response != null && response.data != null) {
                        val statusCode = response.statusCode

                        // 401 shows the server's error text and stays on this screen. 400
                        // continues to MainActivity as if the list were complete. Any other status
                        // shows the message, if one can be extracted, and also moves on.
                        if (response.statusCode == 401) {
                            var json: String? = String(response.data, Charsets.UTF_8)
                            json = gc!!.trimMessage(json, "error")
                            gc!!.displayMessage(ctx, json)


                        } else if (response.statusCode == 400) {
                            gc!!.setPlanCountryList(ctx, planCountryRecord)
                            saveAndFinish()
                            hideDialog()
                            val i = Intent(applicationContext, MainActivity::class.java)
                            startActivity(i)
                            finish()
                        } else {
                            var json: String? = String(response.data, Charsets.UTF_8)
                            json = gc!!.trimMessage(json, "error")
                            if (json != null) {
                                gc!!.displayMessage(ctx, json)
                            }
                            val i = Intent(applicationContext, MainActivity::class.java)
                            startActivity(i)
                            finish()
                        }
                    }
                    // Runs for every failure, including when networkResponse is null and nothing
                    // was shown.
                    completionHandler( null )
                })
        CrashApplicationClass.getInstance()?.addToRequestQueue(apiReq, TAG)
    }


    /**
     * Getting current activity code as responsible for a view
     * @return code - current activity code which is not FINAL_ACTIVITY_CODE
     */
    fun getFreeSubActivityCode( ): Int {
        // currentActivityCode starts at FINAL_ACTIVITY_CODE (1), so the first call returns 2 and
        // each later call returns one more. onActivityResult forwards those codes to the wizard.
        currentActivityCode += 1
        return currentActivityCode
    }

    /**
     * React on any selected result from started activities
     * @param requestCode - check this parameter to catch it
     * @param resultCode - RESULT_OK if it is sucess procedure
     * @param data  - intent data
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A CHOOSE_WIZARD result with an "ID" extra saves the account under that wizard and closes
        // this screen with RESULT_OK. Codes above FINAL_ACTIVITY_CODE are forwarded to the wizard
        // whatever the result.
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CHOOSE_WIZARD
                && resultCode == Activity.RESULT_OK
                && data != null && data.extras != null) {
            val wizardId = data.getStringExtra("ID")

            if (wizardId != null) {
                saveAccount(wizardId)
                // Normal case, go back to previous screen
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
        if (requestCode > FINAL_ACTIVITY_CODE) {
            wizard!!.onActivityResult(requestCode, resultCode, data)
        }

    }


    /**
     * Looks up the wizard class for wId and instantiates it by reflection. An unknown id retries
     * once as "BASIC" and a reflection failure retries once as "EXPERT". The checks against the
     * stored wizardId end the recursion, and false means no wizard was created. Only on success
     * are the wizard and wizardId fields updated.
     */
    private fun setWizardId(wId: String? = null): Boolean {
        val wizardInfo = WizardUtils.getWizardClass(wId)
        if (wizardInfo == null) {
            // Fallback to basic to avoid fails.
            return if (wizardId != "BASIC") {
                setWizardId("BASIC")
            } else {
                false
            }
        }
        try {
            wizard = wizardInfo.classObject.newInstance() as WizardIface
        } catch (e: IllegalAccessException) {
            com.midetor.midetorApp.utils.Log.e(TAG, "Can't access wizard class", e)
            // Retry on expert mode to avoid fails
            return if (wizardId != "EXPERT") {
                setWizardId("EXPERT")
            } else {
                false
            }
        } catch (e: InstantiationException) {
            com.midetor.midetorApp.utils.Log.e(TAG, "Can't access wizard class", e)
            // Retry on expert mode to avoid fails
            return if (wizardId != "EXPERT") {
                setWizardId("EXPERT")
            } else {
                false
            }

        }

        wizardId = wId
        return true
    }

    /**
     * Entry point from the plan-country flow; saves or updates the SIP account using the current
     * wizardId field.
     */
    fun saveAndFinish() {
        saveAccount()
    }

    private fun saveAccount( ) {
        saveAccount(wizardId)
    }

    /**
     * accountId defaults to SipProfile.INVALID_ID when the intent has no "id" extra, which sends
     * the flow down the insert branch. account.wizard is the wizardId argument, or when that is
     * null the wizard setWizardId(b) has just chosen.
     */
    private fun saveAccount(wizardId: String? = null) {
        var needRestart = false
        val intent = intent
        // Read accountId
        val accountId = intent.getLongExtra("id", SipProfile.INVALID_ID)
        val b = intent.getStringExtra(SipProfile.FIELD_WIZARD)
        setWizardId(b)

        val profileFromDbId = SipProfile.getProfileFromDbId(this, accountId, DBProvider.ACCOUNT_FULL_PROJECTION)
        account = profileFromDbId

        val sh_Pref = PreferencesWrapper(applicationContext)
        account = buildAccount(account)
        account.wizard = wizardId ?: this.wizardId


        // New account: the wizard writes its default preferences between startEditing and
        // endEditing, the row is inserted, and the id is parsed from the returned URI. That id is
        // then stamped on each default filter before the filter is inserted. Only this branch asks
        // the wizard whether the SIP stack needs a restart.
        if (account.id == SipProfile.INVALID_ID) {
            sh_Pref!!.startEditing()
            wizard!!.setDefaultParams(sh_Pref)
            sh_Pref.endEditing()

            applyNewAccountDefault(account)

            val uri = contentResolver
                    .insert(SipProfile.ACCOUNT_URI, account.dbContentValues)

            account.id = ContentUris.parseId(uri!!)

            // Add default filters...
            val filters = wizard!!.getDefaultFilters(account)
            if (filters != null) {
                for (filter in filters) {
                    filter.account = account.id.toInt()
                    contentResolver.insert(SipManager.FILTER_URI, filter.getDbContentValues())
                }
            }
            needRestart = wizard!!.needRestart()
        } else {


            // Existing account: the wizard defaults are written again, then the row at
            // ACCOUNT_ID_URI_BASE/id is overwritten with the rebuilt values.
            sh_Pref!!.startEditing()
            wizard!!.setDefaultParams(sh_Pref)
            sh_Pref.endEditing()

            contentResolver
                    .update(
                            ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE,
                                    account.id), account.dbContentValues, null, null)
        }

        // If needed, restart sip stack
        if (needRestart) {
            val sipServiceRestart = Intent("com.midetor.midetorApp.service.ACTION_SIP_REQUEST_RESTART")
            sendBroadcast(sipServiceRestart)

        }

        // Must be set before startSipService, because postStartSipService on the worker thread
        // reads this field.
        prefProviderWrapper = PreferencesProviderWrapper(this)

        // Clears the quit flag so the service may start again after an earlier quit.
        prefProviderWrapper!!.setPreferenceBooleanValue("has_been_quit", false)

        startSipService()


    }



    /**
     * Fills an RFC 5626 instance id only when the profile uses RFC 5626 and has none, in the form
     * "<urn:uuid:" + random UUID + ">". An existing id is left as it is.
     */
    private fun applyNewAccountDefault(account: SipProfile) {

        if (account.use_rfc5626 && TextUtils.isEmpty(account.rfc5626_instance_id)) {
            val autoInstanceId = UUID.randomUUID().toString()
            account.rfc5626_instance_id = "<urn:uuid:$autoInstanceId>"
        }

    }

    /**
     * Writes the form's username and password into the profile. acc_id becomes "<sip:user@host>",
     * or "<sip:user@host:port>" when SERVER_SIP_IP has a colon; "host:5080" splits into "host" and
     * "5080", each trimmed. The registration URI and the only proxy are "sip:" + SERVER_SIP_IP.
     * Auth uses realm "*", digest scheme, a plain password and UDP.
     */
    fun buildAccount (account: SipProfile ): SipProfile {
        Log.d(TAG, "begin of save ....")
        account.display_name = uName.text.toString()
        account.username = uName.text.toString()
        if (URLCollection.obj.SERVER_SIP_IP.contains(":")) {
            val s_center = URLCollection.obj.SERVER_SIP_IP
            val ipandport = s_center.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            account.acc_id = "<sip:" + SipUri.encodeUser(uName.text.toString()) + "@" + ipandport[0].trim { it <= ' ' } + ":" + ipandport[1].trim { it <= ' ' } + ">"
        } else {
            account.acc_id = "<sip:" + SipUri.encodeUser(uName.text.toString()) + "@" + URLCollection.obj.SERVER_SIP_IP.trim { it <= ' ' } + ">"
        }

        // Server
        val regUri = "sip:" + URLCollection.obj.SERVER_SIP_IP
        account.reg_uri = regUri
        account.proxies = arrayOf(regUri)

        // Auth
        account.realm = "*"
        // Overwrites the untrimmed username set above, so the stored login name has no surrounding
        // whitespace while display_name keeps it.
        account.username = getText(uName).trim { it <= ' ' }
        account.data = getText(passWord)
        account.scheme = SipProfile.CRED_SCHEME_DIGEST
        account.datatype = SipProfile.CRED_DATA_PLAIN_PASSWD.toInt()
        account.transport = SipProfile.TRANSPORT_UDP.toInt()

        return account

    }


    protected fun getText(widget: EditText): String {
        return widget.text.toString()
    }

    /**
     * Puts a saved profile back into the form: the username is parsed from acc_id and the password
     * comes from account.data.
     */
    fun fillLayout(account: SipProfile) {


        val serverFull = account.reg_uri
        if (serverFull != null)
            serverFull.replaceFirst("sip:".toRegex(), "")

        val accountUri = SipUri.parseSipContact(account.acc_id)
        uName.setText(accountUri.userName)

        passWord.setText(account.data)
    }

    /**
     * Starts the SIP service on a worker thread, addressing the action explicitly through
     * PACKAGE_NAME. It passes this Login component as "outgoing_activity" and then runs
     * postStartSipService on the same thread.
     */
    private fun startSipService() {
        val t = object : Thread("StartSip") {
            override fun run() {
                var intent = Intent("com.midetor.midetorApp.service.SipService")
                intent.setPackage(URLCollection.obj.PACKAGE_NAME)
                intent.putExtra("outgoing_activity", ComponentName(this@Login, Login::class.java))
                startService(intent)

                postStartSipService()
            }
        }
        t.start()
    }


    private fun postStartSipService() {
        // When the distribution shows a first-settings screen and "has_already_setup" is false,
        // the quick preferences screen opens; NEW_TASK is set on that intent. Otherwise the flag
        // is set to true, so the check is skipped from then on.
        if (CustomDistribution.showFirstSettingScreen()) {
            if (!prefProviderWrapper!!.getPreferenceBooleanValue("has_already_setup", false)) {
                val prefsIntent = Intent("com.midetor.midetorApp.ui.action.PREFS_FAST")
                prefsIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(prefsIntent)
            }

        } else {
            prefProviderWrapper!!.setPreferenceBooleanValue("has_already_setup", true)
        }


    }


    /**
     * Show the loading scrolling wheel
     */
    private fun showDialog() {
        // The isShowing checks make repeated show and hide calls harmless: requestLogin and the
        // list callbacks can each call hideDialog more than once.
        if (spotDialog != null) {
            if (!spotDialog!!.isShowing) {
                spotDialog.show()
            }
        }
    }

    /**
     * hide the loading scrolling wheel
     */
    fun hideDialog() {
        if (spotDialog != null) {
            if (spotDialog!!.isShowing) {
                spotDialog.dismiss()
            }
        }
    }

    /**
     * True only when phone-state, read-contacts and write-contacts are all granted; one missing
     * permission makes the whole check fail.
     */
    private fun checkPermission(): Boolean {

        val result = ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_PHONE_STATE)
        val result1 = ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.WRITE_CONTACTS)
        val result2 = ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_CONTACTS)

        return (result == PackageManager.PERMISSION_GRANTED &&
                result2 == PackageManager.PERMISSION_GRANTED && result1 == PackageManager.PERMISSION_GRANTED)

    }

    /**
     * If the system would show no rationale for any of the three permissions, such as on first
     * ask, all three are requested together. Otherwise a non-cancelable dialog offers the app's
     * settings page, falling back to the general apps list when that page cannot be opened.
     */
    private fun requestPermission() {
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE) &&
                !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS) &&
                !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_CONTACTS)) {

            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS), PREMISSION_CONTACT_REQUEST_CODE)
        } else {

            AlertDialog.Builder(this)
                    .setTitle("Permission Access")
                    .setMessage("You must have to allow all permission from setting of application?")
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes) { dialog, which ->

                        try {
                            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            intent.data = Uri.parse("package:" + applicationContext.packageName)
                            startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            //Open the generic Apps page:
                            val intent = Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS)
                            startActivity(intent)
                        }

                    }
                    .setNegativeButton(android.R.string.no) { dialog, which ->
                        if (checkPermission()) {
                            val tManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                            deviceId = tManager.deviceId
                        } else {
                            requestPermission()
                        }
                    }
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .show().setCanceledOnTouchOutside(false)
        }

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            // Grant results follow the request order: index 0 is READ_PHONE_STATE and index 1 is
            // READ_CONTACTS. The device id is read only when phone-state was granted, with the
            // same UUID fallback as onCreate.
            PREMISSION_CONTACT_REQUEST_CODE -> if (grantResults.size > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    val tManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                    deviceId = tManager.deviceId
                    if (deviceId != null && deviceId!!.length != 0) {
                    } else {
                        deviceId = UUID.randomUUID().toString()
                    }
                }
                val permission_st = grantResults[1] == PackageManager.PERMISSION_GRANTED

                // A denied contacts permission brings up the same settings dialog as
                // requestPermission, whatever the phone-state result was.
                if (!permission_st) {

                    AlertDialog.Builder(this)
                            .setTitle("Permission Access")
                            .setMessage("You must have to allow all permission from setting of application?")
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.yes) { dialog, which ->
                                try {
                                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                    intent.data = Uri.parse("package:" + applicationContext.packageName)
                                    startActivity(intent)
                                } catch (e: ActivityNotFoundException) {
                                    //Open the generic Apps page:
                                    val intent = Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS)
                                    startActivity(intent)
                                }

                            }
                            .setNegativeButton(android.R.string.no) { dialog, which ->
                                if (checkPermission()) {
                                    val tManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                                    deviceId = tManager.deviceId
                                } else {
                                    requestPermission()
                                }
                            }
                            .setIconAttribute(android.R.attr.alertDialogIcon)
                            .show()
                            .setCanceledOnTouchOutside(false)
                } else {
                    Log.d(TAG, "Not Call.")
                }
            }
        }
    }


    /**
     * Posts params to the currency-list endpoint and rebuilds currrecord and currlist. Index 0 is
     * always the placeholder "Currency" with id "0", so server rows start at index 1. The spinner
     * is hidden in both callbacks.
     */
    fun postCurrencyList(params : JSONObject , completionHandler: (response: JSONObject?) -> Unit) {
        currrecord = ArrayList()
        currlist = ArrayList()
        Log.d(TAG, "Currency param : Login " + params)
        val apiReq = LoginPostCurrencyListRequest(this, params, completionHandler, Request.Method.POST, URLCollection.obj.BASE_URL + "signup/get_currency_list/", params,

                Response.Listener<JSONObject> { response ->
                    Log.d(TAG, "/post request Currency! Response: " + response)
                    try {
                        hideDialog()
                        if (response.getString(urlapireq.RESPONSECODE).equals("200")) {
                            val resobj = JSONObject(response.toString())
                            val keys = resobj.keys()
                            val cust = CurrencyList()
                            cust.setCurrencyId("0")
                            cust.setCurrencyName("Currency")
                            currrecord.add(cust)
                            currlist.add(cust.getCurrencyName())
                            while (keys.hasNext()) {
                                val key = keys.next()
                                if (resobj[key] is JSONObject) {
                                    val xx = JSONObject(resobj[key].toString())
                                    val cust = CurrencyList()
                                    cust.setCurrencyId(xx.optString("id"))
                                    cust.setCurrencyName(xx.optString("value"))
                                    currrecord.add(cust)
                                    currlist.add(xx.getString("value"))
                                    // Called after each row, so GlobalClass holds the growing list
                                    // and gets the complete one after the last row. With no server
                                    // rows it is never called and GlobalClass keeps its previous
                                    // list.
                                    gc!!.setCurrencyList( ctx, currrecord )
                                }
                            }
                        } else {
                            response.getString(urlapireq.ERROR)
                        }
                        completionHandler( response )
                    } catch (e: JSONException) {
                    }


                },

                Response.ErrorListener { error ->
                    VolleyLog.e(TAG, "/post request currency fail! Error: " + error.message)
                    hideDialog()
                    val response = error.networkResponse
                    if (response != null && response.data != null) {
                        val statusCode = response.statusCode
                        // 401 shows a fixed "account inactive" alert instead of the server's text;
                        // other statuses show the extracted "error" message when there is one.
                        if (response.statusCode == 401) {
                            val alertDialog = AlertDialog.Builder(this@Login).create()
                            alertDialog.setTitle(R.string.account_inactive)
                            alertDialog.setButton("OK", DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })
                            alertDialog.show()
                        } else {
                            var json: String? = String(response.data, Charsets.UTF_8)
                            json = gc!!.trimMessage(json, "error")
                            if (json != null) {
                                gc!!.displayMessage(ctx, json)
                            }
                        }
                    }
                    hideDialog()
                    completionHandler( null )
                })
        apiReq.retryPolicy = DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // Adding request to request queue
        CrashApplicationClass.getInstance()?.addToRequestQueue(apiReq, TAG)
    }

    /**
     * Fetch the list of country from the server using volley library of android
     */
    fun postCountrylist( params : JSONObject , completionHandler: (response: JSONObject?) -> Unit) {
    csrecord = ArrayList()
    cslist = ArrayList()
    Log.d(TAG, "Country params : Login : " + params)
    val apiReq = LoginPostCountryListRequest(this, completionHandler, Request.Method.POST, URLCollection.obj.BASE_URL + "signup/get_country_list/", params,

            Response.Listener<JSONObject> { response ->
                Log.d(TAG, "/post request Country! Response: " + response)
                try {
                    hideDialog()
                    if (response.getString(urlapireq.RESPONSECODE).equals("200")) {
                        val resobj = JSONObject(response.toString())
                        val keys = resobj.keys()
                        val cust = CountryList()
                        cust.setId("0")
                        cust.value = "Country"
                        cust.setCountrycode("")
                        cust.image_name = "na"
                        csrecord.add(cust)
                        cslist.add(cust.value)
                        while (keys.hasNext()) {
                            val key = keys.next()
                            if (resobj[key] is JSONObject) {
                                val xx = JSONObject(resobj[key].toString())
                                val cust = CountryList()
                                cust.setId(xx.optString("id"))
                                cust.setValue(xx.optString("value"))
                                cust.setCountrycode(xx.optString("countrycode"))
                                var flage_path : String
                                // Flag URLs are built the same way as in postCountryCode, with
                                // spaces in nicename turned into underscores.
                                if ( xx.optString("nicename").contains(" ") ) flage_path = xx.optString("nicename").replace(" ", "_")
                                else flage_path = xx.optString("nicename")
                                flage_path = URLCollection.obj.FLAG_URL +
                                             "themes/theme/images/flags/" + flage_path + ".png"
                                cust.countryImg = flage_path
                                csrecord.add(cust)
                                cslist.add(xx.getString("value"))
                            }
                        }
                        // Published once after the loop, unlike the currency list. On a non-"200"
                        // code nothing is published, but completionHandler still receives the
                        // response.
                        gc!!.setCountryList( ctx, csrecord )
                    }
                    completionHandler( response )
                } catch (e: JSONException) {
                }

            },

            Response.ErrorListener { error ->
                VolleyLog.e(TAG, "/post request country fail! Error: " + error.message)
                hideDialog()
                val response = error.networkResponse
                if (response != null && response.data != null) {
                    val statusCode = response.statusCode
                    // Same failure handling as the currency request: 401 shows the
                    // account-inactive alert, and other statuses show the server's "error" text.
                    if (response.statusCode == 401) {
                        val alertDialog = AlertDialog.Builder(this@Login).create()
                        alertDialog.setTitle(R.string.account_inactive)
                        alertDialog.setButton("OK", DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })
                        alertDialog.show()
                    } else {
                        var json: String? = String(response.data, Charsets.UTF_8)
                        json = gc!!.trimMessage(json, "error")
                        if (json != null) {
                            gc!!.displayMessage(ctx, json)
                        }
                    }
                }
                hideDialog()
                completionHandler( null )
            })
    apiReq.retryPolicy = DefaultRetryPolicy(
            0,
            -1,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
    // Adding request to request queue
    CrashApplicationClass.getInstance()?.addToRequestQueue(apiReq, TAG)
}

    /**
     * Finishes only this activity; there is no further back handling here.
     */
    override fun onBackPressed() {
        finish()
    }
}
