/*
 * Builds a function that returns the Context's telephony system service, cast to TelephonyManager,
 * on each call.
 */
package com.midetor.midetorApp.ui.view.kotlin.login

import android.content.Context
import android.telephony.TelephonyManager

internal fun SignUp.preLollipopTelephonyProvider(): (Context) -> TelephonyManager {
    return {
        it!!.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    }
}
