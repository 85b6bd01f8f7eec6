/*
 * Drives SipService under Robolectric against the StandInServer and checks the app side and the
 * server side together. Each test calls startWithSavedAccount, which saves an account row, starts
 * and binds the service, and waits for the first account-status broadcast. Two receivers
 * registered in setUp count those status broadcasts and keep every call-change session in arrival
 * order. The waits then poll the newest collected state, the server's registration and call
 * records, or call info read back through the binder. tearDown destroys the controller whenever a
 * test got as far as creating one.
 */
package com.midetor.midetorApp.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.RemoteException;
import android.view.KeyEvent;

import com.midetor.midetorApp.StandIns;
import com.midetor.midetorApp.api.GlobalClass;
import com.midetor.midetorApp.api.ISipService;
import com.midetor.midetorApp.api.SipCallSession;
import com.midetor.midetorApp.api.SipProfile;
import com.midetor.midetorApp.api.SipUri;
import com.midetor.midetorApp.db.DBProvider;
import com.midetor.midetorApp.service.SipService;
import com.midetor.midetorApp.service.receiver.NetworkChangeReceiver;
import com.midetor.midetorApp.ui.incall.InCallActivity;
import com.midetor.midetorApp.utils.PreferencesProviderWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.server.SipPeer;
import standin.server.StandInServer;

/** SipService on loopback against the SIP stand-in, started and bound as the screens do. */
@RunWith(RobolectricTestRunner.class)
public class SipServiceTest {

    private Application app;
    private StandInServer server;
    private String number;
    /**
     * Row id returned by saveSipAccount; the service API receives it narrowed to int.
     */
    private long accountId;
    private ServiceController<SipService> controller;
    private ISipService service;
    /**
     * One per account-status broadcast, sent on failed logins too, since the wrong-password test
     * also waits on it. Re-registration tests wait for it to reach 2.
     */
    private int statusBroadcasts;
    /**
     * A copy-on-write list, so a waitFor condition reading it gets a consistent snapshot while the
     * receiver appends. Index 0 is always the first state reported for the call.
     */
    private final List<SipCallSession> changes = new CopyOnWriteArrayList<SipCallSession>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = StandIns.server();
        number = StandIns.newAccount("secret").number;
        // Registered before any service starts, so the first status broadcast cannot be missed.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statusBroadcasts++;
            }
        }, new IntentFilter("com.midetor.midetorApp.account.status"));
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps each broadcast's session snapshot, so earlier states stay readable after
                // later ones arrive.
                changes.add((SipCallSession) intent.getParcelableExtra("call_info"));
            }
        }, new IntentFilter("com.midetor.midetorApp.service.CALL_CHANGED"));
    }

    @After
    public void tearDown() {
        // Null when a test failed before startWithSavedAccount created the service.
        if (controller != null) {
            controller.destroy();
        }
    }

    /** Saves the account row as Login.saveAccount does (Login.buildAccount's values), starts and binds the service. */
    private void startWithSavedAccount(String password) {
        // The server knows the account with password secret, so any other password here leads to a
        // rejected registration.
        accountId = StandIns.saveSipAccount(number, password);
        controller = StandIns.startSipService();
        service = ISipService.Stub.asInterface(controller.get().onBind(null));
        // Waits for the first status broadcast rather than for registration, so it also returns
        // when the login is rejected.
        StandIns.waitFor(() -> statusBroadcasts > 0);
    }

    /**
     * Polls until the newest collected session has the given state and returns that session. For
     * example, after waiting for 5 the dial test still reads the 1 and 3 at indices 0 and 1.
     */
    private SipCallSession waitForState(int state) {
        StandIns.waitFor(() -> lastState() == state);
        return changes.get(changes.size() - 1);
    }

    /**
     * Wraps RemoteException in AssertionError so this can be called inside waitFor conditions
     * without a try block.
     */
    private SipCallSession info(int callId) {
        try {
            return service.getCallInfo(callId);
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Gives -1 when nothing has arrived yet, a value that no wait in this file targets.
     */
    private int lastState() {
        return changes.isEmpty() ? -1 : changes.get(changes.size() - 1).getCallState();
    }

    /**
     * Consumes the next started-activity intent, which must be InCallActivity.
     */
    private void assertInCallOpened() {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(InCallActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void savedAccountRegistersAndStatusSaysOnline() {
        startWithSavedAccount("secret");

        // The service reports its result through the GlobalClass singleton: "YES", code 200 and
        // online after a successful register.
        GlobalClass gc = GlobalClass.getInstance();
        assertEquals("YES", gc.getAccountStatus());
        assertEquals(200, gc.getAccountStatusCode());
        assertTrue(gc.isOnline());
        assertTrue(server.isRegistered(number));
    }

    @Test
    public void wrongPasswordStatusSaysOffline() {
        startWithSavedAccount("not-the-password");

        // A rejected login is reported as "NO" with code 0, and the server holds no registration
        // for the number.
        assertEquals("NO", GlobalClass.getInstance().getAccountStatus());
        assertEquals(0, GlobalClass.getInstance().getAccountStatusCode());
        assertFalse(server.isRegistered(number));
    }

    @Test
    public void logoutUnregistersAndStopsTheService() {
        startWithSavedAccount("secret");
        assertTrue(server.isRegistered(number));

        // MainActivity's logout: has_been_quit, then the unregister broadcast
        new PreferencesProviderWrapper(app).setPreferenceBooleanValue("has_been_quit", true);
        // The account rows are deleted only after the unregister broadcast is sent. A delete with
        // no selection removes every row, which the query below confirms.
        app.sendBroadcast(new Intent("com.midetor.midetorApp.service.ACTION_OUTGOING_UNREGISTER"));
        app.getContentResolver().delete(SipProfile.ACCOUNT_URI, null, null);

        // isStoppedBySelf only turns true once the service has called stopSelf, so this waits for
        // both the unregister and the shutdown.
        StandIns.waitFor(() -> !server.isRegistered(number) && shadowOf(controller.get()).isStoppedBySelf());
        assertEquals("NO", GlobalClass.getInstance().getAccountStatus());
        assertEquals(0, app.getContentResolver().query(SipProfile.ACCOUNT_URI, null, null, null, null).getCount());
    }

    @Test
    public void passwordChangeRegistersAgainWithTheUpdatedRow() {
        startWithSavedAccount("secret");
        // The server's password changes first, so only a register that uses the rewritten row can
        // succeed.
        server.account(number).sipPassword = "changed";

        // ChangePassword: the row's data is rewritten, then the restart broadcast
        SipProfile account = SipProfile.getProfileFromDbId(app, accountId, DBProvider.ACCOUNT_FULL_PROJECTION);
        account.data = "changed";
        app.getContentResolver().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, accountId),
                account.getDbContentValues(), null, null);
        app.sendBroadcast(new Intent("com.midetor.midetorApp.service.ACTION_SIP_REQUEST_RESTART"));

        // The second status broadcast is the re-register after the restart; "YES" shows the new
        // password was sent.
        StandIns.waitFor(() -> statusBroadcasts == 2);
        assertEquals("YES", GlobalClass.getInstance().getAccountStatus());
    }

    @Test
    public void networkBackOnlineRegistersAgain() {
        startWithSavedAccount("secret");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkChangeReceiver receiver = new NetworkChangeReceiver();
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

        // The receiver is called directly rather than through a broadcast. With no active network
        // it must mark the app offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        receiver.onReceive(app, change);
        assertFalse(GlobalClass.getInstance().isOnline());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // A connected Wi-Fi network now; the service registers again, which gives the second
        // status broadcast.
        receiver.onReceive(app, change);
        StandIns.waitFor(() -> statusBroadcasts == 2);
        assertTrue(GlobalClass.getInstance().isOnline());
        assertEquals("YES", GlobalClass.getInstance().getAccountStatus());
    }

    @Test
    public void dialledNumberRingsConnectsAndHangsUpIntoACallRecord() throws Exception {
        startWithSavedAccount("secret");

        service.makeCallWithOptions("4420001", (int) accountId, null);
        // Waits for state 5, then checks that states 1 and 3 came first, in that order.
        waitForState(5);
        assertEquals(1, changes.get(0).getCallState());
        assertEquals(3, changes.get(1).getCallState());
        assertInCallOpened();
        SipPeer.Call atServer = server.lastCall(number);
        assertEquals("4420001", atServer.peer);
        // atServer is the server's own record, whose state field the server updates, so the wait
        // polls it live.
        StandIns.waitFor(() -> "answered".equals(atServer.state));

        // The call id comes from the first collected session, because every session of the call
        // carries the same id.
        service.hangup(changes.get(0).getCallId(), 0);
        waitForState(6);
        StandIns.waitFor(() -> "ended".equals(atServer.state));
        assertEquals("NORMAL_CLEARING", atServer.disposition);
        // No call is left in the service once the call has ended.
        assertEquals(0, service.getCalls().length);
    }

    @Test
    public void hangingUpWhileRingingCancelsTheCall() throws Exception {
        startWithSavedAccount("secret");

        service.makeCallWithOptions("4420003", (int) accountId, null);
        // Hangs up after state 3 but before 5, so the server records a cancel instead of a normal
        // clearing.
        waitForState(3);
        service.hangup(changes.get(0).getCallId(), 0);

        waitForState(6);
        StandIns.waitFor(() -> "ended".equals(server.lastCall(number).state));
        assertEquals("ORIGINATOR_CANCEL", server.lastCall(number).disposition);
    }

    @Test
    public void incomingCallReachesTheAppAndIsAnswered() throws Exception {
        startWithSavedAccount("secret");

        // The server calls the account from 4420002; the remote contact is parsed to check that
        // caller number.
        server.ringAccount(number, "4420002");
        SipCallSession ringing = waitForState(2);
        assertTrue(ringing.isIncoming());
        assertEquals("4420002", SipUri.parseSipContact(ringing.getRemoteContact()).userName);
        assertInCallOpened();

        // Answered with code 200; the call then reaches state 5 on the app and "answered" at the
        // server.
        service.answer(ringing.getCallId(), 200);
        waitForState(5);
        StandIns.waitFor(() -> "answered".equals(server.lastCall(number).state));

        // A server-side hangup must also bring the app's call to state 6.
        server.hangUp(number);
        waitForState(6);
    }

    @Test
    public void inCallActionsReachTheServer() throws Exception {
        startWithSavedAccount("secret");
        service.makeCallWithOptions("4420004", (int) accountId, null);
        int callId = waitForState(5).getCallId();
        SipPeer.Call atServer = server.lastCall(number);

        service.hold(callId);
        // Hold is confirmed on both sides: the server's held flag and the app's local-held info.
        StandIns.waitFor(() -> atServer.held && info(callId).isLocalHeld());
        // Reinviting with true takes the call off hold; media status returns to 1 while the server
        // clears its held flag.
        service.reinvite(callId, true);
        StandIns.waitFor(() -> !atServer.held && info(callId).getMediaStatus() == 1);

        // Digits are passed as Android key codes. The server appends each received digit to dtmf,
        // so KEYCODE_5 then KEYCODE_POUND read back as "5#".
        service.sendDtmf(callId, KeyEvent.KEYCODE_5);
        StandIns.waitFor(() -> "5".equals(atServer.dtmf.toString()));
        service.sendDtmf(callId, KeyEvent.KEYCODE_POUND);
        StandIns.waitFor(() -> "5#".equals(atServer.dtmf.toString()));

        service.startRecording(callId);
        StandIns.waitFor(() -> info(callId).isRecording());
        service.stopRecording(callId);
        StandIns.waitFor(() -> !info(callId).isRecording());
        File[] records = new File(app.getFilesDir(), "records").listFiles();
        assertEquals(1, records.length);
        // The name ends with the peer number, and 44 bytes is the size of a standard WAV header,
        // so the file holds at least a complete header.
        assertTrue(records[0].getName().endsWith("_4420004.wav") && records[0].length() >= 44);

        // transfer: REFER, the server's NOTIFY says the target answered, the app leaves the call
        service.xfer(callId, "4420005");
        // State 6 means the app has left the call once the transfer went through. The REFER target
        // must name the new number.
        waitForState(6);
        assertTrue(atServer.referTo.contains("sip:4420005@"));
        StandIns.waitFor(() -> "ended".equals(atServer.state));
    }
}
