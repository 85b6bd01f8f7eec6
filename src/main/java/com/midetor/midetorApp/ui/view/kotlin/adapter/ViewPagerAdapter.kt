/*
 * Supplies the five fragments of a pager: getItem creates a fresh fragment for each position,
 * while instantiateItem and destroyItem keep a position-to-fragment map of the pages that
 * currently exist. setPrimaryItem records the page the pager reports as current, and
 * getPrimaryFragment and setUserVisibleHint then use it, so those two need setPrimaryItem to have
 * run first. Returning POSITION_NONE makes every page count as changed whenever the data set is
 * said to change.
 */
package com.midetor.midetorApp.ui.view.kotlin.adapter

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.util.SparseArray
import android.view.ViewGroup

import com.midetor.midetorApp.ui.view.java.CallHistory
import com.midetor.midetorApp.ui.view.java.Contacts
import com.midetor.midetorApp.ui.view.java.dialpad.Dialpad_tab
import com.midetor.midetorApp.ui.view.java.option.MainPrefs
import com.midetor.midetorApp.ui.view.kotlin.payment.PaymentMain

import java.util.ArrayList

class ViewPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {
    private val mFragmentList = ArrayList<Fragment>()
    private var context: Context? = null
    /**
     * Only the size of this array is used, to set the page count; getItem does not read it.
     */
    private val titles = arrayOf("Dialpad", "Contacts", "CallHistory", "Payment", "Option")
    private var mFragmentManager: FragmentManager? = null
    private var mFragmentAtPos0: Fragment? = null
    lateinit var primary:Fragment
    /**
     * Positions outside 0 to 4 match no branch of the when and return null.
     */
    override fun getItem(position: Int): Fragment? {
        var fragment: Fragment? = null
        when (position) {
            0 -> {
                fragment = Contacts()
            }
            1 -> {
                fragment = CallHistory()
            }
            2 -> {
                fragment = Dialpad_tab()
            }
            3 -> {
                fragment = PaymentMain()
            }
            4 -> {
                fragment =MainPrefs()
            }
        }
        return fragment
    }

    override fun getCount(): Int {
        return titles.size
    }

    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }

    fun addFragment(fragment: Fragment) {
        mFragmentList.add(fragment)
    }

    internal var registeredFragments = SparseArray<Fragment>()
    /**
     * Calls super first so the fragment manager can reuse an existing fragment, then stores it
     * under its position; destroyItem drops that entry again.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position) as Fragment
        registeredFragments.put(position, fragment)
        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        registeredFragments.remove(position)
        super.destroyItem(container, position, `object`)
    }

    /**
     * The map holds only positions that are currently instantiated, so pages the pager has torn
     * down are not found here.
     */
    fun getRegisteredFragment(position: Int): Fragment? {
        return registeredFragments.get(position)
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
        super.setPrimaryItem(container, position, `object`)
        primary=`object` as Fragment
    }

    fun getPrimaryFragment():Fragment{
        return primary
    }
    fun setUserVisibleHint(visible:Boolean){
        primary.setUserVisibleHint(visible)
    }
}
