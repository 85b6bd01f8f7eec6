/*
 * Singleton function that gives back the TelephonyManager from the telephony system service of
 * whatever Context it receives.
 */
package com.midetor.midetorApp.ui.view.kotlin.login

import android.content.Context
import android.telephony.TelephonyManager
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal object LoginPreLollipopTelephonyProvider : Lambda<TelephonyManager>(1), Function1<Context, TelephonyManager> {
    override fun invoke(context: Context): TelephonyManager {
        // The cast to a non-null type throws if the lookup yields null.
        return context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    }
}
