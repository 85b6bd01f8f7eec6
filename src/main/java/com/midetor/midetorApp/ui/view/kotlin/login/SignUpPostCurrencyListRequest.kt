/*
 * Volley JSON request that overrides only getHeaders. Method, URL, body and listeners go to
 * JsonObjectRequest unchanged.
 */
package com.midetor.midetorApp.ui.view.kotlin.login

import com.midetor.midetorApp.ui.view.kotlin.model.URLCollection
import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

@Suppress("UNCHECKED_CAST")
class SignUpPostCurrencyListRequest internal constructor(private val signUp: SignUp, private val params: JSONObject, private val completionHandler: (JSONObject?) -> Unit, method: Int, url: String?, params1: JSONObject?, listener: Response.Listener<JSONObject>?, errorListener: Response.ErrorListener?) : JsonObjectRequest(method, url, params1, listener, errorListener) {

    @Throws(AuthFailureError::class)
    override fun getHeaders(): Map<String, String> {
        // Each call returns a new map holding the JSON content type and the auth token as it is
        // when the request is sent.
        val headers: MutableMap<String, String> = HashMap()
        headers["Content-Type"] = "application/json"
        headers["x-auth-token"] = URLCollection.obj.XAUTH_TOKEN
        return headers
    }
}
