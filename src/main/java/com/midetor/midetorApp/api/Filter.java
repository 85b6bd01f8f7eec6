package com.midetor.midetorApp.api;

import android.content.ContentValues;

/** A call filter of an account: one row of SipManager.FILTER_URI. */
public class Filter {

    public static final String FIELD_ACCOUNT = "account";

    /** The SipProfile id the filter belongs to. */
    public int account;

    public ContentValues getDbContentValues() {
        ContentValues args = new ContentValues();
        args.put(FIELD_ACCOUNT, account);
        return args;
    }
}
