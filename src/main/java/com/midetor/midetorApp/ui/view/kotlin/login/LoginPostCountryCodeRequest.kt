/*
 * Volley JSON request that adds two headers: a content type and an auth token, both read from
 * URLCollection.obj. Method, URL, optional body and both listeners go unchanged to
 * JsonObjectRequest, which hands the parsed reply or the error to those listeners. The Login,
 * path, parameters and completion handler are kept as private fields.
 */
package com.midetor.midetorApp.ui.view.kotlin.login

import com.midetor.midetorApp.ui.view.kotlin.model.URLCollection
import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

class LoginPostCountryCodeRequest internal constructor(private val login: Login,
                               private val path: String,
                               private val params: JSONObject,
                               private val completionHandler: (JSONObject?) -> Unit
, method: Int, url: String, jsonRequest: JSONObject?, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) : JsonObjectRequest(method, url, jsonRequest, listener, errorListener) {
    @Throws(AuthFailureError::class)
    override fun getHeaders(): Map<String, String> {
        // Volley asks for the headers when it builds the connection, and each call returns a new
        // map.
        val headers = HashMap<String, String>()
        headers["Content-Type"] = URLCollection.obj.CONTENT_TYPE
        headers["x-auth-token"] = URLCollection.obj.XAUTH_TOKEN
        return headers
    }
}
