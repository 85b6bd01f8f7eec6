/*
 * Returns a currency-list reload callback that accepts a JSON result and does nothing with it.
 */
package com.midetor.midetorApp.ui.view.kotlin.login

import org.json.JSONObject

@Suppress("UNCHECKED_CAST")
internal fun SignUp.currencyListReloadCallback(): (JSONObject?) -> Unit {
    return {
    }
}
