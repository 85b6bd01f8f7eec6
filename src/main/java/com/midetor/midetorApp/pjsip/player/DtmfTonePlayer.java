package com.midetor.midetorApp.pjsip.player;

import android.media.ToneGenerator;

import com.midetor.midetorApp.service.SipService;

/** Plays one DTMF key's tone on the voice-call stream while SipService sends the digit. */
public class DtmfTonePlayer implements IPlayerHandler {

    private static final int TONE_MS = 150;

    private final ToneGenerator toneGenerator;
    private final int tone;

    /** @param tone a ToneGenerator.TONE_DTMF_* constant */
    public DtmfTonePlayer(ToneGenerator toneGenerator, int tone) {
        this.toneGenerator = toneGenerator;
        this.tone = tone;
    }

    @Override
    public void startPlaying() throws SipService.SameThreadException {
        toneGenerator.startTone(tone, TONE_MS);
    }

    @Override
    public void stopPlaying() throws SipService.SameThreadException {
        toneGenerator.stopTone();
    }
}
