/*
 * Robolectric tests of the drawer pages EditProfile, ChangePassword, AboutApp and Contactus, plus
 * one session-expiry case run through MainActivity. Setup creates an account, logs in and saves a
 * SIP account with the same password. The password tests later read that SIP account back through
 * the SipProfile content URI. host attaches each page to a bare AppCompatActivity, and results are
 * checked against PrefManager and the account StandIns.server() holds. Two tests remove the page
 * before its answer arrives: the profile answer must then be dropped, while the password change
 * must still be kept.
 */
package com.midetor.midetorApp.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.midetor.midetorApp.MainActivity;
import com.midetor.midetorApp.R;
import com.midetor.midetorApp.StandIns;
import com.midetor.midetorApp.api.SipProfile;
import com.midetor.midetorApp.helper.PrefManager;
import com.midetor.midetorApp.ui.view.kotlin.menucontent.AboutApp;
import com.midetor.midetorApp.ui.view.kotlin.menucontent.ChangePassword;
import com.midetor.midetorApp.ui.view.kotlin.menucontent.Contactus;
import com.midetor.midetorApp.ui.view.kotlin.menucontent.EditProfile;
import com.midetor.midetorApp.ui.view.kotlin.model.URLCollection;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.server.StandInServer;


/** Drawer pages: edit profile, change password, about, contact us; logged in against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ProfilePagesTest {
    /**
     * One password serves the account, the login, the saved SIP account and the password tests.
     */
    private static final String PASSWORD = "pass1234";

    private Application app;
    private String number;

    @Before
    public void logIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StandInServer.Account account = StandIns.newAccount(PASSWORD);
        number = account.number;
        StandIns.logIn(account);
        StandIns.saveSipAccount(number, PASSWORD);
    }

    @Test
    public void profileShowsTheServerValuesAndAnUpdateIsKept() {
        EditProfile page = host(new EditProfile());
        EditText first = page.getView().findViewById(R.id.ePfFirstName);
        // The form is filled from the server's reply, and "Ann" is the first name the new account
        // carries.
        StandIns.waitFor(() -> "Ann".equals(first.getText().toString()));
        assertEquals(number + "@example.com", text(page, R.id.ePfEmail));
        assertEquals(number, text(page, R.id.ePfMobileNum));

        first.setText("Anna");
        page.getView().findViewById(R.id.pfBtnSubmit).performClick();
        StandIns.waitFor(() -> "Anna".equals(StandIns.server().account(number).firstName));

        // A new fragment must read "Anna" back from the server, and PrefManager must hold the same
        // value.
        EditProfile again = host(new EditProfile());
        StandIns.waitFor(() -> "Anna".equals(text(again, R.id.ePfFirstName)));
        assertEquals("Anna", new PrefManager(app).getKEY_FrstNAME());
    }

    @Test
    public void leavingTheProfileBeforeItsAnswerDropsTheRequestAndItsDialog() throws Exception {
        EditProfile page = host(new EditProfile());
        EditText first = page.getView().findViewById(R.id.ePfFirstName);
        // Removing the page before its reply must close the progress dialog at once.
        page.getFragmentManager().beginTransaction().remove(page).commitNow();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Fifty rounds of idling plus a 20 ms sleep give a late reply about one second to arrive.
        // The removed view's field must still be empty afterwards.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("", first.getText().toString());
    }

    @Test
    public void anEmptyFirstNameIsRefused() {
        EditProfile page = host(new EditProfile());
        EditText first = page.getView().findViewById(R.id.ePfFirstName);
        StandIns.waitFor(() -> "Ann".equals(first.getText().toString()));
        // A blank first name is refused with err_blank_fname on the field, and the stored name
        // stays "Ann".
        first.setText("");
        page.getView().findViewById(R.id.pfBtnSubmit).performClick();
        assertEquals(app.getString(R.string.err_blank_fname), first.getError().toString());
        assertEquals("Ann", new PrefManager(app).getKEY_FrstNAME());
    }

    @Test
    public void anExpiredSessionOnTheProfileShowsTheAlertOfTheMainScreen() throws Exception {
        // These permissions are granted up front so MainActivity's permission checks pass during
        // setup.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Logging out the stored token ends the session. reset() then clears earlier dialogs, so
        // only an alert raised by opening Edit Profile can be seen.
        StandIns.post("login/logout", new JSONObject().put("token", new PrefManager(app).getSignUpCredential().get("token")));
        ShadowAlertDialog.reset();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_editprofile, 0);
        StandIns.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Your session has expired, please log in again",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void aPasswordChangeIsAcceptedAndTheSipAccountUsesTheNewPassword() throws Exception {
        ChangePassword page = host(new ChangePassword());
        fill(page, PASSWORD, "newpass99", "newpass99");
        PrefManager pref = new PrefManager(app);
        StandIns.waitFor(() -> "newpass99".equals(pref.getKeyPassword()));

        // A login with the new password must answer response_code "200", which proves the server
        // accepted the change.
        JSONObject login = StandIns.post("login", new JSONObject().put("username", number).put("password", "newpass99"));
        assertEquals("200", login.getString("response_code"));
        try (Cursor c = app.getContentResolver().query(SipProfile.ACCOUNT_URI, null, null, null, null)) {
            // moveToLast reads the latest SIP profile row, whose data field must now hold the new
            // password.
            assertTrue(c.moveToLast());
            assertEquals("newpass99", new SipProfile(c).data);
        }
        boolean restart = false;
        // Every sent broadcast is scanned for the restart action; |= keeps the flag true once any
        // one matches.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            restart |= "com.midetor.midetorApp.service.ACTION_SIP_REQUEST_RESTART".equals(i.getAction());
        }
        assertTrue("SIP service asked to register again", restart);
    }

    @Test
    public void aPasswordChangeAnsweredAfterLeavingThePageIsKept() throws Exception {
        ChangePassword page = host(new ChangePassword());
        fill(page, PASSWORD, "newpass77", "newpass77");
        // The page is removed before the reply, yet the new password must still reach both
        // PrefManager and the SIP profile.
        page.getFragmentManager().beginTransaction().remove(page).commitNow();
        PrefManager pref = new PrefManager(app);
        StandIns.waitFor(() -> "newpass77".equals(pref.getKeyPassword()));
        try (Cursor c = app.getContentResolver().query(SipProfile.ACCOUNT_URI, null, null, null, null)) {
            assertTrue(c.moveToLast());
            assertEquals("newpass77", new SipProfile(c).data);
        }
    }

    @Test
    public void aWrongOldPasswordOrAMismatchIsRefused() {
        ChangePassword page = host(new ChangePassword());
        // A wrong old password is refused with wrong_old_pass on the old-password field.
        fill(page, "wrong999", "newpass99", "newpass99");
        assertEquals(app.getString(R.string.wrong_old_pass),
                ((EditText) page.getView().findViewById(R.id.oldpassword)).getError().toString());

        // The correct old password with differing new and confirm values is refused on the confirm
        // field.
        fill(page, PASSWORD, "newpass99", "newpass98");
        assertEquals(app.getString(R.string.pass_should_newmatch),
                ((EditText) page.getView().findViewById(R.id.confirmpassword)).getError().toString());
        // After the looper is idled, neither PrefManager nor the server account may have moved
        // from PASSWORD.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PASSWORD, new PrefManager(app).getKeyPassword());
        assertEquals(PASSWORD, StandIns.server().account(number).password);
    }

    @Test
    public void aboutShowsTheAppVersion() {
        AboutApp page = host(new AboutApp());
        assertEquals("Version: 1.0", text(page, R.id.txtAppVersion));
    }

    @Test
    public void contactUsLoadsTheStoredLink() {
        // The link is the base URL plus "contact", and the page must load exactly the URL
        // PrefManager stores.
        String link = URLCollection.obj.INSTANCE.getBASE_URL() + "contact";
        new PrefManager(app).setKey_ContactUs(link);
        Contactus page = host(new Contactus());
        WebView web = page.getView().findViewById(R.id.fcLink);
        assertEquals(link, shadowOf(web).getLastLoadedUrl());
    }

    private void fill(ChangePassword page, String old, String fresh, String confirm) {
        // Sets the three fields and submits; the checks run inside the click, so field errors can
        // be read straight after.
        View v = page.getView();
        ((EditText) v.findViewById(R.id.oldpassword)).setText(old);
        ((EditText) v.findViewById(R.id.newpassword)).setText(fresh);
        ((EditText) v.findViewById(R.id.confirmpassword)).setText(confirm);
        v.findViewById(R.id.submit_changepass).performClick();
    }

    private static <T extends Fragment> T host(T page) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow attaches the page synchronously, so getView() works as soon as this returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        return page;
    }

    private static String text(Fragment page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }
}
