/*
 * Starts Contact_sync as the app does and checks the rows it writes to the table named by the
 * "dynamic table name" preference. setUp registers ContactsStandInProvider and a receiver that
 * logs each sync broadcast as its status, or status:contactId when a contact id is present. Tests
 * insert device contacts through the resolver, start the service, then poll the statuses or the
 * preferences before reading the table through rows(). The expected rows show the full sync
 * dropping every non-digit and a leading zero, while rows written later by the observer lose only
 * the spaces.
 */
package com.midetor.midetorApp.contactsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.midetor.midetorApp.StandIns;
import com.midetor.midetorApp.db.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.contacts.ContactsStandInProvider;

/** The contact sync as the app starts it: Contact_sync service, full sync, then the observer. */
@RunWith(RobolectricTestRunner.class)
public class ContactSyncTest {

    private Application app;
    private ContentResolver cr;
    /**
     * Filled by the receiver in setUp with entries such as "Service_Finish" or "Add:42" and polled
     * by the waits.
     */
    private final List<String> statuses = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
        Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String id = intent.getStringExtra("contactId");
                // A broadcast without contactId adds the bare status, for example
                // "Service_Finish".
                statuses.add(intent.getStringExtra("status") + (id == null ? "" : ":" + id));
            }
        }, new IntentFilter("com.midetor.midetorApp.contact.sync"));
    }

    private long addContact(String name, String number) {
        ContentValues c = new ContentValues();
        c.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        // The new contact's id is the last segment of the URI the insert returns.
        long id = Long.parseLong(cr.insert(ContactsContract.Contacts.CONTENT_URI, c).getLastPathSegment());
        ContentValues p = new ContentValues();
        p.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, id);
        p.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        cr.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, p);
        return id;
    }

    /** "name|number" per row of the table the pref names, by name. */
    private List<String> rows() {
        // Falls back to "allcontact" when the sync has not yet stored a table name.
        String table = PreferenceManager.getDefaultSharedPreferences(app)
                .getString("dynamic table name", "allcontact");
        List<String> rows = new ArrayList<>();
        // Ordered by contact_name so the lists compared in the tests are stable.
        Cursor c = new DatabaseHelper(app).fetchcalllog(
                "select contact_name, contact_num from '" + table + "' order by contact_name");
        while (c.moveToNext()) {
            rows.add(c.getString(0) + "|" + c.getString(1));
        }
        c.close();
        return rows;
    }

    private void startSync() {
        // Returns only once the service has broadcast Service_Finish.
        Robolectric.buildService(Contact_sync.class).create().startCommand(0, 1);
        StandIns.waitFor(() -> statuses.contains("Service_Finish"));
    }

    @Test
    public void startingTheServiceCopiesTheDeviceContactsIntoANewTable() {
        addContact("Ann Lee", "+61 412 345 678");
        addContact("Bob", "0412 555 111");

        startSync();

        assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
                .getString("dynamic table name", "").startsWith("allcontact_"));
        // The service also stores "1" under this key once it has started.
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app)
                .getString("check service start or not", ""));
        // "+61 412 345 678" becomes 61412345678, and "0412 555 111" becomes 412555111 with its
        // leading zero dropped.
        assertEquals(List.of("Ann Lee|61412345678", "Bob|412555111"), rows());
    }

    /** An empty phone book leaves the pref naming the new, empty table; the observer fills it later. */
    @Test
    public void anEmptyPhoneBookLeavesAnEmptyTableThatTheObserverFills() {
        // Here the wait is on the table-name preference rather than on Service_Finish.
        Robolectric.buildService(Contact_sync.class).create().startCommand(0, 1);
        StandIns.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app)
                .getString("dynamic table name", "").startsWith("allcontact_"));
        assertEquals(List.of(), rows());

        long bob = addContact("Bob", "0412 555 111");

        // The observer reports the new contact as "Add:<id>" before its row is read.
        StandIns.waitFor(() -> statuses.contains("Add:" + bob));
        // The observer's row keeps the leading zero: "0412 555 111" is stored as 0412555111.
        assertEquals(List.of("Bob|0412555111"), rows());
    }

    /** A contact whose only number has no digits: the observer's sync still runs to its end. */
    @Test
    public void anObserverSyncOfANumberWithoutDigitsFinishes() {
        Robolectric.buildService(Contact_sync.class).create().startCommand(0, 1);
        StandIns.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app)
                .getString("dynamic table name", "").startsWith("allcontact_"));

        // "n/a" has no digits at all.
        long ann = addContact("Ann", "n/a");

        // The test waits for the Add broadcast and for the start preference to read "1"; the table
        // then holds no row for this contact.
        StandIns.waitFor(() -> statuses.contains("Add:" + ann) && "1".equals(PreferenceManager
                .getDefaultSharedPreferences(app).getString("check service start or not", "")));
        assertEquals(List.of(), rows());
    }

    @Test
    public void observerAddsANewContactAndRenamesAChangedOne() {
        long ann = addContact("Ann Lee", "+61 412 345 678");
        startSync();

        long carl = addContact("Carl Marx", "+61 498 765 432");
        ContentValues rename = new ContentValues();
        rename.put(ContactsContract.Contacts.DISPLAY_NAME, "Ann Smith");
        // The rename changes only the display name of Ann's contact row.
        cr.update(ContactsContract.Contacts.CONTENT_URI, rename, "_id = ?", new String[]{"" + ann});

        StandIns.waitFor(() -> statuses.contains("Add:" + carl) && statuses.contains("Edit:" + ann));
        // Both observer rows keep the "+" and lose only the spaces, and Ann's row now carries the
        // new name.
        assertEquals(List.of("Ann Smith|+61412345678", "Carl Marx|+61498765432"), rows());
    }
}
