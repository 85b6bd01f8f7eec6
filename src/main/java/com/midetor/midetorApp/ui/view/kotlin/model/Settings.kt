/*
 * Extends PreferenceActivity but declares only string constants: the preference names prof_update,
 * user_id, curr_code and password, plus empty strings as their defaults.
 */
package com.midetor.midetorApp.ui.view.kotlin.model

import android.preference.PreferenceActivity

class Settings : PreferenceActivity()
{

    val DEFAULTSIP_PROF_UPDATE: String = ""
    val DEFAULTSIP_FROM_DATE: String = ""

    val PREFSIP_PROF_UPDATE = "prof_update"
    val PREFSIP_USERID = "user_id"
    val PREFSIP_CURR_CODE = "curr_code"

    val DEFAULTSIP_USERID: String = ""
    val DEFAULTSIP_PASSWORD: String = ""
    val PREFSIP_PASSWORD = "password"

}
