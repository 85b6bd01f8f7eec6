/*
 * Holds an amount, its display text and a description as three mutable strings set at
 * construction.
 */
package com.midetor.midetorApp.ui.view.kotlin.model

class PaypalRechargeGetSet(amount:String, display_amount:String, descriptionn:String) {

    var amount: String = amount
    var display_amount: String = display_amount
    var descriptionn: String = descriptionn

}
