/*
 * Shows the signed-in user's payment history as a paged list and fetches each page with a Volley
 * POST. onCreate builds one reusable request body, and onResume clears the list and requests the
 * first page. postPaymentHistory appends each reply's rows and re-arms the adapter's load-more
 * callback, which posts a delayed runnable for the next page. The fields to, count, fromvalue and
 * flagh hold the paging state that all three share. A "yes" flag kept in GlobalClass suppresses
 * the spinner once any page has loaded.
 */
package com.midetor.midetorApp.ui.view.kotlin.payment

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.midetor.midetorApp.CrashApplicationClass
import com.midetor.midetorApp.MainActivity
import com.midetor.midetorApp.R
import com.midetor.midetorApp.api.GlobalClass
import com.midetor.midetorApp.helper.PrefManager
import com.midetor.midetorApp.ui.view.java.model.OnLoadMoreListener
import com.midetor.midetorApp.ui.view.kotlin.adapter.PaymentHistoryAdapter
import com.midetor.midetorApp.ui.view.kotlin.model.APIReqParam
import com.midetor.midetorApp.ui.view.kotlin.model.PaymentHistoryGetSet
import com.midetor.midetorApp.ui.view.kotlin.model.URLCollection
import com.midetor.midetorApp.utils.PreferencesProviderWrapper
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyLog
import com.android.volley.toolbox.JsonObjectRequest
import com.crashlytics.android.Crashlytics
import com.google.gson.Gson

import dmax.dialog.SpotsDialog

import io.fabric.sdk.android.Fabric

import java.util.ArrayList
import java.util.HashMap

import kotlin.text.Charsets

import org.json.JSONArray
import org.json.JSONObject

class PaymentHistory : AppCompatActivity()
{
    private val context = this
    val TAG = "PaymentHistory"
    lateinit var tool : Toolbar
    lateinit var tv: TextView
    internal var bundle = Bundle()
    lateinit var paymentamountList : ArrayList<PaymentHistoryGetSet>
    lateinit var paymentlist : RecyclerView
    lateinit var spotDialog: SpotsDialog
    lateinit var tex : TextView
    lateinit var paramspaypal : JSONObject
    lateinit var pathpaypal : String
    /**
     * Row count the loaded list must reach before another page is requested; it starts at 10 and
     * grows by 10 per page.
     */
    internal  var count = 10
    /**
     * Set to true by onResume and by the paging runnable, and back to false once a reply arrives.
     * Only while it is true does a "success" reply show its message, and while it is true a
     * load-more event drops the runnable instead of scheduling it.
     */
    var flagh : Boolean = false
    /**
     * Row offset of the next request; it is written into object_limit_params on every call.
     */
    internal var to : Int = 0
    /**
     * Initialised from count, so 10; onLoadMore later sets it to count + 10.
     */
    internal var fromvalue = count
    lateinit var tovalue : String
    /**
     * A string copy of fromvalue taken once in onCreate, so it stays "10" and every request's
     * limit is "to,10".
     */
    lateinit var from_val : String
    lateinit var adapter : PaymentHistoryAdapter
    private var gc: GlobalClass? = null
    private val handler = Handler()
    //    Preferences variables
    var ctx: Context? = null
    private var pref: PrefManager? = null
    private var prefProviderWrapper: PreferencesProviderWrapper?=null

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        Fabric.with(applicationContext, Crashlytics())
        setContentView(R.layout.payment_history)

        ctx=context
        tool=findViewById<Toolbar>(R.id.toolbar) as Toolbar
        tv=findViewById<TextView>(R.id.toolbar_text) as TextView
        setSupportActionBar(tool)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        tv.setText(R.string.hint_fund_history)
        tv.setTextColor(resources.getColor(R.color.recordingandcodec))
        tool.navigationIcon=resources.getDrawable(R.drawable.backarrow)
        tool.setNavigationOnClickListener(View.OnClickListener {
            onBackPressed()
        })

        // The spinner shown by showDialog and hidden by hideDialog; both need this to exist, so it
        // is created before any request can run.
        spotDialog = SpotsDialog(ctx,R.style.CustomSpotDialog)
        gc = GlobalClass.getInstance()
        paymentlist=findViewById(R.id.listpayment) as RecyclerView
        tex=findViewById(R.id.empty) as TextView
        tex.visibility=View.GONE
        paymentlist.layoutManager=LinearLayoutManager(ctx,LinearLayoutManager.VERTICAL,false)
        paymentamountList= ArrayList<PaymentHistoryGetSet>()
        pref =  PrefManager(ctx)
        prefProviderWrapper = PreferencesProviderWrapper(ctx)
        val urlapireq = APIReqParam()
        // Reads the stored sign-up id and token; the id also filters the query, and both are sent
        // in the body.
        val credential= pref!!.signUpCredential
        val IDD= credential.get("id")
        val TOKEN= credential.get("token")
        //        paypal Params
         val objectparam ="id,type,reference,payment_date,notes,payment_by,credit"
        pathpaypal="object"
        // Where clause {"accountid":["=", id]}, serialised with Gson and sent as a string field.
        val cdrs2 = HashMap<String, ArrayList<String>>()
        val accountid = ArrayList<String>()
        accountid.add("=")
        accountid.add(IDD.toString())
        cdrs2.put("accountid", accountid)
        val gson1 = Gson()
        val json1 = gson1.toJson(cdrs2)
        tovalue=to.toString()
        from_val=fromvalue.toString()
        //        currency converter
        val payment_date = ArrayList<String>()
        payment_date.add("payment_date")
        val payment_credit = ArrayList<String>()
        payment_credit.add("credit")
        // Tells the server to convert payment_date as a DATE and credit as a CURRENCY.
        val currencyConverstion = HashMap<String, ArrayList<String>>()
        currencyConverstion.put("DATE",payment_date)
        currencyConverstion.put("CURRENCY",payment_credit)
        val jsonsCurrencyCon = gson1.toJson(currencyConverstion)
        // The limit is "offset,rows", "0,10" on first load; postPaymentHistory rewrites it from to
        // before each request, so a later page asks for the next 10 rows.
        val object_limitparam=tovalue+","+from_val
        paramspaypal = JSONObject()
        paramspaypal.put(urlapireq.ID,IDD)
        paramspaypal.put(urlapireq.TOKEN,TOKEN)
        paramspaypal.put("object", "payments")
        paramspaypal.put("object_params", objectparam)
        paramspaypal.put("object_limit_params", object_limitparam)
        paramspaypal.put("object_orderby_params", "payment_date DESC")
        paramspaypal.put("object_where_params", json1)
        paramspaypal.put("object_convert_params",jsonsCurrencyCon)
        adapter = PaymentHistoryAdapter(paymentlist, paymentamountList,ctx)
        paymentlist.adapter=adapter
        // The same adapter is reattached after every reply, so its paging setup made here stays in
        // effect.
        adapter.setUpPaging(paymentlist, paymentamountList, this)

    }

    override fun onResume() {
        super.onResume()
        // This local shadows the gc field, which the inner check at the next network test uses.
        var gc=GlobalClass.getInstance()
        if (gc.isNetworkAvailable(this))
        {
            // call network
            println("On Resume")
            // A non-empty list means an earlier load finished, so any open spinner is closed
            // before the list is rebuilt.
            if(paymentamountList.size > 0){
                hideDialog()
            }
            // Resetting the list and the paging state makes each resume reload from offset 0
            // rather than append duplicates.
            paymentamountList.clear()
            flagh=true
            count=10
            to=0
            if (gc!!.isNetworkAvailable(ctx)) {
                postPaymentHistory(pathpaypal, paramspaypal, {})

            }else{
                hideDialog()
                tex.visibility=View.VISIBLE
                tex.setText(R.string.err_network)
            }

        }
        else
        {
            hideDialog()
            tex.visibility=View.VISIBLE
            tex.setText(R.string.err_network)
        }

    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    fun postPaymentHistory(path: String, params: JSONObject, completionHandler: (JSONObject?) -> Unit)
    {
        // The comparison ignores case. Once a reply with rows has set the flag to "yes", later
        // requests, including paging, show no spinner.
        if (gc!!.getPaymenthistory(ctx).equals("yes",true)){
            println("history loading 1 "+ gc!!.getPaymenthistory(ctx))
            hideDialog()
        }else{
            showDialog()}
        // Reuses the shared params object, so only the limit changes between pages: the first page
        // is "0,10" and after one load-more it is "10,10".
        params.put("object_limit_params", to.toString()+","+from_val)
        System.out.println("Payment History Params : $params")

        val jsonObjReq = object : JsonObjectRequest(Request.Method.POST, URLCollection.obj.BASE_URL+path, params,
            Response.Listener { response ->
                System.out.println("Payment history response:::::${response.toString()}")
                hideDialog()
                val obj = JSONObject(response.toString())
                System.out.println("Payment Histrory$response")
                System.out.println("Payment flag$flagh")

                // A reply carrying a "success" key adds no rows; its text is shown in the
                // empty-state view only while flagh is true.
                if(obj.has("success"))
                {
                    if (flagh == true){
                        tex.visibility=View.VISIBLE
                        tex.gravity=Gravity.CENTER
                        if(paymentlist.visibility == View.GONE){
                        }
                        tex.setText(obj.getString("success"))
                    }
                }
                else {
                    // Marks that history has loaded, which suppresses the spinner on later calls.
                    gc!!.setPaymenthistory(ctx,"yes")

                    val products = JSONArray()
                    products.put(obj)
                    val resobj = JSONObject(obj.toString())
                    // Every top-level value that is a JSON object becomes one row built from its
                    // notes, payment_date, credit and type strings. Any other value is skipped.
                    // For example, a reply holding two such objects adds two rows. getString
                    // throws if one of those four keys is missing.
                    val iter = resobj.keys()
                    while (iter.hasNext()) {
                        val key = iter.next()
                        if (resobj.get(key) is JSONObject) {
                            val resobj1 = JSONObject(resobj.get(key).toString())
                            val notes = resobj1.getString("notes")
                            val paymentDate = resobj1.getString("payment_date")
                            val credit = resobj1.getString("credit")
                            val type = resobj1.getString("type")
                            val plist = PaymentHistoryGetSet(notes, paymentDate, credit, type)
                            paymentamountList.add(plist)
                        }
                    }
                    paymentlist.adapter = PaymentHistoryAdapter(paymentlist, paymentamountList,ctx)
               // The shared adapter is what ends up attached, and setLoaded and the listener below
               // are called on it.
               paymentlist.adapter=adapter
                    adapter.setLoaded()
                    // The listener is replaced on every reply with rows, so only the latest one
                    // fires.
                    adapter.setOnLoadMoreListener(object : OnLoadMoreListener {
                        override fun onLoadMore()
                        {
                            hideDialog()
                            gc!!.setPaymenthistory(ctx,"yes")
                            // With count at 10, the next page starts at row 10 (to) and count
                            // becomes 20 (fromvalue) once it is requested.
                            to=count
                            fromvalue=count+10
                            // A page counts as full when the list has at least count rows. With
                            // count 10, ten rows lead to another request and seven rows show the
                            // completion toast.
                            if (paymentamountList.size >= count)
                            {
                                adapter.notifyItemChanged(paymentamountList.size - 1)

                                val runnable = Runnable {
                                    Log.e("HANDLER", "run: Outside Runnable")
                                    flagh=true
                                    // After the first load-more, count becomes 20, so the next
                                    // check needs at least 20 rows.
                                    count=fromvalue
                                    paymentlist.adapter = PaymentHistoryAdapter(paymentlist, paymentamountList,ctx)
                        paymentlist.adapter=adapter
                                    // Without a network the runnable does not request, but it
                                    // still refreshes the adapter.
                                    if(gc!!.isNetworkAvailable(ctx)){
                                        postPaymentHistory(pathpaypal, paramspaypal, {})
                                    }
                                    adapter.notifyDataSetChanged()
                                }

                                // flagh is set to true in onResume and inside the runnable, and
                                // back to false when a reply arrives. While it is true, the runnable
                                // is removed instead of posted. It is scheduled, with a 2000 ms
                                // delay, only when flagh is false.
                                if (flagh) {
                                    Log.e("HANDLER", "run: Runnable")
                                    handler.removeCallbacks(runnable)
                                } else {

                                    handler.postDelayed(runnable, 2000)

                                }

                            } else {
                                Toast.makeText(ctx, "Loading data completed", Toast.LENGTH_SHORT).show()
                            }

                        }
                    })
                }
                // Cleared after each reply, so a later load-more event schedules the runnable
                // rather than removing it.
                flagh=false
                completionHandler(response)

            }, Response.ErrorListener { error ->
                VolleyLog.e(TAG, "/post request fail Paypal! Error: " + error.message)
                hideDialog()
                val response = error.networkResponse
                if (response != null && response.data != null) {
                    val status = response.statusCode
                    // A 401 status shows an account-inactive alert. Pressing OK marks the user
                    // logged out, sets has_been_quit and calls disconnect on a new MainActivity
                    // with this activity.
                    if (error.networkResponse.statusCode==401){
                        val alertDialog = AlertDialog.Builder(ctx).create()
                        alertDialog.setTitle(R.string.account_inactive)
                        alertDialog.setButton("OK", object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                pref!!.setLoggedIn(false)
                                prefProviderWrapper!!.setPreferenceBooleanValue("has_been_quit", true)
                                val hm = MainActivity()
                                hm.disconnect(true,this@PaymentHistory)
                            }
                        })
                        alertDialog.show()
                    }else{
                        // For any other status that has a body, the body is decoded as UTF-8,
                        // trimMessage is given the "error" key, and a non-null result is shown.
                        var json: String? = String(response.data, Charsets.UTF_8)
                        json = gc!!.trimMessage(json, "error")
                        if (json != null) {
                            gc!!.displayMessage(ctx, json)
                        }
                    }
                }
                hideDialog()
                completionHandler(null)
                completionHandler(null)
            })
        {
            // Each request sends the fixed content type and x-auth-token from URLCollection.
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["Content-Type"] = URLCollection.obj.CONTENT_TYPE
                headers["x-auth-token"] = URLCollection.obj.XAUTH_TOKEN
                return headers
            }
        }
        // Passed to Volley as an initial timeout of 0 ms, a maximum retry count of -1 and the
        // default backoff multiplier.
        jsonObjReq.retryPolicy = DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // Adding request to request queue
        CrashApplicationClass.getInstance()?.addToRequestQueue(jsonObjReq, TAG)

    }

    /**
     * method to show loading dialog
     */
    private fun showDialog() {
        // The isShowing check lets callers request the spinner repeatedly without stacking show
        // calls.
        if (!spotDialog!!.isShowing)
            spotDialog!!.show()
    }

    /**
     * method to hide/remove loading dialog
     */
    private fun hideDialog() {
        // Safe to call when nothing is showing, which the response and error paths rely on since
        // they may call it more than once.
        if (spotDialog!!.isShowing)
            spotDialog!!.dismiss()
    }
}
