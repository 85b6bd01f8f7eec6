/*
 * Robolectric tests of the payment pages: voucher refill, paged payment history, the call-rate
 * list and its country search, the time shown for a payment, and the PaymentMain fragment's
 * buttons and recharge list. Setup logs in a new account and keeps its token, which
 * theHistoryPagesOnScroll uses to post coin refills straight to the server. host attaches a
 * fragment to a plain AppCompatActivity. rowOf builds a RecyclerView row without any layout pass.
 * Assertions read view text, toasts, alert dialogs and StandIns.server().balanceOf.
 */
package com.midetor.midetorApp.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.midetor.midetorApp.R;
import com.midetor.midetorApp.StandIns;
import com.midetor.midetorApp.api.GlobalClass;
import com.midetor.midetorApp.helper.PrefManager;
import com.midetor.midetorApp.ui.view.java.model.RateList;
import com.midetor.midetorApp.ui.view.kotlin.model.PaymentHistoryGetSet;
import com.midetor.midetorApp.ui.view.kotlin.payment.CallRate_List;
import com.midetor.midetorApp.ui.view.kotlin.payment.EarnFreeCredit;
import com.midetor.midetorApp.ui.view.kotlin.payment.PaymentHistory;
import com.midetor.midetorApp.ui.view.kotlin.payment.PaymentMain;
import com.midetor.midetorApp.ui.view.kotlin.payment.RefillRecharge;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.server.StandInServer;

/** Payment tab: its page, voucher refill, payment history, call rates; logged in against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PaymentPagesTest {
    private Application app;
    private String number;
    private StandInServer.Account account;
    private String token;

    @Before
    public void logIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        account = StandIns.newAccount("pass1234");
        number = account.number;
        // The token from the login reply is kept for requests the tests post themselves rather
        // than through a screen.
        token = StandIns.logIn(account).getString("token");
    }

    @Test
    public void aVoucherRaisesTheBalanceOnceAndShowsInTheHistory() {
        RefillRecharge refill = Robolectric.buildActivity(RefillRecharge.class).setup().get();
        EditText voucher = refill.findViewById(R.id.voucher_no);
        voucher.setText("33334444");
        refill.findViewById(R.id.btnRecharge).performClick();
        // The screen clears the voucher field after a successful refill, so an empty field is the
        // signal that the answer has arrived; the balance then reads 10.0.
        StandIns.waitFor(() -> voucher.getText().length() == 0);
        assertEquals(10.0, StandIns.server().balanceOf(number), 0.001);

        // Reusing the same voucher must be refused as used, and an unknown number as invalid;
        // neither may move the 10.0 balance.
        voucher.setText("33334444");
        refill.findViewById(R.id.btnRecharge).performClick();
        StandIns.waitFor(() -> "This voucher has already been used".equals(ShadowToast.getTextOfLatestToast()));
        voucher.setText("12340000");
        refill.findViewById(R.id.btnRecharge).performClick();
        StandIns.waitFor(() -> "Invalid voucher number".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(10.0, StandIns.server().balanceOf(number), 0.001);

        PaymentHistory history = Robolectric.buildActivity(PaymentHistory.class).setup().get();
        RecyclerView list = history.findViewById(R.id.listpayment);
        // Only one history row is expected, because the two refused attempts add no entry.
        StandIns.waitFor(() -> list.getAdapter().getItemCount() == 1);
        View row = rowOf(list, 0);
        assertEquals("Refill by voucher 33334444", text(row, R.id.paymentdesc));
        assertEquals("10.00 USD", text(row, R.id.paymentamount));
        assertEquals("Voucher", text(row, R.id.paymenttype));
    }

    @Test
    public void theHistoryPagesOnScroll() throws Exception {
        for (int i = 0; i < 12; i++) {
            // Coins are reset to 100 before each post, so every call converts exactly 100 coins
            // and each of the 12 calls adds one history entry.
            account.coins = 100;
            StandIns.post("account/refill_from_coins", new JSONObject().put("id", account.id).put("token", token));
        }
        PaymentHistory history = Robolectric.buildActivity(PaymentHistory.class).setup().get();
        RecyclerView list = history.findViewById(R.id.listpayment);
        // The first page shows 10 of the 12 entries.
        StandIns.waitFor(() -> list.getAdapter().getItemCount() == 10);
        // Scrolling far past the end asks for the next page. After 3 idled seconds the remaining 2
        // entries must arrive, making 12.
        list.scrollBy(0, 10000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        StandIns.waitFor(() -> list.getAdapter().getItemCount() == 12);
    }

    @Test
    public void callRatesListAndFilterByCountry() {
        ActivityController<CallRate_List> screen = Robolectric.buildActivity(CallRate_List.class).setup();
        CallRate_List rates = screen.get();
        ListView list = rates.findViewById(R.id.callratelist);
        // The adapter is null until the rates answer, which is why the null check comes before the
        // count of 4.
        StandIns.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);

        EditText search = rates.findViewById(R.id.etAllContSearch);
        // The lowercase "ind" must still match "India", leaving exactly one row, so the search
        // does not depend on letter case.
        search.setText("ind");
        StandIns.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("India", ((RateList) list.getAdapter().getItem(0)).getCountryname());

        search.setText("atlantis");
        // A search with no match empties the adapter and shows the separate empty TextView with
        // its message.
        TextView empty = rates.findViewById(R.id.empty);
        StandIns.waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("No Record(s) Found.", empty.getText().toString());

        // Only spaces: the search icon stays on the left, and a tap on the field's right end clears nothing.
        search.setText("   ");
        // Builds an ACTION_UP event whose down and event times are both now, at one pixel inside
        // the field's right edge and 1 pixel from the top, with no meta state.
        long now = SystemClock.uptimeMillis();
        search.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, search.getRight() - 1, 1, 0));
        assertEquals("   ", search.getText().toString());
        screen.pause().stop().destroy();
        // Destroying the screen must also unregister the receiver it holds for the no-record
        // broadcast.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("com.midetor.midetorApp.callRate.no_record_found")).isEmpty());
    }

    @Test
    public void aPaymentAtNoonShowsAnAfternoonTime() {
        PaymentHistory history = Robolectric.buildActivity(PaymentHistory.class).setup().get();
        // The row is added straight to the activity's list without a request. A 12:30 time on the
        // 24-hour clock must read 12:30 PM, not AM.
        history.getPaymentamountList().add(new PaymentHistoryGetSet("Refill", "2026-01-05 12:30:00", "10.00 USD", "Voucher"));
        assertEquals("12:30 PM", text(rowOf(history.findViewById(R.id.listpayment), 0), R.id.paymenttime));
    }

    @Test
    public void thePaymentPageOpensItsScreens() {
        PaymentMain page = host(new PaymentMain());
        // buttons and screens are parallel arrays: a click on buttons[i] must start screens[i].
        // Each pass pops one started intent, so the order matters.
        int[] buttons = {R.id.btnRefillVoucher, R.id.btnPaymentHistory, R.id.btnCallRates, R.id.btnEarnFreeCredit};
        Class<?>[] screens = {RefillRecharge.class, PaymentHistory.class, CallRate_List.class, EarnFreeCredit.class};
        for (int i = 0; i < buttons.length; i++) {
            page.getView().findViewById(buttons[i]).performClick();
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void theRechargeAmountsShowAndAPaymentEndsUnpaid() {
        PaymentMain page = host(new PaymentMain());
        ListView list = page.getView().findViewById(R.id.rechargeList);
        // The recharge list stays empty until amounts are stored and the paypal_status broadcast
        // announces them.
        assertEquals(0, list.getAdapter().getCount());

        // What MainActivity's bgclass paypal reply stores, then announces.
        new PrefManager(app).setBaseCurrency("USD");
        // Three amounts arrive as a JSON array string. Row 1 holds "10" and is shown as the base
        // currency, a space and the amount: "USD 10".
        GlobalClass.getInstance().setRechargeAmount(app, "[\"5\",\"10\",\"20\"]");
        app.sendBroadcast(new Intent("com.midetor.midetorApp.paypal_status"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("USD 10", text(row, R.id.rupee));

        // Clicking an amount starts a payment that does not complete in this test. An alert
        // carrying payment_not_completed appears and the balance stays at 0.
        list.performItemClick(row, 1, 1);
        assertEquals(app.getString(R.string.payment_not_completed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0.0, StandIns.server().balanceOf(number), 0.001);
    }

    /**
     * commitNow attaches the fragment synchronously, so getView() is usable as soon as this
     * returns.
     */
    private static PaymentMain host(PaymentMain page) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        return page;
    }

    private static View rowOf(RecyclerView list, int position) {
        // Creating and binding a holder directly from the adapter gives the row's views with their
        // text set, without measuring or laying out the RecyclerView.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(position));
        list.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
