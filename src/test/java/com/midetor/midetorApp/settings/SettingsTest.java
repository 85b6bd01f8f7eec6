/*
 * Exercises the settings screens under Robolectric. MainPrefs is hosted in a bare
 * AppCompatActivity and each list row is clicked to see which activity it starts. The Codecs list
 * is toggled before the service registers and places a call, so the SDP offer the server recorded
 * can be checked. A file placed in the records folder must appear in the Recording list and vanish
 * through its long-press confirm dialog. The codec test waits on StandIns helpers and destroys its
 * service controller at the end.
 */
package com.midetor.midetorApp.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import com.midetor.midetorApp.StandIns;
import com.midetor.midetorApp.api.ISipService;
import com.midetor.midetorApp.service.SipService;
import com.midetor.midetorApp.ui.view.java.option.Codecs;
import com.midetor.midetorApp.ui.view.java.option.MainPrefs;
import com.midetor.midetorApp.ui.view.java.option.Recording;
import com.midetor.midetorApp.ui.view.kotlin.payment.CallRate_List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import standin.server.SipPeer;

/** The settings tab: its entries open, codecs shape the SDP of the next call, recordings list and delete. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Robolectric's application for the test; its files folder and its record of started
     * activities are what the assertions read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Clicks the row, with the position also used as the row id, and returns the class of the
     * activity started next. getNextStartedActivity consumes that intent, so consecutive calls
     * each see their own launch. A click that starts nothing yields null and fails the test with a
     * NullPointerException.
     */
    private String opened(ListView list, int position) {
        list.performItemClick(null, position, position);
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void settingsTabListsItsEntriesAndOpensEach() {
        // MainPrefs is added by hand into android.R.id.content, so a plain AppCompatActivity is
        // enough as its host. commitNow makes the fragment's view exist before getView is read.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        MainPrefs prefs = new MainPrefs();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, prefs).commitNow();
        // The cast assumes the fragment's root view is the ListView itself.
        ListView list = (ListView) prefs.getView();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(Codecs.class.getName(), opened(list, 0));
        assertEquals(Recording.class.getName(), opened(list, 1));
        assertEquals(CallRate_List.class.getName(), opened(list, 2));
    }

    @Test
    public void codecTurnedOffIsNotOfferedOnTheNextCall() throws Exception {
        String number = StandIns.newAccount("secret").number;
        ListView codecs = (ListView) Robolectric.buildActivity(Codecs.class).setup().get().findViewById(
                com.midetor.midetorApp.R.id.option_list);
        // The assertion shows row 0 started checked and is now off. The offer check below expects
        // that row to be PCMU.
        codecs.performItemClick(null, 0, 0);
        assertFalse(codecs.isItemChecked(0));

        // The codec is switched off before the account row is saved and the service started, so
        // the choice is in place when the call's offer is built.
        long id = StandIns.saveSipAccount(number, "secret");
        ServiceController<SipService> controller = StandIns.startSipService();
        StandIns.waitFor(() -> StandIns.server().isRegistered(number));

        // asInterface on the binder returned by onBind gives an in-process object, so the call
        // goes through the same AIDL interface the screens use. The row id is narrowed to int as
        // the API takes it.
        ISipService.Stub.asInterface(controller.get().onBind(null)).makeCallWithOptions("4420777", (int) id, null);
        StandIns.waitFor(() -> StandIns.server().lastCall(number) != null);
        SipPeer.Call call = StandIns.server().lastCall(number);
        // offer is the SDP the server received: PCMU must be gone while PCMA at 8000 Hz is still
        // offered.
        assertFalse(call.offer.contains("PCMU"));
        assertTrue(call.offer.contains("PCMA/8000"));
        controller.destroy();
    }

    @Test
    public void recordingListsARecordedCallAndDeletesIt() throws Exception {
        // The same SipService.RECORDS_DIR under the app's files folder that Recording lists.
        File dir = new File(app.getFilesDir(), SipService.RECORDS_DIR);
        dir.mkdirs();
        // The name follows the pattern recordings use and ends in the peer number.
        File recorded = new File(dir, "20261218_101500_4420101.wav");
        assertTrue(recorded.createNewFile());
        ListView list = (ListView) Robolectric.buildActivity(Recording.class).setup().get().findViewById(
                com.midetor.midetorApp.R.id.option_list);
        assertEquals(1, list.getAdapter().getCount());

        // The listener is invoked directly with a null view. The positive button of the dialog it
        // opens confirms the delete.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs anything the confirm click posted to the main looper, so the asserts see the file
        // and the list after the delete.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(recorded.exists());
        assertEquals(0, list.getAdapter().getCount());
    }
}
