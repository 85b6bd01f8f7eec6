/*
 * Dialog button listener that dismisses the AlertDialog given at construction, ignoring the
 * DialogInterface and the which index passed to onClick.
 */
package com.midetor.midetorApp.ui.view.kotlin.payment

import android.app.AlertDialog
import android.content.DialogInterface

private class WheelAdNotReadyDismissListener(private val alertDialog: AlertDialog) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        //do nothing and dismiss the dialog
        alertDialog.dismiss()
    }
}
