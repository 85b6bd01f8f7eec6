/*
 * Holds three tabs in one view: the plan list, the account's numbers and the numbers for sale,
 * with tab recording which one is shown. showTab sets the visibility and starts that tab's load.
 * loadPlans and loadDids post a body built by params, and their listeners refill the backing list
 * from the reply's numbered rows, notify the adapters and show the reply's success text when the
 * list is empty. Two receivers, live for the view's lifetime, reload the plans after a filter
 * change and buy or edit a number. The static params, post and rows are shared with the detail and
 * edit screens.
 */
package com.midetor.midetorApp.ui.view.java.menucontent.planmodule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.midetor.midetorApp.CrashApplicationClass;
import com.midetor.midetorApp.R;
import com.midetor.midetorApp.api.GlobalClass;
import com.midetor.midetorApp.helper.PrefManager;
import com.midetor.midetorApp.models.DIDList;
import com.midetor.midetorApp.models.PlanCountryList;
import com.midetor.midetorApp.ui.view.java.adapter.AvailableDidAdapter;
import com.midetor.midetorApp.ui.view.java.adapter.PlanListAdapter;
import com.midetor.midetorApp.ui.view.java.adapter.PurchaseDidAdapter;
import com.midetor.midetorApp.ui.view.java.menucontent.didmodule.EditDid;
import com.midetor.midetorApp.ui.view.java.model.BottomSheetDialogPlan;
import com.midetor.midetorApp.ui.view.java.model.PlanListModel;
import com.midetor.midetorApp.ui.view.kotlin.model.URLCollection;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Drawer page "Plans": the backend's plans (path "plans", action plan_list) filtered by the type
 * saved in PrefManager ("0" all, "1" purchased, "2" not purchased, "3" by the country chosen in the
 * spinner). The toolbar's plan item opens BottomSheetDialogPlan, whose dialog.data broadcast
 * reloads the list. Two more tabs list the account's numbers (PurchaseDidAdapter) and the numbers
 * for sale (AvailableDidAdapter, path "did").
 */
public class PlanListing_new extends Fragment implements View.OnClickListener {

    /**
     * Tag under which this page's requests are added to the app's request queue.
     */
    public static final String TAG = "PlanListing_new";

    Context ctx;
    PrefManager pref;
    GlobalClass gc;
    ListView plan_list;
    RecyclerView purchased_did_list, available_did_list;
    TextView empty;
    Spinner country_spinner;
    Button tab_plans, tab_my_dids, tab_buy_dids;
    List<PlanListModel> planList = new ArrayList<>();
    List<DIDList> purchasedDids = new ArrayList<>();
    List<DIDList> availableDids = new ArrayList<>();
    List<PlanCountryList> countries = new ArrayList<>();
    PlanListAdapter planAdapter;
    PurchaseDidAdapter purchaseDidAdapter;
    AvailableDidAdapter availableDidAdapter;
    /**
     * Tab currently shown, as the id of its button. It starts on the plans tab and is what
     * onResume reloads.
     */
    int tab = R.id.tab_plans;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so that this fragment's onCreateOptionsMenu and onOptionsItemSelected are called.
        setHasOptionsMenu(true);
        View v = inflater.inflate(R.layout.plan_listing, container, false);
        ctx = getActivity();
        pref = new PrefManager(ctx);
        gc = GlobalClass.getInstance();

        plan_list = (ListView) v.findViewById(R.id.plan_list);
        purchased_did_list = (RecyclerView) v.findViewById(R.id.purchased_did_list);
        available_did_list = (RecyclerView) v.findViewById(R.id.available_did_list);
        empty = (TextView) v.findViewById(R.id.plan_empty);
        country_spinner = (Spinner) v.findViewById(R.id.plan_country_spinner);
        tab_plans = (Button) v.findViewById(R.id.tab_plans);
        tab_my_dids = (Button) v.findViewById(R.id.tab_my_dids);
        tab_buy_dids = (Button) v.findViewById(R.id.tab_buy_dids);
        tab_plans.setOnClickListener(this);
        tab_my_dids.setOnClickListener(this);
        tab_buy_dids.setOnClickListener(this);

        planAdapter = new PlanListAdapter(ctx, R.layout.list_plan_row_listview, planList);
        plan_list.setAdapter(planAdapter);

        purchased_did_list.setLayoutManager(new LinearLayoutManager(ctx));
        purchaseDidAdapter = new PurchaseDidAdapter(purchased_did_list, purchasedDids, ctx);
        purchased_did_list.setAdapter(purchaseDidAdapter);
        available_did_list.setLayoutManager(new LinearLayoutManager(ctx));
        availableDidAdapter = new AvailableDidAdapter(available_did_list, availableDids, ctx);
        available_did_list.setAdapter(availableDidAdapter);

        // Countries of the plans, stored at login from plans action country_list.
        List<String> names = new ArrayList<>();
        // countries and the spinner's names are filled in the same loop, so a spinner position
        // indexes the matching PlanCountryList in loadPlans. Entries with a null code or code "0"
        // are skipped, and a null record leaves both lists empty.
        ArrayList<PlanCountryList> record = gc.getPlanCountryRecord(ctx);
        if (record != null) {
            for (PlanCountryList c : record) {
                if (c.getPlanCountryCode() != null && !c.getPlanCountryCode().equals("0")) {
                    countries.add(c);
                    names.add(c.getPlanCountryValue());
                }
            }
        }
        country_spinner.setAdapter(new ArrayAdapter<>(ctx, android.R.layout.simple_spinner_dropdown_item, names));
        country_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A country change reloads only when the saved filter is "3", the by-country type.
                // For other types the spinner is hidden and its position is unused.
                if ("3".equals(pref.get_selected_plan_type())) {
                    loadPlans();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Both receivers are registered on the activity context here and unregistered in
        // onDestroyView, so they live as long as this view. The did receiver takes two actions:
        // purchase.did for editing an owned number and available.purchase.did for buying one.
        ctx.registerReceiver(filter_receiver, new IntentFilter("com.midetor.midetorApp.dialog.data"));
        IntentFilter did_filter = new IntentFilter("com.midetor.midetorApp.purchase.did");
        did_filter.addAction("com.midetor.midetorApp.available.purchase.did");
        ctx.registerReceiver(did_receiver, did_filter);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on each return, so a plan or number bought or edited on another screen shows.
        showTab(tab);
    }

    @Override
    public void onDestroyView() {
        // Must pair with the registration in onCreateView, because unregistering a receiver that
        // is not registered throws.
        ctx.unregisterReceiver(filter_receiver);
        ctx.unregisterReceiver(did_receiver);
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the activity's items first so the menu is rebuilt from menu_main alone, then
        // hides search and logout on this page.
        menu.clear();
        inflater.inflate(R.menu.menu_main, menu);
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.logout1).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The plan item opens the filter sheet as a child fragment; any other item goes to the
        // default handling.
        if (item.getItemId() == R.id.plan) {
            new BottomSheetDialogPlan().show(getChildFragmentManager(), "plan_filter");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Only the three tab buttons have this listener, so the id is always one of the tab ids.
        showTab(v.getId());
    }

    /**
     * Shows one list for the given tab, hides the empty text until the reply decides it, and
     * reloads that tab. Any id other than the plans tab loads numbers: the my-numbers tab asks for
     * purchased_list and every other id for available_list.
     */
    void showTab(int id) {
        tab = id;
        plan_list.setVisibility(id == R.id.tab_plans ? View.VISIBLE : View.GONE);
        purchased_did_list.setVisibility(id == R.id.tab_my_dids ? View.VISIBLE : View.GONE);
        available_did_list.setVisibility(id == R.id.tab_buy_dids ? View.VISIBLE : View.GONE);
        country_spinner.setVisibility(id == R.id.tab_plans && "3".equals(pref.get_selected_plan_type()) ? View.VISIBLE : View.GONE);
        empty.setVisibility(View.GONE);
        if (id == R.id.tab_plans) {
            loadPlans();
        } else {
            loadDids(id == R.id.tab_my_dids ? "purchased_list" : "available_list");
        }
    }

    /** Saved filter from BottomSheetDialogPlan: reload the plans with it. */
    public BroadcastReceiver filter_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Switches to the plans tab as well as reloading, so a filter saved while a number tab
            // is open still shows the new plans.
            showTab(R.id.tab_plans);
        }
    };

    /**
     * available.purchase.did: a number for sale was confirmed, buy it from the balance;
     * purchase.did: the edit button of an owned number, open EditDid for it.
     */
    public BroadcastReceiver did_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The "number" extra carries the number's id, which is matched against getDidid below
            // and sent as did_id.
            final String did_id = intent.getStringExtra("number");
            if (intent.getAction().equals("com.midetor.midetorApp.available.purchase.did")) {
                availableDidAdapter.notifyDataSetChanged();
                // Buys the number with action purchase on the did path. On success the reply's
                // success text is shown and the my-numbers tab is opened, which reloads the owned
                // list so the new number appears.
                JSONObject params = params("purchase");
                try {
                    params.put("did_id", did_id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                post("did", params, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Toast.makeText(ctx, response.optString("success"), Toast.LENGTH_SHORT).show();
                        showTab(R.id.tab_my_dids);
                    }
                });
            } else {
                // Looks the id up in the last loaded owned list, so the edit screen only opens for
                // a number shown on the my-numbers tab; an id not in the list does nothing. The
                // stored call type goes to EditDid as its spinner position.
                for (DIDList d : purchasedDids) {
                    if (d.getDidid().equals(did_id)) {
                        Intent i = new Intent(ctx, EditDid.class);
                        i.putExtra("extension", d.getExtensions());
                        i.putExtra("DID_ID", d.getDidid());
                        i.putExtra("calltype", d.getCall_type());
                        startActivity(i);
                    }
                }
            }
        }
    };

    void loadPlans() {
        // A missing saved filter is sent as "2", the not-purchased type.
        String type = pref.get_selected_plan_type() == null ? "2" : pref.get_selected_plan_type();
        JSONObject params = params("plan_list");
        try {
            params.put("plan_type", type);
            // The country code is added only for type "3" and when at least one country exists, so
            // an empty country list sends type "3" without a code.
            if (type.equals("3") && !countries.isEmpty()) {
                params.put("country_code", countries.get(country_spinner.getSelectedItemPosition()).getPlanCountryCode());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post("plans", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The list is cleared when the reply arrives, not before the request, so the old
                // plans stay on screen until the new ones arrive.
                planList.clear();
                for (JSONObject r : rows(response)) {
                    planList.add(new PlanListModel(r.optString("plan_id"), r.optString("plan_name"),
                            r.optString("country_code"), r.optString("plan_price"), r.optString("plan_description"),
                            r.optString("plan_release"), r.optString("image_path"), r.optString("purchase"),
                            r.optString("amount_with_tax"), r.optString("included_seconds"), r.optString("used_seconds"),
                            r.optString("expiry_date"), r.optString("flag_type"), r.optString("plan_type"),
                            r.optString("billing_cycle"), r.optString("status")));
                }
                planAdapter.notifyDataSetChanged();
                showEmpty(response, planList.isEmpty());
            }
        });
    }

    /**
     * action chooses both the request and the target list: "purchased_list" fills purchasedDids,
     * and anything else fills availableDids.
     */
    void loadDids(final String action) {
        post("did", params(action), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                List<DIDList> list = action.equals("purchased_list") ? purchasedDids : availableDids;
                list.clear();
                for (JSONObject r : rows(response)) {
                    DIDList d = new DIDList(r.optString("country_id"), r.optString("number"), r.optString("connectcost"),
                            r.optString("monthlycost"), r.optString("cost"), r.optString("setup"), r.optString("id"),
                            r.optString("extensions"));
                    // call_type is not among the constructor's arguments, so it is set afterwards;
                    // EditDid reads it as a spinner position.
                    d.setCall_type(r.optString("call_type"));
                    list.add(d);
                }
                // Both adapters are notified, whichever list was refilled.
                purchaseDidAdapter.notifyDataSetChanged();
                availableDidAdapter.notifyDataSetChanged();
                showEmpty(response, list.isEmpty());
            }
        });
    }

    void showEmpty(JSONObject response, boolean isEmpty) {
        // The reply's success text is always set but only shown when the list is empty, so it
        // serves as the empty-list message. For example, a reply with no row "0" shows it.
        empty.setText(response.optString("success"));
        empty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    /** Rows "0", "1", ... of a list reply. */
    public static List<JSONObject> rows(JSONObject response) {
        List<JSONObject> rows = new ArrayList<>();
        // Stops at the first missing index. A reply with rows "0" and "1" gives two rows; one with
        // rows "0" and "2" gives only row "0"; one without "0" gives an empty list. Other keys,
        // such as success, are ignored.
        for (int i = 0; response.optJSONObject(String.valueOf(i)) != null; i++) {
            rows.add(response.optJSONObject(String.valueOf(i)));
        }
        return rows;
    }

    JSONObject params(String action) {
        return params(ctx, action);
    }

    void post(String path, JSONObject params, Response.Listener<JSONObject> listener) {
        post(ctx, path, params, listener);
    }

    /** Request body of the plan and DID requests: the logged-in user's id and token, and the action. */
    public static JSONObject params(Context ctx, String action) {
        // Reads the stored sign-up credentials on each call, so every request carries the current
        // user's id and token.
        HashMap<String, String> user = new PrefManager(ctx).getSignUpCredential();
        JSONObject params = new JSONObject();
        try {
            params.put("id", user.get("id"));
            params.put("token", user.get("token"));
            params.put("action", action);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    /** POSTs to BASE_URL + path; an error reply's "error" text (or err_network) is shown. */
    public static void post(final Context ctx, String path, JSONObject params, Response.Listener<JSONObject> listener) {
        // The request URL is the shared base URL followed by path, such as plans or did, and the
        // body is params sent as JSON.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, URLCollection.obj.INSTANCE.getBASE_URL() + path, params,
                listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // When the error has a response body, its UTF-8 text goes to trimMessage to pull
                // the "error" entry. With no body, or when that call returns null, the network
                // error string is shown instead.
                String message = null;
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    message = GlobalClass.getInstance().trimMessage(new String(error.networkResponse.data, StandardCharsets.UTF_8), "error");
                }
                GlobalClass.getInstance().displayMessage(ctx, message != null ? message : ctx.getString(R.string.err_network));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Every request carries the shared content type and the app's x-auth-token header,
                // besides the user token in the body.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", URLCollection.obj.CONTENT_TYPE);
                headers.put("x-auth-token", URLCollection.obj.XAUTH_TOKEN);
                return headers;
            }
        };
        // Queued on the application's shared request queue under TAG. The listeners run later, on
        // the main thread, after this method has returned.
        CrashApplicationClass.Companion.getInstance().addToRequestQueue(jsonObjReq, TAG);
    }
}
