/*
 * Builds the contact list from the table named in the default shared preferences and keeps it
 * current. onCreateView wires the search field, loads rows through getdata unless no sync has run
 * yet, registers two receivers and binds the SIP service. getdata runs Background_contacts: its
 * doInBackground fills the shared cursor field, and its onPostExecute turns that cursor into row
 * maps and a new adapter on the main thread. The sync receiver reloads through getdata, while the
 * call receiver stores the number and hands it to placeCall, which needs the bound service.
 * onDestroyView undoes the registrations and the binding.
 */
package com.midetor.midetorApp.ui.view.java;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.midetor.midetorApp.R;
import com.midetor.midetorApp.api.ISipService;
import com.midetor.midetorApp.api.SipProfile;
import com.midetor.midetorApp.db.DatabaseHelper;
import com.midetor.midetorApp.helper.PrefManager;
import com.midetor.midetorApp.ui.view.java.adapter.DataHelper;
import com.midetor.midetorApp.ui.view.java.adapter.FavouriteContactsAdapter;
import com.midetor.midetorApp.ui.view.java.model.OnBackPressListener;
import com.midetor.midetorApp.utils.Log;

import in.myinnos.alphabetsindexfastscrollrecycler.IndexFastScrollRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Contacts tab of Home_tab: every row of the synced contacts table, searchable by name. A row tap
 * opens the adapter's dialog, whose Call goes out through SipService; the star marks favourites.
 */
public class Contacts extends Fragment implements OnBackPressListener {

    private static final String THIS_FILE = "Contacts";
    /**
     * Keys of each row map built in onPostExecute; the number is stored under "duration", the same
     * key strings ContactsListAdapter reads.
     */
    public static final String CONTACTID = "contactid", CONTACTKEY = "contactname", CONTACTFAV = "contactfav", CONTACTNUMBER = "duration";

    IndexFastScrollRecyclerView contactrecyclerview;
    EditText etContactSearch;
    public TextView no_contacts;
    private ISipService service;
    public DatabaseHelper dbhelp;
    Context ctx;
    PrefManager pref;
    public Cursor cursor;
    public ArrayList<HashMap<String, Object>> myBooks;
    private List<String> mDataArray;
    private FavouriteContactsAdapter cadapter;
    private Background_contacts mBackground_contacts;
    public String service_start = "";
    public String callnumber = "";
    /**
     * True while a call may be placed; placeCall clears it before calling out and only onResume
     * sets it again, so later call broadcasts are ignored until the fragment resumes.
     */
    boolean isCallPlaced = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.contacts_tab, container, false);

        ctx = getActivity();
        pref = new PrefManager(ctx);
        dbhelp = new DatabaseHelper(ctx);
        myBooks = new ArrayList<HashMap<String, Object>>();
        // Index letters handed to the adapter on every load.
        mDataArray = DataHelper.getAlphabetData();

        contactrecyclerview = (IndexFastScrollRecyclerView) v.findViewById(R.id.fast_scroller_recyclercontacts);
        no_contacts = (TextView) v.findViewById(R.id.tv_no_contacts);
        etContactSearch = (EditText) v.findViewById(R.id.etContactSearch);

        contactrecyclerview.setLayoutManager(new LinearLayoutManager(getActivity()));
        contactrecyclerview.setIndexTextSize(12);
        contactrecyclerview.setIndexBarColor("#FFFFFF");
        contactrecyclerview.setIndexBarCornerRadius(0);
        contactrecyclerview.setIndexBarTransparentValue((float) 0.4);
        contactrecyclerview.setIndexbarMargin(0);
        contactrecyclerview.setIndexbarWidth(30);
        contactrecyclerview.setPreviewPadding(0);
        contactrecyclerview.setIndexBarTextColor("#5AA7CB");
        contactrecyclerview.setIndexBarVisibility(true);

        etContactSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing before the first load finishes does nothing here, because cadapter is
                // still null; onPostExecute reapplies the field's text once the adapter exists.
                if (cadapter != null) {
                    cadapter.getFilter().filter(s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Until the first sync has run the table is empty; the sync broadcast loads it later.
        service_start = PreferenceManager.getDefaultSharedPreferences(ctx).getString("check service start or not", "0");
        // An unset preference reads as "0", so before any sync only the toast shows and the list
        // stays empty until a sync broadcast arrives.
        if (service_start.equals("0")) {
            Toast.makeText(ctx, getResources().getString(R.string.synchronize_contacts), Toast.LENGTH_SHORT).show();
        } else {
            getdata();
        }

        // Both receivers are registered on the activity each time the view is created, so
        // onDestroyView must unregister them to keep the pairs balanced.
        getActivity().registerReceiver(mMessageReceiver, new IntentFilter("com.midetor.midetorApp.contact.sync"));
        // Only senders holding the app's signature permission may ask for a call.
        getActivity().registerReceiver(mMakeCallReceiver, new IntentFilter("com.midetor.midetorApp.phone.favourite.make_call"),
                "com.midetor.midetorApp.android.permission.CONFIGURE_SIP", null);

        // Prepare to bind sip service, restricted to this package
        Intent serviceIntent = new Intent("com.midetor.midetorApp.service.SipService");
        serviceIntent.setPackage(getActivity().getPackageName());
        // Binding completes asynchronously; service stays null until onServiceConnected, and until
        // then placeCall does nothing.
        getActivity().bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables call placement and clears the shared calling flag, both of which
        // mMakeCallReceiver checks before placing a call.
        isCallPlaced = true;
        pref.set_calling_flag(false);
    }

    @Override
    public void onDestroyView() {
        // All three undo onCreateView's registrations in one try, so an exception from one skips
        // the steps after it and is only printed.
        try {
            getActivity().unregisterReceiver(mMessageReceiver);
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

    public void getdata() {
        // mBackground_contacts is non-null while a load runs and is reset in onPostExecute's
        // finally, so a sync broadcast arriving mid-load is dropped rather than queued.
        if (mBackground_contacts == null) {
            mBackground_contacts = new Background_contacts();
            mBackground_contacts.execute();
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
        if (service != null) {
            // Reads every SIP account and uses only the first row; with no account, no call is
            // made and the cursor is still closed below.
            Cursor c = getActivity().getContentResolver().query(SipProfile.ACCOUNT_URI, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                SipProfile acc = new SipProfile(c);
                long accountToUse = acc.id;
                Log.d("acc Id" + accountToUse, "  Number " + callnumber);
                // Cleared before the remote call, so even a RemoteException leaves further calls
                // blocked until onResume.
                isCallPlaced = false;
                try {
                    // The account id is a long narrowed to int for the service call; null passes
                    // no extra options.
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

    /**
     * Loads every contact of the synced table, sorted by name.
     */
    public class Background_contacts extends AsyncTask<Void, Integer, Void> {

        protected Void doInBackground(Void... params) {
            // The default "allcontact" means no synced table is known yet; cursor then stays null,
            // since every finished load resets it, and onPostExecute shows the empty view.
            String dynamic_table = PreferenceManager.getDefaultSharedPreferences(ctx).getString("dynamic table name", "allcontact");
            if (dynamic_table != null && !dynamic_table.equals("allcontact")) {
                // Column order matters: onPostExecute reads indexes 0 to 4 as id, name, number,
                // favourite and image.
                cursor = dbhelp.fetchcalllog("select contact_id,contact_name,contact_num, fav,contactImage from '" + dynamic_table + "' order by UPPER(contact_name)");
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            try {
                myBooks = new ArrayList<HashMap<String, Object>>();
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        HashMap<String, Object> hm = new HashMap<String, Object>();
                        hm.put(CONTACTID, cursor.getString(0));
                        hm.put(CONTACTKEY, cursor.getString(1));
                        // Every non-digit is stripped, so "+1 (555) 010-2000" is stored as
                        // "15550102000".
                        hm.put(CONTACTNUMBER, cursor.getString(2).replaceAll("\\D", ""));
                        hm.put(CONTACTFAV, cursor.getString(3));
                        hm.put("contactImage", cursor.getString(4));
                        myBooks.add(hm);
                    }
                    cursor.close();
                    cursor = null;
                }
                // The empty-state text and the list are shown as opposites, based on how many rows
                // were read.
                no_contacts.setVisibility(myBooks.isEmpty() ? View.VISIBLE : View.GONE);
                contactrecyclerview.setVisibility(myBooks.isEmpty() ? View.GONE : View.VISIBLE);

                cadapter = new FavouriteContactsAdapter(myBooks, getActivity(), "ALL_CONTACT", mDataArray);
                contactrecyclerview.setAdapter(cadapter);
                // Reapplies search text that was typed before or during the load, because the new
                // adapter starts unfiltered.
                if (etContactSearch.getText().length() > 0) {
                    cadapter.getFilter().filter(etContactSearch.getText());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Cleared even when building the rows throws, so the next getdata can start a new
                // load.
                mBackground_contacts = null;
            }
            super.onPostExecute(result);
        }
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra("status");
            // Only these three statuses trigger a reload; any other status, or none, is ignored.
            if ("Add".equals(status) || "Edit".equals(status) || "Service_Finish".equals(status)) {
                getdata();
            }
        }
    };

    // Receiver for the Call button of the adapter's row dialog
    private BroadcastReceiver mMakeCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("call".equals(intent.getStringExtra("action"))) {
                // The number is stored even when the call is then blocked, so placeCall always
                // dials the most recently requested number.
                callnumber = intent.getStringExtra("number");
                if (isCallPlaced && !pref.get_calling_flag()) {
                    placeCall();
                }
            }
        }
    };
}
