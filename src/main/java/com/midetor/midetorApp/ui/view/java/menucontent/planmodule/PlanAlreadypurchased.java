/*
 * Fills the shared plan_detail layout with the fields passed in the starting intent's extras and
 * hides its Buy button. It then sends two independent requests to the plans path, one for add-ons
 * and one for usage, each carrying the plan's id through params. PlanListing_new.rows splits each
 * reply into its numbered rows, which are turned into models and appended to the list that the
 * matching adapter already wraps; notifying that adapter shows them. The replies may arrive in
 * either order, because each touches only its own list and adapter.
 */
package com.midetor.midetorApp.ui.view.java.menucontent.planmodule;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.midetor.midetorApp.R;
import com.midetor.midetorApp.ui.view.java.adapter.AddOnListAdapter;
import com.midetor.midetorApp.ui.view.java.adapter.UsageListAdapter;
import com.midetor.midetorApp.ui.view.java.model.AddOnListModel;
import com.midetor.midetorApp.ui.view.java.model.UsageListModel;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A plan already bought (started by PlanListAdapter with the plan's extras): its details, seconds
 * used, expiry, add-ons (plans action add_ons) and usage (plans action usage).
 */
public class PlanAlreadypurchased extends AppCompatActivity {

    Context ctx;
    String id;
    List<AddOnListModel> addOnList = new ArrayList<>();
    List<UsageListModel> usageList = new ArrayList<>();
    AddOnListAdapter addOnListAdapter;
    UsageListAdapter usageListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plan_detail);
        ctx = this;

        Bundle extras = getIntent().getExtras();
        // The activity must be started with extras; without them getExtras returns null and this
        // line fails. The id is kept for params, which both requests read.
        id = extras.getString("id");
        ((TextView) findViewById(R.id.plan_name)).setText(extras.getString("name"));
        ((TextView) findViewById(R.id.plan_description)).setText(extras.getString("description"));
        ((TextView) findViewById(R.id.plan_price)).setText(extras.getString("price"));
        ((TextView) findViewById(R.id.plan_included_sec)).setText(extras.getString("included_sec"));
        ((TextView) findViewById(R.id.plan_recurring)).setText(extras.getString("recurring_cycle"));
        ((TextView) findViewById(R.id.plan_used_sec)).setText(extras.getString("used_sec"));
        ((TextView) findViewById(R.id.plan_expiry)).setText(extras.getString("expDate"));
        // The layout is shared with the purchase screen, so the Buy button is hidden here, where
        // the plan is already owned.
        findViewById(R.id.plan_buy).setVisibility(View.GONE);
        Glide.with(ctx).load(extras.getString("image_path")).crossFade().diskCacheStrategy(DiskCacheStrategy.ALL)
                .thumbnail(0.5f).into((ImageView) findViewById(R.id.plan_flag));

        addOnListAdapter = new AddOnListAdapter(ctx, R.layout.list_add_on_row, addOnList);
        ((ListView) findViewById(R.id.plan_add_on_list)).setAdapter(addOnListAdapter);
        // Usage rows reuse the add-on row layout.
        usageListAdapter = new UsageListAdapter(ctx, R.layout.list_add_on_row, usageList);
        ((ListView) findViewById(R.id.plan_usage_list)).setAdapter(usageListAdapter);

        // Both lists start empty and are only appended to, so each row shows once per activity
        // instance. The adapters were attached above, so notifying them is enough to show the
        // rows.
        PlanListing_new.post(ctx, "plans", params("add_ons"), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                for (JSONObject r : PlanListing_new.rows(response)) {
                    addOnList.add(new AddOnListModel(r.optString("id"), r.optString("addon_name"),
                            r.optString("addon_display_name"), r.optString("description"), r.optString("creation_date"),
                            r.optString("allow_quantity"), r.optString("max_quantity"), r.optString("unit_price"),
                            r.optString("is_unlimited")));
                }
                addOnListAdapter.notifyDataSetChanged();
            }
        });
        PlanListing_new.post(ctx, "plans", params("usage"), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                for (JSONObject r : PlanListing_new.rows(response)) {
                    usageList.add(new UsageListModel(r.optString("allow_quantity"), r.optString("max_quantity"),
                            r.optString("unit_price"), r.optString("is_unlimited")));
                }
                usageListAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Builds the request body from the shared id, token and action fields and adds this plan's id
     * as plan_id.
     */
    JSONObject params(String action) {
        JSONObject params = PlanListing_new.params(ctx, action);
        try {
            params.put("plan_id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }
}
