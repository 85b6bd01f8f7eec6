/*
 * Backs a filterable country list. countries is the full list, and shown is the filtered view that
 * getCount, getItem and getView read. The filter matches the trimmed, lower-cased query against
 * each country name, and publishResults swaps shown and refreshes the list. Each row maps back to
 * its index in the full list, and that index drives both the highlight against selectedPos and the
 * position saved on a tap.
 */
package com.midetor.midetorApp.ui.view.kotlin.adapter

import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.TextView

import com.midetor.midetorApp.R
import com.midetor.midetorApp.helper.PrefManager
import com.midetor.midetorApp.models.CountryList
import com.midetor.midetorApp.ui.view.kotlin.menucontent.DialpadCountrySelectionList

/**
 * Rows of the dialpad country list with a country-name filter. Tapping a row stores its code, id
 * and position in the full list as the dialpad's country and closes the list screen.
 */
class DialpadCountryListAdapter(ctx: Context, private val layoutRes: Int, private val countries: List<CountryList>,
                                private val activity: DialpadCountrySelectionList, private val selectedPos: Int)
    : ArrayAdapter<CountryList>(ctx, layoutRes, countries) {

    /**
     * Starts as the full list, so before any filtering the rows and their indices match countries
     * one to one.
     */
    private var shown: List<CountryList> = countries

    override fun getCount(): Int = shown.size

    override fun getItem(position: Int): CountryList = shown[position]

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val row = convertView ?: LayoutInflater.from(context).inflate(layoutRes, parent, false)
        val country = shown[position]
        // indexOf finds the first equal entry in the full list. After filtering, the first shown
        // row therefore keeps its full-list index rather than 0, which keeps the highlight and the
        // saved position correct.
        val pos = countries.indexOf(country)
        (row.findViewById(R.id.country_row_name) as TextView).text = country.value
        (row.findViewById(R.id.country_row_code) as TextView).text = country.countrycode
        row.setBackgroundColor(if (pos == selectedPos) ContextCompat.getColor(context, R.color.dialpad_country_selected) else Color.TRANSPARENT)
        // A fresh listener is set on each bind, so a recycled convertView acts for the country it
        // now shows.
        row.setOnClickListener {
            val pref = PrefManager(activity)
            pref.setKeyDialpadCountyCode(country.countrycode)
            pref.setKeyDialpadCountyId(country.id)
            // Saved as text, and as the index in the full list rather than the shown position.
            pref.set_country_position(pos.toString())
            activity.finish()
        }
        return row
    }

    override fun getFilter(): Filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            // A null constraint becomes an empty query, and an empty query is contained in every
            // name, so clearing the search shows all countries again. A null name is treated as
            // empty.
            val query = constraint?.toString()?.trim()?.lowercase() ?: ""
            val found = countries.filter { (it.value ?: "").lowercase().contains(query) }
            val results = FilterResults()
            results.values = found
            results.count = found.size
            return results
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            shown = results.values as List<CountryList>
            notifyDataSetChanged()
        }
    }
}
