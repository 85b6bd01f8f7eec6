/*
 * Robolectric tests of the plan listing fragment and its number (DID) tab. They cover filtering
 * plans through the filter sheet, paying for a plan from the balance, opening a bought plan, and
 * buying and editing a number. Setup logs in a new account, keeps its token and stores plan type
 * "2" in PrefManager. Several tests overwrite that type before hosting PlanListing_new so the list
 * shows other plans; for example, with "1" it holds the single bought plan. Activities started by
 * a tap are rebuilt from the intent getNextStartedActivity returns, and balances are checked
 * through StandIns.server().
 */
package com.midetor.midetorApp.plans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.midetor.midetorApp.R;
import com.midetor.midetorApp.StandIns;
import com.midetor.midetorApp.api.GlobalClass;
import com.midetor.midetorApp.helper.PrefManager;
import com.midetor.midetorApp.models.PlanCountryList;
import com.midetor.midetorApp.ui.view.java.menucontent.didmodule.EditDid;
import com.midetor.midetorApp.ui.view.java.menucontent.planmodule.PlanAlreadypurchased;
import com.midetor.midetorApp.ui.view.java.menucontent.planmodule.PlanDetailAfterpayment;
import com.midetor.midetorApp.ui.view.java.menucontent.planmodule.PlanListing_new;
import com.midetor.midetorApp.ui.view.java.menucontent.planmodule.plan_fragments.DetailFrag;
import com.midetor.midetorApp.ui.view.java.model.PlanListModel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import standin.server.StandInServer;

/** Plans and DIDs, logged in against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PlansTest {
    private Application app;
    private String number;
    private StandInServer.Account account;
    private String token;

    @Before
    public void logIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        account = StandIns.newAccount("pass1234");
        number = account.number;
        // The token is kept so a test can read the purchased numbers back through the did endpoint
        // itself.
        token = StandIns.logIn(account).getString("token");
        PrefManager pref = new PrefManager(app);
        // What MainActivity's drawer item stores before opening the plans page.
        pref.set_selected_plan_type("2");
    }

    @Test
    public void plansListAndFilterByCountry() {
        // The plan countries Login stores from plans action country_list.
        GlobalClass.getInstance().setPlanCountryList(app, new ArrayList<>(Arrays.asList(
                new PlanCountryList("India", "91", "3"))));
        PlanListing_new page = host();
        ListView list = page.getView().findViewById(R.id.plan_list);
        // Before any filter is chosen, the stored type "2" lists three plans.
        StandIns.waitFor(() -> list.getAdapter().getCount() == 3);

        // The menu handler is called directly with the filter item; idling lets the sheet dialog
        // appear before it is read.
        page.onOptionsItemSelected(new RoboMenuItem(R.id.plan));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Choosing by country and pressing done narrows the list to one plan and stores type "3"
        // in PrefManager.
        sheet.findViewById(R.id.by_country).performClick();
        sheet.findViewById(R.id.done).performClick();
        StandIns.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("India 300", ((PlanListModel) list.getAdapter().getItem(0)).getName());
        assertEquals("3", new PrefManager(app).get_selected_plan_type());
    }

    @Test
    public void theFilterSheetKeepsTheStoredFilterAndLetsGoOfItsReceiver() {
        new PrefManager(app).set_selected_plan_type("1");
        PlanListing_new page = host();
        // The sheet is opened and closed twice. Pressing done without a choice must keep the
        // stored "1" each time.
        for (int i = 0; i < 2; i++) {
            page.onOptionsItemSelected(new RoboMenuItem(R.id.plan));
            shadowOf(Looper.getMainLooper()).idle();
            ShadowDialog.getLatestDialog().findViewById(R.id.done).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("1", new PrefManager(app).get_selected_plan_type());
        }
        // After both closes, no receiver for the sheet's broadcast action may remain registered.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("com.midetor.midetorApp.dialog.plan_type")).isEmpty());
    }

    @Test
    public void aPlanIsPaidFromTheBalanceThenShowsAsPurchased() {
        // With a balance of 5 the first plan cannot be paid for. The refusal must attach no detail
        // fragment and leave the balance at 5.
        account.balance = 5;
        PlanListing_new page = host();
        ListView list = page.getView().findViewById(R.id.plan_list);
        StandIns.waitFor(() -> list.getAdapter().getCount() == 3);
        list.getAdapter().getView(0, null, list).findViewById(R.id.planRowll).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(DetailFrag.class.getName(), open.getComponent().getClassName());

        DetailFrag detail = Robolectric.buildActivity(DetailFrag.class, open).setup().get();
        detail.findViewById(R.id.plan_buy).performClick();
        StandIns.waitFor(() -> "Insufficient balance".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(detail.getSupportFragmentManager().findFragmentById(R.id.plan_detail_container));
        assertEquals(5.0, StandIns.server().balanceOf(number), 0.001);

        // At 15 the purchase goes through: the detail fragment appears with the plan's values, and
        // the balance falls by 10 to 5.
        account.balance = 15;
        detail.findViewById(R.id.plan_buy).performClick();
        StandIns.waitFor(() -> detail.findViewById(R.id.available_sec2) != null);
        assertEquals("30000", text(detail, R.id.available_sec2));
        assertEquals("10.00 USD", text(detail, R.id.price));
        assertEquals(5.0, StandIns.server().balanceOf(number), 0.001);
        ((SwitchCompat) detail.findViewById(R.id.switchButton)).performClick();
        detail.findViewById(R.id.ok).performClick();
        assertTrue(detail.isFinishing());
        DetailFrag again = Robolectric.buildActivity(DetailFrag.class, open).setup().get();
        again.getSupportFragmentManager().beginTransaction()
                .replace(R.id.plan_detail_container, new PlanDetailAfterpayment()).commitNow();
        assertTrue(((SwitchCompat) again.findViewById(R.id.switchButton)).isChecked());

        // With type "1" the bought plan is listed with a "Purchase" label, and its row opens
        // PlanAlreadypurchased instead of DetailFrag.
        new PrefManager(app).set_selected_plan_type("1");
        PlanListing_new bought = host();
        ListView boughtList = bought.getView().findViewById(R.id.plan_list);
        StandIns.waitFor(() -> boughtList.getAdapter().getCount() == 1);
        View row = boughtList.getAdapter().getView(0, null, boughtList);
        assertEquals("Purchase", ((TextView) row.findViewById(R.id.package_purchase)).getText().toString());
        row.findViewById(R.id.planRowll).performClick();
        open = shadowOf(app).getNextStartedActivity();
        assertEquals(PlanAlreadypurchased.class.getName(), open.getComponent().getClassName());

        PlanAlreadypurchased owned = Robolectric.buildActivity(PlanAlreadypurchased.class, open).setup().get();
        assertEquals("USA 500", text(owned, R.id.plan_name));
        assertEquals("0", text(owned, R.id.plan_used_sec));
        ListView addOns = owned.findViewById(R.id.plan_add_on_list);
        ListView usage = owned.findViewById(R.id.plan_usage_list);
        // Add-ons and usage come from separate loads, so the test waits for both lists.
        StandIns.waitFor(() -> addOns.getAdapter().getCount() == 1 && usage.getAdapter().getCount() == 1);
        View usageRow = usage.getAdapter().getView(0, null, usage);
        assertEquals("5", ((TextView) usageRow.findViewById(R.id.max_quantity)).getText().toString());
    }

    @Test
    public void aNumberIsBoughtFromTheBalanceAndEdited() throws Exception {
        // Worked case: a balance of 10 less the price of the first available number must leave 6,
        // checked after the purchase.
        account.balance = 10;
        PlanListing_new page = host();
        page.getView().findViewById(R.id.tab_buy_dids).performClick();
        RecyclerView available = page.getView().findViewById(R.id.available_did_list);
        StandIns.waitFor(() -> available.getAdapter().getItemCount() == 3);
        // findViewHolderForAdapterPosition only finds laid-out children, so the list is measured
        // and laid out before it is asked.
        layout(available);
        available.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.aDidPurchaseBtn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button of the confirmation alert is what starts the purchase.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        RecyclerView mine = page.getView().findViewById(R.id.purchased_did_list);
        StandIns.waitFor(() -> mine.getVisibility() == View.VISIBLE && mine.getAdapter().getItemCount() == 1);
        assertEquals(6.0, StandIns.server().balanceOf(number), 0.001);
        layout(mine);
        mine.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layoutpurchase).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(EditDid.class.getName(), open.getComponent().getClassName());
        // Tapped right after a reload's notify: until the next layout the row has no position.
        RecyclerView.ViewHolder row = mine.findViewHolderForAdapterPosition(0);
        // After notifyDataSetChanged the held row has no adapter position until the next layout.
        // Both of its buttons must ignore the tap, so no activity starts.
        mine.getAdapter().notifyDataSetChanged();
        row.itemView.findViewById(R.id.pDidPurchaseBtn).performClick();
        row.itemView.findViewById(R.id.layoutpurchase).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());

        EditDid edit = Robolectric.buildActivity(EditDid.class, open).setup().get();
        ((EditText) edit.findViewById(R.id.etDidExtension)).setText("1001");
        ((Spinner) edit.findViewById(R.id.spDidCallType)).setSelection(1);
        edit.findViewById(R.id.btnDidSave).performClick();
        StandIns.waitFor(edit::isFinishing);
        // The stored number is read back from the did endpoint, where the first entry is keyed
        // "0".
        JSONObject owned = StandIns.post("did", new JSONObject().put("id", account.id).put("token", token)
                .put("action", "purchased_list")).getJSONObject("0");
        assertEquals("1001", owned.getString("extensions"));
        assertEquals("1", owned.getString("call_type"));
    }

    private static PlanListing_new host() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        PlanListing_new page = new PlanListing_new();
        // commitNow attaches the fragment synchronously, so its view and lists exist when this
        // returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        return page;
    }

    private static void layout(RecyclerView list) {
        // An exact 1080 by 1920 size gives the list room to create and bind its visible rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
