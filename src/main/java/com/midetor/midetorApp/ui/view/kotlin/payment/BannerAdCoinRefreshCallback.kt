/*
 * Private singleton callback that accepts a nullable JSON response and does nothing with it.
 */
package com.midetor.midetorApp.ui.view.kotlin.payment

import org.json.JSONObject

private object BannerAdCoinRefreshCallback : Function1<JSONObject?, Unit> {
    override fun invoke(pResponse: JSONObject?) {
        // The response is ignored.
    }
}
