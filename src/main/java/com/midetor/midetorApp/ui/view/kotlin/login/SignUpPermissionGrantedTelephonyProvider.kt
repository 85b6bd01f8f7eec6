/*
 * Builds a function that returns the Context's telephony system service, cast to TelephonyManager,
 * each time it is called.
 */
package com.midetor.midetorApp.ui.view.kotlin.login

import android.content.Context
import android.telephony.TelephonyManager

internal fun SignUp.permissionGrantedTelephonyProvider(): (Context) -> TelephonyManager {
    return {
        it!!.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    }
}
