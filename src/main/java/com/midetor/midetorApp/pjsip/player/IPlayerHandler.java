/*
 * Declares start and stop for playback; either may throw the service's SameThreadException.
 */
package com.midetor.midetorApp.pjsip.player;

import com.midetor.midetorApp.service.SipService;

public interface IPlayerHandler {

    public abstract void startPlaying() throws SipService.SameThreadException;
    public abstract void stopPlaying() throws SipService.SameThreadException;
}
