/*
 * Drives the calling-card screens under Robolectric. CallingCard saves and reloads card fields,
 * and MakeCall builds an ACTION_CALL tel: URI from the stored card plus the typed number.
 * ContactList sends a picked contact's number back to MakeCall. setUp clears the GlobalClass flags
 * the screens share, and saveCard writes a card straight into preferences for tests that start
 * from one. Each test launches activities through Robolectric controllers and reads the next
 * started intent instead of running its target.
 */
package com.midetor.midetorApp.callingcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.midetor.midetorApp.R;
import com.midetor.midetorApp.StandIns;
import com.midetor.midetorApp.api.GlobalClass;
import com.midetor.midetorApp.contactsync.Contact_sync;
import com.midetor.midetorApp.ui.view.java.callingcard.ContactList;
import com.midetor.midetorApp.ui.view.kotlin.callingcard.CallingCard;
import com.midetor.midetorApp.ui.view.kotlin.callingcard.GoBack;
import com.midetor.midetorApp.ui.view.kotlin.callingcard.MakeCall;
import com.midetor.midetorApp.utils.PreferencesWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;

import standin.contacts.ContactsStandInProvider;

/** Calling card: save a card, dial through it with the phone, pick a number from the contacts. */
@RunWith(RobolectricTestRunner.class)
public class CallingCardTest {
    private Application app;

    /**
     * Contacts permissions start granted so screens open without a contacts rationale, and the
     * rationale test denies them again. The card flags live on the one shared GlobalClass instance
     * and are cleared so each test starts with no card marked saved.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        GlobalClass gc = GlobalClass.getInstance();
        gc.setIsCardSaved(false);
        gc.setIsTemporaryDetailStored(false);
        gc.setIsFocusable(false);
    }

    /**
     * Fills every field through the UI and saves, which must open GoBack. A second, fresh
     * CallingCard then has to show the values, so they must come from storage rather than the
     * first activity.
     */
    @Test
    public void aCardIsSavedAndShownAgain() {
        CallingCard card = Robolectric.buildActivity(CallingCard.class).setup().get();
        type(card, R.id.cCardName, "Home");
        type(card, R.id.cAccessNumber, "18005550100");
        type(card, R.id.prefix, "011");
        ((Spinner) card.findViewById(R.id.spPinOption)).setSelection(1);
        // Selection callbacks are delivered through the main looper, so idle lets the PIN option
        // take effect before the PIN is typed.
        shadowOf(Looper.getMainLooper()).idle();
        type(card, R.id.cPinNumber, "1234");
        type(card, R.id.cPauseBeforePin, "1");
        type(card, R.id.cPauseBeforeNumber, "2");
        card.findViewById(R.id.cSaveCardBtn).performClick();
        assertEquals(GoBack.class.getName(), shadowOf(card).getNextStartedActivity().getComponent().getClassName());

        CallingCard again = Robolectric.buildActivity(CallingCard.class).setup().get();
        assertEquals("Home", text(again, R.id.cCardName));
        assertEquals("18005550100", text(again, R.id.cAccessNumber));
        assertEquals("011", text(again, R.id.prefix));
        assertEquals(1, ((Spinner) again.findViewById(R.id.spPinOption)).getSelectedItemPosition());
        assertEquals("1234", text(again, R.id.cPinNumber));
        assertEquals("2", text(again, R.id.cPauseBeforeNumber));
    }

    /**
     * Validation must come before any write: the access-number field carries the error, nothing is
     * launched and the card name is never stored.
     */
    @Test
    public void anEmptyAccessNumberIsRefused() {
        CallingCard card = Robolectric.buildActivity(CallingCard.class).setup().get();
        type(card, R.id.cCardName, "Home");
        card.findViewById(R.id.cSaveCardBtn).performClick();
        assertEquals(card.getString(R.string.err_access_no),
                ((EditText) card.findViewById(R.id.cAccessNumber)).getError().toString());
        assertNull(shadowOf(card).getNextStartedActivity());
        // STRING_PREFS holds no default for this key, so null means it was never written.
        assertNull(new PreferencesWrapper(app).getPreferenceStringValue("calling_card_name"));
    }

    /**
     * saveCard stores access number 18005550100, PIN 1234 and prefix 011. With 442075550198 typed,
     * the URI must hold the access number, commas, the PIN, a comma, then the prefix joined to the
     * number.
     */
    @Test
    public void makeCallDialsAccessNumberPinPrefixAndNumberOnThePhone() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        saveCard();
        MakeCall call = Robolectric.buildActivity(MakeCall.class).setup().get();
        type(call, R.id.etMCPhoneNumber, "442075550198");
        call.findViewById(R.id.btnMCDial).performClick();
        Intent dial = shadowOf(call).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:18005550100,,1234,011442075550198", dial.getDataString());
    }

    /**
     * With no card stored, MakeCall hands over to CallingCard and finishes, so it never stays open
     * without a card.
     */
    @Test
    public void makeCallWithoutACardOpensTheCallingCard() {
        MakeCall call = Robolectric.buildActivity(MakeCall.class).setup().get();
        assertEquals(CallingCard.class.getName(), shadowOf(call).getNextStartedActivity().getComponent().getClassName());
        assertTrue(call.isFinishing());
    }

    /**
     * Inserts a contact Bob with one phone, runs the contact sync, picks Bob in ContactList and
     * checks that MakeCall gets his number and name back.
     */
    @Test
    public void pickingAContactFillsTheNumber() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS);
        // Routes ContactsContract inserts and queries to ContactsStandInProvider for this test.
        Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY);
        ContentValues c = new ContentValues();
        c.put(ContactsContract.Contacts.DISPLAY_NAME, "Bob");
        // The row id from the returned URI links the phone row to Bob through CONTACT_ID.
        String id = app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, c).getLastPathSegment();
        ContentValues p = new ContentValues();
        p.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, id);
        // Stored with a plus and spaces, while the later assertion expects 442075550198, so both
        // are stripped on the way back to MakeCall.
        p.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "+44 20 7555 0198");
        app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, p);
        saveCard();

        // The picker opens before the first sync has finished and lists the contacts once it has.
        // Frames run only as the clock moves, so the picker's endless spinner cannot keep idle() busy.
        ShadowChoreographer.setPaused(true);
        ContactList picker = Robolectric.buildActivity(ContactList.class,
                new Intent(app, ContactList.class).putExtra("From", "MakeCall")).setup().get();
        // The picker already exists when the sync starts, so it must pick up the list when the
        // sync finishes rather than only at creation.
        Robolectric.buildService(Contact_sync.class).create().startCommand(0, 1);
        RecyclerView list = picker.findViewById(R.id.lvContactList);
        // Each round moves the clock 20 ms, since paused frames run only as time advances, until
        // the adapter holds exactly Bob's one entry.
        StandIns.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return list.getAdapter() != null && list.getAdapter().getItemCount() == 1;
        });
        // RecyclerView binds view holders only during layout, so without measure and layout the
        // holder lookup below returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();

        // The picker answers with a new intent for MakeCall and finishes itself instead of
        // returning a result.
        Intent back = shadowOf(picker).getNextStartedActivity();
        assertEquals(MakeCall.class.getName(), back.getComponent().getClassName());
        assertTrue(picker.isFinishing());
        // Launching MakeCall with that intent shows whether its extras fill the number and name
        // fields.
        MakeCall call = Robolectric.buildActivity(MakeCall.class, back).setup().get();
        assertEquals("442075550198", text(call, R.id.etMCPhoneNumber));
        assertEquals("Bob", text(call, R.id.etMCPhoneName));
    }

    /**
     * Captures what the dial click prints to System.out. Restoring it in finally keeps later
     * output visible even if the click throws.
     */
    @Test
    public void dialingKeepsThePinAndAccessNumberOutOfTheLog() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        saveCard();
        MakeCall call = Robolectric.buildActivity(MakeCall.class).setup().get();
        type(call, R.id.etMCPhoneNumber, "442075550198");
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            call.findViewById(R.id.btnMCDial).performClick();
        } finally {
            System.setOut(out);
        }
        // The call itself still carries the PIN and access number; only the printed text must not.
        assertEquals("tel:18005550100,,1234,011442075550198", shadowOf(call).getNextStartedActivity().getDataString());
        // The captured text is the failure message, so a leak shows exactly what was printed.
        assertFalse(log.toString(), log.toString().contains("1234") || log.toString().contains("18005550100"));
    }

    /**
     * With the rationale shown, Dial starts disabled, and Yes opens the app's details page in
     * Settings. After the permission is granted there, the same activity instance has to enable
     * Dial again.
     */
    @Test
    public void callPermissionGrantedInTheSettingsEnablesDialOnReturn() {
        saveCard();
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true);
        ActivityController<MakeCall> controller = Robolectric.buildActivity(MakeCall.class).setup();
        MakeCall call = controller.get();
        assertFalse(call.findViewById(R.id.btnMCDial).isEnabled());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(call).getNextStartedActivity().getAction());

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // This is the lifecycle an activity goes through when the user returns from Settings, so
        // the permission has to be checked again on the way back.
        controller.pause().stop().restart().start().resume();
        type(call, R.id.etMCPhoneNumber, "442075550198");
        call.findViewById(R.id.btnMCDial).performClick();
        assertEquals(Intent.ACTION_CALL, shadowOf(call).getNextStartedActivity().getAction());
    }

    /**
     * Tapping No on MakeCall's call rationale and on CallingCard's contacts rationale must each
     * close the dialog without opening another.
     */
    @Test
    public void noOnAPermissionRationaleClosesItAndLeavesTheScreenUsable() {
        saveCard();
        // Denied again after setUp granted them, so that CallingCard shows its contacts rationale.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        Robolectric.buildActivity(MakeCall.class).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        Robolectric.buildActivity(CallingCard.class).setup();
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Same instance and not showing: No neither left the dialog open nor replaced it with a
        // new one.
        assertTrue(rationale == ShadowAlertDialog.getLatestAlertDialog() && !rationale.isShowing());
    }

    /**
     * A saved card opened with coming_from go_back and no number extra must still load its name
     * and access number from preferences.
     */
    @Test
    public void aSavedCardOpenedWithoutANumberKeepsItsAccessNumber() {
        saveCard();
        GlobalClass.getInstance().setIsCardSaved(true);
        CallingCard card = Robolectric.buildActivity(CallingCard.class,
                new Intent(app, CallingCard.class).putExtra("coming_from", "go_back")).setup().get();
        assertEquals("Home", text(card, R.id.cCardName));
        assertEquals("18005550100", text(card, R.id.cAccessNumber));
    }

    /**
     * No startEditing is open, so each setter commits at once. Here the pause before number is 0,
     * unlike the 2 typed in the UI test.
     */
    private void saveCard() {
        PreferencesWrapper prefs = new PreferencesWrapper(app);
        prefs.setPreferenceStringValue("calling_card_name", "Home");
        prefs.setPreferenceStringValue("calling_card_access_number", "18005550100");
        prefs.setPreferenceStringValue("calling_card_prefix", "011");
        prefs.setPreferenceStringValue("calling_card_pin_option", "1");
        prefs.setPreferenceStringValue("calling_card_pin_number", "1234");
        prefs.setPreferenceStringValue("calling_card_pause_before_pin", "1");
        prefs.setPreferenceStringValue("calling_card_pause_before_number", "0");
    }

    /**
     * setText fills the field without key events, though TextWatchers still fire.
     */
    private static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
