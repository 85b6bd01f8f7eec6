/*
 * Dialog click listener that does nothing, whichever button is pressed.
 */
package com.midetor.midetorApp.ui.view.kotlin.login

import android.content.DialogInterface

class LoginPostCountryListDialogClickListener internal constructor() : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {}
}
