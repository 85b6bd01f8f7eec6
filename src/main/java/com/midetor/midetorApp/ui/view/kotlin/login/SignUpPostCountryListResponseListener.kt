/*
 * Handles a country-list response. It hides the progress dialog and, on response code "200", fills
 * SignUp's csrecord and cslist with a "Country" placeholder followed by one entry per nested JSON
 * object. It then binds these to the spinner, saves the records through gc and attaches the
 * item-selected listener. The completion handler runs after any response that is parsed without a
 * JSONException.
 */
package com.midetor.midetorApp.ui.view.kotlin.login

import android.util.Log
import android.widget.ArrayAdapter
import com.midetor.midetorApp.R
import com.midetor.midetorApp.models.CountryList
import com.android.volley.Response
import org.json.JSONException
import org.json.JSONObject

@Suppress("UNCHECKED_CAST")
internal class SignUpPostCountryListResponseListener(val signUp: SignUp, private val completionHandler: (JSONObject?) -> Unit) : Response.Listener<JSONObject> {

    override fun onResponse(response: JSONObject) {
        Log.d(signUp.TAG, "/post Country! Response: $response")
        try {
            signUp.hideDialog()
            if (response.getString(signUp.urlapireq.RESPONSECODE) == "200") {
                val resobj = JSONObject(response.toString())
                val it = resobj.keys()
                val cust = CountryList()
                // The placeholder at index 0 keeps spinner positions in line with csrecord, so a
                // selection at position 3 reads csrecord[3].
                cust.id = "0"
                cust.value = "Country"
                signUp.csrecord!!.add(cust)
                signUp.cslist!!.add(cust.value)
                while (it.hasNext()) {
                    var key = it.next()
                    // Only object values become countries. Plain fields, such as the response-code
                    // key, are skipped.
                    if (resobj[key] is JSONObject) {
                        val xx = JSONObject(resobj[key].toString())
                        Log.d("res1", xx.optString("id"))
                        Log.d("res2", xx.optString("value"))
                        val cust = CountryList()
                        cust.id = xx.optString("id")
                        cust.setValue(xx.optString("value"))
                        cust.countrycode = xx.optString("countrycode")
                        signUp.csrecord!!.add(cust)
                        signUp.cslist!!.add(cust.value)
                    }
                    // The adapter is rebuilt on every key pass, and the last one built holds the
                    // whole list.
                    val customerAdapter = ArrayAdapter<String>(signUp.applicationContext, R.layout.spinner_bg, signUp.cslist)
                    customerAdapter.setDropDownViewResource(R.layout.spinner_bg)
                    signUp.countryspin!!.adapter = customerAdapter
                }
                signUp.gc!!.setCountryList(signUp.ctx, signUp.csrecord)
                signUp.countryspin!!.onItemSelectedListener = SignUpPostCountryListItemSelectedListener(this)
            }
            completionHandler(response)
        } catch (extx: JSONException) {
        }
    }
}
