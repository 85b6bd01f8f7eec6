/*
 * Dialog click listener whose onClick takes no action, whichever button or item index is passed.
 */
package com.midetor.midetorApp.ui.view.kotlin.login

import android.content.DialogInterface

@Suppress("UNCHECKED_CAST")
class SignUpPostCountryListDialogClickListener internal constructor() : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {

    }
}
