/*
 * Builds the payment page: four buttons each start their own activity, and a list shows the stored
 * recharge amounts. onCreateView wires the buttons, registers amountsChanged and fills the list
 * once; each matching broadcast after that calls showAmounts again, which rebuilds recharge from
 * GlobalClass and PrefManager and sets a fresh adapter. A row tap passes recharge[position] to
 * pay, so recharge must stay in the adapter's order. onDestroyView unregisters the receiver
 * registered in onCreateView.
 */
package com.midetor.midetorApp.ui.view.kotlin.payment

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView

import com.midetor.midetorApp.R
import com.midetor.midetorApp.api.GlobalClass
import com.midetor.midetorApp.helper.PrefManager
import com.midetor.midetorApp.ui.view.java.model.OnBackPressListener
import com.midetor.midetorApp.ui.view.kotlin.adapter.PayPalAdapter
import com.midetor.midetorApp.ui.view.kotlin.model.PaypalRechargeGetSet

import org.json.JSONArray

import standin.billing.BillingService

/**
 * Home_tab page 3. Opens the voucher refill, payment history, call rates and earn-free-credit
 * screens, and lists the recharge amounts MainActivity fetched (bgclass action paypal), again each
 * time MainActivity broadcasts paypal_status. Tapping an amount pays it through the billing
 * service; a payment that is not completed is reported to the user.
 */
class PaymentMain : Fragment(), OnBackPressListener {
    private lateinit var rechargeList: ListView
    private lateinit var rechargeEmpty: TextView
    /**
     * Cleared and refilled by showAmounts, never reassigned, so the click lambda always reads the
     * current contents.
     */
    private val recharge = ArrayList<PaypalRechargeGetSet>()

    private val amountsChanged = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            showAmounts()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.payment_main, container, false)
        open(view, R.id.btnRefillVoucher, RefillRecharge::class.java)
        open(view, R.id.btnPaymentHistory, PaymentHistory::class.java)
        open(view, R.id.btnCallRates, CallRate_List::class.java)
        open(view, R.id.btnEarnFreeCredit, EarnFreeCredit::class.java)
        rechargeList = view.findViewById(R.id.rechargeList)
        rechargeEmpty = view.findViewById(R.id.rechargeEmpty)
        rechargeList.setOnItemClickListener { _, _, position, _ -> pay(recharge[position]) }
        requireActivity().registerReceiver(amountsChanged, IntentFilter("com.midetor.midetorApp.paypal_status"))
        showAmounts()
        return view
    }

    override fun onDestroyView() {
        requireActivity().unregisterReceiver(amountsChanged)
        super.onDestroyView()
    }

    /**
     * Each button starts its screen as a new activity from the host activity.
     */
    private fun open(view: View, id: Int, screen: Class<*>) {
        view.findViewById<View>(id).setOnClickListener { startActivity(Intent(activity, screen)) }
    }

    /** The stored amounts are the JSON text of an array, e.g. ["5","10","20"]. */
    private fun showAmounts() {
        // Cleared first so each broadcast replaces the rows instead of appending duplicates.
        recharge.clear()
        val amounts = GlobalClass.getInstance().getRechargeAmount(requireActivity())
        val currency = PrefManager(requireActivity()).baseCurrency ?: ""
        // With no stored amounts the list stays empty and the empty-text view shows.
        if (amounts != null) {
            val array = JSONArray(amounts)
            for (i in 0 until array.length()) {
                // trim drops the leading space when no base currency is stored: "" + " " + "5"
                // becomes "5", while "USD" gives "USD 5".
                val display = (currency + " " + array.getString(i)).trim()
                // The raw string is kept as the amount sent to payment; the display text only
                // labels the row.
                recharge.add(PaypalRechargeGetSet(array.getString(i), display, getString(R.string.recharge_description, display)))
            }
        }
        rechargeEmpty.visibility = if (recharge.isEmpty()) View.VISIBLE else View.GONE
        rechargeList.adapter = PayPalAdapter(requireActivity(), recharge)
    }

    private fun pay(amount: PaypalRechargeGetSet) {
        // Only a false result from BillingService.pay shows the message; a true result needs
        // nothing further here.
        if (!BillingService.pay(amount.amount, PrefManager(requireActivity()).baseCurrency)) {
            val alertDialog = AlertDialog.Builder(requireActivity()).create()
            alertDialog.setMessage(getString(R.string.payment_not_completed))
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok)) { dialog, _ -> dialog.dismiss() }
            alertDialog.show()
        }
    }

    /**
     * Always returns false; the fragment takes no action of its own on back.
     */
    override fun onBackPressed(): Boolean {
        return false
    }
}
