/*
 * Holds four mutable strings (notes, payment date, credit and type), each set from the constructor
 * argument of the same name.
 */
package com.midetor.midetorApp.ui.view.kotlin.model

class PaymentHistoryGetSet(notes:String,payment_date:String,credit:String,type:String) {

    var notes: String = notes
    var payment_date: String = payment_date
    var credit: String = credit
    var type: String = type
}
