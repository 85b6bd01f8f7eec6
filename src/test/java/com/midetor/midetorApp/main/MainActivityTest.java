package com.midetor.midetorApp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.midetor.midetorApp.MainActivity;
import com.midetor.midetorApp.R;
import com.midetor.midetorApp.StandIns;
import com.midetor.midetorApp.api.GlobalClass;
import com.midetor.midetorApp.api.ISipService;
import com.midetor.midetorApp.api.SipProfile;
import com.midetor.midetorApp.helper.PrefManager;
import com.midetor.midetorApp.models.CountryList;
import com.midetor.midetorApp.models.PlanCountryList;
import com.midetor.midetorApp.service.SipService;
import com.midetor.midetorApp.ui.incall.InCallActivity;
import com.midetor.midetorApp.ui.view.java.FavouriteContacts;
import com.midetor.midetorApp.ui.view.java.menucontent.planmodule.PlanListing_new;
import com.midetor.midetorApp.ui.view.kotlin.Home_tab;
import com.midetor.midetorApp.ui.view.kotlin.login.Login;
import com.midetor.midetorApp.ui.view.kotlin.menucontent.AboutApp;
import com.midetor.midetorApp.ui.view.kotlin.menucontent.ChangePassword;
import com.midetor.midetorApp.ui.view.kotlin.menucontent.Contactus;
import com.midetor.midetorApp.ui.view.kotlin.menucontent.DialpadCountrySelectionList;
import com.midetor.midetorApp.ui.view.kotlin.menucontent.EditProfile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.server.StandInServer;

/** Main screen, drawer, dialpad call and logout, logged in against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String PASSWORD = "pass1234";

    private Application app;
    private String number;
    private ActivityController<MainActivity> controller;
    /**
     * This field is set only by startSip, so it stays null in tests that never start the service.
     */
    private ServiceController<SipService> sip;

    @Before
    public void logIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StandInServer.Account account = StandIns.newAccount(PASSWORD);
        // The header must show this balance as "12.50 USD".
        account.balance = 12.5;
        number = account.number;
        // These permissions are granted before any screen is built, so no requests interrupt the
        // tests. The rationale test denies RECORD_AUDIO again.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.USE_SIP,
                "com.midetor.midetorApp.android.permission.CONFIGURE_SIP");
        StandIns.logIn(account);
        // The stored SIP row is what a started SipService registers with.
        StandIns.saveSipAccount(number, account.sipPassword);
    }

    @After
    public void tearDown() {
        // The service is destroyed only when a test started it.
        if (sip != null) {
            sip.destroy();
        }
    }

    @Test
    public void headerShowsAccountAndBalanceAndGoesOnlineWhenSipRegisters() {
        MainActivity main = start();
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        // The balance arrives after a server request, so it is polled for.
        StandIns.waitFor(() -> "12.50 USD".equals(text(header, R.id.balance)));
        assertEquals("Ann Lee", text(header, R.id.name));
        assertEquals(number, text(header, R.id.phnnumber));

        startSip();
        // The header changes to Online only once the service has registered with the server.
        StandIns.waitFor(() -> "Online".equals(text(header, R.id.online_status)));
        assertTrue(StandIns.server().isRegistered(number));
    }

    @Test
    public void eachDrawerItemOpensItsScreenAndBackReturnsHome() {
        MainActivity main = start();
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // items and screens are parallel arrays: menu item i must show screen i in the frame.
        int[] items = {R.id.nav_purchase, R.id.nav_fav, R.id.nav_editprofile, R.id.nav_changepass,
                R.id.nav_aboutapp, R.id.nav_contactus};
        Class<?>[] screens = {PlanListing_new.class, FavouriteContacts.class, EditProfile.class,
                ChangePassword.class, AboutApp.class, Contactus.class};
        for (int i = 0; i < items.length; i++) {
            menu.performIdentifierAction(items[i], 0);
            idle();
            // The assertion message names the expected screen if it fails.
            assertTrue(screens[i].getSimpleName(), screens[i].isInstance(frame(main)));
            main.onBackPressed();
            idle();
            assertTrue(frame(main) instanceof Home_tab);
            // Back must also restore the app name in the toolbar.
            assertEquals(main.getString(R.string.app_name), text(main.getWindow().getDecorView(), R.id.toolbar_text));
        }
    }

    @Test
    public void backClosesTheDrawerThenLeavesOnASecondPress() {
        MainActivity main = start();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The drawer opens without animation, but the close triggered by back is animated.
        drawer.openDrawer(GravityCompat.START, false);
        main.onBackPressed();
        for (int i = 0; i < 50; i++) { // Robolectric does not draw: run the closing slide by hand
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Fifty 20 ms steps give the closing slide a second to finish.
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(frame(main) instanceof Home_tab);

        assertTheSecondBackLeaves(main);
    }

    @Test
    public void typedDigitsWithACountryCodeBecomeACallThatConnects() throws Exception {
        // The country lists Login stores, then the country chosen through the dialpad's list screen.
        CountryList uk = new CountryList();
        uk.setId("2");
        uk.setValue("United Kingdom");
        uk.setCountrycode("44");
        ArrayList<CountryList> countries = new ArrayList<>();
        countries.add(uk);
        // The country lists are stored before MainActivity starts, so the dialpad list screen
        // shows United Kingdom as its only row.
        GlobalClass.getInstance().setCountryList(app, countries);
        GlobalClass.getInstance().setPlanCountryList(app, new ArrayList<PlanCountryList>());
        ISipService service = bindSip();
        // The previous call object is kept, so a new call is detected by identity.
        Object before = StandIns.server().lastCall(number);
        MainActivity main = start();
        main.findViewById(R.id.dialpad_country).performClick();
        // The list screen is built from the intent MainActivity queued, so it gets the same
        // extras.
        DialpadCountrySelectionList pick = Robolectric.buildActivity(DialpadCountrySelectionList.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = pick.findViewById(R.id.country_listview);
        // Row 0 is United Kingdom, the only entry.
        list.getAdapter().getView(0, null, list).performClick();
        assertTrue(pick.isFinishing());
        // Pause and resume let MainActivity pick up the chosen code.
        controller.pause().resume();
        assertEquals("44", text(main.getWindow().getDecorView(), R.id.dialpad_country));

        // The keys type 2075550199, delete drops the last 9, and 8 makes 2075550198, which dials
        // as 442075550198 with the 44 code.
        for (int key : new int[] {R.id.key_2, R.id.key_0, R.id.key_7, R.id.key_5, R.id.key_5, R.id.key_5,
                R.id.key_0, R.id.key_1, R.id.key_9, R.id.key_9, R.id.key_delete, R.id.key_8}) {
            main.findViewById(key).performClick();
        }
        clickCall(main);
        // The wait ends only for a new call the server reports as answered.
        StandIns.waitFor(() -> StandIns.server().lastCall(number) != before
                && "answered".equals(StandIns.server().lastCall(number).state));
        assertEquals("442075550198", StandIns.server().lastCall(number).peer);
        // The service holds exactly one call, so no duplicate was placed.
        assertEquals(1, service.getCalls().length);
        assertNotNull("in-call screen", nextStarted(main, InCallActivity.class));
    }

    @Test
    public void anEmptyNumberIsRefused() throws Exception {
        // The country code is stored directly instead of going through the list screen.
        new PrefManager(app).setKeyDialpadCountyCode("44");
        ISipService service = bindSip();
        Object before = StandIns.server().lastCall(number);
        MainActivity main = start();
        clickCall(main);
        // A refused tap places nothing, so the next tap, with a digit typed, makes the only call.
        main.findViewById(R.id.key_7).performClick();
        clickCall(main);
        StandIns.waitFor(() -> StandIns.server().lastCall(number) != before);
        // 447 is the stored code 44 followed by the typed 7.
        assertEquals("447", StandIns.server().lastCall(number).peer);
        assertEquals(1, service.getCalls().length);
    }

    @Test
    public void logoutReturnsToLoginAndALaterStartAsksToLogInAgain() {
        MainActivity main = start();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_logout, 0);
        // Logout finishes the activity after its work completes, so it is polled for.
        StandIns.waitFor(main::isFinishing);
        assertLoggedOut(main);
        // With the session cleared, a fresh Login shows its form and does not forward.
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        assertNotNull(login.findViewById(R.id.eUsername));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void anExpiredSessionLogsOutAfterTheAlert() throws Exception {
        // The stored token is logged out on the server first, so the session MainActivity starts
        // with is no longer valid there.
        StandIns.post("login/logout", new JSONObject().put("token", new PrefManager(app).getSignUpCredential().get("token")));
        MainActivity main = start();
        StandIns.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the alert runs the logout on the main looper.
        idle();
        assertLoggedOut(main);
    }

    @Test
    public void homeHoldsOneSipBindingHoweverOftenItsViewIsRebuilt() {
        MainActivity main = start();
        for (int i = 0; i < 2; i++) {
            ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_aboutapp, 0);
            idle();
            main.onBackPressed();
            idle();
        }
        assertTrue(frame(main) instanceof Home_tab);
        // Connections whose class is nested in Home_tab are counted. After two rebuilds of the
        // home view, exactly one may remain bound.
        long home = shadowOf(app).getBoundServiceConnections().stream()
                .filter(c -> c.getClass().getName().startsWith(Home_tab.class.getName() + "$")).count();
        assertEquals(1, home);
    }

    @Test
    public void backLeavesAfterARestoreThatBeganOnADrawerScreen() {
        start();
        ((NavigationView) controller.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_aboutapp, 0);
        idle();
        // The activity is recreated while AboutApp is showing, so its state is restored onto a
        // drawer screen.
        MainActivity main = controller.recreate().get();
        idle();
        main.onBackPressed();
        idle();
        assertTrue(frame(main) instanceof Home_tab);
        assertTheSecondBackLeaves(main);
    }

    private static void assertTheSecondBackLeaves(MainActivity main) {
        // Earlier intents are drained, so only those started by the presses below are seen.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // only what a press starts counts below
        }
        main.onBackPressed();
        // The first back from home starts nothing, and the second sends the home-category intent
        // that leaves the app.
        assertNull(shadowOf(main).getNextStartedActivity());
        main.onBackPressed();
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void tappingASearchOfOnlySpacesLeavesTheCountryListOpen() {
        DialpadCountrySelectionList pick = Robolectric.buildActivity(DialpadCountrySelectionList.class,
                new Intent(app, DialpadCountrySelectionList.class).putExtra("country_pos", 0)).setup().get();
        EditText search = pick.findViewById(R.id.et_country_search);
        search.setText("  ");
        long t = SystemClock.uptimeMillis();
        // A touch release at (1,1) on a field holding only spaces must keep the text and not
        // finish the screen.
        search.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals("  ", search.getText().toString());
        assertFalse(pick.isFinishing());
    }

    @Test
    public void noOnThePermissionRationaleDoesNotAskAgain() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // With the permission denied and rationale enabled, start shows the rationale dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        start();
        List<AlertDialog> asked = rationales();
        assertFalse(asked.isEmpty());
        // After No is pressed on the latest rationale and the looper is idled, the count must not
        // grow.
        asked.get(asked.size() - 1).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(asked.size(), rationales().size());
    }

    private static List<AlertDialog> rationales() {
        List<AlertDialog> asked = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Only alert dialogs titled "Permission Access" count as rationales.
            if (d instanceof AlertDialog && "Permission Access".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                asked.add((AlertDialog) d);
            }
        }
        return asked;
    }

    private void assertLoggedOut(MainActivity main) {
        assertNotNull("Login started", nextStarted(main, Login.class));
        PrefManager pref = new PrefManager(app);
        assertFalse(pref.isLoggedIn());
        // Logout must remove the stored token as well as the logged-in flag.
        assertNull(pref.getSignUpCredential().get("token"));
        try (Cursor c = app.getContentResolver().query(SipProfile.ACCOUNT_URI, null, null, null, null)) {
            // No SIP account rows may remain after logout.
            assertEquals(0, c.getCount());
        }
    }

    private static Intent nextStarted(MainActivity main, Class<?> cls) {
        Intent next;
        do {
            next = shadowOf(main).getNextStartedActivity();
        } while (next != null && (next.getComponent() == null || !cls.getName().equals(next.getComponent().getClassName())));
        return next;
    }

    private MainActivity start() {
        // The controller is kept for tests that pause, resume or recreate the activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    private void startSip() {
        sip = StandIns.startSipService();
    }

    /** The real service behind Home_tab's bindService. */
    private ISipService bindSip() {
        startSip();
        // The binder from onBind is wrapped, so the test calls the same service instance Home_tab
        // binds to.
        return ISipService.Stub.asInterface(sip.get().onBind(null));
    }

    /** The call button ignores taps within a second of the clock's start or of the last call. */
    private static void clickCall(MainActivity main) {
        // Two idle seconds move the clock past the one-second guard before the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        main.findViewById(R.id.fab).performClick();
    }

    private static Fragment frame(MainActivity main) {
        // This is the fragment currently shown in the main content container.
        return main.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
