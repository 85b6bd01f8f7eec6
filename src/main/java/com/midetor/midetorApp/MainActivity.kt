/*
 * Hosts the main screen: a navigation drawer whose menu swaps fragments into the frame container,
 * and a drawer header that shows the signed-in user's name, number, balance and SIP online state.
 * It also starts the SIP and contact-sync services behind a runtime permission check. onCreate has
 * to run in order: the toolbar before initNavigationDrawer, and the stored sign-up credentials
 * before loadNavHeader and the network calls, because those read id, token and number from fields.
 * Volley POST requests fetch the balance, payment settings, contact-us link, plan countries and
 * call rates, and cache the results through PrefManager and GlobalClass. Broadcasts tie the parts
 * together: showSnackbar announces the online state, m_broadcast_data repaints the header, and
 * logout or a 401 reply clears the credentials and returns to Login.
 */
package com.midetor.midetorApp

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.provider.ContactsContract
import android.support.annotation.RequiresApi
import android.support.design.widget.NavigationView
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import android.support.v4.content.ContextCompat
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.midetor.midetorApp.api.GlobalClass
import com.midetor.midetorApp.api.SipProfile
import com.midetor.midetorApp.contactsync.Contact_sync
import com.midetor.midetorApp.helper.PrefManager
import com.midetor.midetorApp.models.PlanCountryList
import com.midetor.midetorApp.service.SipService
import com.midetor.midetorApp.service.receiver.NetworkChangeReceiver
import com.midetor.midetorApp.service.receiver.SipStatusReceiver
import com.midetor.midetorApp.ui.view.java.FavouriteContacts
import com.midetor.midetorApp.ui.view.java.fontstyle.FontsOverride
import com.midetor.midetorApp.ui.view.java.menucontent.planmodule.PlanListing_new
import com.midetor.midetorApp.ui.view.java.model.Boast
import com.midetor.midetorApp.ui.view.java.model.RateList
import com.midetor.midetorApp.ui.view.kotlin.Home_tab
import com.midetor.midetorApp.ui.view.kotlin.login.Login
import com.midetor.midetorApp.ui.view.kotlin.menucontent.AboutApp
import com.midetor.midetorApp.ui.view.kotlin.menucontent.ChangePassword
import com.midetor.midetorApp.ui.view.kotlin.menucontent.Contactus
import com.midetor.midetorApp.ui.view.kotlin.menucontent.EditProfile
import com.midetor.midetorApp.ui.view.kotlin.model.APIReqParam
import com.midetor.midetorApp.ui.view.kotlin.model.URLCollection
import com.midetor.midetorApp.utils.CustomDistribution
import com.midetor.midetorApp.utils.PreferencesProviderWrapper
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.VolleyLog
import com.android.volley.toolbox.JsonObjectRequest
import com.awesomedialog.blennersilva.awesomedialoglibrary.AwesomeSuccessDialog
import com.awesomedialog.blennersilva.awesomedialoglibrary.interfaces.Closure
import com.crashlytics.android.Crashlytics

import io.fabric.sdk.android.Fabric

import java.util.ArrayList
import java.util.Currency
import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

/**
 * Most fields start null and are filled in onCreate from PrefManager, or later from server
 * replies. The lateinit ones throw if they are read before their assignment.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Used for log lines and also as the queue tag for every Volley request this activity sends
     * through CrashApplicationClass.
     */
    val TAG = MainActivity::class.java.simpleName

    /**
     * Title of the latest drawer selection. The drawer listener compares it with the nav_home
     * string to choose between homefragment and fragment when it replaces the frame.
     */
    private var menuString: String? = null
    private var fragmentTransaction: FragmentTransaction? = null

    private var alertStr: String? = null
    private var navHeader: View? = null
    private var username: String? = null
    /**
     * Assigned in onCreate from pref.signUpCredential with the keys id, number, token, device_id,
     * first_name and last_name. loadNavHeader reads it, so it must be set before that call or
     * Kotlin throws UninitializedPropertyAccessException.
     */
    private lateinit var signUpCredential: HashMap<String, String>
    private var pref: PrefManager? = null
    private var txtUName: TextView? = null
    private var txtUPhoneNumber: TextView? = null
    private var txtUBalance: TextView? = null
    private var online_status: TextView? = null
    private var online_img: ImageView? = null
    private var vToken: String? = null
    private var vId: String? = null
    private var paypal_tax: String? = null
    private var paypal_status: String? = null
    private var paypal_clientid: String? = null
    private var paypal_secret_key: String? = null
    private var base_currency: String? = null
    private var contactus: String? = null
    private var fragmentManager: FragmentManager? = null
    /**
     * Last non-home fragment picked in the drawer. Nothing resets it to null, so once any such
     * item has been chosen the replace step after the when block runs on every later selection
     * except share, rate and logout.
     */
    private var fragment: Fragment? = null
    private lateinit var apiReqParams: APIReqParam
    private var gc: GlobalClass? = null
    private var fname: String? = null
    private var lname: String? = null
    private var phnumb: String? = null

    lateinit var ctx: Context

    private var toolbar: Toolbar? = null
    private var drawerLayout: DrawerLayout? = null

    lateinit var mNavigationView: NavigationView

    private var homefragment: Home_tab? = null
    private var tv: TextView? = null

    /**
     * Rebuilt by postCountryCode, which first adds a placeholder entry. planCounList holds the
     * display labels in the same order, so index i in one list matches index i in the other.
     */
    lateinit var planCountryRecord: ArrayList<PlanCountryList>
    lateinit var planCounList: ArrayList<String>

    /**
     * Filled by callrates, either with one message-only RateList or with one RateList per country
     * object. call_rate_list is re-created there as well.
     */
    lateinit var call_rate_records: ArrayList<RateList>
    lateinit var call_rate_list: ArrayList<String>

    private var idd: String? = null
    private var vDeviceID: String? = null

    private var onForeground: Boolean = false
    /**
     * Read from the default shared preferences under the key "check service start or not", with
     * "0" as the default. Only "0" makes onCreate start Contact_sync.
     */
    private var service_start: String? = null
    private lateinit var credential: HashMap<String, String>
    private var token: String? = null

    /**
     * Request code for the nine-permission request. onRequestPermissionsResult ignores results
     * that carry any other code.
     */
    private val PREMISSION_CONTACT_REQUEST_CODE = 1
    private var prefProviderWrapper: PreferencesProviderWrapper? = null

    private var bIdval: String? = null
    private var bBalanceval: String? = null

    /**
     * Set by the first back press on the root screen and cleared by a Handler 2000 ms later. A
     * second press inside that window sends the user to the home screen.
     */
    internal var doubleBackToExitPressedOnce = false

    private var img_path: String? = null
    private var country_name: String? = null
    private var connect_cost: String? = null
    private var currency_1: String? = null
    private var cost: String? = null
    private var currency_2: String? = null

    private var countryVal: String? = null
    private var countryId: String? = null
    private var countryCode: String? = null
    private var countryFlagName: String? = null

    internal var bundle = Bundle()
    internal var rate_list = RateList()

    /**
     * Set by showSnackbar and sent as the online_status extra. true means connected and false
     * means disconnected.
     */
    internal var online_flag: Boolean = false

    /**
     * Last status text a snackbar was shown for, "Connected" or "Disconnect". It starts empty, so
     * the first status always differs from it and is always shown.
     */
    internal var lastSipStatus: String = ""

    private var stripe_perecentage_tax: String? = null
    private var stripe_public_key: String? = null

    /**
     * Holds a reference to this activity through setMainActivityHandler. It is registered in
     * onCreate and unregistered during a successful postLogout.
     */
    private lateinit var sipStatusReceiver: SipStatusReceiver
    private lateinit var networkChangeReceiver: NetworkChangeReceiver

    /**
     * ISO 4217 code of the device locale's currency, computed in onCreate and stored through
     * pref.setLocalCurrency.
     */
    private var localCurrency: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fabric.with(this@MainActivity.applicationContext, Crashlytics())
        setContentView(R.layout.activity_main)

        ctx = this@MainActivity

        toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        toolbar!!.setTitle(resources.getString(R.string.app_name))

        val mRSPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)
        // The stored flag decides whether onCreate starts contact sync. When the key is absent,
        // the "0" default makes the sync start.
        service_start = mRSPreferences.getString("check service start or not", "0")
        fragmentManager = supportFragmentManager
        apiReqParams = APIReqParam()
        gc = GlobalClass.getInstance()

        FontsOverride.setDefaultFont(this, "MONOSPACE", "fonts/futuramediumbt.ttf")
        // Must come after the toolbar assignment above, because initNavigationDrawer sets its
        // title through toolbar!!.
        initNavigationDrawer()

        prefProviderWrapper = PreferencesProviderWrapper(this@MainActivity)
        pref = PrefManager(this@MainActivity)
        // A missing key yields null here. org.json's put with a null value removes the name, so
        // that field is simply left out of later request bodies.
        signUpCredential = pref!!.signUpCredential
        vId = signUpCredential["id"]
        username = signUpCredential["number"]
        vToken = signUpCredential["token"]
        vDeviceID = signUpCredential["device_id"]
        println("MainActivity Device id: $vDeviceID")

        mNavigationView = findViewById(R.id.nav_view) as NavigationView
        // Header view 0 is the first header of the NavigationView. The name, number, balance and
        // online views are all looked up inside it.
        navHeader = mNavigationView.getHeaderView(0)
        txtUName = navHeader!!.findViewById<View>(R.id.name) as TextView?
        txtUPhoneNumber = navHeader!!.findViewById<View>(R.id.phnnumber) as TextView?
        txtUBalance = navHeader!!.findViewById<View>(R.id.balance) as TextView?
        online_status = navHeader!!.findViewById<View>(R.id.online_status) as TextView?
        online_img = navHeader!!.findViewById<View>(R.id.icon) as ImageView?
        tv = this@MainActivity.findViewById(R.id.toolbar_text) as TextView
        tv!!.text = getString(R.string.app_name)

        // Placed after the credential fields are read, because loadNavHeader reads
        // signUpCredential and then calls postBalance with vId and vToken.
        loadNavHeader()

        // The four requests run in parallel and are independent of each other. Their callbacks
        // only cache results, and a start without a network skips them all; the balance is
        // requested again whenever the drawer opens.
        if (gc!!.isNetworkAvailable(ctx)) {
            postPaypal { }
            postURLink { }
            postBalance { }
            callrates { }
        }

        // On API 21 and above, contact sync starts only when checkPermission reports all nine
        // permissions granted; otherwise the permission flow begins. Below 21 the sync starts
        // without any check. In both cases service_start must be "0".
        if (Build.VERSION.SDK_INT >= 21) {
            if (checkPermission()) {
                Log.d(TAG, "onResume if")
                if (service_start == "0") {
                    val sync = Intent(applicationContext, Contact_sync::class.java)
                    startService(sync)
                }
            } else {
                requestPermission()
            }
        } else {
            if (service_start == "0") {
                val sync = Intent(applicationContext, Contact_sync::class.java)
                startService(sync)
            }
        }

        if (savedInstanceState == null) {
            homefragment = Home_tab()
            fragmentTransaction = fragmentManager!!.beginTransaction()
            fragmentTransaction!!.replace(R.id.frame, homefragment as Fragment)
            fragmentTransaction!!.addToBackStack(null)
            fragmentTransaction!!.commit()
        } else {
            // Restored state: fragments[0] is the first fragment the manager lists. It decides the
            // toolbar title for the plan listing, and re-links homefragment so that onBackPressed
            // and the drawer use the restored Home_tab instance.
            val fragmentManager = supportFragmentManager
            val firstFragment = fragmentManager.fragments[0] as Fragment
            if (firstFragment is PlanListing_new) {
                tv!!.text = resources.getString(R.string.nav_plan)
            }
            if (firstFragment is Home_tab) {
                homefragment = firstFragment
            }
        }


        // Registered on the application context for two connectivity actions, so its lifetime is
        // tied to the application rather than to this activity. postLogout unregisters it from the
        // same context.
        this.networkChangeReceiver = NetworkChangeReceiver()
        val networkFilter = IntentFilter()
        networkFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
        networkFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED")
        applicationContext.registerReceiver(networkChangeReceiver, networkFilter)

        sipStatusReceiver = SipStatusReceiver()
        // The receiver gets this activity so it can call back into it, and it listens only for the
        // account.status action.
        sipStatusReceiver.setMainActivityHandler(this)
        registerReceiver(sipStatusReceiver, IntentFilter("com.midetor.midetorApp.account.status"))

        // Restores the header indicator from the flag that m_broadcast_data stores. The comparison
        // uses the literal "Online"; any other value paints the offline look, and null leaves the
        // layout's default.
        val status = pref!!.get_onlineflag()
        if (status != null) {
            if (status == "Online") {
                online_status!!.text = resources.getString(R.string.online)
                online_status!!.setTextColor(resources.getColor(R.color.green_700))
                online_img!!.setImageDrawable(resources.getDrawable(R.drawable.green))
            } else {
                online_status!!.text = resources.getString(R.string.offline)
                online_status!!.setTextColor(resources.getColor(R.color.red_700))
                online_img!!.setImageDrawable(resources.getDrawable(R.drawable.red))
            }
        }
        //get Local Currency code ..!
        val locale = resources.configuration.locale
        println("locale currency:" + Currency.getInstance(locale).currencyCode + ":" + locale)
        // Currency.getInstance maps the locale's country to its currency. For example, a locale of
        // en_US gives "USD", which is then saved below.
        localCurrency = Currency.getInstance(locale).currencyCode
        //set Local Currency
        if (localCurrency != null) {
            pref!!.setLocalCurrency(localCurrency)
        }

        // m_broadcast_data receives the online_status intents that showSnackbar sends.
        val get_data_broadcast = IntentFilter("com.midetor.midetorApp.intent.online_status")
        ctx.registerReceiver(m_broadcast_data, get_data_broadcast)
    }

    /**
     * Handles the toolbar menu. The add-contact item opens the system's new-contact screen for the
     * contacts content type. The logout item is consumed without further work, and any other item
     * goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.iadd_contact -> {
                val intent = Intent(Intent.ACTION_INSERT)
                intent.type = ContactsContract.Contacts.CONTENT_TYPE
                startActivity(intent)
            }
            R.id.logout -> {

            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Sends the outgoing-unregister broadcast carrying this activity's ComponentName as
     * outgoing_activity. When quit is true, it also clears stored credentials and SIP accounts,
     * starts Login in a cleared new task and finishes ctx. That last step needs ctx to be an
     * Activity; any exception ends the method quietly.
     */
    fun disconnect(quit: Boolean, ctx: Context) {
        try {
            // Send un-register
            val intent = Intent("com.midetor.midetorApp.service.ACTION_OUTGOING_UNREGISTER")
            val outgoingActivity = ComponentName(ctx, MainActivity::class.java)
            intent.putExtra("outgoing_activity", outgoingActivity)
            ctx.sendBroadcast(intent)
            if (quit) {
                deleteUserFromPref(ctx)
                val loginIntent = Intent(ctx, Login::class.java)
                // CLEAR_TASK together with NEW_TASK makes Login the only activity in its task, so
                // back from Login cannot return to this screen.
                loginIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ctx.startActivity(loginIntent)
                (ctx as Activity).finish()
            }
        } catch (e: Exception) {
        }

    }

    /**
     * Shows a plain alert with an OK button that only dismisses it. The show listener is empty.
     */
    fun showAlert(ctx: Context, message: String?) {
        val alertDilog = AlertDialog.Builder(ctx).create()
        alertDilog.setTitle("Alert")
        alertDilog.setMessage(message)
        alertDilog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })
        alertDilog.setOnShowListener(DialogInterface.OnShowListener { })
        alertDilog.show()
    }

    /**
     * Wipes PrefManager's file, which holds the sign-up credentials, and deletes every row under
     * SipProfile.ACCOUNT_URI. The null selection matches all rows.
     */
    fun deleteUserFromPref(ctx: Context) {
        val REGISTER_PREFS = "com.midetor.midetorApp_Preferences"
        val signUpCredentialEditor = ctx.getSharedPreferences(REGISTER_PREFS, Context.MODE_PRIVATE).edit()
        signUpCredentialEditor.clear()
        // commit writes synchronously, so the cleared credentials are on disk before disconnect
        // launches Login.
        signUpCredentialEditor.commit()
        ctx.contentResolver.delete(SipProfile.ACCOUNT_URI, null, null)
    }

    /**
     * Receives the online_status intents that showSnackbar sends. It repaints the header text,
     * colour and icon, then stores the matching string resource through set_onlineflag so the next
     * onCreate can restore the state.
     */
    var m_broadcast_data: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The extra is read with getBoolean, so an intent without the online_status extra
            // reads as false and paints the offline state.
            if (intent.extras!!.getBoolean("online_status")) {
                this@MainActivity.online_status!!.text = resources.getString(R.string.online)
                this@MainActivity.online_status!!.setTextColor(resources.getColor(R.color.green_700))
                this@MainActivity.online_img!!.setImageDrawable(resources.getDrawable(R.drawable.green))
                pref!!.set_onlineflag(resources.getString(R.string.online))
            } else {
                this@MainActivity.online_status!!.text = resources.getString(R.string.offline)
                this@MainActivity.online_status!!.setTextColor(resources.getColor(R.color.red_700))
                this@MainActivity.online_img!!.setImageDrawable(resources.getDrawable(R.drawable.red))
                pref!!.set_onlineflag(resources.getString(R.string.offline))
            }
        }
    }

    /**
     * Marks the activity as in the foreground, sends the broadcast_name broadcast, then starts
     * services.
     */
    override fun onResume() {
        super.onResume()
        onForeground = true
        applicationContext.sendBroadcast(Intent("com.midetor.midetorApp.broadcast_name"))
        // On API 21 and above, the SIP service starts whether or not permissions are granted, and
        // contact sync starts only once they all are. Below 21 only contact sync is started here.
        if (Build.VERSION.SDK_INT >= 21) {
            if (checkPermission()) {
                startSipService()
                val sync = Intent(applicationContext, Contact_sync::class.java)
                startService(sync)
            } else {
                startSipService()
                requestPermission()
            }

        } else {
            val sync = Intent(applicationContext, Contact_sync::class.java)
            startService(sync)
        }
    }

    /**
     * Builds the same action and package as startSipService, so stopService targets the service
     * that call started.
     */
    private fun stopSipService() {
        val serviceIntent = Intent("com.midetor.midetorApp.service.SipService")
        serviceIntent.setPackage(packageName)
        val outgoingActivity = ComponentName(this@MainActivity, MainActivity::class.java)
        serviceIntent.putExtra("outgoing_activity", outgoingActivity)
        stopService(serviceIntent)
    }

    /**
     * Starts the SIP service by action with the package set, passing this activity's ComponentName
     * as outgoing_activity. The work runs on a separate thread named StartSip, and
     * postStartSipService then runs on that same thread, after startService returns.
     */
    private fun startSipService() {
        Log.d(TAG, "Start Sip Service")
        val t = object : Thread("StartSip") {
            override fun run() {
                val serviceIntent = Intent("com.midetor.midetorApp.service.SipService")
                serviceIntent.setPackage(packageName)
                val outgoingActivity = ComponentName(this@MainActivity, MainActivity::class.java)
                serviceIntent.putExtra("outgoing_activity", outgoingActivity)
                startService(serviceIntent)
                postStartSipService()
            }
        }
        t.start()
    }

    /**
     * Runs first-launch setup. When CustomDistribution.showFirstSettingScreen() is true and
     * has_already_setup is still false, it opens the PREFS_FAST settings screen. Otherwise it
     * marks setup as done and resets every preference to its defaults once.
     */
    private fun postStartSipService() {
        Log.d(TAG, "Post Start Sip Service")
        val isFirstLaunch: Boolean
        if (CustomDistribution.showFirstSettingScreen()) {
            if (!prefProviderWrapper!!.getPreferenceBooleanValue("has_already_setup", false)) {
                val prefsIntent = Intent("com.midetor.midetorApp.ui.action.PREFS_FAST")
                prefsIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(prefsIntent)
            }

        } else {
            // The flag is read before it is written. Reversing the two steps would make
            // isFirstLaunch always false, so resetAllDefaultValues would never run.
            isFirstLaunch = !prefProviderWrapper!!.getPreferenceBooleanValue("has_already_setup", false)
            // Do this before resetting values
            prefProviderWrapper!!.setPreferenceBooleanValue("has_already_setup", true)
            if (isFirstLaunch) {
                Log.d(TAG, "Post Start Sip Service elseif")
                prefProviderWrapper!!.resetAllDefaultValues()
            }
        }
    }

    //manage service
    fun isMyServiceRunning(serviceClass: Class<*>): Boolean {
        // Integer.MAX_VALUE as the limit asks for every running service. A match is an exact fully
        // qualified class name, for example the name of SipService.class.
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * Returns true only if all nine permissions are granted: contacts read and write, phone state,
     * audio recording, audio settings, external storage read and write, the app's CONFIGURE_SIP
     * permission and USE_SIP. A single denial gives false.
     */
    private fun checkPermission(): Boolean {
        val contact_read_contact = ContextCompat.checkSelfPermission(applicationContext,
                Manifest.permission.READ_CONTACTS)
        val contact_write_contact = ContextCompat.checkSelfPermission(applicationContext,
                Manifest.permission.WRITE_CONTACTS)
        val contact_read_state = ContextCompat.checkSelfPermission(applicationContext,
                Manifest.permission.READ_PHONE_STATE)
        val contact_record_audio = ContextCompat.checkSelfPermission(applicationContext,
                Manifest.permission.RECORD_AUDIO)
        val contact_setting_audio = ContextCompat.checkSelfPermission(applicationContext,
                Manifest.permission.MODIFY_AUDIO_SETTINGS)
        val read_external_storage = ContextCompat.checkSelfPermission(applicationContext,
                Manifest.permission.READ_EXTERNAL_STORAGE)
        val write_external_storage = ContextCompat.checkSelfPermission(applicationContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val config_sip = ContextCompat.checkSelfPermission(applicationContext,
                "com.midetor.midetorApp.android.permission.CONFIGURE_SIP")
        val android_permission_USE_SIP = ContextCompat.checkSelfPermission(applicationContext,
                Manifest.permission.USE_SIP)
        return (contact_read_contact == PackageManager.PERMISSION_GRANTED) &&
                (contact_write_contact == PackageManager.PERMISSION_GRANTED) &&
                (contact_read_state == PackageManager.PERMISSION_GRANTED) && (contact_record_audio == PackageManager.PERMISSION_GRANTED) && (contact_setting_audio == PackageManager.PERMISSION_GRANTED) &&
                (read_external_storage == PackageManager.PERMISSION_GRANTED) && (write_external_storage == PackageManager.PERMISSION_GRANTED) &&
                (config_sip == PackageManager.PERMISSION_GRANTED) && (android_permission_USE_SIP == PackageManager.PERMISSION_GRANTED)
    }

    /**
     * If the system says a rationale is due for any of the nine permissions, this shows a blocking
     * dialog that points to the app's settings. Otherwise it requests all nine at once under
     * PREMISSION_CONTACT_REQUEST_CODE.
     */
    private fun requestPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this@MainActivity, Manifest.permission.READ_CONTACTS) ||
                ActivityCompat.shouldShowRequestPermissionRationale(this@MainActivity, Manifest.permission.WRITE_CONTACTS) ||
                ActivityCompat.shouldShowRequestPermissionRationale(this@MainActivity, Manifest.permission.READ_PHONE_STATE) ||
                ActivityCompat.shouldShowRequestPermissionRationale(this@MainActivity, Manifest.permission.RECORD_AUDIO) ||
                ActivityCompat.shouldShowRequestPermissionRationale(this@MainActivity, Manifest.permission.MODIFY_AUDIO_SETTINGS) ||
                ActivityCompat.shouldShowRequestPermissionRationale(this@MainActivity, Manifest.permission.READ_EXTERNAL_STORAGE) ||
                ActivityCompat.shouldShowRequestPermissionRationale(
                        this@MainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                ActivityCompat.shouldShowRequestPermissionRationale(
                        this@MainActivity, "com.midetor.midetorApp.android.permission.CONFIGURE_SIP") ||
                ActivityCompat.shouldShowRequestPermissionRationale(
                        this@MainActivity, Manifest.permission.USE_SIP)) {
            // A running SIP service is stopped before the dialog appears. startSipService or
            // onResume starts it again later.
            if (isMyServiceRunning(SipService::class.java)) {
                stopSipService()
            }
            AlertDialog.Builder(this@MainActivity)
                    .setTitle("Permission Access")
                    .setMessage("You must have to allow all permission from setting of application?")
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes) { dialog, which ->
                        try {
                            // Opens this app's details page in system settings, using a package
                            // URI. If no activity handles that action, it falls back to the
                            // general application list.
                            val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                            intent.data = Uri.parse("package:" + applicationContext.packageName)
                            startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            val intent = Intent("android.settings.MANAGE_APPLICATIONS_SETTINGS")
                            startActivity(intent)
                        }
                    }
                    .setNegativeButton(android.R.string.no) { dialog, which ->
                        if (checkPermission()) {
                            // "No" re-checks the permissions first. If everything is now granted,
                            // SIP and contact sync start; otherwise the dialog is dismissed.
                            startSipService()
                            val sync = Intent(applicationContext, Contact_sync::class.java)
                            startService(sync)
                        } else {
                            dialog.dismiss()
                        }
                    }.setIconAttribute(android.R.attr.alertDialogIcon).show().setCanceledOnTouchOutside(false)
        } else {
            // The order of this array sets the order of grantResults in
            // onRequestPermissionsResult. Index 0 is READ_CONTACTS and index 4 is
            // MODIFY_AUDIO_SETTINGS.
            ActivityCompat.requestPermissions(this@MainActivity, arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                    Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, "com.midetor.midetorApp.android.permission.CONFIGURE_SIP",
                    Manifest.permission.USE_SIP), PREMISSION_CONTACT_REQUEST_CODE)
        }

    }


    /**
     * Handles the reply to the nine-permission request. It reads results by position in the order
     * the permissions were requested, and only the first and fifth results change behaviour.
     */
    public override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == PREMISSION_CONTACT_REQUEST_CODE && grantResults.isNotEmpty()) {
            // Each index matches the requested array: 0 contacts read, 1 contacts write, 2 phone
            // state, 3 record audio, 4 audio settings.
            val contact_read_contact = grantResults[0] == PackageManager.PERMISSION_GRANTED
            val contact_write_contact = grantResults[1] == PackageManager.PERMISSION_GRANTED
            val contact_read_state = grantResults[2] == PackageManager.PERMISSION_GRANTED
            val contact_record_audio = grantResults[3] == PackageManager.PERMISSION_GRANTED
            val contact_setting_audio = grantResults[4] == PackageManager.PERMISSION_GRANTED
            // Once contact read access is granted, the contact-sync service starts, whatever
            // happened to the other results.
            if (contact_read_contact) { // Granted
                val sync = Intent(applicationContext, Contact_sync::class.java)
                startService(sync)
            }
            if (contact_write_contact) {

            }

            if (contact_read_state) {
            }

            if (contact_record_audio) {
            }

            // A denied MODIFY_AUDIO_SETTINGS stops the SIP service and shows the same settings
            // dialog as requestPermission. When it is granted, only a log line is written.
            if (!contact_setting_audio) {
                if (isMyServiceRunning(SipService::class.java)) {
                    stopSipService()
                }
                AlertDialog.Builder(this@MainActivity)
                        .setTitle("Permission Access")
                        .setMessage("You must have to allow all permission from setting of application?")
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.yes) { dialog, which ->
                            try {
                                val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                                intent.data = Uri.parse("package:" + applicationContext.packageName)
                                startActivity(intent)
                            } catch (e: ActivityNotFoundException) {
                                val intent = Intent("android.settings.MANAGE_APPLICATIONS_SETTINGS")
                                startActivity(intent)
                            }
                        }
                        .setNegativeButton(android.R.string.no) { dialog, which ->
                            if (checkPermission()) {
                                startSipService()
                                val sync = Intent(applicationContext, Contact_sync::class.java)
                                startService(sync)
                            } else {
                                dialog.dismiss()
                            }
                        }.setIconAttribute(android.R.attr.alertDialogIcon).show().setCanceledOnTouchOutside(false)

            } else {
                Log.d(TAG, "Not Call.")
            }
        }
    }

    /**
     * Sets Home as the checked item and toolbar title, then installs the listener that maps each
     * menu id to a fragment, a title or an action. It also installs the drawer toggle that
     * refreshes the header when the drawer opens. toolbar must already be set when this runs.
     */
    fun initNavigationDrawer() {

        val navigationView =
            this@MainActivity.findViewById<View>(R.id.nav_view) as NavigationView
        val menu: Menu
        // Looks up the drawer layout and the menu that the listener uses through findItem, and
        // shows Home as the initial selection.
        run {
            menu = navigationView.menu
            this@MainActivity.drawerLayout = this@MainActivity.findViewById<View>(R.id.drawer_layout) as DrawerLayout
            navigationView.setCheckedItem(R.id.nav_home)
            menuString = String.format(getString(R.string.nav_home))
            toolbar!!.title = menuString
        }
        // Each case first sets menuString, a fragment and the toolbar text. The shared replace
        // step below then runs only when fragment is non-null. Share, rate and logout do their own
        // work.
        navigationView.setNavigationItemSelectedListener { menuItem ->
            val id = menuItem.itemId//getting item ID from menu item;

            when (id) {
                // Only homefragment is rebuilt here, not fragment. A fresh Home_tab therefore
                // replaces the frame only if some non-home fragment was chosen earlier; otherwise
                // just the titles change.
                R.id.nav_home -> {
                    this@MainActivity.menuString = String.format(getString(R.string.nav_home));
                    val homeItem = menu.findItem(R.id.nav_home)
                    this@MainActivity.homefragment = Home_tab()
                    homeItem.title = this@MainActivity.menuString
                    this@MainActivity.tv!!.text = String.format(this@MainActivity.getString(R.string.app_name))
                }


                R.id.nav_purchase -> {
                    // Stores plan type "2" in preferences before the plan listing fragment is
                    // created.
                    pref!!.set_selected_plan_type("2")
                    this@MainActivity.menuString = String.format(getString(R.string.nav_plan))
                    this@MainActivity.fragment = PlanListing_new()
                    this@MainActivity.tv!!.text = String.format(this@MainActivity.getString(R.string.nav_plan))
                }
                R.id.nav_fav -> {

                    this@MainActivity.menuString = String.format(getString(R.string.nav_fav))
                    val favItem = menu.findItem(R.id.nav_fav)
                    this@MainActivity.fragment = FavouriteContacts()
                    this@MainActivity.tv!!.text = String.format(this@MainActivity.getString(R.string.nav_fav))
                }

                R.id.nav_editprofile -> {
                    this@MainActivity.menuString = String.format(getString(R.string.nav_edt))
                    val editProfileItem = menu.findItem(R.id.nav_editprofile)
                    this@MainActivity.fragment = EditProfile()
                    editProfileItem.title = this@MainActivity.menuString
                    this@MainActivity.tv!!.text = String.format(this@MainActivity.getString(R.string.nav_edt))
                }

                R.id.nav_changepass -> {
                    this@MainActivity.menuString = String.format(getString(R.string.nav_chngepass))
                    this@MainActivity.fragment = ChangePassword()
                    this@MainActivity.tv!!.text = String.format(this@MainActivity.getString(R.string.nav_chngepass))
                }
                R.id.nav_aboutapp -> {
                    this@MainActivity.menuString = String.format(getString(R.string.nav_aboutapp))
                    this@MainActivity.fragment = AboutApp()
                    this@MainActivity.tv!!.text = String.format(this@MainActivity.getString(R.string.nav_aboutapp))
                }
                R.id.nav_contactus -> {
                    this@MainActivity.menuString = String.format(getString(R.string.nav_contactus))
                    this@MainActivity.fragment = Contactus()
                    this@MainActivity.tv!!.text = String.format(this@MainActivity.getString(R.string.nav_contactus))
                }
                R.id.nav_shareapp -> {
                    // Opens the system chooser with a plain-text message and the app name as
                    // subject, then closes the drawer itself.
                    val sharingIntent = Intent(android.content.Intent.ACTION_SEND)
                    sharingIntent.type = "text/plain"
                    val shareBody = String.format(getString(R.string.app_name))
                    sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareBody)
                    var sAux = "\nLet me recommend you this application\n\n"

                    sAux = sAux + "https://play.google.com/store/apps/details?id=com.midetor.midetorApp&hl=en \n\n"
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, sAux)
                    startActivity(Intent.createChooser(sharingIntent, "choose one"))
                    drawerLayout!!.closeDrawers()
                }
                R.id.nav_rateapp -> {
                    this@MainActivity.menuString = String.format(getString(R.string.nav_rateapp))
                    // The market scheme opens an installed store app. ActivityNotFoundException
                    // means none is installed, and the same listing is then opened as a web page.
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.midetor.midetorApp")))
                    } catch (anfe: android.content.ActivityNotFoundException) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.midetor.midetorApp")))
                    }

                }
                R.id.nav_logout -> {
                    // Clears the cached balance right away, then sends id, username, mobile type,
                    // device id and token to postLogout. Without a network, it only shows a short
                    // error notice.
                    pref!!.set_balance("")

                    val jParams = JSONObject()
                    jParams.put(apiReqParams!!.ID, vId)
                    jParams.put(apiReqParams!!.USERNAME, username)
                    jParams.put(apiReqParams!!.MobileType, apiReqParams!!.ANDROID)
                    jParams.put(apiReqParams!!.DEVICE_ID, vDeviceID)
                    jParams.put(apiReqParams!!.TOKEN, vToken)
                    if (gc!!.isNetworkAvailable(ctx)) {
                        postLogout(jParams, ctx) { }
                    } else {
                        Boast.makeText(applicationContext, resources.getString(R.string.err_network), Toast.LENGTH_SHORT).show()
                    }
                }
            }

            //replacing the fragment
            if (this@MainActivity.fragment != null && id != R.id.nav_shareapp && id != R.id.nav_rateapp && id != R.id.nav_logout) {
                // Example: after Favourites, menuString is the nav_fav text, so fragment replaces
                // the frame. A later Home sets menuString to the nav_home text, so the new
                // homefragment is used instead. Every replace is added to the back stack.
                this@MainActivity.fragmentTransaction = this@MainActivity.fragmentManager!!.beginTransaction()
                if (this@MainActivity.menuString == resources.getString(R.string.nav_home)) {
                    this@MainActivity.fragmentTransaction!!.replace(R.id.frame, this@MainActivity.homefragment as Fragment)
                } else {
                    this@MainActivity.fragmentTransaction!!.replace(R.id.frame, this@MainActivity.fragment as Fragment)
                }
                this@MainActivity.toolbar!!.title = this@MainActivity.menuString
                this@MainActivity.fragmentTransaction!!.addToBackStack(null)
                this@MainActivity.fragmentTransaction!!.commit()
                this@MainActivity.drawerLayout!!.closeDrawers()
            }
            true
        }

        // Links the drawer to the toolbar's navigation icon. Both open and close hide the keypad
        // and invalidate the options menu.
        val actionBarDrawerToggle = object : ActionBarDrawerToggle(this@MainActivity, this@MainActivity.drawerLayout, this@MainActivity.toolbar, R.string.openDrawer, R.string.closeDrawer) {
            override fun onDrawerClosed(v: View) {
                super.onDrawerClosed(v)
                this@MainActivity.gc!!.hideKeypad(this@MainActivity)
                this@MainActivity.invalidateOptionsMenu()
            }

            override fun onDrawerOpened(v: View) {

                // Each opening reloads the name and number from PrefManager. If a network is
                // available, it also requests a fresh balance, so header edits made elsewhere
                // appear the next time the drawer opens.
                this@MainActivity.fname = this@MainActivity.pref!!.getKEY_FrstNAME()
                this@MainActivity.lname = this@MainActivity.pref!!.getKEY_LastNAME()
                this@MainActivity.phnumb = this@MainActivity.pref!!.getKEY_Number()
                this@MainActivity.txtUName!!.text = "${this@MainActivity.fname + " " + this@MainActivity.lname}"
                this@MainActivity.txtUPhoneNumber!!.text = this@MainActivity.phnumb
                this@MainActivity.gc!!.hideKeypad(this@MainActivity)
                if (gc!!.isNetworkAvailable(ctx)) {
                    postBalance { }
                }
                super.onDrawerOpened(v)
                this@MainActivity.invalidateOptionsMenu()
            }
        }

        drawerLayout!!.addDrawerListener(actionBarDrawerToggle)
        // syncState matches the toolbar's drawer icon to the drawer's current open or closed
        // state.
        actionBarDrawerToggle.syncState()
    }

    /**
     * Works only when a network is available. It fills the header from signUpCredential, so the
     * first and last names come from the stored sign-up values, then requests the balance for the
     * balance view.
     */
    fun loadNavHeader() {
        gc!!.hideKeypad(this@MainActivity)
        if (gc!!.isNetworkAvailable(ctx)) {
            val phoneNumber = signUpCredential["number"]
            val firstname = signUpCredential["first_name"]
            val lastname = signUpCredential["last_name"]
            username = signUpCredential["number"]

            fname = this@MainActivity.pref!!.getKEY_FrstNAME()
            lname = this@MainActivity.pref!!.getKEY_LastNAME()
            phnumb = this@MainActivity.pref!!.getKEY_Number()
            // A missing name part shows as the text "null", because Kotlin string templates print
            // null that way.
            val name = "$firstname $lastname"
            this@MainActivity.txtUPhoneNumber!!.text = phoneNumber
            this@MainActivity.txtUName!!.text = name
            this@MainActivity.postBalance { }
        }
    }


    /**
     * If the user is still logged in, the SIP service starts again and the RestartService
     * broadcast is sent as the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (pref!!.isLoggedIn()) {
            startSipService()
            val broadcastIntent = Intent("com.midetor.midetorApp.service.RestartService")
            broadcastIntent.setPackage(packageName)
            sendBroadcast(broadcastIntent)
        }
    }

    /**
     * POSTs id and token to the account/balance endpoint. On response code "200" it shows
     * DISPLAY_BALANCE in the header and stores it. completionHandler receives the raw response, or
     * null on a network error.
     */
    fun postBalance(completionHandler: (JSONObject?) -> Unit) {
        val URL = "account/balance"
        val balanceDetail = JSONObject()
        balanceDetail.put(apiReqParams!!.ID, vId)
        balanceDetail.put(apiReqParams!!.TOKEN, vToken)
        val jsonObjReq1 = object : JsonObjectRequest(Request.Method.POST, URLCollection.BASE_URL + URL, balanceDetail,
                object : Response.Listener<JSONObject> {
                    override fun onResponse(response: JSONObject) {
                        try {
                            val responseCode = response.getString(apiReqParams!!.RESPONSECODE)
                            // A missing key throws JSONException, which is caught. The handler
                            // below still receives the response, so callers must not assume the
                            // balance was updated.
                            if (responseCode == "200") {
                                bIdval = response.getString(apiReqParams!!.ID)

                                bBalanceval = response.getString(apiReqParams!!.DISPLAY_BALANCE)
                                txtUBalance!!.text = bBalanceval
                                pref!!.set_balance(bBalanceval)

                            }
                        } catch (e: JSONException) {
                        }
                        completionHandler(response)
                    }

                }, object : Response.ErrorListener {
            // The error handling is shared by this method and the payment, link and country
            // requests. A 401 body goes to showAlertDialog, whose OK forces a local logout. Any
            // other status shows the trimmed "error" message when one exists.
            override fun onErrorResponse(error: VolleyError) {
                VolleyLog.e(TAG, "/post Balance request fail! Error: ${error.message}")
                val networkResponse = error.networkResponse
                if (networkResponse != null && networkResponse.data != null) {
                    if (networkResponse.statusCode == 401) {
                        val result = String(networkResponse.data)
                        var alertstr = gc!!.trimMessage(result, "error")
                        showAlertDialog(alertstr, ctx)
                    } else {
                        val res = String(networkResponse.data)
                        val alertStr = gc!!.trimMessage(res, "error")
                        if (alertStr != null) {
                            gc!!.displayMessage(ctx, alertStr)
                        }
                    }
                }
                completionHandler(null)
            }
        }) {}
        // If CrashApplicationClass has no instance, the request is never queued and
        // completionHandler is never called.
        val cf_instance = CrashApplicationClass.getInstance()
        if (cf_instance != null) cf_instance.addToRequestQueue(jsonObjReq1, TAG)
    }

    /**
     * POSTs action "paypal" and reads from the success object the client id, secret, status, tax,
     * base currency and the list of recharge amounts. It stores them through GlobalClass and
     * PrefManager, then broadcasts paypal_status. The secret key is kept only in the field.
     */
    fun postPaypal(completionHandler: (JSONObject?) -> Unit) {
        val URL = "bgclass"

        val paypalDetail = JSONObject()
        paypalDetail.put(apiReqParams!!.ID, vId)
        paypalDetail.put(apiReqParams!!.TOKEN, vToken)
        paypalDetail.put(apiReqParams!!.ACTION, "paypal")
        val jsonObjReq1 = object : JsonObjectRequest(Request.Method.POST, URLCollection.BASE_URL + URL, paypalDetail,
                object : Response.Listener<JSONObject> {
                    override fun onResponse(response: JSONObject) {
                        Log.d(TAG, "/post Paypal request OK !")
                        try {
                            val responseCode = response.getString(apiReqParams!!.RESPONSECODE)
                            if (responseCode == "200") {
                                // Any missing key throws JSONException, which skips the remaining
                                // stores and the paypal_status broadcast. completionHandler still
                                // receives the response.
                                val jsonobject = JSONObject(response.toString())
                                val datobj = jsonobject.getJSONObject(apiReqParams!!.SUCCESS)
                                paypal_clientid = datobj.getString(apiReqParams!!.PAYPAL_CLIENTID)
                                paypal_secret_key = datobj.getString(apiReqParams!!.PAYPAL_SECRET_KEY)
                                paypal_status = datobj.getString(apiReqParams!!.PAYPAL_STATUS)
                                paypal_tax = datobj.getString(apiReqParams!!.PAYPAL_TAX)
                                base_currency = datobj.getString(apiReqParams!!.PAYPAL_BASE_CURRENCY)
                                val dataJsonArr = datobj.getJSONArray(apiReqParams!!.PAYPAL_RECHARGE_AMOUNTS)
                                // The recharge amounts are saved as the JSON text of the array,
                                // then read back once through getRechargeAmount.
                                gc!!.setRechargeAmount(ctx, dataJsonArr.toString())
                                gc!!.getRechargeAmount(ctx)
                                pref!!.setKeyPaypalTax(paypal_tax)
                                pref!!.setKeyPaypalStatus(paypal_status)
                                pref!!.setKeyPaypalClientid(paypal_clientid)
                                pref!!.setBaseCurrency(base_currency)

                                val paypalStatusChanges = Intent()
                                // Sent only after every value above is stored, so a receiver of
                                // this action sees the new preferences.
                                paypalStatusChanges.action = "com.midetor.midetorApp.paypal_status"
                                ctx.sendBroadcast(paypalStatusChanges)
                            }
                        } catch (e: JSONException) {
                        }
                        completionHandler(response)
                    }
                }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError) {
                VolleyLog.e(TAG, "/post Paypal request fail ! Error: ${error.message}")
                val networkResponse = error.networkResponse
                if (networkResponse != null && networkResponse.data != null) {
                    if (networkResponse.statusCode == 401) {
                        val result = String(networkResponse.data)
                        var alertstr = gc!!.trimMessage(result, "error")
                        showAlertDialog(alertstr, ctx)
                    } else {
                        val res = String(networkResponse.data)
                        val alertStr = gc!!.trimMessage(res, "error")
                        if (alertStr != null) {
                            gc!!.displayMessage(ctx, alertStr)
                        }
                    }
                }
                completionHandler(null)
            }
        }) {}
        val cf_instance = CrashApplicationClass.getInstance()
        if (cf_instance != null) cf_instance.addToRequestQueue(jsonObjReq1, TAG)
    }

    /**
     * POSTs action "stripe" and stores the public key through PrefManager and the recharge amounts
     * through GlobalClass. The percentage charge is kept only in a field. The reply and error
     * handling follow postPaypal.
     */
    @Throws(JSONException::class)
    fun postStripe(completionHandler: (JSONObject?) -> Unit) {
        val URL = "bgclass"

        val stripeDetail = JSONObject()
        stripeDetail.put(apiReqParams!!.ID, vId)
        stripeDetail.put(apiReqParams!!.TOKEN, vToken)
        stripeDetail.put(apiReqParams!!.ACTION, "stripe")
        val jsonObjReq1 = object : JsonObjectRequest(Request.Method.POST, URLCollection.BASE_URL + URL, stripeDetail,
                object : Response.Listener<JSONObject> {
                    override fun onResponse(response: JSONObject) {
                        Log.d(TAG, "/post Stripe request OK ! Response: $response")
                        try {
                            val responseCode = response.getString(apiReqParams!!.RESPONSECODE)
                            if (responseCode == "200") {
                                val jsonobject = JSONObject(response.toString())
                                val datobj = jsonobject.getJSONObject(apiReqParams!!.SUCCESS)
                                stripe_public_key = datobj.getString(apiReqParams!!.STRIPE_PUBLIC_KEY)
                                stripe_perecentage_tax = datobj.getString(apiReqParams!!.STRIPE_PERCENTAGE_CHARGE)
                                val dataJsonArr = datobj.getJSONArray(apiReqParams!!.STRIPE_RECHARGE_AMOUNT)
                                gc!!.set_stripe_Amount(ctx, dataJsonArr.toString())
                                gc!!.get_stripe_Amount(ctx)
                                pref!!.setKeyStripePublicKey(stripe_public_key)
                            }
                        } catch (e: JSONException) {
                        }
                        completionHandler(response)
                    }
                }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError) {
                VolleyLog.e(TAG, "/post Stripe request fail ! Error: ${error.message}")
                val networkResponse = error.networkResponse
                if (networkResponse != null && networkResponse.data != null) {
                    if (networkResponse.statusCode == 401) {
                        val result = String(networkResponse.data)
                        var alertstr = gc!!.trimMessage(result, "error")
                        showAlertDialog(alertstr, ctx)
                    } else {
                        val res = String(networkResponse.data)
                        val alertStr = gc!!.trimMessage(res, "error")
                        if (alertStr != null) {
                            gc!!.displayMessage(ctx, alertStr)
                        }
                    }
                }
                completionHandler(null)
            }
        }) {}
        // Volley's DefaultRetryPolicy takes the initial timeout, the maximum retry count and the
        // backoff multiplier. A retry count below zero fails Volley's retry check on the first
        // error, so the request is sent only once.
        jsonObjReq1.retryPolicy = DefaultRetryPolicy(0, -1, 1.0f)
        val cf_instance = CrashApplicationClass.getInstance()
        if (cf_instance != null) cf_instance.addToRequestQueue(jsonObjReq1, TAG)
    }

    /**
     * POSTs action "urls" and stores the contact-us value through setKey_ContactUs. The about-us
     * value is read into a local only.
     */
    fun postURLink(completionHandler: (JSONObject?) -> Unit) {
        val URL = "bgclass"
        val urlDetail = JSONObject()
        urlDetail.put(apiReqParams!!.ID, vId)
        urlDetail.put(apiReqParams!!.ACTION, "urls")
        urlDetail.put(apiReqParams!!.TOKEN, vToken)
        val jsonObjReq1 = object : JsonObjectRequest(Request.Method.POST, URLCollection.BASE_URL + URL, urlDetail,
                object : Response.Listener<JSONObject> {
                    override fun onResponse(response: JSONObject) {
                        Log.d(TAG, "/post about us URL request OK ! Response: $response")
                        try {
                            val responseCode = response.getString(apiReqParams!!.RESPONSECODE)
                            if (responseCode == "200") {
                                val jsonobject = JSONObject(response.toString())
                                val dataobj1 = jsonobject.getJSONObject(apiReqParams!!.SUCCESS)
                                // Both keys are read before anything is saved. A reply without the
                                // about-us key throws, and the contact-us value is then not saved
                                // either.
                                contactus = dataobj1.getString(apiReqParams!!.PAYPAL_CONTACT_US)
                                val aboutus = dataobj1.getString(apiReqParams!!.PAYPAL_ABOUT_US)
                                pref!!.setKey_ContactUs(contactus)
                            }

                        } catch (e: JSONException) {
                        }
                        completionHandler(response)
                    }
                }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError) {
                VolleyLog.e(TAG, "/post about us URL request fail ! Error: ${error.message}")
                val networkResponse = error.networkResponse
                if (networkResponse != null && networkResponse.data != null) {
                    if (networkResponse.statusCode == 401) {
                        val result = String(networkResponse.data)
                        var alertstr = gc!!.trimMessage(result, "error")
                        showAlertDialog(alertstr, ctx)
                    } else {
                        val res = String(networkResponse.data)
                        val alertStr = gc!!.trimMessage(res, "error")
                        if (alertStr != null) {
                            gc!!.displayMessage(ctx, alertStr)
                        }
                    }
                }
                completionHandler(null)
            }
        }) {}
        val cf_instance = CrashApplicationClass.getInstance()
        if (cf_instance != null) cf_instance.addToRequestQueue(jsonObjReq1, TAG)
    }

    /**
     * POSTs the logout parameters built from the drawer. Only a "200" reply runs the local
     * teardown. Unlike the other requests, completionHandler is skipped when parsing throws.
     */
    fun postLogout(params: JSONObject, ctx: Context, completionHandler: (JSONObject?) -> Unit) {
        val URL = "login/logout"
        println("Logout params: " + params.names())
        val jsonObjReq1 = object : JsonObjectRequest(Request.Method.POST, URLCollection.BASE_URL + URL, params, object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject) {
                try {
                    val response_obj = APIReqParam()
                    val result = response.getString(response_obj.SUCCESS)
                    if (response.getString(response_obj.RESPONSECODE) == "200") {
                        // The SUCCESS value is the server's message, shown as a long notice.
                        Boast.makeText(ctx, result, Toast.LENGTH_LONG).show()
                        prefProviderWrapper = PreferencesProviderWrapper(ctx)
                        pref = PrefManager(ctx)
                        pref!!.setLoggedIn(false)
                        // Each receiver is unregistered from the context it was registered with.
                        // An IllegalArgumentException, such as for a receiver already removed, is
                        // caught and logged.
                        try {
                            ctx.unregisterReceiver(sipStatusReceiver)
                            applicationContext.unregisterReceiver(networkChangeReceiver)
                        } catch (e: Exception) {
                            Log.d(TAG, " : ${e.message}")
                        }
                        prefProviderWrapper!!.setPreferenceBooleanValue("has_been_quit", true)
                        // disconnect clears credentials and accounts, opens Login and finishes
                        // ctx. The plan country cache is then overwritten with an empty list
                        // below.
                        this@MainActivity.disconnect(true, ctx)

                        // Clear the stored plan country list after logout
                        planCountryRecord = ArrayList()
                        planCountryRecord.clear()
                        // Stores the emptied list through GlobalClass, replacing the country list
                        // that postCountryCode cached.
                        gc!!.setPlanCountryList(ctx, planCountryRecord)
                    }
                    completionHandler(response)
                } catch (e: JSONException) {
                    Log.d(TAG, "Logout JsonError ${e.message}")
                }
            }
        },
                object : Response.ErrorListener {
                    // No 401 special case here. Any error body with an "error" message is shown,
                    // and completionHandler receives null.
                    override fun onErrorResponse(error: VolleyError) {
                        VolleyLog.e(TAG, "/post logout request fail! Error: ${error.message}")
                        val networkResponse = error.networkResponse
                        if (networkResponse != null && networkResponse.data != null) {
                            val gc = GlobalClass.getInstance()
                            val res = String(networkResponse.data)
                            val alertStr = gc!!.trimMessage(res, "error")
                            if (alertStr != null) {
                                gc.displayMessage(ctx, alertStr)
                            }
                        }
                        completionHandler(null)
                    }
                }) {}
        val cf_instance = CrashApplicationClass.getInstance()
        if (cf_instance != null) cf_instance.addToRequestQueue(jsonObjReq1, TAG)
    }

    //get Plan Country Code..
    @Throws(JSONException::class)
    fun postCountryCode(completionHandler: (JSONObject?) -> Unit) {
        // Starts fresh lists on every call. The request body carries id, token and action
        // "country_list".
        planCountryRecord = ArrayList<PlanCountryList>()
        planCounList = ArrayList()
        val URL = "plans"
        val countryDetails = JSONObject()
        countryDetails.put(apiReqParams!!.ID, vId)
        countryDetails.put(apiReqParams!!.TOKEN, vToken)
        countryDetails.put(apiReqParams!!.ACTION, "country_list")
        val jsonObjReq1 = object : JsonObjectRequest(Request.Method.POST, URLCollection.BASE_URL + URL, countryDetails,
                object : Response.Listener<JSONObject> {
                    override fun onResponse(response: JSONObject) {
                        try {
                            val responseCode = response.getString(apiReqParams!!.RESPONSECODE)
                            if (responseCode == "200") {
                                val resobj = JSONObject(response.toString())
                                // Walks every top-level key of the reply. Only values that are
                                // JSON objects become countries, so scalar keys such as the
                                // response code are skipped.
                                val t: Iterator<String> = resobj.keys()
                                // Placeholder entry at index 0, with id "0", label "Country", an
                                // empty code and image "na". A list built from planCounList
                                // therefore starts with a prompt rather than a real country.
                                val planDetail0 = PlanCountryList()
                                planDetail0.planCountId = "0"
                                planDetail0.planCountryValue = "Country"
                                planDetail0.planCountryCode = ""
                                val img_URL = "na"
                                planDetail0.planImageName = img_URL
                                planCountryRecord.add(planDetail0)
                                planCounList.add(planDetail0.planCountryValue)
                                while (t.hasNext()) {
                                    val key = t.next()
                                    if (resobj.get(key) is JSONObject) {
                                        val countryJson: JSONObject = JSONObject(resobj.get(key).toString())
                                        val planDetail = PlanCountryList()
                                        // optString turns a missing field into an empty string, so
                                        // a country object without id or countrycode still
                                        // produces an entry.
                                        planDetail.setPlanCountId(countryJson.optString("id"))
                                        planDetail.setPlanCountryValue(countryJson.optString("value"))
                                        planDetail.setPlanCountryCode(countryJson.optString("countrycode"))
                                        // Spaces in nicename become underscores in the flag image name
                                        val name: String = if (countryJson.optString("nicename").contains(" "))
                                            countryJson.optString("nicename").replace(" ", "_")
                                        else
                                            countryJson.optString("nicename")
                                        // Example: the nicename "United States" becomes
                                        // "United_States", giving FLAG_URL +
                                        // "themes/theme/images/flags/United_States.png".
                                        val img_URL: String = URLCollection.FLAG_URL + "themes/theme/images/flags/" + name + ".png"
                                        planDetail.setPlanImageName(img_URL)
                                        planCountryRecord.add(planDetail)
                                        // getString, unlike the optString calls above, throws on a
                                        // missing "value". The rest of the loop is then skipped,
                                        // nothing is cached and completionHandler is not called.
                                        planCounList.add(countryJson.getString("value"))
                                    }
                                }
                                //Set Plan Country List ..!
                                gc!!.setPlanCountryList(ctx, planCountryRecord)
                            } else {
                                // For a non-200 reply the ERROR text is read but not shown. A
                                // reply without an ERROR key throws and skips the handler.
                                val details = response.getString(apiReqParams!!.ERROR)
                            }
                            completionHandler(response)
                        } catch (e: JSONException) {
                        }
                    }
                }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError) {
                VolleyLog.e(TAG, "/post country request fail! Error: ${error.message}")
                val networkResponse = error.networkResponse
                if (networkResponse != null && networkResponse.data != null) {
                    if (networkResponse.statusCode == 401) {
                        val result = String(networkResponse.data)
                        var alertstr = gc!!.trimMessage(result, "error")
                        showAlertDialog(alertstr, ctx)
                    } else {
                        val res = String(networkResponse.data)
                        val alertStr = gc!!.trimMessage(res, "error")
                        if (alertStr != null) {
                            gc!!.displayMessage(ctx, alertStr)
                        }
                    }
                }
                completionHandler(null)
            }
        }) {}

        val cf_instance = CrashApplicationClass.getInstance()
        if (cf_instance != null) cf_instance.addToRequestQueue(jsonObjReq1, TAG)
    }

    //---------get callrates---------//
    private fun callrates(completionHandler: (JSONObject?) -> Unit) {
        // POSTs action "rates_list" with id and token read again from a new PrefManager. A reply
        // with a "success" key means no rate table. Otherwise each JSON object value becomes one
        // RateList, and the list is cached through GlobalClass.
        call_rate_records = ArrayList<RateList>()
        call_rate_list = ArrayList()
        var api_req_param = APIReqParam()

        var URL = "rates_list"
        // Replaces pref with a new PrefManager and reloads the credentials, so this request uses
        // whatever id and token are stored at call time.
        pref = PrefManager(this@MainActivity)
        credential = pref!!.signUpCredential
        token = credential["token"]
        idd = credential["id"]

        var call_rate_Details = JSONObject()
        call_rate_Details.put(apiReqParams!!.ID, idd)
        call_rate_Details.put(apiReqParams!!.ACTION, "rates_list")
        call_rate_Details.put(apiReqParams!!.TOKEN, token)


        System.out.println("Call rate request params:::::" + call_rate_Details.names())

        val jsonObjectRequest1 = object : JsonObjectRequest(Request.Method.POST,
                URLCollection.BASE_URL + URL, call_rate_Details,
                object : Response.Listener<JSONObject> {
                    override fun onResponse(response: JSONObject?) {
                        try {
                            var jsonobject = JSONObject(response.toString())
                            var responseCode = jsonobject.getString("response_code")
                            if (responseCode.equals("200")) {

                                var dataobj = JSONObject(jsonobject.toString())
                                System.out.println("Call rate response:::::" + dataobj.toString())
                                // A "success" key marks a message-only reply. The message is kept
                                // in call_rate_records, while the cached rate list is set to null.
                                if (dataobj.has("success")) {
                                    val data = dataobj.getString("success")
                                    var call_model = RateList()
                                    call_model.setSuccess(data)
                                    call_rate_records.add(call_model)
                                    gc!!.set_call_rate_list(ctx, null)
                                } else {
                                    // Each object value must contain the image path and a nested
                                    // fixed-rate object. getString throws on a missing field,
                                    // which ends parsing without a cache update and without
                                    // calling the handler.
                                    val t: Iterator<String> = dataobj.keys()
                                    while (t.hasNext()) {
                                        val key: String = t.next()
                                        if (dataobj.get(key) is JSONObject) {
                                            val dobj = JSONObject(dataobj.get(key).toString())
                                            img_path = dobj.getString(api_req_param.CALL_RATE_IMG)
                                            val datobj = dobj.getJSONObject(api_req_param.CALL_RATE_FIXED)

                                            country_name = datobj.getString(api_req_param.CALL_RATE_COUNTRY)
                                            connect_cost = datobj.getString(api_req_param.CALL_RATE_CONNECT_COST)
                                            currency_1 = datobj.getString(api_req_param.CALL_RATE_CURRENCY_1)
                                            cost = datobj.getString(api_req_param.CALL_RATE_COST)
                                            currency_2 = datobj.getString(api_req_param.CALL_RATE_CURRENCY_2)

                                            // The fields are non-null here because getString
                                            // either returns a String or throws. The shared fields
                                            // are overwritten for each country, so after the loop
                                            // they hold the last entry.
                                            rate_list = RateList(country_name!!, connect_cost!!, currency_1!!, cost!!, currency_2!!, img_path!!)
                                            call_rate_records.add(rate_list)

                                        }
                                    }
                                    // The full list is cached only after every entry parses.
                                    gc!!.set_call_rate_list(ctx, call_rate_records)
                                }
                            }

                            completionHandler(response)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            System.out.println("Call Rate List error::::::" + e.toString())
                        }
                    }

                }, Response.ErrorListener { completionHandler(null) }) {}
        // Sent once with no retries, like the stripe request.
        jsonObjectRequest1.retryPolicy = DefaultRetryPolicy(0, -1, 1.0f)
        // CrashApplicationClass.getInstance() is dereferenced with !! here, so a missing instance
        // throws instead of dropping the request.
        CrashApplicationClass.getInstance()!!.addToRequestQueue(jsonObjectRequest1, TAG)

    }

    /**
     * An open drawer is closed first. Otherwise, at the root of the back stack, homefragment may
     * consume the press; if it does not, two presses within 2000 ms leave for the home screen. Any
     * exception is logged instead of crashing.
     */
    override fun onBackPressed() {
        try {
            if (drawerLayout!!.isDrawerOpen(GravityCompat.START)) {
                drawerLayout!!.closeDrawers()

            } else {
                // Entry 1 is the Home_tab committed in onCreate; each drawer screen adds one more.
                if (supportFragmentManager.backStackEntryCount <= 1) {
                    // Returning here keeps the press inside Home_tab when its own onBackPressed
                    // reports that it handled the press.
                    if (homefragment?.onBackPressed() == true) {
                        return
                    }
                    // A second back press within two seconds leaves to the home screen
                    if (homefragment == null) {
                        // Second press inside the window: an ACTION_MAIN intent in the HOME
                        // category brings up the launcher, and the activity itself is not
                        // finished.
                        if (doubleBackToExitPressedOnce) {
                            val homeIntent = Intent(Intent.ACTION_MAIN)
                            homeIntent.addCategory(Intent.CATEGORY_HOME)
                            homeIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(homeIntent)
                            return
                        }

                        // First press: the flag is set and a hint is shown, and a main-thread
                        // Handler clears the flag after 2000 ms. Example: presses at 0 ms and 1500
                        // ms exit, while presses at 0 ms and 2500 ms only show the hint twice.
                        this.doubleBackToExitPressedOnce = true
                        val handler = Handler()
                        Toast.makeText(this, resources.getString(R.string.exitmesage), Toast.LENGTH_SHORT).show()
                        handler.postDelayed(object : Runnable {
                            override fun run() {
                                doubleBackToExitPressedOnce = false
                            }
                        }, 2000)

                    } else {
                        if (doubleBackToExitPressedOnce) {
                            val homeIntent = Intent(Intent.ACTION_MAIN)
                            homeIntent.addCategory(Intent.CATEGORY_HOME)
                            homeIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(homeIntent)
                            return
                        }

                        this.doubleBackToExitPressedOnce = true
                        val handler = Handler()
                        Toast.makeText(this, "Please click again to exit", Toast.LENGTH_SHORT).show()
                        handler.postDelayed(object : Runnable {
                            override fun run() {
                                doubleBackToExitPressedOnce = false
                            }
                        }, 2000)
                    }

                } else {
                    // A drawer screen is on top: pop it, and show Home's titles once Home is back.
                    super.onBackPressed()
                    if (supportFragmentManager.backStackEntryCount == 1) {
                        toolbar!!.title = getString(R.string.nav_home)
                        tv!!.text = getString(R.string.app_name)
                        mNavigationView.setCheckedItem(R.id.nav_home)
                    }
                }
            }
        } catch (e: Exception) {
            Log.d(TAG, "Backpress ${e.message}")
        }

    }

    /**
     * The server's message is used as the dialog title. OK marks the user as logged out, sets
     * has_been_quit and calls disconnect(true), which goes to Login without contacting the server.
     */
    fun showAlertDialog(title: String?, ctx: Context) {
        val alertDialog = AlertDialog.Builder(ctx).create()
        alertDialog.setTitle(title)
        alertDialog.setButton("OK", object : DialogInterface.OnClickListener {
            override fun onClick(dialogInterface: DialogInterface, i: Int) {
                prefProviderWrapper = PreferencesProviderWrapper(ctx)
                pref = PrefManager(ctx)
                pref!!.setLoggedIn(false)
                prefProviderWrapper!!.setPreferenceBooleanValue("has_been_quit", true)
                this@MainActivity.disconnect(true, ctx)
            }
        })
        alertDialog.show()
    }

    /**
     * Confirms logout in a dialog. Confirming sends jParams to postLogout when a network is
     * available and otherwise shows a short notice; cancel only hides the dialog.
     */
    fun showLogoutDialog(ctx: Context, jParams: JSONObject) {
        val dialog = AwesomeSuccessDialog(ctx)
        dialog.setTitle("")
        dialog.setMessage(R.string.logoutmessage)
        dialog.setColoredCircle(R.color.recordingandcodec)
        dialog.setDialogIconAndColor(R.drawable.userdefault, R.color.black)
        dialog.setCancelable(true)
        dialog.setPositiveButtonText(ctx.getString(R.string.logout))
        dialog.setPositiveButtonbackgroundColor(R.color.recordingandcodec)
        dialog.setPositiveButtonTextColor(R.color.white)
        dialog.setNegativeButtonText(ctx.getString(R.string.cancel))
        dialog.setNegativeButtonbackgroundColor(R.color.recordingandcodec)
        dialog.setNegativeButtonTextColor(R.color.white)
        dialog.setPositiveButtonClick(Closure {
            gc = GlobalClass.getInstance()
            if (gc!!.isNetworkAvailable(ctx)) {
                postLogout(jParams, ctx) { }
            } else {
                Toast.makeText(getApplicationContext(), resources.getString(R.string.network_not_available), Toast.LENGTH_SHORT).show()
            }
        })
        dialog.setNegativeButtonClick(Closure { dialog.hide() }).show()
    }

    /**
     * Builds a custom snackbar for the SIP connection state. It broadcasts online_status, which
     * m_broadcast_data uses to repaint the header, and shows the bar only when the state text
     * changes. ctx1 must be an Activity, because the content view is looked up through a cast.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    fun showSnackbar(ctx1: Context, message: Int, action: Int, clickListener: View.OnClickListener?) {
        val parentLayout = (ctx1 as Activity).findViewById<View>(android.R.id.content)
        // The default text view is hidden and the inflated my_snackbar layout is inserted at child
        // index 0, so only the custom image and message show.
        val snackbar = Snackbar.make(parentLayout, "", Snackbar.LENGTH_SHORT)
        val snackbarLayout = snackbar.view as Snackbar.SnackbarLayout
        val bottomTextView = snackbarLayout.findViewById(R.id.snackbar_text) as TextView
        bottomTextView.visibility = View.INVISIBLE
        val snackView = LayoutInflater.from(ctx1).inflate(R.layout.my_snackbar, null)
        val snackbarImageView = snackView.findViewById(R.id.snackbar_image) as ImageView
        val snackbarMessageView = snackView.findViewById(R.id.snackbar_message) as TextView
        snackbarMessageView.setText(message)
        snackbarMessageView.setTextColor(Color.WHITE)
        var new_status = ""
        // The close action picks the red disconnected look with online_flag false. Any other
        // action id picks the green connected look with online_flag true.
        if (action == R.string.close) {
            snackbarLayout.setBackgroundColor(ctx1.resources.getColor(R.color.red_500))
            snackbarImageView.setImageResource(R.drawable.snackbar_close)
            online_flag = false
            new_status = "Disconnect"

        } else {
            snackbarLayout.setBackgroundColor(ctx1.resources.getColor(R.color.colorgreensip))
            snackbarImageView.setImageResource(R.drawable.snackbar_success)
            online_flag = true
            new_status = "Connected"
        }
        // The broadcast is sent on every call, even when the snackbar is suppressed, so the header
        // and stored flag always follow the latest state.
        var update_status_intent = Intent("com.midetor.midetorApp.intent.online_status")
        update_status_intent.putExtra("online_status", online_flag)
        ctx1.sendBroadcast(update_status_intent)
        snackbarLayout.addView(snackView, 0)
        if (lastSipStatus == null && lastSipStatus.isEmpty()) {
            snackbar.show()
        } else {
            // Example: Connected, then Connected, then Disconnect shows two snackbars, because the
            // second call matches lastSipStatus and is not shown.
            if (lastSipStatus != new_status) {
                snackbar.show()
                lastSipStatus = new_status
            }
        }

        // Tapping the status image dismisses the snackbar before its short duration ends.
        snackbarImageView.setOnClickListener(View.OnClickListener { snackbar.dismiss() })

    }

}
