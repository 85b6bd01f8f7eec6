/*
 * Volley JSON request whose headers carry the content type and auth token from URLCollection.obj.
 * JsonObjectRequest receives method, URL, optional body and both listeners unchanged, and reports
 * the parsed reply or the failure through them. The Login, path, JSON parameters and completion
 * handler are kept as private fields.
 */
package com.midetor.midetorApp.ui.view.kotlin.login

import com.midetor.midetorApp.ui.view.kotlin.model.URLCollection
import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

class LoginRequest internal constructor(private val login: Login,
                               private val path: String,
                               private val jsonParams: JSONObject,
                               private val completionHandler: (JSONObject?) -> Unit
, method: Int, url: String, jsonRequest: JSONObject?, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) : JsonObjectRequest(method, url, jsonRequest, listener, errorListener) {
    @Throws(AuthFailureError::class)
    override fun getHeaders(): Map<String, String> {
        // Volley requests headers while preparing the connection; a new map is built on every
        // call.
        val headers = HashMap<String, String>()
        headers["Content-Type"] = URLCollection.obj.CONTENT_TYPE
        headers["x-auth-token"] = URLCollection.obj.XAUTH_TOKEN
        return headers
    }
}
