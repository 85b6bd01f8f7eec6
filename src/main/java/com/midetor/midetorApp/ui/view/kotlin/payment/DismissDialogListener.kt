/*
 * Closes one dialog that it holds when a dialog button is clicked.
 */
package com.midetor.midetorApp.ui.view.kotlin.payment

import android.app.AlertDialog
import android.content.DialogInterface

internal class DismissDialogListener(private val alertDialog: AlertDialog) :
    DialogInterface.OnClickListener {

    /**
     * Both arguments are ignored, so any button dismisses the held dialog.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        alertDialog.dismiss()
    }
}
