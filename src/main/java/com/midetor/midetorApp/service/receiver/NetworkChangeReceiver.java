/*
 * Stores the device's connectivity in GlobalClass on every broadcast. Only when the state goes
 * from offline to online does it send two broadcasts limited to this package: a request for
 * SipService to register again, and a connection notice.
 */
package com.midetor.midetorApp.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.midetor.midetorApp.api.GlobalClass;

/**
 * Follows connectivity (CONNECTIVITY_CHANGE, WIFI_STATE_CHANGED; registered by MainActivity) into
 * GlobalClass.isOnline. When the network comes back it asks SipService to register again
 * (ACTION_SIP_REQUEST_RESTART) and sends "com.midetor.midetorApp.sipconnectionbroadcast".
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network (a null NetworkInfo) counts as offline, the same as a network that is
        // present but not connected.
        boolean online = info != null && info.isConnected();
        GlobalClass gc = GlobalClass.getInstance();
        // The previous value must be read before setIsOnline overwrites it, otherwise the
        // offline-to-online edge could not be detected.
        boolean wasOnline = gc.isOnline();
        gc.setIsOnline(online);
        // Only the false-to-true edge triggers the broadcasts, so repeated events while already
        // online, such as a Wi-Fi state change, do not ask for registration again.
        if (online && !wasOnline) {
            Intent restart = new Intent("com.midetor.midetorApp.service.ACTION_SIP_REQUEST_RESTART");
            // setPackage keeps this broadcast, and the next one, inside the app.
            restart.setPackage(context.getPackageName());
            context.sendBroadcast(restart);
            Intent connection = new Intent("com.midetor.midetorApp.sipconnectionbroadcast");
            connection.setPackage(context.getPackageName());
            context.sendBroadcast(connection);
        }
    }
}
