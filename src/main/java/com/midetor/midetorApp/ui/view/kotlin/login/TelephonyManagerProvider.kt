/*
 * Singleton function object that returns the Context's TelephonyManager system service, usable
 * wherever a (Context) -> TelephonyManager is expected.
 */
package com.midetor.midetorApp.ui.view.kotlin.login

import android.content.Context
import android.telephony.TelephonyManager

object TelephonyManagerProvider : (Context) -> TelephonyManager {
    override fun invoke(context: Context): TelephonyManager {
        return context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    }
}
