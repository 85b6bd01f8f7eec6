/*
 * Runs a screen where the user earns coins in three ways: a rewarded video, a tap that shows an
 * interstitial ad, or a prize wheel. It also shows coin and account balances fetched from the
 * server. onCreate wires the views, ads and click handlers and starts the first server calls;
 * onResume rebuilds both interstitials with their listeners, refreshes the coin count and restarts
 * the SIP service according to GlobalClass's account status. The video and tap buttons each keep
 * an hourly window in PrefManager, made of a start time and a click counter capped at 12. The
 * wheel alternates hour-long phases of random and forced outcomes through coffeeFlag, wheelFlag
 * and coffeeTime. The five server calls each POST a JSON body carrying the stored id and token.
 */
package com.midetor.midetorApp.ui.view.kotlin.payment

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaPlayer
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.midetor.midetorApp.CrashApplicationClass
import com.midetor.midetorApp.R
import com.midetor.midetorApp.api.GlobalClass
import com.midetor.midetorApp.helper.PrefManager
import com.midetor.midetorApp.ui.view.java.dialpad.Dialpad_tab
import com.midetor.midetorApp.ui.view.java.model.Boast
import com.midetor.midetorApp.ui.view.java.option.CollectDaily
import com.midetor.midetorApp.ui.view.kotlin.model.APIReqParam
import com.midetor.midetorApp.ui.view.kotlin.model.DatabaseModel
import com.midetor.midetorApp.ui.view.kotlin.model.URLCollection
import com.midetor.midetorApp.utils.CustomDistribution
import com.midetor.midetorApp.utils.PreferencesProviderWrapper
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyLog
import com.android.volley.toolbox.JsonObjectRequest
import com.crashlytics.android.Crashlytics
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.doubleclick.PublisherAdView
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener

import io.fabric.sdk.android.Fabric

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Random

import org.json.JSONException
import org.json.JSONObject

/**
 * Keeps all screen state in fields shared between the click handlers, the ad listeners and the
 * Volley callbacks; the window fields below mirror values that are also persisted in PrefManager,
 * so a restarted activity resumes a window from the stored strings.
 */
class EarnFreeCredit : AppCompatActivity() {
    /**
     * Assigned in onCreate before any other use; touching it earlier throws because it is
     * lateinit.
     */
    lateinit var ctx: Context
    private var btnbalance: LinearLayout? = null
    private var collect5to10: LinearLayout? = null
    private var btnTaptogetCoin: Button? = null
    private var btncheck: Button? = null
    private var tvbalance: TextView? = null
    private var tvgoogleCredit: TextView? = null
    private var btncoin1: TextView? = null
    /**
     * Filled from the "id" entry of the stored sign-up credentials and sent in every server
     * request body.
     */
    private var vId: String? = null
    /**
     * Filled from the "token" entry of the stored sign-up credentials and sent alongside vId.
     */
    private var vToken: String? = null
    private var gc: GlobalClass? = null
    private lateinit var signUpCredential: HashMap<String, String>
    private var vDeviceID: String? = null
    /**
     * The wheel image that actionRoulette rotates; re-found in onResume.
     */
    lateinit var spiner: ImageView
    var mAdView: AdView? = null
    /**
     * Rewarded video used by the watch-video button; its listener is set in onCreate and a new
     * load is requested in both onCreate and onResume.
     */
    var mRewardedVideoAd: RewardedVideoAd? = null
    private lateinit var apiReqParams: APIReqParam
    private var pref: PrefManager? = null

    /**
     * Filled only by getCreditConis from the "video_coins" field of a 200 response, then sent by
     * addClick when a rewarded video closes after a reward.
     */
    private var videoCoin: String? = null
    /**
     * Limits the offline "SipDisconnecting" toast in onResume to once; online account states set
     * it back to 0.
     */
    var count = 0
    private var toolbar: Toolbar? = null
    internal lateinit var tool: Toolbar
    internal lateinit var tv: TextView
    private var username: String? = null
    private var database: DatabaseModel? = null
    private var prefProviderWrapper: PreferencesProviderWrapper? = null
    /**
     * True only between a rewarded video's onRewarded and the next ad opening, so it decides
     * whether closing a video credits coins.
     */
    internal var flagDelete: Boolean = false
    lateinit var go: ImageView

    //Sound Play
    var mp: MediaPlayer? = null

    val TAG = EarnFreeCredit::class.java.simpleName
    /**
     * Menu item id used for the "Delete All" entry added in onCreateOptionsMenu.
     */
    val DELETE_ALL_MENU = 3

    val intArray = intArrayOf(1, 2, 3, 4, 5, 6, 7, 8)
    /**
     * Spin guard: true when no wheel animation is running; onAnimationStart sets it false and
     * onAnimationEnd sets it back, so actionRoulette ignores calls mid-spin.
     */
    var i = true

    val j = 0

    lateinit var watchvideo: Button

    private val REQUEST_CODE_VIDEO = 1
    private val REQUEST_CODE_AD = 2
    lateinit var displayamount: String
    var interstitialAd: InterstitialAd? = null
    var click: Int = 0
    val rechargeArray: String? = null
    /**
     * Prize amount chosen by the wheel's landing section, kept as a string such as "15".
     */
    var insertCoin: String? = null
    /**
     * Set true in onResume before restarting the SIP service and reset to false inside the start
     * thread.
     */
    internal var isconnecting = false
    /**
     * Start of the current video window as a date() string; when null, the stored dateEarn is used
     * instead.
     */
    var datetime: String? = null
    /**
     * Start of the current tap-ad window, handled the same way as datetime but with the
     * Ad-suffixed preferences.
     */
    var datetimeAd: String? = null
    /**
     * Start of the current wheel phase, read back from coffeeTime when null.
     */
    var datetimeForWheel: String? = null
    /**
     * Minutes since the video window started, as returned by difference.
     */
    var diff: Long = 0
    var diffAd: Long = 0
    /**
     * In-memory copy of the video counter; only used as the base when no counter is stored yet.
     */
    var clickCounter = 0
    var clickCounterAd = 0
    internal var isClickable = true
    internal var isClickableAd = true
    /**
     * Last value computed by difference, which counts whole minutes, not hours.
     */
    var elapsedHours: Long = 0
    /**
     * Second interstitial, created and given a TapAdListener in onResume.
     */
    var interstitialAd_tap: InterstitialAd? = null
    internal var initTap = false
    internal var initAd = false
    internal var initVideo = false
    /**
     * Marks which action the next ad belongs to: "tap" from the tap button, "wheel" after a spin;
     * addClick's 200 response clears it to an empty string.
     */
    internal var callApiFlag: String? = ""
    /**
     * Minutes since the wheel phase started; compared with 60 to switch phases.
     */
    var diff_wheel: Long = 0

    /**
     * The order matters: ctx is set first, and the credentials are read before postBalance and
     * getCreditConis run, because both put vId and vToken into their request bodies.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fabric.with(applicationContext, Crashlytics())
        setContentView(R.layout.activity_earn_free)
        ctx = this

        //Video Ad
        val watchvideo = findViewById<View>(R.id.btnvideo) as Button
        btncoin1 = findViewById<View>(R.id.btncoin1) as TextView
        tvgoogleCredit = findViewById(R.id.btnbalance1)

        tvbalance = findViewById(R.id.tvbalance)
        btnTaptogetCoin = findViewById(R.id.btngetcoin)
        btnbalance = findViewById(R.id.available_sec_rl)

        collect5to10 = findViewById(R.id.collect5to10)

        btncheck = findViewById(R.id.btncheck)
        btncoin1!!.visibility = View.VISIBLE

        spiner = findViewById(R.id.spin)
        go = findViewById(R.id.go)
        apiReqParams = APIReqParam()
        // Shared helper used for network checks, the cached coin count and server error messages.
        gc = GlobalClass.getInstance()
        // Admob AdView initilize
        mAdView = findViewById(R.id.admob_adview)
        // Banner request; its listener is attached further down, after loading has already
        // started.
        val adRequest = AdRequest.Builder().build();
        mAdView!!.loadAd(adRequest);
        //Dfp Adview Object with ad listener
        val customAdSize = AdSize(250, 250)
        val adView = PublisherAdView(ctx)
        adView.setAdSizes(customAdSize)
        adView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(arg0: View) {
                Toast.makeText(ctx!!,resources.getString(R.string.err_network), Toast.LENGTH_SHORT).show()

            }
        })
        //////////////////// Appbar creation
        tool = findViewById(R.id.toolbar)
        tv = findViewById(R.id.toolbar_text)
        setSupportActionBar(tool)
        tv.setText(R.string.hint_earn)
        tv.setTextColor(resources.getColor(R.color.recordingandcodec))
        MobileAds.initialize(ctx, this@EarnFreeCredit.getString(R.string.admob_app_id))
        // Use an Interstitial Add Object and assign the Add Unit ID.
        interstitialAd = InterstitialAd(ctx)
        interstitialAd!!.adUnitId = this@EarnFreeCredit.getString(R.string.live_admob_interstitial);
        // Create Ad Request.
        val request: AdRequest = AdRequest.Builder().build()

        // Load Ad.

        interstitialAd!!.loadAd(request);


        tool.setNavigationIcon(resources.getDrawable(R.drawable.backarrow))
        tool.setNavigationOnClickListener(object : View.OnClickListener {

            override fun onClick(it: View) {
                onBackPressed()
            }


        })
        // Shows the coin count cached in GlobalClass at once; getCloseAdd later overwrites the
        // label with the server's value.
        val rechargeArray = gc!!.getCoins(ctx)
        collect5to10!!.setOnClickListener { }

        btncoin1!!.text = rechargeArray

        println("displayamount$rechargeArray")

        mAdView!!.setAdListener(object : AdListener() {
            override fun onAdLoaded() {

                // Code to be executed when an ad finishes loading.
            }

            override fun onAdFailedToLoad(errorCode: Int) {

                // Code to be executed when an ad request fails.
            }

            // Any ad opening clears the reward flag, so a reward counts only if it follows the
            // latest opening.
            override fun onAdOpened() {
                flagDelete = false
                // Code to be executed when the ad is displayed.
            }

            override fun onAdLeftApplication() {
                // Code to be executed when the user has left the app.
            }

            // Closing the banner's opened ad clears initAd, which blocks the tap and wheel
            // buttons, and re-fetches the coin count.
            override fun onAdClosed() {
                initAd = false
                getCloseAdd { }
            }
        })


        prefProviderWrapper = PreferencesProviderWrapper(ctx)
        pref = PrefManager(ctx)


        // The credential map must hold "id", "number", "token" and "device_id"; a missing key
        // leaves the matching field null.
        signUpCredential = pref!!.signUpCredential

        vId = signUpCredential["id"]
        username = signUpCredential["number"]
        vToken = signUpCredential["token"]
        vDeviceID = signUpCredential["device_id"]

        postBalance { }

        //API CAll
        getCreditConis { }
        MobileAds.initialize(ctx, this@EarnFreeCredit.getString(R.string.admob_app_id))
        // The rewarded video is loaded here so initVideo can turn true before the first click.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(ctx)
        mRewardedVideoAd!!.loadAd(this@EarnFreeCredit.getString(R.string.live_admob_reward_video), AdRequest.Builder().build());
        watchvideo.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // initVideo is set true only by onRewardedVideoAdLoaded and false again on close,
                // so each video needs a fresh load before the button shows it.
                if (initVideo) {
                    println("ClickCounter 1 Video:")

                    if (gc!!.isNetworkAvailable(this@EarnFreeCredit.ctx!!)) {

                        // A missing or "false" dateFlag starts a new hourly window: the current
                        // time is stored in dateEarn and the flag becomes "true".
                        if (pref!!.dateFlag != null) {
                            if (pref!!.dateFlag.equals("false")) {
                                datetime = date()
                                pref!!.dateFlag = "true"
                                pref!!.dateEarn = date()
                                datetime = pref!!.dateEarn
                                isClickable = false
                            }
                        } else {
                            datetime = date()
                            pref!!.dateFlag = "true"
                            pref!!.dateEarn = date()
                            datetime = pref!!.dateEarn
                            isClickable = false
                        }

                        // The start time cached in this activity wins; otherwise an open window
                        // ("true" flag) is resumed from the stored dateEarn, which covers a
                        // restarted activity.
                        if (datetime != null) {
                            diff = difference(datetime!!)
                        } else {
                            if (pref!!.dateFlag.equals("true")) {
                                datetime = pref!!.dateEarn
                                diff = difference(datetime!!)
                            }

                        }


                        // difference returns minutes, so a window older than 60 minutes resets the
                        // counter to "0" and sets the flag to "false". The next click after that
                        // starts a fresh window; for example, 61 minutes lets this click count as
                        // 1.
                        if (diff.toInt() > 60) {
                            pref!!.dateFlag = "false"
                            clickCounter = 0
                            pref!!.clickCounter = clickCounter.toString()
                        }

                        // Stored counts 0 to 11 still allow a video, so a window allows 12 views;
                        // at "12" the toast appears until the window expires. With no stored
                        // counter, the in-memory clickCounter plus one is saved instead.
                        val counter = pref!!.clickCounter
                        if (counter == null) {
                            println("ClickCounter 2 Video:$counter")
                            clickCounter += 1
                            pref!!.clickCounter = clickCounter.toString()
                            mRewardedVideoAd!!.show();
                        } else {
                            if (Integer.parseInt(counter) < 12) {
                                clickCounter = Integer.parseInt(counter) + 1
                                pref!!.clickCounter = clickCounter.toString()
                                mRewardedVideoAd!!.show();
                            } else {
                                Toast.makeText(applicationContext, "Please try after 1 hour", Toast.LENGTH_SHORT).show()
                            }
                        }

                    } else {
                        Boast.makeText(applicationContext, resources.getString(R.string.err_network), Toast.LENGTH_SHORT).show()
                    }
                } else {
                    // Shown while no rewarded video is loaded (initVideo false).
                    val alertDialog = AlertDialog.Builder(this@EarnFreeCredit).create()
                    alertDialog.setTitle("Video is been not ready yet")
                    alertDialog.setMessage("Please wait for a while...")
                    alertDialog.setButton("OK", DialogInterface.OnClickListener { dialog, which -> alertDialog.dismiss() });
                    alertDialog.show();

                }
            }


        })

        // Same hourly window and 12-click cap as the video button, but kept in dateFlagAd, dateAd
        // and clickCounterAd; initAd must be true before anything is shown.
        btnTaptogetCoin!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                if (initAd) {
                    println("ClickCounter:$count")

                    if (gc!!.isNetworkAvailable(this@EarnFreeCredit.ctx!!)) {
                        if (pref!!.dateFlagAd != null) {
                            if (pref!!.dateFlagAd.equals("false")) {
                                datetimeAd = date()
                                pref!!.dateFlagAd = "true"
                                pref!!.dateAd = date()
                                datetimeAd = pref!!.dateAd
                                isClickableAd = false
                            }
                        } else {
                            datetimeAd = date()
                            pref!!.dateFlagAd = "true"
                            pref!!.dateAd = date()
                            datetimeAd = pref!!.dateEarn
                            isClickableAd = false
                        }

                        if (datetimeAd != null) {
                            diffAd = difference(datetimeAd!!)
                        } else
                            if (pref!!.dateFlagAd.equals("true")) {
                                datetimeAd = pref!!.dateAd
                                diffAd = difference(datetimeAd!!)
                            }

                        if (diffAd.toInt() > 60) {
                            pref!!.dateFlagAd = "false"
                            clickCounterAd = 0
                            pref!!.clickCounterAd = clickCounterAd.toString()
                        }

                        val counterAd = pref!!.clickCounterAd
                        // With no stored counter this click shows interstitialAd_tap
                        // (TapAdListener); once a counter exists, clicks show interstitialAd
                        // (RouletteAdListener). In both cases callApiFlag is set to "tap" first.
                        if (counterAd == null) {
                            println("ClickCounter 1 Ad:$counterAd")
                            clickCounterAd += 1
                            pref!!.clickCounterAd = clickCounterAd.toString()

                            callApiFlag = "tap";
                            interstitialAd_tap!!.show()

                        } else {
                            println("ClickCounter 2 Ad:$counterAd")
                            if (Integer.parseInt(counterAd) < 12) {
                                clickCounterAd = Integer.parseInt(counterAd) + 1
                                pref!!.clickCounterAd = clickCounterAd.toString()
                                callApiFlag = "tap"
                                interstitialAd!!.show()
                            } else {
                                Toast.makeText(applicationContext, "Please try after 1 hour", Toast.LENGTH_SHORT).show()
                            }
                        }
                    } else {
                        Boast.makeText(applicationContext, resources.getString(R.string.err_network), Toast.LENGTH_SHORT).show()
                    }
                } else {
                    val alertDialog = AlertDialog.Builder(this@EarnFreeCredit).create()
                    alertDialog.setTitle("Advertise is been not ready yet")
                    alertDialog.setMessage("Please wait for a while...")
                    alertDialog.setButton("OK", DialogInterface.OnClickListener { dialog, which -> alertDialog.dismiss() });
                    alertDialog.show();

                }

            }


        })

        // Tapping the balance area converts coins into balance through refilCoins, which then
        // refreshes the balance itself.
        btnbalance!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                if (gc!!.isNetworkAvailable(this@EarnFreeCredit.ctx!!)) {
                    refilCoins { }
                } else {
                    Boast.makeText(applicationContext, resources.getString(R.string.err_network), Toast.LENGTH_SHORT).show()
                }

            }

        })
        // Registered here and unregistered in onDestroy; the two calls must stay paired or the
        // activity leaks the receiver or fails on unregister.
        val filter = IntentFilter("com.midetor.midetorApp.sipconnectionbroadcast")
        registerReceiver(msipReceiver, filter)

        mRewardedVideoAd!!.setRewardedVideoAdListener(object : RewardedVideoAdListener {
            // The user earned the reward; the flag is checked when the video closes, and the coin
            // count is refreshed at once.
            override fun onRewarded(rewardItem: RewardItem) {
                println("On video::: onRewarded");
                flagDelete = true;

                getCloseAdd { }

            }


            override fun onRewardedVideoAdLoaded() {
                initVideo = true
            }

            // Opening resets the flag, so a video closed before onRewarded credits nothing.
            override fun onRewardedVideoAdOpened() {
                flagDelete = false
                println("On video::: onRewardedVideoAdOpened");
            }

            override fun onRewardedVideoStarted() {

            }

            // Closing always clears initVideo. Only a rewarded session posts videoCoin under
            // category "video", and its completion handler then re-fetches the coin count, so the
            // label updates after the server has added the coins.
            override fun onRewardedVideoAdClosed() {
                println("On video::: onRewardedVideoAdClosed");
                initVideo = false

                if (flagDelete) {
                    println("On video::: onRewardedVideoAdClosed::: 2");

                    addClick(videoCoin!!, "video") { getCloseAdd { } }
                } else {
                    println("On video::: onRewardedVideoAdClosed::: 1");
                }
            }

            override fun onRewardedVideoAdLeftApplication() {

            }

            override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {
                println("Adv Rewarded video failed:$errorCode")

            }

        })

        // Opens CollectDaily and finishes this activity; the database and preference values read
        // here are not passed along.
        btncheck!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                database = DatabaseModel(ctx)
                database!!.getDate()
                val date = database!!.getTime()
                val username = database!!.username
                val sharedpreferencesUser = pref!!.keyLoginUser
                val sharedpreferencesDate = pref!!.date
                val main = Intent(ctx, CollectDaily::class.java)

                startActivity(main)
                finish()

            }

        })

        // Each spin releases the previous MediaPlayer and creates a new one, because the animation
        // listener starts and stops mp and a stopped player must be prepared again before
        // replaying.
        go.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                if (gc!!.isNetworkAvailable(this@EarnFreeCredit.ctx!!)) {

                    mp?.release();
                    mp = MediaPlayer.create(applicationContext, R.raw.spin_wheel);

                    // The wheel needs a loaded interstitial, since most landing sections show one
                    // when the spin ends.
                    if (initAd) {
                        actionRoulette();

                    } else {
                        val alertDialog = AlertDialog.Builder(this@EarnFreeCredit).create()
                        alertDialog.setTitle("Advertise is been not ready yet")
                        alertDialog.setMessage("Please wait for a while...")
                        alertDialog.setButton("OK", DialogInterface.OnClickListener { dialog, which -> alertDialog.dismiss() });
                        alertDialog.show();
                    }
                } else {
                    Boast.makeText(applicationContext, resources.getString(R.string.err_network), Toast.LENGTH_SHORT).show()
                }

            }


        })

    }


    /**
     * setPackage limits the implicit service intent to this app's own package; the extra matches
     * the one sent by startSipService.
     */
    fun stopSipService() {
        val serviceIntent = Intent("com.midetor.midetorApp.service.SipService")
        serviceIntent.setPackage(applicationContext.packageName)
        serviceIntent.putExtra("outgoing_activity", ComponentName(applicationContext, Dialpad_tab::class.java))
        stopService(serviceIntent)
    }

    /**
     * isconnected only affects logging; the service is always started on a separate "StartSip"
     * thread, so the caller returns before startService runs.
     */
    fun startSipService(isconnected: Boolean) {
        println("Start Sip Service")
        println("Is connecting ::$isconnected")
        println("Test : startSipService Sip conneecting...$isconnected")
        if (isconnected) {

            println("Start Sip Service if")


        }

        val t1 = object : Thread("StartSip") {
            override fun run() {
                try {
                    isconnecting = false
                    val serviceIntent = Intent("com.midetor.midetorApp.service.SipService")
                    serviceIntent.setPackage(applicationContext.packageName);
                    serviceIntent.putExtra("outgoing_activity", ComponentName(applicationContext, Dialpad_tab::class.java))
                    startService(serviceIntent)
                    // Runs on the same background thread right after startService, so first-run
                    // setup follows the start request.
                    postStartSipService()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
        t1.start()
    }

    /**
     * Handles first-run setup once the SIP service has been asked to start, keyed on the
     * "has_already_setup" preference.
     */
    private fun postStartSipService() {
        println("Post Start Sip Service")
        if (CustomDistribution.showFirstSettingScreen()) {
            // In this mode the fast-settings screen opens while setup is not done; the flag itself
            // is not set here, so it opens again on each start until something else sets it.
            if (!prefProviderWrapper!!.getPreferenceBooleanValue("has_already_setup", false)) {
                val prefsIntent = Intent("com.midetor.midetorApp.ui.action.PREFS_FAST")
                prefsIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // FLAG_ACTIVITY_NEW_TASK is set on the intent before launching it from the
                // background thread.
                startActivity(prefsIntent)
            }
        } else {
            var doFirstParams = false
            // Reads the flag before setting it, so defaults are reset only on the first start in
            // this mode.
            if (!prefProviderWrapper!!.getPreferenceBooleanValue("has_already_setup", false)) {
                doFirstParams = true
            }
            prefProviderWrapper!!.setPreferenceBooleanValue("has_already_setup", true)
            if (doFirstParams) {

                println("Post Start Sip Service elseif")
                prefProviderWrapper!!.resetAllDefaultValues()
            }
        }
    }

    /**
     * Only delegates; neither request code declared above is handled.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    //spin
    fun actionRoulette() {

        // Ignored while a spin is running (i false).
        if (i) {
            Log.e("animation:", "ddddddddddddddddddddddddddddddddd")

            // Snap the stop angle to the middle of a 45-degree section
            var randPosition = Random().nextInt(38) * 9
            // Multiples of 45 map to fixed points: 0 and 45 become 23, 90 becomes 69, 135 becomes
            // 114, and so on up to 315, which becomes 294.
            if (randPosition % 45 == 0) {
                randPosition = if (randPosition <= 45 && randPosition >= 0) {
                    23
                } else if (randPosition >= 46 && randPosition <= 90) {
                    69
                } else if (randPosition >= 91 && randPosition <= 135) {
                    114
                } else if (randPosition >= 136 && randPosition <= 180) {
                    159
                } else if (randPosition >= 181 && randPosition <= 225) {
                    204
                } else if (randPosition >= 226 && randPosition <= 270) {
                    249
                } else if (randPosition >= 271 && randPosition <= 315) {
                    294
                } else if (randPosition >= 316 && randPosition <= 360) {
                    339
                } else {
                    randPosition
                }
                println("EarnFreecredit::: If" + randPosition)
            } else {
                // Other angles move to 22 degrees past their section's start, truncated; for
                // example 99 (remainder 9) becomes 99 + 13.5 = 112.5, then 112, and 27 becomes
                // 22.5, then 22.
                randPosition = if (randPosition % 45 < 22.5) {
                    (randPosition + (22.5 - randPosition % 45)).toInt()

                } else if (randPosition % 45 > 22.5) {
                    (randPosition - (randPosition % 45 - 22.5)).toInt()

                } else {
                    randPosition
                }
                println("EarnFreecredit::: Else" + randPosition)

            }
            // Adds 5 to 8 full turns before the final angle.
            val randRotation = Random().nextInt(4) + 5
            // Each turn adds 500 ms and each final degree adds 1 ms; for example 6 turns to 112
            // degrees gives 3112 ms.
            var totalTime: Long = randRotation.toLong() * 500 + 1L * randPosition
            // Absolute rotation in degrees, for example 360 * 6 + 112 = 2272.
            var truePosition = 360 * randRotation + randPosition

            Log.e("ROULETTE_ACTION", "randPosition : $randPosition randRotation : $randRotation totalTime : $totalTime truePosition : ${360 * randRotation + randPosition}")

            println("EarnFreecredit::: Positions: Randpos: " + randPosition +
                    " randRotation :" + randRotation +
                    " truePosition : " + (360 * randRotation + randPosition))

            // The default animator has no duration yet; each branch below sets the duration or
            // replaces the animator.
            var animator = ObjectAnimator.ofFloat(spiner, "rotation", 0f, truePosition.toFloat())

            // coffeeFlag "false" means the random phase: random spins for 60 minutes, then a
            // switch to the forced phase.
            if (pref!!.coffeeFlag == "false") {

                // A missing or "false" wheelFlag starts the phase clock by storing the current
                // time in coffeeTime.
                if (pref!!.wheelFlag != null) {
                    if (pref!!.wheelFlag == "false") {
                        pref!!.coffeeTime = date()
                        pref!!.wheelFlag = "true"
                        datetimeForWheel = pref!!.coffeeTime
                    }
                } else {
                    pref!!.coffeeTime = date()
                    pref!!.wheelFlag = "true"
                    datetimeForWheel = pref!!.coffeeTime
                }

                if (datetimeForWheel != null) {
                    diff_wheel = difference(datetimeForWheel!!)
                } else
                    if (pref!!.wheelFlag.equals("true")) {
                        datetimeForWheel = pref!!.coffeeTime
                        diff_wheel = difference(datetimeForWheel!!)
                    }

                // Still inside the first hour of the random phase: the random target spins with a
                // decelerating ease.
                if (diff_wheel.toInt() < 60) {

                    animator.setDuration(totalTime)
                    animator.setInterpolator(DecelerateInterpolator())

                } else {
                    // The hour has passed, so the code switches to the forced phase. Clearing
                    // coffeeTime and setting wheelFlag to "false" makes the next spin start a new
                    // clock.
                    pref!!.coffeeFlag = "true"
                    pref!!.wheelFlag = "false"
                    pref!!.coffeeTime = ""
                    diff_wheel = 0

                    // Forced outcome: randPosition 22 falls in the 0 to 45 section, which gives
                    // the "have some rest" dialog; 2545 is 7 * 360 + 25 degrees.
                    randPosition = 22
                    truePosition = 2545
                    // This local totalTime hides the outer one, so the forced spin always lasts
                    // 3522 ms.
                    var totalTime = 3522
                    animator = ObjectAnimator.ofFloat(spiner, "rotation", 0f, truePosition.toFloat())
                    animator.setDuration(totalTime.toLong())
                    animator.setInterpolator(DecelerateInterpolator())

                }

            } else {

                // Any coffeeFlag other than "false", including null, is the forced phase; its
                // clock is kept the same way.
                if (pref!!.wheelFlag != null) {
                    if (pref!!.wheelFlag == "false") {
                        pref!!.coffeeTime = date()
                        pref!!.wheelFlag = "true"
                        datetimeForWheel = pref!!.coffeeTime
                    }
                } else {
                    pref!!.coffeeTime = date()
                    pref!!.wheelFlag = "true"
                    datetimeForWheel = pref!!.coffeeTime
                }

                if (datetimeForWheel != null) {
                    diff_wheel = difference(datetimeForWheel!!)
                } else
                    if (pref!!.wheelFlag.equals("true")) {
                        datetimeForWheel = pref!!.coffeeTime
                        diff_wheel = difference(datetimeForWheel!!)
                    }

                // Inside the forced hour every spin lands in the rest section.
                if (diff_wheel.toInt() < 60) {

                    randPosition = 22
                    truePosition = 2545
                    var totalTime = 3522
                    animator = ObjectAnimator.ofFloat(spiner, "rotation", 0f, truePosition.toFloat())
                    animator.setDuration(totalTime.toLong())
                    animator.setInterpolator(DecelerateInterpolator())

                } else {
                    // After the forced hour the random phase resumes, and this spin already uses
                    // the random angle and duration computed above.
                    pref!!.coffeeFlag = "false"
                    pref!!.wheelFlag = "false"
                    pref!!.coffeeTime = ""
                    diff_wheel = 0
                    animator = ObjectAnimator.ofFloat(spiner, "rotation", 0f, truePosition.toFloat())
                    animator.setDuration(totalTime)
                    animator.setInterpolator(DecelerateInterpolator())

                }

            }

            // The listener ties the sound and the spin guard to the animation's start and end and
            // hands out the prize.
            animator.addListener(object : Animator.AnimatorListener {

                override fun onAnimationRepeat(animator: Animator) {

                }

                // Re-enables spinning and stops the sound before the prize is chosen; callApiFlag
                // "wheel" marks the interstitial shown below as a wheel prize.
                override fun onAnimationEnd(animator: Animator) {

                    i = true
                    spiner.isEnabled = true
                    mp!!.stop();
                    callApiFlag = "wheel"
                    Log.e("Animation started:", "looooooook")
                    println("Random position:1:" + randPosition)
                    // The first section pays nothing and only shows a dialog; the snapped angles
                    // never equal a border value such as 45, so each spin matches exactly one
                    // section.
                    if (randPosition >= 0 && randPosition <= 45) {
                        try {
                            val alertDialog = AlertDialog.Builder(this@EarnFreeCredit).create()
                            alertDialog.setMessage("You played for a while, have some rest")
                            alertDialog.setButton("OK", DialogInterface.OnClickListener { dialog, which -> alertDialog.dismiss() });
                            alertDialog.show();
                            click = 1
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else if (randPosition >= 46 && randPosition <= 90) {

                        // Sections 2 to 8 each show the interstitial and record their prize: 15,
                        // 10, 5, 4, 3, 2 and 1 coins for rising angles; the click codes 2 to 7 are
                        // set in sections 2 to 7.
                        click = 2
                        interstitialAd!!.show()
                        insertCoin = "15"

                    } else if (randPosition >= 91 && randPosition <= 135) {

                        click = 3
                        interstitialAd!!.show()
                        insertCoin = "10"

                    } else if (randPosition >= 136 && randPosition <= 180) {

                        click = 4
                        interstitialAd!!.show()
                        insertCoin = "5"

                    } else if (randPosition >= 181 && randPosition <= 225) {

                        click = 5
                        interstitialAd!!.show()
                        insertCoin = "4"

                    } else if (randPosition >= 226 && randPosition <= 270) {

                        click = 6
                        interstitialAd!!.show()
                        insertCoin = "3"

                    } else if (randPosition >= 271 && randPosition <= 315) {
                        click = 7
                        interstitialAd!!.show()
                        insertCoin = "2"

                    } else if (randPosition >= 316 && randPosition <= 360) {
                        interstitialAd!!.show()
                        insertCoin = "1"

                    }

                }

                override fun onAnimationCancel(animator: Animator) {

                }

                // Sound starts with the rotation, and the image is disabled while the guard i is
                // false.
                override fun onAnimationStart(animator: Animator) {
                    mp!!.start();
                    spiner.isEnabled = false
                    Log.e("ROULETTE_ACTION INN", "randPosition : $randPosition randRotation : $randRotation totalTime : $totalTime truePosition : ${360 * randRotation + randPosition}")
                    i = false
                }
            })
            animator.start()
        }
    }

    /**
     * Returns the whole minutes between strdate (in date()'s format) and now, and also stores them
     * in elapsedHours. For example, a stored time 10 minutes 59 seconds ago gives 10.
     */
    fun difference(strdate: String): Long {
        val date = Date()
        // Formatting and re-parsing the current time drops milliseconds, so both times are
        // compared at whole seconds.
        val sdf = SimpleDateFormat("dd/MMM/yyyy HH:mm:ss")
        val currentDateandTime = sdf.format(date)

        var cuurentDate1: Date? = null
        var checkingDate: Date? = null
        try {
            cuurentDate1 = sdf.parse(currentDateandTime)
        } catch (e: ParseException) {
            e.printStackTrace()
        }


        val secondsInMilli: Long = 1000L
        val minutesInMilli = secondsInMilli * 60
        val hoursInMilli = minutesInMilli * 60
        val daysInMilli = hoursInMilli * 24

        val format = SimpleDateFormat("dd/MMM/yyyy HH:mm:ss")

        try {
            checkingDate = format.parse(strdate)
        } catch (e: ParseException) {
            e.printStackTrace()
            // A stored time that no longer parses (e.g. month names of another locale) counts as
            // long past, so the hourly window starts afresh.
            checkingDate = Date(0)
        }

        // Integer division by one minute truncates, so anything under 60 seconds counts as 0; an
        // unparsable strdate, such as the cleared coffeeTime, gives a very large value and ends
        // the window.
        val difference = cuurentDate1!!.time - checkingDate!!.time
        elapsedHours = difference / minutesInMilli

        return elapsedHours
    }

    /**
     * Produces the window start times stored in PrefManager, in the same pattern and default
     * locale that difference parses.
     */
    fun date(): String {
        val c = Calendar.getInstance().time
        println("Current time => $c")

        val df = SimpleDateFormat("dd/MMM/yyyy HH:mm:ss")
        val formattedDate = df.format(c)

        return formattedDate
    }

    /**
     * Credits coins on the server through account/add_coins with the user's id, token, amount and
     * category. Offline it shows a toast and the completionHandler is not called.
     */
    fun addClick(coins: String, cat: String, completionHandler: (JSONObject?) -> Unit) {

        if (gc!!.isNetworkAvailable(ctx!!)) {

            val cn = coins
            val path = "add_coins"
            val path1 = "account"
            val addparams = JSONObject()
            addparams.put(apiReqParams!!.ID, vId)
            addparams.put(apiReqParams!!.TOKEN, vToken)
            addparams.put(apiReqParams!!.COIN_Value, cn)
            addparams.put(apiReqParams!!.Category, cat)

            println("url_of_addcoins" + URLCollection.obj.BASE_URL + path1 + "/" + path)


            // The request carries the activity, the path parts, the body and the handler, plus the
            // listeners below; it is sent as a POST to BASE_URL + "account/add_coins".
            val jsonObjReq1 = AddClickRequest(this, path1, path, addparams, completionHandler, Request.Method.POST, URLCollection.obj.BASE_URL + path1 + "/" + path,
                    addparams, Response.Listener<JSONObject> { response ->
                Log.d(TAG, "/post Paypal request OK ! Response: $response")

                println("advertisement_response$response")
                try {

                    // Only a "200" response code shows the server's success text and clears
                    // callApiFlag.
                    if (response.getString(apiReqParams!!.RESPONSECODE) == "200") {
                        val success = response.getString(apiReqParams!!.SUCCESS)
                        Boast.makeText(ctx, success, Toast.LENGTH_LONG).show();
                        callApiFlag = "";

                    }

                } catch (e: JSONException) {
                    Log.d(TAG, "Add JsonError " + e.message)
                }
                // Runs after any parsed response, including non-200 codes and JSON errors, so
                // callers chained on this handler always continue on a reply.
                completionHandler.invoke(response)
            }, Response.ErrorListener { error ->
                VolleyLog.e(TAG, "/post Add request fail ! Error: " + error.message)

                // Server errors with a body: a 401 message is extracted but not shown, while other
                // codes show the extracted "error" message when there is one.
                val networkResponse = error.networkResponse
                if (networkResponse != null && networkResponse.data != null) {
                    val statusCode = networkResponse.statusCode
                    println("Error:::addClick " + networkResponse)
                    if (networkResponse.statusCode == 401) {
                        // HTTP Status Code: 401 Unauthorized
                        // Obtain error message(s)
                        val responseBody = networkResponse.data
                        val body = String(responseBody!!)
                        gc!!.trimMessage(body, "error")
                    } else {
                        // Response Body
                        val responseBody = networkResponse.data
                        val body = String(responseBody!!)
                        val json = gc!!.trimMessage(body, "error")
                        if (json != null) {
                            gc!!.displayMessage(ctx!!, json)
                        }

                    }
                }

                // A failed request reports null, so the handler runs exactly once whenever the
                // request is queued.
                completionHandler.invoke(null)
            })


            // Adding request to request queue
            CrashApplicationClass.getInstance()?.addToRequestQueue(jsonObjReq1, TAG);


        } else {
            Boast.makeText(applicationContext, resources.getString(R.string.err_network), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Fetches the current coin count from account/get_coins, stores it in GlobalClass and shows it
     * on btncoin1; it is called after ads close or reward and on each resume.
     */
    fun getCloseAdd(completionHandler: (JSONObject?) -> Unit) {


        if (gc!!.isNetworkAvailable(ctx!!)) {

            val path = "get_coins"
            val path1 = "account"

            val addparams = JSONObject()
            addparams.put(apiReqParams!!.ID, vId)
            addparams.put(apiReqParams!!.TOKEN, vToken)

            println("url_of_addcoins" + URLCollection.obj.BASE_URL + path1 + "/" + path)

            val jsonObjReq1 = CloseAddRequest(this, path1, path, addparams, completionHandler, Request.Method.POST, URLCollection.obj.BASE_URL + path1 + "/" + path,
                    addparams, Response.Listener<JSONObject> { response ->
                Log.d(CrashApplicationClass.TAG, "/post Paypal request OK ! Response: $response")


                println("advertisement_response$response")
                try {

                    val responsecode = response.getString(apiReqParams!!.RESPONSECODE)
                    // The coin value is read before the code is checked, so a reply without it
                    // ends in the JSON catch and the label keeps its old text.
                    val coin_value_closeadd = response.getString(apiReqParams!!.COIN_Value)
                    if (responsecode == "200") {

                        println("coin_value_closeadd$coin_value_closeadd")


                        // The value is stored first and the label shows what GlobalClass returns,
                        // keeping the cache and the screen in step.
                        gc!!.setCoins(ctx, coin_value_closeadd.toString())

                        gc!!.getCoins(ctx)
                        val rechargeArray = gc!!.getCoins(ctx)

                        println("coin_value_closeadd$rechargeArray")
                        btncoin1!!.text = rechargeArray
                    }

                } catch (e: JSONException) {
                    Log.d(CrashApplicationClass.TAG, "Add JsonError " + e.message)
                }
                completionHandler.invoke(response)
            }, Response.ErrorListener { error ->
                VolleyLog.e(CrashApplicationClass.TAG, "/post Add request fail ! Error: " + error.message)

                val networkResponse = error.networkResponse
                if (networkResponse != null && networkResponse.data != null) {
                    val statusCode = networkResponse.statusCode
                    println("Error:::getCloseAdd: " + networkResponse)
                    if (networkResponse.statusCode == 401) {
                        // HTTP Status Code: 401 Unauthorized
                        // Obtain error message(s)
                        val responseBody = networkResponse.data
                        val body = String(responseBody!!)
                        gc!!.trimMessage(body, "error")
                    } else {
                        // Response Body
                        val responseBody = networkResponse.data
                        val body = String(responseBody!!)
                        val json = gc!!.trimMessage(body, "error")
                        if (json != null) {
                            gc!!.displayMessage(ctx!!, json)
                        }

                    }
                }

                completionHandler.invoke(null)
            })


            // Adding request to request queue
            CrashApplicationClass.getInstance()?.addToRequestQueue(jsonObjReq1, CrashApplicationClass.TAG);


        } else {
            Boast.makeText(applicationContext, resources.getString(R.string.err_network), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Loads the coin settings from the "bgclass" endpoint with action "addapi": the video reward
     * amount and the coins-to-USD rate label.
     */
    fun getCreditConis(completionHandler: (JSONObject?) -> Unit) {


        if (gc!!.isNetworkAvailable(ctx!!)) {
            val path = "bgclass"
            val addparams = JSONObject()
            addparams.put(apiReqParams!!.ID, vId)
            addparams.put(apiReqParams!!.TOKEN, vToken)
            addparams.put(apiReqParams!!.ACTION, "addapi")


            println("url_of_addcoins" + URLCollection.obj.BASE_URL + path)

            val jsonObjReq1 = CreditCoinsRequest(this, path, addparams, completionHandler, Request.Method.POST, URLCollection.obj.BASE_URL + path,
                    addparams, Response.Listener<JSONObject> { response ->
                Log.d(CrashApplicationClass.TAG, "/post Paypal request OK ! Response: $response")

                println("CreditConis_response$response")
                try {

                    if (response.getString(apiReqParams!!.RESPONSECODE) == "200") {

                        val google_add_credit = response.getString("google_add_credit")
                        val CONST_COINS = response.getString("CONST_COINS")
                        videoCoin = response.getString("video_coins")
                        // For example, CONST_COINS "100" and google_add_credit "0.10" show "100
                        // Coins = USD $0.10".
                        tvgoogleCredit!!.text = CONST_COINS + " Coins = USD $" + google_add_credit
                        println("tvgoogleCredit:" + tvgoogleCredit!!.text.toString())

                    }

                } catch (e: JSONException) {
                    Log.d(CrashApplicationClass.TAG, "Add JsonError " + e.message)
                }
                completionHandler.invoke(response)
            }, Response.ErrorListener { error ->
                VolleyLog.e(CrashApplicationClass.TAG, "/post Add request fail ! Error: " + error.message)

                val networkResponse = error.networkResponse
                if (networkResponse != null && networkResponse.data != null) {
                    val statusCode = networkResponse.statusCode
                    if (networkResponse.statusCode == 401) {
                        // HTTP Status Code: 401 Unauthorized
                        // Obtain error message(s)
                        val responseBody = networkResponse.data
                        val body = String(responseBody!!)
                        gc!!.trimMessage(body, "error")
                    } else {
                        // Response Body
                        val responseBody = networkResponse.data
                        val body = String(responseBody!!)
                        val json = gc!!.trimMessage(body, "error")
                        if (json != null) {
                            gc!!.displayMessage(ctx!!, json)
                        }

                    }
                }

                completionHandler.invoke(null)
            })


            // Adding request to request queue
            CrashApplicationClass.getInstance()?.addToRequestQueue(jsonObjReq1, CrashApplicationClass.TAG);


        } else {
            Boast.makeText(applicationContext, resources.getString(R.string.err_network), Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Converts the user's coins into account balance through account/refill_from_coins, then
     * refreshes both labels.
     */
    fun refilCoins(completionHandler: (JSONObject?) -> Unit) {

        if (gc!!.isNetworkAvailable(ctx!!)) {

            val path = "refill_from_coins"
            val path1 = "account"
            val addparams = JSONObject()
            addparams.put(apiReqParams!!.ID, vId)
            addparams.put(apiReqParams!!.TOKEN, vToken)

            println("url_of_refilCoins" + URLCollection.obj.BASE_URL + path1 + "/" + path)


            // The empty object body makes an anonymous subclass that behaves like a plain
            // JsonObjectRequest.
            val jsonObjReq1 = object : JsonObjectRequest(Request.Method.POST, URLCollection.obj.BASE_URL + path1 + "/" + path,
                    addparams, Response.Listener<JSONObject> { response ->
                Log.d(TAG, "/post Paypal request OK ! Response: $response")

                println("Refil_response$response")
                try {

                    if (response.getString(apiReqParams!!.RESPONSECODE) == "200") {
                        val success = response.getString(apiReqParams!!.SUCCESS)
                        Boast.makeText(ctx, success, Toast.LENGTH_LONG).show();
                        val coins = response.getString("coins")
                        // The reply's "coins" value becomes the new coin label directly, without
                        // going through GlobalClass.
                        btncoin1!!.text = coins

                        // Chained after a successful refill so the balance label shows the amount
                        // just added.
                        postBalance { }

                    }

                } catch (e: JSONException) {
                    Log.d(TAG, "Add JsonError " + e.message)
                }
                completionHandler.invoke(response)
            }, Response.ErrorListener { error ->
                VolleyLog.e(TAG, "/post Add request fail ! Error: " + error.message)

                val networkResponse = error.networkResponse
                if (networkResponse != null && networkResponse.data != null) {
                    val statusCode = networkResponse.statusCode
                    if (networkResponse.statusCode == 401) {
                        // HTTP Status Code: 401 Unauthorized
                        // Obtain error message(s)
                        val responseBody = networkResponse.data
                        val body = String(responseBody!!)
                        gc!!.trimMessage(body, "error")
                    } else {
                        // Response Body
                        val responseBody = networkResponse.data
                        val body = String(responseBody!!)
                        val json = gc!!.trimMessage(body, "error")
                        if (json != null) {
                            gc!!.displayMessage(ctx!!, json)
                        }

                    }
                }

                completionHandler.invoke(null)
            }) {}


            // Adding request to request queue
            CrashApplicationClass.getInstance()?.addToRequestQueue(jsonObjReq1, TAG);


        } else {
            Boast.makeText(applicationContext, resources.getString(R.string.err_network), Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Fetches the account balance from account/balance and shows its display value in tvbalance;
     * it runs at start-up and after each successful refill.
     */
    fun postBalance(completionHandler: (JSONObject?) -> Unit) {

        if (gc!!.isNetworkAvailable(ctx!!)) {

            val path = "account/balance"
            val params = JSONObject()
            params.put(apiReqParams!!.ID, vId)
            params.put(apiReqParams!!.TOKEN, vToken)
            val jsonObjReq1 = object : JsonObjectRequest(Request.Method.POST, URLCollection.obj.BASE_URL + path,
                    params, Response.Listener<JSONObject> { response ->

                try {

                    if (response.getString(apiReqParams!!.RESPONSECODE) == "200") {
                        val balance = response.getString(apiReqParams!!.DISPLAY_BALANCE)


                        tvbalance!!.text = balance
                    }


                } catch (e: JSONException) {
                    Log.d(TAG, "Balance JsonError " + e.message)
                }

                completionHandler.invoke(response)
            }, Response.ErrorListener { error ->
                VolleyLog.e(TAG, "/post Balance request fail! Error: " + error.message)

                val networkResponse = error.networkResponse
                if (networkResponse != null && networkResponse.data != null) {
                    val statusCode = networkResponse.statusCode
                    if (networkResponse.statusCode == 401) {
                        // HTTP Status Code: 401 Unauthorized
                        // Obtain error message(s)
                        val responseBody = networkResponse.data
                        val body = String(responseBody!!)
                        gc!!.trimMessage(body, "error")
                    } else {
                        // Response Body
                        val responseBody = networkResponse.data
                        val body = String(responseBody!!)
                        val json = gc!!.trimMessage(body, "error")
                        if (json != null) {
                            gc!!.displayMessage(ctx!!, json)
                        }

                    }
                }

                completionHandler.invoke(null)
            }) {}


            // Adding request to request queue
            CrashApplicationClass.getInstance()?.addToRequestQueue(jsonObjReq1, TAG);

        } else {
            Boast.makeText(applicationContext, resources.getString(R.string.err_network), Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Created during construction, before onCreate, and registered there for the SIP connection
     * broadcast.
     */
    var msipReceiver: BroadcastReceiver = SipConnectionReceiver(this)

    /**
     * Runs after onCreate and on every return to the screen. It reloads the rewarded video,
     * creates both interstitials anew with their listeners, refreshes the coin count and reacts to
     * the SIP account status.
     */
    override fun onResume() {
        super.onResume()


        // Re-looks-up the wheel view so spiner points at the current layout's image.
        spiner = findViewById(R.id.spin)
        MobileAds.initialize(ctx, this@EarnFreeCredit.getString(R.string.admob_app_id))
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(ctx)
        mRewardedVideoAd!!.loadAd(this@EarnFreeCredit.getString(R.string.live_admob_reward_video), AdRequest.Builder().build());

        //Admob Option
        MobileAds.initialize(ctx, this@EarnFreeCredit.getString(R.string.admob_app_id))
        // Use an Interstitial Add Object and assign the Add Unit ID.
        interstitialAd = InterstitialAd(ctx)
        interstitialAd!!.adUnitId = this@EarnFreeCredit.getString(R.string.live_admob_interstitial)
        // Create Ad Request.
        val request: AdRequest = AdRequest.Builder().build()
        // Load Ad.
        interstitialAd!!.loadAd(request);

        // A separate instance with its own listener, so the tap button's first ad is handled apart
        // from the wheel's interstitial.
        interstitialAd_tap = InterstitialAd(ctx)
        interstitialAd_tap!!.adUnitId = this@EarnFreeCredit.getString(R.string.live_admob_interstitial)
        // Create Ad Request.
        val request_tap: AdRequest = AdRequest.Builder().build()
        // Load Ad.
        interstitialAd_tap!!.loadAd(request_tap);

        // Listeners are attached after loading starts; a new pair of instances is made on each
        // resume, so listeners set on earlier instances no longer apply.
        interstitialAd_tap!!.adListener = TapAdListener(this)

        // Refreshes the coin label, for example after returning from an ad or from another screen.
        getCloseAdd { }
        interstitialAd!!.adListener = RouletteAdListener(this)
        val gc = GlobalClass.getInstance()
        val isOnline = gc.isOnline()
        val status_account = gc.getAccountStatus()
        val codes_account = gc.getAccountStatusCode()

        // Online: "NO" with code 0 and "SipConnecting" with code 200 re-arm the offline toast.
        // "SipConnecting" also restarts the SIP service, and "SipDisconnecting" shows a network
        // error.
        if (isOnline) {
            if (status_account != null && status_account.isNotEmpty()) {
                if (status_account != ("YES")) {

                    if (status_account == ("NO")) {
                        if (codes_account == 0) {

                            count = 0
                        }

                    } else if (status_account == ("SipConnecting")) {
                        println("Test : Onresume Sip conneecting...");

                        isconnecting = true
                        stopSipService()

                        startSipService(isconnecting)

                        if (codes_account == 200) {
                            count = 0
                        }

                    } else if (status_account == ("SipDisconnecting")) {

                        Toast.makeText(applicationContext, resources.getString(R.string.err_network), Toast.LENGTH_SHORT).show()

                    }

                }
            }
        } else if (gc.getAccountStatus() != null && gc.getAccountStatus().isNotEmpty()) {

            // Offline with a known status: "SipConnecting" restarts the service, and
            // "SipDisconnecting" warns only once until an online state resets count.
            if (status_account != null && status_account.isNotEmpty()) {
                if (status_account == ("SipConnecting")) {

                    stopSipService()
                    startSipService(false)

                    if (codes_account == 200) {
                        count = 0
                    }

                } else if (status_account == ("SipDisconnecting")) {
                    if (count == 0)
                    {
                        count++
                        Toast.makeText(applicationContext, resources.getString(R.string.err_network), Toast.LENGTH_SHORT).show()
                    }
                }

            }
        }


    }

    /**
     * Pairs with the registerReceiver call in onCreate.
     */
    override fun onDestroy() {
        unregisterReceiver(msipReceiver)
        super.onDestroy()
    }

    /**
     * Adds the "Delete All" item (id 3) as an always-shown action before inflating the shared main
     * menu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        menu.add(0, DELETE_ALL_MENU, 0, "Delete All").setIcon(R.drawable.info).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS)

        menuInflater.inflate(R.menu.main, menu)
        return super.onCreateOptionsMenu(menu)

    }

    /**
     * R.menu.main must contain the logout and iadd_contact items; findItem returns null for a
     * missing id, and setting visibility on it would throw.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        var menuItem = menu.findItem(R.id.logout)
        menuItem.isVisible = false

        menuItem = menu.findItem(DELETE_ALL_MENU)
        menuItem.isVisible = true

        menuItem = menu.findItem(R.id.iadd_contact)
        menuItem.isVisible = false

        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * The app's own R.id.home item finishes the screen, and every other item, including Delete
     * All, goes to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId


        return if (id != DELETE_ALL_MENU && id == R.id.home) {
            finish()
            println("activity finish...")
            onBackPressed()
            true


        } else super.onOptionsItemSelected(item)
    }

    /**
     * Returns a number from 10 to 19.
     */
    private fun getRandomRound(): Int {
        val rand = java.util.Random()
        return rand.nextInt(20 - 10) + 10
    }

    /**
     * Returns an index from 0 to 3; the log line prints the Random object, not the result.
     */
    private fun getRandomIndex(): Int {

        val rand = java.util.Random()
        println("randomPosition$rand")
        return rand.nextInt(4)
    }
}
