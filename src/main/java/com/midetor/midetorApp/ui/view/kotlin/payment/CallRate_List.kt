/*
 * Shows the call-rate list fetched from the server and filters it as the user types. onCreate sets
 * up the toolbar, the search field and the list, then posts a rates request if the network is
 * available. The request is built from the stored id and token. Each nested object in the response
 * becomes a RateList row in a CallRateAdapter. Text typed in the edit field or in the action-bar
 * SearchView goes to that adapter's filter, and tapping the right-hand close icon clears the
 * field. A broadcast receiver toggles the empty-state message, and a progress dialog covers the
 * request.
 */
package com.midetor.midetorApp.ui.view.kotlin.payment

import android.app.AlertDialog
import android.app.SearchManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.midetor.midetorApp.CrashApplicationClass
import com.midetor.midetorApp.R
import com.midetor.midetorApp.api.GlobalClass
import com.midetor.midetorApp.api.SipProfile
import com.midetor.midetorApp.helper.PrefManager
import com.midetor.midetorApp.ui.view.java.adapter.CallRateAdapter
import com.midetor.midetorApp.ui.view.java.model.RateList
import com.midetor.midetorApp.ui.view.kotlin.model.APIReqParam
import com.midetor.midetorApp.ui.view.kotlin.model.URLCollection
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyLog
import com.android.volley.toolbox.JsonObjectRequest

import dmax.dialog.SpotsDialog

import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as its own touch listener for the search field's clear icon and as the query listener for
 * the action-bar SearchView.
 */
class CallRate_List : AppCompatActivity(), android.view.View.OnTouchListener, SearchView.OnQueryTextListener {
    /**
     * Set to a SpotsDialog in onCreate before callrates runs; showDialog and hideDialog check both
     * null and showing state, so repeated calls have no effect.
     */
    internal var spotDialog: AlertDialog? = null
    /**
     * Filled from the sign-up credential map on every callrates call and sent as the request's
     * token field.
     */
    private var token: String? = null
    internal var username: String? = null
    private var idd: String? = null
    lateinit var empty: TextView
    private var list: ListView? = null
    lateinit var ctx: Context
    private var rList : List<RateList> = ArrayList()
    companion object {
        // Name of the shared-preferences file that deleteUserFromPref wipes entirely.
        val WIZARD_PREF_NAME = "Register Preference"
        // Tag attached to the rates request when it is added to the application's request queue.
        val TAG = "Call_Rate"
    }
    /**
     *variables for adapter
     */
    private var mAdapter: CallRateAdapter? = null
    private lateinit var credential: HashMap<String, String>
    internal var pref: PrefManager? = null


    /**
     * Both lists are replaced with new empty lists at the start of each callrates call, so rows
     * never carry over from an earlier request.
     */
    lateinit var call_rate_list: ArrayList<String>
    lateinit var call_rate_records: ArrayList<RateList>
    lateinit var rate_list: RateList
    private lateinit var apiReqParam: APIReqParam
    private lateinit var apiReqParams: APIReqParam

    /**
     * Scratch fields overwritten for each parsed entry; after parsing they hold the values of the
     * last entry read.
     */
    internal var country_name: String? = null
    internal var connect_cost: String? = null
    internal var currency_1: String? = null
    internal var cost: String? = null
    internal var currency_2: String? = null
    internal var img_path: String? = null

    private var etAllContSearch : EditText? = null

    /**
     * On Text Chnage Listener
     */
    private lateinit var mSearchTw: TextWatcher
    /**
     * Only read inside the text watcher; nothing in this class sets it to false.
     */
    internal var textChange = true
    internal var gc : GlobalClass =    GlobalClass()

    /**
     * Lateinit, so reading it before the first edit of the search field throws.
     */
    lateinit var text: String
    lateinit var tool: Toolbar
    lateinit var tv: TextView

    /**
     * setContentView must run before the findViewById calls, and setSupportActionBar before
     * supportActionBar!! is dereferenced.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call_rate__list)
        tool = findViewById(R.id.toolbar) as Toolbar
        tv = findViewById(R.id.toolbar_text) as TextView
        setSupportActionBar(tool)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        ctx = this
        apiReqParam = APIReqParam()
        tv.setText(resources.getString(R.string.call_rates))
        // Created before callrates is reached, because callrates opens with showDialog.
        spotDialog = SpotsDialog(this,R.style.CustomSpotDialog)
        tool.setNavigationIcon(resources.getDrawable(R.drawable.backarrow))
        tool.setNavigationOnClickListener(View.OnClickListener {
            onBackPressed()
        })
        gc.hideKeypad(this)

        apiReqParams = APIReqParam()
        etAllContSearch = findViewById(R.id.etAllContSearch) as EditText
        // Starts with the search icon on the left; the watcher moves the close icon to the right
        // slot once text is present, which is the slot onTouch measures.
        etAllContSearch!!.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_icon,0, 0, 0)
        empty = findViewById(R.id.empty) as TextView

        list = findViewById(R.id.callratelist) as ListView
        mSearchTw = object : TextWatcher{
            /**
             * after text change
             * @param s
             * @param start
             * @param before
             * @param count
             */
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // afterTextChanged is invoked by hand here with the field's current text, in
                // addition to the framework's own call.
                val enteredText: Editable = etAllContSearch!!.getText()
                afterTextChanged(enteredText)
                /**
                 * get the number
                 */
                var numText = etAllContSearch!!.text.toString()
                var checkInput =  etAllContSearch!!.text.toString()
                // Whitespace-only text counts as empty, so "   " keeps the left search icon.
                if(checkInput.trim().length>0){
                    etAllContSearch!!.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.closesicon, 0)
                }else{
                    etAllContSearch!!.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_icon,0, 0, 0)
                }

                /**
                 * filter the adapter
                 */
                if (mAdapter != null) {
                    // The same adapter filter is driven from onQueryTextChange, so both search
                    // inputs narrow the same list.
                    mAdapter!!.getFilter().filter(s)
                    println("on text change a")
                }
                if (username != null) {
                    if (username!!.length == 0) {
                        Log.d("Error in username", "Username is not valid!")
                    } else {
                        /**
                         * remove the non numeric characters
                         */
                        val pattern = Regex("[^0-9]")
                        numText = pattern.replace(numText, "")
                        if (numText.length >= 5) {
                            if (textChange) {
                                if (numText.length % 2 == 0) {
                                }
                                if (numText.length >= 10) {
                                }
                            }
                        } else if (numText.length < 5) {
                        }
                    }
                } else {
                    Log.d("Error in username", "Username is null!")
                }
                // Runs on every change; when the stripping branch was skipped, text keeps the raw
                // field contents instead of digits.
                text  = numText
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                if (etAllContSearch!!.text.toString().length != 0) {
                    if (etAllContSearch!!.text.toString() === "") {
                    }
                }
            }

            /**
             * on after text change listener
             * @param s
             */
            override fun afterTextChanged(s: Editable) {
                if (etAllContSearch!!.text.toString().length != 0) {
                    if (etAllContSearch!!.text.toString() === "") {
                    }
                }
            }
        }
        etAllContSearch!!.addTextChangedListener(mSearchTw)
        etAllContSearch!!.setOnTouchListener(this)
        // Without a network the request is never sent, and the empty view shows the network
        // message in place of the list.
        if(gc.isNetworkAvailable(ctx)) {
            // The completion handler does nothing here; the list is filled inside callrates' own
            // listener.
            callrates {

            }
        }else{
            list!!.visibility = View.GONE
            empty.text = resources.getString(R.string.network_not_available)
            empty.visibility = View.VISIBLE
        }
        //register receiver for notify the adapters
        val iFilter_NorecordFound = IntentFilter("com.midetor.midetorApp.callRate.no_record_found")
        // mNoRecordFound reacts only to this exact action string.
        ctx.registerReceiver(mNoRecordFound, iFilter_NorecordFound)
    }

    override fun onDestroy() {
        unregisterReceiver(mNoRecordFound)
        super.onDestroy()
    }
    /**
     * POSTs id, action and token as JSON to BASE_URL plus "rates_list" and fills the list from the
     * reply. completionHandler receives the response after successful parsing, or null on a
     * network error. It is not called when a JSONException is caught.
     */
    private fun callrates(completionHandler: (response: JSONObject?) -> Unit){
        showDialog()
        call_rate_records = ArrayList<RateList>()
        call_rate_list = ArrayList<String>()
        var  apiParams: APIReqParam = APIReqParam()
        val path = "rates_list"

        pref = PrefManager(this)
        // Credentials are reread on every call. A missing key yields null, and org.json's put with
        // a null value removes that mapping, so the field is left out of the body.
        credential = pref!!.getSignUpCredential()
        token = credential.get("token")
        idd = credential.get("id")

        val call_rate_params = JSONObject()
        call_rate_params.put(apiReqParams!!.ID, idd)
        call_rate_params.put(apiReqParams!!.ACTION, "rates_list")
        call_rate_params.put(apiReqParams!!.TOKEN, token)
        // The token is masked in the log output
        println("Call rate request params:::::"+(JSONObject(call_rate_params.toString()).put(apiReqParams!!.TOKEN, "***").toString()))

        // Creating volley request obj
        val jsonObjectRequest1 = object : JsonObjectRequest(Request.Method.POST,
                URLCollection.obj.BASE_URL + path,
                call_rate_params,
                Response.Listener { response ->
                    try {
                        // getString throws JSONException if response_code is absent, which jumps
                        // to the catch block. A numeric 200 is returned as the string "200" and
                        // passes the check.
                        var jsonobject = JSONObject(response.toString())
                        var status = jsonobject.getString("response_code")
                        if(status.equals("200")){
                            var obj_country = JSONObject(jsonobject.toString())
                            println("Call rate response:::::"+obj_country.toString())
                            // A "success" key means the server sent a message instead of rates;
                            // that text is shown in the empty view and the list is hidden.
                            if(obj_country.has("success")){
                                var success = obj_country.getString("success")
                                list!!.visibility = View.GONE
                                hideDialog()
                                empty.text = success
                                empty.visibility = View.VISIBLE
                            }else{
                                empty.visibility = View.GONE
                                list!!.visibility = View.VISIBLE
                                // Walks every top-level key, but only JSONObject values are
                                // treated as rate entries, so scalar fields such as response_code
                                // are skipped.
                                val iterator1 = obj_country.keys()

                                while (iterator1.hasNext()) {
                                    var key = iterator1.next()
                                    if(obj_country!!.get(key) is JSONObject) {
                                        var json = JSONObject(obj_country!!.get(key).toString())
                                        // Each entry must hold an image field and a fixed
                                        // sub-object with country, connect cost, two currencies
                                        // and cost; any missing field throws JSONException and
                                        // stops the loop.
                                        img_path = json.getString(apiParams.CALL_RATE_IMG)

                                        var json_fixed = json!!.getJSONObject(apiParams.CALL_RATE_FIXED)
                                        country_name = json_fixed!!.getString(apiParams.CALL_RATE_COUNTRY)
                                        connect_cost = json_fixed!!.getString(apiParams.CALL_RATE_CONNECT_COST)
                                        currency_1 = json_fixed!!.getString(apiParams.CALL_RATE_CURRENCY_1)
                                        cost = json_fixed!!.getString(apiParams.CALL_RATE_COST)
                                        currency_2 = json_fixed!!.getString(apiParams.CALL_RATE_CURRENCY_2)
                                        rate_list = RateList(country_name,
                                                connect_cost, currency_1,
                                                cost, currency_2, img_path)
                                        call_rate_records.add(rate_list!!)
                                        println("Call Rate List::::: COuntry:::"+country_name)
                                        // Adapter call
                                        mAdapter = CallRateAdapter(ctx, R.layout.ratelist_row, call_rate_records)
                                        list!!.setAdapter(mAdapter)
                                        hideDialog()
                                    }
                                }
                            }
                        }
                        // Reached for both the success-message branch and the list branch, and
                        // also when the status is not "200", so the spinner is dismissed here too.
                        hideDialog()
                        completionHandler(response)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        hideDialog()
                        println("Call Rate List error::::::"+e.toString())
                    }
                }, Response.ErrorListener { error ->
            hideDialog()
            // Network or HTTP failures land here; the handler gets null instead of a response.
            VolleyLog.e("Error: ", error.message)
            completionHandler(null)
        }) {

            //This is for Header
            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                headers.put("Content-Type", URLCollection.obj.CONTENT_TYPE)
                headers.put("x-auth-token",URLCollection.obj.XAUTH_TOKEN)
                return headers
            }
        }

        //Adding request to volley request que
        val socketTimeout = 0
        val policy = DefaultRetryPolicy(socketTimeout, -1, 1.0f)
        jsonObjectRequest1.retryPolicy = policy
        // The request goes to the application-wide Volley queue and is tagged with TAG.
        val instance = CrashApplicationClass.getInstance()
        instance!!.addToRequestQueue(jsonObjectRequest1, TAG)


    }//End method


    //Method for Showing Progress Dialog
    private fun showDialog() {
        if(spotDialog != null) {
            if (!spotDialog!!.isShowing()) spotDialog!!.show()
        }
    }

    //Method for dismissing Progress Dialog
    private fun hideDialog() {
        if(spotDialog != null) {
            if (spotDialog!!.isShowing()) spotDialog!!.dismiss()
        }
    }

    /**
     * Inflates the shared main menu; the SearchView itself is wired up in onOptionsItemSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)

        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchItem = menu.findItem(R.id.action_search)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Hides the plan and logout entries and shows the search entry with the tinted icon; it relies
     * on menu_main containing all three ids, because findItem returns null for an absent id.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val items: MenuItem = menu.findItem(R.id.plan)
        items.setVisible(false)
        val logout: MenuItem = menu.findItem(R.id.logout1)
        logout.setVisible(false)
        menu.findItem(R.id.action_search).setVisible(true).setIcon(R.drawable.add_search_tint)
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * The query listener is attached only when the search item is selected, so typing in the
     * SearchView filters nothing before that first selection.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            R.id.action_search -> {
                //Search Filter start
                val am = getSystemService(Context.SEARCH_SERVICE) as SearchManager
                val searchItem = item.actionView as SearchView
                searchItem.setSearchableInfo(am.getSearchableInfo(componentName))
                searchItem.setOnQueryTextListener(this)
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Returning false leaves the submit to the SearchView's default handling; filtering happens
     * only as text changes.
     */
    override fun onQueryTextSubmit(query: String) :Boolean{
        return false
    }

    /**
     * Returning false leaves the SearchView free to run its default handling as well.
     */
    override fun onQueryTextChange(newText: String): Boolean {
        if (mAdapter != null) {
            mAdapter!!.getFilter().filter(newText)
        }
        return false
    }


    /*
 Returns the string value of the key in the JSON message, or null
  */
    fun trimMessage(json: String, key: String): String? {
        var trimmedString: String? = null
        try {
            val obj = JSONObject(json)
            trimmedString = obj.getString(key)
        } catch (e: JSONException) {
            e.printStackTrace()
            return null
        }

        return trimmedString
    }

    /**
     * Uses the application context, so the toast does not hold a reference to this activity.
     */
    fun displayMessage(toastString: String) {
        Toast.makeText(applicationContext, toastString, Toast.LENGTH_LONG).show()
    }

    /**
     * Delete User from Preference
     */
    fun deleteUserFromPref() {
        getSharedPreferences(WIZARD_PREF_NAME, Context.MODE_PRIVATE).edit().clear().commit()
        //Delete account from sip
        contentResolver.delete(SipProfile.ACCOUNT_URI, null, null)
    }

    /**
     * On Touch Listener for Search done
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val DRAWABLE_RIGHT = 2

        val currentText = etAllContSearch!!.getText().toString()
        // Trimmed as in the text watcher: only then is the close icon in the right slot.
        val length = currentText.trim().length
        if (length > 0) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (event.getRawX() >= etAllContSearch!!.getRight() - etAllContSearch!!.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width()) {
                    etAllContSearch!!.setText("")
                    return true
                }
            }
            if (etAllContSearch!!.getText().toString().length == 0 && event.getAction() == MotionEvent.ACTION_DOWN) {
                etAllContSearch!!.requestFocus()
            }
        }
        return false
    }

    /**
     * Broadcast receiver for notify the rate list
     */
    private val mNoRecordFound = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            /**
             * condition to update the UI
             */
            if (intent.action == "com.midetor.midetorApp.callRate.no_record_found") {
                /**
                 * get extras
                 */
                val extras = intent.extras
                /**
                 * condition to update the UI
                 */
                if (extras!!.getString("flag") == "1") {
                    empty.text = "No Record(s) Found."
                    empty.visibility = View.VISIBLE
                }else{
                    empty.visibility = View.INVISIBLE
                }
            }
        }
    }

}
