/*
 * Dialog click listener whose onClick has an empty body, so clicks do nothing.
 */
package com.midetor.midetorApp.ui.view.kotlin.login

import android.content.DialogInterface

class CurrencyDialogClickListener: DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
    }
}
