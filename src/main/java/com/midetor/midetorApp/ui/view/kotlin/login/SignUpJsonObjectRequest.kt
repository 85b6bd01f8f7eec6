/*
 * A Volley JsonObjectRequest that sends a fixed Content-Type and x-auth-token, both read from
 * URLCollection.obj, with every request. Method, URL, body and listeners pass straight to the base
 * class. Only the header override differs from it.
 */
package com.midetor.midetorApp.ui.view.kotlin.login

import com.midetor.midetorApp.ui.view.kotlin.model.URLCollection
import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class SignUpJsonObjectRequest(private val signUp: SignUp,
                                       private val path: String,
                                       private  val params: JSONObject,
                                       private val pass1: Ref.ObjectRef<*>,
                                       private val completionHandler: (JSONObject) -> Unit,
                                       method: Int,
                                       url: String,
                                       jsonRequest: JSONObject?,
                                       listener: Response.Listener<JSONObject>?,
                                       errorListener: Response.ErrorListener?):
JsonObjectRequest ( method, url, jsonRequest, listener, errorListener ) {

    /**
     * The throws clause matches the overridden Request.getHeaders; this body never throws it.
     */
    @Throws(AuthFailureError::class)
    override fun getHeaders(): Map<String, String> {
        // A new map is built on each call instead of extending super.getHeaders(), so only these
        // two entries are returned.
        val headers = HashMap<String, String>()
        headers.put("Content-Type", URLCollection.obj.CONTENT_TYPE)

        headers.put("x-auth-token", URLCollection.obj.XAUTH_TOKEN)

        return headers
    }
}
