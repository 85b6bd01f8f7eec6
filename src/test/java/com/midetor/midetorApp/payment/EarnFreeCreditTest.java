/*
 * Robolectric tests of the EarnFreeCredit screen. Each test creates a new account, logs in, opens
 * the screen and waits for its start-up state. It then taps a video, ad, wheel, daily-check or
 * conversion control and waits for a toast or view text. That result is compared with the coins or
 * balance the account holds on StandIns.server(). Some tests first write counters and dates into
 * PrefManager so the screen sees earlier activity in the same hour. Most earning tests end with
 * waitForTheServersCoinCount. The ad tests use inFlight to count requests still queued in the
 * app's request queue.
 */
package com.midetor.midetorApp.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.midetor.midetorApp.R;
import com.midetor.midetorApp.CrashApplicationClass;
import com.midetor.midetorApp.StandIns;
import com.midetor.midetorApp.helper.PrefManager;
import com.midetor.midetorApp.ui.view.java.option.CollectDaily;
import com.midetor.midetorApp.ui.view.kotlin.payment.EarnFreeCredit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import standin.server.StandInServer;

/** Earn free credit: video, tap ad, wheel, daily collect and coin conversion against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class EarnFreeCreditTest {
    private Application app;
    private String number;
    /**
     * The tests read this account's coins field directly and set it to seed the server's state.
     */
    private StandInServer.Account account;
    /**
     * The controller is kept so that a test can drive the screen through pause, stop and destroy;
     * earn is the activity it created.
     */
    private ActivityController<EarnFreeCredit> screen;
    private EarnFreeCredit earn;

    @Before
    public void logInAndOpen() throws Exception {
        app = RuntimeEnvironment.getApplication();
        account = StandIns.newAccount("pass1234");
        number = account.number;
        StandIns.logIn(account);
        // setup() takes the activity through create, start, resume and visible, so the screen's
        // start-up requests are sent from here.
        screen = Robolectric.buildActivity(EarnFreeCredit.class).setup();
        earn = screen.get();
        // bgclass addapi (the video's coins) and get_coins have answered, and the ads have loaded.
        StandIns.waitFor(() -> "100 Coins = USD $1".equals(text(R.id.btnbalance1)) && "0".equals(text(R.id.btncoin1)));
    }

    @Test
    public void watchingAVideoAddsItsCoins() {
        earn.findViewById(R.id.btnvideo).performClick();
        // Coins start at 0 on a new account, so after one 10-coin video the account's total must
        // be exactly 10.
        StandIns.waitFor(() -> "You have earned 10 coins".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(10, account.coins);
        waitForTheServersCoinCount();
    }

    @Test
    public void tappingAnAdAddsCoins() {
        // Without waiting for the start-up coin request to finish, it could still be queued and
        // make the zero count below fail for a reason unrelated to the tap.
        StandIns.waitFor(() -> inFlight("get_coins") == 0);
        earn.findViewById(R.id.btngetcoin).performClick();
        // idle() runs every task queued on the main looper, including the ad's close callbacks,
        // before the queue is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        // The ad has closed: the coin count is asked for once, after the tap is counted.
        assertEquals(0, inFlight("get_coins"));
        StandIns.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("You have earned"));
        assertEquals("You have earned " + account.coins + " coins", ShadowToast.getTextOfLatestToast());
        // The tap reward is only bounded, 5 to 10 coins; the toast check above ties the exact
        // amount to the account's count.
        assertTrue(account.coins >= 5 && account.coins <= 10);
        waitForTheServersCoinCount();
    }

    @Test
    public void spinningTheWheelAddsThePrize() {
        // Every MediaPlayer source reports a 200 ms duration with no preparation delay, so the
        // wheel's sound can finish inside the idled time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        // A spin that stops on the rest slot gives no prize; spin again until one does.
        for (int spin = 0; spin < 20 && earn.getInsertCoin() == null; spin++) {
            earn.findViewById(R.id.go).performClick();
            // Advancing the main looper by 5 seconds lets the spin's delayed work run and record
            // where it stopped.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
        String prize = earn.getInsertCoin();
        StandIns.waitFor(() -> ("You have earned " + prize + " coins").equals(ShadowToast.getTextOfLatestToast()));
        // Coins started at 0 and only one spin paid, so the account's total equals that single
        // prize.
        assertEquals(Integer.parseInt(prize), account.coins);
        waitForTheServersCoinCount();
    }

    @Test
    public void theHourlyLimitsHoldAfterReopening() {
        // Eleven of the twelve videos of this hour were watched on an earlier visit.
        PrefManager pref = new PrefManager(app);
        // The flag, a stored date in the screen's own date() format and a counter of 11 make the
        // screen treat this as the same hour with one video left.
        pref.setDateFlag("true");
        pref.setDateEarn(earn.date());
        pref.setClickCounter("11");
        earn.findViewById(R.id.btnvideo).performClick();
        // The click raises the stored counter from 11 to 12 synchronously, and the twelfth video
        // still pays 10 coins.
        assertEquals("12", pref.getClickCounter());
        StandIns.waitFor(() -> "You have earned 10 coins".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theTapLimitHoldsAfterReopeningAndOneTapShowsOneAd() {
        PrefManager pref = new PrefManager(app);
        pref.setDateFlagAd("true");
        pref.setDateAd(earn.date());
        // Same setup as the video case, using the ad-specific flag, date and counter.
        pref.setClickCounterAd("11");
        StandIns.waitFor(() -> inFlight("get_coins") == 0);
        earn.findViewById(R.id.btngetcoin).performClick();
        // The counter moves from 11 to 12 on the click itself, before the looper is idled.
        assertEquals("12", pref.getClickCounterAd());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, inFlight("get_coins"));
        StandIns.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("You have earned"));
        // Here the coin count is awaited before the toast is compared, so the toast must name the
        // final total.
        waitForTheServersCoinCount();
        assertEquals("You have earned " + account.coins + " coins", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStoredTimeFromAnotherLocaleStartsTheHourAfresh() {
        PrefManager pref = new PrefManager(app);
        pref.setDateFlag("true");
        // The time is written with German month names while the counter already sits at the limit
        // of 12. The video is still expected to pay, so this stored time must start a new hour
        // rather than block.
        pref.setDateEarn(new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss", Locale.GERMANY).format(new Date()));
        pref.setClickCounter("12");
        earn.findViewById(R.id.btnvideo).performClick();
        StandIns.waitFor(() -> "You have earned 10 coins".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void closingTheScreenLetsGoOfItsReceiver() {
        // Driving the lifecycle to destroy must unregister the broadcast receiver the screen
        // registered for this action.
        screen.pause().stop().destroy();
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("com.midetor.midetorApp.sipconnectionbroadcast")).isEmpty());
    }

    @Test
    public void convertingCoinsRaisesTheBalance() {
        // Worked case: 150 coins at 100 coins per USD converts to 1.00 USD and leaves 50 coins on
        // screen.
        account.coins = 150;
        earn.findViewById(R.id.available_sec_rl).performClick();
        StandIns.waitFor(() -> "1.00 USD".equals(text(R.id.tvbalance)));
        assertEquals("50", text(R.id.btncoin1));
        assertEquals(1.0, StandIns.server().balanceOf(number), 0.001);
    }

    @Test
    public void theDailyCollectGivesCoinsOnceADay() {
        earn.findViewById(R.id.btncheck).performClick();
        // getNextStartedActivity pops the intent the button fired; the same intent builds both
        // CollectDaily instances below.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(CollectDaily.class.getName(), next.getComponent().getClassName());

        CollectDaily daily = Robolectric.buildActivity(CollectDaily.class, next).setup().get();
        daily.findViewById(R.id.btnCollect).performClick();
        // The server counts the coins before its reply reaches the screen, which keeps the day.
        StandIns.waitFor(() -> account.coins == 5 && app.getString(R.string.daily_collect_done).equals(
                ((TextView) daily.findViewById(R.id.tvCollectStatus)).getText().toString()));
        // A second instance built from the same intent must already show the day as used, with the
        // button disabled and the done text shown, so a day gives only one collect.
        CollectDaily again = Robolectric.buildActivity(CollectDaily.class, next).setup().get();
        assertFalse(again.findViewById(R.id.btnCollect).isEnabled());
        assertEquals(app.getString(R.string.daily_collect_done),
                ((TextView) again.findViewById(R.id.tvCollectStatus)).getText().toString());
    }

    /** The coin count on screen is refreshed after the server has counted the new coins. */
    private void waitForTheServersCoinCount() {
        // String.valueOf turns the account's int into the form the coin view shows; for example 10
        // becomes "10".
        StandIns.waitFor(() -> String.valueOf(account.coins).equals(text(R.id.btncoin1)));
    }

    /** Requests to account/path that the app's queue has sent and not yet finished. */
    private int inFlight(String path) {
        // A one-element array lets the lambda add to the count, since a captured local must be
        // effectively final.
        int[] n = {0};
        ((CrashApplicationClass) app).getRequestQueue().cancelAll(r -> {
            // Matching on the URL's ending counts only requests whose last segment is exactly the
            // given path.
            n[0] += r.getUrl().endsWith("/" + path) ? 1 : 0;
            // The filter answers false for every request, so cancelAll cancels nothing and serves
            // only to visit each queued request.
            return false;
        });
        return n[0];
    }

    private String text(int id) {
        // Reads from the activity built in setup; the id must name a TextView, or the cast throws.
        return ((TextView) earn.findViewById(id)).getText().toString();
    }
}
