/*
 * Returns a post-signup callback that accepts a JSON result and does nothing with it.
 */
package com.midetor.midetorApp.ui.view.kotlin.login

import org.json.JSONObject

internal fun SignUp.postSignupCallback(): (JSONObject?) -> Unit {
    return {
    }
}
