/*
 * Shows whether today's coins have been collected and, on a tap, posts the user's id, token and
 * coin count to the server. Only a reply whose response_code is "200" writes the local coin row,
 * and the button stays off after it. The check compares a yyyy-MM-dd string built once in onCreate
 * with db.getNotifyDate for the signed-up number. Network errors and any other reply turn the
 * button back on through showState(false).
 */
package com.midetor.midetorApp.ui.view.java.option;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.midetor.midetorApp.CrashApplicationClass;
import com.midetor.midetorApp.R;
import com.midetor.midetorApp.api.GlobalClass;
import com.midetor.midetorApp.db.DataBaseHandler;
import com.midetor.midetorApp.helper.PrefManager;
import com.midetor.midetorApp.ui.view.kotlin.model.URLCollection;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Daily collect, opened by EarnFreeCredit's daily button: once a day the user collects DAILY_COINS
 * coins through account/add_coins. The day of the last collection is kept per user in
 * DataBaseHandler's Coins_table (notify_date), so a second collection on the same day is refused.
 */
public class CollectDaily extends AppCompatActivity {
    private static final String TAG = CollectDaily.class.getSimpleName();
    /**
     * Sent in the request as the string "5" and stored in the local coin row as the number 5.
     */
    static final int DAILY_COINS = 5;

    private DataBaseHandler db;
    private PrefManager pref;
    private GlobalClass gc;
    private TextView status;
    private Button collect;
    private String user;
    private String today;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.collect_daily);
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView title = findViewById(R.id.toolbar_text);
        setSupportActionBar(toolbar);
        title.setText(R.string.earn_daily);
        title.setTextColor(getResources().getColor(R.color.recordingandcodec));
        toolbar.setNavigationIcon(R.drawable.backarrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        status = findViewById(R.id.tvCollectStatus);
        collect = findViewById(R.id.btnCollect);
        db = new DataBaseHandler(this);
        pref = new PrefManager(this);
        gc = GlobalClass.getInstance();
        // The signed-up number keys the local collection record, while the request itself uses id
        // and token.
        user = pref.getSignUpCredential().get("number");
        // Locale.US keeps the digits ASCII whatever the device language, so the string compares
        // reliably with the stored one. The value is fixed for the life of this screen, even if it
        // stays open past midnight.
        today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // equals is called on today, so a null stored date, meaning nothing has been collected
        // yet, simply counts as not collected.
        showState(today.equals(db.getNotifyDate(user)));
        collect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collect();
            }
        });
    }

    private void showState(boolean collected) {
        status.setText(collected ? R.string.daily_collect_done : R.string.daily_collect_ready);
        // This button is the only path to collect, so disabling it is what blocks a second
        // collection from this screen.
        collect.setEnabled(!collected);
    }

    private void collect() {
        if (!gc.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.err_network, Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabled before the request so that repeated taps cannot send several add_coins calls
        // while one is pending. showState turns it back on unless the collection succeeded.
        collect.setEnabled(false);
        HashMap<String, String> credential = pref.getSignUpCredential();
        JSONObject params = new JSONObject();
        try {
            params.put("id", credential.get("id"));
            params.put("token", credential.get("token"));
            params.put("coins", String.valueOf(DAILY_COINS));
            params.put("category", "daily");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, URLCollection.obj.INSTANCE.getBASE_URL() + "account/add_coins", params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // optString gives an empty string when response_code is missing, so only
                        // an exact "200" counts as collected.
                        boolean collected = "200".equals(response.optString("response_code"));
                        if (collected) {
                            // Written only after the server accepts, so a failed call leaves the
                            // day open for a retry.
                            db.insertCoinDetail(user, today, DAILY_COINS, today, "1", "1");
                            Toast.makeText(CollectDaily.this, response.optString("success"), Toast.LENGTH_LONG).show();
                        }
                        showState(collected);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only a reply with a body can carry a server message. Timeouts and lost
                // connections have no networkResponse and just re-enable the button.
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    // The body is decoded as UTF-8 and trimMessage takes its error field. A null
                    // result shows nothing.
                    String message = gc.trimMessage(new String(error.networkResponse.data, StandardCharsets.UTF_8), "error");
                    if (message != null) {
                        gc.displayMessage(CollectDaily.this, message);
                    }
                }
                showState(false);
            }
        });
        // Tagged with the class's simple name, so every request this screen queues shares one tag.
        CrashApplicationClass.Companion.getInstance().addToRequestQueue(req, TAG);
    }
}
