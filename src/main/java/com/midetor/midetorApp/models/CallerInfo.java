package com.midetor.midetorApp.models;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.midetor.midetorApp.api.SipUri;

/** The phone contact behind a call's remote party, found by the user part of its SIP URI. */
public class CallerInfo {

    public boolean contactExists = false;
    public String name;
    /** ContactsContract.Contacts URI of the contact, null when none. */
    public Uri contactContentUri;

    /** Looks the number of sipUri up in the phone's contacts; contactExists is false on no match. */
    public static CallerInfo getCallerInfoFromSipUri(Context context, String sipUri) {
        CallerInfo callerInfo = new CallerInfo();
        String number = SipUri.parseSipContact(sipUri).userName;
        if (TextUtils.isEmpty(number)) {
            return callerInfo;
        }
        Uri phoneUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor c;
        try {
            c = context.getContentResolver().query(phoneUri,
                    new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        } catch (SecurityException e) {
            // Contacts permission refused: the call shows the number only
            return callerInfo;
        }
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    callerInfo.contactExists = true;
                    callerInfo.contactContentUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, c.getLong(0));
                    callerInfo.name = c.getString(1);
                }
            } finally {
                c.close();
            }
        }
        return callerInfo;
    }
}
