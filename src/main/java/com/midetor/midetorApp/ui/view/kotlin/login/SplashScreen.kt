/*
 * Launch activity that starts Crashlytics reporting and shows the splash layout without a title
 * bar. It stores itself in the shared ctx until it is destroyed, and after SPLASH_TIME_OUT
 * milliseconds (3000) it opens Login and finishes, unless it was left before.
 */
package com.midetor.midetorApp.ui.view.kotlin.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.view.Window

import com.midetor.midetorApp.R
import com.crashlytics.android.Crashlytics

import io.fabric.sdk.android.Fabric

class SplashScreen : AppCompatActivity() {

    private val handler = Handler()


    companion object {
        private var SPLASH_TIME_OUT = 3000

        @get:Synchronized
        var ctx: Context? = null
            /**
             * Any code can read this through a synchronized getter, but only this class sets it.
             */
            private set

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Fabric.with(this.getApplicationContext(), Crashlytics())

        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.splash)

        ctx = this;

        handler.postDelayed({
            val i = Intent(this@SplashScreen, Login::class.java)

            startActivity(i)
            // Finishing removes the splash screen from the back stack, so Back from Login does not
            // return here.
            finish()

        }, SPLASH_TIME_OUT.toLong())
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        ctx = null
        super.onDestroy()
    }
}
