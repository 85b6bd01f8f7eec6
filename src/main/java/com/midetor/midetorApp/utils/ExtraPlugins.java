/*
 * Asks the package manager for the activities that answer an action. It wraps each one in its
 * label, an explicit launch intent and its manifest meta-data, keyed by component so callers can
 * look one up or launch it.
 */
package com.midetor.midetorApp.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/** Activities of installed apps that answer a plugin action, e.g. in-call actions. */
public class ExtraPlugins {

    /** One plugin activity: its label, an intent that opens it, and its meta-data. */
    public static class DynActivityPlugin {
        private final CharSequence name;
        private final Intent intent;
        private final Bundle metaData;

        DynActivityPlugin(CharSequence name, Intent intent, Bundle metaData) {
            this.name = name;
            this.intent = intent;
            this.metaData = metaData;
        }

        public CharSequence getName() {
            return name;
        }

        public Intent getIntent() {
            return intent;
        }

        /**
         * metaData is null for an activity that declares none, and a missing key also gives
         * defaultValue.
         */
        public int getMetaDataInt(String key, int defaultValue) {
            return metaData == null ? defaultValue : metaData.getInt(key, defaultValue);
        }
    }

    /** The activities that handle {@code action}, by component name. */
    public static Map<String, DynActivityPlugin> getDynActivityPlugins(Context ctx, String action) {
        Map<String, DynActivityPlugin> plugins = new HashMap<String, DynActivityPlugin>();
        PackageManager pm = ctx.getPackageManager();
        // Without GET_META_DATA, activityInfo.metaData would come back null and every
        // getMetaDataInt would return its default.
        for (ResolveInfo ri : pm.queryIntentActivities(new Intent(action), PackageManager.GET_META_DATA)) {
            ActivityInfo ai = ri.activityInfo;
            ComponentName cn = new ComponentName(ai.packageName, ai.name);
            Intent it = new Intent(action);
            // The explicit component makes the intent open this one activity rather than any
            // handler of the action.
            it.setComponent(cn);
            // Keys are flattened "package/class" names, so each activity appears once.
            plugins.put(cn.flattenToString(), new DynActivityPlugin(ri.loadLabel(pm), it, ai.metaData));
        }
        return plugins;
    }
}
