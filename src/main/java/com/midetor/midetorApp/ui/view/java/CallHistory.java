/*
 * Shows the account's call records and loads them in pages: onResume clears the list and asks for
 * offset 0, and onLoadMore asks for the next page after a full one. getCallHistory posts to the
 * "object" endpoint, and its callbacks append rows or show an empty-state text. Rows and
 * CallHistoryDetail send a make_call broadcast, and the receiver places the call with the first
 * SIP account through the bound SipService. isCallPlaced and the calling flag from PrefManager
 * allow one call per resume.
 */
package com.midetor.midetorApp.ui.view.java;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.midetor.midetorApp.CrashApplicationClass;
import com.midetor.midetorApp.R;
import com.midetor.midetorApp.api.GlobalClass;
import com.midetor.midetorApp.api.ISipService;
import com.midetor.midetorApp.api.SipProfile;
import com.midetor.midetorApp.helper.PrefManager;
import com.midetor.midetorApp.ui.view.java.adapter.HistoryAdapter;
import com.midetor.midetorApp.ui.view.java.model.Historymodel;
import com.midetor.midetorApp.ui.view.java.model.OnBackPressListener;
import com.midetor.midetorApp.ui.view.java.model.OnLoadMoreListener;
import com.midetor.midetorApp.ui.view.kotlin.model.URLCollection;
import com.midetor.midetorApp.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Call-history tab of Home_tab: the account's call records (object "cdrs"), newest first, fetched
 * a page of count rows at a time as the list scrolls. A row tap calls the number back through
 * SipService; the detail icon opens CallHistoryDetail.
 */
public class CallHistory extends Fragment implements OnBackPressListener {

    public static final String TAG = "CallHistory";
    private static final String THIS_FILE = "CallHistory";

    RecyclerView historyrecyclerview;
    TextView no_history;
    private List<Historymodel> historymodellist;
    private HistoryAdapter hadapter;
    private ISipService service;
    Context ctx;
    PrefManager pref;
    GlobalClass gc;
    /**
     * Page size, used both as the request's row limit and in the test for whether another page may
     * exist.
     */
    int count = 10;
    public String callnumber = "";
    /**
     * Cleared once a call is placed and set again in onResume, so only the first make_call
     * broadcast after a resume places a call.
     */
    boolean isCallPlaced = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.call_history, container, false);

        ctx = getActivity();
        pref = new PrefManager(ctx);
        gc = GlobalClass.getInstance();

        historyrecyclerview = (RecyclerView) v.findViewById(R.id.history_recycler);
        no_history = (TextView) v.findViewById(R.id.tv_no_history);
        historyrecyclerview.setLayoutManager(new LinearLayoutManager(ctx));
        historymodellist = new ArrayList<Historymodel>();
        // Names come from the synced contacts once a sync has run.
        boolean contacts_flag = PreferenceManager.getDefaultSharedPreferences(ctx).getString("check service start or not", "0").equals("1");
        hadapter = new HistoryAdapter(historyrecyclerview, historymodellist, ctx, contacts_flag);
        historyrecyclerview.setAdapter(hadapter);
        hadapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // A full last page means there may be more; a short one was the end.
                if (historymodellist.size() > 0 && historymodellist.size() % count == 0) {
                    historyrecyclerview.post(new Runnable() {
                        @Override
                        public void run() {
                            // A null row acts as the loading placeholder; removeLoadingRow takes
                            // it out when the reply arrives.
                            historymodellist.add(null);
                            hadapter.notifyItemInserted(historymodellist.size() - 1);
                            // size - 1 is the number of real rows before the placeholder: with 10
                            // rows the null sits at index 10, so the next page starts at offset
                            // 10.
                            getCallHistory(historymodellist.size() - 1);
                        }
                    });
                }
            }
        });

        // Only senders holding the app's signature permission may ask for a call.
        getActivity().registerReceiver(mMakeCallReceiver, new IntentFilter("com.midetor.midetorApp.phone.history.make_call"),
                "com.midetor.midetorApp.android.permission.CONFIGURE_SIP", null);

        // Prepare to bind sip service, restricted to this package
        Intent serviceIntent = new Intent("com.midetor.midetorApp.service.SipService");
        serviceIntent.setPackage(getActivity().getPackageName());
        getActivity().bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        isCallPlaced = true;
        // Clears the calling flag on resume, which allows the receiver to place a call again.
        pref.set_calling_flag(false);
        // Each resume fetches the history again from the start.
        historymodellist.clear();
        hadapter.notifyDataSetChanged();
        if (gc.isNetworkAvailable(ctx)) {
            // With no network the request is skipped and the error text takes the list's place.
            getCallHistory(0);
        } else {
            showEmpty(getString(R.string.err_network));
        }
    }

    @Override
    public void onDestroyView() {
        try {
            getActivity().unregisterReceiver(mMakeCallReceiver);
            getActivity().unbindService(connection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    private void showEmpty(String text) {
        no_history.setText(text);
        no_history.setVisibility(View.VISIBLE);
        historyrecyclerview.setVisibility(View.GONE);
    }

    /**
     * Asks for count call records starting at offset; the reply rows are its JSONObject values,
     * or {"success": "No Record Found"} when there are none.
     */
    public void getCallHistory(final int offset) {
        HashMap<String, String> credential = pref.getSignUpCredential();
        HashMap<String, ArrayList<String>> where = new HashMap<String, ArrayList<String>>();
        ArrayList<String> accountid = new ArrayList<String>();
        // Gson serialises this as {"accountid":["=","<id>"]}, which restricts the records to the
        // signed-in account.
        accountid.add("=");
        accountid.add(String.valueOf(credential.get("id")));
        where.put("accountid", accountid);
        JSONObject params = new JSONObject();
        try {
            params.put("id", credential.get("id"));
            params.put("token", credential.get("token"));
            params.put("object", "cdrs");
            params.put("object_params", "callstart,callednum,calltype,billseconds,notes,disposition,callerid");
            // Formatted as "offset,count"; the second page, for example, sends "10,10".
            params.put("object_limit_params", offset + "," + count);
            params.put("object_orderby_params", "callstart DESC");
            params.put("object_where_params", new Gson().toJson(where));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, URLCollection.obj.INSTANCE.getBASE_URL() + "object", params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The placeholder must go before rows are appended, or it would stay in
                        // the middle of the list.
                        removeLoadingRow();
                        // A "success" key means there are no rows. The text replaces the list only
                        // when nothing is shown yet, so earlier pages stay visible when a later
                        // page comes back empty.
                        if (response.has("success")) {
                            if (historymodellist.isEmpty()) {
                                showEmpty(response.optString("success"));
                            }
                            return;
                        }
                        // Every value that is a JSONObject is read as one record; any other value
                        // in the reply is skipped.
                        Iterator<String> iter = response.keys();
                        while (iter.hasNext()) {
                            Object row = response.opt(iter.next());
                            if (row instanceof JSONObject) {
                                JSONObject r = (JSONObject) row;
                                historymodellist.add(new Historymodel(r.optString("callstart"), r.optString("callednum"),
                                        r.optString("calltype"), r.optString("billseconds"), r.optString("notes"),
                                        r.optString("disposition"), r.optString("callerid")));
                            }
                        }
                        no_history.setVisibility(View.GONE);
                        historyrecyclerview.setVisibility(View.VISIBLE);
                        hadapter.notifyDataSetChanged();
                        hadapter.setLoaded();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                removeLoadingRow();
                String message = null;
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    // The error body is decoded as UTF-8 and passed to trimMessage with the key
                    // "error".
                    message = gc.trimMessage(new String(error.networkResponse.data, StandardCharsets.UTF_8), "error");
                }
                // On the first page the error replaces the list; after that the rows stay and the
                // message is shown separately.
                if (historymodellist.isEmpty()) {
                    showEmpty(message != null ? message : ctx.getString(R.string.err_network));
                } else {
                    gc.displayMessage(ctx, message);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", URLCollection.obj.CONTENT_TYPE);
                headers.put("x-auth-token", URLCollection.obj.XAUTH_TOKEN);
                return headers;
            }
        };
        CrashApplicationClass.Companion.getInstance().addToRequestQueue(jsonObjReq, TAG);
    }

    private void removeLoadingRow() {
        int last = historymodellist.size() - 1;
        // Only a null at the tail is removed, so this does nothing when no page load is in
        // progress.
        if (last >= 0 && historymodellist.get(last) == null) {
            historymodellist.remove(last);
            hadapter.notifyItemRemoved(last);
        }
    }

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder aService) {
            service = ISipService.Stub.asInterface(aService);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };

    /**
     * Calls the number with the first SIP account, as FavouriteContacts does.
     */
    public void placeCall() {
        // Nothing happens if the service is not bound yet.
        if (service != null) {
            Cursor c = getActivity().getContentResolver().query(SipProfile.ACCOUNT_URI, null, null, null, null);
            // The first row of the accounts table is taken as the account to call from.
            if (c != null && c.moveToFirst()) {
                SipProfile acc = new SipProfile(c);
                long accountToUse = acc.id;
                Log.d("acc Id" + accountToUse, "  Number " + callnumber);
                // Set before the call is made, so any later broadcast is ignored until onResume,
                // even if makeCallWithOptions fails.
                isCallPlaced = false;
                try {
                    service.makeCallWithOptions(callnumber, (int) accountToUse, null);
                } catch (RemoteException e) {
                    Log.e(THIS_FILE, "Service can't be called to make the call");
                }
            }
            if (c != null) {
                c.close();
            }
        }
    }

    // Receiver for a row tap here and the call button of CallHistoryDetail
    private BroadcastReceiver mMakeCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            callnumber = intent.getStringExtra("number");
            // The number is stored first either way, but a call is placed only if none has been
            // placed since the last resume and the calling flag is not set.
            if (isCallPlaced && !pref.get_calling_flag()) {
                placeCall();
            }
        }
    };
}
