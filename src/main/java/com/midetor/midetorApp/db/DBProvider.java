/*
 * Maps content URIs onto two SQLite tables through a UriMatcher, and each CRUD method takes the
 * same path: match the URI, pick the table with table(), then narrow to one row with where() and
 * whereArgs() when the URI ends in an id. Inserts, updates and deletes notify observers, and query
 * registers its cursor for those notifications. The database itself is opened lazily through the
 * helper built in onCreate.
 */
package com.midetor.midetorApp.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.midetor.midetorApp.api.Filter;
import com.midetor.midetorApp.api.SipManager;
import com.midetor.midetorApp.api.SipProfile;

/**
 * The SIP accounts (SipProfile.ACCOUNT_URI, one row: ACCOUNT_ID_URI_BASE/id) and their call
 * filters (SipManager.FILTER_URI), in the SQLite database "sip_accounts.db".
 */
public class DBProvider extends ContentProvider {

    /** Every column of an account row. */
    public static final String[] ACCOUNT_FULL_PROJECTION = {
            SipProfile.FIELD_ID, SipProfile.FIELD_WIZARD, SipProfile.FIELD_DISPLAY_NAME,
            SipProfile.FIELD_USERNAME, SipProfile.FIELD_ACC_ID, SipProfile.FIELD_REG_URI,
            SipProfile.FIELD_PROXY, SipProfile.FIELD_REALM, SipProfile.FIELD_DATA,
            SipProfile.FIELD_SCHEME, SipProfile.FIELD_DATATYPE, SipProfile.FIELD_TRANSPORT,
            SipProfile.FIELD_USE_RFC5626, SipProfile.FIELD_RFC5626_INSTANCE_ID
    };

    private static final String ACCOUNTS_TABLE = "accounts";
    private static final String FILTERS_TABLE = "filters";

    /**
     * Match codes returned by URI_MATCHER; the *_ID codes stand for a URI whose last segment is a
     * numeric row id ("/#").
     */
    private static final int ACCOUNTS = 1, ACCOUNTS_ID = 2, FILTERS = 3, FILTERS_ID = 4;
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(SipProfile.AUTHORITY, ACCOUNTS_TABLE, ACCOUNTS);
        URI_MATCHER.addURI(SipProfile.AUTHORITY, ACCOUNTS_TABLE + "/#", ACCOUNTS_ID);
        URI_MATCHER.addURI(SipProfile.AUTHORITY, FILTERS_TABLE, FILTERS);
        URI_MATCHER.addURI(SipProfile.AUTHORITY, FILTERS_TABLE + "/#", FILTERS_ID);
    }

    /**
     * Creates both tables on first open at schema version 1; onUpgrade does nothing, so raising
     * the version alone leaves existing tables as they are.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "sip_accounts.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + ACCOUNTS_TABLE + " ("
                    + SipProfile.FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + SipProfile.FIELD_WIZARD + " TEXT,"
                    + SipProfile.FIELD_DISPLAY_NAME + " TEXT,"
                    + SipProfile.FIELD_USERNAME + " TEXT,"
                    + SipProfile.FIELD_ACC_ID + " TEXT,"
                    + SipProfile.FIELD_REG_URI + " TEXT,"
                    + SipProfile.FIELD_PROXY + " TEXT,"
                    + SipProfile.FIELD_REALM + " TEXT,"
                    + SipProfile.FIELD_DATA + " TEXT,"
                    + SipProfile.FIELD_SCHEME + " TEXT,"
                    + SipProfile.FIELD_DATATYPE + " INTEGER,"
                    + SipProfile.FIELD_TRANSPORT + " INTEGER,"
                    + SipProfile.FIELD_USE_RFC5626 + " INTEGER,"
                    + SipProfile.FIELD_RFC5626_INSTANCE_ID + " TEXT)");
            // The filters table's primary key column is literally named "id", the column where()
            // filters on for a URI ending in an id.
            db.execSQL("CREATE TABLE " + FILTERS_TABLE + " ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + Filter.FIELD_ACCOUNT + " INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private DatabaseHelper helper;

    @Override
    public boolean onCreate() {
        // Only builds the helper; SQLiteOpenHelper opens or creates the file on the first
        // getReadableDatabase or getWritableDatabase call.
        helper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** The table of a URI, or an exception for an unknown one. */
    private static String table(int match, Uri uri) {
        // Single-row and whole-table URIs share a table; anything unmatched (UriMatcher.NO_MATCH)
        // throws, so query, update and delete fail fast on a foreign URI.
        switch (match) {
            case ACCOUNTS:
            case ACCOUNTS_ID:
                return ACCOUNTS_TABLE;
            case FILTERS:
            case FILTERS_ID:
                return FILTERS_TABLE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static boolean byId(int match) {
        return match == ACCOUNTS_ID || match == FILTERS_ID;
    }

    /** Adds "id = ?" for a URI ending in an id. */
    private static String where(int match, String selection) {
        if (!byId(match)) {
            return selection;
        }
        // The caller's selection is wrapped in parentheses so an OR inside it can't escape the id
        // filter, e.g. ".../accounts/4" with "a=1 OR b=2" becomes "id = ? AND (a=1 OR b=2)".
        return TextUtils.isEmpty(selection) ? "id = ?" : "id = ? AND (" + selection + ")";
    }

    /** The id of a URI ending in one, ahead of the caller's arguments. */
    private static String[] whereArgs(int match, Uri uri, String[] selectionArgs) {
        if (!byId(match)) {
            return selectionArgs;
        }
        // The id goes first because the "id = ?" placeholder comes first in where(); caller
        // arguments follow in order, e.g. ".../filters/9" with {"x"} gives {"9","x"}, and null
        // arguments give just {"9"}.
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        args[0] = uri.getLastPathSegment();
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, n);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = URI_MATCHER.match(uri);
        Cursor c = helper.getReadableDatabase().query(table(match, uri), projection,
                where(match, selection), whereArgs(match, uri, selectionArgs), null, null, sortOrder);
        // Ties the cursor to this URI so it can be re-queried when a later notifyChange reaches
        // it.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = URI_MATCHER.match(uri);
        // Only whole-table URIs accept inserts; a URI that already ends in an id is rejected,
        // since SQLite assigns the id.
        if (match != ACCOUNTS && match != FILTERS) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        long rowId = helper.getWritableDatabase().insert(table(match, uri), null, values);
        // SQLiteDatabase.insert returns -1 on failure; null is returned then and no observer is
        // told.
        if (rowId < 0) {
            return null;
        }
        // The new row's URI is built from its table's public base plus the returned row id, and
        // that URI is the one notified and returned.
        Uri rowUri = ContentUris.withAppendedId(match == ACCOUNTS ? SipProfile.ACCOUNT_ID_URI_BASE : SipManager.FILTER_URI, rowId);
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = URI_MATCHER.match(uri);
        int count = helper.getWritableDatabase().update(table(match, uri), values,
                where(match, selection), whereArgs(match, uri, selectionArgs));
        // Notifies even when count is 0, so observers of this URI may re-query for an unchanged
        // table.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = URI_MATCHER.match(uri);
        int count = helper.getWritableDatabase().delete(table(match, uri),
                where(match, selection), whereArgs(match, uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
