package com.midetor.midetorApp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.os.Looper;

import com.midetor.midetorApp.api.SipProfile;
import com.midetor.midetorApp.api.SipUri;
import com.midetor.midetorApp.db.DBProvider;
import com.midetor.midetorApp.helper.PrefManager;
import com.midetor.midetorApp.service.SipService;
import com.midetor.midetorApp.ui.view.kotlin.model.URLCollection;
import com.midetor.midetorApp.utils.PreferencesProviderWrapper;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

/**
 * Test support: the backend and SIP stand-ins (stubs/standin/server) on free loopback ports.
 * Robolectric loads this class once per sandbox, so each sandbox gets its own server.
 */
public final class StandIns {
    private static StandInServer server;
    private static int nextNumber = 15560000;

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

    /** A new verified account "Ann Lee" on a number, and email number@example.com, that no other test uses. */
    public static synchronized StandInServer.Account newAccount(String password) {
        String number = String.valueOf(nextNumber++);
        return server().createAccount(number, password, "Ann", "Lee", number + "@example.com");
    }

    /** Logs the account in at the backend and stores what Login's success path stores; returns the login reply. */
    public static JSONObject logIn(StandInServer.Account account) throws Exception {
        JSONObject r = post("login", new JSONObject().put("username", account.number)
                .put("password", account.password).put("mobile_type", "Android"));
        PrefManager pref = new PrefManager(RuntimeEnvironment.getApplication());
        pref.setSignUpCredential(r.getString("number"), r.getString("first_name"), r.getString("last_name"),
                r.getJSONObject("dir_params").getString("password"), r.getString("token"), r.getString("email"),
                r.getString("display_balance"), r.getString("id"), "device-1", "");
        pref.setLoggedIn(true);
        return r;
    }

    /** Saves the SIP account row as Login.saveAccount does (Login.buildAccount's values); returns its id. */
    public static long saveSipAccount(String number, String password) {
        Application app = RuntimeEnvironment.getApplication();
        SipProfile account = SipProfile.getProfileFromDbId(app, SipProfile.INVALID_ID, DBProvider.ACCOUNT_FULL_PROJECTION);
        String sipServer = URLCollection.obj.INSTANCE.getSERVER_SIP_IP();
        String[] ipandport = sipServer.split(":");
        account.display_name = number;
        account.acc_id = "<sip:" + SipUri.encodeUser(number) + "@" + ipandport[0].trim() + ":" + ipandport[1].trim() + ">";
        account.reg_uri = "sip:" + sipServer;
        account.proxies = new String[]{account.reg_uri};
        account.realm = "*";
        account.username = number;
        account.data = password;
        account.scheme = SipProfile.CRED_SCHEME_DIGEST;
        account.datatype = SipProfile.CRED_DATA_PLAIN_PASSWD;
        account.transport = SipProfile.TRANSPORT_UDP;
        return ContentUris.parseId(app.getContentResolver().insert(SipProfile.ACCOUNT_URI, account.getDbContentValues()));
    }

    /** Starts SipService as Login does; the screens' bindService gets its binder. Destroy it after the test. */
    public static ServiceController<SipService> startSipService() {
        Application app = RuntimeEnvironment.getApplication();
        new PreferencesProviderWrapper(app).setPreferenceBooleanValue("has_been_quit", false);
        Intent intent = new Intent("com.midetor.midetorApp.service.SipService").setPackage(app.getPackageName());
        intent.putExtra("outgoing_activity", new ComponentName(app.getPackageName(), "com.midetor.midetorApp.ui.view.kotlin.login.Login"));
        // A copy: the controller sets its component, and the screens bind without one.
        ServiceController<SipService> sip = Robolectric.buildService(SipService.class, new Intent(intent)).create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SipService.class), sip.get().onBind(intent));
        return sip;
    }

    /** POSTs body as JSON to the backend stand-in; returns its JSON reply (an error status throws). */
    public static JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(URLCollection.obj.INSTANCE.getBASE_URL() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(in.next());
        }
    }
}
