/*
 * Volley JSON request whose getHeaders returns a fresh map with a literal application/json content
 * type and the auth token from URLCollection.obj. Method, URL, optional body and the success and
 * error listeners go straight to JsonObjectRequest. The Login, parameters and completion handler
 * are held as private fields.
 */
package com.midetor.midetorApp.ui.view.kotlin.login

import com.midetor.midetorApp.ui.view.kotlin.model.URLCollection
import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

class LoginPostCurrencyListRequest internal constructor(private val login: Login,
                               private val params: JSONObject,
                               private val completionHandler: (JSONObject?) -> Unit
, method: Int, url: String, jsonRequest: JSONObject?, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) : JsonObjectRequest(method, url, jsonRequest, listener, errorListener) {
    @Throws(AuthFailureError::class)
    override fun getHeaders(): Map<String, String> {
        val headers = HashMap<String, String>()
        headers["Content-Type"] = "application/json"
        // The token is read again on each header request.
        headers["x-auth-token"] = URLCollection.obj.XAUTH_TOKEN
        return headers
    }
}
