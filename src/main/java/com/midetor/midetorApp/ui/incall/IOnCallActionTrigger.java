package com.midetor.midetorApp.ui.incall;

import com.midetor.midetorApp.api.SipCallSession;

/**
 * Told by an InCallCard what the user asks of its call. Codes: 1 terminate, 2 take, 3 don't take,
 * 4 decline, 5/6 mute on/off, 9/10 speaker on/off, 11 details, 12 toggle hold, 14 add call,
 * 15 xfer, 16 transfer, 17/18 start/stop recording, 19 DTMF, 20/21 start/stop video,
 * 22/23 ZRTP trust/revoke.
 */
public interface IOnCallActionTrigger {

    void onTrigger(int whichAction, SipCallSession call);

    /** Whether the card shows the call's remote video. */
    void onDisplayVideo(boolean show);
}
