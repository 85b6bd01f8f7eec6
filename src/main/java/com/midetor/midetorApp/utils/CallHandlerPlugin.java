package com.midetor.midetorApp.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Places a call that no SIP account handles (account ids below -1): through the phone's own
 * dialer (ACTION_CALL, tel:). loadFrom prepares the call and hands the plugin to the listener;
 * the caller then tells the SIP service to ignore that number (getNextExcludeTelNumber) and sends
 * getIntent().
 */
public class CallHandlerPlugin {

    public interface OnLoadListener {
        void onLoad(CallHandlerPlugin ch);
    }

    private final Context context;
    private String number;
    private PendingIntent pendingIntent;

    public CallHandlerPlugin(Context context) {
        this.context = context;
    }

    public void loadFrom(Long accountId, String number, OnLoadListener listener) {
        this.number = number;
        Intent call = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null));
        call.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pendingIntent = PendingIntent.getActivity(context, accountId.intValue(), call,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        listener.onLoad(this);
    }

    /** The number the phone dialer is about to call. */
    public String getNextExcludeTelNumber() {
        return number;
    }

    public PendingIntent getIntent() {
        return pendingIntent;
    }
}
