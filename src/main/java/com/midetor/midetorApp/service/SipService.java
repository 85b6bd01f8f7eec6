/*
 * Runs SIP work on one single-threaded scheduled executor: the broadcast receiver, most binder
 * methods and the stack callbacks wrap their work in onSip, so the stack, the registration map and
 * the call maps change only on that thread, and results reach the UI through mainHandler. The
 * stack is built lazily by ensureStack on the first REGISTER or call and stopped from onDestroy.
 * Each client transaction carries its Registration or Call as application data, which is how
 * onResponse, processTimeout and the credential lookup find the owner of a reply. Binder reads of
 * calls come from other threads, hence the concurrent map.
 */
package com.midetor.midetorApp.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.SurfaceView;

import com.midetor.midetorApp.api.GlobalClass;
import com.midetor.midetorApp.api.ISipService;
import com.midetor.midetorApp.api.SipCallSession;
import com.midetor.midetorApp.api.SipProfile;
import com.midetor.midetorApp.db.DBProvider;
import com.midetor.midetorApp.pjsip.player.DtmfTonePlayer;
import com.midetor.midetorApp.pjsip.recorder.WavRecorder;
import com.midetor.midetorApp.ui.incall.InCallActivity;
import com.midetor.midetorApp.ui.view.java.option.Codecs;
import com.midetor.midetorApp.utils.Log;
import com.midetor.midetorApp.utils.PreferencesProviderWrapper;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionAlreadyExistsException;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ProxyAuthorizationHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;
import gov.nist.javax.sip.clientauthutils.AccountManager;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import gov.nist.javax.sip.clientauthutils.UserCredentials;

/**
 * The app's SIP user agent, on the JAIN-SIP stack (UDP). Started, stopped and bound with the
 * action "com.midetor.midetorApp.service.SipService"; onBind returns an {@link ISipService}.
 * <ul>
 * <li>Each start REGISTERs every saved account (rows of SipProfile.ACCOUNT_URI) at its reg_uri
 * (digest auth: username, password = the row's data). After each answer GlobalClass gets
 * accountStatus "YES"/"NO", accountStatusCode 200/0 and isOnline (the server answered), and
 * "com.midetor.midetorApp.account.status" and "com.midetor.midetorApp.sipconnectionbroadcast"
 * are broadcast.</li>
 * <li>Broadcast "com.midetor.midetorApp.service.ACTION_SIP_REQUEST_RESTART" registers again;
 * "com.midetor.midetorApp.service.ACTION_OUTGOING_UNREGISTER" unregisters (Expires 0) and then
 * stops the service when the pref has_been_quit is set. A start with has_been_quit set stops.</li>
 * <li>Calls: INVITE (ACK on 2xx, CANCEL before answer, BYE to hang up), re-INVITE for hold, INFO
 * for DTMF, REFER for transfer; incoming INVITEs ring (180) until answered (200) or refused.
 * Every change of a call is broadcast as "com.midetor.midetorApp.service.CALL_CHANGED" with the
 * extra "call_info" (SipCallSession), and a new call opens ui.incall.InCallActivity (new task,
 * same extra). The SDP only offers audio; no RTP flows (audio stays the device's).</li>
 * <li>Recordings are WAV files in the app's files dir, folder "records/"
 * (getFilesDir()/records/&lt;yyyyMMdd_HHmmss&gt;_&lt;number&gt;.wav).</li>
 * </ul>
 * SIP work runs on the service's own "SipService" thread; the stack's events are handed to it,
 * and broadcasts and GlobalClass updates are posted to the main thread.
 */
public class SipService extends Service implements SipListener {

    /** Thrown by SIP-side players and recorders used off the service's SIP thread. */
    public static class SameThreadException extends Exception {
        public SameThreadException() {
            super("Should be called from the SIP thread");
        }
    }

    private static final String THIS_FILE = "SipService";
    private static final String ACTION_SIP_REQUEST_RESTART = "com.midetor.midetorApp.service.ACTION_SIP_REQUEST_RESTART";
    private static final String ACTION_OUTGOING_UNREGISTER = "com.midetor.midetorApp.service.ACTION_OUTGOING_UNREGISTER";
    private static final String ACTION_CALL_CHANGED = "com.midetor.midetorApp.service.CALL_CHANGED";
    private static final String ACTION_ACCOUNT_STATUS = "com.midetor.midetorApp.account.status";
    private static final String ACTION_SIP_CONNECTION = "com.midetor.midetorApp.sipconnectionbroadcast";
    /** Folder under getFilesDir() that holds the call recordings. */
    public static final String RECORDS_DIR = "records";

    /**
     * Registration lifetime asked for, in seconds; refreshes are scheduled at 90% of it (3240 s).
     */
    private static final int EXPIRES = 3600;
    /** Port announced in the SDP offer; nothing listens there (no RTP). */
    private static final int RTP_PORT = 4000;
    /**
     * Counter that keeps each stack name distinct within the process, since ensureStack may build
     * another stack after a failed attempt.
     */
    private static final AtomicInteger STACK_COUNT = new AtomicInteger();

    /** One account's registration. */
    private static class Registration {
        SipProfile account;
        /**
         * Kept across refreshes so every REGISTER of an account shares one Call-ID; created on the
         * first REGISTER.
         */
        String callId;
        /**
         * Raised for each REGISTER and overwritten with the CSeq of an auth retry, so the next
         * request stays above it.
         */
        long cseq;
        /**
         * Expires value of the last REGISTER sent; 0 marks an unregister, which onRegisterResponse
         * and processTimeout handle apart.
         */
        int expires;
        /**
         * Pending re-REGISTER; cancelled before each new registration or unregister so at most one
         * is pending per account.
         */
        ScheduledFuture<?> refresh;
    }

    /** One call. */
    private static class Call {
        SipCallSession session;
        SipProfile account;
        String number;
        /**
         * Key in callsBySipId that ties incoming requests with this Call-ID to the call.
         */
        String sipCallId;
        Dialog dialog;
        /**
         * Client INVITE transaction of an outgoing call, needed to build the CANCEL; replaced by
         * the auth retry.
         */
        ClientTransaction inviteTx;
        /**
         * Server transaction of an incoming INVITE, used by respond for the ringing, the answer or
         * the refusal.
         */
        ServerTransaction inviteServerTx;
        /**
         * To-tag put on every response to the incoming INVITE, so the 180 and the final answer
         * belong to one dialog.
         */
        String localTag;
        /**
         * Set on the first provisional above 100; the code sends a CANCEL only after it.
         */
        boolean provisionalSeen;
        /**
         * Hang-up asked for before an answer; acted on when the provisional or a 2xx arrives.
         */
        boolean cancelled;
        /**
         * Local hold; updateMedia and the SDP directions give it priority over remoteHolding.
         */
        boolean holding;
        /**
         * Set when the other side's re-INVITE offers sendonly or inactive.
         */
        boolean remoteHolding;
        /**
         * A REFER was sent, so a NOTIFY whose body starts with a 2xx status ends the call.
         */
        boolean transferring;
        WavRecorder recorder;
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Single worker; its thread owns the stack and the maps, and also runs the registration
     * refresh timers.
     */
    private ScheduledThreadPoolExecutor sipExecutor;
    private SipStack sipStack;
    private SipProvider sipProvider;
    private ListeningPoint listeningPoint;
    private AddressFactory addressFactory;
    private HeaderFactory headerFactory;
    private MessageFactory messageFactory;
    private AuthenticationHelper authHelper;
    private ToneGenerator toneGenerator;

    /**
     * Keyed by account id; touched only on the SIP thread, so a plain HashMap.
     */
    private final Map<Long, Registration> registrations = new HashMap<Long, Registration>();
    /**
     * Concurrent because binder threads read it in getCalls and getCallInfo while the SIP thread
     * adds and removes calls.
     */
    private final Map<Integer, Call> calls = new ConcurrentHashMap<Integer, Call>();
    /**
     * Only used on the SIP thread.
     */
    private final Map<String, Call> callsBySipId = new HashMap<String, Call>();
    /**
     * App-side call ids start at 1 and are not reused while the service lives.
     */
    private final AtomicInteger nextCallId = new AtomicInteger(1);
    private String ignoreNextOutgoingNumber;

    /**
     * Registered for both actions in onCreate; each action only queues its work on the SIP thread.
     */
    private final BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_SIP_REQUEST_RESTART.equals(intent.getAction())) {
                onSip(new Runnable() {
                    public void run() {
                        registerAll();
                    }
                });
            } else if (ACTION_OUTGOING_UNREGISTER.equals(intent.getAction())) {
                onSip(new Runnable() {
                    public void run() {
                        unregisterAll();
                    }
                });
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // One thread named SipService runs the tasks in submission order, so they never overlap.
        sipExecutor = new ScheduledThreadPoolExecutor(1, r -> new Thread(r, "SipService"));
        // After shutdown, pending delayed tasks such as registration refreshes are dropped instead
        // of running.
        sipExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        IntentFilter filter = new IntentFilter(ACTION_SIP_REQUEST_RESTART);
        filter.addAction(ACTION_OUTGOING_UNREGISTER);
        registerReceiver(serviceReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A quit user keeps the service down even when the system restarts it; START_NOT_STICKY
        // keeps it from being recreated.
        if (new PreferencesProviderWrapper(this).getPreferenceBooleanValue("has_been_quit", false)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        onSip(new Runnable() {
            public void run() {
                registerAll();
            }
        });
        // START_STICKY lets the system recreate the service after it is killed, which re-registers
        // through this method.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // stopStack is queued before shutdown, and shutdown still runs tasks already queued, so
        // the stack stops on the SIP thread.
        unregisterReceiver(serviceReceiver);
        onSip(new Runnable() {
            public void run() {
                stopStack();
            }
        });
        sipExecutor.shutdown();
        super.onDestroy();
    }

    /** No video in this app: nothing to attach. */
    public static void setVideoWindow(int callId, SurfaceView window, boolean local) {
    }

    /**
     * Drops work once shutdown has begun, such as stack events that arrive while the service is
     * being destroyed.
     */
    private void onSip(Runnable r) {
        if (!sipExecutor.isShutdown()) {
            sipExecutor.execute(r);
        }
    }

    // ---- the binder ----

    private final ISipService.Stub binder = new ISipService.Stub() {
        @Override
        public void makeCallWithOptions(final String number, final int accountId, Bundle options) {
            onSip(new Runnable() {
                public void run() {
                    makeCall(number, accountId);
                }
            });
        }

        /** Kept for an outgoing-call interceptor; the app has none, so nothing else reads it. */
        @Override
        public void ignoreNextOutgoingCallFor(String number) {
            ignoreNextOutgoingNumber = number;
        }

        @Override
        public void hangup(final int callId, final int code) {
            onSip(new Runnable() {
                public void run() {
                    doHangup(callId, code);
                }
            });
        }

        @Override
        public void answer(final int callId, final int code) {
            onSip(new Runnable() {
                public void run() {
                    doAnswer(callId, code);
                }
            });
        }

        @Override
        public void hold(final int callId) {
            onSip(new Runnable() {
                public void run() {
                    Call call = calls.get(callId);
                    // Hold works only on a call in state 5 (the state setState stamps with a
                    // connect time); the re-INVITE then offers sendonly.
                    if (call != null && call.session.getCallState() == 5) {
                        call.holding = true;
                        sendReInvite(call);
                    }
                }
            });
        }

        @Override
        public void reinvite(final int callId, final boolean unhold) {
            onSip(new Runnable() {
                public void run() {
                    Call call = calls.get(callId);
                    if (call != null && call.session.getCallState() == 5) {
                        // With unhold false the current offer is sent again unchanged; true clears
                        // local hold first so the offer returns to sendrecv.
                        if (unhold) {
                            call.holding = false;
                        }
                        sendReInvite(call);
                    }
                }
            });
        }

        // Runs directly on the binder thread, since it touches no SIP state.
        @Override
        public void setMicrophoneMute(boolean on) {
            ((AudioManager) getSystemService(AUDIO_SERVICE)).setMicrophoneMute(on);
        }

        @Override
        public void setSpeakerphoneOn(boolean on) {
            ((AudioManager) getSystemService(AUDIO_SERVICE)).setSpeakerphoneOn(on);
        }

        @Override
        public void sendDtmf(final int callId, final int keyCode) {
            onSip(new Runnable() {
                public void run() {
                    doSendDtmf(callId, keyCode);
                }
            });
        }

        @Override
        public void startRecording(final int callId) {
            onSip(new Runnable() {
                public void run() {
                    Call call = calls.get(callId);
                    // Needs canRecord (set when the call reaches state 5, cleared at 6) and no
                    // recorder running, so a second start is ignored.
                    if (call != null && call.recorder == null && call.session.canRecord()) {
                        // File name is the local time to the second plus the call's number, placed
                        // under getFilesDir()/records.
                        String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date())
                                + "_" + call.number + ".wav";
                        call.recorder = new WavRecorder(new File(new File(getFilesDir(), RECORDS_DIR), name));
                        call.recorder.startRecording();
                        call.session.setRecording(true);
                        // publish adds the recording_file extra while a recorder exists.
                        publish(call, false);
                    }
                }
            });
        }

        @Override
        public void stopRecording(final int callId) {
            onSip(new Runnable() {
                public void run() {
                    Call call = calls.get(callId);
                    if (call != null) {
                        stopRecorder(call);
                        publish(call, false);
                    }
                }
            });
        }

        @Override
        public void xfer(final int callId, final String callee) {
            onSip(new Runnable() {
                public void run() {
                    doXfer(callId, callee);
                }
            });
        }

        @Override
        public SipCallSession[] getCalls() {
            List<SipCallSession> list = new ArrayList<SipCallSession>();
            for (Call call : calls.values()) {
                // Each entry is a new SipCallSession built from the live one, read from the
                // concurrent map so iteration is allowed while the SIP thread changes it.
                list.add(new SipCallSession(call.session));
            }
            return list.toArray(new SipCallSession[0]);
        }

        @Override
        public SipCallSession getCallInfo(int callId) {
            Call call = calls.get(callId);
            return call == null ? null : new SipCallSession(call.session);
        }
    };

    // ---- stack ----

    /**
     * Creates the stack on first use, listening on the local address that reaches the account's
     * server.
     */
    private boolean ensureStack(SipProfile account) {
        // Built once and shared by all accounts; the account passed first decides the local
        // address, later accounts reuse it.
        if (sipStack != null) {
            return true;
        }
        try {
            Properties p = new Properties();
            // Process id plus an increasing counter gives each attempt a distinct stack name.
            p.setProperty("javax.sip.STACK_NAME", "midetorApp-" + android.os.Process.myPid() + "-" + STACK_COUNT.incrementAndGet());
            p.setProperty("gov.nist.javax.sip.STACK_LOGGER", SipStackLogger.class.getName());
            SipStackImpl stack = new SipStackImpl(p);
            sipStack = stack;
            addressFactory = new AddressFactoryImpl();
            headerFactory = new HeaderFactoryImpl();
            messageFactory = new MessageFactoryImpl();

            SipURI server = serverUri(account);
            InetAddress local;
            // Connecting a UDP socket sends nothing but makes the system choose a route, so
            // getLocalAddress returns the interface that reaches the server; port 5060 is used
            // when reg_uri has none.
            DatagramSocket probe = new DatagramSocket();
            try {
                probe.connect(new InetSocketAddress(server.getHost(), server.getPort() > 0 ? server.getPort() : 5060));
                local = probe.getLocalAddress();
            } finally {
                probe.close();
            }
            // Binding port 0 lets the system pick a free port, which is released again before the
            // listening point binds it.
            DatagramSocket free = new DatagramSocket(0, local);
            int port = free.getLocalPort();
            free.close();
            listeningPoint = sipStack.createListeningPoint(local.getHostAddress(), port, ListeningPoint.UDP);
            sipProvider = sipStack.createSipProvider(listeningPoint);
            sipProvider.addSipListener(this);
            // The helper asks accountManager for credentials when handleChallenge answers a 401 or
            // 407.
            authHelper = stack.getAuthenticationHelper(accountManager, headerFactory);
            sipStack.start();
            return true;
        } catch (Exception e) {
            Log.e(THIS_FILE, "Can't start the SIP stack", e);
            sipStack = null; // tried again on the next registration
            return false;
        }
    }

    /**
     * Cancels timers and stops recorders before the stack so WAV files get their final header; no
     * unregister is sent from here.
     */
    private void stopStack() {
        for (Registration r : registrations.values()) {
            if (r.refresh != null) {
                r.refresh.cancel(false);
            }
        }
        for (Call call : calls.values()) {
            stopRecorder(call);
        }
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
        if (sipStack != null) {
            sipStack.stop();
            sipStack = null;
            sipProvider = null;
        }
    }

    /** Credentials of the account behind a challenged transaction. */
    private final AccountManager accountManager = new AccountManager() {
        @Override
        public UserCredentials getCredentials(ClientTransaction challengedTransaction, String realm) {
            // onResponse calls handleChallenge only when application data is set, and this class
            // sets a Registration or a Call on those transactions; the password is the account
            // row's data field.
            Object app = challengedTransaction.getApplicationData();
            final SipProfile account = app instanceof Registration ? ((Registration) app).account
                    : ((Call) app).account;
            return new UserCredentials() {
                public String getUserName() {
                    return account.username;
                }

                public String getPassword() {
                    return account.data;
                }

                public String getSipDomain() {
                    return realm;
                }
            };
        }
    };

    /**
     * reg_uri must parse as a SIP URI; any other URI fails the cast, which the callers' catch
     * blocks handle.
     */
    private SipURI serverUri(SipProfile account) throws Exception {
        return (SipURI) addressFactory.createURI(account.reg_uri);
    }

    private ViaHeader via() throws Exception {
        return headerFactory.createViaHeader(listeningPoint.getIPAddress(), listeningPoint.getPort(), ListeningPoint.UDP, null);
    }

    /**
     * Contact is user@local-ip:port of the listening point, so in-dialog requests come back to
     * this stack.
     */
    private ContactHeader contact(SipProfile account) throws Exception {
        SipURI uri = addressFactory.createSipURI(account.username, listeningPoint.getIPAddress());
        uri.setPort(listeningPoint.getPort());
        return headerFactory.createContactHeader(addressFactory.createAddress(uri));
    }

    private String sdp(String direction) {
        String ip = listeningPoint.getIPAddress();
        // Session id and version both come from seconds since the epoch, so an offer made a second
        // or more later carries a higher version.
        long id = System.currentTimeMillis() / 1000;
        // The codecs enabled in the settings, in their order (Codecs screen).
        String formats = "", rtpmaps = "";
        for (String codec : Codecs.enabledCodecs(this)) {
            // Each codec string is split at a space into payload type and encoding, e.g. "0
            // PCMU/8000" gives format 0 and a=rtpmap:0 PCMU/8000; payload 101 for telephone-event
            // is always appended last.
            String[] pt = codec.split(" ");
            formats += pt[0] + " ";
            rtpmaps += "a=rtpmap:" + pt[0] + " " + pt[1] + "\r\n";
        }
        return "v=0\r\n"
                + "o=- " + id + " " + id + " IN IP4 " + ip + "\r\n"
                + "s=midetorApp\r\n"
                + "c=IN IP4 " + ip + "\r\n"
                + "t=0 0\r\n"
                + "m=audio " + RTP_PORT + " RTP/AVP " + formats + "101\r\n"
                + rtpmaps
                + "a=rtpmap:101 telephone-event/8000\r\n"
                + "a=" + direction + "\r\n";
    }

    private void setSdp(javax.sip.message.Message message, String direction) throws Exception {
        message.setContent(sdp(direction), headerFactory.createContentTypeHeader("application", "sdp"));
    }

    // ---- registration ----

    private void registerAll() {
        // Existing Registration entries are reused by account id and updated; entries for accounts
        // no longer in the table stay in the map.
        Cursor c = getContentResolver().query(SipProfile.ACCOUNT_URI, DBProvider.ACCOUNT_FULL_PROJECTION, null, null, null);
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                SipProfile account = new SipProfile(c);
                Registration r = registrations.get(account.id);
                if (r == null) {
                    r = new Registration();
                    registrations.put(account.id, r);
                }
                r.account = account;
                // Cancelling the pending refresh first keeps one timer per account when a restart
                // arrives mid-period.
                if (r.refresh != null) {
                    r.refresh.cancel(false);
                }
                register(r, EXPIRES);
            }
        } finally {
            c.close();
        }
    }

    private void unregisterAll() {
        for (Registration r : registrations.values()) {
            if (r.refresh != null) {
                r.refresh.cancel(false);
            }
            register(r, 0);
        }
        // With nothing to unregister no response will come, so the quit check runs here instead of
        // in onRegisterResponse.
        if (registrations.isEmpty()) {
            stopIfQuit();
        }
    }

    private void register(Registration r, int expires) {
        try {
            if (!ensureStack(r.account)) {
                postAccountStatus(false, false);
                return;
            }
            SipURI server = serverUri(r.account);
            // All REGISTERs of an account share one Call-ID while cseq rises, e.g. 1, then 3 when
            // an auth retry took 2.
            if (r.callId == null) {
                r.callId = sipProvider.getNewCallId().getCallId();
            }
            r.expires = expires;
            // acc_id serves as both From and To, as a REGISTER needs; From gets a fresh tag each
            // time.
            Address self = addressFactory.createAddress(r.account.acc_id);
            Request req = messageFactory.createRequest(server, Request.REGISTER,
                    headerFactory.createCallIdHeader(r.callId),
                    headerFactory.createCSeqHeader(++r.cseq, Request.REGISTER),
                    headerFactory.createFromHeader(self, newTag()),
                    headerFactory.createToHeader(self, null),
                    listOf(via()), headerFactory.createMaxForwardsHeader(70));
            req.addHeader(contact(r.account));
            req.addHeader(headerFactory.createExpiresHeader(expires));
            ClientTransaction ct = sipProvider.getNewClientTransaction(req);
            // Lets onResponse, processTimeout and accountManager find this registration.
            ct.setApplicationData(r);
            ct.sendRequest();
        } catch (Exception e) {
            Log.e(THIS_FILE, "Can't register " + r.account.acc_id, e);
            postAccountStatus(false, false);
        }
    }

    private void onRegisterResponse(final Registration r, Response resp) {
        int status = resp.getStatusCode();
        // Provisional answers carry no outcome.
        if (status < 200) {
            return;
        }
        // An unregister reports not registered but reachable whatever the status, then may stop
        // the service.
        if (r.expires == 0) {
            postAccountStatus(false, true);
            stopIfQuit();
            return;
        }
        boolean ok = status < 300;
        if (ok) {
            // Refresh after 90% of EXPIRES (3240 s) on the SIP executor, asking for EXPIRES again
            // regardless of the expiry the server granted.
            r.refresh = sipExecutor.schedule(new Runnable() {
                public void run() {
                    register(r, EXPIRES);
                }
            }, EXPIRES * 9 / 10, TimeUnit.SECONDS);
        }
        // Any final status of 300 or more that onResponse did not retry leaves the account
        // unregistered but marks the server reachable.
        postAccountStatus(ok, true);
    }

    private void stopIfQuit() {
        if (new PreferencesProviderWrapper(this).getPreferenceBooleanValue("has_been_quit", false)) {
            // stopSelf is posted to the main thread, like the status broadcasts.
            mainHandler.post(new Runnable() {
                public void run() {
                    stopSelf();
                }
            });
        }
    }

    /**
     * One status shared by all accounts: the last response to arrive wins, e.g. one account
     * answering 200 and then another failing shows NO.
     */
    private void postAccountStatus(final boolean registered, final boolean reachable) {
        mainHandler.post(new Runnable() {
            public void run() {
                GlobalClass gc = GlobalClass.getInstance();
                gc.setAccountStatus(registered ? "YES" : "NO");
                gc.setAccountStatusCode(registered ? 200 : 0);
                gc.setIsOnline(reachable);
                send(new Intent(ACTION_ACCOUNT_STATUS));
                send(new Intent(ACTION_SIP_CONNECTION));
            }
        });
    }

    private void send(Intent intent) {
        // Limited to this app's package, so only its own receivers see account and call
        // broadcasts.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    // ---- calls ----

    /** Broadcasts the call's state; a new call also opens the in-call screen; an ended one is dropped. */
    private void publish(Call call, final boolean openInCall) {
        // Snapshot is built before the call is dropped, so the broadcast still carries the ended
        // call.
        final SipCallSession info = new SipCallSession(call.session);
        final Intent changed = new Intent(ACTION_CALL_CHANGED);
        changed.putExtra("call_info", info);
        if (call.recorder != null) {
            call.recorder.fillBroadcastWithInfo(changed);
        }
        // Once the session reports ended the call leaves both maps; a later BYE or INFO with its
        // Call-ID gets 481, and binder calls on its id do nothing.
        if (info.isAfterEnded()) {
            calls.remove(info.getCallId());
            callsBySipId.remove(call.sipCallId);
        }
        mainHandler.post(new Runnable() {
            public void run() {
                send(changed);
                if (openInCall) {
                    Intent inCall = new Intent(SipService.this, InCallActivity.class);
                    inCall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    inCall.putExtra("call_info", info);
                    startActivity(inCall);
                }
            }
        });
    }

    private void setState(Call call, int state) {
        call.session.setCallState(state);
        // Entering 5 stamps the connect time, allows recording and sets media from the hold flags;
        // entering 6 stops any recorder, forbids recording and sets media status 0.
        if (state == 5) {
            call.session.setConnectStart(SystemClock.elapsedRealtime());
            call.session.setCanRecord(true);
            updateMedia(call);
        } else if (state == 6) {
            stopRecorder(call);
            call.session.setCanRecord(false);
            call.session.setMediaStatus(0);
        }
        publish(call, false);
    }

    private void updateMedia(Call call) {
        // Media status is 2 when we hold, else 3 when the other side holds, else 1; local hold
        // wins when both hold.
        call.session.setMediaStatus(call.holding ? 2 : call.remoteHolding ? 3 : 1);
    }

    private Call newCall(SipProfile account, String number, String remote, boolean incoming, String sipCallId) {
        Call call = new Call();
        // The id from nextCallId is the one binder clients use; the SIP Call-ID only keys
        // callsBySipId.
        call.session = new SipCallSession(nextCallId.getAndIncrement(), remote, incoming);
        call.account = account;
        call.number = number;
        call.sipCallId = sipCallId;
        calls.put(call.session.getCallId(), call);
        callsBySipId.put(sipCallId, call);
        return call;
    }

    private void makeCall(String number, int accountId) {
        SipProfile account = SipProfile.getProfileFromDbId(this, accountId, DBProvider.ACCOUNT_FULL_PROJECTION);
        // A profile with INVALID_ID means no usable account; the attempt ends with a log line and
        // no broadcast.
        if (account.id == SipProfile.INVALID_ID) {
            Log.e(THIS_FILE, "No account " + accountId + " to call from");
            return;
        }
        Call call = null;
        try {
            // If the stack can't start no Call exists yet, so the UI gets no call event.
            if (!ensureStack(account)) {
                return;
            }
            SipURI server = serverUri(account);
            // The dialled number becomes the user part at the registrar's host and port, e.g.
            // 5551234 with reg_uri sip:host:5070 gives sip:5551234@host:5070.
            SipURI target = addressFactory.createSipURI(number, server.getHost());
            if (server.getPort() > 0) {
                target.setPort(server.getPort());
            }
            Address to = addressFactory.createAddress(target);
            CallIdHeader callId = sipProvider.getNewCallId();
            // CSeq starts at 1 for each new INVITE dialog.
            Request invite = messageFactory.createRequest(target, Request.INVITE, callId,
                    headerFactory.createCSeqHeader(1L, Request.INVITE),
                    headerFactory.createFromHeader(addressFactory.createAddress(account.acc_id), newTag()),
                    headerFactory.createToHeader(to, null),
                    listOf(via()), headerFactory.createMaxForwardsHeader(70));
            invite.addHeader(contact(account));
            setSdp(invite, "sendrecv");
            // The call enters both maps before the INVITE goes out, so a fast response or request
            // finds it.
            call = newCall(account, number, to.toString(), false, callId.getCallId());
            // State 1 is set without setState, so the publish below is the only event and it opens
            // the in-call screen.
            call.session.setCallState(1);
            ClientTransaction ct = sipProvider.getNewClientTransaction(invite);
            ct.setApplicationData(call);
            call.inviteTx = ct;
            call.dialog = ct.getDialog();
            // Published before sendRequest; a send failure then moves the call to 6 through the
            // catch, which broadcasts the end.
            publish(call, true);
            ct.sendRequest();
        } catch (Exception e) {
            Log.e(THIS_FILE, "Can't call " + number, e);
            if (call != null) {
                setState(call, 6);
            }
        }
    }

    private void onInviteResponse(Call call, ClientTransaction ct, Response resp) throws Exception {
        int status = resp.getStatusCode();
        int state = call.session.getCallState();
        if (status < 200) {
            // Only the first provisional above 100 acts: a pending hang-up now sends its CANCEL,
            // otherwise state 1 moves to 3, e.g. on 180 Ringing.
            if (status > 100 && !call.provisionalSeen) {
                call.provisionalSeen = true;
                if (call.cancelled) {
                    sendCancel(call);
                } else if (state == 1) {
                    setState(call, 3);
                }
            }
            return;
        }
        if (status < 300) {
            // The dialog is taken from this transaction, which after an auth retry is the retried
            // one.
            Dialog dialog = ct.getDialog();
            call.dialog = dialog;
            long cseq = ((CSeqHeader) resp.getHeader(CSeqHeader.NAME)).getSeqNumber();
            // The 2xx is acknowledged through the dialog with the INVITE's CSeq, since JAIN-SIP
            // leaves the ACK of a 2xx to the application.
            dialog.sendAck(dialog.createAck(cseq));
            // A 2xx after a hang-up still sets up the dialog, so it is ended with a BYE; a 2xx on
            // a call already in state 5 (a re-INVITE) only refreshes media.
            if (call.cancelled || state == 6) {
                sendBye(call);
            } else if (state < 5) {
                setState(call, 5);
            } else {
                updateMedia(call);
                publish(call, false);
            }
        } else if (state < 5 && state != 6) {
            setState(call, 6);
        }
    }

    private void doHangup(int callId, int code) {
        Call call = calls.get(callId);
        if (call == null) {
            return;
        }
        try {
            int state = call.session.getCallState();
            // Three paths: refuse a ringing incoming call (a caller code of 300 or more is used as
            // is, anything lower becomes 603 Decline), cancel an outgoing call not yet answered,
            // or send BYE otherwise.
            if (call.session.isIncoming() && state == 2) {
                respond(call, code >= 300 ? code : Response.DECLINE);
            } else if (!call.session.isIncoming() && state < 4) {
                call.cancelled = true;
                // Before any provisional no CANCEL is sent; the cancelled flag makes
                // onInviteResponse send it later or BYE a late 2xx.
                if (call.provisionalSeen) {
                    sendCancel(call);
                }
            } else {
                sendBye(call);
            }
        } catch (Exception e) {
            Log.e(THIS_FILE, "Can't hang up call " + callId, e);
        }
        // Always ends the call locally, even when the message failed to go out.
        setState(call, 6);
    }

    private void doAnswer(int callId, int code) {
        Call call = calls.get(callId);
        // Only a ringing incoming call (state 2) can be answered; repeated answers are ignored
        // once the state has moved on.
        if (call == null || !call.session.isIncoming() || call.session.getCallState() != 2) {
            return;
        }
        try {
            respond(call, code);
            // A 200 waits in state 4 for the caller's ACK, which onRequest turns into 5; any other
            // code ends the call.
            setState(call, code == Response.OK ? 4 : 6);
        } catch (Exception e) {
            Log.e(THIS_FILE, "Can't answer call " + callId, e);
            setState(call, 6);
        }
    }

    /** Answers the incoming INVITE with {@code code}; a 200 carries the SDP answer. */
    private void respond(Call call, int code) throws Exception {
        Response resp = messageFactory.createResponse(code, call.inviteServerTx.getRequest());
        ((ToHeader) resp.getHeader(ToHeader.NAME)).setTag(call.localTag);
        // Contact goes only on codes below 300, so the caller can route in-dialog requests here.
        if (code < 300) {
            resp.addHeader(contact(call.account));
        }
        if (code == Response.OK) {
            setSdp(resp, "sendrecv");
        }
        call.inviteServerTx.sendResponse(resp);
    }

    private void sendCancel(Call call) throws Exception {
        // The CANCEL is built from the original INVITE transaction and sent as its own transaction
        // without application data, so onResponse ignores its replies.
        Request cancel = call.inviteTx.createCancel();
        sipProvider.getNewClientTransaction(cancel).sendRequest();
    }

    /**
     * Application data lets onResponse retry an auth challenge on in-dialog requests too.
     */
    private void sendInDialog(Call call, Request req) throws Exception {
        ClientTransaction ct = sipProvider.getNewClientTransaction(req);
        ct.setApplicationData(call);
        call.dialog.sendRequest(ct);
    }

    private void sendBye(Call call) throws Exception {
        sendInDialog(call, call.dialog.createRequest(Request.BYE));
    }

    /**
     * The offer's direction carries local hold, sendonly while holding and sendrecv otherwise; its
     * 2xx reaches onInviteResponse with the call in state 5.
     */
    private void sendReInvite(Call call) {
        try {
            Request invite = call.dialog.createRequest(Request.INVITE);
            invite.addHeader(contact(call.account));
            setSdp(invite, call.holding ? "sendonly" : "sendrecv");
            sendInDialog(call, invite);
        } catch (Exception e) {
            Log.e(THIS_FILE, "Can't re-invite call " + call.session.getCallId(), e);
        }
    }

    private void doSendDtmf(int callId, int keyCode) {
        Call call = calls.get(callId);
        char digit;
        int tone;
        // Key codes map to digit and tone by offset, e.g. KEYCODE_7 gives '7' and TONE_DTMF_0 + 7;
        // other keys return at once.
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            digit = (char) ('0' + keyCode - KeyEvent.KEYCODE_0);
            tone = ToneGenerator.TONE_DTMF_0 + keyCode - KeyEvent.KEYCODE_0;
        } else if (keyCode == KeyEvent.KEYCODE_STAR) {
            digit = '*';
            tone = ToneGenerator.TONE_DTMF_S;
        } else if (keyCode == KeyEvent.KEYCODE_POUND) {
            digit = '#';
            tone = ToneGenerator.TONE_DTMF_P;
        } else {
            return;
        }
        // The key is checked before the call, so an unknown key and a call not in state 5 both
        // return without sound.
        if (call == null || call.session.getCallState() != 5) {
            return;
        }
        try {
            if (toneGenerator == null) {
                // One ToneGenerator at volume 80, kept until stopStack releases it.
                toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
            }
            // The local tone (150 ms) plays first, then the digit goes out as an INFO of type
            // application/dtmf-relay with a 160 ms duration.
            new DtmfTonePlayer(toneGenerator, tone).startPlaying();
            Request info = call.dialog.createRequest(Request.INFO);
            info.setContent("Signal=" + digit + "\r\nDuration=160\r\n",
                    headerFactory.createContentTypeHeader("application", "dtmf-relay"));
            sendInDialog(call, info);
        } catch (Exception e) {
            Log.e(THIS_FILE, "Can't send DTMF on call " + callId, e);
        }
    }

    private void doXfer(int callId, String callee) {
        Call call = calls.get(callId);
        if (call == null || call.session.getCallState() != 5) {
            return;
        }
        try {
            Address target;
            // Full SIP address forms are used as given; a bare number is put at the account's
            // registrar host and port, as in makeCall.
            if (callee.startsWith("sip:") || callee.contains("<")) {
                target = addressFactory.createAddress(callee);
            } else {
                SipURI server = serverUri(call.account);
                SipURI uri = addressFactory.createSipURI(callee, server.getHost());
                if (server.getPort() > 0) {
                    uri.setPort(server.getPort());
                }
                target = addressFactory.createAddress(uri);
            }
            Request refer = call.dialog.createRequest(Request.REFER);
            refer.addHeader(headerFactory.createReferToHeader(target));
            refer.addHeader(contact(call.account));
            // Set before sending, so the NOTIFY that reports the transfer's 2xx ends the call.
            call.transferring = true;
            sendInDialog(call, refer);
        } catch (Exception e) {
            Log.e(THIS_FILE, "Can't transfer call " + callId, e);
        }
    }

    /**
     * Does nothing without a recorder, so setState(6), stopStack and the binder may each call it.
     */
    private void stopRecorder(Call call) {
        if (call.recorder != null) {
            call.recorder.stopRecording();
            call.recorder = null;
            call.session.setRecording(false);
        }
    }

    // ---- incoming requests ----

    private void onRequest(RequestEvent evt) throws Exception {
        Request req = evt.getRequest();
        String method = req.getMethod();
        // Call lookup by SIP Call-ID; null for new calls and unknown dialogs.
        Call call = callsBySipId.get(((CallIdHeader) req.getHeader(CallIdHeader.NAME)).getCallId());
        if (Request.ACK.equals(method)) {
            // The ACK of our 200 completes an answered incoming call (4 to 5); ACKs get no
            // transaction and no response.
            if (call != null && call.session.getCallState() == 4) {
                setState(call, 5);
            }
            return;
        }
        ServerTransaction st = evt.getServerTransaction();
        // A request outside an existing transaction gets a new server transaction; one that
        // already exists marks a retransmission, which is dropped.
        if (st == null) {
            try {
                st = sipProvider.getNewServerTransaction(req);
            } catch (TransactionAlreadyExistsException e) {
                return; // a retransmission
            }
        }
        // An INVITE whose Call-ID is known is a re-INVITE and goes on to the handling below.
        if (Request.INVITE.equals(method) && call == null) {
            onIncomingInvite(req, st);
            return;
        }
        if (Request.CANCEL.equals(method)) {
            // The 200 answers the CANCEL itself; a ringing INVITE then gets 487 Request
            // Terminated.
            st.sendResponse(messageFactory.createResponse(Response.OK, req));
            if (call != null && call.session.getCallState() == 2) {
                respond(call, Response.REQUEST_TERMINATED);
                setState(call, 6);
            }
            return;
        }
        // OPTIONS outside a call gets the plain 200 below; any other request for an unknown call
        // gets 481.
        if (call == null && !Request.OPTIONS.equals(method)) {
            st.sendResponse(messageFactory.createResponse(Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, req));
            return;
        }
        Response ok = messageFactory.createResponse(Response.OK, req);
        if (Request.INVITE.equals(method)) {
            // re-INVITE: a=sendonly or inactive from the other side puts us on remote hold
            String offer = req.getRawContent() == null ? "" : new String(req.getRawContent(), "UTF-8");
            call.remoteHolding = offer.contains("a=sendonly") || offer.contains("a=inactive");
            ok.addHeader(contact(call.account));
            // The answer's direction is sendonly while we hold, recvonly when they hold, else
            // sendrecv; local hold wins.
            setSdp(ok, call.holding ? "sendonly" : call.remoteHolding ? "recvonly" : "sendrecv");
            st.sendResponse(ok);
            updateMedia(call);
            publish(call, false);
        } else if (Request.BYE.equals(method)) {
            st.sendResponse(ok);
            // A BYE from the other side is answered and ends the call.
            setState(call, 6);
        } else if (Request.NOTIFY.equals(method)) {
            st.sendResponse(ok);
            // The NOTIFY body is a status line, e.g. "SIP/2.0 200 OK" matches the "SIP/2.0 2"
            // prefix while "SIP/2.0 100 Trying" does not.
            String frag = req.getRawContent() == null ? "" : new String(req.getRawContent(), "UTF-8");
            // The transfer target answered: the transferred call is over for us
            if (call != null && call.transferring && frag.startsWith("SIP/2.0 2") && call.session.getCallState() == 5) {
                sendBye(call);
                setState(call, 6);
            }
        } else {
            // Other in-dialog requests, and OPTIONS, get a plain 200.
            st.sendResponse(ok);
        }
    }

    private void onIncomingInvite(Request req, ServerTransaction st) throws Exception {
        ToHeader to = (ToHeader) req.getHeader(ToHeader.NAME);
        String user = ((SipURI) to.getAddress().getURI()).getUser();
        SipProfile account = null;
        // Starts from the first registration iterated (HashMap order) and switches to each one
        // whose username equals the To user, the last match winning; with no match the first one
        // stays.
        for (Registration r : registrations.values()) {
            if (account == null || r.account.username.equals(user)) {
                account = r.account;
            }
        }
        // With no registrations at all the INVITE gets 480 Temporarily Unavailable.
        if (account == null) {
            st.sendResponse(messageFactory.createResponse(Response.TEMPORARILY_UNAVAILABLE, req));
            return;
        }
        Address from = ((FromHeader) req.getHeader(FromHeader.NAME)).getAddress();
        // The number is the user part of a SIP From URI, or the whole URI for other schemes.
        String number = from.getURI() instanceof SipURI ? ((SipURI) from.getURI()).getUser() : from.getURI().toString();
        Call call = newCall(account, number, from.toString(), true,
                ((CallIdHeader) req.getHeader(CallIdHeader.NAME)).getCallId());
        call.inviteServerTx = st;
        call.dialog = st.getDialog();
        // Fresh To-tag shared by the 180 and the final answer.
        call.localTag = newTag();
        // State 2 is set without setState, so the single publish below opens the in-call screen.
        call.session.setCallState(2);
        // 180 Ringing goes out at once; the call then waits for an answer, a hang-up or a CANCEL.
        respond(call, Response.RINGING);
        publish(call, true);
    }

    // ---- SipListener (stack threads): handed over to the SIP thread ----

    @Override
    public void processRequest(final RequestEvent evt) {
        // Stack threads only queue the event; handling runs on the SIP thread in arrival order.
        onSip(new Runnable() {
            public void run() {
                try {
                    onRequest(evt);
                } catch (Exception e) {
                    Log.e(THIS_FILE, "Can't handle " + evt.getRequest().getMethod(), e);
                }
            }
        });
    }

    @Override
    public void processResponse(final ResponseEvent evt) {
        onSip(new Runnable() {
            public void run() {
                try {
                    onResponse(evt);
                } catch (Exception e) {
                    Log.e(THIS_FILE, "Can't handle response " + evt.getResponse().getStatusCode(), e);
                }
            }
        });
    }

    private void onResponse(ResponseEvent evt) throws Exception {
        ClientTransaction ct = evt.getClientTransaction();
        // Stray responses with no client transaction are dropped.
        if (ct == null) {
            return;
        }
        Response resp = evt.getResponse();
        Object app = ct.getApplicationData();
        String method = ((CSeqHeader) resp.getHeader(CSeqHeader.NAME)).getMethod();
        int status = resp.getStatusCode();
        if (status == Response.UNAUTHORIZED || status == Response.PROXY_AUTHENTICATION_REQUIRED) {
            Request sent = ct.getRequest();
            // One auth attempt per request: a request that already carried credentials and is
            // challenged again goes on to be handled as a final failure.
            boolean triedAuth = sent.getHeader(AuthorizationHeader.NAME) != null
                    || sent.getHeader(ProxyAuthorizationHeader.NAME) != null;
            if (!triedAuth && app != null) {
                // handleChallenge returns a new transaction whose request carries credentials and
                // a higher CSeq; it is not yet sent.
                ClientTransaction retry = authHelper.handleChallenge(resp, ct, sipProvider, 5);
                retry.setApplicationData(app);
                // A registration remembers the retry's CSeq so the next REGISTER goes above it; an
                // INVITE not yet answered swaps to the retried transaction and dialog, so a CANCEL
                // and the 2xx use them.
                if (app instanceof Registration) {
                    ((Registration) app).cseq = ((CSeqHeader) retry.getRequest().getHeader(CSeqHeader.NAME)).getSeqNumber();
                } else if (Request.INVITE.equals(method) && ((Call) app).session.getCallState() < 5) {
                    ((Call) app).inviteTx = retry;
                    ((Call) app).dialog = retry.getDialog();
                }
                retry.sendRequest();
                return;
            }
        }
        // Only REGISTER and INVITE results are acted on; responses to BYE, INFO, REFER and CANCEL
        // end here.
        if (app instanceof Registration) {
            onRegisterResponse((Registration) app, resp);
        } else if (app instanceof Call && Request.INVITE.equals(method)) {
            onInviteResponse((Call) app, ct, resp);
        }
    }

    @Override
    public void processTimeout(final TimeoutEvent evt) {
        // Server transaction timeouts are ignored.
        if (evt.isServerTransaction()) {
            return;
        }
        // Application data and method are read on the stack thread, then the decision runs on the
        // SIP thread.
        final Object app = evt.getClientTransaction().getApplicationData();
        final String method = evt.getClientTransaction().getRequest().getMethod();
        onSip(new Runnable() {
            public void run() {
                if (app instanceof Registration) {
                    // A REGISTER timeout reports the server unreachable; an unregister timeout
                    // still lets the quit go ahead.
                    postAccountStatus(false, false);
                    if (((Registration) app).expires == 0) {
                        stopIfQuit();
                    }
                } else if (app instanceof Call && Request.INVITE.equals(method)
                        && ((Call) app).session.getCallState() < 5) {
                    // Only an INVITE before state 5 ends the call on timeout; a timed-out
                    // re-INVITE leaves it up.
                    setState((Call) app, 6);
                }
            }
        });
    }

    @Override
    public void processIOException(IOExceptionEvent evt) {
        // Only logged; no call or registration state changes here.
        Log.e(THIS_FILE, "SIP I/O error with " + evt.getHost() + ":" + evt.getPort());
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent evt) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent evt) {
    }

    private static String newTag() {
        // First 8 hex characters of a random UUID, used as From and To tags.
        return UUID.randomUUID().toString().substring(0, 8);
    }

    private static List<ViaHeader> listOf(ViaHeader via) {
        List<ViaHeader> vias = new ArrayList<ViaHeader>();
        vias.add(via);
        return vias;
    }
}
