package com.midetor.midetorApp.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.midetor.midetorApp.MainActivity;
import com.midetor.midetorApp.R;
import com.midetor.midetorApp.api.GlobalClass;

/**
 * MainActivity's receiver for "com.midetor.midetorApp.account.status" (sent by SipService after
 * each registration attempt). It reads the state from GlobalClass, not from the intent, and shows
 * the online or offline snackbar; the close action makes showSnackbar show the offline look.
 */
public class SipStatusReceiver extends BroadcastReceiver {

    private MainActivity main;

    public void setMainActivityHandler(MainActivity main) {
        this.main = main;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("YES".equals(GlobalClass.getInstance().getAccountStatus())) {
            main.showSnackbar(main, R.string.sip_registered, R.string.ok, null);
        } else {
            main.showSnackbar(main, R.string.sip_not_registered, R.string.close, null);
        }
    }
}
