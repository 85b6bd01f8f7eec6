package com.midetor.midetorApp

import android.support.multidex.MultiDex
import android.support.multidex.MultiDexApplication
import android.text.TextUtils
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.crashlytics.android.Crashlytics
import io.fabric.sdk.android.Fabric

class CrashApplicationClass : MultiDexApplication()
{

    private val defaultTag: String

    override fun onCreate()
    {
        // MultiDex.install runs before anything else so that classes in secondary dex files, such
        // as the Fabric and Crashlytics ones, can be loaded on pre-Lollipop devices.
        MultiDex.install(this)
        // Crash reporting is set up before super.onCreate() so that failures during the rest of
        // startup are captured.
        Fabric.with(this.applicationContext, Crashlytics())
        super.onCreate()
        // The instance is published only after setup has finished, so callers never see a
        // half-initialised application.
        CrashApplicationClass.instance = this
    }

    init
    {
        defaultTag = CrashApplicationClass::class.java.simpleName
    }

    fun getTAG(): String
    {
        return defaultTag
    }

    /**
     * Volley queue, created on first use.
     */
    var requestQueue: RequestQueue? = null
        get()
        {
            if (field == null)
            {
                // Uses the application context so the queue never holds on to an Activity.
                field = Volley.newRequestQueue(applicationContext)
            }
            return field
        }
        private set

    /**
     * Adds the specified request to the global queue, if tag is specified
     * then it is used else Default TAG is used.
     */
    fun <T> addToRequestQueue(request: Request<T>, tag: String)
    {
        // An empty or null-like empty tag falls back to the default tag, so
        // cancelPendingRequests(defaultTag) can still reach these requests.
        request.tag = if (TextUtils.isEmpty(tag)) this.defaultTag else tag
        request.setShouldCache(false)
        if (this.requestQueue != null)
        {
            this.requestQueue!!.add(request)
        }
    }

    fun <T> addToRequestQueue(request: Request<T>)
    {
        request.setShouldCache(false)
        request.tag = this.defaultTag
        if (this.requestQueue != null)
        {
            this.requestQueue!!.add(request)
        }
    }

    /**
     * Cancels all pending requests by the specified TAG, it is important
     * to specify a TAG so that the pending/ongoing requests can be cancelled.
     */
    fun cancelPendingRequests(tag: Any)
    {
        if (this.requestQueue != null)
        {
            this.requestQueue!!.cancelAll(tag)
        }
    }

    companion object
    {
        /**
         * Log or request TAG
         */
        val TAG: String

        var instance: CrashApplicationClass? = null
            @Synchronized @JvmName("instance") get
            private set(cac)
            {
                field = cac
            }

        fun getInstance() = instance

        init
        {
            TAG = CrashApplicationClass::class.java.simpleName
        }

    }


}
