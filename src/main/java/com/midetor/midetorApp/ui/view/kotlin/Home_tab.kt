/*
 * Shows five pages in a ViewPager under a bottom navigation bar with a floating call button, and
 * places SIP calls through a bound ISipService. onCreateView builds the pager, binds the service
 * and wires two listeners. A navigation tap only moves the pager, and the page change then checks
 * the matching menu item, blanks or restores the third menu entry and slides the button in or out.
 * onPrepareOptionsMenu sets the button and menu visibility for each page. A button tap reads and
 * strips the dialled number, debounces and calls placeCallWithOption, which picks the first SIP
 * account and asks the service to dial.
 */
package com.midetor.midetorApp.ui.view.kotlin

import android.app.Activity
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import android.os.SystemClock
import android.support.annotation.RequiresApi
import android.support.design.internal.BottomNavigationMenuView
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.RotateAnimation
import android.view.animation.TranslateAnimation
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.midetor.midetorApp.MainActivity
import com.midetor.midetorApp.R
import com.midetor.midetorApp.api.GlobalClass
import com.midetor.midetorApp.api.ISipService
import com.midetor.midetorApp.api.SipProfile
import com.midetor.midetorApp.helper.PrefManager
import com.midetor.midetorApp.ui.view.java.dialpad.Dialpad_tab
import com.midetor.midetorApp.ui.view.java.model.Boast
import com.midetor.midetorApp.ui.view.java.model.BottomNavigationViewHelper
import com.midetor.midetorApp.ui.view.java.model.OnBackPressListener
import com.midetor.midetorApp.ui.view.kotlin.adapter.ViewPagerAdapter
import com.midetor.midetorApp.utils.CallHandlerPlugin
import com.midetor.midetorApp.utils.PreferencesProviderWrapper
import com.midetor.midetorApp.widgets.DialerCallBar
import com.google.i18n.phonenumbers.Phonenumber

class Home_tab : Fragment(), View.OnClickListener, DialerCallBar.OnDialActionListener {
    /**
     * Set to the host activity in onCreateView and used for the screen-size and network checks and
     * for toasts.
     */
    var ctx: Context? = null
    lateinit var rootview: View
    lateinit var pref: PrefManager
    lateinit var instance: MainActivity
    /**
     * Created in onCreateView over the child fragment manager, so the pages are nested fragments
     * of this one.
     */
    var pager: ViewPagerAdapter? = null
    lateinit var tabLayout: BottomNavigationView
    var number: Phonenumber.PhoneNumber? = null

    private var prefsWrapper: PreferencesProviderWrapper? = null
    private var gc: GlobalClass? = null
    /**
     * True from the slide-in on reaching the dialpad page until the slide-out on leaving it. It
     * starts false, so leaving the dialpad page shown at start plays no slide-out.
     */
    var fabShown = false
    /**
     * Menu item checked by the last onPageSelected; null until the first page change, when item 0
     * is unchecked instead.
     */
    private var prevMenuItem: MenuItem? = null
    internal var testFlag = false
    internal var bundle = Bundle()
    /**
     * Dialpad number with every '-', '+' and '^' removed; written by onClick and read by
     * placeCallWithOption.
     */
    private var destinationNum: String? = null
    private var new_destinationNum: String? = null
    /**
     * Remote stub, null until the binding connects and again after a disconnect;
     * placeCallWithOption checks it before dialling.
     */
    private var service: ISipService? = null
    /**
     * Cleared just before a call request goes to the service and set again in onResume, so after
     * that request the button places no further service call until the fragment resumes.
     */
    private var isButtonPressed = true
    /**
     * elapsedRealtime of the last accepted button tap, used by the one-second debounce in onClick.
     */
    internal var lastClickTime: Long = 0
    lateinit var viewPager: ViewPager

    /**
     * Stores the stub on connect and drops it on disconnect; it is the only place that writes
     * service.
     */
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(arg0: ComponentName?, arg1: IBinder?) {
            service = ISipService.Stub.asInterface(arg1)
        }

        override fun onServiceDisconnected(arg0: ComponentName?) {
            service = null
        }
    }
    lateinit var fab: FloatingActionButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        rootview = inflater.inflate(R.layout.home_tab, container, false)
        setHasOptionsMenu(true)
        ctx = activity
        testFlag = false
        tabLayout = rootview.findViewById(R.id.bottom_navigation) as BottomNavigationView
        BottomNavigationViewHelper.removeShiftMode(tabLayout)
        gc = GlobalClass.getInstance()

        viewPager = rootview.findViewById(R.id.viewpager) as ViewPager

        pager = ViewPagerAdapter(childFragmentManager)

        prefsWrapper = PreferencesProviderWrapper(activity)
        fab = rootview.findViewById(R.id.fab) as FloatingActionButton
        val params = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // -1 is RelativeLayout.TRUE; with ALIGN_PARENT_BOTTOM this centres the button horizontally
        // at the bottom edge.
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1)
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        // The bottom margin in pixels depends on the screen class: 5 on a tablet, 20 on a small
        // screen, 40 otherwise.
        if (gc!!.isTablet(ctx)) {
            params.setMargins(0, 0, 0, 5)
            println("Fab button is on Tablet:::::")
        } else {
            if (gc!!.isSmall(ctx)) {
                params.setMargins(0, 0, 0, 20)
                println("Fab button is small screen:::::")

            } else {
                params.setMargins(0, 0, 0, 40)
                println("Fab button is not in Tablet:::::")
            }
        }
        fab.setLayoutParams(params)
        fab.setOnClickListener(this)

        // The implicit action is limited by setPackage to this app's own package.
        val serviceIntent = Intent("com.midetor.midetorApp.service.SipService")
        serviceIntent.setPackage(activity!!.packageName)
        // Binding goes through the application context and is undone in onDestroyView, as each new
        // view binds again. service stays null until onServiceConnected fires.
        activity!!.applicationContext.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)

        viewPager.setAdapter(pager)
        // A limit of four keeps all five pages in range from any position, so once built no page
        // is torn down by swiping.
        viewPager.setOffscreenPageLimit(4)
        // Both listeners are attached later, so the start on page 2 is mirrored by hand: the
        // dialpad item is selected, the third entry is blanked and no slide-in animation plays.
        viewPager.setCurrentItem(2)
        tabLayout.setSelectedItemId(R.id.action_dialpad)
        updateCallTab(R.id.action_dialpad)
        pager!!.notifyDataSetChanged()
        applyBottomNavFont()

        // Navigation taps only move the pager; the check mark, icons and button animation then
        // follow from onPageSelected.
        tabLayout.setOnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.action_settings -> viewPager.setCurrentItem(4)
                R.id.action_contact -> viewPager.setCurrentItem(0)
                R.id.action_history -> viewPager.setCurrentItem(1)
                R.id.action_dialpad -> viewPager.setCurrentItem(2)
                R.id.action_payment -> viewPager.setCurrentItem(3)
            }
            // Tapping the dialpad entry blanks its own icon and title; any other tap gives the
            // third entry back its call icon and title.
            if (item.itemId == R.id.action_dialpad) {
                item.setIcon(resources.getDrawable(R.drawable.transparent))
                item.setTitle("")
            } else {
                updateNavigationBarState(item.itemId)
            }

            // Returning false tells BottomNavigationView not to show the tapped item as selected;
            // the check mark is set in onPageSelected instead.
            false
        }

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
            override fun onPageSelected(position: Int) {
                // Unchecks the previously checked item, or item 0 on the first change, then checks
                // the item whose index equals the page position. Menu order must therefore match
                // page order: contact 0, history 1, dialpad 2, payment 3, settings 4.
                if (prevMenuItem != null) {
                    prevMenuItem!!.isChecked = false
                } else {
                    tabLayout.menu.getItem(0).isChecked = false
                }
                tabLayout.menu.getItem(position).isChecked = true
                prevMenuItem = tabLayout.menu.getItem(position)
                if (tabLayout.menu.getItem(position).itemId == R.id.action_dialpad) {
                    tabLayout.menu.getItem(position).icon = resources.getDrawable(R.drawable.transparent)
                    tabLayout.menu.getItem(position).setTitle("")
                } else {
                    updateNavigationBarState(tabLayout.menu.getItem(position).itemId)
                }


                // On entering the dialpad, the button slides up from one parent height below to
                // its spot in 200 ms. It also spins 360 degrees about its centre over 600 ms after
                // a 50 ms delay. fabShown records that the button has been shown.
                if (viewPager.getCurrentItem() == 2) {
                    val fabAnimation = AnimationSet(true)
                    val rotate1 = RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
                    rotate1.startOffset = 50

                    rotate1.duration = 600
                    fabAnimation.addAnimation(rotate1)

                    val trans1 = TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0F, Animation.RELATIVE_TO_PARENT, 0F, Animation.RELATIVE_TO_PARENT, 1F, Animation.RELATIVE_TO_PARENT, 0F)
                    trans1.duration = 200
                    fabAnimation.addAnimation(trans1)

                    fab.startAnimation(fabAnimation)
                    fabShown = true
                } else {
                    if (tabLayout.menu.getItem(position).itemId == R.id.action_dialpad) {
                        tabLayout.menu.getItem(position).icon = resources.getDrawable(R.drawable.transparent)
                        tabLayout.menu.getItem(position).setTitle("")
                    } else {
                        updateNavigationBarState(tabLayout.menu.getItem(position).itemId)
                    }

                    // Leaving the dialpad reverses the entry: the button spins the same way and
                    // slides from its spot down one parent height in 200 ms. fabShown makes this
                    // run once per visit.
                    if (fabShown) {
                        val fabAnimation = AnimationSet(true)
                        val rotate1 = RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
                        rotate1.startOffset = 50

                        rotate1.duration = 600
                        fabAnimation.addAnimation(rotate1)

                        val trans1 = TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0F, Animation.RELATIVE_TO_PARENT, 0F, Animation.RELATIVE_TO_PARENT, 0F, Animation.RELATIVE_TO_PARENT, 1F)
                        trans1.duration = 200
                        fabAnimation.addAnimation(trans1)

                        fab.startAnimation(fabAnimation)
                        fabShown = false
                    }

                }

            }

            override fun onPageScrollStateChanged(state: Int) {

            }

        })

        return rootview
    }

    /**
     * Finds the BottomNavigationMenuView among the bar's children and sets the asset font on each
     * item's small and large label, skipping any label that is not found. A Typeface is loaded
     * from assets for every label found.
     */
    private fun applyBottomNavFont() {
        val navChildCount = tabLayout.childCount
        for (j in 0 until navChildCount) {
            val bottomNav = tabLayout.getChildAt(j)
            if (bottomNav is BottomNavigationMenuView) {
                val menuView = bottomNav
                val childCount = menuView.childCount
                for (i in 0 until childCount) {
                    val item = menuView.getChildAt(i)
                    val smallItemText: TextView? = item.findViewById(R.id.smallLabel)
                    if (smallItemText is TextView) {
                        val font = Typeface.createFromAsset(activity!!.assets, "fonts/futuramediumbt.ttf")
                        smallItemText.typeface = font
                    }

                    val largeItemText: TextView? = item.findViewById(R.id.largeLabel)
                    if (largeItemText is TextView) {
                        val font = Typeface.createFromAsset(activity!!.assets, "fonts/futuramediumbt.ttf")
                        largeItemText.typeface = font
                    }

                }
            }
        }
    }


    /**
     * i is raised before the test, so i == 3 hits the item at index 2, the third entry. For
     * example, index 0 gives i 1 and index 2 gives i 3. That entry gets back the call_inactive
     * icon and the call title.
     */
    private fun updateNavigationBarState(actionId: Int) {
        val menu = tabLayout.menu

        var i = 0
        val size = menu.size()
        while (i < size) {
            val item = menu.getItem(i)
            i++
            if (i == 3) {
                item.icon = resources.getDrawable(R.drawable.call_inactive)
                item.title = resources.getString(R.string.call)
            }
        }
    }

    /**
     * Same loop as updateNavigationBarState, but it blanks the third entry's icon and title
     * instead of restoring them.
     */
    private fun updateCallTab(actionId: Int) {
        val menu = tabLayout.menu
        var i = 0
        val size = menu.size()
        while (i < size) {
            val item = menu.getItem(i)
            i++
            if (i == 3) {
                item.icon = resources.getDrawable(R.drawable.transparent)
                item.title = ""
            }
        }
    }

    /**
     * Returns true only when the current page consumes the press; false tells the caller it was
     * not handled.
     */
    fun onBackPressed(): Boolean {

        // The cast assumes every page fragment implements OnBackPressListener. A page that is not
        // alive gives null, which leaves the press unhandled.
        val currentFragment = pager!!.getRegisteredFragment(viewPager.currentItem) as OnBackPressListener?
        return currentFragment?.onBackPressed() == true
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        if (Build.VERSION.SDK_INT >= 11) {
            inflater!!.inflate(R.menu.main, menu)
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        if (item!!.itemId == R.id.logout || item.itemId == R.id.iadd_contact) {
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * The menu is cleared and inflated again on each call, then set for the page. Page 0 shows add
     * contact, and page 2 shows the button with the call icon and logout. Pages 1, 3 and 4 hide
     * the button and both items.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {

        menu.clear()
        activity!!.menuInflater.inflate(R.menu.main, menu)
        if (viewPager.currentItem == 0) {
            fab.visibility = View.GONE
            menu.findItem(R.id.iadd_contact).isVisible = true
            menu.findItem(R.id.logout).isVisible = false

        } else if (viewPager.currentItem == 1) {
            fab.visibility = View.GONE
            menu.findItem(R.id.iadd_contact).isVisible = false
            menu.findItem(R.id.logout).isVisible = false
        } else {
            if (viewPager.currentItem == 2) {
                fab.visibility = View.VISIBLE
                fab.setImageDrawable(resources.getDrawable(R.drawable.call))
                menu.findItem(R.id.iadd_contact).isVisible = false
                menu.findItem(R.id.logout).isVisible = true
            }
            if (viewPager.currentItem == 3) {
                fab.visibility = View.GONE
                menu.findItem(R.id.iadd_contact).isVisible = false
                menu.findItem(R.id.logout).isVisible = false
            } else {
                if (viewPager.currentItem == 4) {
                    fab.visibility = View.GONE
                    menu.findItem(R.id.iadd_contact).isVisible = false
                    menu.findItem(R.id.logout).isVisible = false
                }
                super.onPrepareOptionsMenu(menu)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unbinds through the application context, the same context that bound in onCreateView, as
        // Android requires the binding context to unbind.
        activity!!.applicationContext.unbindService(connection)
    }

    override fun onResume() {
        super.onResume()
        println("Dialpad : onresume")
        // Lets the button dial again after an earlier call request went to the service.
        isButtonPressed = true
        pager!!.notifyDataSetChanged()
    }


    override fun onClick(v: View) {

        // The button only dials when the fragment shown in R.id.frame is this tab and it is
        // visible.
        if (v.id == R.id.fab) {
            val fragmentManager = fragmentManager
            val myFragment = fragmentManager!!.findFragmentById(R.id.frame)
            if (myFragment != null && myFragment.isVisible()) {
                if (myFragment is Home_tab) {
                    // A fresh Dialpad_tab is used only to read the number through
                    // getDestinationNumber with the activity.
                    var dialpad = Dialpad_tab()
                    new_destinationNum = dialpad.getDestinationNumber(activity)
                    // Removes every '-', '+' and '^', so "+1-555-0100" becomes "15550100". A null
                    // raw number makes the !! throw.
                    destinationNum = new_destinationNum!!.replace("[-+^]*".toRegex(), "")
                    pref = PrefManager(activity)
                    // If stripping leaves an empty number, the tap ends with nothing done.
                    if (destinationNum!!.length != 0) {
                        pref.set_rate_flag(false)
                        if (gc!!.isNetworkAvailable(ctx)==true) {

                            // Taps less than 1000 ms after the last accepted one are dropped. If a
                            // tap was accepted at 5000 ms, a tap at 5600 ms is ignored and one at
                            // 6100 ms goes on. Only accepted taps move lastClickTime.
                            if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                                return
                            }
                            lastClickTime = SystemClock.elapsedRealtime()
                            if (isButtonPressed) {
                                placeCall()
                            }
                        } else {
                            Boast.makeText(ctx, "Due to some network problem not able to connect call", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }


    }

    override fun placeCall() {
        // Passes no extra call options to the service.
        placeCallWithOption(null, activity!!)
    }

    override fun placeVideoCall() {

    }

    override fun deleteChar() {

    }

    override fun deleteAll() {

    }

    override fun addPlus() {

    }

    private fun placeCallWithOption(b: Bundle?, activity: Activity) {
        // Without a connected service only a toast is shown; nothing here retries the call.
        if (service == null) {
            Boast.makeText(ctx, "Due to connection loss, We are trying to connect the call again Please wait for a while and call again.", Toast.LENGTH_SHORT).show()
        } else {
            var accountToUse: Long = -1

            // Find first available account
            val c = activity.contentResolver.query(SipProfile.ACCOUNT_URI, null, null, null, null)
            // The first account row is used. Without any row accountToUse stays -1 and no call
            // is placed.
            if (c!!.moveToFirst()) {
                val acc = SipProfile(c)
                accountToUse = acc.id
            }
            c.close()
            val toCall = destinationNum
            Log.d("acc Id$accountToUse", "  Number $toCall")
            // destinationNum comes from the last onClick; a null or empty number places nothing.
            if (toCall != null && toCall.length != 0) {

                // Non-negative ids dial through the service. The flag is cleared first, so it
                // stays cleared even if the remote call throws. The Long id is narrowed to Int for
                // the service.
                if (accountToUse >= 0) {
                    try {
                        isButtonPressed = false
                        service!!.makeCallWithOptions(toCall, accountToUse.toInt(), b)
                    } catch (e: RemoteException) {
                        Log.e("HomeTab", "Service can't be called to make the call")
                    }

                } else if (accountToUse != -1L) {
                    val ch = CallHandlerPlugin(activity.applicationContext)
                    ch.loadFrom(accountToUse, toCall, object : CallHandlerPlugin.OnLoadListener {
                        override fun onLoad(ch: CallHandlerPlugin) {
                            placePluginCall(ch)
                        }
                    })

                }
            }
        }
    }

    /**
     * If the plugin names a number to exclude and the service is bound, the service is told to
     * ignore the next outgoing call for it before the plugin's PendingIntent is sent. A
     * RemoteException there is logged and the intent is still sent, and a cancelled intent is only
     * logged.
     */
    private fun placePluginCall(ch: CallHandlerPlugin) {
        try {
            val nextExclude = ch.getNextExcludeTelNumber()
            if (service != null && nextExclude != null) {
                try {
                    service!!.ignoreNextOutgoingCallFor(nextExclude)
                } catch (e: RemoteException) {
                    Log.e("HomeTab", "Impossible to ignore next outgoing call", e)
                }

            }
            ch.intent.send()
        } catch (e: PendingIntent.CanceledException) {
            Log.e("HomeTab", "Pending intent cancelled", e)
        }

    }


}
