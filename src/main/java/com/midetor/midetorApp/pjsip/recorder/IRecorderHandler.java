/*
 * Declares recording start and stop, plus copying recorder details into an outgoing Intent.
 */
package com.midetor.midetorApp.pjsip.recorder;

import android.content.Intent;

public interface IRecorderHandler {
    public int INVALID_RECORDER = -1;

    public abstract void startRecording();
    public abstract void stopRecording();

    public abstract void fillBroadcastWithInfo(Intent intentToBroadcast);
}
