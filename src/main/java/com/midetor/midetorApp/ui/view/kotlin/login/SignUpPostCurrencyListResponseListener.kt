/*
 * Handles a Volley JSON response that lists currencies. When the response code is "200", it fills
 * the sign-up screen's currency record and name lists, stores the records through gc, and binds
 * the names to the currency spinner with a selection listener. The completion handler then
 * receives the raw response.
 */
package com.midetor.midetorApp.ui.view.kotlin.login

import android.util.Log
import android.widget.ArrayAdapter
import com.midetor.midetorApp.R
import com.midetor.midetorApp.models.CurrencyList
import com.android.volley.Response
import org.json.JSONException
import org.json.JSONObject

class SignUpPostCurrencyListResponseListener(val signUp: SignUp, private val completionHandler: (JSONObject) -> Unit): Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject?) {
        Log.d(signUp.TAG, "/post Currency!" + " " + "Response: $response")

        try {
            signUp.hideDialog()
            val rescod = response!!.getString(signUp.urlapireq.RESPONSECODE)

            if (rescod.equals("200")) {
                val resobj = JSONObject(response!!.toString())
                val keys = resobj.keys()
                var cust: CurrencyList = CurrencyList()
                // A placeholder with id "0" always goes in first. Spinner position 0 is then the
                // "Currency" prompt, and each real currency sits at the same index in both
                // currrecord and currlist.
                cust.currencyId = "0"
                cust.currencyName = "Currency"
                signUp.currrecord!!.add(cust)
                signUp.currlist!!.add(cust.currencyName)

                while (keys.hasNext()) {
                    val key = keys.next()
                    // Only values that are nested objects count as currencies; all other fields
                    // are skipped.
                    if (resobj.get(key) is JSONObject) {

                        val xx = JSONObject(resobj.get(key).toString())

                        // A missing "id" or "value" reads as an empty string.
                        Log.d("res1", xx.optString("id"))
                        Log.d("res2", xx.optString("value"))

                        cust = CurrencyList()
                        cust.currencyId = xx.optString("id")
                        cust.currencyName = xx.optString("value")

                        signUp.currrecord!!.add(cust)
                        signUp.currlist!!.add(cust.currencyName)
                        // Called after every addition, each time passing the whole list built so
                        // far.
                        signUp.gc!!.setCurrencyList(signUp.ctx, signUp.currrecord)
                    }
                }
                val customerAdapter: ArrayAdapter<String> = ArrayAdapter<String>(signUp.applicationContext,
                        R.layout.spinner_bg,
                        signUp.currlist)

                customerAdapter.setDropDownViewResource(R.layout.spinner_bg)

                signUp.currency!!.adapter = customerAdapter
                signUp.currency!!.setOnItemSelectedListener(SignUpPostCurrencyListItemSelectedListener(this))
            }

            // Reached for any response code, not only "200", as long as no JSONException was
            // thrown.
            completionHandler.invoke(response)
        } catch (e: JSONException) {

        }
    }
}
