/*
 * Reacts to a choice in the sign-up country spinner. It styles the shown item, copies the chosen
 * record's id and name into SignUp, and switches between the country-code label and the
 * phone-field icon. It reaches SignUp through the response listener that filled the spinner, so
 * spinner positions index that same csrecord list.
 */
package com.midetor.midetorApp.ui.view.kotlin.login

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import com.midetor.midetorApp.R

@Suppress("UNCHECKED_CAST")
class SignUpPostCountryListItemSelectedListener internal constructor(private val outer: SignUpPostCountryListResponseListener) : AdapterView.OnItemSelectedListener {

    private val signUp: SignUp
        get() = outer.signUp

    override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // The keypad is hidden only when the selected item's text is empty.
        if (signUp.countryspin!!.getSelectedItem().toString().length == 0) {
            signUp.gc!!.hideKeypad(signUp as Activity?)
        }
        val tv = parent.getChildAt(0) as TextView
        tv.setTextColor(Color.WHITE)
        val font = Typeface.createFromAsset(signUp.applicationContext.assets, "fonts/futuramediumbt.ttf")
        tv.typeface = font
        signUp.countryID = signUp.csrecord!![position].id
        signUp.countryName = signUp.csrecord!![position].value
        // Position 0 is the "Country" placeholder that the response listener adds with id "0".
        // Choosing it hides the code label and restores the phone icon.
        if (signUp.countryName == "Country") {
            (signUp.findViewById<View>(R.id.cntrycode) as TextView).visibility = View.GONE
            val img = signUp.applicationContext.resources.getDrawable(R.drawable.iv_mobile_no)
            signUp.ph_no!!.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null)
        } else {
            val cn = signUp.findViewById<View>(R.id.cntrycode) as TextView
            cn.visibility = View.VISIBLE
            cn.text = signUp.csrecord!![position].countrycode
            signUp.ph_no!!.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>) {

    }
}
