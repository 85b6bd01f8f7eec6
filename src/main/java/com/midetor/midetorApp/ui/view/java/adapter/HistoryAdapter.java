/*
 * Feeds a RecyclerView with call-history records. Each record is shown as a row with a name, a
 * contact photo or letter tile, a call-type icon, a day label, a time and a duration. A null entry
 * in the list is shown as a progress row instead. The constructor adds a scroll listener that asks
 * the OnLoadMoreListener for more records once the end of the list is near, and isLoading blocks
 * further requests until setLoaded is called. Binding picks a number by call type, looks the name
 * up in a local table named in shared preferences, and looks the photo up in the Contacts
 * provider. Row taps open CallHistoryDetail or send an in-app make-call broadcast, and
 * CustomDialogClass sends that same broadcast.
 */
package com.midetor.midetorApp.ui.view.java.adapter;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.midetor.midetorApp.R;
import com.midetor.midetorApp.api.GlobalClass;
import com.midetor.midetorApp.db.DatabaseHelper;
import com.midetor.midetorApp.ui.view.java.CallHistory;
import com.midetor.midetorApp.ui.view.java.CallHistoryDetail;
import com.midetor.midetorApp.ui.view.java.model.Historymodel;
import com.midetor.midetorApp.ui.view.java.model.OnLoadMoreListener;
import com.amulyakhare.textdrawable.TextDrawable;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Set to the position of the row most recently bound that held a record, not to any selected
     * row.
     */
    public int pos = 0;
    /**
     * The call-type constants are matched exactly against Historymodel.getCalltype(). A record
     * whose type matches none of them gets no name set in the row.
     */
    private static final String CALLINGCARD_CALL = "CALLINGCARD";
    private static final String FREE_CALL = "FREE";
    private static final String MISSED_CALL = "MISSED_CALL";
    private static final String INCOMING_CALL = "DID";
    private static final String OUTGOING_CALL = "STANDARD";
    private static final String LOCAL_CALL = "LOCAL";
    GlobalClass gc;
    /**
     * Chosen by the creator of the adapter. When true, names come from retrieveContactName. When
     * false, the raw number is shown.
     */
    Boolean contacts_flag;
    private final int VIEW_TYPE_LOADING = 1;
    /**
     * These public fields are overwritten on each bind, so they only describe the last row bound.
     */
    public String dispositionn;
    public String call_type;
    public String call_date;
    public String call_duration;
    public String call_time;
    public String caller_name;
    private int VIEW_TYPE_ITEM = 0;
    private static final String NORMAL_CLEARING = "NORMAL_CLEARING";
    private static final String USER_BUSY = "USER_BUSY";
    private static final String NO_USER_RESPONSE = "NO_USER_RESPONSE";
    private static final String NO_ANSWER = "NO_ANSWER";
    private static final String ORIGINATOR_CANCEL = "ORIGINATOR_CANCEL";
    private static final String ORIG_CALCEL = "ORIGINATOR_CANCEL";
    String dynamic_table;
    CallHistory historylist;
    public String caller_number;
    private LayoutInflater mInflater;
    DatabaseHelper dbhelp;
    private JSONArray jsonMainNode;
    private Context contextd;
    private List<Historymodel> historymodellist;
    public OnItemClickListener listener;
    private OnLoadMoreListener onLoadMoreListener;
    private boolean isLoading;
    /**
     * Loading starts when the last visible row is within this many rows of the end of the list.
     */
    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;

    public HistoryAdapter(RecyclerView recyclerView, List<Historymodel> historyList, Context context, Boolean flag) {
        historymodellist = historyList;
        contextd = context;
        dbhelp = new DatabaseHelper(contextd);
        contacts_flag = flag;
        gc = GlobalClass.getInstance();
        // Assumes the RecyclerView already has a LinearLayoutManager attached. Any other layout
        // manager makes this cast fail.
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                // Example: with 20 items and row 15 as the last visible one, 20 <= 15 + 5 holds,
                // so more records are requested. At row 14 the test fails. isLoading stops repeat
                // requests while scrolling continues.
                if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    if (onLoadMoreListener != null) {
                        onLoadMoreListener.onLoadMore();
                    }
                    // Set even when no listener is registered. Scrolling then stops triggering
                    // until setLoaded is called.
                    isLoading = true;
                }
            }
        });
    }

    /**
     * The listener should append records, or a null placeholder, and then call setLoaded so the
     * next threshold crossing can request more.
     */
    public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
        this.onLoadMoreListener = mOnLoadMoreListener;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry stands for the loading row. A caller can append null to show the spinner
        // and remove it once the data arrives.
        return historymodellist.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        View v;
        // A view type that matches neither constant leaves vh null. getItemViewType only returns
        // these two values.
        if (viewType == VIEW_TYPE_ITEM) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.history_row, parent, false);
            vh = new HistoryViewHolder(v);
        } else if (viewType == VIEW_TYPE_LOADING) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
            vh = new LoadingViewHolder(v);
        }
        return vh;
    }

    @Override
    public int getItemCount() {
        return historymodellist == null ? 0 : historymodellist.size();
    }

    /**
     * Must be called once each batch has arrived. Until then the scroll listener requests nothing
     * more.
     */
    public void setLoaded() {
        isLoading = false;
    }

    public Object getItem(int location) {
        return historymodellist.get(location);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof HistoryViewHolder) {
            // Each getter below is dereferenced with toString() or equals(), so the call type,
            // caller ID, called number, start time and bill seconds must all be non-null.
            Historymodel hm = historymodellist.get(position);
            hm.getCallstart();
            hm.getCallednum();
            String calletype = hm.getCalltype();
            hm.getBillseconds();
            hm.getNotes();
            hm.getDisposition();
            final HistoryViewHolder historyViewHolder = (HistoryViewHolder) holder;
            call_type = hm.getCalltype().toString();
            // The caller ID is split at '<', and the part after it is used as the number. A caller
            // ID without '<' is used whole.
            String[] callerid = hm.getCallerid().toString().split("<");
            String calledNum = hm.getCallednum().toString();
            // The result of this loop is passed through the digits-and-dots filter below, so
            // newCallerIdstr keeps only digits and '.'. In the example above it becomes
            // "15550100".
            String new_caller_id = callerid[callerid.length - 1];
            // Strip the non-alphanumeric characters from the part after '<'
            Pattern pt = Pattern.compile("[^a-zA-Z0-9]");
            Matcher match = pt.matcher(callerid[callerid.length - 1]);
            while (match.find()) {
                String s = match.group();
                new_caller_id = callerid[callerid.length - 1].replaceAll("\\" + s, "");
            }
            System.out.println("caller string::" + callerid.length);
            String newCallerIdstr = new_caller_id;
            newCallerIdstr = newCallerIdstr.replaceAll("[^\\d.]", "");
            // Incoming and local calls show the caller's number. Outgoing and calling-card calls
            // show the called number. Free calls look up the called number when contacts_flag is
            // set, but otherwise show the caller's number.
            if (calletype.equals(INCOMING_CALL)) {
                if (contacts_flag) {
                    // retrieveContactName returns the stored contact name, or returns the number
                    // unchanged when the table has no matching row.
                    caller_name = retrieveContactName(newCallerIdstr, contextd);
                    // Fills the avatar from the name and number just chosen, so it always matches
                    // the text set on the row.
                    getNameFromNumber(contextd, caller_name, newCallerIdstr, historyViewHolder.contact_photo);
                } else {
                    caller_name = newCallerIdstr;
                    getNameFromNumber(contextd, caller_name, newCallerIdstr, historyViewHolder.contact_photo);
                }
                historyViewHolder.name.setText(caller_name);
            }
            if (calletype.equals(OUTGOING_CALL) || calletype.equals(CALLINGCARD_CALL)) {
                if (contacts_flag) {
                    caller_name = retrieveContactName(calledNum, contextd);
                    getNameFromNumber(contextd, caller_name, calledNum, historyViewHolder.contact_photo);
                } else {
                    caller_name = hm.getCallednum().toString();
                    getNameFromNumber(contextd, caller_name, calledNum, historyViewHolder.contact_photo);
                }
                historyViewHolder.name.setText(caller_name);
            }
            if (calletype.equals(LOCAL_CALL)) {
                if (contacts_flag) {
                    caller_name = retrieveContactName(newCallerIdstr, contextd);
                    getNameFromNumber(contextd, caller_name, newCallerIdstr, historyViewHolder.contact_photo);
                } else {
                    caller_name = newCallerIdstr;
                    getNameFromNumber(contextd, caller_name, newCallerIdstr, historyViewHolder.contact_photo);
                }
                historyViewHolder.name.setText(caller_name);
            }
            if (calletype.equals(FREE_CALL)) {
                if (contacts_flag) {
                    caller_name = retrieveContactName(calledNum, contextd);
                    getNameFromNumber(contextd, caller_name, calledNum, historyViewHolder.contact_photo);
                } else {
                    caller_name = newCallerIdstr;
                    getNameFromNumber(contextd, caller_name, calledNum, historyViewHolder.contact_photo);
                }
                historyViewHolder.name.setText(caller_name);

            }

            // The start time must hold a space between its date and time parts. Index 1 of the
            // split holds the time, and index 0 must parse as yyyy-MM-dd.
            call_date = hm.getCallstart().toString();
            // date_time is an adapter field that is replaced on every bind. Nothing else reads it
            // between binds.
            date_time = split_date_time(call_date);
            call_date = date_time[0];
            call_time = date_time[1];
            dispositionn = hm.getDisposition();
            // Only incoming calls can show the missed icon, chosen from four dispositions. Every
            // other type shows the outgoing icon. A null disposition leaves whatever icon the
            // recycled view already had.
            if (dispositionn != null) {
                if (calletype.equals(INCOMING_CALL)) {
                    if (dispositionn.equals(NO_ANSWER) || dispositionn.equals(NO_USER_RESPONSE) || dispositionn.equals(ORIGINATOR_CANCEL) || dispositionn.equals(USER_BUSY)) {
                        historyViewHolder.call_type_icons.setImageResource(R.drawable.misscall);
                    } else {
                        historyViewHolder.call_type_icons.setImageResource(R.drawable.ic_incomming_call);
                    }
                } else {
                    historyViewHolder.call_type_icons.setImageResource(R.drawable.ic_outgoing_call);
                }
            }
            historyViewHolder.callcountdate.setText(call_date);
            // The date string becomes milliseconds at local midnight. getFormattedDate then turns
            // it into "Today", "Yesterday" or a month/day and weekday label.
            long timeInMilliSec = milliseconds(call_date);
            String date_new = getFormattedDate(timeInMilliSec, "MM/dd , EEE ");
            historyViewHolder.callcountdate.setText(date_new);
            // The hourFormat argument is not read by getFormatedTime, so the output is the 12-hour
            // form, for example "14:05:30" becomes "02:05 PM".
            String time = getFormatedTime(call_time, "HH:mm:ss a");
            historyViewHolder.call_time.setText(time);
            call_duration = hm.getBillseconds().toString();
            // Throws NumberFormatException when the bill seconds are not a plain integer. Example:
            // 125 gives min 2 and sec 5, shown as "2 min 5 sec".
            int secs = Integer.parseInt(call_duration);
            int min = secs / 60;
            int sec = secs - (min * 60);
            historyViewHolder.callduration.setText(min + " min " + sec + " sec");
            if (hm != null && position >= 0) {
                pos = position;
                // bind attaches the click handlers each time a row is bound. The handlers read the
                // position when tapped, not the position at bind time.
                historyViewHolder.bind();
            }
        }
        if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    /**
     * Parses only the date part, in the device's default time zone. An unparsable string is logged
     * and returns 0, which getFormattedDate then formats as an ordinary date.
     */
    public long milliseconds(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        long time = 0;
        try {
            Date mDate = sdf.parse(date);
            time = mDate.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }

    String[] date_time = new String[2];

    /**
     * With a space, the label is split on every space, so "yyyy-MM-dd HH:mm:ss" gives two parts.
     * Without a space, it returns a one-slot array holding null.
     */
    public String[] split_date_time(String label) {
        String[] i = new String[1];
        if (label.contains(" ")) {
            i = label.split(" ");
            String s = i[0];
            String s1 = i[1];
        }
        return i;
    }

    /**
     * Holds the views of one history_row and attaches its click handlers. The whole item view
     * reports taps to the adapter's OnItemClickListener.
     */
    class HistoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView contact_photo, goIntoDetailsSc;
        public TextView name, number, callcountdate, callduration, call_time;
        public ImageView secondarycallicon, call_type_icons;
        public Button edit;
        public Button delete;
        private OnLoadMoreListener mOnLoadMoreListener;
        public LinearLayout callHistoryll;

        public HistoryViewHolder(View itemView) {
            super(itemView);
            contact_photo = (ImageView) itemView.findViewById(R.id.quick_contact_photo);
            callHistoryll = (LinearLayout) itemView.findViewById(R.id.callHistoryll);
            goIntoDetailsSc = (ImageView) itemView.findViewById(R.id.goIntoDetail);
            name = (TextView) itemView.findViewById(R.id.name);
            number = (TextView) itemView.findViewById(R.id.number);
            callcountdate = (TextView) itemView.findViewById(R.id.call_count_and_date);
            callduration = (TextView) itemView.findViewById(R.id.call_duration);
            call_time = (TextView) itemView.findViewById(R.id.call_time);
            secondarycallicon = (ImageView) itemView.findViewById(R.id.secondary_action_icon);
            call_type_icons = (ImageView) itemView.findViewById(R.id.call_type_icons);
            itemView.setOnClickListener(this);
            secondarycallicon.setEnabled(true);

        }

        /**
         * Sets the two click actions for a row. The detail icon opens the detail screen, and the
         * inner layout places a call.
         */
        public void bind() {
            goIntoDetailsSc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Looks the record up by its position at tap time, so the handler follows the
                    // row if items have moved since it was bound.
                    int pos = getLayoutPosition();
                    Historymodel hm = historymodellist.get(pos);
                    String called_no;
                    String name = null, no = null;
                    called_no = hm.getCallednum().toString();
                    String[] callerid = hm.getCallerid().toString().split("<");
                    hm.getCallednum().toString();
                    String new_caller_id = callerid[callerid.length - 1];
                    Pattern pt = Pattern.compile("[^a-zA-Z0-9]");
                    Matcher match = pt.matcher(callerid[callerid.length - 1]);
                    while (match.find()) {
                        String s = match.group();
                        new_caller_id = callerid[callerid.length - 1].replaceAll("\\" + s, "");
                    }
                    String newCallerIdstr = new_caller_id;
                    newCallerIdstr = newCallerIdstr.replaceAll("[^\\d.]", "");
                    if (hm.getCalltype().toString().equals(INCOMING_CALL)) {
                        if (contacts_flag) {
                            name = retrieveContactName(newCallerIdstr, contextd);
                            System.out.println("Name from:" + name);
                            no = newCallerIdstr;
                        } else {
                            name = newCallerIdstr;
                            no = newCallerIdstr;
                        }
                    }
                    if (hm.getCalltype().toString().equals(OUTGOING_CALL)
                            || hm.getCalltype().toString().equals(CALLINGCARD_CALL)) {
                        if (contacts_flag) {
                            name = retrieveContactName(called_no, contextd);
                            no = called_no;
                        } else {
                            name = called_no;
                            no = called_no;
                        }
                    }
                    if (hm.getCalltype().toString().equals(LOCAL_CALL)) {
                        if (contacts_flag) {
                            name = retrieveContactName(newCallerIdstr, contextd);
                            no = newCallerIdstr;
                        } else {
                            name = newCallerIdstr;
                            no = newCallerIdstr;
                        }
                    }
                    // Here a FREE call without contacts_flag passes the called number. The row
                    // text, by contrast, shows the caller's number in that case.
                    if (hm.getCalltype().toString().equals(FREE_CALL)) {
                        if (contacts_flag) {
                            name = retrieveContactName(called_no, contextd);
                            no = called_no;
                        } else {
                            name = called_no;
                            no = called_no;
                        }
                    }
                    // If the call type matched none of the branches above, name and number stay
                    // null and are sent that way in the intent.
                    String type = hm.getCalltype().toString();
                    String date = hm.getCallstart().toString();
                    long timeInMilliSec = milliseconds(date);
                    String date_new = getFormattedDate(timeInMilliSec, "MM/dd , EEE ");

                    String dateTime[] = split_date_time(date);
                    // The time passed on is parsed as HH:mm:ss and sent out as hh:mm with AM/PM,
                    // joined to the formatted date.
                    String time = getFormatedTime(dateTime[1], "hh:mm a");
                    String duration = hm.getBillseconds().toString();
                    String disposition = hm.getDisposition();
                    // contextd must be able to start an activity. A non-activity context would
                    // need the new-task flag, which is not set here.
                    Intent i = new Intent(contextd, CallHistoryDetail.class);
                    i.putExtra("name", name);
                    i.putExtra("number", no);
                    i.putExtra("calltype", type);
                    // Joins a label such as "Today" and a time such as "02:05 PM" into one string.
                    i.putExtra("call_date", date_new + " " + time);
                    i.putExtra("call_duration", duration);
                    i.putExtra("disposition", disposition);
                    contextd.startActivity(i);
                }
            });
            callHistoryll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition can be -1 (NO_POSITION) while the adapter is mid-update,
                    // and get(-1) would then throw.
                    int pos = getAdapterPosition();
                    Historymodel hm = historymodellist.get(pos);
                    String callednum = null;
                    String[] callerid = hm.getCallerid().toString().split("<");
                    hm.getCallednum().toString();
                    String new_caller_id = callerid[callerid.length - 1];
                    Pattern pt = Pattern.compile("[^a-zA-Z0-9]");
                    Matcher match = pt.matcher(callerid[callerid.length - 1]);
                    while (match.find()) {
                        String s = match.group();
                        new_caller_id = callerid[callerid.length - 1].replaceAll("\\" + s, "");
                    }
                    String newCallerIdstr = new_caller_id;
                    newCallerIdstr = newCallerIdstr.replaceAll("[^\\d.]", "");
                    // The number chosen here follows the same type rules as the detail handler:
                    // caller ID digits for incoming and local calls, called number for the rest.
                    if (hm.getCalltype().toString().equals(INCOMING_CALL)) {
                        if (contacts_flag) {
                            retrieveContactName(newCallerIdstr, contextd);
                            callednum = newCallerIdstr;
                        } else {
                            callednum = newCallerIdstr;
                        }
                    }
                    if (hm.getCalltype().toString().equals(OUTGOING_CALL)
                            || hm.getCalltype().toString().equals(CALLINGCARD_CALL)) {
                        if (contacts_flag) {
                            retrieveContactName(hm.getCallednum().toString(), contextd);
                            callednum = hm.getCallednum().toString();
                        } else {
                            hm.getCallednum().toString();
                            callednum = hm.getCallednum().toString();
                        }
                    }
                    if (hm.getCalltype().toString().equals(LOCAL_CALL)) {
                        if (contacts_flag) {
                            retrieveContactName(newCallerIdstr, contextd);
                            callednum = newCallerIdstr;
                        } else {
                            callednum = newCallerIdstr;
                        }
                    }
                    if (hm.getCalltype().toString().equals(FREE_CALL)) {
                        if (contacts_flag) {
                            retrieveContactName(hm.getCallednum().toString(), contextd);
                            callednum = hm.getCallednum().toString();
                        } else {
                            hm.getCallednum().toString();
                            callednum = hm.getCallednum().toString();
                        }
                    }

                    // setPackage limits delivery to receivers in this app's own package that
                    // register for this action. Only the number is sent.
                    Intent intent = new Intent();
                    intent.setAction("com.midetor.midetorApp.phone.history.make_call");
                    intent.putExtra("number", callednum);
                    intent.setPackage(contextd.getPackageName());
                    contextd.sendBroadcast(intent);
                }
            });
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                // getPosition returns the row's current position. The listener gets both the
                // tapped view and that index.
                listener.onItemClick(view, getPosition());
            }
        }
    }

    public void SetOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.listener = mItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Wraps item_loading, whose progress bar onBindViewHolder sets to indeterminate.
     */
    class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        }
    }

    /**
     * Reads the table name from shared preferences, falling back to "allcontact". It then queries
     * contact_name where contact_num equals the number exactly, with single quotes doubled. If
     * several rows match, the last name read wins. If none match, the number is returned
     * unchanged.
     */
    private String retrieveContactName(String numb, Context ctx) {
        SharedPreferences pref1 = PreferenceManager.getDefaultSharedPreferences(ctx);
        dynamic_table = pref1.getString("dynamic table name", "allcontact");
        System.out.println("Number get name:" + numb);
        // The number is compared as given, so the digits-only caller ID and the raw called number
        // may match different stored formats.
        Cursor cursor1 = dbhelp.fetchcalllog("select contact_name from " + "'" + dynamic_table + "'" + " WHERE contact_num ='" + numb.replace("'", "''") + "'");
        if (cursor1.getCount() > 0) {
            while (cursor1.moveToNext()) {
                numb = cursor1.getString(0);
                System.out.println("Number get name:" + numb);
            }
        }
        cursor1.close();
        return numb;
    }

    /**
     * Sets the avatar in this order: a Contacts photo for the number first, then a TextDrawable
     * tile from GlobalClass. An empty number skips the photo lookup.
     */
    public void getNameFromNumber(Context ctx, String name, String number, ImageView ivProfile) {
        Bitmap bm = null;
        TextDrawable drawable;
        if (!number.equals("")) {
            bm = getContactPhoto(number);
        }
        if (bm == null) {
            // A null name builds the tile from the number string itself.
            if (name == null) {
                drawable = gc.name_image(number);
                ivProfile.setImageDrawable(drawable);
            } else {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
                String check_service = pref.getString("check service start or not", "0");
                String letter;
                // When the preference is "1", or the number is empty, the tile letter comes from
                // the name. Otherwise it is the first character of the number.
                if (check_service.equals("1") || number.isEmpty()) {
                    letter = gc.split_word(name);
                } else {
                    // Example: "15550100" gives "1". A non-empty number is guaranteed here,
                    // because an empty one takes the branch above.
                    letter = number.substring(0, 1);
                }
                drawable = gc.name_image(letter);
                ivProfile.setImageDrawable(drawable);
            }
        } else {
            ivProfile.setImageBitmap(bm);
        }
    }

    // Get profile picture if it exists
    public Bitmap getContactPhoto(String phoneNumber) {

        Bitmap bitmap = null;
        // PhoneLookup matches the number against the device's contacts. Only the _ID of the first
        // match is used to find the photo.
        Uri phoneUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Uri photoUri = null;
        ContentResolver cr = contextd.getContentResolver();
        Cursor contact = cr.query(phoneUri, new String[]{ContactsContract.Contacts._ID}, null, null, null);

        if (contact.moveToFirst()) {
            long userId = contact.getLong(contact.getColumnIndex(ContactsContract.Contacts._ID));
            photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, userId);
        } else {
            // No matching contact returns null, so the caller falls back to a letter tile.
            contact.close();
            return null;
        }
        contact.close();
        if (photoUri != null) {
            // Returns null when the contact has no photo, and the method then returns a null
            // bitmap.
            InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, photoUri);
            if (input != null) {
                bitmap = BitmapFactory.decodeStream(input);
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }


    /**
     * Compares the calendar day with today and with yesterday, checking year and day-of-year, and
     * returns "Today" or "Yesterday" on a match. Any other day, in this year or an earlier one,
     * goes through android.text.format.DateFormat with the given pattern, such as "MM/dd , EEE ".
     */
    public String getFormattedDate(long timeInMilliseconds, String dateFormat) {

        new SimpleDateFormat(dateFormat);
        Calendar dTime = Calendar.getInstance();
        dTime.setTimeInMillis(timeInMilliseconds);
        String dateTimeFormatString = dateFormat;
        Calendar now = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        // Subtracting one day through Calendar rolls back across month and year ends. This makes
        // "Yesterday" right on the first day of a year.
        yesterday.add(Calendar.DATE, -1);
        if (now.get(Calendar.YEAR) == dTime.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == dTime.get(Calendar.DAY_OF_YEAR)) {
            return "Today";
        } else if (yesterday.get(Calendar.YEAR) == dTime.get(Calendar.YEAR)
                && yesterday.get(Calendar.DAY_OF_YEAR) == dTime.get(Calendar.DAY_OF_YEAR)) {
            return "Yesterday";
        } else if (now.get(Calendar.YEAR) == dTime.get(Calendar.YEAR)) {
            return DateFormat.format(dateTimeFormatString, dTime).toString();
        } else {
            return DateFormat.format(dateFormat, dTime).toString();
        }
    }

    /**
     * Parses a 24-hour HH:mm:ss and writes hh:mm with AM/PM, so 14 becomes 02 PM and 12 stays
     * 12 PM. A value that cannot be parsed is returned unchanged.
     */
    public String getFormatedTime(String time, String hourFormat) {
        String date = null;
        // Both formats use the default locale, so the AM/PM marker follows the device's language.
        SimpleDateFormat _24HourSDF = new SimpleDateFormat("HH:mm:ss");
        SimpleDateFormat _12HourSDF = new SimpleDateFormat("hh:mm aa");
        try {
            Date _24HourDt = _24HourSDF.parse(time);
            date = _12HourSDF.format(_24HourDt);
        } catch (ParseException e) {
            date = time;
        }
        return date;
    }

    /**
     * A dialog titled with the given name. Its call button sends the same make-call broadcast as a
     * row tap. Any click on the dialog, including the call, dismisses it.
     */
    public class CustomDialogClass extends Dialog implements
            View.OnClickListener {

        public Context c;
        public Dialog d;
        public TextView btn_call;
        String name, number;

        /**
         * The argument order is number then name, which is the reverse of the field assignments
         * below.
         */
        public CustomDialogClass(Context a, String number, String name) {
            super(a);
            this.c = a;
            this.name = name;
            this.number = number;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The layout must contain txttile and btn_call, because the dialog looks up both
            // before use.
            setContentView(R.layout.custom_dialog);
            TextView txttitle = (TextView) findViewById(R.id.txttile);
            txttitle.setText(name);
            btn_call = (TextView) findViewById(R.id.btn_call);
            btn_call.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_call:
                    // Ignore repeated taps within one second
                    if (SystemClock.elapsedRealtime() - lastClickTime > 1000) {
                        lastClickTime = SystemClock.elapsedRealtime();
                        Intent intent = new Intent();
                        intent.setAction("com.midetor.midetorApp.phone.history.make_call");
                        intent.putExtra("number", number);
                        intent.setPackage(contextd.getPackageName());
                        contextd.sendBroadcast(intent);
                    }
                    break;
            }
            dismiss();
        }
    }

    /**
     * Kept on the adapter rather than on each dialog, so the one-second guard covers call taps
     * across all dialogs this adapter creates.
     */
    long lastClickTime = 0;
}
