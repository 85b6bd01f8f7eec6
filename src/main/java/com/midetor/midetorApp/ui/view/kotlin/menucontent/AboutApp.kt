/*
 * Fragment that shows the app's version. onCreateView inflates the about layout, creates helper
 * objects and writes "Version: " plus the package's versionName into txtAppVersion. The fragment
 * owns its options menu: each time the menu is prepared, it is cleared, menu_main is re-inflated
 * and logout1 is hidden. Selecting logout1 is consumed without any further action.
 */
package com.midetor.midetorApp.ui.view.kotlin.menucontent

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.midetor.midetorApp.R
import com.midetor.midetorApp.api.GlobalClass
import com.midetor.midetorApp.helper.PrefManager
import com.midetor.midetorApp.utils.PreferencesProviderWrapper
import com.crashlytics.android.Crashlytics

import dmax.dialog.SpotsDialog

import io.fabric.sdk.android.Fabric

class AboutApp : Fragment() {
    lateinit var mToolbarIcon: ImageView
    lateinit var mToolbarMessage: TextView
    val WIZARD_PREF_NAME = "Register Preference"
    lateinit var rootv: View
    private lateinit var pref: PrefManager
    private lateinit var prefProviderWrapper: PreferencesProviderWrapper
    lateinit var spotDialog: SpotsDialog
    val TAG = AboutApp::class.java.getSimpleName()
    lateinit var txtAppVersion: TextView
    lateinit var txtAppName: TextView
    private var gc: GlobalClass?=null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)

        Fabric.with(activity, Crashlytics())

        val rootv = inflater.inflate(R.layout.about_app, container, false)
        // The local val shadows the lateinit property, so this assignment is what initialises
        // rootv before it is returned.
        this.rootv = rootv

        this.spotDialog = SpotsDialog(activity, R.style.CustomSpotDialog)

        txtAppVersion = rootv.findViewById<TextView>(R.id.txtAppVersion)
        txtAppName = rootv.findViewById<TextView>(R.id.txtAppName)

        pref = PrefManager(activity)
        prefProviderWrapper = PreferencesProviderWrapper(activity)
        gc = GlobalClass.getInstance()

        // Stays null if getPackageInfo throws NameNotFoundException; the exception is only
        // printed, and reading versionName afterwards then throws.
        var pInfo: PackageInfo? = null

        try {
            val manager = activity!!.getPackageManager()
            // Flag 0 requests basic package info, which already includes versionName.
            pInfo = manager.getPackageInfo(
                    activity!!.getPackageName(), 0
            )
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        val version = pInfo!!.versionName

        txtAppVersion.text="Version: "+version

        return this.rootv
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        menu!!.clear()
        // Below HONEYCOMB nothing is inflated, so the menu stays empty after the clear.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            inflater!!.inflate(R.menu.menu_main, menu)
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val id = item!!.itemId

        if (id == R.id.logout1) {


            // Returning true marks logout1 as handled, so the superclass and activity do not
            // process it.
            item!!.setVisible(true)

            return true
        }
        return super.onOptionsItemSelected(item)
    }



    /**
     * Runs before each display of the menu, so this rebuild replaces whatever onCreateOptionsMenu
     * inflated and logout1 always ends up hidden.
     */
    override fun onPrepareOptionsMenu(menu: Menu?) {
        menu!!.clear()
        activity!!.getMenuInflater().inflate(R.menu.menu_main, menu)
        val menuItem = menu.findItem(R.id.logout1)
        menuItem.isVisible = false
        super.onPrepareOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()
    }


}
