package com.midetor.midetorApp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

/**
 * App and SIP settings in the app's default SharedPreferences. Between startEditing and
 * endEditing the setters collect into one editor, committed at endEditing; otherwise each setter
 * commits at once.
 */
public class PreferencesWrapper {

    /** Settings with a default value, written back by resetAllDefaultValues. */
    public static final Map<String, String> STRING_PREFS = new HashMap<String, String>();
    public static final Map<String, Boolean> BOOLEAN_PREFS = new HashMap<String, Boolean>();

    static {
        BOOLEAN_PREFS.put("use_video", false);
        BOOLEAN_PREFS.put("support_multiple_calls", true);
    }

    private final SharedPreferences prefs;
    private SharedPreferences.Editor sharedEditor;

    public PreferencesWrapper(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void startEditing() {
        sharedEditor = prefs.edit();
    }

    public void endEditing() {
        if (sharedEditor != null) {
            sharedEditor.commit();
            sharedEditor = null;
        }
    }

    private SharedPreferences.Editor editor() {
        return sharedEditor != null ? sharedEditor : prefs.edit();
    }

    private void done(SharedPreferences.Editor editor) {
        if (sharedEditor == null) {
            editor.commit();
        }
    }

    /** The stored string, the default of a known setting, or null for an unknown key. */
    public String getPreferenceStringValue(String key) {
        return prefs.getString(key, STRING_PREFS.get(key));
    }

    public void setPreferenceStringValue(String key, String value) {
        SharedPreferences.Editor editor = editor();
        editor.putString(key, value);
        done(editor);
    }

    /** The stored boolean, the default of a known setting, or else the given default. */
    public boolean getPreferenceBooleanValue(String key, boolean defaultValue) {
        Boolean known = BOOLEAN_PREFS.get(key);
        return prefs.getBoolean(key, known != null ? known : defaultValue);
    }

    public void setPreferenceBooleanValue(String key, boolean value) {
        SharedPreferences.Editor editor = editor();
        editor.putBoolean(key, value);
        done(editor);
    }

    /** Writes every known setting back to its default; other keys stay. */
    public void resetAllDefaultValues() {
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, String> e : STRING_PREFS.entrySet()) {
            editor.putString(e.getKey(), e.getValue());
        }
        for (Map.Entry<String, Boolean> e : BOOLEAN_PREFS.entrySet()) {
            editor.putBoolean(e.getKey(), e.getValue());
        }
        editor.commit();
    }
}
