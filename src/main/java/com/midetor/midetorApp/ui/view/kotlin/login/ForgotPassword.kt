/*
 * Runs a password-reset screen where the user types an email address and submits it to the server.
 * onCreate builds the views and a progress dialog, and the submit click starts the flow. The flow
 * checks connectivity, then validates the address through isValid and isEmailValid, then calls
 * requestForgotPassword, which queues a Volley POST. isValid stores the text in sEmail, which the
 * request then reads. The dialog shown before sending is hidden by both the success and the error
 * callback.
 */
package com.midetor.midetorApp.ui.view.kotlin.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import com.midetor.midetorApp.CrashApplicationClass
import com.midetor.midetorApp.R
import com.midetor.midetorApp.api.GlobalClass
import com.midetor.midetorApp.ui.view.java.model.Boast
import com.midetor.midetorApp.ui.view.kotlin.model.APIReqParam
import com.midetor.midetorApp.ui.view.kotlin.model.URLCollection
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.VolleyLog
import com.android.volley.toolbox.JsonObjectRequest
import com.crashlytics.android.Crashlytics

import dmax.dialog.SpotsDialog

import io.fabric.sdk.android.Fabric

import java.util.regex.Matcher
import java.util.regex.Pattern

import org.json.JSONObject

class ForgotPassword : AppCompatActivity(), View.OnClickListener {

    private lateinit var ctx: Context
    private lateinit var gc: GlobalClass
    private lateinit var apiReqParams: APIReqParam
    private lateinit var eEmail: EditText
    /**
     * Assigned by isValid before requestForgotPassword reads it; reading it before any assignment
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var sEmail: String
    private lateinit var btnSubmit: Button
    private var spotDialog: SpotsDialog? = null
    /**
     * Set only on tablets, so it stays null on phones.
     */
    private var size: Int? = null
    private var sMobile : String? = null
    val TAG = ForgotPassword::class.java.simpleName
    private val EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"+ "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$"
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        Fabric.with(applicationContext, Crashlytics())

        setContentView(R.layout.forgot_password)
        ctx = this
        gc = GlobalClass.getInstance()
        apiReqParams = APIReqParam()


        eEmail = findViewById(R.id.eEmail) as EditText
        btnSubmit = findViewById(R.id.btnSubmit) as Button
        spotDialog = SpotsDialog(ctx, R.style.CustomSpotDialog)


        // On tablets the button text becomes 20 raw pixels (COMPLEX_UNIT_PX), not scaled sp.
        if (gc.isTablet(this)) {
            size = 20
            btnSubmit.setTextSize(TypedValue.COMPLEX_UNIT_PX, size!!.toFloat())

        }

        btnSubmit.setOnClickListener(this)

    }

    override fun onClick(v: View){

        when (v.id) {
            R.id.btnSubmit -> {
                // Connectivity is checked first, so when offline only the toast appears and no
                // field errors are set.
                if(gc.isNetworkAvailable(ctx))
                {
                    if (isValid())
                    {
                        sEmail = eEmail.text.toString()
                        // The handler is empty; all visible results come from the request's own
                        // listeners.
                        requestForgotPassword { }
                    }
                }else{
                    Toast.makeText(getApplicationContext(), resources.getString(R.string.err_network), Toast.LENGTH_SHORT).show()

                }
            }

        }
    }

    fun isValid() : Boolean{

        // Also fills sEmail, which requestForgotPassword sends as the request's only parameter.
        sEmail = eEmail.text.toString()

        // An empty field gets the "enter email" error; text that fails the format check gets a
        // separate message.
        if(sEmail.length == 0)
        {
            eEmail.visibility = View.VISIBLE
            eEmail.error = resources.getString(R.string.ent_email_add)
            return false
        }else if(!isEmailValid(eEmail.text.toString())){
            eEmail.visibility = View.VISIBLE
            eEmail.error = resources.getString(R.string.should_proper_email)
            return false
        }

        return true
    }

    public fun isEmailValid(email: String): Boolean {

        val inputStr = email
        // The pattern is compiled again on every call and matched against the whole string.
        val pattern: Pattern = Pattern.compile(EMAIL_PATTERN, Pattern.CASE_INSENSITIVE)
        val matcher: Matcher = pattern.matcher(inputStr)

        if (!matcher.matches())
        {
            return false
        }

        // Reject domains with more than one dot
        val splitedEmail = email.split("@".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // Once matches() succeeds there is exactly one "@", because no character class in the
        // pattern accepts it, so index 1 always exists.
        val toCheckMultipleDots = splitedEmail[1]
        val toChecksplittedDots = toCheckMultipleDots.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        return !(toChecksplittedDots.size > 2)

    }

    fun requestForgotPassword(completionHandler: (JSONObject?) -> Unit) {

        // The dialog is shown before the request is queued; each listener below dismisses it.
        showDialog()

        gc.hideKeypad(this)

        val path = "signup/forgot_password"

        val params: JSONObject? = JSONObject()
        // The body is a JSON object whose only entry holds the entered email under
        // apiReqParams.USERNAME.
        params!!.put(apiReqParams.USERNAME, sEmail)

        /* Posts the forgot password request to the server and handles the response */
        val jsonObjReq = object : JsonObjectRequest(Request.Method.POST,

                URLCollection.obj.BASE_URL+path, params,

                Response.Listener<JSONObject> { response: JSONObject ->
                    Log.d(TAG, "/post request Forgot Password! Response: " + response)

                    hideDialog()
                    val intent: Intent

                    // The response code is compared as the string "200". Any other code leaves the
                    // user on this screen, although the dialog is still hidden and the handler
                    // still runs.
                    if (response.getString(apiReqParams.RESPONSECODE) == "200")
                    {
                        var success = response.getString(apiReqParams.SUCCESS)
                        Boast.makeText(applicationContext, success, Toast.LENGTH_LONG).show()
                        intent = Intent(this@ForgotPassword, Login::class.java)
                        startActivity(intent)
                    }

                    completionHandler(response)

                },
                Response.ErrorListener { error: VolleyError? ->
                    VolleyLog.e(TAG, "/post request ForgotPassword fail! Error: ${error!!.message}")

                    // Volley leaves networkResponse null when no HTTP reply arrives, such as on a
                    // timeout; then only the dialog is hidden.
                    val networkResponse = error.networkResponse

                    if (networkResponse != null && networkResponse.data != null) {
                        val statusCode = networkResponse.statusCode
                        // The raw error body is decoded as text, passed to gc.trimMessage with the
                        // key "error", and shown only if the result is non-null.
                        val errorMsg = String(networkResponse.data)
                        val error = gc.trimMessage(errorMsg, "error")

                        if (error != null) {
                            gc.displayMessage(ctx, error)
                        }
                    }

                    hideDialog()
                    completionHandler(null)
                }
        ) {
            // These headers replace Volley's defaults, sending the content type and x-auth-token
            // from URLCollection.obj.
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers.put("Content-Type",URLCollection.obj.CONTENT_TYPE)
                headers.put("x-auth-token",URLCollection.obj.XAUTH_TOKEN)
                return headers
            }


        }

        //  Retry Policy
        jsonObjReq.retryPolicy = DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        val mInstance = CrashApplicationClass.getInstance()
        // The request is tagged with TAG. If getInstance returns null, nothing is queued and
        // neither listener runs, so the dialog stays open.
        mInstance?.addToRequestQueue(jsonObjReq,TAG)

    }

    private fun showDialog() {
        // The isShowing checks keep repeated calls from showing or dismissing the dialog twice.
        if (spotDialog != null && !spotDialog!!.isShowing)

            spotDialog!!.show()
    }

    private fun hideDialog() {

        if (spotDialog != null && spotDialog!!.isShowing)
            spotDialog!!.dismiss()
    }



}
