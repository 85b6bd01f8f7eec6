/*
 * Dialog click listener whose onClick ignores both the dialog and the button index.
 */
package com.midetor.midetorApp.ui.view.kotlin.login

import android.content.DialogInterface

class LoginPostCurrencyListDialogClickListener internal constructor() : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {}
}
