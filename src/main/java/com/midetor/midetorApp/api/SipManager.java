package com.midetor.midetorApp.api;

import android.net.Uri;

/** Content URIs of the SIP side besides the accounts (SipProfile). */
public final class SipManager {

    /** Call filters of the accounts (db.DBProvider, table filters; column "account"). */
    public static final Uri FILTER_URI = Uri.parse("content://" + SipProfile.AUTHORITY + "/filters");

    private SipManager() {
    }
}
