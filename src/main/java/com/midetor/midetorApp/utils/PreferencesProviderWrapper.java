package com.midetor.midetorApp.utils;

import android.content.Context;

/**
 * The settings view the screens and the in-call card use; same store as PreferencesWrapper.
 */
public class PreferencesProviderWrapper {

    private final PreferencesWrapper prefs;

    public PreferencesProviderWrapper(Context context) {
        prefs = new PreferencesWrapper(context);
    }

    public boolean getPreferenceBooleanValue(String key, boolean defaultValue) {
        return prefs.getPreferenceBooleanValue(key, defaultValue);
    }

    /** A known setting's default, else false. */
    public boolean getPreferenceBooleanValue(String key) {
        Boolean def = PreferencesWrapper.BOOLEAN_PREFS.get(key);
        return prefs.getPreferenceBooleanValue(key, def != null && def);
    }

    public void setPreferenceBooleanValue(String key, boolean value) {
        prefs.setPreferenceBooleanValue(key, value);
    }

    public void resetAllDefaultValues() {
        prefs.resetAllDefaultValues();
    }
}
