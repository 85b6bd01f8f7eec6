/*
 * Exercises the contacts tab, the favourites list and the call history screens under Robolectric,
 * each test logged in with a fresh account and SIP account from StandIns. logIn registers
 * ContactsStandInProvider under the ContactsContract authority and grants the contacts permissions
 * before any screen is hosted. The helpers insert device contacts and run Contact_sync until it
 * broadcasts Service_Finish, host each fragment in its own AppCompatActivity controller, and poll
 * a list until its adapter count and laid-out children both match. Calls are checked at the
 * StandInServer by waiting for lastCall(number) to change. tearDown destroys every hosted
 * activity, and the SIP service controller if startSip ran.
 */
package com.midetor.midetorApp.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.midetor.midetorApp.R;
import com.midetor.midetorApp.StandIns;
import com.midetor.midetorApp.api.ISipService;
import com.midetor.midetorApp.contactsync.Contact_sync;
import com.midetor.midetorApp.db.DatabaseHelper;
import com.midetor.midetorApp.service.SipService;
import com.midetor.midetorApp.ui.view.java.CallHistory;
import com.midetor.midetorApp.ui.view.java.CallHistoryDetail;
import com.midetor.midetorApp.ui.view.java.Contacts;
import com.midetor.midetorApp.ui.view.java.FavouriteContacts;
import com.midetor.midetorApp.ui.view.java.adapter.HistoryAdapter_2;
import com.midetor.midetorApp.ui.view.java.model.Historymodel;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.contacts.ContactsStandInProvider;
import standin.server.SipPeer;
import standin.server.StandInServer;

/** Contacts tab, favourites and call history, logged in against the backend and SIP stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    /**
     * Given only to StandIns.newAccount; the account it returns carries the number and SIP
     * password used from then on.
     */
    private static final String PASSWORD = "pass1234";

    private Application app;
    private StandInServer server;
    /**
     * The account's number, the key for the server lookups isRegistered(number) and
     * lastCall(number).
     */
    private String number;
    /**
     * Row id returned by saveSipAccount; makeCallWithOptions takes it cast to int.
     */
    private long accountId;
    /**
     * Stays null unless startSip runs, which is why tearDown checks it before destroying.
     */
    private ServiceController<SipService> sip;
    /**
     * Every activity controller made by host(); tearDown destroys those still listed, so a test
     * that removes one must destroy it itself.
     */
    private final List<ActivityController<AppCompatActivity>> hosts = new ArrayList<>();

    @Before
    public void logIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = StandIns.server();
        // The provider has to be registered before addContacts inserts rows or any screen queries
        // contacts, or the resolver would have nothing answering ContactsContract.AUTHORITY.
        Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        StandInServer.Account account = StandIns.newAccount(PASSWORD);
        number = account.number;
        StandIns.logIn(account);
        // The log-in runs first, then the SIP credentials are stored; the returned row id becomes
        // accountId for calls placed directly through the binder.
        accountId = StandIns.saveSipAccount(number, account.sipPassword);
    }

    @After
    public void tearDown() {
        for (ActivityController<AppCompatActivity> host : hosts) {
            host.destroy();
        }
        if (sip != null) {
            sip.destroy();
        }
    }

    /** The SIP service running and registered; the screens' bindService gets its binder. */
    private ISipService startSip() {
        // Waiting for registration at the server means a call placed from a screen reaches it
        // instead of failing before the account is up.
        sip = StandIns.startSipService();
        StandIns.waitFor(() -> server.isRegistered(number));
        // The binder from onBind(null) is wrapped as an ISipService proxy; tests that only need
        // the screens ignore the return value.
        return ISipService.Stub.asInterface(sip.get().onBind(null));
    }

    /**
     * Arguments alternate name, number: ("Ann Lee", "4420011", "Bob Ray", "4420012") makes two
     * contacts in passes i = 0 and i = 2. An odd count throws at nameNumber[i + 1].
     */
    private void addContacts(String... nameNumber) {
        ContentResolver cr = app.getContentResolver();
        for (int i = 0; i < nameNumber.length; i += 2) {
            ContentValues c = new ContentValues();
            c.put(ContactsContract.Contacts.DISPLAY_NAME, nameNumber[i]);
            // The id parsed from the returned contact URI links the phone row below to that
            // contact.
            long id = ContentUris.parseId(cr.insert(ContactsContract.Contacts.CONTENT_URI, c));
            ContentValues p = new ContentValues();
            p.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, id);
            p.put(ContactsContract.CommonDataKinds.Phone.NUMBER, nameNumber[i + 1]);
            cr.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, p);
        }
        // The app's own sync copies them into the contacts table.
        List<String> statuses = new ArrayList<>();
        // Registered before the service starts, so the Service_Finish broadcast can't go out
        // before anyone is listening.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra("status"));
            }
        }, new IntentFilter("com.midetor.midetorApp.contact.sync"));
        // Flags 0 and start id 1; the sync is then awaited through its broadcast rather than by
        // return.
        Robolectric.buildService(Contact_sync.class).create().startCommand(0, 1);
        StandIns.waitFor(() -> statuses.contains("Service_Finish"));
    }

    /**
     * commitNow makes the fragment's view exist when this returns, so callers can look up views at
     * once.
     */
    private <T extends Fragment> T host(T page) {
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        hosts.add(host);
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        return page;
    }

    /**
     * Waits until the adapter reports exactly rows items and the RecyclerView has laid out that
     * many children, so findViewHolderForAdapterPosition returns bound rows; after a search filter
     * the same call is made with the smaller count.
     */
    private static RecyclerView list(Fragment page, int id, int rows) {
        RecyclerView list = page.getView().findViewById(id);
        StandIns.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows
                && list.getChildCount() == rows);
        return list;
    }

    /**
     * Throws ClassCastException if the id isn't a TextView.
     */
    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Taps a row and returns the dialog it opens, after checking its title. */
    private static Dialog openRow(RecyclerView list, int position, String title) {
        // The tap goes to linearLayout31 inside the row, not the row itself; the dialog is then
        // taken as the most recently shown one.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.linearLayout31).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(title, text(dialog.getWindow().getDecorView(), R.id.txttile));
        return dialog;
    }

    /**
     * before is the call seen so far, or null; the wait ends only when lastCall is a different
     * object, so a redial to the same number is still detected. The peer is then checked against
     * to.
     */
    private SipPeer.Call waitForCall(SipPeer.Call before, String to) {
        StandIns.waitFor(() -> server.lastCall(number) != null && server.lastCall(number) != before);
        assertEquals(to, server.lastCall(number).peer);
        return server.lastCall(number);
    }

    /** Native graphics, as the start command uses: the rows' letter tiles become real bitmaps. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void contactsTabListsFindsAndCallsAContact() {
        addContacts("Ann Lee", "4420011", "Bob Ray", "4420012");
        startSip();
        Contacts tab = host(new Contacts());
        RecyclerView list = list(tab, R.id.fast_scroller_recyclercontacts, 2);
        assertEquals("Ann Lee", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.contactEntryText1));
        // Dismissed so the next openRow reads the dialog opened by that tap.
        openRow(list, 0, "Ann Lee").dismiss();

        ((EditText) tab.getView().findViewById(R.id.etContactSearch)).setText("bob");
        list(tab, R.id.fast_scroller_recyclercontacts, 1);
        Dialog dialog = openRow(list, 0, "Bob Ray");
        // Robolectric's clock is moved two seconds forward between opening the dialog and tapping
        // call, as the favourites test also does before btn_call.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        dialog.findViewById(R.id.btn_call).performClick();

        waitForCall(null, "4420012");
    }

    @Test
    public void aContactMarkedFavouriteIsListedCalledAndDeletedThere() {
        addContacts("Ann Lee", "4420021", "Bob Ray", "4420022");
        // siparray holds comma-separated numbers; both contacts are listed here, and after Bob is
        // deleted it reads "4420021," as the last assertion checks.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("siparray", "4420021,4420022").commit();
        startSip();
        Contacts tab = host(new Contacts());
        // Row 1 is Bob Ray, since the list puts Ann Lee first; idFav1 is the favourite toggle on
        // that row.
        list(tab, R.id.fast_scroller_recyclercontacts, 2).findViewHolderForAdapterPosition(1)
                .itemView.findViewById(R.id.idFav1).performClick();
        // Waits again for two laid-out rows after the toggle before the host is torn down.
        list(tab, R.id.fast_scroller_recyclercontacts, 2);
        // The contacts host is the only one so far, so index 0 removes it; it is destroyed here
        // because tearDown will no longer see it.
        hosts.remove(0).destroy();

        FavouriteContacts fav = host(new FavouriteContacts());
        RecyclerView favs = list(fav, R.id.fast_scroller_recyclerfav, 1);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        openRow(favs, 0, "Bob Ray").findViewById(R.id.btn_call).performClick();
        waitForCall(null, "4420022");

        // Whatever alert dialog is latest now is kept, so the wait below can spot the confirmation
        // the delete tap opens.
        Dialog loading = ShadowAlertDialog.getLatestAlertDialog();
        openRow(favs, 0, "Bob Ray").findViewById(R.id.btn_delete).performClick();
        StandIns.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != loading);
        // The positive button confirms the delete; the wait then checks the empty-list view
        // appears.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.waitFor(() -> fav.getView().findViewById(R.id.imgbtn_no_contact).getVisibility() == View.VISIBLE);
        assertEquals("4420021,", PreferenceManager.getDefaultSharedPreferences(app).getString("siparray", null));
    }

    /** Favourites load when the contacts permission, asked for by the tab, is granted. */
    @Test
    public void favouritesLoadOnceTheContactsPermissionIsGranted() {
        addContacts("Bob Ray", "4420052");
        // The table the sync wrote is named by this preference; the update marks every row in it
        // as a favourite.
        String table = PreferenceManager.getDefaultSharedPreferences(app).getString("dynamic table name", "");
        new DatabaseHelper(app).updatedata("UPDATE '" + table + "' SET fav='1'");
        String[] contacts = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
        // Denied so that hosting FavouriteContacts makes the screen ask for them.
        shadowOf(app).denyPermissions(contacts);

        FavouriteContacts fav = host(new FavouriteContacts());
        // The request made by the screen is captured so its request code and permissions can be
        // replayed.
        ShadowActivity.PermissionsRequest asked = shadowOf(fav.getActivity()).getLastRequestedPermission();
        shadowOf(app).grantPermissions(contacts);
        // Permissions are granted first, then the result is delivered to the activity by hand;
        // only after that is the favourite row expected.
        fav.getActivity().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        RecyclerView favs = list(fav, R.id.fast_scroller_recyclerfav, 1);
        assertEquals("Bob Ray", text(favs.findViewHolderForAdapterPosition(0).itemView, R.id.contactEntryText1));
    }

    /** Records as a backend may give them: a noon calling-card call, a bare caller ID, one without digits. */
    @Test
    public void callHistoryShowsEveryRecordAndCallsABareCallerIdBackInsideTheApp() throws Exception {
        startSip();
        // Properties are added to each JsonObject recordCall returns; the rows the screen shows
        // are then checked against these changed values.
        JsonObject card = server.recordCall(number, "4420042", false, 5, "NORMAL_CLEARING");
        card.addProperty("callstart", "2026-01-05 12:30:00");
        card.addProperty("calltype", "CALLINGCARD");
        JsonObject bare = server.recordCall(number, "4420041", true, 5, "NORMAL_CLEARING");
        bare.addProperty("callstart", "2026-01-04 09:00:00");
        bare.addProperty("callerid", "4420041");
        // The third record's peer is "anonymous", the record without digits.
        server.recordCall(number, "anonymous", true, 5, "NORMAL_CLEARING").addProperty("callstart", "2026-01-03 09:00:00");

        // All three records must show as rows; row 0 is the calling-card call, row 1 the one with
        // a bare caller ID.
        RecyclerView list = list(host(new CallHistory()), R.id.history_recycler, 3);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("4420042", text(row, R.id.name));
        // A callstart of 12:30:00 shows as "12:30 PM", the noon hour in 12-hour form.
        assertEquals("12:30 PM", text(row, R.id.call_time));
        row = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("4420041", text(row, R.id.name));

        // Tapping the row sends the make_call broadcast; the first such intent is taken from every
        // broadcast sent so far.
        row.findViewById(R.id.callHistoryll).performClick();
        Intent call = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.midetor.midetorApp.phone.history.make_call".equals(i.getAction())).findFirst().get();
        // The intent is limited to the app's own package, and the call it asks for must reach the
        // server as 4420041.
        assertEquals(app.getPackageName(), call.getPackage());
        waitForCall(null, "4420041");
    }

    /** The second history adapter binds a bare caller ID and shows a free call's called number. */
    @Test
    public void theSecondHistoryAdapterShowsAFreeCallFromABareCallerId() {
        // Hosts the adapter directly in a bare RecyclerView, with no fragment or server involved.
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        hosts.add(host);
        RecyclerView list = new RecyclerView(host.get());
        list.setLayoutManager(new LinearLayoutManager(host.get()));
        host.get().setContentView(list);
        // The model carries both "4420072" and "4420071"; the row must show 4420072.
        list.setAdapter(new HistoryAdapter_2(list, List.of(new Historymodel("2026-01-05 12:30:00", "4420072", "FREE",
                "5", "", "NORMAL_CLEARING", "4420071")), host.get(), false));
        // Waits for the single row to be laid out before reading its views.
        StandIns.waitFor(() -> list.getChildCount() == 1);
        assertEquals("4420072", text(list.getChildAt(0), R.id.name));
        assertEquals("12:30 PM", text(list.getChildAt(0), R.id.call_time));
    }

    @Test
    public void callHistoryListsACallOpensItsDetailAndCallsBack() throws Exception {
        ISipService service = startSip();
        // A call placed straight through the binder, so the history later has one completed
        // record.
        service.makeCallWithOptions("4420031", (int) accountId, null);
        SipPeer.Call first = waitForCall(null, "4420031");
        // The server answers, then hangs up, and the test waits for "ended" so the record has a
        // final disposition.
        StandIns.waitFor(() -> "answered".equals(first.state));
        server.hangUp(number);
        StandIns.waitFor(() -> "ended".equals(first.state));

        CallHistory tab = host(new CallHistory());
        View row = list(tab, R.id.history_recycler, 1).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("4420031", text(row, R.id.name));
        row.findViewById(R.id.goIntoDetail).performClick();
        Intent detail;
        // Skips any other started activities until the detail screen; if none is left,
        // getNextStartedActivity returns null and the loop throws.
        do {
            detail = shadowOf(app).getNextStartedActivity();
        } while (!detail.getComponent().getClassName().equals(CallHistoryDetail.class.getName()));
        assertEquals("NORMAL_CLEARING", detail.getStringExtra("disposition"));

        // The detail screen is built from the very intent the history tab started.
        CallHistoryDetail screen = Robolectric.buildActivity(CallHistoryDetail.class, detail).setup().get();
        assertEquals("4420031", text(screen.getWindow().getDecorView(), R.id.detail_number));
        screen.findViewById(R.id.detail_call).performClick();
        // Passing first makes the wait hold out for a new call object, so the callback is a second
        // call to the same number.
        assertNotSame(first, waitForCall(first, "4420031"));
    }

    @Test
    public void anEmptyCallHistoryShowsItsEmptyView() {
        // No SIP service and no records, so the history comes back empty.
        CallHistory tab = host(new CallHistory());
        TextView empty = tab.getView().findViewById(R.id.tv_no_history);
        // Waits for both visibility and text, so the message is read only once it has been filled
        // in.
        StandIns.waitFor(() -> empty.getVisibility() == View.VISIBLE && empty.getText().length() > 0);
        assertEquals("No Record Found", empty.getText().toString());
    }
}
