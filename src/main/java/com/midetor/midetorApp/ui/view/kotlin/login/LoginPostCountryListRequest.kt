/*
 * Volley JSON request that sends a fixed application/json content type and the auth token from
 * URLCollection.obj as headers. The superclass receives method, URL, optional body and both
 * listeners unchanged. The Login and completion handler are stored as private fields.
 */
package com.midetor.midetorApp.ui.view.kotlin.login

import com.midetor.midetorApp.ui.view.kotlin.model.URLCollection
import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

class LoginPostCountryListRequest internal constructor(private val login: Login,
                               private val completionHandler: (JSONObject?) -> Unit
, method: Int, url: String, jsonRequest: JSONObject?, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) : JsonObjectRequest(method, url, jsonRequest, listener, errorListener) {
    @Throws(AuthFailureError::class)
    override fun getHeaders(): Map<String, String> {
        val headers = HashMap<String, String>()
        // Written here as a literal rather than read from URLCollection.obj as some sibling
        // requests do.
        headers["Content-Type"] = "application/json"
        headers["x-auth-token"] = URLCollection.obj.XAUTH_TOKEN
        return headers
    }
}
