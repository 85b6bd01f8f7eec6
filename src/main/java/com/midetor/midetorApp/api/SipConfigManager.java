package com.midetor.midetorApp.api;

import android.content.Context;

import com.midetor.midetorApp.utils.PreferencesWrapper;

/** SIP settings, read from the app's settings store (utils.PreferencesWrapper). */
public final class SipConfigManager {

    private SipConfigManager() {
    }

    public static boolean getPreferenceBooleanValue(Context context, String key, boolean defaultValue) {
        return new PreferencesWrapper(context).getPreferenceBooleanValue(key, defaultValue);
    }
}
