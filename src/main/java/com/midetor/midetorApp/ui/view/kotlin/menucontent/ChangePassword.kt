/*
 * Shows a change-password form with old, new and confirm fields, a checkbox that unmasks all three
 * and a reset button that empties them. On submit it checks the fields locally, comparing the old
 * one against the password kept in PrefManager, then posts a JSON body to BASE_URL +
 * "account/profile" through the app's Volley queue while a SpotsDialog spins. When the body's
 * response code is "200", it saves the new password, writes it into the last stored SIP profile
 * and broadcasts so the SIP side reconnects. An HTTP 401 offers a dialog that logs out through
 * MainActivity; other error bodies are shown as messages. onCreateView must run before init,
 * onClick or the dialog helpers, because they use rootv and the lateinit spotDialog that it sets.
 */
package com.midetor.midetorApp.ui.view.kotlin.menucontent

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.ContentUris
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.midetor.midetorApp.CrashApplicationClass
import com.midetor.midetorApp.MainActivity
import com.midetor.midetorApp.R
import com.midetor.midetorApp.api.GlobalClass
import com.midetor.midetorApp.api.SipProfile
import com.midetor.midetorApp.db.DBProvider
import com.midetor.midetorApp.helper.PrefManager
import com.midetor.midetorApp.ui.view.java.fontstyle.ErrorStateLinearLayout
import com.midetor.midetorApp.ui.view.java.fontstyle.MyTextViewOpenSemiLongEditText
import com.midetor.midetorApp.ui.view.java.model.Boast
import com.midetor.midetorApp.ui.view.kotlin.login.Login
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

import kotlin.text.Charsets

import org.json.JSONException
import org.json.JSONObject

/**
 * Serves as the click listener for the submit button only; the reset button gets its own lambda in
 * init.
 */
@Suppress("DEPRECATION")
class ChangePassword : Fragment(), View.OnClickListener {

    private var gc : GlobalClass? = null
    private var pref : PrefManager? = null
    private var edt_old_pass: EditText? = null
    private var edt_new_pass : EditText? = null
    private var edt_conf_new_pass : EditText? = null
    lateinit var spotDialog : SpotsDialog

    /**
     * Set on each submit and read again in the response listener, so the value saved there is
     * whatever was last submitted when the answer arrives.
     */
    private var newpass : String? = null

    lateinit var act : ChangePassword
    lateinit var credential : HashMap<String, String>
    private var rootv : View? = null

    private var showpassword: CheckBox? = null
    private var btnSubmit: Button? = null
    private var btnReset: Button? = null

    lateinit var text_old_pass_error : ErrorStateLinearLayout
    lateinit var text_new_pass_error : ErrorStateLinearLayout
    lateinit var text_conf_new_pass_error : ErrorStateLinearLayout

    lateinit var old_pass_err : TextView
    lateinit var new_pass_err : TextView
    lateinit var conf_new_pass_err : TextView
    private var prefProviderWrapper : PreferencesProviderWrapper? = null

    val TAG = ChangePassword::class.java.simpleName
    /**
     * Name of the SharedPreferences file that deleteUserFromPref wipes.
     */
    val WIZARD_PREF_NAME = "Register Preference"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this flag the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are never
        // called.
        setHasOptionsMenu(true)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        setHasOptionsMenu(true)
        // Fabric support
        Fabric.with(activity as Context, Crashlytics())
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootv = inflater.inflate(R.layout.activity_change_password,container,false)
        act = this
        prefProviderWrapper = PreferencesProviderWrapper(activity as Context)
        gc = GlobalClass.getInstance()
        spotDialog = SpotsDialog(activity as Context, R.style.CustomSpotDialog)
        pref = PrefManager(activity as Context)
        // Must come after rootv is assigned, since every lookup in init dereferences rootv with
        // !!.
        init()
        return rootv
    }

    protected fun init() {


        edt_old_pass = rootv!!.findViewById<View>(R.id.oldpassword) as EditText
        edt_new_pass = rootv!!.findViewById<View>(R.id.newpassword) as EditText
        edt_conf_new_pass = rootv!!.findViewById<View>(R.id.confirmpassword) as EditText
        showpassword = rootv!!.findViewById<View>(R.id.chkshowpassword) as CheckBox

        // Checked shows the plain text of all three fields; unchecked masks them again.
        showpassword!!.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if (isChecked) {
                    edt_old_pass!!.transformationMethod = HideReturnsTransformationMethod.getInstance()
                    edt_new_pass!!.transformationMethod = HideReturnsTransformationMethod.getInstance()
                    edt_conf_new_pass!!.transformationMethod = HideReturnsTransformationMethod.getInstance()
                } else {
                    edt_old_pass!!.transformationMethod = PasswordTransformationMethod.getInstance()
                    edt_new_pass!!.transformationMethod = PasswordTransformationMethod.getInstance()
                    edt_conf_new_pass!!.transformationMethod = PasswordTransformationMethod.getInstance()
                }

                // Changing the transformation method can move the cursor, so each field puts it
                // back at the end of its text.
                edt_old_pass!!.setSelection(edt_old_pass!!.getText().length)
                edt_new_pass!!.setSelection(edt_new_pass!!.getText().length)
                edt_conf_new_pass!!.setSelection(edt_conf_new_pass!!.getText().length)
            }
        })

        btnSubmit = rootv!!.findViewById<View>(R.id.submit_changepass) as Button
        btnReset = rootv!!.findViewById<View>(R.id.reset) as Button
        btnSubmit!!.setOnClickListener(this)
        // Empties the fields only; no request is sent and the stored password is untouched.
        btnReset!!.setOnClickListener {
            edt_old_pass!!.setText("")
            edt_new_pass!!.setText("")
            edt_conf_new_pass!!.setText("")
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        menu!!.clear()
        // Inflates the shared main menu; onPrepareOptionsMenu rebuilds it again before display.
        if (Build.VERSION.SDK_INT >= 11)
            inflater!!.inflate(R.menu.menu_main,menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The logout entry is consumed here by returning true; every other item goes to the
        // superclass.
        return if (item!!.itemId == R.id.logout1) {
            item!!.isVisible = true
            true
        } else {
            super.onOptionsItemSelected(item!!)
        }
    }

    /**
     * Runs each time the menu is about to show, so clearing, inflating again and hiding logout1
     * here decides what this page finally shows.
     */
    override fun onPrepareOptionsMenu(menu: Menu?) {
        menu!!.clear()
        activity!!.menuInflater.inflate(R.menu.menu_main,menu)
        var item : MenuItem = menu.findItem(R.id.logout1)
        item.isVisible = false
        super.onPrepareOptionsMenu(menu)
    }

    override fun onClick(v: View) {

        when(v.id) {
            R.id.submit_changepass -> {
                // Reads the new-password field through the fragment's view under the same id as
                // edt_new_pass, before the network check, so newpass is set even when the device
                // is offline.
                newpass = (view!!.findViewById<View>(R.id.newpassword) as MyTextViewOpenSemiLongEditText).text.toString()
                if (gc!!.isNetworkAvailable(activity as Context))
                {
                    gc!!.hideKeypad(activity as Activity)
                    // Nothing is sent unless every local check passes; the failing field then
                    // carries the error text.
                    if (isValidation())
                    {
                        hideKeyboard()
                        // The map is read by the keys "id", "token" and "number"; a missing key
                        // yields null, and org.json's put with a null value removes that key from
                        // the body.
                        var credential = pref!!.getSignUpCredential()
                        var IDD = credential["id"]
                        var TOKEN = credential["token"]
                        var NUMBER = credential["number"]
                        var urlapireq = APIReqParam()
                        var path = "account/profile"
                        // The old password sent is the stored one, not the typed text;
                        // isValidation has already required the two to be equal.
                        var OLDPASSWORD = pref!!.getKeyPassword()
                        var params = JSONObject()
                        params.put(urlapireq.ID, IDD)
                        params.put(urlapireq.USERNAME, NUMBER)
                        params.put(urlapireq.OLD_PASSWORD, OLDPASSWORD)
                        params.put(urlapireq.PASSWORD, newpass)
                        params.put(urlapireq.ACTION, "password_change")
                        params.put(urlapireq.TOKEN, TOKEN)
                        params.put("object", "accounts")
                        // The trailing lambda ignores the result; all visible effects happen
                        // inside postChangePassword's listeners.
                        postChangePassword(path,params)
                        {
                        }
                    }
                }
                else
                {
                    Boast.makeText(activity as Context,resources.getString(R.string.err_network),Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * The when runs its branches top to bottom and stops at the first true one, so one call sets
     * at most one new error. Example: old "abc", new "abc", confirm empty stops at the third
     * branch with pass_should_notmatch and never reaches the confirm checks. The order is
     * emptiness, old equal to new, confirm empty, spaces, confirm mismatch, then old against the
     * stored password.
     */
    protected fun isValidation(): Boolean
    {
        var valid = true


        // May be null; the later != test against the typed text is then true, giving
        // wrong_old_pass.
        var OLDPASSWORD = pref!!.getKeyPassword()
        when
        {
        edt_old_pass!!.text.toString().length == 0 -> {
            edt_old_pass!!.error = resources.getString(R.string.ent_old_pass)
            valid = false
        }
        edt_new_pass!!.text.toString().length == 0 -> {
            edt_old_pass!!.error = null
            edt_new_pass!!.error = resources.getString(R.string.ent_new_pass)
            valid = false
        }

        edt_old_pass!!.text.toString() == edt_new_pass!!.text.toString() -> {
            edt_old_pass!!.error = null
            edt_new_pass!!.error = resources.getString(R.string.pass_should_notmatch)
            valid = false
        }

        edt_conf_new_pass!!.text.toString().length == 0 -> {
            edt_old_pass!!.error = null
            edt_new_pass!!.error = null

            edt_conf_new_pass!!.error = resources.getString(R.string.ent_conf_new_pass)
            valid = false
        }

        // Only the new password is tested for spaces, but the message is placed on the confirm
        // field.
        edt_new_pass!!.text.toString().contains(" ") -> {
            edt_old_pass!!.error = null
            edt_new_pass!!.error = null

            edt_conf_new_pass!!.error = resources.getString(R.string.ent_new_pass_space)
            valid = false
        }

        edt_new_pass!!.text.toString() != edt_conf_new_pass!!.text.toString() -> {
            edt_old_pass!!.error = null
            edt_new_pass!!.error = null

            edt_conf_new_pass!!.error = resources.getString(R.string.pass_should_newmatch)
            valid = false
        }

        // The typed old password is checked locally against PrefManager, only after all format
        // checks have passed.
        edt_old_pass!!.text.toString() != OLDPASSWORD -> {
            edt_new_pass!!.error = null
            edt_conf_new_pass!!.error = null
            edt_old_pass!!.error = resources.getString(R.string.wrong_old_pass)
            valid = false
        }


        edt_old_pass!!.text.toString() == edt_new_pass!!.text.toString() -> {
            edt_old_pass!!.error = null
            edt_conf_new_pass!!.error = null
            edt_new_pass!!.error = resources.getString(R.string.old_new_not_same)
            valid = false
        }

    }
        return valid
    }

    /**
     * Shows the dialog, builds a POST with params as the JSON body and queues it; Volley runs both
     * listeners on the main thread. completionHandler gets the response on the success path and
     * null on the error path, but is not called when a JSONException is thrown.
     */
    fun postChangePassword(path: String, params: JSONObject, completionHandler: (JSONObject?) -> Unit) {

        showDialog()
        // The answer may come after the user has left this page: it is handled with the
        // application's context, which outlives the fragment's activity.
        val appCtx = activity!!.applicationContext
        var urlapireq = APIReqParam()
        val urlObj = URLCollection.obj
        val jsonObjReq = object : JsonObjectRequest(Request.Method.POST,urlObj.BASE_URL + path, params,Response.Listener<JSONObject> { response ->
            Log.d(TAG, "/post request Forgot Password! Response: " + response)
            hideDialog()

            try {
                // optString returns an empty string for a missing key, while getString on the next
                // line throws, which skips to the catch below.
                var success = response.optString(urlapireq.SUCCESS)
                var responsecode = response.getString(urlapireq.RESPONSECODE)
                println("responsecode" + responsecode)
                // Compares the responsecode field of the body as a string; the HTTP status is not
                // consulted on this path.
                if (responsecode.equals("200")) {
                    Toast.makeText(appCtx, success,Toast.LENGTH_LONG).show()
                    // Saving the new password first makes the next isValidation compare the old
                    // field against it.
                    pref!!.setKeyPassword(newpass)
                    edt_old_pass!!.setText("")
                    edt_new_pass!!.setText("")
                    edt_conf_new_pass!!.setText("")
                    try {
                        var account: SipProfile? = null
                        // Loads every stored account row so that the loop below can keep the last
                        // one.
                        var c = appCtx.contentResolver.query(SipProfile.ACCOUNT_URI, null, null, null,null)
                        if (c != null) {
                            try
                            {
                                // The last stored profile is the one that gets updated
                                if (c.count > 0) {
                                    c.moveToFirst()
                                    do {
                                        account = SipProfile(c)
                                    } while (c.moveToNext());
                                }
                            } catch (e : Exception)
                            {
                                Log.e("ChangePassword", "Error on looping over sip profiles", e)
                            } finally {
                                c.close()
                            }
                        }

                        if (account != null) {
                            // The profile's data field receives the new password before its
                            // content values are written back by id.
                            account.data = newpass
                            appCtx.contentResolver.update(
                                    ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, account.id),
                                    account.dbContentValues, null, null)
                            SipProfile.
                                    getProfileFromDbId(appCtx, account.id, DBProvider.ACCOUNT_FULL_PROJECTION)
                        }
                    }catch (e : Exception) {
                        e.printStackTrace()
                    }

                    // Notify the SIP connection receiver
                    gc!!.setIsOnline(true)
                    // The status is set on gc before the broadcasts so receivers see
                    // "SipConnecting".
                    gc!!.setAccountStatus("SipConnecting")
                    val intent1 = Intent()
                    intent1.action = "com.midetor.midetorApp.sipconnectionbroadcast"
                    appCtx.sendBroadcast(intent1)
                    // The SIP service registers again with the new password
                    appCtx.sendBroadcast(Intent("com.midetor.midetorApp.service.ACTION_SIP_REQUEST_RESTART"))
                }
                else
                {
                    // A non-200 code expects an error field; getString throws when it is missing,
                    // which skips completionHandler.
                    var errorobj = response.getString(urlapireq.ERROR)
                    Toast.makeText(appCtx, errorobj,Toast.LENGTH_LONG).show()
                }

                completionHandler.invoke(response)
            } catch (e: JSONException) {

            }
        }, Response.ErrorListener {
            // Fires on transport failures and on HTTP error statuses.
            VolleyLog.e(TAG, "/post request fail! Error: ${it.message}")
            val networkResponse = it.networkResponse
            // The message handling runs only when the server answered with a body; without one the
            // code drops straight to hideDialog and a null result.
            networkResponse?.let { response ->
                response.data?.let { data ->
                    val err = response.statusCode

                    // 401 shows a dialog titled account_inactive; pressing OK clears the logged-in
                    // flag, sets has_been_quit and asks the host MainActivity to disconnect.
                    if (response.statusCode == 401) {
                        val alertDialog = AlertDialog.Builder(activity as Context).create()
                        alertDialog.setTitle(R.string.account_inactive)
                        alertDialog.setButton("OK",
                                DialogInterface.OnClickListener { dialog, which ->
                                    pref!!.setLoggedIn(false)
                                    prefProviderWrapper!!.setPreferenceBooleanValue("has_been_quit", true)
                                    val hm = activity as MainActivity
                                    hm.disconnect(true, activity!!)
                                })
                        alertDialog.show()

                    }
                    else
                    {
                        // Any other status decodes the body as UTF-8, passes it to gc.trimMessage
                        // with the key "error" and shows the result only when it is not null.
                        var json: String? = String(data, Charsets.UTF_8)
                        json = gc!!.trimMessage(json, "error")

                        if (json != null) gc!!.displayMessage(appCtx, json)

                    }
                }
            }
            hideDialog()
            completionHandler.invoke(null)

        }) {
            // Overrides Volley's headers with a fixed Content-Type and the x-auth-token from
            // URLCollection; the user's token travels in the body instead.
            override fun getHeaders(): MutableMap<String, String> {
                val headers: MutableMap<String, String> = HashMap<String, String>()
                headers["Content-Type"] = urlObj.CONTENT_TYPE
                headers["x-auth-token"] = urlObj.XAUTH_TOKEN
                return headers
            }
        }

        // Queued under TAG through the safe call on getInstance, so nothing is queued when it
        // returns null.
        CrashApplicationClass.getInstance()?.addToRequestQueue(jsonObjReq, TAG)
    }

    override fun onDestroyView() {
        // A pending answer still runs its listener; only its dialog goes with the page.
        hideDialog()
        super.onDestroyView()
    }

    /**
     * The isShowing checks in this pair let both be called repeatedly, for example hideDialog from
     * a listener and again from onDestroyView.
     */
    private fun showDialog() {
        if (!spotDialog.isShowing)
            spotDialog.show()
    }

    fun hideDialog() {
        if (spotDialog.isShowing)
            spotDialog.dismiss()
    }

    /**
     * True when an active network exists and is connected or connecting; onClick relies on gc's
     * check instead.
     */
    fun isNetworkAvailable(): Boolean {
        val connectivityManager = activity!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting
    }

    /**
     * Uses the window token of the focused view; when nothing has focus the keyboard is left
     * alone.
     */
    private fun hideKeyboard() {
        var view = activity!!.getCurrentFocus()
        if (view != null) {
            val inputManager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    /**
     * Broadcasts an outgoing-unregister intent carrying MainActivity as the outgoing_activity
     * extra. With quit it also wipes the stored user, starts Login with a cleared task and
     * finishes the activity; any exception ends the method without a message.
     */
    fun disconnect(quit: Boolean) {
        try {
            val intent = Intent("com.midetor.midetorApp.service.ACTION_OUTGOING_UNREGISTER")
            intent.putExtra("outgoing_activity", ComponentName(activity as Context,
                    MainActivity::class.java))
            activity!!.sendBroadcast(intent)

            if (quit) {
                deleteUserFromPref()
                val i = Intent(activity as Context, Login::class.java)
                i.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(i)
                activity!!.finish()
            }
        } catch (e: Exception) {
        }

    }

    /**
     * commit writes the preference clear synchronously, then every row under
     * SipProfile.ACCOUNT_URI is deleted.
     */
    fun deleteUserFromPref() {
        activity!!.getSharedPreferences(WIZARD_PREF_NAME, Context.MODE_PRIVATE)
                .edit().clear().commit()
        activity!!.contentResolver.delete(SipProfile.ACCOUNT_URI, null, null)
    }


}
