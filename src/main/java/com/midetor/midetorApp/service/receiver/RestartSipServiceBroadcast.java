/*
 * Restarts the SIP service when the restart action arrives. A background thread starts the service
 * by action name, limited to this app's package, then runs first-launch handling. That handling
 * either opens the fast preferences screen or marks setup done and resets defaults. Both paths use
 * the has_already_setup preference.
 */
package com.midetor.midetorApp.service.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.midetor.midetorApp.MainActivity;
import com.midetor.midetorApp.utils.CustomDistribution;
import com.midetor.midetorApp.utils.PreferencesProviderWrapper;

public class RestartSipServiceBroadcast extends BroadcastReceiver {
    /**
     * Set on every onReceive before the thread starts, and read later by that thread to start the
     * service and activities.
     */
    Context ctx;
    private PreferencesProviderWrapper prefProviderWrapper;

    @Override
    public void onReceive(Context context, Intent intent) {
        ctx = context;
        prefProviderWrapper = new PreferencesProviderWrapper(context);
        System.out.println("SipStack: Restart broadcast calling");
        if (intent.getAction().equals("com.midetor.midetorApp.service.RestartService")) {
            System.out.println("SipStack: Restart broadcast calling intent match");
            startSipService();
        }
    }

    private void startSipService() {
        System.out.println("SipStack: Start Sip Service");
        // The thread runs startService first and then postStartSipService, so the first-run checks
        // happen only after the start request is sent.
        Thread t = new Thread("StartSip") {
            @Override
            public void run() {
                Intent serviceIntent = new Intent("com.midetor.midetorApp.service.SipService");
                serviceIntent.setPackage(ctx.getPackageName());
                // Passes MainActivity as the component the service can use for outgoing calls.
                serviceIntent.putExtra("outgoing_activity", new ComponentName(ctx, MainActivity.class));
                ctx.startService(serviceIntent);
                postStartSipService();
            }
        };
        t.start();
    }

    private void postStartSipService() {
        System.out.println("Post Start Sip Service");
        if (CustomDistribution.showFirstSettingScreen()) {
            // The flag is only read here, so the settings screen opens on every restart until
            // something else sets has_already_setup.
            if (!prefProviderWrapper.getPreferenceBooleanValue("has_already_setup", false)) {
                Intent prefsIntent = new Intent("com.midetor.midetorApp.ui.action.PREFS_FAST");
                prefsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(prefsIntent);
            }
        } else {
            // The flag is read before it is written, so defaults reset only on the first run;
            // later runs see true and skip the reset.
            boolean doFirstParams = !prefProviderWrapper.getPreferenceBooleanValue("has_already_setup", false);
            prefProviderWrapper.setPreferenceBooleanValue("has_already_setup", true);
            if (doFirstParams) {
                System.out.println("Post Start Sip Service elseif");
                prefProviderWrapper.resetAllDefaultValues();
            }
        }
    }
}
