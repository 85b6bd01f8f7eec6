/*
 * Shows the contacts marked as favourite in a locally synced contacts table, as an
 * alphabet-indexed list that can place SIP calls or delete a contact. onCreateView reads the
 * stored country code and sets up the list. It checks the contacts permission and a stored
 * service-start flag, then starts Background_favcontacts, which queries the table named in default
 * shared preferences and fills the adapter in onPostExecute. Three broadcast receivers and a SIP
 * service binding are set up in onCreateView and torn down in onDestroyView. Sync broadcasts
 * reload the list, make_call broadcasts call or delete the number held in delnumber, and fav_data
 * broadcasts can show the empty label. The mBackground_favcontacts field allows only one load at a
 * time, and a load request made while one is running is dropped.
 */
package com.midetor.midetorApp.ui.view.java;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.midetor.midetorApp.R;
import com.midetor.midetorApp.api.ISipService;
import com.midetor.midetorApp.api.SipProfile;
import com.midetor.midetorApp.db.DatabaseHelper;
import com.midetor.midetorApp.helper.PrefManager;
import com.midetor.midetorApp.ui.view.java.adapter.DataHelper;
import com.midetor.midetorApp.ui.view.java.adapter.FavouriteContactsAdapter;
import com.midetor.midetorApp.ui.view.java.model.Boast;
import com.midetor.midetorApp.utils.CallHandlerPlugin;
import com.midetor.midetorApp.utils.DialingFeedback;
import com.midetor.midetorApp.utils.Log;
import com.midetor.midetorApp.utils.PreferencesProviderWrapper;
import com.midetor.midetorApp.widgets.DialerCallBar;
import com.crashlytics.android.Crashlytics;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import dmax.dialog.SpotsDialog;

import in.myinnos.alphabetsindexfastscrollrecycler.IndexFastScrollRecyclerView;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.WRITE_CONTACTS;

/**
 * Acts as a dialer action listener, but only placeCall has a body here; the video, delete and plus
 * actions are empty.
 */
public class FavouriteContacts extends Fragment implements DialerCallBar.OnDialActionListener {

    /**
     * Alphabet-indexed list styled in initialiseUI; each completed load gives it a new
     * FavouriteContactsAdapter.
     */
    IndexFastScrollRecyclerView favrecyclerview;

    public static final int FIRST_MENU_ID = Menu.FIRST;
    public static final int PICK_CONTACT = 2; // The request code
    /**
     * AIDL proxy to the SIP service, assigned in onServiceConnected; while it is null,
     * placeCallWithOption does nothing.
     */
    private ISipService service;
    public DatabaseHelper dbhelp;
    Context ctx;

    private static final String THIS_FILE = "SipContact";
    private static final String SIP = "sip";
    private final Object contactsSync = new Object();
    public static final String TAG = "favcontacts";
    public static final String WIZARD_PREF_NAME = "Register Preference";

    public String sip_label = "", not_sip_label = "";
    /**
     * Written by the background query in doInBackground, then read and closed on the UI thread in
     * onPostExecute.
     */
    public Cursor cursor;
    public int flag = 0, totalcontact = 0;
    public int favflag = 0;
    public HashMap<String, Object> hm;
    /**
     * Row maps for the adapter, cleared and rebuilt on every load, then replaced by a
     * de-duplicated copy.
     */
    public ArrayList<HashMap<String, Object>> myBooks2;
    public static final int PREMISSION_CONTACT_REQUEST_CODE = 1;

    /**
     * Keys of each row map; the phone number is stored under the key string "duration", so readers
     * of the rows must use CONTACTNUMBER rather than a literal "number".
     */
    public static final String CONTACTID = "contactid", CONTACTKEY = "contactname", CONTACTFAV = "contactfav", CONTACTNUMBER = "duration";
    public TextView no_contacts;
    /**
     * delnumber holds the number from the latest make_call broadcast and is read later by
     * placeCallWithOption and by delete_call.
     */
    public String delid = "", delname = "", delfavnumber = "", delnumber = "",
            getname = "", getnum = "", titleset = "", strcode = "0", intcode = "0";
    public int code_length = 0;
    public boolean isValid = false;
    public Phonenumber.PhoneNumber number = null;
    public String service_start = "";
    public String dynamic_table = "", gen = "", contact = "", contactNo = "";
    int j = 0;
    private String sipArray = "";

    public Long id;
    public ProgressDialog progressDialog;
    public PhoneNumberUtil phoneUtil;
    public String sms_name, sms_number;
    public SharedPreferences.Editor edit;

    private FavouriteContactsAdapter fadapter;
    /**
     * Has the same value as PICK_CONTACT, so a result for either request code lands in the same
     * case of onActivityResult.
     */
    public static final int NEW_CONTACT = 2; // The request code

    private PreferencesProviderWrapper prefProviderWrapper;

    /**
     * Non-null only while a load task is running; each start site checks it first, and
     * onPostExecute resets it in its finally block.
     */
    private Background_favcontacts mBackground_favcontacts;
    String numberr, idd;
    private ProgressDialog pDialog;

    String device_id, token;
    HashMap<String, String> credential;

    /**
     * Alphabet data from DataHelper, loaded in initialiseData and passed to every adapter this
     * fragment creates.
     */
    private List<String> mDataArray;

    /**
     * Created once and resumed in onCreateView, paused in onDestroyView.
     */
    private DialingFeedback dialFeedback;

    PrefManager pref;
    AlertDialog spotDialog;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Needed so the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are called at all.
        setHasOptionsMenu(true);
        Fabric.with(getActivity(), new Crashlytics());

        View v = inflater.inflate(R.layout.fav_contacts, container, false);

        ctx = getActivity();
        pref = new PrefManager(ctx);

        prefProviderWrapper = new PreferencesProviderWrapper(ctx);
        spotDialog = new SpotsDialog(getActivity(),R.style.CustomSpotDialog);
        getActivity().setTitle("Fav contacts");

        favrecyclerview = (IndexFastScrollRecyclerView) v.findViewById(R.id.fast_scroller_recyclerfav);
        myBooks2 = new ArrayList<HashMap<String, Object>>();
        myBooks2.clear();
        no_contacts = (TextView) v.findViewById(R.id.imgbtn_no_contact);
        dbhelp = new DatabaseHelper(ctx);
        // The loop keeps the values of the last row. With no rows, strcode and intcode stay "0",
        // so code_length is 1; an intcode of "44" would give 2.
        Cursor cr = dbhelp.fetchcalllog("select strcode,intcode from country_code");
        while (cr.moveToNext()) {
            strcode = cr.getString(0);
            intcode = cr.getString(1);
        }
        code_length = intcode.length();

        // mDataArray must be filled before any load finishes, because onPostExecute hands it to
        // the adapter.
        initialiseData();
        initialiseUI();

        // A stored value of "0" means contact synchronisation has not finished. In that case only
        // a toast is shown, and the list loads later when the Service_Finish broadcast arrives.
        service_start = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext()).getString("check service start or not", "0");
        // From API 23 the contacts permission is granted at runtime, so it is checked first; below
        // that the install-time grant lets the load go straight ahead.
        if (Build.VERSION.SDK_INT >= 23) {
            //marshmallow Permission
            if (checkPermission()) {
                if (service_start.equals("0")) {
                    Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.synchronize_contacts), Toast.LENGTH_SHORT).show();
                } else {

                    if (mBackground_favcontacts == null) {
                        mBackground_favcontacts = new Background_favcontacts();
                        mBackground_favcontacts.execute();
                    }

                }
            } else {
                // The answer arrives in onRequestPermissionsResult, which repeats the same
                // service-start check before loading.
                requestPermission();
            }

        } else {
            if (service_start.equals("0")) {
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.synchronize_contacts), Toast.LENGTH_SHORT).show();
            } else {

                if (mBackground_favcontacts == null) {
                    mBackground_favcontacts = new Background_favcontacts();
                    mBackground_favcontacts.execute();
                }

            }
        }

        // Sync broadcasts carry a status of Add, Edit or Service_Finish, and each of these
        // triggers a reload through getdata.
        IntentFilter iFilter = new IntentFilter("com.midetor.midetorApp.contact.sync");
        getActivity().registerReceiver(mMessageReceiver, iFilter);

        //Call Sip
        if (dialFeedback == null) {
            dialFeedback = new DialingFeedback(getActivity(), false);
        }
        // Prepare to bind sip service
        Intent serviceIntent = new Intent("com.midetor.midetorApp.service.SipService");
        // Restrict the service lookup to this package
        serviceIntent.setPackage(getActivity().getPackageName());
        // BIND_AUTO_CREATE starts the service if needed; the proxy becomes usable only once
        // connection.onServiceConnected runs.
        getActivity().bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
        if(dialFeedback == null) {
            dialFeedback = new DialingFeedback(getActivity(), false);
        }
        // Paired with the pause in onDestroyView.
        dialFeedback.resume();

        // Only senders holding the app's signature permission may ask for a call.
        IntentFilter ijFilter = new IntentFilter("com.midetor.midetorApp.phone.favourite.make_call");
        getActivity().registerReceiver(mMakefavCallReceiver, ijFilter, "com.midetor.midetorApp.android.permission.CONFIGURE_SIP", null);

        IntentFilter ijFilter1 = new IntentFilter("com.midetor.midetorApp.phone.fav_data");
        // A favnumber extra of "0" on this broadcast makes the empty-list label visible.
        getActivity().registerReceiver(mMakefavdataReceiver, ijFilter1);

        return v;


    }

    @Override
    public void onDestroyView() {
        // Undoes the three registrations and the binding made in onCreateView. An exception is
        // printed and swallowed so that super.onDestroyView still runs.
        try {
            getActivity().unregisterReceiver(mMakefavCallReceiver);
            getActivity().unregisterReceiver(mMakefavdataReceiver);
            getActivity().unregisterReceiver(mMessageReceiver);
            if (connection != null) {
                getActivity().unbindService(connection);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroyView();
        dialFeedback.pause();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Adapter state is saved only after a load has created the adapter.
        if (fadapter != null)
            fadapter.saveStates(outState);
    }

    /**
     * Loads the alphabet data into mDataArray and gathers the distinct first letters of the
     * non-blank names in order; for example, "Anna", "Ben", "Al" give "A", "B".
     */
    protected void initialiseData() {

        mDataArray = DataHelper.getAlphabetData();
        List<String> strAlphabets = new ArrayList<String>();
        for (int i = 0; i < mDataArray.size(); i++) {
            String name = mDataArray.get(i);
            if (name == null || name.trim().isEmpty())
                continue;

            String word = name.substring(0, 1);
            if (!strAlphabets.contains(word)) {
                strAlphabets.add(word);
            }
        }
    }

    protected void initialiseUI() {
        // Index bar styling: colours are hex strings, and the 0.4 transparency is passed as a
        // float.
        favrecyclerview.setLayoutManager(new LinearLayoutManager(getActivity()));
        favrecyclerview.setIndexTextSize(12);
        favrecyclerview.setIndexBarColor("#FFFFFF");
        favrecyclerview.setIndexBarCornerRadius(0);
        favrecyclerview.setIndexBarTransparentValue((float) 0.4);
        favrecyclerview.setIndexbarMargin(0);
        favrecyclerview.setIndexbarWidth(30);
        favrecyclerview.setPreviewPadding(0);
        favrecyclerview.setIndexBarTextColor("#5AA7CB");
        favrecyclerview.setIndexBarVisibility(true);
    }

    /**
     * Only READ_CONTACTS decides whether loading can proceed, although requestPermission asks for
     * both read and write.
     */
    private boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), READ_CONTACTS);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    private void requestPermission() {

        // Shows the explanation toast only when the system wants a rationale for both permissions;
        // otherwise it asks through the fragment, so the answer comes back to this fragment's
        // callback.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), READ_CONTACTS) &&
                ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), WRITE_CONTACTS)) {
            Toast.makeText(getActivity().getApplicationContext(), "Until you grant the permission, we canot display the contacts.", Toast.LENGTH_LONG).show();
        } else {
            requestPermissions(new String[]{READ_CONTACTS, WRITE_CONTACTS}, PREMISSION_CONTACT_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PREMISSION_CONTACT_REQUEST_CODE:

                // An empty result array (a cancelled request) does nothing. Only index 0,
                // READ_CONTACTS as the first requested permission, is checked.
                if (grantResults.length > 0) {

                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        if (service_start.equals("0")) {
                            Boast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.synchronize_contacts), Toast.LENGTH_SHORT).show();
                        } else {

                            if (mBackground_favcontacts == null) {
                                mBackground_favcontacts = new Background_favcontacts();
                                mBackground_favcontacts.execute();
                            }

                        }

                    } else {
                        Boast.makeText(getActivity().getApplicationContext(), "Until you grant the permission, we canot display the contacts.", Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    /**
     * Re-arms calling when the user returns: isCallPlaced becomes true and the stored calling flag
     * is cleared, so the next make_call broadcast can place a call.
     */
    public void onResume() {
        super.onResume();
        isCallPlaced=true;
        pref.set_calling_flag(false);

    }


    /**
     * Does nothing while a load is still running, since the field is non-null until onPostExecute
     * finishes.
     */
    public void getdata() {


        if (mBackground_favcontacts == null) {
            mBackground_favcontacts = new Background_favcontacts();
            mBackground_favcontacts.execute();
        }

    }

    /**
     * from is "Add" or "Edit" and value is the contact id from the sync broadcast; both are stored
     * on the task for onPostExecute.
     */
    public void getdata(String from, String value) {


        if (mBackground_favcontacts == null) {
            mBackground_favcontacts = new Background_favcontacts(from, value);
            mBackground_favcontacts.execute();
        }
    }


    /**
     * Looks up the number through the phone-lookup filter URI and returns the _ID of the first
     * matching contact, or null when nothing matches.
     */
    public Long getID(String phoneNumber) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
        Cursor c = getActivity().getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup._ID}, null, null, null);
        final Long id;
        if (c.moveToNext()) {
            id = c.getLong(c.getColumnIndex(ContactsContract.PhoneLookup._ID));
        } else {
            id = null;
        }

        return id;
    }

    /**
     * Same lookup as getID, but returns the number's TYPE column, or 0 when no contact matches.
     */
    public int gettype(String phoneNumber) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
        Cursor c = getActivity().getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.TYPE}, null, null, null);
        int id;
        if (c.moveToNext()) {
            id = c.getInt(c.getColumnIndex(ContactsContract.PhoneLookup.TYPE));
        } else {
            id = 0;
        }
        return id;
    }

    /**
     * Only stores the proxy on connect; nothing is done on disconnect.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder aService) {
            service = ISipService.Stub.asInterface(aService);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };

    @Override
    public void placeCall() {
        // A null bundle means the call is made with no extra options.
        placeCallWithOption(null);
    }

    @Override
    public void placeVideoCall() {

    }

    @Override
    public void deleteChar() {

    }

    @Override
    public void deleteAll() {

    }

    @Override
    public void addPlus() {

    }

    /**
     * Set false once a call is handed to the service and back to true in onResume. The call
     * receiver dials only while this is true and the calling flag is false, so repeated call
     * broadcasts before returning are ignored.
     */
    boolean isCallPlaced = true;


    /**
     * Builds a SipProfile from the first row of the account provider and branches on its id. For
     * id 3 it calls makeCallWithOptions(delnumber, 3, b); for a negative id other than -1 it loads
     * a CallHandlerPlugin; for -1 it only clears the calling flag.
     */
    private void placeCallWithOption(Bundle b) {

        System.out.println(service);
        if (service != null) {
            Long accountToUse = new Long(-1);
            String toCall;

            Cursor c = getActivity().getContentResolver().query(SipProfile.ACCOUNT_URI, null, null, null, null);
            c.moveToFirst();

            SipProfile acc = new SipProfile(c);

            if (acc != null) {
                accountToUse = acc.id;
                toCall = delnumber;
                Log.d("acc Id" + accountToUse,"  Number " + delnumber);


                if (accountToUse >= 0) {
                    // Cleared before the remote call, so a RemoteException still leaves calling
                    // blocked until onResume.
                    isCallPlaced = false;
                    try {
                        service.makeCallWithOptions(toCall, accountToUse.intValue(), b);
                    } catch (RemoteException e) {
                        Log.e(THIS_FILE, "Service can't be called to make the call");
                    }
                } else if (accountToUse != -1L) {
                    CallHandlerPlugin ch = new CallHandlerPlugin(getActivity());
                    ch.loadFrom(accountToUse, toCall, new CallHandlerPlugin.OnLoadListener() {
                        @Override
                        public void onLoad(CallHandlerPlugin ch) {
                            placePluginCall(ch);
                        }
                    });
                } else {

                    pref.set_calling_flag(false);
                    System.out.println("Calling Flag : CAllhistory inside else: " + pref.get_calling_flag());
                }
            }
        }
    }

    /**
     * Registers the plugin's next excluded number with the service, when both exist, before
     * sending the plugin's pending intent; a cancelled intent is only logged.
     */
    private void placePluginCall(CallHandlerPlugin ch) {
        try {
            // Retrieve next schedule of this plugin
            String nextExclude = ch.getNextExcludeTelNumber();
            if (service != null && nextExclude != null) {
                try {
                    service.ignoreNextOutgoingCallFor(nextExclude);
                } catch (RemoteException e) {
                    Log.e(THIS_FILE, "Impossible to ignore next outgoing call", e);
                }
            }

            ch.getIntent().send();

        } catch (PendingIntent.CanceledException e) {
            Log.e(THIS_FILE, "Pending intent cancelled", e);
        }
    }

    @Override

    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        switch (reqCode) {

            // Resolves the picked contact's _ID from the returned URI, then reads the first phone
            // number stored for that contact id.
            case (PICK_CONTACT):
                if (resultCode == Activity.RESULT_OK) {

                    Uri contactData = data.getData();
                    Cursor c = getActivity().getContentResolver()
                            .query(contactData, new String[]{ContactsContract.Contacts._ID}, null, null, null);
                    String contactId = null;
                    if (c.moveToFirst()) {
                        contactId = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                    }
                    c.close();

                    String num = null;
                    Cursor p = getActivity().getContentResolver()
                            .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "= ? ", new String[]{contactId}, null);
                    if (p.moveToFirst()) {
                        num = p.getString(p.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    }
                    p.close();
                }
        }
    }

    /**
     * Asks for confirmation first. On OK it deletes the raw contacts of the contact found by
     * number, removes that number's row from the synced table and strips the number from the
     * stored "siparray" string, then reloads the list.
     */
    public void delete_call(final String delnumber) {

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setIcon(R.drawable.im);
        alert.setTitle(titleset);
        alert.setMessage(R.string.warning_delete);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {


                System.out.println("number you want to delete ::::" + delnumber);
                Long id = getID(delnumber);
                String strid = String.valueOf(id);
                final String[] selectionArgs = new String[]{strid};
                final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                ops.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
                        .withSelection(ContactsContract.RawContacts.CONTACT_ID + "=?", selectionArgs)
                        .build());
                try {
                    getActivity().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                    String dynamic_table = PreferenceManager.getDefaultSharedPreferences(ctx).getString("dynamic table name", "allcontact");
                    // Single quotes in the number are doubled so it stays one SQL string literal;
                    // for example, 12'3 becomes 12''3.
                    dbhelp.updatedata("DELETE from '" + dynamic_table + "' where contact_num='" + String.valueOf(delnumber).replace("'", "''") + "'");
                    // Drops the number from the stored SIP list; the "0" default matches ContactList's.
                    sipArray = PreferenceManager.getDefaultSharedPreferences(ctx).getString("siparray", "0");
                    // replaceAll treats the number as a regular expression and removes every match
                    // while leaving the text around it; for example, if the stored string were
                    // "111,222", deleting 222 would leave "111,".
                    sipArray = sipArray.replaceAll(delnumber, "");
                    edit = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
                    edit.putString("siparray", sipArray);
                    edit.commit();
                    edit.apply();
                    // The reload below is skipped if a load is already running.
                    fadapter.notifyDataSetChanged();
                    if (mBackground_favcontacts == null) {
                        mBackground_favcontacts = new Background_favcontacts();
                        mBackground_favcontacts.execute();
                    }

                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }

            }
        });
        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        alert.show();
    }


    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        // The main menu is inflated only on API 11 and above; onPrepareOptionsMenu inflates it
        // again regardless.
        if (Build.VERSION.SDK_INT >= 11) {
            inflater.inflate(R.menu.menu_main, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean returnVal = true;

        //noinspection SimplifiableIfStatement

        if (id == R.id.logout1) {
            // Consumes the logout1 selection here by returning true, without passing it to the
            // superclass.
            item.setVisible(true);
        } else {
            returnVal = super.onOptionsItemSelected(item);
        }

        return returnVal;
    }

    public void onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        // Clears and re-inflates the menu every time it is prepared, so logout1 is always hidden
        // in this fragment.
        getActivity().getMenuInflater().inflate(R.menu.menu_main, menu);
        menu.findItem(R.id.logout1).setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Background Async Task to load the favourite contacts from the local database
     */
    public class Background_favcontacts extends AsyncTask<Void, Integer, Void> {

        /**
         * Both stay null with the no-argument constructor, which skips the from branch in
         * onPostExecute.
         */
        String from;
        String value;


        public Background_favcontacts() {
        }

        public Background_favcontacts(String from, String value) {

            this.from = from;
            this.value = value;
        }

        /**
         * Before starting background thread Show
         * Progress Dialog
         */
        @Override
        protected void onPreExecute() {
            // The indeterminate dialog can be cancelled; onPostExecute dismisses it only if it is
            // still showing.
            progressDialog = ProgressDialog.show(getActivity(), getString(R.string.please_wait), getString(R.string.retrieving), true);
            progressDialog.setCancelable(true);
            super.onPreExecute();
        }

        /**
         * getting favourite contacts from database
         */
        protected Void doInBackground(Void... params) {

            // "allcontact" is both the default and a value that skips the query. Any other table
            // is read for rows with fav='1', sorted case-insensitively through
            // UPPER(contact_name); columns 0 to 4 are read by position in onPostExecute.
            dynamic_table = PreferenceManager.getDefaultSharedPreferences(ctx).getString("dynamic table name", "allcontact");
            if (dynamic_table != null && !dynamic_table.equals("allcontact")) {
                cursor = dbhelp.fetchcalllog("select contact_id,contact_name,contact_num, fav,contactImage from '" + dynamic_table + "' WHERE fav='1' order by UPPER(contact_name)");
            }
            return null;

        }

        /**
         * After completing background task
         **/
        protected void onPostExecute(Void result) {

            try {
                myBooks2.clear();
                if (cursor != null) {
                    // An empty result shows the no-contacts label; otherwise every row is copied
                    // into a map and the list is shown.
                    if (cursor.getCount() == 0) {
                        nodata();
                        no_contacts.setVisibility(View.VISIBLE);

                    } else if (cursor.getCount() > 0) {
                        favrecyclerview.setVisibility(View.VISIBLE);

                        no_contacts.setVisibility(View.GONE);
                        //add data from cursor to arraylist
                        while (cursor.moveToNext()) {
                            String id = cursor.getString(0);
                            String name = cursor.getString(1);
                            String phoneNumber = cursor.getString(2);
                            String phoneFav = cursor.getString(3);
                            final String contact_image = cursor.getString(4);
                            // Keeps only digits; for example, "+1 (555) 010-2000" becomes
                            // "15550102000".
                            phoneNumber = phoneNumber.replaceAll("\\D", "");

                            hm = new HashMap<String, Object>();
                            hm.put(CONTACTID, id);
                            hm.put(CONTACTKEY, name);
                            hm.put(CONTACTFAV, phoneFav);
                            hm.put(CONTACTNUMBER, phoneNumber);
                            hm.put("contactImage", contact_image);
                            hm.put(SIP, sip_label);

                            myBooks2.add(hm);

                            favflag = 0;
                        }
                    } else {
                        favrecyclerview.setVisibility(View.GONE);
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog.setCancelable(true);
                    }
                }

                // HashMap equality compares all keys and values, so only rows identical in every
                // field collapse into one; the LinkedHashSet keeps the first occurrence and the
                // query's name order.
                Set<HashMap<String, Object>> unique = new LinkedHashSet<>(myBooks2);
                myBooks2 = new ArrayList<HashMap<String, Object>>(unique);

                // A new adapter is created on every load with the "FAV" mode string and the
                // alphabet data.
                fadapter = new FavouriteContactsAdapter(myBooks2, getActivity(), "FAV", mDataArray);

                favrecyclerview.setAdapter(fadapter);

                fadapter.SetOnItemClickListener(new FavouriteContactsAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                    }
                });

                if (from != null) {

                    if (from.length() == 0) {

                    } else if (from.equals("Add")) {

                    } else if (from.equals("Edit")) {

                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {

                // Cleared in finally so a failed load does not block later getdata calls.
                mBackground_favcontacts = null;
            }

            super.onPostExecute(result);
        }
    }



    /**
     * Hides the list and shows the empty-state label.
     */
    public void nodata() {
        favrecyclerview.setVisibility(View.GONE);
        no_contacts.setVisibility(View.VISIBLE);
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Add and Edit pass their contactId into the task; Service_Finish does a plain reload;
            // any other status is only logged.
            if (intent.getAction().equals("com.midetor.midetorApp.contact.sync")) {

                String status = intent.getExtras().getString("status");

                if (status.equals("Add")) {

                    String contactId = intent.getExtras().getString("contactId");
                    System.out.println("Contact added");
                    getdata("Add", contactId);

                } else if (status.equals("Edit")) {


                    String contactId = intent.getExtras().getString("contactId");
                    System.out.println("Contact edited");
                    getdata("Edit", contactId);

                } else if (status.equals("Service_Finish")) {


                    System.out.println("Service Finished");
                    getdata();
                } else {

                    System.out.println("Contact deleted");

                }

            }
        }
    };

    // Receiver to make call
    private BroadcastReceiver mMakefavCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // "call" stores the number and dials only if the previous call has returned and the
            // calling flag is clear. "delete" stores the favnumber extra and opens the
            // confirmation dialog.
            if (intent.getAction().equals("com.midetor.midetorApp.phone.favourite.make_call")) {

                String action = intent.getExtras().getString("action");

                if (action.equals("call")) {
                    String number = intent.getExtras().getString("number");
                    delnumber = number;
                    if (isCallPlaced && !pref.get_calling_flag()) {
                        placeCall();
                    }

                } else if (action.equals("delete")) {
                    String number = intent.getExtras().getString("favnumber");
                    delnumber = number;
                    int position = intent.getExtras().getInt("favposition");
                    delete_call(delnumber);
                }

            }
        }
    };


    // Receiver to get fav data
    private BroadcastReceiver mMakefavdataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.midetor.midetorApp.phone.fav_data")) {

                String action_data = intent.getExtras().getString("favnumber");

                // Only the value "0" changes the view; any other value leaves the label as it is.
                if (action_data.equals("0")) {
                    no_contacts.setVisibility(View.VISIBLE);
                }

            }
        }
    };


}
