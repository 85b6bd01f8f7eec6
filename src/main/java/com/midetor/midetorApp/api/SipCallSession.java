package com.midetor.midetorApp.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * State of one call, as SipService broadcasts it (CALL_CHANGED, extra "call_info") and returns it
 * from ISipService.getCallInfo.
 * <p>
 * Call states: 0 null, 1 calling, 2 incoming, 3 early, 4 connecting, 5 confirmed, 6 disconnected.
 * Media status: 0 none, 1 active, 2 local hold, 3 remote hold, 4 error.
 */
public class SipCallSession implements Parcelable {

    /** Signalling is secure up to the server (TLS). */
    public static final int TRANSPORT_SECURE_TO_SERVER = 1;
    /** Signalling is secure end to end (SIPS). */
    public static final int TRANSPORT_SECURE_FULL = 2;

    private int callId;
    private int callState;
    private int mediaStatus;
    private String remoteContact;
    private boolean incoming;
    private long connectStart;
    private boolean canRecord;
    private boolean recording;

    public SipCallSession(int callId, String remoteContact, boolean incoming) {
        this.callId = callId;
        this.remoteContact = remoteContact;
        this.incoming = incoming;
    }

    /** Copy constructor. */
    public SipCallSession(SipCallSession o) {
        callId = o.callId;
        callState = o.callState;
        mediaStatus = o.mediaStatus;
        remoteContact = o.remoteContact;
        incoming = o.incoming;
        connectStart = o.connectStart;
        canRecord = o.canRecord;
        recording = o.recording;
    }

    private SipCallSession(Parcel in) {
        callId = in.readInt();
        callState = in.readInt();
        mediaStatus = in.readInt();
        remoteContact = in.readString();
        incoming = in.readInt() != 0;
        connectStart = in.readLong();
        canRecord = in.readInt() != 0;
        recording = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(callId);
        dest.writeInt(callState);
        dest.writeInt(mediaStatus);
        dest.writeString(remoteContact);
        dest.writeInt(incoming ? 1 : 0);
        dest.writeLong(connectStart);
        dest.writeInt(canRecord ? 1 : 0);
        dest.writeInt(recording ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SipCallSession> CREATOR = new Creator<SipCallSession>() {
        @Override
        public SipCallSession createFromParcel(Parcel in) {
            return new SipCallSession(in);
        }

        @Override
        public SipCallSession[] newArray(int size) {
            return new SipCallSession[size];
        }
    };

    public int getCallId() {
        return callId;
    }

    public int getCallState() {
        return callState;
    }

    public void setCallState(int callState) {
        this.callState = callState;
    }

    public int getMediaStatus() {
        return mediaStatus;
    }

    public void setMediaStatus(int mediaStatus) {
        this.mediaStatus = mediaStatus;
    }

    /** The remote party's SIP URI, with its display name when it has one. */
    public String getRemoteContact() {
        return remoteContact;
    }

    /** SystemClock.elapsedRealtime() when the call was confirmed (the Chronometer's base). */
    public long getConnectStart() {
        return connectStart;
    }

    public void setConnectStart(long connectStart) {
        this.connectStart = connectStart;
    }

    public boolean isIncoming() {
        return incoming;
    }

    /** The call is confirmed (in conversation). */
    public boolean isOngoing() {
        return callState == 5;
    }

    /** The call exists: neither null nor disconnected. */
    public boolean isActive() {
        return callState != 0 && callState != 6;
    }

    /** Calling, incoming, early or connecting. */
    public boolean isBeforeConfirmed() {
        return callState >= 1 && callState <= 4;
    }

    public boolean isAfterEnded() {
        return callState == 6;
    }

    public boolean isLocalHeld() {
        return mediaStatus == 2;
    }

    public boolean isRemoteHeld() {
        return mediaStatus == 3;
    }

    public boolean canRecord() {
        return canRecord;
    }

    public void setCanRecord(boolean canRecord) {
        this.canRecord = canRecord;
    }

    public boolean isRecording() {
        return recording;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    /** Audio only: no video. */
    public boolean mediaHasVideo() {
        return false;
    }

    /** No ZRTP (no RTP at all). */
    public boolean getHasZrtp() {
        return false;
    }

    public boolean isZrtpSASVerified() {
        return false;
    }

    public boolean isMediaSecure() {
        return false;
    }

    /** 0: plain UDP signalling. */
    public int getTransportSecureLevel() {
        return 0;
    }

    public String getMediaSecureInfo() {
        return "";
    }
}
