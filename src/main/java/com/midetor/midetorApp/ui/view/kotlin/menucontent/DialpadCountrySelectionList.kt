/*
 * Shows a searchable country list for the dialpad and marks the country whose position arrives in
 * the intent extra "country_pos". onCreate sets up the toolbar and search field, then fills the
 * list from GlobalClass records only when getPlanCountryRecord returns a non-null value; otherwise
 * it shows a "No Record(s) Found." label. Typing in the search field passes the text to the
 * adapter's filter and swaps the field's icons: a search icon on the left while the field is
 * blank, and a clear icon on the right otherwise. The activity is also the search field's touch
 * listener, and onTouch clears the text when the right-hand icon is tapped.
 */
package com.midetor.midetorApp.ui.view.kotlin.menucontent

import android.app.AlertDialog
import android.app.SearchManager
import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView

import com.midetor.midetorApp.R
import com.midetor.midetorApp.api.GlobalClass
import com.midetor.midetorApp.helper.PrefManager
import com.midetor.midetorApp.models.CountryList
import com.midetor.midetorApp.ui.view.kotlin.adapter.DialpadCountryListAdapter
import com.midetor.midetorApp.ui.view.kotlin.model.APIReqParam
import com.midetor.midetorApp.ui.view.kotlin.model.DialpadCountryModelList

import dmax.dialog.SpotsDialog

import java.util.ArrayList
import java.util.HashMap

/**
 * Implements View.OnTouchListener so it can register itself on the search field in onCreate and
 * handle taps on the clear icon.
 */
class DialpadCountrySelectionList : AppCompatActivity(), View.OnTouchListener {
    lateinit var ctx: Context

    lateinit var countryModel: DialpadCountryModelList
    lateinit var tool: Toolbar
    lateinit var tv: TextView
    lateinit var empty: TextView

    private var list: ListView? = null
    private var mAdapter: DialpadCountryListAdapter? = null
    private var apiReqParam: APIReqParam?=null
    internal var username: String? = null
    internal var img_path: String? = null
    internal var connect_cost: String? = null
    internal var cost: String? = null
    internal var country_name: String? = null
    internal var currency_1: String? = null
    internal var currency_2: String? = null
    /**
     * Starts as an empty list, so the isEmpty checks in onCreate's else branch hold unless records
     * were loaded.
     */
    private var rList: List<CountryList> = ArrayList()
    lateinit var text: String
    internal var textChange: Boolean = true
    /**
     * Passed to the adapter and used to scroll the list.
     */
    internal var selectedItemPos:Int = 0
    private var mSearchTw: TextWatcher? = null
    private var etAllContSearch: EditText? = null
    internal var spotDialog: AlertDialog?=null
    internal var gc = GlobalClass()
    internal var credential: HashMap<String, String>? = null
    internal var pref: PrefManager?=null

    companion object {
        val WIZARD_PREF_NAME = "Register Preference"
        val TAG = "Call_Rate"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.new_country_listing)
        tool = findViewById(R.id.toolbar) as Toolbar
        tv = findViewById(R.id.toolbar_text) as TextView
        setSupportActionBar(tool)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        ctx = this

        apiReqParam = APIReqParam()
        tv.setText("Country List")
        spotDialog = SpotsDialog(this@DialpadCountrySelectionList, R.style.CustomSpotDialog)
        tool.setNavigationIcon(resources.getDrawable(R.drawable.backarrow))
        tool.setNavigationOnClickListener { onBackPressed() }
        gc.hideKeypad(this@DialpadCountrySelectionList)
        var intent = intent
        // Bundle.getInt returns 0 when the key is absent, so the first row is then treated as the
        // selected one.
        selectedItemPos = intent.extras.getInt("country_pos")
        etAllContSearch = findViewById(R.id.et_country_search) as EditText
        etAllContSearch!!.requestFocus()
        empty = findViewById(R.id.empty) as TextView
        list = findViewById(R.id.country_listview) as ListView

        etAllContSearch!!.setOnTouchListener(this)
        etAllContSearch!!.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_icon, 0, 0, 0);

        mSearchTw = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                if (etAllContSearch!!.getText().toString().length != 0) {
                    if (etAllContSearch!!.getText().toString() == "") {
                    }
                }
            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Calls this watcher's own afterTextChanged with the current field contents before
                // the icons are updated.
                afterTextChanged(etAllContSearch!!.getText())
                var stringText = etAllContSearch!!.getText().toString()
                // Trimming every character up to ' ' means text made only of spaces counts as
                // blank. For "  " the search icon stays and no clear icon is shown.
                val sstring = etAllContSearch!!.getText().toString().trim { it <= ' ' }
                // Show the clear icon only while there is non-blank search text
                if(sstring.length > 0) {
                    etAllContSearch!!.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.closesicon, 0)
                }else{
                    etAllContSearch!!.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_icon, 0, 0, 0)
                }
                if (mAdapter != null) {
                    // Android's Filter runs in the background and publishes results on the UI
                    // thread, so the list may update shortly after the keystroke.
                    mAdapter!!.filter.filter(s)
                    println("on text change a")

                }
                // Keeps the untrimmed text.
                text = stringText
            }

            override fun afterTextChanged(s: Editable) {
                if (etAllContSearch!!.getText().toString().length != 0) {
                    if (etAllContSearch!!.getText().toString() == "") {
                    }
                }

            }
        }

        etAllContSearch!!.addTextChangedListener(mSearchTw);

        // Whether this (or the country list itself) is null decides between loading the stored
        // country records and showing the empty-state label.
        var planCountryRecord = gc.getPlanCountryRecord(ctx);

        if(planCountryRecord!=null && gc.getCountryRecord(ctx)!=null)
        {
            rList = gc.getCountryRecord(ctx)
            mAdapter = DialpadCountryListAdapter(ctx, R.layout.new_countrylist_row, rList,this,selectedItemPos)
            // Scrolls to the position from "country_pos" so the preselected country is in view.
            list!!.setSelection(selectedItemPos)
            list!!.adapter = mAdapter
            countryModel = DialpadCountryModelList()



        }else{
            // On this path rList is still the initial empty list, so both branches show the empty
            // message whatever the network state.
            if(gc.isNetworkAvailable(ctx ))
            {
                if (rList.isEmpty()) {
                    var wrong = "No Record(s) Found."
                    empty.setText(wrong)
                    empty.visibility = View.VISIBLE
                }
            }else{
                if (rList.isEmpty()) {
                    var wrong = "No Record(s) Found."
                    empty.setText(wrong)
                    empty.visibility = View.VISIBLE
                }
            }

        }


    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {

        // menu_main is inflated in full, so its plan and logout1 items are hidden here each time
        // the menu is prepared.
        val planItem = menu.findItem(R.id.plan)
        planItem.isVisible = false
        val logoutItem = menu.findItem(R.id.logout1)
        logoutItem.isVisible = false
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // getCompoundDrawables returns drawables in the order left, top, right, bottom, so index 2
        // is the right-hand icon that onTextChanged sets.
        val DRAWABLE_RIGHT = 2;

        // Blank text is trimmed as in onTextChanged, which then shows no right-hand icon.
        if (etAllContSearch!!.getText().toString().trim { it <= ' ' }.length > 0) {
            if (event.action == MotionEvent.ACTION_UP) {
                // A release counts as a tap on the icon when its x is within the icon's width of
                // the field's right edge. For example, with a right edge of 1000 and an icon 48
                // wide, any rawX of 952 or more qualifies.
                if (event.rawX >= (etAllContSearch!!.getRight() - etAllContSearch!!.getCompoundDrawables().get(DRAWABLE_RIGHT).getBounds().width())) {
                    // Clearing the text fires the watcher, which restores the search icon and
                    // calls filter("") on the adapter. Returning true consumes the touch.
                    etAllContSearch!!.setText("");
                    return true;
                }
            }
            if (etAllContSearch!!.getText().toString().length == 0) {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    etAllContSearch!!.requestFocus();
                }
            }
        }
        // Returning false lets the EditText handle the touch normally, so it still places the
        // cursor and takes focus.
        return false;
    }


}
