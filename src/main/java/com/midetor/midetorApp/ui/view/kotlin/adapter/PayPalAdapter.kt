/*
 * Builds one list row per PaypalRechargeGetSet, showing its display amount and description. The
 * adapter indexes the same list it passes to ArrayAdapter, so the row count and the data stay in
 * step.
 */
package com.midetor.midetorApp.ui.view.kotlin.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.midetor.midetorApp.R
import com.midetor.midetorApp.ui.view.kotlin.model.PaypalRechargeGetSet
import com.crashlytics.android.Crashlytics

import io.fabric.sdk.android.Fabric

class PayPalAdapter(private val context: Activity, internal var recharge: MutableList<PaypalRechargeGetSet>): ArrayAdapter<PaypalRechargeGetSet>(context , R.layout.activity_pay_pal_recharge , recharge)
{



    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View
    {

        // Crashlytics is set up again each time a row is requested.
        Fabric.with(context, Crashlytics())

        val  inflater :LayoutInflater = context.layoutInflater
        // A new row is inflated on every call and convertView is ignored. With a null root the
        // attach flag has no effect.
        val listViewItem = inflater.inflate(R.layout.paypal_row , null,true)



        val rupeerecharge:TextView = listViewItem.findViewById(R.id.rupee)
        val rechargedesc:TextView = listViewItem.findViewById(R.id.rechargedescptn)

        // The item is read straight from the backing list, so position must be below its size.
        val rechpos: PaypalRechargeGetSet = recharge[position]

        rupeerecharge.text = rechpos.display_amount



        rechargedesc.text = rechpos.descriptionn

        return  listViewItem



    }


}
