package com.midetor.midetorApp.utils;

/**
 * What this build of the app offers.
 */
public class CustomDistribution {

    /** No first-settings (PREFS_FAST) screen ships with the app. */
    public static boolean showFirstSettingScreen() {
        return false;
    }

    public static boolean supportCallRecord() {
        return true;
    }
}
