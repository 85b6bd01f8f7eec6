package com.midetor.midetorApp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

/**
 * Test support: the backend and SIP stand-ins (stubs/standin/server) on free loopback ports.
 * Robolectric loads this class once per sandbox, so each sandbox gets its own server.
 */
public final class StandIns {
    private static StandInServer server;

    private StandIns() {
    }

    /** Starts the stand-ins once (per sandbox) and points URLCollection at them. */
    public static synchronized void start() {
        if (server == null) {
            try {
                server = new StandInServer(0, 0);
                server.start();
            } catch (Exception e) {
                throw new AssertionError("stand-in server did not start", e);
            }
        }
        System.setProperty("midetor.base_url", "http://localhost:" + server.httpPort() + "/");
        System.setProperty("midetor.sip_server", "127.0.0.1:" + server.sipPort());
    }

    /** The running server, for test set-up: createAccount, balanceOf, lastOtp, ringAccount, ... */
    public static StandInServer server() {
        start();
        return server;
    }

    /** Runs the main looper until cond holds; fails after about 20 s. */
    public static void waitFor(BooleanSupplier cond) {
        for (int round = 0; ; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (round >= 1000) {
                throw new AssertionError("condition not met within 20 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
