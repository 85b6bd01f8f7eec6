/*
 * Shows a contact page inside a WebView, loading the URL read from PrefManager's key_ContactUs
 * when GlobalClass reports a network connection, and otherwise showing a network error text. A
 * WebChromeClient turns page-load progress into a progress bar that is visible only while loading.
 * The options menu is rebuilt from R.menu.menu_main each time it is prepared, with the logout1
 * item hidden.
 */
package com.midetor.midetorApp.ui.view.kotlin.menucontent

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import com.midetor.midetorApp.R
import com.midetor.midetorApp.api.GlobalClass
import com.midetor.midetorApp.helper.PrefManager
import com.midetor.midetorApp.utils.PreferencesProviderWrapper
import com.crashlytics.android.Crashlytics
import dmax.dialog.SpotsDialog
import io.fabric.sdk.android.Fabric

class Contactus : Fragment() {
    val TAG: String = Contactus::class.java.simpleName
    private var fcLink: WebView? = null
    private var contactUsUrl: String? = null
    private var progress: ProgressBar? = null
    private var pref: PrefManager? = null
    private var contactlink: String? = null

    private var txtRefresh: TextView? = null
    private var gc: GlobalClass? = null

    private var h: Handler? = null
    val WIZARD_PREF_NAME = "Register Preference"

    lateinit var spotDialog: SpotsDialog

    private var prefProviderWrapper: PreferencesProviderWrapper? = null
    private var balance: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)
        Fabric.with(activity, Crashlytics())

        val rootView = inflater.inflate(R.layout.contactus, container, false)
        spotDialog = SpotsDialog(activity, R.style.CustomSpotDialog)

        pref = PrefManager(context)

        contactlink = pref!!.key_ContactUs

        fcLink = rootView.findViewById(R.id.fcLink)
        progress = rootView.findViewById(R.id.progressBar)
        // The bar starts hidden, and only the chrome client below makes it visible, while the page
        // is still loading.
        progress!!.visibility = View.GONE
        gc = GlobalClass.getInstance()
        txtRefresh = rootView.findViewById(R.id.txtRefresh)
        prefProviderWrapper = PreferencesProviderWrapper(activity)
        fcLink!!.settings.javaScriptEnabled = true
        fcLink!!.settings.javaScriptEnabled = true
        fcLink!!.settings.setPluginState(WebSettings.PluginState.ON)
        // WebView reports progress from 0 to 100, and each report sets the bar's color filter and
        // value.
        fcLink!!.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)


                progress!!.getProgressDrawable().setColorFilter(
                        Color.BLUE, PorterDuff.Mode.SRC_IN)
                progress!!.progress = newProgress
                // For example, a report of 45 keeps the bar shown at 45, and a report of 100 hides
                // it.
                if (newProgress == 100) {
                    progress!!.visibility = View.GONE
                } else {
                    progress!!.visibility = View.VISIBLE
                }
            }
        }
        // Without a connection no URL is loaded, so the WebView stays blank under the error text.
        if (gc!!.isNetworkAvailable(activity)) {
            gc!!.hideKeypad(activity)
            // The URL is read from preferences again just before loading, rather than taken from
            // contactlink.
            contactUsUrl = pref!!.key_ContactUs
            println("Original url::  " + contactUsUrl)
            fcLink!!.loadUrl(contactUsUrl)
        } else {
            txtRefresh = rootView.findViewById(R.id.txtRefresh)
            txtRefresh!!.visibility = View.VISIBLE
            txtRefresh!!.setText(R.string.err_network)
        }
        return rootView
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        // Inflate the menu; this adds items to the action bar if it is present.
        menu!!.clear()
        // Below API 11 the menu was cleared above and nothing is inflated, so it stays empty.
        if (Build.VERSION.SDK_INT >= 11) {

            inflater!!.inflate(R.menu.menu_main, menu)
        }
        super.onCreateOptionsMenu(menu, inflater)

    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        // Choosing logout1 only makes that item visible and consumes the event; every other item
        // goes to the superclass.
        if (item!!.itemId == R.id.logout1) {
            item.isVisible = true
            return true
        } else {

            return super.onOptionsItemSelected(item)
        }

    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        // Clearing first stops items from piling up, since the menu is inflated again on each
        // prepare, replacing what onCreateOptionsMenu built.
        menu!!.clear()
        activity!!.menuInflater.inflate(R.menu.menu_main, menu)
        val item = menu.findItem(R.id.logout1)
        item.isVisible = false
        super.onPrepareOptionsMenu(menu)

    }

    /**
     * Nothing reloads on resume; the page loaded in onCreateView stays as it was.
     */
    override fun onResume() {
        super.onResume()
    }
}
