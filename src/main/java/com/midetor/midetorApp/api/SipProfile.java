/*
 * Maps an account between the accounts table of the content provider and plain public fields. The
 * Cursor constructor reads a row, getDbContentValues writes one, and getProfileFromDbId looks an
 * account up by id through ContentUris. The proxies array and the use_rfc5626 flag are converted
 * on the way out, to one "|"-joined string and to 1 or 0, and the constructor undoes both
 * conversions.
 */
package com.midetor.midetorApp.api;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

/**
 * A SIP account: one row of the accounts table of db.DBProvider (SipProfile.ACCOUNT_URI). The
 * password is in {@link #data}; {@link #proxies} is stored as one text column joined by "|".
 */
public class SipProfile {

    public static final String AUTHORITY = "com.midetor.midetorApp.db";
    /** All accounts: query, insert, delete. */
    public static final Uri ACCOUNT_URI = Uri.parse("content://" + AUTHORITY + "/accounts");
    /** One account: ContentUris.withAppendedId(ACCOUNT_ID_URI_BASE, id). */
    public static final Uri ACCOUNT_ID_URI_BASE = ACCOUNT_URI;

    /**
     * Marks a profile that is not yet in the table.
     */
    public static final long INVALID_ID = -1;
    public static final String CRED_SCHEME_DIGEST = "Digest";
    public static final int CRED_DATA_PLAIN_PASSWD = 0;
    public static final int TRANSPORT_UDP = 1;

    public static final String FIELD_ID = "id";
    public static final String FIELD_WIZARD = "wizard";
    public static final String FIELD_DISPLAY_NAME = "display_name";
    public static final String FIELD_USERNAME = "username";
    public static final String FIELD_ACC_ID = "acc_id";
    public static final String FIELD_REG_URI = "reg_uri";
    public static final String FIELD_PROXY = "proxies";
    public static final String FIELD_REALM = "realm";
    public static final String FIELD_DATA = "data";
    public static final String FIELD_SCHEME = "scheme";
    public static final String FIELD_DATATYPE = "datatype";
    public static final String FIELD_TRANSPORT = "transport";
    public static final String FIELD_USE_RFC5626 = "use_rfc5626";
    public static final String FIELD_RFC5626_INSTANCE_ID = "rfc5626_instance_id";

    /**
     * Stays INVALID_ID for a new profile, which tells getDbContentValues to leave the id column
     * out.
     */
    public long id = INVALID_ID;
    public String wizard;
    public String display_name;
    public String username;
    public String acc_id;
    public String reg_uri;
    public String[] proxies;
    public String realm;
    public String data;
    public String scheme;
    public int datatype;
    public int transport;
    public boolean use_rfc5626;
    public String rfc5626_instance_id;

    public SipProfile() {
    }

    /** Reads the row at the cursor's current position; columns not in the cursor stay unset. */
    public SipProfile(Cursor c) {
        // Column indexes are looked up one by one, so a cursor from a narrow projection still
        // works; absent numeric columns keep their defaults, e.g. id INVALID_ID and datatype 0.
        int i = c.getColumnIndex(FIELD_ID);
        if (i >= 0) id = c.getLong(i);
        wizard = getString(c, FIELD_WIZARD);
        display_name = getString(c, FIELD_DISPLAY_NAME);
        username = getString(c, FIELD_USERNAME);
        acc_id = getString(c, FIELD_ACC_ID);
        reg_uri = getString(c, FIELD_REG_URI);
        String p = getString(c, FIELD_PROXY);
        // TextUtils.split takes a regular expression, so the bar is escaped; "p1|p2" gives
        // {"p1","p2"}, and a null or empty column leaves proxies null.
        if (!TextUtils.isEmpty(p)) proxies = TextUtils.split(p, "\\|");
        realm = getString(c, FIELD_REALM);
        data = getString(c, FIELD_DATA);
        scheme = getString(c, FIELD_SCHEME);
        i = c.getColumnIndex(FIELD_DATATYPE);
        if (i >= 0) datatype = c.getInt(i);
        i = c.getColumnIndex(FIELD_TRANSPORT);
        if (i >= 0) transport = c.getInt(i);
        i = c.getColumnIndex(FIELD_USE_RFC5626);
        // Any non-zero integer reads as true, matching the 1 or 0 that getDbContentValues writes.
        if (i >= 0) use_rfc5626 = c.getInt(i) != 0;
        rfc5626_instance_id = getString(c, FIELD_RFC5626_INSTANCE_ID);
    }

    private static String getString(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i >= 0 ? c.getString(i) : null;
    }

    /**
     * The saved account with this id, or a blank profile (id INVALID_ID) for INVALID_ID or a
     * missing row.
     */
    public static SipProfile getProfileFromDbId(Context ctx, long accountId, String[] projection) {
        SipProfile account = new SipProfile();
        // INVALID_ID skips the query entirely.
        if (accountId != INVALID_ID) {
            Cursor c = ctx.getContentResolver().query(
                    ContentUris.withAppendedId(ACCOUNT_ID_URI_BASE, accountId), projection, null, null, null);
            if (c != null) {
                try {
                    // Only the first row is read; no row leaves the blank profile.
                    if (c.moveToFirst()) {
                        account = new SipProfile(c);
                    }
                } finally {
                    // Closed in finally so the cursor is released even if reading the row throws.
                    c.close();
                }
            }
        }
        return account;
    }

    /** The row's values; the id only once the account has one. */
    public ContentValues getDbContentValues() {
        ContentValues args = new ContentValues();
        if (id != INVALID_ID) {
            args.put(FIELD_ID, id);
        }
        args.put(FIELD_WIZARD, wizard);
        args.put(FIELD_DISPLAY_NAME, display_name);
        args.put(FIELD_USERNAME, username);
        args.put(FIELD_ACC_ID, acc_id);
        args.put(FIELD_REG_URI, reg_uri);
        // Joined with the same bar the constructor splits on, so a profile that is stored and read
        // again keeps its proxies; null stays a null column.
        args.put(FIELD_PROXY, proxies == null ? null : TextUtils.join("|", proxies));
        args.put(FIELD_REALM, realm);
        args.put(FIELD_DATA, data);
        args.put(FIELD_SCHEME, scheme);
        args.put(FIELD_DATATYPE, datatype);
        args.put(FIELD_TRANSPORT, transport);
        args.put(FIELD_USE_RFC5626, use_rfc5626 ? 1 : 0);
        args.put(FIELD_RFC5626_INSTANCE_ID, rfc5626_instance_id);
        return args;
    }
}
