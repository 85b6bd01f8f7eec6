package com.midetor.midetorApp.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.midetor.midetorApp.MainActivity;
import com.midetor.midetorApp.R;
import com.midetor.midetorApp.StandIns;
import com.midetor.midetorApp.api.SipProfile;
import com.midetor.midetorApp.db.DataBaseHandler;
import com.midetor.midetorApp.helper.PrefManager;
import com.midetor.midetorApp.ui.view.kotlin.login.ForgotPassword;
import com.midetor.midetorApp.ui.view.kotlin.login.Login;
import com.midetor.midetorApp.ui.view.kotlin.login.OtpVerfication;
import com.midetor.midetorApp.ui.view.kotlin.login.Otpverificationlogin;
import com.midetor.midetorApp.ui.view.kotlin.login.SignUp;
import com.midetor.midetorApp.ui.view.kotlin.login.SplashScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Every account made through signUp gets this password, so unverifiedAccountLogsInThroughOtp
     * can log in with it afterwards.
     */
    private static final String PASSWORD = "secret12";
    private StandInServer server;

    @Before
    public void setUp() {
        // Tests create accounts on this server and read issued OTPs and the verified flag from it.
        server = StandIns.server();
    }

    @Test
    public void splashHandsOverToLogin() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Three seconds on the main looper must cover the splash's delayed hand-over for the
        // started intent to be queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Login.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void backDuringTheSplashOpensNothing() {
        ActivityController<SplashScreen> c = Robolectric.buildActivity(SplashScreen.class).setup();
        c.get().onBackPressed();
        // The activity is destroyed before the delay elapses, so the later idle checks that the
        // pending hand-over starts nothing.
        c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(c.get()).getNextStartedActivity());
    }

    @Test
    public void storedSessionOpensMainInPlaceOfLogin() {
        // The flag is stored before Login is built, so Login's own setup sees the session and
        // forwards at once.
        new PrefManager(RuntimeEnvironment.getApplication()).setLoggedIn(true);
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        assertStarted(login, MainActivity.class);
        assertTrue(login.isFinishing());
    }

    @Test
    public void signUpAsksForPhoneState() {
        SignUp a = Robolectric.buildActivity(SignUp.class).setup().get();
        // Only the last permission request is checked, and READ_PHONE_STATE only needs to be among
        // its permissions.
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_PHONE_STATE));
    }

    @Test
    public void signUpListsEachCountryOnceAfterResuming() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ActivityController<SignUp> c = Robolectric.buildActivity(SignUp.class).setup();
        Spinner country = c.get().findViewById(R.id.country);
        // The spinner fills asynchronously, and a count above one marks the server list as loaded.
        StandIns.waitFor(() -> country.getCount() > 1);
        int count = country.getCount();
        // Two resume cycles would grow the count if each resume appended the list again.
        c.pause().resume().pause().resume();
        assertEquals(count, country.getCount());
    }

    @Test
    public void signUpTakesAnAddressOnASubdomain() {
        // A domain with several dots, such as mail.example.co.uk, must pass the email check and
        // reach the OTP screen.
        assertStarted(signUp("7000000007", "seven@mail.example.co.uk"), OtpVerfication.class);
    }

    @Test
    public void oldLoginRowsCanBeDeleted() {
        DataBaseHandler db = new DataBaseHandler(RuntimeEnvironment.getApplication());
        db.insertLoginDetail("4470000008", "01/Jan/2020 10:00:00", 0);
        // The row is deleted by the date string it was inserted with, not by the number.
        db.deleteListItem(db, "01/Jan/2020 10:00:00");
        assertNull(db.getUserName("4470000008"));
    }

    @Test
    public void signUpFillsListsFromServerAndOpensOtp() {
        SignUp a = signUp("7000000001", "one@example.com");
        assertStarted(a, OtpVerfication.class);
        // signUp picks India, so the code field shows 91.
        assertEquals("91", ((TextView) a.findViewById(R.id.cntrycode)).getText().toString());
        // The server keys the account by country code plus phone: 91 + 7000000001 gives
        // 917000000001.
        assertEquals(server.lastOtp("917000000001"), new PrefManager(a).getKey_OTPNUMBER());
        // The account stays unverified until the OTP is entered.
        assertFalse(server.account("917000000001").verified);
        assertNotNull(new PrefManager(a).getKEY_DeviceId());
    }

    @Test
    public void otpIsCheckedThenLogsInWithSipAccount() {
        signUp("7000000002", "two@example.com");
        OtpVerfication otp = Robolectric.buildActivity(OtpVerfication.class).setup().get();
        EditText input = otp.findViewById(R.id.inputOtp);
        // Appending a digit makes the entered code differ from the issued one.
        input.setText(server.lastOtp("917000000002") + "9");
        otp.findViewById(R.id.btn_verify_otp).performClick();
        assertEquals(otp.getString(R.string.wrong_otp), input.getError().toString());

        // The second try on the same screen, with the right code, must succeed.
        input.setText(server.lastOtp("917000000002"));
        otp.findViewById(R.id.btn_verify_otp).performClick();
        assertLoggedIn(otp, "917000000002");
    }

    @Test
    public void resendGivesNewOtp() {
        signUp("7000000003", "three@example.com");
        OtpVerfication otp = Robolectric.buildActivity(OtpVerfication.class).setup().get();
        // The clock is moved forward, and the idle that follows lets the countdown's finish
        // callback run and show the resend button.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5)); // the 5-minute countdown ends
        shadowOf(Looper.getMainLooper()).idle();
        View resend = otp.findViewById(R.id.btn_resend_otp);
        assertEquals(View.VISIBLE, resend.getVisibility());
        resend.performClick();
        // Resending restarts OtpVerfication itself.
        waitStarted(otp, OtpVerfication.class);
        assertEquals("A new OTP has been sent", ShadowToast.getTextOfLatestToast());
        // The stored OTP is replaced by the one issued on resend.
        assertEquals(server.lastOtp("917000000003"), new PrefManager(otp).getKey_OTPNUMBER());
    }

    @Test
    public void knownUserLogsIn() {
        server.createAccount("4470000004", "pass44", "Ann", "Lee", "ann@example.com");
        Login login = login();
        EditText pass = login.findViewById(R.id.ePassword);
        ((EditText) login.findViewById(R.id.eUsername)).setText("4470000004");
        // With no password set, the field error appears and nothing is sent.
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(login.getString(R.string.err_password), pass.getError().toString());

        pass.setText("wrong");
        login.findViewById(R.id.btnLogin).performClick();
        // The failure toast arrives after the server answers, so it is polled for, and no screen
        // may open.
        StandIns.waitFor(() -> "Invalid username or password".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());

        pass.setText("pass44");
        login.findViewById(R.id.btnLogin).performClick();
        assertLoggedIn(login, "4470000004");
        assertEquals("4470000004", new PrefManager(login).getKeyLoginUser());
        // After a successful login, the number is also saved in the local login table.
        assertEquals("4470000004", new DataBaseHandler(login).getUserName("4470000004"));
    }

    @Test
    public void unverifiedAccountLogsInThroughOtp() {
        signUp("7000000005", "five@example.com");
        Login login = login();
        ((EditText) login.findViewById(R.id.eUsername)).setText("917000000005");
        ((EditText) login.findViewById(R.id.ePassword)).setText(PASSWORD);
        // The full number 917000000005 is used because sign-up registered it with the 91 prefix.
        login.findViewById(R.id.btnLogin).performClick();
        waitStarted(login, Otpverificationlogin.class);
        // Being sent to OTP must not mark the session as logged in yet.
        assertFalse(new PrefManager(login).isLoggedIn());

        // Robolectric only queues the intent, so the OTP screen is built separately.
        Otpverificationlogin otp = Robolectric.buildActivity(Otpverificationlogin.class).setup().get();
        ((EditText) otp.findViewById(R.id.inputOtp)).setText(server.lastOtp("917000000005"));
        otp.findViewById(R.id.btn_verify_otp).performClick();
        assertLoggedIn(otp, "917000000005");
    }

    @Test
    public void forgotPasswordAnswersOnlyForStoredEmail() {
        server.createAccount("4470000006", "pass66", "Bo", "Ng", "bo@example.com");
        ForgotPassword f = Robolectric.buildActivity(ForgotPassword.class).setup().get();
        EditText email = f.findViewById(R.id.eEmail);
        email.setText("nobody@example.com");
        f.findViewById(R.id.btnSubmit).performClick();
        // An unknown address gets a toast and stays on the screen.
        StandIns.waitFor(() -> "This email is not registered".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(f).getNextStartedActivity());

        email.setText("bo@example.com");
        f.findViewById(R.id.btnSubmit).performClick();
        // A stored address returns to Login and shows a toast starting with "Password reset".
        waitStarted(f, Login.class);
        assertTrue(ShadowToast.getTextOfLatestToast().toString().startsWith("Password reset"));
    }

    /** A new user on the sign-up screen (phone state granted): lists from the server, India and EUR picked, Register. */
    private SignUp signUp(String phone, String email) {
        // The permission is granted before the screen is built, so no permission prompt interrupts
        // the flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        SignUp a = Robolectric.buildActivity(SignUp.class).setup().get();
        Spinner country = a.findViewById(R.id.country);
        Spinner currency = a.findViewById(R.id.currency);
        // Both lists load asynchronously and must be filled before an item can be selected.
        StandIns.waitFor(() -> country.getCount() > 1 && currency.getCount() > 1);
        select(country, "India");
        select(currency, "EUR");
        ((EditText) a.findViewById(R.id.eSPhoneNumber)).setText(phone);
        ((EditText) a.findViewById(R.id.eSFirstName)).setText("New");
        ((EditText) a.findViewById(R.id.eSLastName)).setText("User");
        ((EditText) a.findViewById(R.id.eSEmail)).setText(email);
        ((EditText) a.findViewById(R.id.eSPassword)).setText(PASSWORD);
        ((EditText) a.findViewById(R.id.eSConfirmPass)).setText(PASSWORD);
        a.findViewById(R.id.btnRegister).performClick();
        // Any started activity ends the wait, and the caller checks its class on the returned
        // screen.
        StandIns.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return a;
    }

    /** The login screen, its phone-state and contacts permissions granted. */
    private static Login login() {
        // These permissions are granted up front, so Login's setup reaches its form without
        // prompts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        return Robolectric.buildActivity(Login.class).setup().get();
    }

    private static void select(Spinner spinner, String item) {
        System.setProperty("robolectric.useRealSpinnerSelection", "true"); // listener after layout, with its view
        // The loop does not stop at a match, so the last matching item is selected, and no match
        // leaves the selection unchanged.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
            }
        }
        // The idle lets the selection listener run before the property is cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The property is cleared so later spinners use default selection behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private static void waitStarted(Activity a, Class<?> next) {
        // peekNextStartedActivity leaves the intent queued, so assertStarted can then consume it.
        StandIns.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertStarted(a, next);
    }

    private static void assertStarted(Activity a, Class<?> next) {
        // getNextStartedActivity removes the intent from the queue, and if nothing was started the
        // call on null fails the test.
        assertEquals(next.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** MainActivity opened, the session stored and the SIP account row saved for this number and its wizard. */
    private void assertLoggedIn(Activity a, String number) {
        waitStarted(a, MainActivity.class);
        assertTrue(new PrefManager(a).isLoggedIn());
        // Finishing OTP or login must flip the server's verified flag for this number.
        assertTrue(server.account(number).verified);
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(SipProfile.ACCOUNT_URI, null, null, null, null)) {
            // moveToLast reads the newest SIP account row, which is the one this login saved.
            assertTrue(c.moveToLast());
            assertEquals(number, c.getString(c.getColumnIndexOrThrow(SipProfile.FIELD_USERNAME)));
            assertEquals("BASIC", c.getString(c.getColumnIndexOrThrow(SipProfile.FIELD_WIZARD)));
        }
    }
}
