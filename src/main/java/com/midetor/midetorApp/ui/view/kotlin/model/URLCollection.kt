/*
 * Each address getter rereads its system property on every access, so a property changed at
 * runtime takes effect on the next read; an unset property falls back to a localhost default.
 */
package com.midetor.midetorApp.ui.view.kotlin.model

/** Where the app reaches its servers: set by the system properties midetor.base_url and midetor.sip_server. */
class URLCollection {
    object obj {
        val BASE_URL: String get() = System.getProperty("midetor.base_url", "http://localhost:8080/")
        val FLAG_URL: String get() = BASE_URL
        val SERVER_SIP_IP: String get() = System.getProperty("midetor.sip_server", "localhost:5060")
        const val CONTENT_TYPE = "application/json"
        const val XAUTH_TOKEN = "midetor-app-key"
        const val PACKAGE_NAME = "com.midetor.midetorApp"
        const val METHOD_NAME = "POST"
    }

    companion object {
        /**
         * Forwards to obj, so both paths give one value.
         */
        val BASE_URL: String get() = obj.BASE_URL
        val FLAG_URL: String get() = obj.FLAG_URL
    }
}
