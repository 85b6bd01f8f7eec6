/*
 * Builds a Volley JSON request from the method, URL, body and listeners given to the constructor
 * and adds two headers whose values come from URLCollection.obj; the response or error goes to the
 * listener passed in.
 */
package com.midetor.midetorApp.ui.view.kotlin.payment

import com.midetor.midetorApp.ui.view.kotlin.model.URLCollection
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

internal class AddClickRequest(
    private val outer: EarnFreeCredit,
    private val path1: String,
    private val path: String,
    private val addparams: JSONObject,
    private val completionHandler: (JSONObject?) -> Unit,
    method: Int,
    url: String,
    body: JSONObject,
    listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener
) : JsonObjectRequest(method, url, body, listener, errorListener) {
    /**
     * Builds a new map on each call, so the headers carry whatever values URLCollection.obj holds
     * when Volley asks for them.
     */
    override fun getHeaders(): Map<String, String> {
        val params = HashMap<String, String>()

        params["Content-Type"] =
            URLCollection.obj.CONTENT_TYPE
        params["x-auth-token"] =
            URLCollection.obj.XAUTH_TOKEN

        return params

    }
}
