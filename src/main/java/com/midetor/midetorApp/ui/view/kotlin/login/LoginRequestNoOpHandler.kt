/*
 * Singleton completion callback for a JSON object, possibly null, with an empty body.
 */
package com.midetor.midetorApp.ui.view.kotlin.login

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda
import org.json.JSONObject

internal object LoginRequestNoOpHandler : Lambda<Unit>(1), Function1<JSONObject?, Unit> {
    override fun invoke(jsonObject: JSONObject?) {}
}
