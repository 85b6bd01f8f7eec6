/*
 * Shows a form for editing the user's first name, last name, email and mobile number, backed by a
 * server profile endpoint. When the view is built, it reads the stored sign-up credentials.
 * Online, it posts a profile fetch whose listener fills the fields; offline, it fills them from
 * preferences. Submit validates the fields, posts the edited values as an update and writes the
 * names and number to preferences, while Reset only empties the fields. Both requests share one
 * progress dialog and are queued under TAG so onDestroyView can cancel them, and the options menu
 * is rebuilt from menu_main with its logout item hidden.
 */
package com.midetor.midetorApp.ui.view.kotlin.menucontent

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.midetor.midetorApp.CrashApplicationClass
import com.midetor.midetorApp.MainActivity
import com.midetor.midetorApp.R
import com.midetor.midetorApp.api.GlobalClass
import com.midetor.midetorApp.helper.PrefManager
import com.midetor.midetorApp.ui.view.java.fontstyle.ErrorStateLinearLayout
import com.midetor.midetorApp.ui.view.java.model.Boast
import com.midetor.midetorApp.ui.view.kotlin.model.APIReqParam
import com.midetor.midetorApp.ui.view.kotlin.model.URLCollection
import com.midetor.midetorApp.utils.PreferencesProviderWrapper
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyLog
import com.android.volley.toolbox.JsonObjectRequest
import com.crashlytics.android.Crashlytics

import dmax.dialog.SpotsDialog

import io.fabric.sdk.android.Fabric

import java.util.HashMap
import java.util.regex.Matcher
import java.util.regex.Pattern

import kotlin.text.Charsets

import org.json.JSONException
import org.json.JSONObject

/**
 * Registers itself as the click listener of both buttons, so every button press is routed through
 * onClick by view id.
 */
class EditProfile : Fragment(),View.OnClickListener {

    /**
     * Serves both as the log tag and as the request-queue tag, which lets cancelPendingRequests in
     * onDestroyView find the requests added in getProfile and updateProfile.
     */
    val TAG=EditProfile::class.java.simpleName

    private var rootv: View? = null

    private var etEPFirstName: EditText?=null
    private var etEPLastName: EditText?=null
    private var etEPEmailId: EditText?=null
    private var etEPMoNo: EditText?=null

    private var btnEpSubmit: Button?=null
    private var btnEpreset: Button?=null

    private var pref: PrefManager? = null
    private var gc: GlobalClass? = null
    private var prefProviderWrapper: PreferencesProviderWrapper? = null
    private lateinit var ctx: Context
    private var mainAct: MainActivity?=null
    private var spotDialog: SpotsDialog? = null
    private lateinit var apiReqParams: APIReqParam


    /**
     * Filled from PrefManager in onCreateView; the keys read are "id", "token", "number",
     * "device_id" and, in the offline branch, "email".
     */
    private lateinit var signUpCredential: HashMap<String, String>
    private var vId: String?=null
    private var vToken: String?=null
    private var vUsername: String?=null
    private var vDeviceID: String?=null

    /**
     * Written only by the getProfile listener on a "200" response, so they hold the values of the
     * last successful fetch.
     */
    private var firstName:String?=null
    private var lastName:String?=null
    private var number:String?=null
    private var email:String?=null
    private val EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$"
    val WIZARD_PREF_NAME = "Register Preference"


    lateinit var  first_err:TextView
    lateinit var  last_err:TextView
    lateinit var  email_err:TextView
    lateinit var  text_first_error:ErrorStateLinearLayout
    lateinit var  text_last_error:ErrorStateLinearLayout
    lateinit var  text_email_error:ErrorStateLinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)
        Fabric.with(activity, Crashlytics())

        // Inflate the layout for this fragment
        rootv = inflater.inflate(R.layout.edit_profile, container, false)
        // Requires the fragment to be attached, and must run first because the dialog, PrefManager
        // and preferences wrapper below are all built from ctx.
        ctx=activity!!
        spotDialog = SpotsDialog(ctx,R.style.CustomSpotDialog)
        pref = PrefManager(ctx)
        gc = GlobalClass.getInstance()
        apiReqParams = APIReqParam()
        prefProviderWrapper= PreferencesProviderWrapper(ctx)
        // Uses a safe cast, so mainAct is null when the host activity is not a MainActivity.
        mainAct= ctx as? MainActivity

        // Must follow the inflate, since init looks views up in rootv. It must also precede the
        // offline setText calls and the fetch, whose listener writes into these fields.
        init()

        //get data
        signUpCredential = pref!!.signUpCredential
        // vId and vToken go into the body of both requests, so they have to be read before
        // getProfile is called below.
        vId = signUpCredential.get("id")
        vToken = signUpCredential.get("token")
        vUsername = signUpCredential.get("number")
        vDeviceID=signUpCredential.get("device_id")

        if (gc!!.isNetworkAvailable(ctx)){
            gc!!.hideKeypad(activity)
            // The handler is empty because the fetch listener fills the form itself.
            getProfile{
            }
        }else{
            // offline: fill the form from the stored values
            var fname = pref!!.getKEY_FrstNAME()
            var lname = pref!!.getKEY_LastNAME()
            // Email comes from the credentials map rather than a preference, since Submit stores
            // the names and number but not the email.
            var email = signUpCredential!!.get("email")
              var number = pref!!.getKEY_Number()

            etEPFirstName!!.setText(fname)
            etEPLastName!!.setText(lname)
            etEPEmailId!!.setText(email)
            etEPMoNo!!.setText(number)
        }

        return rootv
    }

    override fun onDestroyView() {
        // The profile requests answer into this view: drop them, and their dialog, with it.
        CrashApplicationClass.getInstance()?.cancelPendingRequests(TAG)
        hideDialog()
        super.onDestroyView()
    }

    fun init(){

        etEPFirstName=rootv!!.findViewById(R.id.ePfFirstName)
        etEPLastName=rootv!!.findViewById(R.id.ePfLastName)
        etEPEmailId=rootv!!.findViewById(R.id.ePfEmail)
        etEPMoNo=rootv!!.findViewById(R.id.ePfMobileNum)

        btnEpSubmit=rootv!!.findViewById(R.id.pfBtnSubmit)
        btnEpreset=rootv!!.findViewById(R.id.pfBtnReset)

        btnEpSubmit!!.setOnClickListener(this)
        btnEpreset!!.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when(v.id){

           // Nothing is sent when isValid fails; the failing field then shows its error text
           // instead.
           R.id.pfBtnSubmit-> if (isValid()){
               gc!!.hideKeypad(activity)

            if (gc!!.isNetworkAvailable(ctx)){
                var fname=etEPFirstName!!.getText().toString()
                var lname=etEPLastName!!.getText().toString()
                var email=etEPEmailId!!.getText().toString()
                var number=etEPMoNo!!.getText().toString()


                // Builds a flat JSON object from the four field values keyed by the APIReqParam
                // constants. updateProfile nests it as a string inside its own request body.
                val hasmapParms = HashMap<String, String>()
                hasmapParms.put(apiReqParams.FIRSTNAME, fname)
                hasmapParms.put(apiReqParams.LASTNAME, lname)
                hasmapParms.put(apiReqParams.NUMBER, number)
                hasmapParms.put(apiReqParams.EMAIL, email)
                val jsonParams = JSONObject(hasmapParms)

                updateProfile(jsonParams){
                }

                // Preferences are written right after the request is queued, so they change
                // before, and regardless of, the server's answer.
                pref!!.setKEY_FrstNAME(fname)
                pref!!.setKEY_LastNAME(lname)
                pref!!.setKEY_Number(number)
            }else{

                Boast.makeText(ctx,resources.getString(R.string.err_network),Toast.LENGTH_SHORT).show()
            }

               }

            // Reset only blanks the four fields; nothing is saved or sent.
            R.id.pfBtnReset->{
                etEPFirstName!!.setText("")
                etEPLastName!!.setText("")
                etEPEmailId!!.setText("")
                etEPMoNo!!.setText("")
            }

        }
    }

    /**
     * Checks first name, last name, email presence and email format in that order, and stops at
     * the first failure. Only that field gets an error, and the fields before it are cleared.
     * Example: first name "Ann" with an empty last name sets the last-name error, clears the
     * first-name error and returns false.
     */
    fun isValid():Boolean{
        var res=true

        if (etEPFirstName!!.getText().toString().length==0){
            res=false
            etEPFirstName!!.error=resources.getString(R.string.err_blank_fname)
        }else  if (etEPLastName!!.getText().toString().length==0){
            res=false
            etEPLastName!!.error=resources.getString(R.string.err_blank_lname)
            etEPFirstName!!.error=null
        }else if (etEPEmailId!!.getText().toString().length==0){
            res=false
            etEPEmailId!!.error=resources.getString(R.string.err_blank_email)
            etEPFirstName!!.error=null
            etEPLastName!!.error=null
        }else if (!Pattern.matches(EMAIL_PATTERN,etEPEmailId!!.getText().toString())){
            res=false
            etEPEmailId!!.error=resources.getString(R.string.should_proper_email)
            etEPFirstName!!.error=null
            etEPLastName!!.error=null
        }



            return  res
    }

    /**
     * A stricter variant of the format check that uses the same expression case-insensitively,
     * then also rejects addresses by counting domain labels.
     */
    fun isEmailValid(email: String):Boolean {
        var isValid=false

          val expression: String = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

        val inputStr: CharSequence = email;
        val pattern: Pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        val matcher: Matcher = pattern.matcher(inputStr);

        if(matcher.matches()){
            isValid = true;
            // The expression admits exactly one "@", so the split always yields two parts and
            // index 1 is the domain.
            val splitedEmail: List<String> = email.split("@".toRegex()).dropLastWhile { it.isEmpty() }
            val splittedArray: Array<String> = splitedEmail.toTypedArray();
            val toCheckMultipleDots: String = splittedArray[1];
            // the domain part may contain at most two labels
            val toChecksplittedDots: List<String> = toCheckMultipleDots.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }
            val countList: Int = toChecksplittedDots.size;

            if (countList > 2) {
                isValid = false;
            }
        }else{
            isValid = false;
        }
        return isValid;
    }




    // fetches the profile from the server and fills the form

    fun getProfile(completionHandler:(JSONObject?)->Unit) {
        // Shown before queuing; both the success and error listeners hide it, and onDestroyView
        // hides it if the view goes first.
        showDialog()

        // A comma-separated list of the fields the fetch asks the server to return, sent along
        // with the id and token.
        val objectparams = "first_name,last_name,number,email"
        val path="account/profile"
        val params = JSONObject()

        params!!.put(apiReqParams.ID, vId)
        params.put(apiReqParams.OBJECT_PARAMS,objectparams)
        params.put(apiReqParams.TOKEN,vToken)


        // A POST with a JSON body; the anonymous subclass exists only to override getHeaders.
        val jsonObjReq1 = object : JsonObjectRequest(
                Request.Method.POST, URLCollection.obj.BASE_URL + path, params,
                Response.Listener<JSONObject> { response ->
                    Log.d(TAG, "/post GetProfile request OK! Response: " + response)
                    hideDialog()
                    try {
                        // The code is compared as the string "200". A missing key makes getString
                        // throw JSONException, which is caught, leaving the fields unchanged.
                        val code = response.getString(apiReqParams.RESPONSECODE)

                        if (code == "200") {
                            firstName = response.getString(apiReqParams.FIRSTNAME)
                            lastName = response.getString(apiReqParams.LASTNAME)
                            number = response.getString(apiReqParams.NUMBER)
                            email = response.getString(apiReqParams.EMAIL)



                            etEPFirstName!!.setText(firstName)
                            etEPLastName!!.setText(lastName)
                            etEPEmailId!!.setText(email)
                            etEPMoNo!!.setText(number)

                        }

                    } catch (e: JSONException) {
                    }
                    // Runs after the try block for any parsed response, whatever its code; the
                    // error listener passes null instead.
                    completionHandler(response)

                },
                Response.ErrorListener { error ->
                    hideDialog()
                    VolleyLog.e(TAG, "/post GetProfile request fail! Error: " + error.message)

                    val response = error.networkResponse

                    // When the error carries a body, it is decoded as UTF-8 and passed to
                    // trimMessage with "error". A 401 is shown through MainActivity's alert
                    // dialog, and any other status is displayed only when the trimmed text is
                    // non-null.
                    if (response != null && response.data != null) {
                        val statusCode = response!!.statusCode
                        if (response.statusCode==401){
                            var json = String(response.data, Charsets.UTF_8)

                            json = gc!!.trimMessage(json,"error")
                            mainAct!!.showAlertDialog(json,ctx)


                        }else{
                            var json = String(response.data, Charsets.UTF_8)

                            json = gc!!.trimMessage(json,"error")

                            if(json != null){
                                gc!!.displayMessage(ctx,json)
                            }
                        }




                    }
                    completionHandler(null)
                }) {

            /**
             * Passing some request headers
             */
            override fun getHeaders(): Map<String, String> {
                // Replaces Volley's default headers with the content type and auth token constants
                // from URLCollection.obj.
                val headers = HashMap<String, String>()
                headers["Content-Type"] = URLCollection.obj.CONTENT_TYPE
                headers["x-auth-token"] = URLCollection.obj.XAUTH_TOKEN
                return headers
            }
        }

        // Adding request to volley request queue
        CrashApplicationClass.getInstance()?.addToRequestQueue(jsonObjReq1, TAG)
    }

    // sends the edited profile to the server
    fun updateProfile(jsonParams:JSONObject,completionHandler:(JSONObject?)->Unit) {
        showDialog()

        val path="account/profile"
        val jparams = JSONObject()
        jparams!!.put(apiReqParams.ID, vId)
        // The edited fields travel as JSON text inside the outer object. ACTION "update" separates
        // this call from the fetch, which posts to the same path.
        jparams.put(apiReqParams.OBJECT_UPDATE_PARAMS,jsonParams.toString())
        jparams.put(apiReqParams.ACTION,"update")
        jparams.put(apiReqParams.TOKEN,vToken)

        val jsonObjReq1 = object : JsonObjectRequest(
                Request.Method.POST, URLCollection.obj.BASE_URL + path, jparams,
                Response.Listener<JSONObject> { response ->
                    Log.d(TAG, "/post UpdateProfile request OK! Response: " + response)
                    hideDialog()
                    try {
                        // optString does not throw on a missing key, unlike the getString on the
                        // next line.
                        val success = response.optString(apiReqParams.SUCCESS)
                        val code = response.getString(apiReqParams.RESPONSECODE)

                        if (code == "200") {
                             Boast.makeText(activity,success,Toast.LENGTH_LONG).show()
                            // Sets the profile-update flag to "yes" only on a "200" response.
                            gc!!.setProfileUpdate("yes",ctx)



                        }

                    } catch (e: JSONException) {
                        Log.d(TAG, "UpdateProfile JsonError " + e.message)

                    }
                    completionHandler(response)

                },
                Response.ErrorListener { error ->
                    hideDialog()
                    VolleyLog.e(TAG, "/post UpdateProfile request fail! Error: " + error.message)

                    val response = error.networkResponse
                    if (response != null && response.data != null) {
                        val statusCode = response!!.statusCode

                        if (response.statusCode==401){
                            var json = String(response.data, Charsets.UTF_8)

                           json = gc!!.trimMessage(json,"error")
                            // Casts ctx directly here instead of reading the mainAct field.
                            val mainAct= ctx as MainActivity

                            mainAct!!.showAlertDialog(json,ctx)


                        }else{
                            var json = String(response.data, Charsets.UTF_8)

                            json = gc!!.trimMessage(json,"error")

                            if(json != null){
                                gc!!.displayMessage(ctx,json)
                            }
                        }


                    }
                    completionHandler(null)
                }) {

            /**
             * Passing some request headers
             */
            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                headers["Content-Type"] = URLCollection.obj.CONTENT_TYPE
                headers["x-auth-token"] = URLCollection.obj.XAUTH_TOKEN
                return headers
            }
        }

        // Adding request to volley request queue
        CrashApplicationClass.getInstance()?.addToRequestQueue(jsonObjReq1, TAG)
    }

    /**
     * The same dialog is shared by both requests; the isShowing check keeps repeated show calls
     * from stacking, and hideDialog runs in every listener and when the view goes, so the dialog
     * never stays open.
     */
    private fun showDialog() {
        if (spotDialog!=null){
            if (!spotDialog!!.isShowing){
                spotDialog!!.show()
            }
        }
    }

    private fun hideDialog() {
        if (spotDialog!=null){
            if (spotDialog!!.isShowing){
                spotDialog!!.dismiss()
            }
        }

    }

    /**
     * The menu is cleared first so items added elsewhere are not duplicated, and menu_main is
     * inflated only on API 11 and above.
     */
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {

        menu!!.clear()
        if (Build.VERSION.SDK_INT >= 11) {
            inflater!!.inflate(R.menu.menu_main, menu)
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        // A logout1 selection is consumed here, with no action beyond making that item visible;
        // all other items go to the superclass.
        return if (item!!.itemId == R.id.logout1) {
            item!!.setVisible(true)
            true
        } else super.onOptionsItemSelected(item)


    }

    /**
     * Runs before each display of the menu, so it rebuilds menu_main and hides logout1 every time,
     * whatever onCreateOptionsMenu inflated.
     */
    override fun onPrepareOptionsMenu(menu: Menu?) {
        menu!!.clear()
        activity!!.getMenuInflater().inflate(R.menu.menu_main, menu)
        val logout = menu!!.findItem(R.id.logout1)
        logout.setVisible(false)
        super.onPrepareOptionsMenu(menu)
    }


}
