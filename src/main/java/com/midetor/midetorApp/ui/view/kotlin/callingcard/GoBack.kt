/*
 * Shows a screen with two tappable layouts that open the calling-card and make-call screens, with
 * the activity itself registered as their click listener. The action-bar home item closes the
 * screen. The back key opens the login screen and then finishes this activity, so it is not left
 * in the back stack.
 */
package com.midetor.midetorApp.ui.view.kotlin.callingcard

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout

import com.midetor.midetorApp.R
import com.midetor.midetorApp.ui.view.kotlin.login.Login

class GoBack : AppCompatActivity(), View.OnClickListener {

    private var calling_card: RelativeLayout? = null
    private var make_call: RelativeLayout? = null


    private var act: GoBack? = null
    private var ctx: Context? = null
    private var spotDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.go_back)
        // act is set before the listeners are attached, because onClick builds its intents from
        // it.
        act = this
        ctx = this




        calling_card = findViewById<View>(R.id.rlSaveCard) as RelativeLayout
        make_call = findViewById<View>(R.id.rlMakeCall) as RelativeLayout


        calling_card!!.setOnClickListener(act)
        make_call!!.setOnClickListener(act)

    }


    override fun onClick(v: View) {
        when (v.id) {
            R.id.rlSaveCard -> {
                val i = Intent(act, CallingCard::class.java)
                act!!.startActivity(i)
            }
            R.id.rlMakeCall -> {
                val intent_makecall = Intent(act, MakeCall::class.java)
                act!!.startActivity(intent_makecall)
            }
            else -> {
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        // After finish(), the item is still passed on to the superclass, and that result is
        // returned.
        return super.onOptionsItemSelected(item)
    }


    /**
     * spotDialog must hold a dialog before showDialog or hideDialog is called, or the !! throws.
     */
    fun showDialog() {
        spotDialog!!.show()
    }

    fun hideDialog() {
        spotDialog!!.dismiss()
    }

    override fun onBackPressed() {
        val intent = Intent(this@GoBack, Login::class.java)
        startActivity(intent)
        finish()
    }
}
