/*
 * Lists the conference members and ends their calls on request. onCreate turns the JSON extra into
 * a mutable member list for the adapter and binds the SIP service. hangup, called for a row, needs
 * the binding to be connected: it ends each SIP call whose remote user matches the number, drops
 * the matching rows and closes the screen once none remain. The binding lives from onCreate to
 * onDestroy.
 */
package com.midetor.midetorApp.ui.view.java.conferencecall;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.midetor.midetorApp.R;
import com.midetor.midetorApp.api.ISipService;
import com.midetor.midetorApp.api.SipCallSession;
import com.midetor.midetorApp.api.SipUri;
import com.midetor.midetorApp.ui.view.java.adapter.ManageConferenceCallAdapter;
import com.midetor.midetorApp.utils.Log;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The members of the current conference, opened from the in-call card's conference arrow with the
 * extras callId and contactArray (the members' numbers as a JSON string array). A row's hang-up
 * ends that member's call.
 */
public class ManageConferenceCall extends AppCompatActivity {

    private static final String THIS_FILE = "ManageConferenceCall";

    private ArrayList<String> contactList;
    private ManageConferenceCallAdapter adapter;
    private ISipService service;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ISipService.Stub.asInterface(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manage_conference_call);

        String[] members = new Gson().fromJson(getIntent().getStringExtra("contactArray"), String[].class);
        // Copied into an ArrayList because the list from Arrays.asList cannot shrink, and hangup
        // removes rows.
        contactList = new ArrayList<String>(Arrays.asList(members));
        RecyclerView list = (RecyclerView) findViewById(R.id.conference_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ManageConferenceCallAdapter(contactList, this);
        list.setAdapter(adapter);

        Intent serviceIntent = new Intent("com.midetor.midetorApp.service.SipService");
        serviceIntent.setPackage(getPackageName());
        // Binding is asynchronous, so hangup returns without doing anything until
        // onServiceConnected has set service.
        bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unbindService(connection);
        super.onDestroy();
    }

    /** Ends the call with this member and drops the row; the screen closes after the last one. */
    public void hangup(String number) {
        // When not connected, neither the call nor the row is touched.
        if (service == null) {
            return;
        }
        try {
            for (SipCallSession call : service.getCalls()) {
                // Compared case-insensitively with the userName that SipUri.parseSipContact gives
                // for each call's remote contact; every matching call is hung up, not only the
                // first.
                if (number.equalsIgnoreCase(SipUri.parseSipContact(call.getRemoteContact()).userName)) {
                    service.hangup(call.getCallId(), 0);
                }
            }
        } catch (RemoteException e) {
            // A RemoteException stops the loop, but the member's rows are still removed below.
            Log.e(THIS_FILE, "Can't hang up " + number, e);
        }
        // Walks backwards so that removing a row does not shift indexes still to be visited;
        // duplicate entries for the number all go.
        for (int i = contactList.size() - 1; i >= 0; i--) {
            if (contactList.get(i).equalsIgnoreCase(number)) {
                contactList.remove(i);
            }
        }
        adapter.notifyDataSetChanged();
        if (contactList.isEmpty()) {
            finish();
        }
    }
}
