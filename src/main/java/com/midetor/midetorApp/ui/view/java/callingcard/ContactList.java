/*
 * Shows a searchable, letter-indexed list of contacts read from a local database table and tags
 * each row whose digits appear in a stored comma-separated number list. onCreate sets up the
 * toolbar, a spinner dialog, the alphabet index and the search watcher, then starts the background
 * load only when READ_CONTACTS is granted and the "check service start or not" preference is not
 * "0". Otherwise it waits, with the spinner showing, for the sync broadcast that mContactSync
 * turns into getdata(). Background_allcontacts queries the table into the shared cursor field on a
 * worker thread. Its onPostExecute, on the UI thread, turns each row into a HashMap in myBooks,
 * removes duplicates and hands the list to ContactsListAdapter.
 */
package com.midetor.midetorApp.ui.view.java.callingcard;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.midetor.midetorApp.R;
import com.midetor.midetorApp.contactsync.Contact_sync;
import com.midetor.midetorApp.db.DatabaseHelper;
import com.midetor.midetorApp.ui.view.java.adapter.AlphabetItem;
import com.midetor.midetorApp.ui.view.java.adapter.DataHelper;
import com.midetor.midetorApp.ui.view.kotlin.callingcard.CallingCard;
import com.midetor.midetorApp.ui.view.kotlin.callingcard.MakeCall;

import dmax.dialog.SpotsDialog;

import in.myinnos.alphabetsindexfastscrollrecycler.IndexFastScrollRecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Registered as the search field's touch listener in onCreate; it also implements the item-click
 * and click callbacks.
 */
public class ContactList extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnTouchListener, View.OnClickListener {
    /**
     * Keys of each contact HashMap in myBooks, shared by the writer in onPostExecute and the
     * readers in onItemClick and the adapter. Go by the constant, not the key string:
     * CONTACTNUMBER holds the phone number even though its key reads "duration".
     */
    public static final String CONTACTID = "contactid";
    public static final String CONTACTKEY = "contactname";
    public static final String CONTACTNUMBER = "duration";
    public static final String CONTACTFAV = "contactfav";
    public static final String SIP = "sip";
    public static final String SIP_USER = "sip_user";
    /**
     * Request code passed with requestPermissions and matched again in onRequestPermissionsResult.
     */
    public final static int PREMISSION_CONTACT_REQUEST_CODE = 1;
    TextView mToolbarText;
    public static boolean flagpopup;
    /**
     * Reassigned to a fresh map for every row before it is added, so the entries in myBooks never
     * share one map.
     */
    public HashMap<String, Object> hm;
    private ContactList act;
    /**
     * Written by doInBackground on the worker thread, then read and closed by onPostExecute on the
     * UI thread. It stays null when the table preference still names the default table, and in
     * that case onPostExecute builds nothing.
     */
    private Cursor cursor;
    private ContactsListAdapter adapter;
    private DatabaseHelper dbhelp;
    /**
     * Rebuilt on each load, then swapped for a de-duplicated copy just before the adapter is
     * created.
     */
    public ArrayList<HashMap<String, Object>> myBooks;
    private IndexFastScrollRecyclerView lvContactList;
    private EditText etCCContSearch;
    private TextView no_contacts;
    Toolbar toolbar;
    private String get_layout;
    /**
     * One entry per distinct first letter, holding the position in mDataArray where that letter
     * first appears.
     */
    private List<AlphabetItem> mAlphabetItems;
    /**
     * Alphabet data from DataHelper; it is also handed to the adapter.
     */
    private List<String> mDataArray;
    /**
     * Comma-separated digit strings read from the "siparray" preference; a row whose cleaned
     * number equals one of them is tagged with sip_label.
     */
    private String sipArray = "";
    public int sdkversion;
    private TextWatcher mSearchTw;
    /**
     * Parallel list from "sipuserarray": its entry at index j is stored as SIP_USER for the number
     * at index j of sipArray.
     */
    private String sip_user_pref = "";
    /**
     * Values stored under the SIP key for matched and unmatched rows; both start as empty strings.
     */
    public String sip_label = "";
    public String not_sip_label = "";
    /**
     * Preference value read in onCreate; "0" makes the activity wait for the sync broadcast
     * instead of loading at once.
     */
    public String service_start;
    AlertDialog spotDialog;
    /**
     * Stays null until the first task is created and is never cleared, so getdata() starts a load
     * at most once per activity instance.
     */
    private Background_allcontacts mBackground_allcontacts = null;


    /**
     * Builds the screen, wires search, decides whether to load now or wait for sync, and registers
     * the two broadcast receivers.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conatctlist);
        act = this;

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbarText = (TextView) findViewById(R.id.toolbar_text);
        mToolbarText.setText(R.string.contacts);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.backarrow));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The spinner is shown at once and dismissed only by hideDialog in onPostExecute, once a
        // cursor was obtained.
        spotDialog = new SpotsDialog(act, R.style.CustomSpotDialog);
        spotDialog.show();

        lvContactList = (IndexFastScrollRecyclerView) findViewById(R.id.lvContactList);
        no_contacts = (TextView) findViewById(R.id.ivNoContacts);

        etCCContSearch = (EditText) findViewById(R.id.etCCContSearch);
        // onTouch uses this to clear the field when its right-hand clear icon is tapped.
        etCCContSearch.setOnTouchListener(this);
        etCCContSearch.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_icon, 0, 0, 0);

        myBooks = new ArrayList<HashMap<String, Object>>();

        // Must run before any load: it creates dbhelp, which doInBackground queries, and
        // mDataArray, which onPostExecute passes to the adapter.
        initialiseData();
        initialiseUI();
        // onTextChanged shows the clear icon while the trimmed text is non-blank and passes the
        // raw text to the adapter filter. The adapter is null until the first load finishes, so
        // typing earlier only swaps icons.
        mSearchTw = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (etCCContSearch.getText().toString().trim().length() > 0) {
                    etCCContSearch.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.closesicon, 0);
                    lvContactList.setIndexBarVisibility(true);
                } else {
                    etCCContSearch.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_icon, 0, 0, 0);
                    lvContactList.setIndexBarVisibility(true);
                }
                if (adapter != null) {
                    adapter.getFilter().filter(s);
                    lvContactList.setIndexBarVisibility(true);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                // Checks the text as it is before the edit. afterTextChanged runs last, so it
                // decides the final visibility. Typing "a" into an empty field goes before:
                // visible, onTextChanged: visible, after: hidden.
                if ((etCCContSearch.getText().toString().length() != 0)
                        && (etCCContSearch.getText().toString() != "")) {
                    lvContactList.setIndexBarVisibility(false);
                } else {
                    lvContactList.setIndexBarVisibility(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if ((etCCContSearch.getText().toString().length() != 0)
                        && (etCCContSearch.getText().toString() != "")) {
                    lvContactList.setIndexBarVisibility(false);
                } else {
                    lvContactList.setIndexBarVisibility(true);
                }
            }

        };
        // Caller's screen name; onBackPressed calls equals on it and the adapter receives it, so
        // the "From" extra must be present.
        get_layout = getIntent().getStringExtra("From");
        etCCContSearch.addTextChangedListener(mSearchTw);
        // Defaults to "0" when the preference was never written, which means "wait for sync".
        service_start = PreferenceManager.getDefaultSharedPreferences(act).getString("check service start or not", "0");
        System.out.println("ContactsList " + service_start);
        // Runtime permissions exist only from API 23. Below that the permission is granted at
        // install, so only the preference decides.
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkPermission()) {
                // Re-shows the already visible spinner; loading then starts only when mContactSync
                // sees the "Service_Finish" status.
                if (service_start.equals("0")) {
                    showDialog();
                } else {
                    if (mBackground_allcontacts == null) {
                        mBackground_allcontacts = new Background_allcontacts();
                        mBackground_allcontacts.execute();
                    }
                }

            } else {
                requestPermission();
            }
        } else {
            if (service_start.equals("0")) {
                showDialog();

            } else {
                if (mBackground_allcontacts == null) {
                    mBackground_allcontacts = new Background_allcontacts();
                    mBackground_allcontacts.execute();
                }
            }
        }
        // Both receivers use the activity as context and update this activity's views when a
        // broadcast arrives.
        IntentFilter iFilter_NorecordFound = new IntentFilter("com.midetor.midetorApp.contact.no_record_found");
        act.registerReceiver(mNoRecordFound, iFilter_NorecordFound);
        // Loads the list once the contact sync has filled the table
        act.registerReceiver(mContactSync, new IntentFilter("com.midetor.midetorApp.contact.sync"));

    }

    /**
     * Records the first index of each initial letter. For ["Apple", "Avocado", "Banana"] it yields
     * A at 0 and B at 2. Null or blank names are skipped, but i still counts them, so positions
     * match the raw list.
     */
    protected void initialiseData() {
        mDataArray = new ArrayList<String>();
        mDataArray = DataHelper.getAlphabetData();
        dbhelp = new DatabaseHelper(act);
        mAlphabetItems = new ArrayList<AlphabetItem>();
        List<String> strAlphabets = new ArrayList<String>();
        for (int i = 0; i < mDataArray.size(); i++) {
            String name = mDataArray.get(i);
            if (name == null || name.trim().isEmpty())
                continue;

            String word = name.substring(0, 1);
            if (!strAlphabets.contains(word)) {
                strAlphabets.add(word);
                mAlphabetItems.add(new AlphabetItem(i, word, false));
            }
        }
    }

    /**
     * Styles the fast-scroll index bar; must run after lvContactList is looked up in onCreate.
     */
    protected void initialiseUI() {

        lvContactList.setLayoutManager(new LinearLayoutManager(act));
        lvContactList.setIndexTextSize(12);
        lvContactList.setIndexBarColor("#FFFFFF");
        lvContactList.setIndexBarCornerRadius(0);
        lvContactList.setIndexBarTransparentValue((float) 0.4);
        lvContactList.setIndexbarMargin(0);
        lvContactList.setIndexbarWidth(30);
        lvContactList.setPreviewPadding(0);
        lvContactList.setIndexBarTextColor("#5AA7CB");
        lvContactList.setIndexBarVisibility(true);


    }

    /**
     * Makes the list visible and, 200 ms after resume, hides the soft keyboard using the search
     * field's window token.
     */
    @Override
    protected void onResume() {
        super.onResume();

        lvContactList.setVisibility(View.VISIBLE);
        etCCContSearch.postDelayed(new Runnable() {

            @Override
            public void run() {

                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etCCContSearch.getWindowToken(), 0);

            }
        }, 200);
    }

    /**
     * Reads id, number and name from the tapped row's map by the shared keys, puts them into an
     * Intent as extras, then finishes the activity.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        hideSoftKeyboard();
        HashMap<String, Object> hm1 = (HashMap<String, Object>) adapter
                .getItem(position);
        String delid = (String) hm1.get(CONTACTID);
        String delnumber = (String) hm1.get(CONTACTNUMBER);
        String delname = (String) hm1.get(CONTACTKEY);
        if (delname.equals("Unknown")) {

        }
        Intent i = new Intent();
        i.putExtra("cont_id", delid);
        i.putExtra("cont_name", delname);
        i.putExtra("cont_number", delnumber);
        finish();

    }

    /**
     * getCurrentFocus can be null when no view holds focus, so the window token is read only when
     * something is focused.
     */
    public void hideSoftKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }



    @Override
    public void onClick(View v) {

    }

    /**
     * Empty state: shows the toast and the no-contacts view and hides both the list and the search
     * field.
     */
    public void nodata() {
        Toast.makeText(act, getString(R.string.no_sip_contacts),
                Toast.LENGTH_SHORT).show();
        no_contacts.setVisibility(View.VISIBLE);
        lvContactList.setVisibility(View.GONE);
        etCCContSearch.setVisibility(View.GONE);
    }


    /**
     * Guarded by mBackground_allcontacts, so repeated sync broadcasts do not start parallel loads.
     */
    public void getdata() {
        if (mBackground_allcontacts == null) {
            mBackground_allcontacts = new Background_allcontacts();
            mBackground_allcontacts.execute();
        }
    }

    /**
     * Same guard; from and value reach the task, whose onPostExecute branches on from for "Add"
     * and "Edit".
     */
    public void getdata(String from, String value) {
        if (mBackground_allcontacts == null) {
            mBackground_allcontacts = new Background_allcontacts(from, value);
            mBackground_allcontacts.execute();
        }
    }

    /**
     * Only READ_CONTACTS is checked, even though requestPermission asks for WRITE_CONTACTS as
     * well.
     */
    private boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_CONTACTS);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * When the system says a rationale should be shown for both permissions, shows a
     * non-cancelable dialog. Yes opens this app's details settings and falls back to the general
     * applications settings if no activity handles that. No starts the Contact_sync service if
     * read access was granted meanwhile, or asks again. Otherwise it asks for both permissions
     * directly.
     */
    private void requestPermission() {

        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)&& ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_CONTACTS)) {

            AlertDialog dg = new AlertDialog.Builder(this)
                    .setTitle("Permission Access")
                    .setMessage("You must have to allow contact permission from setting of application?")

                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                                startActivity(intent);
                            } catch (ActivityNotFoundException anf) {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                                startActivity(intent);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (checkPermission()) {
                                Intent sync = new Intent(getApplicationContext(), Contact_sync.class);
                                startService(sync);
                            } else {
                                requestPermission();
                            }
                        }
                    })
                    .setIconAttribute(android.R.attr.alertDialogIcon).show();

            dg.setCanceledOnTouchOutside(false);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, PREMISSION_CONTACT_REQUEST_CODE);
        }

    }



    /**
     * Only grantResults[0], READ_CONTACTS in the order requested, decides the outcome. A grant
     * with service_start "0" only shows the sync toast. Any other value starts a new task
     * directly, bypassing the mBackground_allcontacts guard. A denial shows the same settings
     * dialog as requestPermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PREMISSION_CONTACT_REQUEST_CODE:
                // An empty result array, as when the request is interrupted, leaves the screen
                // unchanged.
                if (grantResults.length > 0) {

                    boolean permission_st = false;
                    if ( grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        permission_st = true;

                        if (service_start.equals("0")) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.synchronize_contacts), Toast.LENGTH_SHORT).show();
                        } else {
                            new Background_allcontacts().execute();
                        }
                    }
 else{
     permission_st = false;
 }

                    if (!permission_st) {


                        AlertDialog dg = new AlertDialog.Builder(this)
                                .setTitle("Permission Access")
                                .setMessage("You must have to allow contact permission from setting of application?")
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                                            startActivity(intent);
                                        } catch (ActivityNotFoundException anf) {
                                            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                                            startActivity(intent);
                                        }
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (checkPermission()) {
                                            Intent sync = new Intent(getApplicationContext(), Contact_sync.class);
                                            startService(sync);
                                        } else {
                                            requestPermission();
                                        }
                                    }
                                })
                                .setIconAttribute(android.R.attr.alertDialogIcon).show();

                        dg.setCanceledOnTouchOutside(false);
                    } else {
                        System.out.println("Not Call.");
                    }

                }
                break;


        }
    }


    /**
     * Acts only on finger-up while the field has text. Returning true consumes the tap that
     * cleared the field; false lets the EditText handle the touch normally.
     */
    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        if (etCCContSearch.getText().toString().length() > 0) {
            if (event.getAction() == MotionEvent.ACTION_UP) {

                // Tap on the clear icon at the right edge empties the search field
                if (event.getRawX() >= (etCCContSearch.getRight() - etCCContSearch.getCompoundDrawables()[2].getBounds().width())) {
                    etCCContSearch.setText("");
                    return true;
                }
            } else if ((etCCContSearch.getText().toString().length() == 0)) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    etCCContSearch.requestFocus();
                }
            }
        }
        return false;
    }

    /**
     * Both wrap the single spinner created in onCreate.
     */
    public void showDialog() {
        spotDialog.show();
    }

    public void hideDialog() {
        spotDialog.dismiss();
    }

    /**
     * The "flag" extra "1" shows the no-contacts view; any other value hides it.
     */
    private BroadcastReceiver mNoRecordFound = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("com.midetor.midetorApp.contact.no_record_found")) {
                if (intent.getExtras().getString("flag").equals("1")) {
                    no_contacts.setVisibility(View.VISIBLE);
                } else {
                    no_contacts.setVisibility(View.GONE);
                }
            }
        }
    };


    /**
     * Starts the load once the sync reports "Service_Finish". Calling equals on the constant keeps
     * a missing status extra from throwing.
     */
    private BroadcastReceiver mContactSync = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("Service_Finish".equals(intent.getStringExtra("status"))) {
                getdata();
            }
        }
    };

    /**
     * Loads contact rows off the UI thread, then builds the list model and adapter on the UI
     * thread.
     */
    public class Background_allcontacts extends AsyncTask<Void, Integer, Void> {

        String from;
        String value;

        /**
         * No-argument form used by onCreate and getdata(); from stays null, which onPostExecute
         * treats as no caller mode.
         */
        public Background_allcontacts() {

        }

        public Background_allcontacts(String from, String value) {
            this.from = from;
            this.value = value;

        }

        /**
         * Runs on the UI thread before the query, so the spinner is showing during the database
         * read.
         */
        protected void onPreExecute() {

            showDialog();
            super.onPreExecute();

        }


        /**
         * Queries only when the "dynamic table name" preference differs from its default
         * "allcontact". The table name is spliced into a quoted SQL identifier.
         * UPPER(contact_name) sorts names case-insensitively. onPostExecute reads the columns by
         * position 0 to 4, so their order here must stay.
         */
        protected Void doInBackground(Void... params) {
            String dynamic_table = PreferenceManager.getDefaultSharedPreferences(act).getString("dynamic table name", "allcontact");
            if (dynamic_table != null && !dynamic_table.equals("allcontact")) {

                cursor = dbhelp.fetchcalllog("select contact_id,contact_name,contact_num, fav,contactImage from '" + dynamic_table + "' order by UPPER(contact_name)");

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // A null cursor means no query ran, so the spinner stays up and no adapter is set.
            if (cursor != null) {
                hideDialog();
                // With zero rows the empty state is shown, but the adapter below is still built
                // from whatever myBooks holds.
                if (cursor.getCount() == 0) {
                    nodata();

                } else {
                    no_contacts.setVisibility(View.GONE);
                    lvContactList.setVisibility(View.VISIBLE);
                    etCCContSearch.setVisibility(View.VISIBLE);

                    if (cursor.getCount() > 15) {
                        sdkversion = Build.VERSION.SDK_INT;
                        if (sdkversion > 10) {

                        }
                    }
                    // Both default to "0", which matches only a contact whose cleaned number is
                    // exactly "0".
                    sipArray = PreferenceManager.getDefaultSharedPreferences(act).getString("siparray", "0");
                    sip_user_pref = PreferenceManager.getDefaultSharedPreferences(act).getString("sipuserarray", "0");
                    // Trims one trailing comma from each string so split does not see it. Both
                    // defaults are "0", which is non-empty, so charAt has a character to read.
                    if (sipArray.charAt(sipArray.length() - 1) == ',')
                        sipArray = sipArray.substring(0, sipArray.length() - 1);
                    if (sip_user_pref.charAt(sip_user_pref.length() - 1) == ',')
                        sip_user_pref = sip_user_pref.substring(0, sip_user_pref.length() - 1);
                    // Split only when there is a comma. "111,222," trims to "111,222" and splits
                    // to ["111","222"]. The user list must then have at least as many entries,
                    // since sip_user[j] is read by the same index.
                    String[] separated = null;
                    String[] sip_user = null;
                    if (sipArray.contains(",")) {
                        separated = sipArray.split(",");
                        sip_user = sip_user_pref.split(",");


                    }

                    myBooks.clear();
                    while (cursor.moveToNext()) {

                        String id = cursor.getString(0);
                        String name = cursor.getString(1);
                        String phoneNumber = cursor.getString(2);
                        String phoneFav = cursor.getString(3);
                        String contactImg = cursor.getString(4);
                        // Keeps digits only, so "+1 (555) 010" becomes "1555010"; the stored
                        // numbers must be digits-only to match.
                        phoneNumber = phoneNumber.replaceAll("\\D", "");

                        if (sipArray.contains(",")) {


                            // A matching number adds one map for each j where separated[j] equals
                            // it. A non-matching number adds an identical unmatched map once per
                            // j. With two stored numbers that gives two equal maps, which the
                            // LinkedHashSet below merges into one.
                            for (int j = 0; j < separated.length; j++) {


                                if (Arrays.asList(separated).contains(phoneNumber)) {

                                    if (separated[j].equals(phoneNumber)) {

                                        hm = new HashMap<String, Object>();
                                        hm.put(CONTACTID, id);
                                        hm.put(CONTACTKEY, name);
                                        hm.put(CONTACTNUMBER, phoneNumber);
                                        hm.put(CONTACTFAV, phoneFav);
                                        hm.put(SIP, sip_label);
                                        hm.put(SIP_USER, sip_user[j]);
                                        hm.put("contactImage", contactImg);
                                        myBooks.add(hm);
                                    }
                                }
 else {

                                    hm = new HashMap<String, Object>();
                                    hm.put(CONTACTID, id);
                                    hm.put(CONTACTKEY, name);
                                    hm.put(CONTACTNUMBER, phoneNumber);
                                    hm.put(CONTACTFAV, phoneFav);
                                    hm.put(SIP, not_sip_label);
                                    hm.put(SIP_USER, "");
                                    hm.put("contactImage", contactImg);
                                    myBooks.add(hm);

                                }


                            }

                        } else {

                            // Without a comma the whole preference string must equal the cleaned
                            // number exactly.
                            if (Arrays.asList(new String[]{sipArray}).contains(phoneNumber)) {

                                hm = new HashMap<String, Object>();
                                hm.put(CONTACTID, id);
                                hm.put(CONTACTKEY, name);
                                hm.put(CONTACTNUMBER, phoneNumber);
                                hm.put(CONTACTFAV, phoneFav);
                                hm.put(SIP, sip_label);
                                hm.put(SIP_USER, sip_user_pref);
                                hm.put("contactImage", contactImg);
                                myBooks.add(hm);

                            }
 else {

                                hm = new HashMap<String, Object>();
                                hm.put(CONTACTID, id);
                                hm.put(CONTACTKEY, name);
                                hm.put(CONTACTNUMBER, phoneNumber);
                                hm.put(CONTACTFAV, phoneFav);
                                hm.put(SIP, not_sip_label);
                                hm.put(SIP_USER, "");
                                hm.put("contactImage", contactImg);
                                myBooks.add(hm);

                            }

                        }


                    }

                }


                // Drop duplicate entries while keeping their order
                Set<HashMap<String, Object>> unique = new LinkedHashSet<HashMap<String, Object>>(myBooks);
                // HashMap equality compares contents, so only rows equal in every key merge; rows
                // with different contact ids stay separate.
                myBooks = new ArrayList<HashMap<String, Object>>(unique);
                // The adapter receives the de-duplicated list, the alphabet data and the caller's
                // screen name, in the "ALL_CONTACT" mode.
                adapter = new ContactsListAdapter(myBooks,
                        act, "ALL_CONTACT", mDataArray, false, get_layout);
                lvContactList.setAdapter(adapter);
                adapter.notifyDataSetChanged();

                adapter.SetOnItemClickListener(new ContactsListAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                    }

                });

                if (from == null || from.length() == 0) {

                } else if (from.equals("Add")) {

                } else if (from.equals("Edit")) {

                }
                // Closed once every row is copied into maps; the next load gets its cursor from a
                // new query.
                cursor.close();
            }

            super.onPostExecute(result);
        }
    }

    /**
     * After the default back handling, opens CallingCard or MakeCall when that is the screen named
     * in "From"; any other value just goes back.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (get_layout.equals("CallingCard")) {
            Intent i = new Intent(this, CallingCard.class);
            startActivity(i);
            finish();
        }
 else if (get_layout.equals("MakeCall")) {
            Intent i = new Intent(this, MakeCall.class);
            startActivity(i);
            finish();
        }

    }


}
