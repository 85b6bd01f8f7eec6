package com.midetor.midetorApp.utils;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

/**
 * Key feedback for a dialpad: a DTMF tone (only while the ringer is in normal mode) and a short
 * vibration. resume() sets up the tone generator and vibrator, pause() releases them.
 */
public class DialingFeedback {
    private static final int TONE_LENGTH_MS = 150;
    private static final int TONE_RELATIVE_VOLUME = 80;
    private static final long VIBRATE_MS = 30;

    private final Activity context;
    private final boolean inCall;
    private ToneGenerator toneGenerator;
    private Vibrator vibrator;

    public DialingFeedback(Activity context, boolean inCall) {
        this.context = context;
        this.inCall = inCall;
    }

    public void resume() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (toneGenerator == null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            try {
                toneGenerator = new ToneGenerator(inCall ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_DTMF,
                        TONE_RELATIVE_VOLUME);
            } catch (RuntimeException e) {
                // No audio device free for tones: keys stay silent.
                toneGenerator = null;
            }
        }
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void pause() {
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
        vibrator = null;
    }

    public void giveFeedback(int tone) {
        if (toneGenerator != null) {
            toneGenerator.startTone(tone, TONE_LENGTH_MS);
        }
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(VIBRATE_MS);
        }
    }
}
