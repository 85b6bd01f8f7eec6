/*
 * Singleton one-argument callback that accepts a JSON object, possibly null, and ignores it.
 */
package com.midetor.midetorApp.ui.view.kotlin.login

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda
import org.json.JSONObject

internal object LoginCountryListNoOpHandler : Lambda<Unit>(1), Function1<JSONObject?, Unit> {
    override fun invoke(jsonObject: JSONObject?) {}
}
