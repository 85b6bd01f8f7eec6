/*
 * Reacts to a choice in the currency spinner. It hides the keypad, styles the visible item in
 * white with the bundled font, clears the currency error once a real entry is chosen, and stores
 * that record's currencyId on SignUp. Positions index currrecord directly.
 */
package com.midetor.midetorApp.ui.view.kotlin.login

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.widget.AdapterView
import android.widget.TextView

@Suppress("UNCHECKED_CAST")
class SignUpPostCurrencyListItemSelectedListener internal constructor(private val outer: SignUpPostCurrencyListResponseListener) : AdapterView.OnItemSelectedListener {

    private val signUp: SignUp
        get() = outer.signUp

    override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        signUp.gc!!.hideKeypad(signUp as Activity?)
        val tv = parent.getChildAt(0) as TextView
        tv.setTextColor(Color.WHITE)
        val font = Typeface.createFromAsset(signUp.applicationContext.assets, "fonts/futuramediumbt.ttf")
        tv.typeface = font
        // The error is cleared only when something other than the "Currency" placeholder is
        // selected, so choosing the placeholder leaves any error in place.
        if (signUp.currency!!.getSelectedView() != null && signUp.currency!!.getSelectedItem().toString() != "Currency") {
            signUp.setError("", "Currency")
        }
        signUp.currencyId = signUp.currrecord!![position].currencyId
    }

    override fun onNothingSelected(parent: AdapterView<*>) {

    }

}
