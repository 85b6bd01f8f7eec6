/*
 * Builds and places a calling-card phone call from a number the user types or receives from a
 * contact. onCreate wires the views, gates the dial button on the CALL_PHONE permission, and
 * redirects to CallingCard when no card name is stored. onClick reads the stored card settings
 * (access number, PIN, prefix and pause counts) and joins them into one comma-paused dial string,
 * then fires ACTION_CALL. onResume refills the fields from the launching intent's extras. Tapping
 * the number field's right icon opens ContactList, and a focus flag on the shared GlobalClass
 * instance passes between these screens.
 */
package com.midetor.midetorApp.ui.view.kotlin.callingcard

import android.Manifest
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.Html
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.midetor.midetorApp.R
import com.midetor.midetorApp.api.GlobalClass
import com.midetor.midetorApp.db.DatabaseHelper
import com.midetor.midetorApp.ui.view.java.callingcard.ContactList
import com.midetor.midetorApp.ui.view.java.model.Boast
import com.midetor.midetorApp.utils.PreferencesWrapper

import java.util.ArrayList
import java.util.HashMap

/**
 * This one instance is the click listener for the dial button and the touch listener for the
 * number field.
 */
class MakeCall : AppCompatActivity(), View.OnClickListener, View.OnTouchListener {
    val TAG = MakeCall::class.java.simpleName
    /**
     * Request code used when this screen hands off to CallingCard because no card is configured.
     */
    val MAKE_CALL_REDIRECT = 3
    /**
     * Matched in onRequestPermissionsResult to recognise the CALL_PHONE request made by
     * requestPermission.
     */
    private val MAKE_CALL_PERMISSION_REQUEST_CODE=1
    private var act: MakeCall? = null
    private var etMCPhoneName: EditText? = null
    private var etMCPhoneNumber: AutoCompleteTextView? = null
    private var btnMCDial: Button? = null
    lateinit private var dbhelp: DatabaseHelper
    private var myBooks: ArrayList<HashMap<String, Any>>? = null
    private var mToolbar: Toolbar? = null
    private var mToolbarText: TextView? = null
    private var gc: GlobalClass? = null
    private var prefW: PreferencesWrapper? = null
    private var name: String? = null
    private var number: String? = null
    private var prefWrapper: PreferencesWrapper? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_make_call)

        act = this
        gc = GlobalClass.getInstance()
        dbhelp = DatabaseHelper(act)
        etMCPhoneNumber = findViewById<View>(R.id.etMCPhoneNumber) as AutoCompleteTextView
        etMCPhoneName = findViewById<View>(R.id.etMCPhoneName) as EditText
        btnMCDial = findViewById<View>(R.id.btnMCDial) as Button
        prefW = PreferencesWrapper(act)
        myBooks = ArrayList<HashMap<String, Any>>()


        // Suggestions appear after a single typed character.
        etMCPhoneNumber!!.threshold = 1

        //--------------icons header-----------------
        mToolbar = findViewById<View>(R.id.toolbar) as Toolbar
        mToolbarText = findViewById<View>(R.id.toolbar_text) as TextView
        mToolbarText!!.setText(R.string.make_call)
        setSupportActionBar(mToolbar)
        mToolbar!!.setNavigationIcon(resources.getDrawable(R.drawable.backarrow))

        // The keypad is hidden before going back so it does not stay open over the previous
        // screen.
        mToolbar!!.setNavigationOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                gc!!.hideKeypad(act)
                onBackPressed()
            }
        })

        // The dial button only gets its listener once CALL_PHONE is held; otherwise it stays
        // disabled until onRequestPermissionsResult, the rationale dialog's negative button or
        // onResume finds it granted.
        if (checkPermission()) {
            btnMCDial!!.isEnabled = true
            btnMCDial!!.setOnClickListener(this)
        } else {
            btnMCDial!!.isEnabled = false
            requestPermission()
        }
        // The name field stays hidden unless onResume finds extras carrying a contact.
        etMCPhoneName!!.visibility = View.GONE
        // Both branches focus the number field with the caret at the end and clear the shared
        // focus flag that onTouch sets before opening the contact list.
        if (gc!!.isFocusable()) {
            etMCPhoneNumber!!.requestFocus()
            etMCPhoneNumber!!.setSelection(etMCPhoneNumber!!.text.length)
            gc!!.setIsFocusable(false)
        } else {
            etMCPhoneNumber!!.requestFocus()
            etMCPhoneNumber!!.setSelection(etMCPhoneNumber!!.text.length)
            gc!!.setIsFocusable(false)
        }


        this.prefWrapper = PreferencesWrapper(act)
        // A null or empty card name means no calling card is configured, so the screen opens
        // CallingCard and finishes itself.
        val get_card_name = prefWrapper!!.getPreferenceStringValue("calling_card_name")

        try {
            if (get_card_name == null) {
                val intent = Intent(act, CallingCard::class.java)
                intent.putExtra("number", "")
                act!!.startActivityForResult(intent, MAKE_CALL_REDIRECT)
                finish()
                // This exception is caught by the handler below, which only prints its trace, so
                // onCreate still goes on to set the field's listeners.
                throw NullPointerException()
                if (get_card_name?.length == 0) {
                    val intentC = Intent(act, CallingCard::class.java)
                    act!!.startActivityForResult(intentC, MAKE_CALL_REDIRECT)
                    finish()
                }
            } else if (get_card_name == "") {
                val intentC = Intent(act, CallingCard::class.java)
                act!!.startActivityForResult(intentC, MAKE_CALL_REDIRECT)
                finish()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        etMCPhoneNumber!!.setOnTouchListener(act)
        // An empty item-click listener: picking a suggestion only fills the field, as the view
        // does by itself.
        etMCPhoneNumber!!.setOnItemClickListener(AdapterView.OnItemClickListener { _, _, _, _ -> })
    }

    override fun onResume() {
        super.onResume()
        if (gc!!.isFocusable()) {
            etMCPhoneNumber!!.requestFocus()
            etMCPhoneNumber!!.setSelection(etMCPhoneNumber!!.text.length)
            gc!!.setIsFocusable(false)
        } else {
            etMCPhoneNumber!!.requestFocus()
            etMCPhoneNumber!!.setSelection(etMCPhoneNumber!!.text.length)
            gc!!.setIsFocusable(false)
        }
        // getIntent returns the intent that launched this activity, so whenever extras are present
        // they refill the name and number on every resume, replacing anything typed since.
        val intent = getIntent()
        val extras = intent.extras
        if (extras != null) {
            extras.getString("status")
            number = extras.getString("number")
            name = extras.getString("name")
            etMCPhoneName!!.visibility = View.VISIBLE
            etMCPhoneName!!.setText(name)
            etMCPhoneNumber!!.setText(number)
        }
        // The permission may have been granted in the app settings the rationale dialog opens.
        if (checkPermission()) {
            btnMCDial!!.isEnabled = true
            btnMCDial!!.setOnClickListener(this)
        }
    }

    override fun onClick(v: View) {
        if (v.id == R.id.btnMCDial) {
            // Every character at or below a space is trimmed, so whitespace-only input counts as
            // empty and shows the error.
            val phNo = etMCPhoneNumber!!.text.toString().trim { it <= ' ' }
            if (phNo.length == 0) {
                etMCPhoneNumber!!.error = Html.fromHtml("<font color='white'>" + resources.getString(R.string.err_phone) + "</font>")
            } else {

                val view = this.currentFocus
                if (view != null) {
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(view.windowToken, 0)
                }

                var dial_number = ""
                // The dial string is only built when an access number is stored; otherwise it
                // stays empty and the toast below reports the problem.
                val get_access_number = prefW!!.getPreferenceStringValue("calling_card_access_number")
                if (get_access_number == null || get_access_number.length == 0) {

                } else {
                    val get_prefix = prefW!!.getPreferenceStringValue("calling_card_prefix")
                    val get_pause_before_pin = prefW!!.getPreferenceStringValue("calling_card_pause_before_pin")
                    val get_pause_before_number = prefW!!.getPreferenceStringValue("calling_card_pause_before_number")
                    val get_pin_option = prefW!!.getPreferenceStringValue("calling_card_pin_option")
                    val get_pin_number = prefW!!.getPreferenceStringValue("calling_card_pin_number")
                    // The pause settings must be stored as decimal integer strings, because
                    // parseInt is applied to them directly.
                    val pause_before_no = Integer.parseInt(get_pause_before_number)
                    var pause_before_no_str: String = ""
                    // The range -1..n-1 runs n+1 times, so a pause of 2 yields ",,,"; each comma
                    // is a dialing pause in a tel URI.
                    for (i in -1..pause_before_no - 1) {
                        pause_before_no_str = pause_before_no_str + ","
                    }
                    // Option "1" dials the PIN after the access number, option "2" leaves it out,
                    // and any other value leaves dial_number empty.
                    if (get_pin_option == "1") {
                        val pause_before_pin = Integer.parseInt(get_pause_before_pin)
                        var pause_before_pin_str = ""
                        for (i in -1..pause_before_pin - 1) {
                            pause_before_pin_str = pause_before_pin_str + ","
                        }

                        // Example: access "A", pin pause 1 gives ",,", pin "P", number pause 0
                        // gives ",", prefix "011", phone "123", so the result is "A,,P,011123".
                        dial_number = "" + get_access_number + pause_before_pin_str + get_pin_number + pause_before_no_str + get_prefix + phNo
                    } else if (get_pin_option == "2") {
                        dial_number = "" + get_access_number + pause_before_no_str + get_prefix + phNo
                    }
                }
                println("Diale number: " + phNo)

                if (dial_number == "" || dial_number.length == 0) {
                    Boast.makeText(act, "Problem dialing number", Toast.LENGTH_LONG).show()
                } else {
                    try {
                        // The permission is checked again at dial time, since it can be revoked
                        // after the button was enabled.
                        if (checkPermission()) {
                            val callIntent = Intent(Intent.ACTION_CALL)
                            // ACTION_CALL places the call directly instead of opening the dialer,
                            // which is why CALL_PHONE is required.
                            callIntent.data = Uri.parse("tel:" + dial_number)
                            startActivity(callIntent)
                        } else {
                            Toast.makeText(this,"Permission Call Phone denied", Toast.LENGTH_SHORT).show()
                        }

                    } catch (e: Exception) {
                        e.printStackTrace()
                        println("Call Error:" + e)
                    }
                }
            }
        }
    }

    /**
     * Returning true on a right-icon tap consumes the event so the field does not treat it as a
     * text tap; every other touch passes through.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val DRAWABLE_RIGHT = 2

        if (event.action == MotionEvent.ACTION_UP) {
            // The touch's raw screen x is compared with the field's right edge minus the width of
            // the right icon; index 2 of compoundDrawables is the right slot (left, top, right,
            // bottom).
            if (event.rawX >= etMCPhoneNumber!!.right - etMCPhoneNumber!!.compoundDrawables[DRAWABLE_RIGHT].bounds
                    .width()) {
                // Tap on the right drawable opens the contact list
                gc!!.setIsFocusable(true)
                val i = Intent(act, ContactList::class.java)
                // The caller's simple class name goes in the "From" extra so ContactList can tell
                // which screen opened it.
                i.putExtra("From", TAG)
                startActivity(i)
                // This screen finishes, so leaving the contact list does not return to this
                // instance.
                act!!.finish()
                act!!.finish()
                return true
            }
        }
        return false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar home button closes the screen, the same as the navigation icon.
            android.R.id.home -> this.finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * This returns true only when CALL_PHONE is currently granted to the app.
     */
    private fun checkPermission(): Boolean {
        val phone_call = ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.CALL_PHONE)


        return phone_call == PackageManager.PERMISSION_GRANTED
    }

    private fun requestPermission() {
        // A rationale is requested after an earlier denial, and in that case the user is sent to
        // the settings screen instead of the system prompt.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {
            val alertBuilder = AlertDialog.Builder(this@MakeCall)
            alertBuilder.setTitle("Permission Access")
            alertBuilder.setMessage("You must have to allow all permission from setting of application?")
            alertBuilder.setCancelable(false)
            // This opens the app's own settings page, falling back to the general application list
            // when no activity handles the details screen.
            alertBuilder.setPositiveButton(android.R.string.yes) { dialog, which ->
                try {
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            .setData(Uri.parse("package:" + applicationContext.packageName))
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    val intent = Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS)
                    startActivity(intent)
                }
            }

            // If the permission is still missing, the dialog is dismissed and the dial button stays
            // disabled.
            alertBuilder.setNegativeButton(android.R.string.no) { dialog, which ->
                if (checkPermission()) {
                    btnMCDial!!.isEnabled = true
                    btnMCDial!!.setOnClickListener(this)
                } else {
                    dialog.dismiss()
                }
            }
            alertBuilder.setIconAttribute(android.R.attr.alertDialogIcon)
            val alert = alertBuilder.show()
            // Together with setCancelable(false), this means neither the back key nor an outside
            // touch can dismiss the dialog, so the user must pick a button.
            alert.setCanceledOnTouchOutside(false)
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE), MAKE_CALL_PERMISSION_REQUEST_CODE)
        }

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // A denial, or empty results from a cancelled request, leaves the dial button disabled.
        if (requestCode == MAKE_CALL_PERMISSION_REQUEST_CODE && grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            btnMCDial!!.isEnabled = true
            btnMCDial!!.setOnClickListener(this)
            Toast.makeText(this, "You can call the number by clicking on the button", Toast.LENGTH_SHORT).show()
        }
    }
}
