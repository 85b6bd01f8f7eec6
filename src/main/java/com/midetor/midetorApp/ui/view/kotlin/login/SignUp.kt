/*
 * Runs a sign-up screen: it fills country and currency spinners from cached lists or server
 * requests, checks the form, and posts the new account to the server's "signup" path with Volley.
 * onCreate binds the views and the cached currency list, and onResume reads the device id and GPS
 * country and binds the country list. Spinner selections write countryID and currencyId, which
 * postSignup later reads, so a request sent before any selection carries null ids. The register
 * button calls the isValid checks before postSignup, and a "200" reply stores the number,
 * password, OTP and device id in PrefManager and opens OtpVerfication. The device id comes from
 * TelephonyManager once READ_PHONE_STATE is granted, with a random UUID when that value is null or
 * empty.
 */
package com.midetor.midetorApp.ui.view.kotlin.login

import android.Manifest
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.location.Geocoder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.telephony.TelephonyManager
import android.util.Log
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.midetor.midetorApp.CrashApplicationClass
import com.midetor.midetorApp.R
import com.midetor.midetorApp.api.GlobalClass
import com.midetor.midetorApp.helper.PrefManager
import com.midetor.midetorApp.models.CountryList
import com.midetor.midetorApp.models.CurrencyList
import com.midetor.midetorApp.ui.view.java.model.Boast
import com.midetor.midetorApp.ui.view.java.model.GPSTracker
import com.midetor.midetorApp.ui.view.kotlin.model.APIReqParam
import com.midetor.midetorApp.ui.view.kotlin.model.URLCollection
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyLog
import com.android.volley.toolbox.JsonObjectRequest
import com.crashlytics.android.Crashlytics
import dmax.dialog.SpotsDialog
import io.fabric.sdk.android.Fabric
import java.util.UUID
import kotlin.jvm.internal.Ref
import java.util.regex.Matcher
import java.util.regex.Pattern
import org.json.JSONObject

/**
 * Acts as its own click listener for the register button, and as a spinner listener that only the
 * currency spinner points to, and only until onCreate replaces it.
 */
class SignUp : AppCompatActivity(),View.OnClickListener,AdapterView.OnItemSelectedListener {

    /**
     * Every view field is nullable and set once in onCreate, so later code reads them with !! and
     * assumes onCreate has run.
     */
    internal var ph_no: EditText? = null
    private var first_name:EditText? = null
    private var last_name:EditText? = null
    private var email:EditText? = null
    private var pass:EditText? = null
    private var confirm_pass:EditText? = null
    private var register:Button? = null
    internal var ctx: Context? = null
    internal var gc: GlobalClass? = null
    internal var currency: Spinner? = null
    internal var countryspin: Spinner?=null
    /**
     * Filled just before a country list request in reloadListsListener and sent unchanged as that
     * request's params; the matching currency pair is objParams_curr and objLimitParams_curr.
     */
    private var objParams_country: String? = null
    private var objLimitParams_country: String? = null
    /**
     * Button text size in raw pixels, set only on tablets.
     */
    private var size: Int? =null
    internal val TAG = SignUp::class.java.simpleName
    /**
     * Request code matched in onRequestPermissionsResult to pick out the READ_PHONE_STATE request.
     */
    private val PREMISSION_CONTACT_REQUEST_CODE = 1
    private var apiReqParams: APIReqParam?=null
    /**
     * Country code text joined to the typed number, built in postSignup.
     */
    private var phNo_with_country : String? = null
    /**
     * Country records in spinner order, so a spinner position indexes straight into this list.
     */
    private var countrylist_records: ArrayList<CountryList>? = null
    private var gps: GPSTracker? = null
    internal var cslist: ArrayList<String>? = null

    internal var csrecord:ArrayList<CountryList>? = null
    private var pref: PrefManager?=null
    private var code:TextView? = null
    private var spotDialog: SpotsDialog? = null
    /**
     * Supplies the JSON key names for the list requests built in reloadListsListener.
     */
    internal var urlapireq:APIReqParam= APIReqParam()
    /**
     * Stays 0.0 until GPSTracker reports a location in onResume.
     */
    internal var latitude:Double = 0.toDouble()
    internal var longitude:Double = 0.toDouble()
    lateinit var customerAdapter1: ArrayAdapter<String>
    internal var pos:kotlin.Int = 0
    private var apiReqParam: APIReqParam?=null
    /**
     * Currency records in spinner order; the currency listener reads currencyId by spinner
     * position.
     */
    private var currencylist_records:ArrayList<CurrencyList>?=null
    internal var currlist:ArrayList<String>?= null
    internal var currrecord:ArrayList<CurrencyList>?=null
    /**
     * Stays null until permission is granted, and is then a TelephonyManager id or a random UUID;
     * it is saved to prefs after a successful sign-up.
     */
    private var deviceId:String?=null
    private var countryNameFromGPS:String?=null
    private var objParams_curr:String?=null
    private var objLimitParams_curr:String?=null
    /**
     * Set by the currency spinner and sent as CURRENCY_ID; null until a currency is picked.
     */
    internal var currencyId:String?=null
    /**
     * Set by the country spinner and sent as COUNTRY_ID; null until a country is picked.
     */
    internal var countryID:String?=null
    /**
     * Value of the selected country record; the literal "Country" marks the placeholder entry.
     */
    internal var countryName:String = ""
    private val EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$"
    private lateinit var credential:HashMap<String,String>

    private var phone_err:TextView?=null
    // Snackbar for country list
    private var snackbar:RelativeLayout?=null
    private var snackbarMessage:TextView?=null
    private var snackbarAction:TextView?=null

    fun getTAG(): String {
        return TAG
    }

    /**
     * Layout and view lookups must finish before any listener or adapter setup below, since those
     * dereference the fields with !!.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
            // Starts Crashlytics through Fabric before the window feature is requested and the
            // content set.
            Fabric.with(applicationContext, Crashlytics())
        // requestWindowFeature has to be called before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.sign_up)
        ctx = this
        gc = GlobalClass.getInstance()
        apiReqParams = APIReqParam()
        pref = PrefManager(applicationContext)
        spotDialog = SpotsDialog(ctx, R.style.CustomSpotDialog)
     first_name = findViewById(R.id.eSFirstName) as EditText
     last_name = findViewById(R.id.eSLastName) as EditText
     email = findViewById(R.id.eSEmail) as EditText
     ph_no = findViewById(R.id.eSPhoneNumber) as EditText
     code = findViewById(R.id.cntrycode) as TextView
     pass = findViewById(R.id.eSPassword) as EditText
     confirm_pass = findViewById(R.id.eSConfirmPass) as EditText
     countryspin = findViewById(R.id.country) as Spinner
     currency = findViewById(R.id.currency) as Spinner
     phone_err = findViewById(R.id.eSPhoneNumberErr) as TextView
     snackbar= findViewById(R.id.snackbar) as RelativeLayout
     snackbarMessage= findViewById(R.id.snackbar_message) as TextView
     snackbarAction= findViewById(R.id.snackbar_action) as TextView
       // This listener is replaced at 162 whenever cached currency records exist.
       currency!!.onItemSelectedListener = this
        apiReqParam = APIReqParam()
     register = findViewById(R.id.btnRegister) as Button
            // COMPLEX_UNIT_PX means 20 raw pixels, not scaled by screen density.
            if (gc!!.isTablet(this)) {
                size = 20
                register!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, size!!.toFloat())
            }
        credential = pref!!.getSignUpCredential()
        currencylist_records = ArrayList()
        countrylist_records = ArrayList()
        currlist = ArrayList()
        cslist = ArrayList()
      // The currency spinner gets an adapter only when a cached currency list exists; without one
      // it is left unbound here.
      if (gc!!.getCurrencyRecord(ctx)!=null) {
          currencylist_records = gc!!.getCurrencyRecord(ctx)
          // Builds the display strings in the same order as currencylist_records, so positions in
          // the two lists match.
          for (i in 0..currencylist_records!!.size - 1) {
              currlist!!.add(currencylist_records!![i].currencyName)
          }
          // An ArrayAdapter made with only a layout id needs that layout to be a TextView, which
          // is why the spinner's views are later cast to TextView.
          val customerAdapter_currency = ArrayAdapter(
                  applicationContext, R.layout.spinner_bg, currlist)
          customerAdapter_currency.setDropDownViewResource(R.layout.spinner_bg)
          currency!!.adapter = customerAdapter_currency
          currency!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
              override fun onNothingSelected(parent: AdapterView<*>) {
              }

              override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                  gc!!.hideKeypad(this@SignUp)
                  // Loads the font asset again on each selection and applies it to child 0, the
                  // spinner's shown item view.
                  val font = Typeface.createFromAsset(applicationContext.assets, "fonts/futuramediumbt.ttf")
                  (parent.getChildAt(0) as TextView).typeface = font
                  // Position maps straight to the record because currlist was built from
                  // currencylist_records in order.
                  currencyId = currencylist_records!![position].currencyId
              }
          }
      }
        register!!.setOnClickListener(this)
        // READ_PHONE_STATE is requested only on Lollipop or later and only when not yet granted;
        // onRequestPermissionsResult and onResume then read the device id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !checkPermission()) {
            requestPermission()
        }

    }

    override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val item = parent.getItemAtPosition(position).toString()

    }

    override fun onNothingSelected(arg0: AdapterView<*>) {
    }

    /**
     * Only btnRegister gets this listener in this class; the other ids are handled only if a view
     * elsewhere points at this listener.
     */
    override fun onClick(v: View) {
        val id = v.id
        if (id == R.id.ivBackSpace) {
            finish()
        } else if (id == R.id.eSPhoneNumber) {
            ph_no!!.isCursorVisible = true
        } else if (id == R.id.btnRegister) {

            // isValid sets the error on the first failing field and returns false, so nothing is
            // sent until every check passes.
            if (isValid) {
                if (gc!!.isNetworkAvailable(ctx)) {
                    // The empty handler is fine because the success and error listeners inside
                    // postSignup do the UI work.
                    postSignup { }
                } else {
                    Boast.makeText(applicationContext, resources.getString(R.string.err_network), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Fields are checked in a fixed order (country, currency, phone, first name, last name, email,
     * then password pair) and only the first failure is reported, so fixing one error can reveal
     * the next.
     */
    val isValid: Boolean
        get() {
            var ret = true
            val pass_ = pass!!.text.toString()
            val confpass_ = confirm_pass!!.text.toString()
            val fname = first_name!!.text.toString()
            val lname = last_name!!.text.toString()
            val mail_id = email!!.text.toString()
            val phnumber = ph_no!!.text.toString()
            val countrypos = findViewById(R.id.country) as Spinner
            // Compares the shown text with the placeholder "Country", so the record with value
            // "Country" counts as no choice.
            if (countrypos.selectedItem.toString() == "Country") {
                setError(resources.getString(R.string.select_country), "Country")
                ret = false
            } else if (currency!!.selectedItem.toString() == "Currency") {
                // Clears any country error left from an earlier attempt before flagging the
                // currency.
                setError("", "Country")
                setError(resources.getString(R.string.select_currency), "Currency")
                ret = false
            } else {
                if (phnumber.isEmpty()) {
                    ret = false
                    // Empty strings make setError clear the spinner errors so only the phone error
                    // stays.
                    setError("", "Country")
                    setError("", "Currency")
                    ph_no!!.error = resources.getString(R.string.ent_ph_no)
                } else if (fname.isEmpty()) {
                    ret = false
                    first_name!!.error = resources.getString(R.string.firstname_hint)
                } else if (lname.isEmpty()) {
                    ret = false
                    last_name!!.error = resources.getString(R.string.lastname_hint)
                } else if (mail_id.isEmpty()) {
                    ret = false
                    email!!.error = resources.getString(R.string.ent_email_add)
                } else if (!isEmailValid(email!!.text.toString())) {
                    ret = false
                    email!!.error = resources.getString(R.string.should_proper_email)
                } else {
                    if (pass_.isEmpty()) {
                        ret = false
                        pass!!.error = resources.getString(R.string.ent_pass)
                    } else if (confpass_.isEmpty()) {
                        ret = false
                        confirm_pass!!.error = resources.getString(R.string.ent_conf_pass)
                    } else if (pass_ != confpass_) {
                        ret = false
                        confirm_pass!!.error = resources.getString(R.string.pass_should_match)
                    }
                }
            }
            return ret
        }


    /**
     * Any errorFlag other than "Country" is treated as the currency spinner. A null or empty
     * message clears the error, and any other message sets it, focuses the field and plays the
     * shake animation.
     */
    fun setError(errorMsg: String?, errorFlag: String) {
        if (errorFlag == "Country") {
            // The cast holds because the spinner items come from the TextView layout spinner_bg.
            val errorText = countryspin!!.selectedView as TextView
            // The hidden TextView also carries the error so the message can take focus and show
            // next to the spinner.
            val tvCountryError = findViewById(R.id.tvInvisibleCountryError) as TextView
            if (errorMsg == null || errorMsg.length == 0) {
                errorText.error = null
                tvCountryError.error = null
            } else {
                errorText.error = errorMsg
                errorText.requestFocus()
                val changes = AnimationUtils.loadAnimation(this, R.anim.shake)
                countryspin!!.startAnimation(changes)
                tvCountryError.requestFocus()
                tvCountryError.error = errorMsg
            }
        } else {
            val errorText = currency!!.selectedView as TextView
            val tvCountryError = findViewById(R.id.tvInvisibleCurrencyError) as TextView
            // The currency branch also clears text-field errors on first name, last name, email,
            // phone and password, but not on the confirm field.
            first_name!!.error = null
            last_name!!.error = null
            email!!.error = null
            ph_no!!.error = null
            pass!!.error = null
            if (errorMsg == null || errorMsg.length == 0) {
                errorText.error = null
                tvCountryError.error = null
            } else {
                errorText.error = errorMsg
                errorText.requestFocus()
                val changes = AnimationUtils.loadAnimation(this, R.anim.shake)
                currency!!.startAnimation(changes)
                tvCountryError.requestFocus()
                tvCountryError.error = errorMsg
            }
        }
    }

    fun isEmailValid(email: String): Boolean {
        var isValid = false
        val inputStr = email
        val pattern: Pattern
        val matcher: Matcher
        pattern = Pattern.compile(EMAIL_PATTERN, Pattern.CASE_INSENSITIVE)
        matcher = pattern.matcher(inputStr)
        if (matcher.matches()) {
            isValid = true
            // The pattern allows no "@" in either part, so after a match index 1 is always the
            // domain.
            val splitedEmail = email.split("@".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val toChecksplittedDots = splitedEmail[1].split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (toChecksplittedDots.size >= 2) {
                isValid = true
            } else {
                isValid = false
            }
        }
        return isValid
    }


    /**
     * Shows the progress dialog, builds the JSON body from the trimmed fields and the spinner ids,
     * and queues a POST to BASE_URL + "signup". completionHandler gets the response on success and
     * null on a network error.
     */
    fun postSignup(completionHandler: (JSONObject?) -> Unit) {

        showDialog()
        gc!!.hideKeypad(this)
        // trim { it <= ' ' } removes spaces and control characters at both ends. Example: code
        // "+1" and typed " 5550100 " give "+15550100".
        phNo_with_country = code!!.text.toString().trim { it <= ' ' } + ph_no!!.text.toString().trim { it <= ' ' }
        val fName = first_name!!.text.toString().trim { it <= ' ' }
        val lName = last_name!!.text.toString().trim { it <= ' ' }
        val pass1 = pass!!.text.toString().trim { it <= ' ' }
        val e_mail = email!!.text.toString().trim { it <= ' ' }
        val path = "signup"
        val params = JSONObject()
        params.put(apiReqParam!!.COUNTRY_ID, countryID)
        params.put(apiReqParam!!.CURRENCY_ID, currencyId)
        params.put(apiReqParams!!.NUMBER, phNo_with_country)
        params.put(apiReqParams!!.PASSWORD, pass1)
        params.put(apiReqParams!!.FIRSTNAME, fName)
        params.put(apiReqParams!!.LASTNAME, lName)
        params.put(apiReqParams!!.EMAIL, e_mail)
        // Logs only the key names of the body, not the values.
        Log.d(TAG, "Signup params: " + params.names())

        val jsonObjReq = SignUpJsonObjectRequest(this, path, params, Ref.ObjectRef<String>().also { it.element = pass1 }, completionHandler,
                Request.Method.POST, URLCollection.obj.BASE_URL + path, params,
                Response.Listener<JSONObject> { response ->
                    Log.d(TAG, "/post Signup OK!")
                    hideDialog()
                    val success = response.optString(apiReqParams!!.SUCCESS)
                    val otpnumber = response.optString("otp_number")
                    // RESPONSECODE is compared as the string "200"; any other value falls to the
                    // error toast, which reads the ERROR field.
                    if (response.getString(apiReqParams!!.RESPONSECODE).equals("200")) {
                        val toast = Boast.makeText(this@SignUp.applicationContext, success + " : " + otpnumber, Toast.LENGTH_LONG)
                        toast.show()
                        // A second hideDialog is harmless because hideDialog checks isShowing
                        // first.
                        hideDialog()
                        // Saves the untrimmed code and number, while the request body used the
                        // trimmed ones.
                        pref!!.setKey_sIGNUPNUMBER(code!!.text.toString() + ph_no!!.text.toString())
                        pref!!.keyPassword=pass1
                        pref!!.setKey_OTPNUMBER(otpnumber)
                        // Saves deviceId as it is now, which is null if permission was never
                        // granted and onResume never set it.
                        pref!!.setKEY_DeviceId(deviceId)
                        val intent = Intent(this@SignUp, OtpVerfication::class.java)
                        startActivity(intent)
                    } else {
                        val error = response.getString(apiReqParams!!.ERROR)
                        val toast = Boast.makeText(this@SignUp.applicationContext, error, Toast.LENGTH_LONG)
                        toast.show()
                    }
                    // Runs after either outcome of the response code, including after
                    // OtpVerfication has been started.
                    completionHandler(response)
                },
                Response.ErrorListener { error ->
                    VolleyLog.e(TAG, "/post Signup fail! Error: " + error.message)
                    val networkResponse = error.networkResponse
                    var errorMessage: String? = null
                    // Only a reply with a body produces a message; timeouts and no-connection
                    // errors close the dialog without one.
                    if (networkResponse != null && networkResponse.data != null) {
                        val status=networkResponse.statusCode
                        errorMessage = String(networkResponse.data)
                        // Passes the body to gc!!.trimMessage with the "error" key; a null result
                        // shows nothing.
                        errorMessage = gc!!.trimMessage(errorMessage, "error")
                        if (errorMessage != null) {
                            gc!!.displayMessage(ctx, errorMessage)
                        }
                    }
                    hideDialog()
                    completionHandler(null)
                })
        // Initial timeout 0 and max retries -1: Volley's retry check (count <= max) fails on the
        // first retry, so a failed attempt is not resent.
        jsonObjReq.retryPolicy = DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        val requestQueue = CrashApplicationClass.getInstance()
        // If the application instance is null, the request is dropped and the progress dialog
        // stays open.
        if (requestQueue != null) {
            requestQueue.addToRequestQueue(jsonObjReq, TAG)
        }
    }

    /**
     * The isShowing guards make showDialog and hideDialog safe to call more than once in a row.
     */
    private fun showDialog() {
        if (spotDialog != null && !spotDialog!!.isShowing)
            spotDialog!!.show()
    }

    fun hideDialog() {
        if (spotDialog != null && spotDialog!!.isShowing)
            spotDialog!!.dismiss()
    }
    /**
     * Checks only READ_PHONE_STATE, the one permission this screen asks for.
     */
    private fun checkPermission(): Boolean {
        val read_phone = ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_PHONE_STATE)
        return read_phone == PackageManager.PERMISSION_GRANTED
    }

    private fun requestPermission() {

        // When Android says a rationale should be shown, the user is sent to settings instead of
        // asked again through the system prompt.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.READ_PHONE_STATE)) {
            AlertDialog.Builder(this)
                    .setTitle("Permission Access")
                    .setMessage("You must have to allow all permission from setting of application?")
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes) { dialog, which ->
                        try {
                            // Opens this app's details page; if no activity handles it, the catch
                            // opens the general application list.
                            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            intent.data = Uri.parse("package:" + applicationContext.packageName)
                            startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            val intent = Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS)
                            startActivity(intent)
                        }

                    }
                    .setNegativeButton(android.R.string.no) { dialog, which ->
                        if (checkPermission()) {
                            // Negative button: reads the id if permission is now granted,
                            // otherwise calls requestPermission again, so the prompt comes back
                            // until granted.
                            deviceId = (getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).deviceId
                        } else {
                            requestPermission()
                        }
                    }
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .show()
                    .setCanceledOnTouchOutside(false)

        } else {
            // The answer arrives in onRequestPermissionsResult with
            // PREMISSION_CONTACT_REQUEST_CODE.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_PHONE_STATE), PREMISSION_CONTACT_REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == PREMISSION_CONTACT_REQUEST_CODE) {
            // An empty grant array comes from an interrupted request and is ignored.
            if (grantResults.size > 0) {
                var permission_st = false
                // Only index 0 is read because exactly one permission was requested.
                permission_st = grantResults[0] == PackageManager.PERMISSION_GRANTED
                if (permission_st) {
                    deviceId = (getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).deviceId
                    // A null or empty id from the device is replaced by a random UUID, so deviceId
                    // is non-empty after a grant.
                    if (deviceId != null && deviceId!!.isNotEmpty()) {
                    } else {
                        deviceId = UUID.randomUUID().toString()
                    }
                }
                // On denial the same non-cancelable settings dialog as in requestPermission is
                // shown.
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
                                    val intent = Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS)
                                    startActivity(intent)
                                }

                            }
                            .setNegativeButton(android.R.string.no) { dialog, which ->
                                if (checkPermission()) {
                                    deviceId = (getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).deviceId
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
     * Runs on every resume, so the device id, the GPS country and the country spinner adapter are
     * rebuilt each time the screen comes back, including after returning from settings.
     */
    override fun onResume() {
        super.onResume()
        // From Lollipop on, the id and the location are read only when permission is granted;
        // below it they are read without a check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (checkPermission()) {
                deviceId = (getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).deviceId
                if (deviceId != null && deviceId!!.isNotEmpty()) {
                } else {
                    deviceId = UUID.randomUUID().toString()
                }
                val myLocation = Geocoder(ctx)
                gps = GPSTracker(this@SignUp)
                if (gps!!.canGetLocation()) {
                    latitude = gps!!.getLatitude()
                    longitude = gps!!.getLongitude()
                    try {
                        // At most one address is requested; an empty list throws on [0], and the
                        // catch below swallows it, leaving countryNameFromGPS unchanged.
                        val myList = myLocation.getFromLocation(latitude, longitude, 1)
                        if (myList != null) {
                            countryNameFromGPS = myList[0].countryName
                        }
                    } catch (e1: Exception) {
                    }
                } else {
                    // Location is off or unavailable, so GPSTracker shows its settings prompt
                    // instead.
                    gps!!.showSettingsAlert()
                }
            }
        } else {
            deviceId = (getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).deviceId
            if (deviceId != null && deviceId!!.isNotEmpty()) {
            } else {
                deviceId = UUID.randomUUID().toString()
            }
            val myLocation = Geocoder(ctx)
            gps = GPSTracker(this@SignUp)
            if (gps!!.canGetLocation()) {
                latitude = gps!!.getLatitude()
                longitude = gps!!.getLongitude()
                try {
                    val myList = myLocation.getFromLocation(latitude, longitude, 1)
                    if (myList != null) {
                        countryNameFromGPS = myList[0].countryName
                    }
                } catch (e1: Exception) {
                }
            } else {
                gps!!.showSettingsAlert()
            }
        }
        // With cached country records the spinner is bound at once; otherwise the lists are
        // fetched from the server or a reload bar is shown.
        if(gc!!.getCountryRecord(ctx)!=null) {
            countrylist_records = gc!!.getCountryRecord(ctx)
            cslist = ArrayList()
            // Same order as countrylist_records, so spinner positions index that list directly.
            for (i in 0..countrylist_records!!.size - 1) {
                println(countrylist_records!![i])
                cslist!!.add(countrylist_records!![i].value)

            }
            customerAdapter1 = ArrayAdapter<String>(
                    this@SignUp.applicationContext, R.layout.spinner_bg, cslist)
            customerAdapter1.setDropDownViewResource(R.layout.spinner_bg)
            countryspin!!.adapter = customerAdapter1
            countryspin!!.setOnTouchListener(object : View.OnTouchListener {
                // Returning false leaves the touch to the spinner so it still opens, after the
                // keyboard is hidden through first_name's window token.
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    val imm = this@SignUp.applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(first_name!!.windowToken, 0)

                    return false
                }
            })
            countryspin!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>) {
                }
                override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                    // The keypad is hidden here only when the selected text is empty.
                    if (countryspin!!.selectedItem.toString().length == 0) {
                        gc!!.hideKeypad(this@SignUp)
                    }
                    val font = Typeface.createFromAsset(applicationContext.assets, "fonts/futuramediumbt.ttf")
                    (parent.getChildAt(0) as TextView).typeface = font
                    // countryID and countryName are set for every selection, including the
                    // placeholder, and isValid catches the placeholder.
                    countryID = countrylist_records!![position].id
                     countryName = countrylist_records!![position].value
                    // The placeholder hides the dial code, so no prefix shows before a real
                    // country is chosen.
                    if (countryName=="Country") {
                        code!!.visibility = View.GONE
                        val drawable = this@SignUp.applicationContext.resources.getDrawable(R.drawable.iv_mobile_no)
                    } else {
                        code!!.visibility = View.VISIBLE
                        // The dial code shown here is the prefix postSignup adds in front of the
                        // typed number.
                        code!!.text = countrylist_records!![position].countrycode
                        ph_no!!.setHint(R.string.hint_phonenumber)
                        ph_no!!.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                    }
                }
            }
        }
        else{
            if (gc!!.isNetworkAvailable(ctx)) {
                // The listener ignores its View argument, so null is passed.
                reloadListsListener.onClick(null)
            } else {
                showSnackbar(R.string.reload_contry, R.string.reload, reloadListsListener)
            }
        }
    }

    /**
     * Sends a currency list request and a country list request together, each with an object name,
     * an "id, value" column string and a limit string. Results go to the response listener
     * classes, not to this code.
     */
    private val reloadListsListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            if (gc!!.isNetworkAvailable(ctx)) {
                objParams_curr = "id, value"
                // The limit string is sent to the server as written.
                objLimitParams_curr = "1,000"
                var jsonParams_curr = JSONObject()
                jsonParams_curr.put(urlapireq.OBJECT, "currencycode")
                jsonParams_curr.put(urlapireq.OBJECT_PARAMS, objParams_curr)
                jsonParams_curr.put(urlapireq.OBJECT_LIMIT_PARAMS, objLimitParams_curr)
                postCurrencyList(jsonParams_curr) { }
                objParams_country = "id, value"
                objLimitParams_country = "1,400"
                var jsonParams = JSONObject()
                jsonParams.put(urlapireq.OBJECT, "countrycode")
                jsonParams.put(urlapireq.OBJECT_PARAMS, objParams_country)
                jsonParams.put(urlapireq.OBJECT_LIMIT_PARAMS, objLimitParams_country)
                // Only the country request sets an order, by country ascending.
                jsonParams.put(urlapireq.OBJECT_ORDERBY_PARAMS, "country ASC")
                postCountrylist(jsonParams) { }
                // A null listener makes showSnackbar hide the bar once the reload has started.
                showSnackbar(R.string.reload_contry, R.string.reload, null)
            } else {
                var toast = Boast.makeText(this@SignUp.ctx, resources.getString(R.string.err_network), Toast.LENGTH_SHORT)
                toast.show()
            }
        }
    }
    /**
     * Resets currrecord and currlist to empty before queuing, so any record of the old list is
     * gone even if the request fails. The response goes to SignUpPostCurrencyListResponseListener.
     */
    fun postCurrencyList(params: JSONObject, completionHandler: (JSONObject?) -> Unit) {

        currrecord = ArrayList()
        currlist = ArrayList()

        val jsonObjReq = SignUpPostCurrencyListRequest(this, params, completionHandler, Request.Method.POST,
                URLCollection.obj.BASE_URL + "signup/get_currency_list/", params, SignUpPostCurrencyListResponseListener(this, completionHandler), Response.ErrorListener { error ->
            VolleyLog.e(TAG, "/post Currency fail! Error: " + error.message)
            hideDialog()
            val networkResponse = error.networkResponse
            if (networkResponse != null && networkResponse.data != null) {
                val status=networkResponse.statusCode
                // A 401 reply shows the account_inactive dialog instead of the server's message.
                if (status==401) {
                    val alertDialog = AlertDialog.Builder(this@SignUp).create()
                    alertDialog.setTitle(R.string.account_inactive)
                    alertDialog.setButton("OK", DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })
                    alertDialog.show()
                } else {
                    var message = String(networkResponse.data)
                    message = gc!!.trimMessage(message, "error")
                    if (message != null) {
                        gc!!.displayMessage(ctx, message)
                    }
                }
            }
            hideDialog()
            // completionHandler gets null on any network error, whatever the status code.
            completionHandler(null)
        })
        // Same no-retry setup as the sign-up request.
        jsonObjReq.retryPolicy = DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        val requestQueue = CrashApplicationClass.getInstance()
        if (requestQueue != null) {
            requestQueue.addToRequestQueue(jsonObjReq, TAG)
        }
    }
    /**
     * Same flow as postCurrencyList but for countries, sent as a GET with the params object still
     * passed along.
     */
    fun postCountrylist(params: JSONObject, completionHandler: (JSONObject?) -> Unit) {

        // Resets csrecord and cslist before queuing, so old country rows are dropped before the
        // new ones arrive.
        csrecord = ArrayList()
        cslist = ArrayList()
        val jsonObjReq = SignUpPostCountryListRequest(this, params, completionHandler, Request.Method.GET,
                URLCollection.obj.BASE_URL + "signup/get_country_list/", params, SignUpPostCountryListResponseListener(this, completionHandler), Response.ErrorListener { error ->
            VolleyLog.e(TAG, "/post Country fail! Error: " + error.message)
            hideDialog()
            val networkResponse = error.networkResponse
            if (networkResponse != null && networkResponse.data != null) {
                val status=networkResponse.statusCode
                if (status==401) {
                    val alertDialog = AlertDialog.Builder(this@SignUp).create()
                    alertDialog.setTitle(R.string.account_inactive)
                    alertDialog.setButton("OK", DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })
                    alertDialog.show()
                } else {
                    var message = String(networkResponse.data)
                    message = gc!!.trimMessage(message, "error")
                    if (message != null) {
                        gc!!.displayMessage(ctx, message)
                    }
                }
            }
            hideDialog()
            completionHandler(null)
        })
        jsonObjReq.retryPolicy = DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        val requestQueue = CrashApplicationClass.getInstance()
        if (requestQueue != null) {
            requestQueue.addToRequestQueue(jsonObjReq, TAG)
        }
    }
    /**
     * A null clickListener hides the bar even though it was made visible two lines earlier; an
     * action of 0 keeps the action text that was there before.
     */
    protected fun showSnackbar(message: Int, action: Int, clickListener: View.OnClickListener?) {
        snackbar!!.setVisibility(View.VISIBLE)
        // Clears clicks on the bar and its message so only the action text reacts.
        snackbar!!.setOnClickListener(null)
        snackbarMessage!!.setText(message)
        snackbarMessage!!.setOnClickListener(null)
        snackbar!!.setVisibility(if (clickListener == null) View.GONE else View.VISIBLE)
        if (action != 0) {
            snackbarAction!!.setText(action)
        }
        snackbarAction!!.setOnClickListener(clickListener)
    }
}
