/*
 * Runs the in-call screen by folding every call update into the calls map through onCallChanged;
 * showCalls then redraws the card from that map and republishes the list of remote numbers.
 * Updates come from the launching intent, from onNewIntent and from the CALL_CHANGED broadcast,
 * and the whole map is reloaded from getCalls once the service binds. The card's actions come back
 * through onTrigger and become ISipService calls. Number prompts and the DTMF keypad are dialogs
 * that call the service as the user types or confirms. The activity finishes as soon as the map is
 * empty.
 */
package com.midetor.midetorApp.ui.incall;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.EditText;

import com.midetor.midetorApp.R;
import com.midetor.midetorApp.api.ISipService;
import com.midetor.midetorApp.api.SipCallSession;
import com.midetor.midetorApp.api.SipProfile;
import com.midetor.midetorApp.api.SipUri;
import com.midetor.midetorApp.db.DBProvider;
import com.midetor.midetorApp.helper.PrefManager;
import com.midetor.midetorApp.utils.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The in-call screen SipService opens (extra call_info) when a call starts: an InCallCard for the
 * current call, kept up to date from CALL_CHANGED. The card's trigger codes become ISipService
 * calls. The numbers of the calls in progress are kept as the conference list
 * (PrefManager.manageConferenceContact). The screen closes when no call is left.
 */
public class InCallActivity extends AppCompatActivity implements IOnCallActionTrigger {

    private static final String THIS_FILE = "InCallActivity";

    private InCallCard callCard;
    /**
     * Null until the bind completes and again after a disconnect; onTrigger and both dialogs check
     * it before any service call.
     */
    private ISipService service;
    private PrefManager pref;
    /** Calls not ended yet, by call id, in their latest known state. */
    private final Map<Integer, SipCallSession> calls = new LinkedHashMap<Integer, SipCallSession>();
    /** Id of the call the card shows. */
    private int shownCallId = -1;

    /** What to do with a number the user typed. */
    private interface NumberAction {
        void onNumber(String number) throws RemoteException;
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ISipService.Stub.asInterface(binder);
            // Catches up with changes made before this screen listened
            try {
                // Clearing first makes the service's list replace whatever the broadcasts had
                // gathered before the bind.
                calls.clear();
                for (SipCallSession call : service.getCalls()) {
                    calls.put(call.getCallId(), call);
                }
            } catch (RemoteException e) {
                Log.e(THIS_FILE, "Can't read the calls", e);
            }
            // If the service reports no calls, showCalls finishes the screen here.
            showCalls();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Nothing rebinds here, so from now on card actions and dialog confirmations are
            // ignored.
            service = null;
        }
    };

    private final BroadcastReceiver callChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onCallChanged((SipCallSession) intent.getParcelableExtra("call_info"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the screen appear over the lock screen, turns the display on, and keeps it on while
        // this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_in_call);
        callCard = (InCallCard) findViewById(R.id.inCallCard);
        callCard.setOnTriggerListener(this);
        pref = new PrefManager(this);

        // The receiver is registered before binding so changes that arrive while the bind is
        // pending are still applied; getCalls then brings the map fully up to date.
        registerReceiver(callChanged, new IntentFilter("com.midetor.midetorApp.service.CALL_CHANGED"));
        Intent serviceIntent = new Intent("com.midetor.midetorApp.service.SipService");
        serviceIntent.setPackage(getPackageName());
        bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
        // The launching intent's call is shown right away, without waiting for the service
        // connection.
        showStartedCall(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest intent rather than the one that first
        // created the activity.
        setIntent(intent);
        showStartedCall(intent);
    }

    /** The call SipService opened this screen for. */
    private void showStartedCall(Intent intent) {
        SipCallSession call = intent.getParcelableExtra("call_info");
        if (call != null) {
            onCallChanged(call);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering before unbinding stops onCallChanged, and with it showCalls, from running
        // while the screen is torn down.
        unregisterReceiver(callChanged);
        unbindService(connection);
        callCard.terminate();
        super.onDestroy();
    }

    /** A call changed: a call that is not over becomes the one shown. */
    private void onCallChanged(SipCallSession call) {
        // An ended call is dropped without changing shownCallId; showCalls then picks another
        // call. For example, with calls {3, 5} showing 5, when 5 ends the map becomes {3} and the
        // card switches to 3.
        if (call.isAfterEnded()) {
            calls.remove(call.getCallId());
        } else {
            calls.put(call.getCallId(), call);
            // Any live update takes over the card, so a second incoming call replaces the first
            // one on screen.
            shownCallId = call.getCallId();
        }
        showCalls();
    }

    /** Shows the current call (another one when it ended) or closes when none is left. */
    private void showCalls() {
        // One user name per call still in progress, in map order, for the conference list.
        ArrayList<String> numbers = new ArrayList<String>();
        for (SipCallSession call : calls.values()) {
            numbers.add(SipUri.parseSipContact(call.getRemoteContact()).userName);
        }
        // An empty list is passed as null.
        pref.manageConferenceContact(this, numbers.isEmpty() ? null : numbers);
        if (calls.isEmpty()) {
            // Returning right away keeps the code below from reading a missing entry from the
            // empty map.
            finish();
            return;
        }
        if (!calls.containsKey(shownCallId)) {
            // A LinkedHashMap iterates in first-insertion order, and a later put for the same id
            // keeps its place, so the earliest-added remaining call is chosen.
            shownCallId = calls.keySet().iterator().next();
        }
        callCard.setCallState(calls.get(shownCallId));
    }

    @Override
    public void onTrigger(int whichAction, final SipCallSession call) {
        // Actions arriving before the bind, or after a disconnect, are dropped silently.
        if (service == null) {
            return;
        }
        try {
            switch (whichAction) {
                case 1: // terminate
                    service.hangup(call.getCallId(), 0);
                    break;
                case 2: // take
                    // 200 is the SIP OK status, which answers the call.
                    service.answer(call.getCallId(), 200);
                    break;
                case 3: // don't take: busy
                    // 486 is the SIP Busy Here status.
                    service.answer(call.getCallId(), 486);
                    break;
                case 4: // decline (also ends it when already answered)
                    // 603 is the SIP Decline status.
                    service.hangup(call.getCallId(), 603);
                    break;
                case 5:
                case 6:
                    // Code 5 turns mute on and code 6 turns it off.
                    service.setMicrophoneMute(whichAction == 5);
                    break;
                case 9:
                case 10:
                    // Code 9 turns the speaker on and code 10 turns it off.
                    service.setSpeakerphoneOn(whichAction == 9);
                    break;
                case 12:
                    // Works as a toggle: a call held from this side gets a reinvite with true, and
                    // any other call is put on hold.
                    if (call.isLocalHeld()) {
                        service.reinvite(call.getCallId(), true);
                    } else {
                        service.hold(call.getCallId());
                    }
                    break;
                case 14:
                    askNumber(R.string.incall_add_call_title, new NumberAction() {
                        public void onNumber(String number) throws RemoteException {
                            // The added call goes out from the first saved account, or INVALID_ID
                            // when there is none.
                            service.makeCallWithOptions(number, firstAccountId(), null);
                        }
                    });
                    break;
                case 15:
                case 16:
                    askNumber(R.string.incall_transfer_title, new NumberAction() {
                        public void onNumber(String number) throws RemoteException {
                            // Codes 15 and 16 both end up here, so both do a transfer through xfer
                            // to the typed number.
                            service.xfer(call.getCallId(), number);
                        }
                    });
                    break;
                case 17:
                    service.startRecording(call.getCallId());
                    break;
                case 18:
                    service.stopRecording(call.getCallId());
                    break;
                case 19:
                    // The DTMF keypad is tied to this call's id for as long as the dialog is open.
                    showDialpad(call.getCallId());
                    break;
                default:
                    // 11 details, 20-23 video and ZRTP: the service has no such features
                    Log.d(THIS_FILE, "No action for " + whichAction);
            }
        } catch (RemoteException e) {
            // A failed remote call is only logged; the user gets no message.
            Log.e(THIS_FILE, "Action " + whichAction + " failed", e);
        }
    }

    @Override
    public void onDisplayVideo(boolean show) {
        // Audio only: nothing to lay out
    }

    /** The first saved SIP account, the one the dialer calls from. */
    private int firstAccountId() {
        // Stays INVALID_ID when the query returns null or no rows.
        int accountId = (int) SipProfile.INVALID_ID;
        Cursor c = getContentResolver().query(SipProfile.ACCOUNT_URI, DBProvider.ACCOUNT_FULL_PROJECTION, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                accountId = (int) new SipProfile(c).id;
            }
            // The cursor is closed only when it is non-null, which is the only case in which it
            // was opened.
            c.close();
        }
        return accountId;
    }

    private void askNumber(int title, final NumberAction action) {
        final EditText number = new EditText(this);
        number.setInputType(InputType.TYPE_CLASS_PHONE);
        new AlertDialog.Builder(this).setTitle(title).setView(number)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is trimmed and an empty entry is ignored. The service is
                        // checked again because it may have disconnected while the dialog was
                        // open.
                        String typed = number.getText().toString().trim();
                        if (typed.length() > 0 && service != null) {
                            try {
                                action.onNumber(typed);
                            } catch (RemoteException e) {
                                Log.e(THIS_FILE, "Can't call " + typed, e);
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** A keypad: each digit typed is sent to the call as DTMF. */
    private void showDialpad(final int callId) {
        EditText digits = new EditText(this);
        digits.setInputType(InputType.TYPE_CLASS_PHONE);
        digits.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the newly inserted characters, from start to start+count, are sent, and
                // deletions send nothing. Typing 1 then 2 gives two calls, each with count 1,
                // while pasting "*5" sends both characters in one pass.
                for (int i = start; i < start + count; i++) {
                    char digit = s.charAt(i);
                    // Digit key codes are consecutive, so '7' maps to KEYCODE_0 + 7, which is
                    // KEYCODE_7. Any character other than 0-9, * and # is still sent, as
                    // KEYCODE_UNKNOWN.
                    int keyCode = digit >= '0' && digit <= '9' ? KeyEvent.KEYCODE_0 + digit - '0'
                            : digit == '*' ? KeyEvent.KEYCODE_STAR : digit == '#' ? KeyEvent.KEYCODE_POUND : KeyEvent.KEYCODE_UNKNOWN;
                    try {
                        if (service != null) {
                            service.sendDtmf(callId, keyCode);
                        }
                    } catch (RemoteException e) {
                        Log.e(THIS_FILE, "Can't send DTMF " + digit, e);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // There is no send button; Close only dismisses the dialog, since every digit has already
        // been sent as it was typed.
        new AlertDialog.Builder(this).setTitle(R.string.incall_dtmf_title).setView(digits)
                .setPositiveButton(R.string.close, null)
                .show();
    }
}
