/*
 * Private singleton click listener whose onClick does nothing with the clicked view.
 */
package com.midetor.midetorApp.ui.view.kotlin.payment

import android.view.View

private object CollectClickListener : View.OnClickListener {
    override fun onClick(view: View) {
        // Clicks are ignored.
    }
}
