package com.midetor.midetorApp.contactsync;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

/**
 * Keeps the local contacts table in step with the device's contacts. Each start runs a full sync
 * (ContactSyncClass) while the default pref "check service start or not" is "0", i.e. no sync has
 * finished a batch yet; from creation on, a ContactsChangeObserver applies contact changes.
 */
public class Contact_sync extends Service {

    private ContactsChangeObserver observer;

    @Override
    public void onCreate() {
        super.onCreate();
        observer = new ContactsChangeObserver(new Handler(), this);
        getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, observer);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String serviceStart = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("check service start or not", "0");
        if (serviceStart.equals("0")) {
            new ContactSyncClass(this);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        getContentResolver().unregisterContentObserver(observer);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
