/*
 * Shows a plan not yet owned in the shared plan_detail layout, hiding the used-seconds, expiry and
 * usage parts, and loads its add-ons from the plans path with action add_ons. The extras are
 * copied into fields because Buy needs them again after the request returns. Buy posts action
 * purchase with the plan's id. Only a successful reply saves the fields and replaces the content
 * of plan_detail_container with PlanDetailAfterpayment. Back presses go first to that fragment
 * when it handles them.
 */
package com.midetor.midetorApp.ui.view.java.menucontent.planmodule.plan_fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.midetor.midetorApp.R;
import com.midetor.midetorApp.helper.PrefManager;
import com.midetor.midetorApp.ui.view.java.adapter.AddOnListAdapter;
import com.midetor.midetorApp.ui.view.java.menucontent.planmodule.PlanDetailAfterpayment;
import com.midetor.midetorApp.ui.view.java.menucontent.planmodule.PlanListing_new;
import com.midetor.midetorApp.ui.view.java.model.AddOnListModel;
import com.midetor.midetorApp.ui.view.java.model.OnBackPressListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A plan not yet bought (started by PlanListAdapter with the plan's extras): its details and
 * add-ons, and Buy, which pays the plan from the balance (plans action purchase). Once bought, the
 * plan data is saved with set_plan_data and PlanDetailAfterpayment shows it.
 */
public class DetailFrag extends AppCompatActivity implements View.OnClickListener {

    Context ctx;
    PrefManager pref;
    String id, image_path, name, country_code, description, price, included_sec, recurring_cycle, expDate;
    List<AddOnListModel> addOnList = new ArrayList<>();
    AddOnListAdapter addOnListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plan_detail);
        ctx = this;
        pref = new PrefManager(ctx);

        Bundle extras = getIntent().getExtras();
        // The activity must be started with extras; getExtras returns null otherwise and this line
        // fails. expDate is read though nothing here shows it, only so it can be passed on at
        // purchase.
        id = extras.getString("id");
        image_path = extras.getString("image_path");
        name = extras.getString("name");
        country_code = extras.getString("country_code");
        description = extras.getString("description");
        price = extras.getString("price");
        included_sec = extras.getString("included_sec");
        recurring_cycle = extras.getString("recurring_cycle");
        expDate = extras.getString("expDate");

        ((TextView) findViewById(R.id.plan_name)).setText(name);
        ((TextView) findViewById(R.id.plan_description)).setText(description);
        ((TextView) findViewById(R.id.plan_price)).setText(price);
        ((TextView) findViewById(R.id.plan_included_sec)).setText(included_sec);
        ((TextView) findViewById(R.id.plan_recurring)).setText(recurring_cycle);
        // These rows only make sense for an owned plan, so they are hidden on the purchase screen.
        findViewById(R.id.plan_used_sec_row).setVisibility(View.GONE);
        findViewById(R.id.plan_expiry_row).setVisibility(View.GONE);
        findViewById(R.id.plan_usage_title).setVisibility(View.GONE);
        findViewById(R.id.plan_usage_list).setVisibility(View.GONE);
        Glide.with(ctx).load(image_path).crossFade().diskCacheStrategy(DiskCacheStrategy.ALL).thumbnail(0.5f)
                .into((ImageView) findViewById(R.id.plan_flag));

        Button buy = (Button) findViewById(R.id.plan_buy);
        buy.setOnClickListener(this);

        // The add-on list starts empty and the reply appends to it, so the rows appear once the
        // adapter is notified.
        addOnListAdapter = new AddOnListAdapter(ctx, R.layout.list_add_on_row, addOnList);
        ((ListView) findViewById(R.id.plan_add_on_list)).setAdapter(addOnListAdapter);
        JSONObject params = PlanListing_new.params(ctx, "add_ons");
        try {
            params.put("plan_id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PlanListing_new.post(ctx, "plans", params, new Response.Listener<JSONObject>() {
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
    }

    @Override
    public void onClick(View v) {
        // Each tap sends its own purchase request. The plan id is the only plan-specific field;
        // the rest comes from the shared params.
        JSONObject params = PlanListing_new.params(ctx, "purchase");
        try {
            params.put("plan_id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PlanListing_new.post(ctx, "plans", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Runs only in the success listener, so a failed purchase shows the error text and
                // leaves this screen as it is. The plan fields are saved before the fragment
                // replace is committed.
                pref.set_plan_data(country_code, description, image_path, name, included_sec, price, recurring_cycle, expDate);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.plan_detail_container, new PlanDetailAfterpayment()).commit();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Asks the fragment in the container first; if it implements OnBackPressListener and
        // returns true, the press is consumed. With no fragment there, findFragmentById returns
        // null, the check fails and the activity handles back as usual.
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.plan_detail_container);
        if (shown instanceof OnBackPressListener && ((OnBackPressListener) shown).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
