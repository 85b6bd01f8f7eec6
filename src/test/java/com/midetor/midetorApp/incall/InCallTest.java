/*
 * Places and receives calls through SipService and checks that each control on the InCallActivity
 * it starts acts on the call at the StandInServer. setUp registers a receiver that appends every
 * SipCallSession broadcast with CALL_CHANGED to changes, saves the SIP account, starts the
 * service, binds through onBind and waits for registration. last() reads the newest session.
 * openInCall takes the next started activity intent, checks that it targets InCallActivity and
 * builds the screen from it, so a call must have been placed or rung first. Most tests wait on the
 * server's view of the call and on the latest session before asserting on the screen.
 */
package com.midetor.midetorApp.incall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.midetor.midetorApp.R;
import com.midetor.midetorApp.StandIns;
import com.midetor.midetorApp.api.ISipService;
import com.midetor.midetorApp.api.SipCallSession;
import com.midetor.midetorApp.contactsync.Contact_sync;
import com.midetor.midetorApp.service.SipService;
import com.midetor.midetorApp.ui.incall.InCallActivity;
import com.midetor.midetorApp.ui.view.java.conferencecall.ManageConferenceCall;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.contacts.ContactsStandInProvider;
import standin.server.SipPeer;
import standin.server.StandInServer;

/** The in-call screen against SipService and the SIP stand-in: each control acts on the call. */
@RunWith(RobolectricTestRunner.class)
public class InCallTest {

    private Application app;
    private StandInServer server;
    private String number;
    private long accountId;
    private ServiceController<SipService> controller;
    private ISipService service;
    /**
     * Appended to by the receiver and read through last(); last() before any broadcast asks for
     * index -1 and throws.
     */
    private final List<SipCallSession> changes = new CopyOnWriteArrayList<SipCallSession>();

    /** Saves the account row as Login does, starts SipService and lets bindService reach it. */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = StandIns.server();
        number = StandIns.newAccount("secret").number;
        // Registered before the service starts so no call-state broadcast is missed.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changes.add((SipCallSession) intent.getParcelableExtra("call_info"));
            }
        }, new IntentFilter("com.midetor.midetorApp.service.CALL_CHANGED"));

        accountId = StandIns.saveSipAccount(number, "secret");
        controller = StandIns.startSipService();
        service = ISipService.Stub.asInterface(controller.get().onBind(null));
        // Tests place calls only after the account is registered at the server.
        StandIns.waitFor(() -> server.isRegistered(number));
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private SipCallSession last() {
        return changes.get(changes.size() - 1);
    }

    /** The in-call screen as SipService opened it. */
    private InCallActivity openInCall() {
        // A one-element array lets the lambda store the intent it finds.
        Intent[] started = new Intent[1];
        // Polls until SipService has started an activity; the intent it returns is then checked
        // for its class.
        StandIns.waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(InCallActivity.class.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(InCallActivity.class, started[0]).setup().get();
    }

    /**
     * Places the call, opens the screen SipService started, and returns only once the newest
     * session reports call state 5.
     */
    private InCallActivity connectedCall(String peer) throws Exception {
        service.makeCallWithOptions(peer, (int) accountId, null);
        InCallActivity activity = openInCall();
        StandIns.waitFor(() -> last().getCallState() == 5);
        return activity;
    }

    private String text(InCallActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void outgoingCallShowsCallingThenConnectedWithTheTimer() throws Exception {
        service.makeCallWithOptions("4420101", (int) accountId, null);
        InCallActivity activity = openInCall();
        View status = activity.findViewById(R.id.call_status_text);
        View timer = activity.findViewById(R.id.elapsedTime);
        // Before connecting, the screen shows the dialled number and the calling status with the
        // timer hidden.
        assertEquals("4420101", text(activity, R.id.contact_name_display_name));
        assertEquals(app.getString(R.string.call_state_calling), text(activity, R.id.call_status_text));
        assertEquals(View.GONE, timer.getVisibility());

        StandIns.waitFor(() -> timer.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, status.getVisibility());
        // Once connected, the timer's Chronometer base is the session's connect start.
        assertEquals(last().getConnectStart(), ((android.widget.Chronometer) timer).getBase());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.inCallCardControls).getVisibility());
    }

    @Test
    public void holdPutsTheCallOnHoldAndResumesIt() throws Exception {
        InCallActivity activity = connectedCall("4420102");
        // The server-side call is kept so its held flag can be watched across both taps.
        SipPeer.Call atServer = server.lastCall(number);

        activity.findViewById(R.id.holdCallButton).performClick();
        // The hold must show both at the server and in the local session before the status text is
        // checked.
        StandIns.waitFor(() -> atServer.held && last().isLocalHeld());
        assertEquals(app.getString(R.string.on_hold), text(activity, R.id.call_status_text));

        activity.findViewById(R.id.holdCallButton).performClick();
        // The second tap resumes: the server clears held and the session's media status returns to
        // 1.
        StandIns.waitFor(() -> !atServer.held && last().getMediaStatus() == 1);
    }

    @Test
    public void muteAndSpeakerToggleAndStayInStepAcrossCallUpdates() throws Exception {
        InCallActivity activity = connectedCall("4420103");
        // The service's AudioManager, read directly to check mute and speakerphone.
        AudioManager audio = (AudioManager) controller.get().getSystemService(Context.AUDIO_SERVICE);

        activity.findViewById(R.id.muteButton).performClick();
        activity.findViewById(R.id.speaker).performClick();
        assertTrue(audio.isMicrophoneMute());
        assertTrue(audio.isSpeakerphoneOn());

        // a call update (here: hold) must not reset the toggles, so the next tap turns them off
        activity.findViewById(R.id.holdCallButton).performClick();
        StandIns.waitFor(() -> last().isLocalHeld());
        activity.findViewById(R.id.muteButton).performClick();
        activity.findViewById(R.id.speaker).performClick();
        assertFalse(audio.isMicrophoneMute());
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void keypadSendsEachDigitAsDtmf() throws Exception {
        InCallActivity activity = connectedCall("4420104");

        activity.findViewById(R.id.dtmfCallButton).performClick();
        AlertDialog keypad = ShadowAlertDialog.getLatestAlertDialog();
        // The keypad dialog's view is the EditText; each appended character must arrive at the
        // server as a DTMF digit.
        EditText digits = (EditText) shadowOf(keypad).getView();
        digits.append("5");
        StandIns.waitFor(() -> "5".equals(server.lastCall(number).dtmf.toString()));
        digits.append("#");
        // The server keeps the digits in order, so after "#" it holds "5#".
        StandIns.waitFor(() -> "5#".equals(server.lastCall(number).dtmf.toString()));
    }

    @Test
    public void recordWritesTheCallToAFile() throws Exception {
        InCallActivity activity = connectedCall("4420105");

        // The first tap starts recording and the second stops it; each is confirmed through the
        // session.
        activity.findViewById(R.id.recordCallButton).performClick();
        StandIns.waitFor(() -> last().isRecording());
        activity.findViewById(R.id.recordCallButton).performClick();
        StandIns.waitFor(() -> !last().isRecording());

        File[] records = new File(app.getFilesDir(), "records").listFiles();
        assertEquals(1, records.length);
        // One file whose name ends with the dialled number and ".wav", at least 44 bytes, the size
        // of a standard WAV header.
        assertTrue(records[0].getName().endsWith("_4420105.wav") && records[0].length() >= 44);
    }

    @Test
    public void endButtonHangsUpAndTheScreenCloses() throws Exception {
        InCallActivity activity = connectedCall("4420106");

        activity.findViewById(R.id.endButton).performClick();

        // The server must see the call end with NORMAL_CLEARING, and then the screen must finish.
        StandIns.waitFor(() -> "ended".equals(server.lastCall(number).state));
        assertEquals("NORMAL_CLEARING", server.lastCall(number).disposition);
        StandIns.waitFor(activity::isFinishing);
    }

    @Test
    public void transferHandsTheCallToTheTypedNumber() throws Exception {
        InCallActivity activity = connectedCall("4420107");

        activity.findViewById(R.id.xferCallButton).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("4420108");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        StandIns.waitFor(() -> "ended".equals(server.lastCall(number).state));
        // The original call ends at the server, and its REFER target names the typed number.
        assertTrue(server.lastCall(number).referTo.contains("sip:4420108@"));
        StandIns.waitFor(activity::isFinishing);
    }

    @Test
    public void incomingCallIsAnsweredBySliding() throws Exception {
        // The server rings the account; SipService then starts the in-call screen.
        server.ringAccount(number, "4420201");
        InCallActivity activity = openInCall();
        View slide = activity.findViewById(R.id.pickupcall);
        View knob = activity.findViewById(R.id.slide_child);
        assertEquals(View.VISIBLE, slide.getVisibility());
        // While ringing, the slide control shows and the end button is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.endButton).getVisibility());

        // The drag starts at the centre of the knob.
        float x = knob.getLeft() + knob.getWidth() / 2f;
        float y = knob.getTop() + knob.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down, then a move one full slide width to the right, then up, 50 ms apart, as a finger
        // sliding the knob across.
        slide.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        slide.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + slide.getWidth(), y, 0));
        slide.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + slide.getWidth(), y, 0));

        // The call must be answered at the server and the session must reach state 5 before the
        // timer and end button show.
        StandIns.waitFor(() -> "answered".equals(server.lastCall(number).state) && last().getCallState() == 5);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.elapsedTime).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.endButton).getVisibility());
    }

    @Test
    public void incomingCallIsDeclinedAndTheScreenCloses() throws Exception {
        server.ringAccount(number, "4420202");
        InCallActivity activity = openInCall();

        activity.findViewById(R.id.img_decline).performClick();

        StandIns.waitFor(() -> "ended".equals(server.lastCall(number).state));
        // Declining ends the call at the server with USER_BUSY.
        assertEquals("USER_BUSY", server.lastCall(number).disposition);
        StandIns.waitFor(activity::isFinishing);
    }

    @Test
    public void addedCallJoinsTheConferenceScreenWhereHangUpEndsThatMember() throws Exception {
        // As a log-in leaves things: support_multiple_calls not stored, an empty phone book synced.
        Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY);
        // The sync is awaited on the table-name preference, not on a broadcast.
        Robolectric.buildService(Contact_sync.class).create().startCommand(0, 1);
        StandIns.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app)
                .getString("dynamic table name", "").startsWith("allcontact_"));
        // The preference must be absent before the second call is added.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("support_multiple_calls"));
        InCallActivity activity = connectedCall("4420301");
        // The first call's id tells the added call apart in the wait below.
        int firstCall = last().getCallId();

        activity.findViewById(R.id.addCallButton).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("4420302");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for a session with a new call id that has reached state 5.
        StandIns.waitFor(() -> last().getCallId() != firstCall && last().getCallState() == 5);
        View arrow = activity.findViewById(R.id.nextIm);
        // The arrow to the conference screen shows only after the added call is up.
        StandIns.waitFor(() -> arrow.getVisibility() == View.VISIBLE);

        arrow.performClick();
        Intent started;
        // Skips started activities until ManageConferenceCall, as in the history detail test.
        do {
            started = shadowOf(app).getNextStartedActivity();
        } while (!ManageConferenceCall.class.getName().equals(started.getComponent().getClassName()));
        ManageConferenceCall conference = Robolectric.buildActivity(ManageConferenceCall.class, started).setup().get();
        RecyclerView list = (RecyclerView) conference.findViewById(R.id.conference_list);
        // Both members are listed, the first call first.
        assertEquals(2, list.getChildCount());
        assertEquals("4420301", ((TextView) list.getChildAt(0).findViewById(R.id.cont_num)).getText().toString());
        assertEquals("4420302", ((TextView) list.getChildAt(1).findViewById(R.id.cont_num)).getText().toString());

        StandIns.waitFor(() -> true); // the conference screen's service binding
        // Hang-up on the second row, the added call to 4420302.
        list.getChildAt(1).findViewById(R.id.hangup).performClick();
        // The session reports the call ended, and the server's last call, to 4420302, is ended.
        StandIns.waitFor(() -> last().isAfterEnded() && "ended".equals(server.lastCall(number).state));
        assertEquals("4420302", server.lastCall(number).peer);
        // Only the first call is left in the service.
        SipCallSession[] left = service.getCalls();
        assertEquals(1, left.length);
        assertEquals(firstCall, left[0].getCallId());
    }
}
