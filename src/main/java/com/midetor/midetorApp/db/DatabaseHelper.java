package com.midetor.midetorApp.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The synced contacts database: the default contacts table "allcontact" (each full sync adds its
 * own "allcontact_NNNNN" with the same columns) and country_code. Every instance made for the
 * same application works on one shared connection, so screens and sync threads can use it at
 * once.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "contactsync.db";
    private static final int DATABASE_VERSION = 1;

    private static DatabaseHelper shared;

    private final Context appContext;

    public DatabaseHelper(Context context) {
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        appContext = context.getApplicationContext();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE allcontact (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "contact_name TEXT,contact_num TEXT,fav TEXT, contact_id TEXT,contactImage TEXT)");
        db.execSQL("CREATE TABLE country_code (strcode TEXT, intcode TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private SQLiteDatabase database() {
        synchronized (DatabaseHelper.class) {
            if (shared == null || shared.appContext != appContext) {
                shared = this;
            }
            return shared.getWritableDatabase();
        }
    }

    /** Runs a SELECT; the cursor is the caller's to close. */
    public Cursor fetchcalllog(String sql) {
        return database().rawQuery(sql, null);
    }

    /** Runs one statement that returns no rows (CREATE, DROP, INSERT, UPDATE, DELETE). */
    public void updatedata(String sql) {
        database().execSQL(sql);
    }
}
