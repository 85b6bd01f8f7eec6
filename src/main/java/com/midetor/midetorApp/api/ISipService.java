package com.midetor.midetorApp.api;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Calls into the SIP service (service.SipService), bound with the action
 * "com.midetor.midetorApp.service.SipService". The service lives in the app's own process, so
 * {@link Stub#asInterface(IBinder)} hands back the service's own object; there is no remote proxy.
 * <p>
 * Call ids are the ids of {@link SipCallSession#getCallId()}. Every change of a call is also
 * broadcast as "com.midetor.midetorApp.service.CALL_CHANGED" with the extra "call_info" (a
 * SipCallSession). The in-call screen maps the InCallCard trigger codes to these methods:
 * 1 terminate → {@link #hangup}, 2 take → {@link #answer}(id, 200), 3 don't take →
 * {@link #answer}(id, 486), 4 decline → {@link #answer}(id, 603) (or {@link #hangup} once
 * answered), 5/6 → {@link #setMicrophoneMute}, 9/10 → {@link #setSpeakerphoneOn}, 12 →
 * {@link #hold} / {@link #reinvite}(id, true), 15/16 → {@link #xfer}, 17/18 →
 * {@link #startRecording} / {@link #stopRecording}, 19 → {@link #sendDtmf}.
 */
public interface ISipService extends IInterface {

    /**
     * Places a call: INVITE to sip:&lt;number&gt;@&lt;the account's server&gt;. The call's
     * SipCallSession starts in state 1 (calling) and the in-call screen opens.
     *
     * @param number    the number as dialled (bare digits)
     * @param accountId the SipProfile row id of the account to call from
     * @param options   unused, may be null
     */
    void makeCallWithOptions(String number, int accountId, Bundle options) throws RemoteException;

    /** The next outgoing call for this number is not to be handled by the service again. */
    void ignoreNextOutgoingCallFor(String number) throws RemoteException;

    /**
     * Ends a call: CANCEL before the remote side answers an outgoing call, BYE once confirmed,
     * and for an incoming call not yet answered the final response {@code code} (603 when 0).
     */
    void hangup(int callId, int code) throws RemoteException;

    /**
     * Answers an incoming call that is ringing: code 200 takes it, any other final code (486
     * busy, 603 decline) refuses it.
     */
    void answer(int callId, int code) throws RemoteException;

    /** Puts a confirmed call on hold (re-INVITE with a=sendonly). */
    void hold(int callId) throws RemoteException;

    /** Re-INVITEs a confirmed call; with unhold true it is taken off hold (a=sendrecv). */
    void reinvite(int callId, boolean unhold) throws RemoteException;

    /** Mutes or unmutes the device microphone. */
    void setMicrophoneMute(boolean on) throws RemoteException;

    /** Turns the device speakerphone on or off. */
    void setSpeakerphoneOn(boolean on) throws RemoteException;

    /**
     * Sends one DTMF digit (SIP INFO, application/dtmf-relay) and plays its tone.
     *
     * @param keyCode an android.view.KeyEvent key code: KEYCODE_0..KEYCODE_9, KEYCODE_STAR,
     *                KEYCODE_POUND
     */
    void sendDtmf(int callId, int keyCode) throws RemoteException;

    /** Starts recording the call into the app's files dir "records/" (see SipService). */
    void startRecording(int callId) throws RemoteException;

    /** Stops the recording of the call and closes its file. */
    void stopRecording(int callId) throws RemoteException;

    /** Transfers a confirmed call to {@code callee} (a number or a SIP URI) with REFER. */
    void xfer(int callId, String callee) throws RemoteException;

    /** The calls in progress (a call is dropped once its disconnected state is broadcast). */
    SipCallSession[] getCalls() throws RemoteException;

    /** A copy of the call's current state, or null for an unknown id. */
    SipCallSession getCallInfo(int callId) throws RemoteException;

    /** The in-process binder side; the service returns a subclass from onBind. */
    abstract class Stub extends Binder implements ISipService {
        private static final String DESCRIPTOR = "com.midetor.midetorApp.api.ISipService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service object behind a binder of this process, null otherwise. */
        public static ISipService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ISipService) {
                return (ISipService) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
