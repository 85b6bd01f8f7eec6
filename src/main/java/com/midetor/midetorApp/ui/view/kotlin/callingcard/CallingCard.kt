/*
 * Collects a calling card's name, access number, prefix, pause values, PIN option and PIN, checks
 * them, and stores each one as a string preference under a "calling_card_*" key through
 * PreferencesWrapper. onCreate looks up the views, sets the listeners and checks the contacts
 * permission that gates the Contact_sync service. onResume refills the form from those
 * preferences, guided by flags kept on the GlobalClass instance (card saved, temporary value,
 * focus) and by the "coming_from" extra. Saving or resetting first passes isValidation or
 * isFormComplete, then writes or blanks the preferences, flips the card-saved flag and opens GoBack
 * in a cleared task. Opening the contact picker stores the half-filled form first, because this
 * activity finishes right after.
 */
package com.midetor.midetorApp.ui.view.kotlin.callingcard

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.midetor.midetorApp.R
import com.midetor.midetorApp.api.GlobalClass
import com.midetor.midetorApp.contactsync.Contact_sync
import com.midetor.midetorApp.ui.view.java.callingcard.ContactList
import com.midetor.midetorApp.ui.view.java.fontstyle.MyTextViewOpenSemiLongEditText
import com.midetor.midetorApp.ui.view.java.model.Boast
import com.midetor.midetorApp.utils.Log
import com.midetor.midetorApp.utils.PreferencesWrapper

class CallingCard : AppCompatActivity() {
    /**
     * Instance returned by GlobalClass.getInstance(). Its isFocusable, isCardSaved and
     * temporary-value flags are set by the contact, save, reset and back handlers, and onResume
     * reads them to decide which field gets focus and whether the form is refilled.
     */
    private var gc: GlobalClass? = null
    private var etcardname: EditText? = null
    private var access_number: EditText? = null
    private var etpinnumber: EditText? = null
    private var etprefix: EditText? = null
    private var etpausenumber: EditText? = null
    private var etpausepin: EditText? = null
    private var btnAddCard: Button? = null
    private var btnResetCard: Button? = null
    private var isFocusable: Boolean? = null
    /**
     * Holds this activity so it can be passed as the Context for preferences, the adapter, intents
     * and toasts.
     */
    private var act: CallingCard? = null
    private var prefWrapper: PreferencesWrapper? = null
    /**
     * Receives the "number" extra in onResume, and that value is then written into the access
     * number field.
     */
    private var number: String? = null
    private var mToolbar: Toolbar? = null
    private var mToolbarText: TextView? = null
    /**
     * Read once in onCreate from the launching intent. onResume compares it with "go_back" and
     * "contacts_list".
     */
    private var coming_from: String? = null
    private var spinoption: Spinner? = null
    /**
     * Mirrors the spinner as "0", "1" or "2". It is set by the selection listener and reloaded
     * from preferences in onResume, and both store methods write it as it is. It stays null until
     * one of those assigns it.
     */
    private var pin_option: String? = null
    /**
     * Shown again every time the access number text changes. Clicking it leaves for the contact
     * list.
     */
    private var im_opn_contact: ImageView? = null
    /**
     * Simple class name, sent as the "From" extra to ContactList.
     */
    val TAG = CallingCard::class.java!!.getSimpleName()
    /**
     * Set to true when the contact picker is opened.
     */
    var contactPickerOpened: Boolean? = false
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    val PREMISSION_CONTACT_REQUEST_CODE = 1

    /**
     * Builds the form, starts or requests the contacts permission flow, and attaches every
     * listener. Refilling the fields is left to onResume, which runs after this.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.calling_card)
        act = this@CallingCard
        // Every read and write of card details in this class goes through this wrapper, so it must
        // exist before any listener fires.
        prefWrapper = PreferencesWrapper(act)
        gc = GlobalClass.getInstance()
        //Initialize Toolbar
        mToolbar = findViewById(R.id.toolbar) as Toolbar
        mToolbarText = findViewById(R.id.toolbar_text) as TextView
        mToolbarText!!.setText(R.string.calling_card)
        // Overrides the toolbar title's gravity so the title sits on the left.
        mToolbarText!!.setGravity(Gravity.LEFT)
        setSupportActionBar(mToolbar)
        var arrow = resources.getDrawable(R.drawable.backarrow);
        mToolbar!!.setNavigationIcon(arrow);
        // The back arrow hides the keypad through gc and then goes through onBackPressed, which
        // also clears the temporary-value flag.
        mToolbar!!.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                gc!!.hideKeypad(act);
                onBackPressed();
            }
        });
        // Captured here only. Later intents delivered to this instance do not change it.
        coming_from = intent.getStringExtra("coming_from")
        println("Calling card oncreate ")
        //Initialize all the view

            etcardname = findViewById(R.id.cCardName) as EditText
            access_number = findViewById(R.id.cAccessNumber) as EditText
            im_opn_contact = findViewById(R.id.im_add_contact) as ImageView
            spinoption = findViewById(R.id.spPinOption) as Spinner
            etpinnumber = findViewById(R.id.cPinNumber) as EditText
            etpausepin = findViewById(R.id.cPauseBeforePin) as EditText
            etprefix = findViewById(R.id.prefix) as EditText
            etpausenumber = findViewById(R.id.cPauseBeforeNumber) as EditText
            btnAddCard = findViewById(R.id.cSaveCardBtn) as Button
            btnResetCard = findViewById(R.id.cResetCardBtn) as Button


        // Start the contact sync service once the contact permissions are granted
        if (Build.VERSION.SDK_INT >= 21) {
            // The Contact_sync service starts right away only when both contact permissions are
            // already held. Otherwise requestPermission either shows the settings dialog or asks
            // the system, and the service is started from those callbacks instead.
            if (checkPermission()) {
                // Your Permission granted already .Do next code
                val contact_sync = android.content.Intent(applicationContext, Contact_sync::class.java)
                startService(contact_sync)
            } else {
                requestPermission(); // Code for permission
            }
        } else {
            // Below API 21 the service is started without any permission check.
            val contact_sync = android.content.Intent(applicationContext, Contact_sync::class.java)
            startService(contact_sync)
        }
        // All three callbacks push the caret to the end of the text, so typing and programmatic
        // setText both leave it after the last character.
        access_number!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                access_number!!.setSelection(access_number!!.getText().length)
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                access_number!!.setSelection(access_number!!.getText().length)
            }

            override fun afterTextChanged(s: Editable) {
                // Clears the access-number error as soon as the text changes, so a message left by
                // setError disappears once the user types.
                access_number!!.setError(null)
                im_opn_contact!!.visibility = View.VISIBLE
                access_number!!.setSelection(access_number!!.getText().length)
            }
        })

        // Opening the contact list sets the focus and temporary flags on gc, then saves the
        // current form. The saving must happen before finish(): once the activity is gone, the
        // typed values survive only in preferences, and onResume restores them when the temporary
        // flag is true.
        im_opn_contact!!.setOnClickListener {
            contactPickerOpened = true
            gc!!.setIsFocusable(true)
            gc!!.setIsTemporaryDetailStored(true)
            storeTemporaryDetail()
            val i = Intent(act, ContactList::class.java)
            i.putExtra("From", TAG)
            // Uses CALLING_CARD_CHOOSE_CONTACT as the request code. This activity is finished on
            // the next line.
            startActivityForResult(i, CALLING_CARD_CHOOSE_CONTACT)
            finish()
        }

        // The choices come from R.array.pin_option, and the same spinner_item layout is used for
        // both the closed spinner and its drop-down.
        val adapter = ArrayAdapter.createFromResource(
                act,
                R.array.pin_option,
                R.layout.spinner_item)
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(R.layout.spinner_item)

        spinoption!!.setAdapter(adapter)

        spinoption!!.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {

            // Maps the spinner position to pin_option and to which fields are visible. Position 0
            // gives "0", grey text and hidden PIN fields. Position 1 gives "1" and shows the PIN
            // and pause-before-PIN fields. Any other position gives "2" and hides both. For
            // example, picking the third entry stores "2", so isValidation then checks only the
            // pause before number.
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                if (position == 0) {
                    (parent.getChildAt(0) as? TextView)?.setTextColor(resources.getColor(R.color.grayToggle))
                    // parent.getChildAt(0) is the view that shows the current choice, which is why
                    // its colour is changed here.
                    pin_option = "0"
                    etpinnumber!!.setVisibility(View.GONE)
                    etpausepin!!.setVisibility(View.GONE)
                } else if (position == 1) {
                    (parent.getChildAt(0) as? TextView)?.setTextColor(Color.rgb(0, 0, 0))
                    pin_option = "1"
                    etpausepin!!.setVisibility(View.VISIBLE)
                    etpinnumber!!.setVisibility(View.VISIBLE)
                } else {
                    (parent.getChildAt(0) as? TextView)?.setTextColor(Color.rgb(0, 0, 0))
                    pin_option = "2"
                    etpausepin!!.setVisibility(View.GONE)
                    etpinnumber!!.setVisibility(View.GONE)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }

        })

        // Saves only after isValidation passes. It then marks the card as saved on gc, so onResume
        // refills from preferences, and opens GoBack.
        btnAddCard!!.setOnClickListener {
            if (isValidation()) {
                storeCardDetailToPreference()
                gc!!.setIsCardSaved(true)
                val intent = Intent(this@CallingCard, GoBack::class.java)
                // CLEAR_TASK only takes effect together with NEW_TASK. Combined, they replace the
                // whole task with GoBack, so this form is not left on the back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
                finish()

            }
        }

        // Reset runs the same checks as save but shows no messages, so it only goes ahead when the
        // form is complete. It then blanks the fields and preferences and sets the card-saved flag
        // to false before leaving for GoBack.
        btnResetCard!!.setOnClickListener {
            if (isFormComplete()) {
                resetCardDetailInPreference()
                gc!!.setIsCardSaved(false)
                val intent = Intent(this@CallingCard, GoBack::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
                finish()
            }
        }
    }

    /**
     * Writes the same seven keys as storeCardDetailToPreference but shows no toast. Its only
     * caller is the contact icon click, which needs the form kept while this activity is finished.
     */
    fun storeTemporaryDetail() {
        // trim { it <= ' ' } removes leading and trailing characters whose code is 32 or lower.
        // For example, "  123\n" becomes "123".
        val card_name = etcardname!!.getText().toString().trim { it <= ' ' }
        val access_number1 = access_number!!.getText().toString().trim { it <= ' ' }
        val prefix = etprefix!!.getText().toString().trim { it <= ' ' }
        val pause_pin = etpausepin!!.getText().toString().trim { it <= ' ' }
        val pause_number = etpausenumber!!.getText().toString().trim { it <= ' ' }
        val pin_number = etpinnumber!!.getText().toString().trim { it <= ' ' }
        try {
            prefWrapper!!.setPreferenceStringValue("calling_card_name", card_name)
            prefWrapper!!.setPreferenceStringValue("calling_card_access_number", access_number1)
            prefWrapper!!.setPreferenceStringValue("calling_card_prefix", prefix)
            prefWrapper!!.setPreferenceStringValue("calling_card_pause_before_pin", pause_pin)
            prefWrapper!!.setPreferenceStringValue("calling_card_pause_before_number", pause_number)
            // Stores the value pin_option currently holds, not a fresh read of the spinner.
            prefWrapper!!.setPreferenceStringValue("calling_card_pin_option", pin_option)
            prefWrapper!!.setPreferenceStringValue("calling_card_pin_number", pin_number)
            //hide the keypad after saving calling card details.
            val view = this.currentFocus
            if (view != null) {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            }
        } catch (e: Exception) {
            // A failure is only logged, and the method returns normally.
            Log.d("CallingCard", "Problem saving card")
        }

    }

    //reset card
    fun resetCardDetailInPreference() {
        // Blanks every field. setSelection(0), when it changes the selection, runs the spinner
        // listener, which sets pin_option to "0" and hides the PIN fields.
        etcardname!!.setText("")
        access_number!!.setText("")
        etprefix!!.setText("")
        etpausepin!!.setText("")
        etpausenumber!!.setText("")
        etpinnumber!!.setText("")
        spinoption!!.setSelection(0)
        try {
            // Every key is set to the empty string, including the PIN option. onResume maps "" to
            // spinner position 0.
            prefWrapper!!.setPreferenceStringValue("calling_card_name", "")
            prefWrapper!!.setPreferenceStringValue("calling_card_access_number", "")
            prefWrapper!!.setPreferenceStringValue("calling_card_prefix", "")
            prefWrapper!!.setPreferenceStringValue("calling_card_pause_before_pin", "")
            prefWrapper!!.setPreferenceStringValue("calling_card_pause_before_number", "")
            prefWrapper!!.setPreferenceStringValue("calling_card_pin_option", "")
            prefWrapper!!.setPreferenceStringValue("calling_card_pin_number", "")
            //hide the keypad after resetting calling card details.
            val view = this.currentFocus
            if (view != null) {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            }
            // The confirmation toast only shows if all preference writes above succeeded.
            Boast.makeText(act, getResources().getString(R.string.reset_card_details), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Log.d("CallingCard", "Problem saving card")
        }

    }

    /**
     * Runs after onCreate and on every return to this screen. The steps below run in order, and
     * each later step can overwrite what an earlier one put in a field.
     */
    override fun onResume() {
        super.onResume()
        println("Calling card onResume ")
        // Focuses the access number field when gc's focus flag is set, which the contact icon
        // does. Otherwise the card name field gets focus. Either way the caret goes to the end of
        // the existing text.
        if (gc!!.isFocusable) {
            access_number!!.requestFocus()
            access_number!!.setSelection(access_number!!.getText().length)
        } else {
            etcardname!!.requestFocus()
            etcardname!!.setSelection(etcardname!!.getText().length)
        }

        // Coming back with coming_from "go_back" while the card is not saved (false or null)
        // empties the form and resets the spinner.
        if (coming_from != null) {
            if (coming_from!!.length != 0) {
                if (gc!!.isCardSaved != true && coming_from == "go_back") {
                    etcardname!!.setText("")
                    access_number!!.setText("")
                    etpinnumber!!.setText("")
                    etpausepin!!.setText("")
                    etprefix!!.setText("")
                    etpausenumber!!.setText("")
                    spinoption!!.setSelection(0)
                }
            }
        }

        // With a saved card, the form is refilled from preferences. An empty stored name leaves
        // the name field as it is, while every other field is set or blanked. A pin_option of "1"
        // or "2" selects that position, and anything else, such as "0", "" or null, selects
        // position 0. The pause before PIN is restored only when a PIN number is stored. An
        // exception stops the refill at that point and is only printed.
        if (gc!!.isCardSaved == true) {
            val get_card_name = prefWrapper!!.getPreferenceStringValue("calling_card_name")
            val get_access_number = prefWrapper!!.getPreferenceStringValue("calling_card_access_number")
            val get_prefix = prefWrapper!!.getPreferenceStringValue("calling_card_prefix")
            val get_pause_before_pin = prefWrapper!!.getPreferenceStringValue("calling_card_pause_before_pin")
            val get_pause_before_number = prefWrapper!!.getPreferenceStringValue("calling_card_pause_before_number")
            pin_option = prefWrapper!!.getPreferenceStringValue("calling_card_pin_option")
            val get_pin_number = prefWrapper!!.getPreferenceStringValue("calling_card_pin_number")
            if (get_card_name != null) {
                try {
                    if (get_card_name.length != 0) {
                        etcardname!!.setText(get_card_name)
                    }
                    if (get_access_number.length != 0) {
                        access_number!!.setText(get_access_number)
                    } else {
                        access_number!!.setText("")
                    }
                    if (get_prefix.length != 0) {
                        etprefix!!.setText(get_prefix)
                    } else {
                        etprefix!!.setText("")
                    }
                    if (get_pause_before_number.length != 0) {
                        etpausenumber!!.setText(get_pause_before_number)
                    } else {
                        etpausenumber!!.setText("")
                    }
                    if (pin_option == "1") {
                        spinoption!!.setSelection(1)
                    } else if (pin_option == "2") {
                        spinoption!!.setSelection(2)
                    } else {
                        spinoption!!.setSelection(0)
                    }

                    if (get_pin_number.length != 0) {
                        etpinnumber!!.setText(get_pin_number)
                        etpausepin!!.setText(get_pause_before_pin)
                    } else {
                        etpinnumber!!.setText("")
                        etpausepin!!.setText("")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
        // Runs when the temporary flag set by the contact icon is still true, and fills the form
        // from the values storeTemporaryDetail wrote. Both blocks read the same keys, so when the
        // saved and temporary flags are both on, this pass puts the same values in again.
        if (gc!!.isTemporaryDetailStored() == true) {
            val get_card_name = prefWrapper!!.getPreferenceStringValue("calling_card_name")
            val get_access_number = prefWrapper!!.getPreferenceStringValue("calling_card_access_number")
            val get_prefix = prefWrapper!!.getPreferenceStringValue("calling_card_prefix")
            val get_pause_before_pin = prefWrapper!!.getPreferenceStringValue("calling_card_pause_before_pin")
            val get_pause_before_number = prefWrapper!!.getPreferenceStringValue("calling_card_pause_before_number")
            pin_option = prefWrapper!!.getPreferenceStringValue("calling_card_pin_option")
            val get_pin_number = prefWrapper!!.getPreferenceStringValue("calling_card_pin_number")
            if (get_card_name != null) {
                try {
                    if (get_card_name.length != 0) {
                        etcardname!!.setText(get_card_name)
                    }
                    if (get_access_number.length != 0) {
                        access_number!!.setText(get_access_number)
                    } else {
                        access_number!!.setText("")
                    }
                    if (get_prefix.length != 0) {
                        etprefix!!.setText(get_prefix)
                    } else {
                        etprefix!!.setText("")
                    }
                    if (get_pause_before_number.length != 0) {
                        etpausenumber!!.setText(get_pause_before_number)
                    } else {
                        etpausenumber!!.setText("")
                    }
                    if (pin_option == "1") {
                        spinoption!!.setSelection(1)
                    } else if (pin_option == "2") {
                        spinoption!!.setSelection(2)
                    } else {
                        spinoption!!.setSelection(0)
                    }

                    if (get_pin_number.length != 0) {
                        etpinnumber!!.setText(get_pin_number)
                        etpausepin!!.setText(get_pause_before_pin)
                    } else {
                        etpinnumber!!.setText("")
                        etpausepin!!.setText("")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }

        // When coming back from the contact list, this branch reloads only pin_option from its
        // stored value. The fields themselves are filled by the blocks above and the extras below.
        if (coming_from == "contacts_list") {
            prefWrapper!!.getPreferenceStringValue("calling_card_name")
            prefWrapper!!.getPreferenceStringValue("calling_card_access_number")
            prefWrapper!!.getPreferenceStringValue("calling_card_prefix")
            prefWrapper!!.getPreferenceStringValue("calling_card_pause_before_pin")
            prefWrapper!!.getPreferenceStringValue("calling_card_pause_before_number")
            pin_option = prefWrapper!!.getPreferenceStringValue("calling_card_pin_option")
            prefWrapper!!.getPreferenceStringValue("calling_card_pin_number")

        } else if (coming_from == "contacts_list") {


            val get_card_name = prefWrapper!!.getPreferenceStringValue("calling_card_name")
            val get_access_number = prefWrapper!!.getPreferenceStringValue("calling_card_access_number")
            val get_prefix = prefWrapper!!.getPreferenceStringValue("calling_card_prefix")
            val get_pause_before_pin = prefWrapper!!.getPreferenceStringValue("calling_card_pause_before_pin")
            val get_pause_before_number = prefWrapper!!.getPreferenceStringValue("calling_card_pause_before_number")
            pin_option = prefWrapper!!.getPreferenceStringValue("calling_card_pin_option")
            val get_pin_number = prefWrapper!!.getPreferenceStringValue("calling_card_pin_number")
            if (get_card_name != null) {

                try {
                    if (get_card_name.length != 0) {
                        etcardname!!.setText(get_card_name)
                    }
                    if (get_access_number.length != 0) {
                        access_number!!.setText(get_access_number)
                    } else {
                        access_number!!.setText("")
                    }
                    if (get_prefix.length != 0) {
                        etprefix!!.setText(get_prefix)
                    } else {
                        etprefix!!.setText("")
                    }
                    if (get_pause_before_number.length != 0) {
                        etpausenumber!!.setText(get_pause_before_number)
                    } else {
                        etpausenumber!!.setText("")
                    }
                    if (pin_option == "1") {
                        spinoption!!.setSelection(1)
                    } else if (pin_option == "2") {
                        spinoption!!.setSelection(2)
                    } else {
                        spinoption!!.setSelection(0)
                    }

                    if (get_pin_number.length != 0) {
                        etpinnumber!!.setText(get_pin_number)
                        etpausepin!!.setText(get_pause_before_pin)
                    } else {
                        etpinnumber!!.setText("")
                        etpausepin!!.setText("")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }

        // Runs last, so a "number" extra wins over anything restored above. Extras without a
        // "number" key leave the access number field as it is.
        val extras = intent.extras
        if (extras != null && extras.containsKey("number")) {
            val status = extras.getString("status")
            number = extras.getString("number")
            access_number!!.setText(number)

        }
    }

    /**
     * Integer codes kept on the companion. CALLING_CARD_CHOOSE_CONTACT is the request code used
     * when opening ContactList.
     */
    companion object {
        val MAKE_CALL_REDIRECT = 3
        val MAKE_CALL_REDIRECT_FAIL = 4
        val CALLING_CARD_CHOOSE_CONTACT = 5
    }

    /**
     * Checks the fields in a fixed order, and the first gap sets an error and returns false. The
     * order is: card name, then access number, then the spinner label, then, for position 1, the
     * PIN number, the pause before PIN and the pause before number. For any other position only
     * the pause before number is checked, and the prefix is never checked. For example, name
     * "Home", access "123", position 2 and pause-before-number "2" falls through to the final
     * true.
     */
    fun isValidation(): Boolean {
        val glob = GlobalClass.getInstance()
        val card = etcardname!!.getText().toString().trim { it <= ' ' }
        val access: String
        val pin_no: String
        val pause_pin: String
        val pause_number: String
        if (card.length != 0) {
            access = access_number!!.getText().toString().trim { it <= ' ' }
            if (access.length == 0) {
                // The name has passed at this point, so its error is cleared before the access
                // error is shown.
                etcardname!!.setError(null)
                val errorMsg = resources.getString(R.string.err_access_no)
                setError(errorMsg, "access")
                // setFocusable(true) only lets the field take focus; it does not move focus to it.
                access_number!!.setFocusable(true)

                return false
            } else {

                val spinnerText = this@CallingCard.findViewById(R.id.spPinOption) as Spinner
                // Matches only when the selected entry's text is exactly this English string.
                if (spinnerText.getSelectedItem().toString().equals("Select Pin Option")) {
                    val errorMsg = resources.getString(R.string.err_pin)
                    setError(errorMsg, "Pin")

                    return false
                } else {

                    if (spinnerText.getSelectedItemPosition() == 1) {
                        pin_no = etpinnumber!!.getText().toString().trim { it <= ' ' }
                        if (pin_no.length == 0) {
                            var errorMsg = ""
                            // An empty message makes setError clear the spinner's error, so only
                            // the PIN field shows its own error.
                            setError(errorMsg, "Pin")
                            // The message is wrapped in a white font tag so the error popup text
                            // is drawn in white.
                            etpinnumber!!.setError(Html.fromHtml("<font color='white'>" + resources.getString(R.string.err_pin_num) + "</font>"))
                            etpinnumber!!.setFocusable(true)
                            return false
                        } else {
                            pause_pin = etpausepin!!.getText().toString().trim { it <= ' ' }
                            if (pause_pin.length == 0) {
                                etpausepin!!.setError(Html.fromHtml("<font color='white'>" + resources.getString(R.string.err_pause_before_pin) + "</font>"))
                                etpausepin!!.setFocusable(true)
                                return false
                            } else {
                                pause_number = etpausenumber!!.getText().toString().trim { it <= ' ' }
                                if (pause_number.length == 0) {
                                    etpausenumber!!.setError(Html.fromHtml("<font color='white'>" + resources.getString(R.string.err_pause_before_num) + "</font>"))
                                    etpausenumber!!.setFocusable(true)
                                    return false
                                } else {
                                    return true
                                }
                            }
                        }
                    } else {
                        pause_number = etpausenumber!!.getText().toString().trim { it <= ' ' }
                        if (pause_number.length == 0) {
                            etpausenumber!!.setError(Html.fromHtml("<font color='white'>" + resources.getString(R.string.err_pause_before_num) + "</font>"))
                            etpausenumber!!.setFocusable(true)

                            return false
                        }
                    }
                }
            }
        } else {

            etcardname!!.setError(Html.fromHtml("<font color='white'>" + resources.getString(R.string.err_card_name) + "</font>"))
            etcardname!!.setFocusable(true)

            return false
        }
        // Reached only from the non-1 spinner branch, once the pause before number is non-empty.
        return true
    }

    /**
     * Runs the same chain of checks as isValidation but sets no errors and moves no focus. The
     * reset button uses it, so reset only proceeds when every required field is filled.
     */
    fun isFormComplete(): Boolean {
        val glob = GlobalClass.getInstance()
        val card = etcardname!!.getText().toString().trim { it <= ' ' }
        val access: String
        val pin_no: String
        val pause_pin: String
        val pause_number: String
        if (card.length != 0) {
            access = access_number!!.getText().toString().trim { it <= ' ' }
            if (access.length == 0) {

                return false
            } else {
                val spinnerText = this@CallingCard.findViewById(R.id.spPinOption) as Spinner
                if (spinnerText.getSelectedItem().toString().equals("Select Pin Option")) {

                    return false
                } else {
                    if (spinnerText.getSelectedItemPosition() == 1) {
                        pin_no = etpinnumber!!.getText().toString().trim { it <= ' ' }
                        if (pin_no.length == 0) {

                            return false
                        } else {
                            pause_pin = etpausepin!!.getText().toString().trim { it <= ' ' }
                            if (pause_pin.length == 0) {

                                return false
                            } else {
                                pause_number = etpausenumber!!.getText().toString().trim { it <= ' ' }
                                if (pause_number.length == 0) {

                                    return false
                                } else {

                                    // At this point the empty case has already returned false, so
                                    // this always returns true.
                                    return pause_number.length != 0
                                }
                            }
                        }
                    } else {
                        pause_number = etpausenumber!!.getText().toString().trim { it <= ' ' }
                        if (pause_number.length == 0) {

                            return false
                        }
                    }
                }
            }
        } else {

            return false
        }
        return true
    }

    /**
     * Shows or clears an error depending on the from value. For "Pin", a non-empty message is put
     * on the spinner's selected TextView and on tv_pin_err, and the spinner shakes. For "access",
     * it goes on the access number field and on tv_access_num_err, and that view shakes. An
     * empty message clears both targets, and any other from value does nothing.
     */
    fun setError(errorMsg: String, from: String) {
        if (from.equals("Pin")) {
            val spinnerText = this@CallingCard.findViewById(R.id.spPinOption) as Spinner
            // getSelectedView is the spinner_item view for the current choice, and it is cast to
            // TextView to carry the error.
            val spTxtView = spinnerText.getSelectedView() as TextView

            val tv_err = this@CallingCard.findViewById(R.id.tv_pin_err) as TextView
            if (errorMsg.length != 0) {
                spTxtView.setError(errorMsg)
                spTxtView.requestFocus()
                val shake = AnimationUtils.loadAnimation(this, R.anim.shake)

                spinoption!!.startAnimation(shake)
                tv_err.requestFocus()
                tv_err.setError(errorMsg)
            } else {
                spTxtView.setError(null)
                tv_err.setError(null)
            }
        } else if (from.equals("access")) {

            val tv_err = this@CallingCard.findViewById(R.id.tv_access_num_err) as TextView
            if (errorMsg.length != 0) {

                (this@CallingCard.findViewById(R.id.cAccessNumber) as MyTextViewOpenSemiLongEditText).setError(errorMsg)
                (this@CallingCard.findViewById(R.id.cAccessNumber) as MyTextViewOpenSemiLongEditText).requestFocus()
                val shake = AnimationUtils.loadAnimation(this, R.anim.shake)

                val text = this@CallingCard.findViewById(R.id.cAccessNumber) as MyTextViewOpenSemiLongEditText
                text.startAnimation(shake)
                tv_err.requestFocus()
                tv_err.setError(errorMsg)
            } else {

                (this@CallingCard.findViewById(R.id.cAccessNumber) as MyTextViewOpenSemiLongEditText).setError(null)
                tv_err.setError(null)
            }
        }
    }

    /**
     * Persists the validated form under the same keys onResume reads back, then hides the keypad
     * and shows a confirmation. It is only called after isValidation returns true.
     */
    fun storeCardDetailToPreference() {
        val card_name = etcardname!!.getText().toString().trim { it <= ' ' }
        val access_number1 = access_number!!.getText().toString().trim { it <= ' ' }
        val prefix = etprefix!!.getText().toString().trim { it <= ' ' }
        val pause_pin = etpausepin!!.getText().toString().trim { it <= ' ' }
        val pause_number = etpausenumber!!.getText().toString().trim { it <= ' ' }
        val pin_number = etpinnumber!!.getText().toString().trim { it <= ' ' }

        try {
            prefWrapper!!.setPreferenceStringValue("calling_card_name", card_name)
            prefWrapper!!.setPreferenceStringValue("calling_card_access_number", access_number1)
            prefWrapper!!.setPreferenceStringValue("calling_card_prefix", prefix)
            prefWrapper!!.setPreferenceStringValue("calling_card_pause_before_pin", pause_pin)
            prefWrapper!!.setPreferenceStringValue("calling_card_pause_before_number", pause_number)
            // As in storeTemporaryDetail, the stored PIN option is whatever pin_option holds.
            // After the listener has run, that is "0", "1" or "2".
            prefWrapper!!.setPreferenceStringValue("calling_card_pin_option", pin_option)
            prefWrapper!!.setPreferenceStringValue("calling_card_pin_number", pin_number)
            //hide the keypad after saving calling card details.
            val view = this.currentFocus
            if (view != null) {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            }
            Boast.makeText(act, getResources().getString(R.string.save_card_details), Toast.LENGTH_SHORT).show()

        } catch (e: Exception) {
            Log.d("CallingCard", "Problem saving card")
        }

    }

    /**
     * Returns true only when both READ_CONTACTS and WRITE_CONTACTS are granted; one grant alone
     * gives false.
     */
    private fun checkPermission(): Boolean {
        val result = ContextCompat.checkSelfPermission(applicationContext, android.Manifest.permission.READ_CONTACTS)
        val result1 = ContextCompat.checkSelfPermission(applicationContext, android.Manifest.permission.WRITE_CONTACTS)

        return (result == PackageManager.PERMISSION_GRANTED && result1 == PackageManager.PERMISSION_GRANTED)

    }

    /**
     * When the system says a rationale should be shown for either permission, a dialog that cannot
     * be cancelled offers the app settings. Otherwise both permissions are requested under
     * PREMISSION_CONTACT_REQUEST_CODE.
     */
    private fun requestPermission() {

        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_CONTACTS) || ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_CONTACTS)) {

            AlertDialog.Builder(this).setTitle("Permission Access").setMessage("You must have to allow all permission from setting of application?").setCancelable(false).setPositiveButton(android.R.string.yes, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    try {
                        val i = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        // The "package:" URI opens this app's own details page. If no activity
                        // handles it, the general app management settings are opened instead.
                        i.data = Uri.parse("package:" + applicationContext.packageName)
                        startActivity(i)
                    } catch (anf: ActivityNotFoundException) {
                        val i = Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS)
                        startActivity(i)
                    }

                }
            }).setNegativeButton(android.R.string.no, object : DialogInterface.OnClickListener {
                // Declining re-checks the permissions. If they are still missing, the dialog is
                // dismissed and the form is used without the contact sync.
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    if (checkPermission()) {
                        val contact_sync = android.content.Intent(applicationContext, Contact_sync::class.java)
                        startService(contact_sync)
                    } else {
                        dialog!!.dismiss()
                    }
                }
            }).setIconAttribute(android.R.attr.alertDialogIcon).show().setCanceledOnTouchOutside(false)

        } else {

            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS), PREMISSION_CONTACT_REQUEST_CODE)
        }

    }

    /**
     * Only the first grant result is looked at, which is READ_CONTACTS because it comes first in
     * the requested array. An empty result array does nothing. A grant starts Contact_sync, and a
     * refusal shows the same settings dialog as requestPermission.
     */
    public override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == PREMISSION_CONTACT_REQUEST_CODE) {
            if (grantResults.size > 0) {
                var permission_st = grantResults[0] == PackageManager.PERMISSION_GRANTED
                if (permission_st) {
                    val contact_sync = android.content.Intent(applicationContext, Contact_sync::class.java)
                    startService(contact_sync)
                }
                if (!permission_st) {
                    AlertDialog.Builder(this).setTitle("Permission Access").setMessage("You must have to allow all permission from setting of application?").setCancelable(false).setPositiveButton(android.R.string.yes, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {

                            try {
                                val i = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                i.data = Uri.parse("package:" + applicationContext.packageName)
                                startActivity(i)
                            } catch (anf: ActivityNotFoundException) {
                                val i = Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS)
                                startActivity(i)
                            }

                        }
                    }).setNegativeButton(android.R.string.no, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            if (checkPermission()) {
                                val contact_sync = android.content.Intent(applicationContext, Contact_sync::class.java)
                                startService(contact_sync)
                            } else {
                                dialog!!.dismiss()
                            }
                        }
                    }).setIconAttribute(android.R.attr.alertDialogIcon).show().setCanceledOnTouchOutside(false)
                } else {
                    // Reached only when the permission was granted, after the service has been
                    // started above.
                    println("Not Call.")
                }
            }

        }

    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Clears the temporary flag after the normal back handling, so a later onResume no longer
        // refills the form from the values stored by storeTemporaryDetail.
        gc!!.setIsTemporaryDetailStored(false)
    }


}
