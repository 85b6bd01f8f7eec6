/*
 * Dialog button listener that dismisses the AlertDialog given at construction, not the
 * DialogInterface passed to onClick.
 */
package com.midetor.midetorApp.ui.view.kotlin.payment

import android.app.AlertDialog
import android.content.DialogInterface

private class TapAdNotReadyDismissListener(private val alertDialog: AlertDialog) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        alertDialog.dismiss()
    }
}
