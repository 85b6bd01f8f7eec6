/*
 * Builds a function that looks up the TelephonyManager system service from whatever Context it
 * receives and casts the result.
 */
package com.midetor.midetorApp.ui.view.kotlin.login

import android.content.Context
import android.telephony.TelephonyManager

internal fun SignUp.permissionDialogTelephonyProvider(): (Context) -> TelephonyManager {
    return {
        it!!.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    }
}
