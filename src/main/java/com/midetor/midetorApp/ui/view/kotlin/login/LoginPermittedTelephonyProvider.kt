/*
 * Singleton function that maps any Context to the TelephonyManager returned by its telephony
 * system service lookup.
 */
package com.midetor.midetorApp.ui.view.kotlin.login

import android.content.Context
import android.telephony.TelephonyManager
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal object LoginPermittedTelephonyProvider : Lambda<TelephonyManager>(1), Function1<Context, TelephonyManager> {
    override fun invoke(context: Context): TelephonyManager {
        // The cast to a non-null type throws on a null service.
        return context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    }
}
