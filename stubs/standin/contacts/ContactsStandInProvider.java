/*
 * Serves contacts and phone numbers from two SQLite tables in a database that onCreate makes in
 * memory, so each run starts with no contacts and nothing is kept afterwards, unlike the device's
 * provider, which stores them on disk.
 */
package standin.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Stand-in for the device's contacts provider (authority "com.android.contacts"), for runs where
 * no contacts app answers (Robolectric). It holds, in memory, the contacts a run adds and answers
 * the queries the app makes:
 * <ul>
 * <li>Contacts.CONTENT_URI and Contacts/&lt;id&gt;: _id, display_name, has_phone_number;</li>
 * <li>CommonDataKinds.Phone.CONTENT_URI: _id, contact_id, data1 (number), data2 (type),
 * display_name;</li>
 * <li>PhoneLookup.CONTENT_FILTER_URI/&lt;number&gt;: _id (the contact), display_name, number,
 * type; a number matches when the digits of one end with the digits of the other;</li>
 * <li>Contacts/&lt;id&gt;/photo: no photo (an empty cursor);</li>
 * <li>RawContacts.CONTENT_URI delete by contact_id (one raw contact per contact, same id).</li>
 * </ul>
 * Adding and changing: insert into Contacts.CONTENT_URI {display_name} returns Contacts/&lt;id&gt;;
 * insert into Phone.CONTENT_URI {contact_id, data1[, data2]} returns its row; update either with
 * a selection such as "_id=?". Every change notifies observers of Contacts.CONTENT_URI (and its
 * descendants).
 */
public class ContactsStandInProvider extends ContentProvider {

    private static final int CONTACTS = 1, CONTACT_ID = 2, CONTACT_PHOTO = 3, PHONES = 4,
            PHONE_LOOKUP = 5, RAW_CONTACTS = 6;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "contacts/#", CONTACT_ID);
        MATCHER.addURI(a, "contacts/#/photo", CONTACT_PHOTO);
        MATCHER.addURI(a, "data/phones", PHONES);
        MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
    }

    /**
     * Contacts here have only _id, display_name and has_phone_number, so a projection or selection
     * that names another column of the device's Contacts table, such as lookup or photo_id, fails
     * in SQLite.
     */
    private static final String CONTACTS_VIEW = "(SELECT _id, display_name,"
            + " (SELECT COUNT(*) FROM phones p WHERE p.contact_id = c._id) > 0 AS has_phone_number"
            + " FROM contacts c)";
    private static final String PHONES_VIEW = "(SELECT p._id, p.contact_id, p.data1, p.data2,"
            + " c.display_name FROM phones p JOIN contacts c ON c._id = p.contact_id)";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT)");
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " data1 TEXT, data2 INTEGER DEFAULT 2)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return db.query(CONTACTS_VIEW, projection, selection, selectionArgs, null, null, sortOrder);
            case CONTACT_ID:
                return db.query(CONTACTS_VIEW, projection, "_id = ?",
                        new String[]{uri.getLastPathSegment()}, null, null, sortOrder);
            case CONTACT_PHOTO:
                // The cursor is empty even for an existing contact, whereas the device's provider
                // returns the stored thumbnail when there is one.
                return new MatrixCursor(projection != null ? projection
                        : new String[]{ContactsContract.Contacts.Photo.PHOTO});
            case PHONES:
                return db.query(PHONES_VIEW, projection, selection, selectionArgs, null, null, sortOrder);
            case PHONE_LOOKUP:
                return lookup(uri.getLastPathSegment(), projection);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private Cursor lookup(String number, String[] projection) {
        String[] columns = projection != null ? projection : new String[]{"_id", "display_name", "number", "type"};
        MatrixCursor result = new MatrixCursor(columns);
        String wanted = number.replaceAll("\\D", "");
        Cursor c = db.rawQuery("SELECT contact_id, display_name, data1, data2 FROM " + PHONES_VIEW, null);
        try {
            while (c.moveToNext()) {
                String digits = c.getString(2) == null ? "" : c.getString(2).replaceAll("\\D", "");
                if (wanted.isEmpty() || digits.isEmpty()
                        || !(digits.endsWith(wanted) || wanted.endsWith(digits))) {
                    continue;
                }
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    switch (columns[i]) {
                        case "_id": row[i] = c.getLong(0); break;
                        case "display_name": row[i] = c.getString(1); break;
                        case "number": row[i] = c.getString(2); break;
                        case "type": row[i] = c.getInt(3); break;
                        default: row[i] = null;
                    }
                }
                result.addRow(row);
            }
        } finally {
            c.close();
        }
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri row;
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                // The device's provider refuses inserts into Contacts and creates contacts only
                // from raw contacts; this one writes the contact row directly.
                row = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                        db.insertOrThrow("contacts", null, values));
                break;
            case PHONES:
                row = ContentUris.withAppendedId(uri, db.insertOrThrow("phones", null, values));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        changed();
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count;
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                count = db.update("contacts", values, selection, selectionArgs);
                break;
            case PHONES:
                count = db.update("phones", values, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        changed();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;
        switch (MATCHER.match(uri)) {
            case PHONES:
                count = db.delete("phones", selection, selectionArgs);
                break;
            case RAW_CONTACTS:
                // One raw contact per contact with the same id: "contact_id" selects contacts._id.
                String where = selection == null ? null : selection.replace("contact_id", "_id");
                // Matching contacts and their phones are removed outright, whereas the device's
                // provider only marks raw contacts as deleted when the caller is not a sync
                // adapter.
                Cursor ids = db.query("contacts", new String[]{"_id"}, where, selectionArgs, null, null, null);
                count = 0;
                while (ids.moveToNext()) {
                    String id = ids.getString(0);
                    db.delete("phones", "contact_id = ?", new String[]{id});
                    count += db.delete("contacts", "_id = ?", new String[]{id});
                }
                ids.close();
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        changed();
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for every URI, where the device's provider gives a MIME type such as
        // Contacts.CONTENT_TYPE.
        return null;
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
    }
}
