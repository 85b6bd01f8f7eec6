/*
 * Supplies the main screen's tab fragments by position to a FragmentStatePagerAdapter and keeps a
 * position-keyed SparseArray of the fragments it currently holds, so callers can reach a live tab.
 * instantiateItem adds an entry and destroyItem removes it, keeping the map in step with the
 * adapter. setPrimaryItem records the page being shown, which setUserVisibleHint then uses;
 * calling it before any page has become primary throws, because primary is lateinit.
 */
package com.midetor.midetorApp.ui.view.kotlin

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.util.SparseArray
import android.view.ViewGroup

import com.midetor.midetorApp.ui.view.java.CallHistory
import com.midetor.midetorApp.ui.view.java.Contacts
import com.midetor.midetorApp.ui.view.java.dialpad.Dialpad_tab
import com.midetor.midetorApp.ui.view.java.option.MainPrefs
import com.midetor.midetorApp.ui.view.kotlin.payment.PaymentMain

class Pager @JvmOverloads constructor(fm: FragmentManager, internal var tabCount: Int) : FragmentStatePagerAdapter(fm) {
    internal var registeredFragments = SparseArray<Fragment>()
    lateinit var primary: Fragment

    val primaryFragment: Fragment
        get() = primary

    /**
     * Positions 0 to 4 each build a new fragment; any other position returns null, so tabCount
     * must stay within five.
     */
    override fun getItem(position: Int): Fragment? {
        when (position) {
            0 -> {

                return Contacts()
            }
            1 -> {

                return CallHistory()
            }
            2 ->
                return Dialpad_tab()


            3 -> {

                return PaymentMain()
            }
            4 -> {

                return MainPrefs()
            }
            else -> return null
        }

    }

    override fun getCount(): Int {
        return tabCount
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The base class may hand back a fragment it restored instead of calling getItem, so the
        // map is filled here rather than in getItem.
        val fragment = super.instantiateItem(container, position) as Fragment
        registeredFragments.put(position, fragment)
        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // Removing the entry before the base class destroys the fragment stops
        // getRegisteredFragment from returning a dead page.
        registeredFragments.remove(position)
        super.destroyItem(container, position, `object`)
    }

    fun getRegisteredFragment(position: Int): Fragment? {
        // Null when the position has no live fragment.
        return registeredFragments.get(position)
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
        super.setPrimaryItem(container, position, `object`)

        primary = `object` as Fragment
    }

    fun setUserVisibleHint(isVisible: Boolean) {
        primary.userVisibleHint = isVisible
    }
}
