/*
 * Runs a screen where the user redeems a refill coupon and can fetch their balance. The Recharge
 * button and the keyboard's Done action both check the entered code, build a JSON body from the
 * stored id and token, and pass it to post. post sends the body to BASE_URL plus the path with
 * Volley and shows the spinner while the request is in flight. On reply it shows a success toast,
 * or on 401 an account-inactive alert that logs the user out. get_userbalanceVoucher fills balance
 * and curr_code from a GET or POST request, depending on the configured method. Every request path
 * shares spotDialog through showDialog and hideDialog.
 */
package com.midetor.midetorApp.ui.view.kotlin.payment

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.midetor.midetorApp.CrashApplicationClass
import com.midetor.midetorApp.MainActivity
import com.midetor.midetorApp.R
import com.midetor.midetorApp.api.GlobalClass
import com.midetor.midetorApp.helper.PrefManager
import com.midetor.midetorApp.ui.view.kotlin.login.Login
import com.midetor.midetorApp.ui.view.kotlin.model.APIReqParam
import com.midetor.midetorApp.ui.view.kotlin.model.URLCollection
import com.midetor.midetorApp.utils.PreferencesProviderWrapper
import com.android.volley.AuthFailureError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyLog
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.crashlytics.android.Crashlytics

import dmax.dialog.SpotsDialog

import io.fabric.sdk.android.Fabric

import java.util.HashMap

import kotlin.text.Charsets

import org.json.JSONException
import org.json.JSONObject

class RefillRecharge : AppCompatActivity() {
    val TAG = RefillRecharge::class.java.simpleName
    val WIZARD_PREF_NAME = "Register Preference"
    lateinit var btnVRecharge: Button
    lateinit var btnVReset: Button
    /**
     * Supplies the sign-up credential map read before each refill, and receives the logged-in flag
     * cleared on a 401 reply.
     */
    private var pref: PrefManager? = null
    private var prefProviderWrapper: PreferencesProviderWrapper? = null
    /**
     * Assigned in onCreate, so showDialog and hideDialog must not run before onCreate, or the
     * lateinit access throws.
     */
    lateinit var spotDialog: SpotsDialog
    lateinit var edtVoucher: EditText
    lateinit var user_id: String
    lateinit var device_id: String
    /**
     * balance and curr_code are assigned only when a balance reply has status "1"; reading them
     * before that throws UninitializedPropertyAccessException.
     */
    lateinit var balance: String
    lateinit var curr_code: String
    lateinit var Auth_Failure:String
    lateinit var credential: HashMap<String, String>
    internal lateinit var toolbar: Toolbar
    internal lateinit var tv: TextView
    lateinit var textInputLay:TextInputLayout
    lateinit var readadress: String
    private lateinit var ctx:Context
    private var mainAct:MainActivity? = null
    private var gc:GlobalClass? = null
    /**
     * The layout must be set before findViewById, and ctx must be set before the dialog, the
     * preference helpers and isNetworkAvailable use it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fabric.with(applicationContext, Crashlytics())
        setContentView(R.layout.voucher_fragment)
        ctx = this
        toolbar = findViewById(R.id.toolbar)
        tv = findViewById(R.id.toolbar_text)
        setSupportActionBar(toolbar)
        tv.setText(R.string.refillCoupon)
        tv.setTextColor(resources.getColor(R.color.recordingandcodec))
        toolbar.navigationIcon = resources.getDrawable(R.drawable.backarrow)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        spotDialog = SpotsDialog(ctx, R.style.CustomSpotDialog)
        pref = PrefManager(ctx)
        prefProviderWrapper = PreferencesProviderWrapper(ctx)
        edtVoucher = findViewById(R.id.voucher_no)
        btnVRecharge = findViewById(R.id.btnRecharge)
        btnVReset = findViewById(R.id.reset)
        mainAct = MainActivity()
        gc = GlobalClass.getInstance()

        // Clears only the text, so any error already shown on the field stays until the next
        // validation.
        btnVReset.setOnClickListener {
            edtVoucher.setText("")
        }
        // Runs the same checks and request as editor(), which handles the keyboard's Done action.
        btnVRecharge.setOnClickListener {
            gc!!.hideKeypad(this)
            if (isNetworkAvailable) {
                // The trim removes every character at or below a space, so the emptiness check
                // ignores whitespace and control characters.
                val ed1 = edtVoucher.getText().toString().trim({ it <= ' ' })
                if (ed1.length != 0) {
                    edtVoucher.setError(null)
                    // The length test uses the untrimmed text, so " ab  " (5 chars, trimmed to
                    // "ab") passes the 4-character minimum.
                    if (edtVoucher.getText().toString().length >= 4) {
                        edtVoucher.setError(null)
                        // The credential map is read with keys "id" and "token"; a missing key
                        // gives null, and org.json's put drops a key whose value is null.
                        val credential = pref!!.getSignUpCredential()
                        val IDD = credential["id"]
                        val TOKEN = credential["token"]
                        val urlapireq = APIReqParam()
                        val path: String = "refill"
                        val params = JSONObject()
                        params.put(urlapireq.ID, IDD)
                        params.put(urlapireq.ACTION, "coupon")
                        params.put(urlapireq.TOKEN, TOKEN)
                        // The coupon is sent untrimmed, exactly as typed.
                        params.put(urlapireq.CouponNumber, edtVoucher.getText().toString())
                        // The completion handler is empty because post itself shows every result
                        // to the user.
                        post(path,params){


                        }
                    } else {
                        edtVoucher.setError(resources.getString(R.string.err_voucher_min_limit))
                    }
                } else {
                    edtVoucher.setError(resources.getString(R.string.err_voucher_no))

                }
            }else {
                // Dismisses a spinner left over from an earlier request before showing the offline
                // toast.
                hideDialog()
                Toast.makeText(ctx,resources.getString(R.string.err_network), Toast.LENGTH_SHORT).show()
            }
        }
        // Returning true for IME_ACTION_DONE consumes the action after editor() runs; any other
        // action returns false so the system handles it as usual.
        edtVoucher.setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                editor()
                return@OnEditorActionListener true
            }
            false
        })
    }
    /**
     * Checked fresh on each read. There is no active network when activeNetworkInfo is null, and a
     * network still connecting counts as available.
     */
    val isNetworkAvailable: Boolean
        get() {
            val connectivityManager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting
        }

    /**
     * Shows the spinner, then sends params as the JSON body to BASE_URL + path, for example
     * BASE_URL + "refill". completionHandler is called after the UI handling: with the parsed
     * reply on success, or with null on any Volley error.
     */
    fun post( path:String,params: JSONObject,completionHandler: ( responseData : JSONObject?) -> Unit){
        showDialog()
        val urlapireq = APIReqParam()
        val urlCom = URLCollection()
        gc!!.hideKeypad(this)

        val jsonObjReq1 = object : JsonObjectRequest(Request.Method.POST,URLCollection.obj.BASE_URL + path, params,
                Response.Listener<JSONObject> { response ->

                    Log.d(TAG, "/post request OK! Response: $response")
                    hideDialog()

                    // getString throws JSONException when a key is missing, and nothing in this
                    // listener catches it, so the spinner is dismissed before the fields are read.
                    val success = response.getString(urlapireq.SUCCESS)
                    val responsecode = response.getString(urlapireq.RESPONSECODE)

                    // The code is compared as a string. "200" means the coupon was accepted and
                    // "401" means the account is inactive; any other code only reaches the
                    // completion handler.
                    if (responsecode.equals("200")) {
                            Toast.makeText(this@RefillRecharge,success, Toast.LENGTH_LONG).show()


                    edtVoucher.setText("")

                    } else if (responsecode.equals("401")) {
                        val alertDialog = AlertDialog.Builder(this@RefillRecharge).create()
                        alertDialog.setTitle(R.string.account_inactive)
                        // Choosing OK clears the logged-in flag and sets has_been_quit to true
                        // before disconnecting, so the stored state says logged out before the
                        // screen changes.
                        alertDialog.setButton("OK") { dialog, which ->
                            pref!!.setLoggedIn(false)
                            prefProviderWrapper!!.setPreferenceBooleanValue("has_been_quit",true)
                            val hm = MainActivity()
                        hm.disconnect(true,ctx)
                        }
                        alertDialog.show()
                    }


                    // Runs for every parsed reply, including a 401.
                    completionHandler(response)

                },
                Response.ErrorListener { error ->
                    hideDialog()
                    // A timeout or connection failure has no networkResponse, so in that case only
                    // completionHandler(null) follows.
                    VolleyLog.e(TAG, "/post GetProfile request fail! Error: " + error.message)

                    //*  For Error Body Message   */
                    val response = error.networkResponse

                    if (response?.data != null) {

                        val statusCode = response!!.statusCode
                        // For a 401, the body's "error" field is shown in an alert through
                        // mainAct; for any other status it is shown as a message through gc.
                        if(response!!.statusCode == 401) {

                            var json = String(response!!.data, Charsets.UTF_8)
                            json = gc!!.trimMessage(json, "error")
                            mainAct!!.showAlertDialog(json,ctx)

                        }
                        else {
                            var json = String(response!!.data, Charsets.UTF_8)
                            json = gc!!.trimMessage(json, "error")
                            if (json != null) {

                                gc!!.displayMessage(this@RefillRecharge, json)
                            }
                        }
                    }
                    // null tells the caller the request failed, whatever the status.
                    completionHandler(null)
                }) {

            /**
             * Passing some request header
             */
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                // Every refill request carries the Content-Type and x-auth-token values held in
                // URLCollection.obj.
                val headers = HashMap<String, String>()
                headers.put("Content-Type", URLCollection.obj.CONTENT_TYPE)
                headers.put("x-auth-token", URLCollection.obj.XAUTH_TOKEN)
                return headers
            }

        }

        // The request is queued under this screen's TAG through the application instance; if that
        // instance is null, nothing is sent and the spinner stays up.
        CrashApplicationClass.instance?.addToRequestQueue(jsonObjReq1, TAG)
    }


    /**
     * The request method follows URLCollection.obj.METHOD_NAME. When it equals the GET constant,
     * the request line is built as a query string; otherwise the same three fields are posted as
     * form parameters.
     */
    fun get_userbalanceVoucher(user_id: String, deviceid: String) {

        showDialog()

        var st = false
        var strReq: StringRequest
        val urlapireq = APIReqParam()
        val urlCom = URLCollection()

        if (URLCollection.obj.METHOD_NAME.equals(urlapireq.GET))
        {
            // Volley sends getParams only as a body for POST and PUT, so in this branch the
            // concatenated URL is what reaches the server.
            strReq = object : StringRequest(Method.GET, URLCollection.obj.BASE_URL + urlapireq.REQUEST + urlapireq.EQUALS + "get_userbalance" + urlapireq.AMPERSAND + urlapireq.TOKEN + urlapireq.EQUALS + "token" + urlapireq.AMPERSAND + urlapireq.DEVICE_ID + urlapireq.EQUALS + "deviceid", Response.Listener { response ->

                println("Voucher Response: " + response.toString());
                hideDialog()
                try {
                    val jsonObject = JSONObject(response)
                    println("jsonObject:" + jsonObject)
                    val status = jsonObject.getString(urlapireq.STATUS)
                    val message1 = jsonObject.getString(urlapireq.MESSAGE)
                    val jObj = JSONObject(response)
                    // A status of "1" means success. Only then are the response object's name,
                    // balance and currency read, and the balance and currency kept in the fields.
                    if (status == "1") {
                        st = true
                        val result_details = jsonObject.getJSONObject(urlapireq.RESPONSE)
                        val fnam = result_details.getString(urlapireq.FIRSTNAME)
                        val lnam = result_details.getString(urlapireq.LASTNAME)
                        balance = result_details.getString(urlapireq.VBALANCE)
                        curr_code = result_details.getString(urlapireq.CURRENCY)
                        val name = fnam + " " + lnam
                        println("balance:" + balance)
                    }
                } catch (e: JSONException) {
                    st = false
                    println("Request for SMS error : " + e.message);
                }

            }, Response.ErrorListener { error ->
                System.out.println("Voucher Error: " + error.message);
                hideDialog()
            }) {


                override fun getParams(): Map<String, String> {
                    //Creating a Hashmap object
                    val params = HashMap<String, String>()
                    //Adding All values to Params.
                    params.put(urlapireq.REQUEST, "get_userbalance")
                    params.put(urlapireq.TOKEN, user_id)
                    params.put(urlapireq.DEVICE_ID, deviceid)

                    return params
                }

            }
        } else
        {
            // The spinner is already showing from the call above, so the isShowing guard makes
            // this a no-op.
            showDialog()
            strReq = object : StringRequest(Method.POST, URLCollection.obj.BASE_URL, Response.Listener { response ->
                println("Voucher Response" + response.toString())
                hideDialog()
                try {
                    val jObj = JSONObject(response)

                    val status = jObj.getString(urlapireq.STATUS)
                    val message = jObj.getString(urlapireq.MESSAGE)
                    if (status == "1") {
                        val result_details = jObj.getJSONObject(urlapireq.RESPONSE)
                        val fnam = result_details.getString(urlapireq.FIRSTNAME)
                        val lnam = result_details.getString(urlapireq.LASTNAME)
                        balance = result_details.getString(urlapireq.VBALANCE)
                        curr_code = result_details.getString(urlapireq.CURRENCY)
                        val name = fnam + " " + lnam
                        println("balance:" + balance)


                    }
                    else{
                        // Only this branch tells the user about a non-"1" status, using the
                        // server's message.
                        Toast.makeText(ctx, message, Toast.LENGTH_LONG).show()

                    }
                } catch (e: JSONException) {
                    println("Request for SMS error : " + e.message);
                }
            }, Response.ErrorListener { error ->
                System.out.println("Voucher Error: " + error.message);
                val response = error.networkResponse
                // Shows the error body's "error" field through this class's own trimMessage and
                // displayMessage. The spinner is hidden whether or not a body arrived.
                if (response?.data != null) {
                    val statusCode = response!!.statusCode

                    var json: String? = String(response!!.data, Charsets.UTF_8)
                    json = trimMessage(json!!, "error")
                    if (json != null) displayMessage(json)
                }
                hideDialog()
            }) {

                override fun getParams(): Map<String, String> {
                    //Creating a Hashmap object
                    val params = HashMap<String, String>()
                    //Adding All values to Params.
                    params.put(urlapireq.REQUEST, "get_userbalance")
                    params.put(urlapireq.TOKEN, user_id)
                    params.put(urlapireq.DEVICE_ID, deviceid)

                    return params
                }

            }
        }
        // Prints the request object's string form, not just its URL.
        println("Verification Url : " + strReq);

        CrashApplicationClass.instance?.addToRequestQueue(strReq);
    }
    /**
     * Shows the spinner only if it isn't already visible, so nested calls display it once.
     */
    private fun showDialog() {
        if (spotDialog != null && !spotDialog.isShowing())
            spotDialog.show()
    }

    /**
     * Calling this when no spinner is visible does nothing, which lets every success, error and
     * offline path call it.
     */
    fun hideDialog() {
        if (spotDialog != null && spotDialog.isShowing())

            spotDialog.dismiss()
    }


    /**
     * With quit true, opens Login with flags that clear the task and top of stack; with false,
     * nothing happens.
     */
    private fun disconnect(quit: Boolean) {
        if (quit) {
            val intent = Intent(ctx, Login::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            AppCompatActivity().finish()
        }
    }
    /**
     * Hides the soft keyboard from the focused view's window; with nothing focused, it does
     * nothing.
     */
    private fun hideKeyboard() {
        // Check if no view has focus:
        val view = AppCompatActivity().currentFocus
        if (view != null) {
            val inputManager = AppCompatActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }
    /**
     * Same validation and refill request as the Recharge button: non-blank, at least 4 raw
     * characters, then post to "refill" with action "coupon".
     */
    fun editor(){
        if (isNetworkAvailable) {
            val ed1 = edtVoucher.text.toString().trim { it <= ' ' }
            if (ed1.length != 0) {
                edtVoucher.error = null
                if (edtVoucher.text.toString().length >= 4) {
                    edtVoucher.error = null

                    val credential = pref!!.getSignUpCredential()
                    val IDD = credential["id"]
                    val TOKEN = credential["token"]
                    val urlapireq = APIReqParam()
                    val path: String = "refill"
                    val params = JSONObject()
                    params.put(urlapireq.ID, IDD)
                    params.put(urlapireq.ACTION, "coupon")
                    params.put(urlapireq.TOKEN, TOKEN)
                    params.put(urlapireq.CouponNumber, edtVoucher.getText().toString())
                    post(path,params){


                    }
                } else {
                    edtVoucher.error = resources.getString(R.string.err_voucher_min_limit)
                }
            } else {
                edtVoucher.error = resources.getString(R.string.err_voucher_no)

            }
        }else {
            hideDialog()
            Toast.makeText(ctx,resources.getString(R.string.err_network), Toast.LENGTH_SHORT).show()
        }

    }
    /**
     * The toolbar's back arrow also calls this, so both leave the screen the same way.
     */
    override fun onBackPressed() {
        super.onBackPressed()
    }

    /**
     * Parses json and returns the string under key. For {"error":"Invalid"} with key "error" it
     * returns "Invalid". Malformed text or a missing key throws JSONException, which is caught and
     * gives null.
     */
    fun trimMessage(json: String, key: String): String? {
        var trimmedString: String?

        try {
            val obj = JSONObject(json)
            trimmedString = obj.getString(key)
        } catch (e: JSONException) {
            e.printStackTrace()
            return null
        }

        return trimmedString
    }
    //Somewhere that has access to a context
    fun displayMessage(toastString: String) {

        // Shows the text as a long toast over this activity.
        Toast.makeText(this@RefillRecharge, toastString, Toast.LENGTH_LONG).show()
    }

}
