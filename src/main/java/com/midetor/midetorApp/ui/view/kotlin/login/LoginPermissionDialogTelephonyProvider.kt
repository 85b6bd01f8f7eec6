/*
 * Singleton function that returns the TelephonyManager obtained from the telephony system service
 * of the given Context.
 */
package com.midetor.midetorApp.ui.view.kotlin.login

import android.content.Context
import android.telephony.TelephonyManager
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal object LoginPermissionDialogTelephonyProvider : Lambda<TelephonyManager>(1), Function1<Context, TelephonyManager> {
    override fun invoke(context: Context): TelephonyManager {
        // The non-null cast throws if the service lookup returns null.
        return context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    }
}
