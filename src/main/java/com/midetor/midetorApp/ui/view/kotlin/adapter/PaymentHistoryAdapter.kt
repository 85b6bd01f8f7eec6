/*
 * Shows a payment history list in a RecyclerView that asks for more data as the user nears its
 * end. Null entries in the list are drawn as a loading spinner, and other entries are drawn as
 * payment rows. setUpPaging attaches the scroll listener. The listener calls onLoadMorelist once
 * and then stays blocked until setLoaded clears isLoading. Because onLoadMorelist is lateinit,
 * setOnLoadMoreListener must run before the first scroll.
 */
package com.midetor.midetorApp.ui.view.kotlin.adapter

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import com.midetor.midetorApp.R
import com.midetor.midetorApp.ui.view.java.model.OnLoadMoreListener
import com.midetor.midetorApp.ui.view.kotlin.model.PaymentHistoryGetSet

/**
 * The constructor only stores the list; scroll-driven paging starts only after setUpPaging
 * is called.
 */
class PaymentHistoryAdapter(recyclerView: RecyclerView, internal var paymentl: ArrayList<PaymentHistoryGetSet>, context: Context?) : RecyclerView.Adapter<RecyclerView.ViewHolder>()
{

    private val VIEW_TYPE_ITEM = 0
    private val VIEW_TYPE_LOADING = 1
    lateinit var onLoadMorelist: OnLoadMoreListener
    private var isLoading: Boolean = false
    /**
     * Paging starts when the last visible row is within this many rows of the end.
     */
    private val visibleThreshold = 5
    private var lastVisibleItem: Int = 0
    private var totalItemCount: Int = 0
    lateinit var Vt: View
    lateinit var contextd: Context

    /**
     * The RecyclerView must already use a LinearLayoutManager, or the cast throws.
     */
    fun setUpPaging(recyclerView: RecyclerView, payments: ArrayList<PaymentHistoryGetSet>, context: Context) {
        paymentl = payments
        this.contextd = context
        val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                totalItemCount = linearLayoutManager.itemCount
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition()
                // With 20 items, reaching position 15 gives 20 <= 20, which starts a load.
                // Reaching position 14 gives 20 <= 19, which does not.
                if (!isLoading && totalItemCount <= lastVisibleItem + visibleThreshold) {
                    onLoadMorelist.onLoadMore()
                    // The flag stops repeated scroll events from asking for the same page again
                    // until setLoaded is called.
                    isLoading = true
                }
            }
        })
    }

    fun setOnLoadMoreListener(mOnLoadMoreListener: OnLoadMoreListener) {
        onLoadMorelist = mOnLoadMoreListener
    }


    fun setLoaded() {
        isLoading = false

    }

    override fun getItemCount(): Int {
        return paymentl.size
    }

    override fun getItemViewType(position: Int): Int {
        // A null entry is the marker for a row that is still loading.
        return if (paymentl[position] == null) VIEW_TYPE_LOADING else VIEW_TYPE_ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        if (viewType == VIEW_TYPE_ITEM)
        {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.payment_row, parent, false)
            return ViewHolderPayment(v)

        }
        else if (viewType == VIEW_TYPE_LOADING)
        {
            val vl = LayoutInflater.from(parent.context).inflate(R.layout.item_loading, parent, false)
            return LoadingViewHolder(vl)
        }

        // Reached only for an unknown view type; Vt is lateinit and must be set first.
        return ViewHolderPayment(Vt)


    }
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
    {

        if (holder is ViewHolderPayment)
        {
            holder.bindItems(paymentl[position])
        }
        if (holder is LoadingViewHolder)
        {
            holder.progressBar.isIndeterminate = true
        }

    }
    class ViewHolderPayment(itemView: View) : RecyclerView.ViewHolder(itemView)
    {
        fun bindItems(user: PaymentHistoryGetSet)
        {
            val desc = itemView.findViewById(R.id.paymentdesc) as TextView
            val amount = itemView.findViewById(R.id.paymentamount) as TextView
            val view = itemView.findViewById(R.id.paymentcurrency) as TextView
            val datetxt = itemView.findViewById(R.id.paymentdate) as TextView
            val timetxt = itemView.findViewById(R.id.paymenttime) as TextView
            val paymentType = itemView.findViewById(R.id.paymenttype) as TextView


            // An empty note is shown as a fixed placeholder instead of a blank field.
            if (user.notes.equals(""))
            {

                desc.text = "No Description"
            }
            else
            {
                desc.text = user.notes
            }


            amount.text = user.credit


            // payment_date is expected to hold a date and a time separated by a space. Index 0 is
            // the date and index 1 is the time.
            val date_time = split_date_time(user.payment_date)
            val date_str = date_time[0]
            val time_str = date_time[1]
            val date_new = getFormattedDate(milliseconds(date_str), "MM/dd , EEE ")
            datetxt.text = date_new


            val time = getFormatedTime(time_str, "hh:mm a")
            timetxt.text = time


            paymentType.text = user.type



        }
    }
    class LoadingViewHolder(view: View) : RecyclerView.ViewHolder(view)
    {
        var progressBar: ProgressBar =view.findViewById(R.id.progressBar1)

    }


}
