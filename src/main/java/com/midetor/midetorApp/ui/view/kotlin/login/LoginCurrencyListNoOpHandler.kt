/*
 * Singleton callback that takes a nullable JSON object and does nothing, for use wherever a
 * completion handler is required.
 */
package com.midetor.midetorApp.ui.view.kotlin.login

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda
import org.json.JSONObject

internal object LoginCurrencyListNoOpHandler : Lambda<Unit>(1), Function1<JSONObject?, Unit> {
    override fun invoke(jsonObject: JSONObject?) {}
}
