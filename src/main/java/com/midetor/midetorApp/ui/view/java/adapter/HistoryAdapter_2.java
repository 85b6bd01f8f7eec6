/*
 * Feeds a RecyclerView with call history rows built from a list of Historymodel entries, where a
 * null entry stands for a spinner row shown while more data loads. A scroll listener set up in the
 * constructor asks the OnLoadMoreListener for more data once the last visible row is near the end,
 * and makes no further request until setLoaded is called. Binding a row turns the raw caller id or
 * called number into a digits-only number and, when enabled, maps it to a name through a table in
 * DatabaseHelper. It also picks an avatar from the device contacts or a generated text drawable,
 * and formats the date, time, duration and a call-direction icon. Tapping the details icon starts
 * CallHistoryDetail with the row's values as extras, while tapping the row body opens a dialog
 * whose call button sends a make_call broadcast within the app's own package.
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

/**
 * Uses two view types, 0 for call rows and 1 for the loading spinner, chosen by whether the list
 * entry is null. The public fields below are overwritten on each bind, so they hold the values of
 * the most recently bound row rather than of any particular one.
 */
public class HistoryAdapter_2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Set to the position of the most recently bound call row; the click handlers read their
     * position from the holder instead.
     */
    public int pos = 0;
    CallHistory historylist;
    public String caller_number;
    /**
     * Name shown on the last bound row: the contact name, or the number itself when lookup is off
     * or finds no match.
     */
    public String caller_name;
    DatabaseHelper dbhelp;
    /**
     * Table name, read again from shared preferences on every retrieveContactName call.
     */
    String dynamic_table;
    public OnItemClickListener listener;
    /**
     * Scratch values of the last bound row; call_date first holds the full start string, then only
     * its date part.
     */
    public String call_date,call_duration ,call_time,call_type,dispositionn;
    private Context contextd;
    private OnLoadMoreListener onLoadMoreListener;
    private LayoutInflater mInflater;
    private JSONArray jsonMainNode;
    private List<Historymodel> historymodellist;
    private int lastVisibleItem;
    /**
     * Disposition values. For incoming calls, four of them (NO_ANSWER, NO_USER_RESPONSE,
     * ORIGINATOR_CANCEL, USER_BUSY) mark the call as missed.
     */
    private static final String NORMAL_CLEARING = "NORMAL_CLEARING";
    private static final String NO_ANSWER = "NO_ANSWER";
    private static final String ORIGINATOR_CANCEL = "ORIGINATOR_CANCEL";
    private static final String USER_BUSY = "USER_BUSY";
    private static final String NO_USER_RESPONSE = "NO_USER_RESPONSE";
    private static final String ORIG_CALCEL ="ORIGINATOR_CANCEL";
    private static final String MISSED_CALL = "MISSED_CALL";
    /**
     * Call type values compared with Historymodel.getCalltype. STANDARD, FREE and CALLINGCARD rows
     * show the called number, while DID and LOCAL rows show the caller id.
     */
    private static final String OUTGOING_CALL ="STANDARD";
    private static final String INCOMING_CALL = "DID";
    private static final String FREE_CALL = "FREE";
    private static final String CALLINGCARD_CALL = "CALLINGCARD";
    private static final String LOCAL_CALL = "LOCAL";



    private int totalItemCount;
    /**
     * Must match what getItemViewType returns and onCreateViewHolder checks; a non-null entry is
     * an item row.
     */
    private int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    /**
     * True from the moment a load is requested until setLoaded is called; while it is true,
     * scrolling requests nothing more.
     */
    private boolean isLoading;
    /**
     * Rows from the end at which loading starts. With 20 items and last visible position 15, 20 <=
     * 15 + 5 holds, so a load is requested.
     */
    private int visibleThreshold = 5;

    GlobalClass gc;

    /**
     * Chooses between resolving names through the local contact table (true) and showing bare
     * numbers (false). It is unboxed in every check, so it must not be null.
     */
    Boolean contacts_flag;


    /**
     * Keeps the caller's list by reference, so the caller's later additions or removals show up
     * once the adapter is notified. The RecyclerView must already have a LinearLayoutManager,
     * because it is fetched and cast once here and then used by the scroll listener.
     */
    public HistoryAdapter_2(RecyclerView recyclerView, List<Historymodel> historyList, Context ctx, Boolean contactsFlag) {

        this.historymodellist = historyList;
        this.contextd = ctx;
        dbhelp = new DatabaseHelper(contextd);
        this.contacts_flag = contactsFlag;
        gc = GlobalClass.getInstance();

        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView,
                                   int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Both values are read from the layout manager on every scroll event, so the
                // threshold check runs continually while the list moves.
                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                //added scroll listner to listen the position of items
                if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    if (onLoadMoreListener != null) {
                        onLoadMoreListener.onLoadMore();
                    }
                    // Set even when no listener is registered; from then on, no request is made
                    // until setLoaded resets it.
                    isLoading = true;

                }


            }
        });



    }

    /**
     * The scroll listener reads this field on each check, so the listener can be set after
     * construction.
     */
    public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
        this.onLoadMoreListener = mOnLoadMoreListener;
    }



    /**
     * A null entry renders as the loading spinner row, so appending null shows the spinner at the
     * end of the list.
     */
    @Override
    public int getItemViewType(int position) {
        return historymodellist.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    /**
     * Only view types 0 and 1 occur, because getItemViewType returns no other value.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder = null;


        if (viewType == VIEW_TYPE_ITEM) {

            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_row, parent, false);
            holder = new HistoryViewHolder(v);

        } else if (viewType == VIEW_TYPE_LOADING) {
            View vl = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
            holder = new LoadingViewHolder(vl);
        }

        return holder;


    }

    /**
     * A null list counts as empty.
     */
    @Override
    public int getItemCount() {
        return (historymodellist == null) ? 0 : historymodellist.size();


    }

    /**
     * Must be called after each load finishes, or the scroll listener will not request another
     * page.
     */
    public void setLoaded() {

        isLoading = false;
    }


    /**
     * Returns the raw entry, which is null for a loading row.
     */
    public Object getItem(int location) {
        return historymodellist.get(location);
    }



    /**
     * Call rows are filled from the Historymodel at the position: the name and avatar depend on
     * call type, the icon on disposition, and the date text on the start time. A loading row only
     * has its progress bar set to indeterminate.
     */
    @Override

    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {


        if (holder instanceof HistoryViewHolder) {

            Historymodel hm = historymodellist.get(position);

            hm.getCallstart();
            hm.getCallednum();
            String calletype = hm.getCalltype();
            hm.getBillseconds();
            hm.getNotes();
            hm.getDisposition();



            HistoryViewHolder historyViewHolder = (HistoryViewHolder) holder;




            call_type = hm.getCalltype().toString();
            // Only the text after the "<" of the caller id is used. A caller id without "<" is used
            // whole.
            String[] callerid = hm.getCallerid().toString().split("<");

            String calledNum = hm.getCallednum().toString();

            // Last part after splitting on "<". For "Name <1234>" that is "1234>", and for "1234",
            // which has no "<", it is the whole string.
            String new_caller_id = callerid[callerid.length - 1];

            Pattern pt = Pattern.compile("[^a-zA-Z0-9]");
            Matcher match = pt.matcher(callerid[callerid.length - 1]);
            // Each pass removes one non-alphanumeric character from the untouched part, so only the
            // last match's removal survives. For example, "12-34>" ends as "12-34".
            // new_caller_id stays the whole part when there is no such character.
            while (match.find()) {
                String s = match.group();
                new_caller_id = callerid[callerid.length - 1].replaceAll("\\" + s, "");
            }
            System.out.println("caller string" + callerid);

            String newCallerIdstr = new_caller_id;


            // Keeps only digits and dots, so "12-34" from the loop above becomes "1234". This form
            // is what the contact lookup and avatar use.
            newCallerIdstr = newCallerIdstr.replaceAll("[^\\d.]", "");



                // DID, STANDARD, LOCAL, FREE and CALLINGCARD set the name and avatar. With any
                // other type, the recycled row keeps what it showed before.
                if (calletype.equals(INCOMING_CALL)){

                    // With the flag on, the name comes from the local table and falls back to the
                    // number itself when no row matches.
                    if (contacts_flag) {
                        caller_name = retrieveContactName(newCallerIdstr, contextd);

                        getNameFromNumber(caller_name, newCallerIdstr, historyViewHolder.contact_photo);





                    }
                    else
                    {
                        caller_name = newCallerIdstr;
                        getNameFromNumber(caller_name, newCallerIdstr, historyViewHolder.contact_photo);


                     }
                    historyViewHolder.name.setText(caller_name);



                }
            // Outgoing, free and calling-card rows identify the other party by the called number
            // rather than the caller id.
            if (calletype.equals(OUTGOING_CALL) || calletype.equals(FREE_CALL) || calletype.equals(CALLINGCARD_CALL)){
                if (contacts_flag) {
                    caller_name = retrieveContactName(calledNum, contextd);

                    getNameFromNumber(caller_name, calledNum, historyViewHolder.contact_photo);


                }
                else
                {
                    caller_name = hm.getCallednum().toString();
                    getNameFromNumber(caller_name, calledNum, historyViewHolder.contact_photo);
                }
                historyViewHolder.name.setText(caller_name);


            }
            // LOCAL rows resolve the same way as DID rows, from the caller id.
            if (calletype.equals(LOCAL_CALL)){
                if (contacts_flag) {
                    caller_name = retrieveContactName(newCallerIdstr, contextd);

                    getNameFromNumber(caller_name, newCallerIdstr, historyViewHolder.contact_photo);


                }
                else
                {
                    caller_name = newCallerIdstr;
                    getNameFromNumber(caller_name, newCallerIdstr, historyViewHolder.contact_photo);
                }
                historyViewHolder.name.setText(caller_name);


            }
            call_date = hm.getCallstart().toString();


            System.out.println("Call date : " + call_date);

            // The start time is expected as a date and a time separated by a space, in the form
            // yyyy-MM-dd HH:mm:ss. split_date_time yields the two parts, which are stored in the
            // shared date_time field.
            date_time = split_date_time(call_date);
            call_date = date_time[0];
            call_time = date_time[1];

            System.out.println("Call date 1 : " + call_date);
            System.out.println("Call date time : " + call_time);


            dispositionn = hm.getDisposition();



            // When the disposition is null, the icon stays as it was on the recycled row. Only
            // incoming (DID) calls can show the missed icon; every other type gets the outgoing
            // icon, whatever its disposition.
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


            // milliseconds parses only the date part, as local midnight, and gives 0 if it cannot
            // be parsed. getFormattedDate then turns that into Today, Yesterday or MM/dd , EEE
            // text, replacing the raw date set just above.
            long timeInMilliSec = milliseconds(call_date);


            String date_new = getFormattedDate(timeInMilliSec, "MM/dd , EEE ");

            historyViewHolder.callcountdate.setText(date_new);


            String time = getFormatedTime(call_time, "HH:mm:ss a");
            historyViewHolder.call_time.setText(time);


            // Billed seconds must be an integer string, since Integer.parseInt throws otherwise.
            // For 125 seconds, min is 2 and sec is 125 - 120 = 5, shown as "2 min 5 sec".
            call_duration = hm.getBillseconds().toString();
            int secs = Integer.parseInt(call_duration);
            int min = secs / 60;


            int sec = secs - min * 60;

            historyViewHolder.callduration.setText(min + " min " + sec + " sec");



            // bind attaches new click listeners on every bind. Those listeners look up their entry
            // by the holder's position at click time, not by pos.
            if (hm != null && position >= 0) {
                pos = position;
                historyViewHolder.bind();

            }

        }
        if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }

    }

    /**
     * Parses a yyyy-MM-dd prefix in the default time zone and returns the epoch milliseconds of
     * that day's start. SimpleDateFormat.parse ignores any text after the date, and a parse
     * failure leaves the result at 0.
     */
    public long milliseconds (String date)
    {
        long time = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date mDate = sdf.parse(date);

            time = mDate.getTime();
            System.out.println("Date in milli :: " + time);


        } catch (ParseException e) {
            e.printStackTrace();
        }

        return time;
    }

    /**
     * Holds the last split result from onBindViewHolder; each bind replaces it with a new array.
     */
    String [] date_time = new String[2];
    /**
     * Splits on single spaces, so "date time" yields two parts. A label without a space yields a
     * one-element array holding null rather than the label.
     */
    public String[] split_date_time(String label)
    {
        String i[] = new String[1];

        if (label.contains(" ")){

            i = label.split(" ");
            String s= i[0];
            String p= i[1];
        }


        return i;
    }




    /**
     * Callback for taps on a whole row, given the tapped view and the holder's position.
     */
    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }



    /**
     * Registers the row tap callback used by HistoryViewHolder.onClick, replacing any earlier one.
     */
    public void SetOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.listener = mItemClickListener;
    }





    /**
     * Looks up the row's views once. bind must run on each binding to attach the details and
     * dialog click handlers.
     */
    class HistoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public LinearLayout callHistoryll;
        public ImageView call_type_icons,contact_photo;
        public TextView callduration, callcountdate, name, call_time, number;
        private OnLoadMoreListener mOnLoadMoreListener;
        public ImageView goIntoDetailsSc,secondarycallicon;
        public Button delete;
        public Button edit;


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


            // Whole-row taps go to the adapter's listener, if one is set.
            itemView.setOnClickListener(this);
            secondarycallicon.setEnabled(true);




        }
        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onItemClick(view, getPosition());

            }
        }

        /**
         * Both handlers recompute the name and number from the clicked entry, using the same
         * caller id parsing and call type rules as onBindViewHolder. They do not use the shared
         * fields, which later binds overwrite.
         */
        public void bind() {
            goIntoDetailsSc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String name = null;
                    String no = null;
                    String called_no = null;

                    // Read when the icon is clicked, so the entry matches the row's current place
                    // in the list.
                    final int pos = getLayoutPosition();
                    Historymodel hm = historymodellist.get(pos);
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
                    System.out.println("caller string" + callerid);

                    String newCallerIdstr = new_caller_id;


                    newCallerIdstr = newCallerIdstr.replaceAll("[^\\d.]", "");



                    System.out.println("new string" + newCallerIdstr);

                    if (hm.getCalltype().toString().equals(INCOMING_CALL)) {

                        if (contacts_flag) {

                            name = retrieveContactName(newCallerIdstr, contextd);

                            no = newCallerIdstr;
                        }
                        else
                        {
                            name = newCallerIdstr;
                            no = newCallerIdstr;

                        }

                    }

                    if (hm.getCalltype().toString().equals(OUTGOING_CALL) || hm.getCalltype().toString().equals(FREE_CALL)
                            || hm.getCalltype().toString().equals(CALLINGCARD_CALL)) {

                    if (contacts_flag) {
                        name = retrieveContactName(called_no, contextd);
                        no = called_no;

                    }
                    else
                    {
                    name = called_no;
                     no = called_no;

                    }
                    }

                    if (hm.getCalltype().toString().equals(LOCAL_CALL)) {
                        if (contacts_flag) {

                            name = retrieveContactName(newCallerIdstr, contextd);

                            no = newCallerIdstr;
                        }
                        else
                        {
                            name = newCallerIdstr;
                            no = newCallerIdstr;

                        }
                    }


                    String type = hm.getCalltype().toString();


                    String date = hm.getCallstart().toString();
                    long timeInMilliSec = milliseconds(date);
                    String date_new = getFormattedDate(timeInMilliSec, "MM/dd , EEE ");

                    // The start string is split again here. Index 1 is its time part, which
                    // getFormatedTime turns into 12-hour text, so call_date carries text such as
                    // "Today 02:05 PM".
                    String[] dateTime = split_date_time(date);


                    String time = getFormatedTime(dateTime[1], "hh:mm a");
                    String duration = hm.getBillseconds().toString();
                    String disposition = hm.getDisposition();


                    // name and number stay null for call types outside the five handled above; the
                    // extras are passed under these keys as they stand.
                    Intent i = new Intent(contextd, CallHistoryDetail.class);
                    i.putExtra("name", name);
                    i.putExtra("number", no);
                    i.putExtra("calltype", type);
                    i.putExtra("call_date", date_new+" " +time);
                    i.putExtra("call_duration", duration);
                    i.putExtra("disposition", disposition);
                    contextd.startActivity(i);

                }
            });

        // Tapping the row body opens the call dialog for the resolved number instead of the
        // details screen.
        callHistoryll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String callednum = null;
                String name = null;

                final int pos = getAdapterPosition();

               Historymodel hm = historymodellist.get(pos);

                String[] callerid = hm.getCallerid().toString().split("<");
                hm.getCallednum().toString();
                String new_caller_id = callerid[callerid.length - 1];
                Pattern pt = Pattern.compile("[^a-zA-Z0-9]");
                Matcher match = pt.matcher(callerid[callerid.length - 1]);
                while (match.find()) {
                    String s = match.group();
                    new_caller_id = callerid[callerid.length - 1].replaceAll("\\" + s, "");
                }
                System.out.println("caller string" + callerid);

                String newCallerIdstr = new_caller_id;


                newCallerIdstr = newCallerIdstr.replaceAll("[^\\d.]", "");



                System.out.println("new string" + newCallerIdstr);

                if (hm.getCalltype().toString().equals(INCOMING_CALL)) {

                    if (contacts_flag) {

                        name = retrieveContactName(newCallerIdstr, contextd);

                        callednum = newCallerIdstr;
                    }
                    else
                    {
                        name = newCallerIdstr;
                        callednum = newCallerIdstr;

                    }

                }

                if (hm.getCalltype().toString().equals(OUTGOING_CALL) || hm.getCalltype().toString().equals(FREE_CALL)
                        || hm.getCalltype().toString().equals(CALLINGCARD_CALL)) {

                    if (contacts_flag) {
                        name = retrieveContactName(hm.getCallednum().toString(), contextd);
                        callednum = hm.getCallednum().toString();

                    }
                    else
                    {
                        name = hm.getCallednum().toString();
                        callednum = hm.getCallednum().toString();

                    }
                }

                if (hm.getCalltype().toString().equals(LOCAL_CALL)) {
                    if (contacts_flag) {

                        name = retrieveContactName(newCallerIdstr, contextd);

                        callednum = newCallerIdstr;
                    }
                    else
                    {
                        name = newCallerIdstr;
                        callednum = newCallerIdstr;
                    }
                }




                // callednum and name may be null for call types other than DID, STANDARD, LOCAL,
                // FREE and CALLINGCARD.
                CustomDialogClass cdd=new CustomDialogClass(contextd,callednum,name);
                cdd.show();

            }
        });

        }
    }



    /**
     * A dialog showing one name and a call button; both values are fixed when it is constructed.
     */
    public class CustomDialogClass extends Dialog implements
            View.OnClickListener {

        public Context c;
        public Dialog d;
        public TextView btn_call;
        String number;
        String name;



        /**
         * name becomes the title text and number goes into the broadcast; either may be null.
         */
        public CustomDialogClass(Context a,String number,String name) {
            super(a);
            this.c = a;
            this.name = name;

            this.number = number;
        }






        /**
         * The layout is set here, so the views exist only after show() has triggered onCreate.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.custom_dialog);
            TextView txttitle= (TextView) findViewById(R.id.txttile);

            txttitle.setText(name);
            btn_call = (TextView) findViewById(R.id.btn_call);

            btn_call.setOnClickListener(this);
        }

        /**
         * Any click routed here dismisses the dialog; only the call button also sends the
         * broadcast.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_call:
                    Intent intent = new Intent();
                    intent.setAction("com.midetor.midetorApp.phone.history.make_call");
                    intent.putExtra("number",number);
                    // setPackage limits delivery to receivers in this app's own package. The
                    // broadcast goes out through the adapter's context, not the dialog's.
                    intent.setPackage(contextd.getPackageName());
                    contextd.sendBroadcast(intent);
                    break;
                default:
                    break;
            }
            dismiss();
        }
    }

    /**
     * Holder for the spinner row shown for null list entries.
     */
    class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        }
    }

    /**
     * Returns the contact_name of the last row whose contact_num contains numb, or numb itself
     * when no row matches. The table name comes from the default shared preferences under "dynamic
     * table name", falling back to allcontact.
     */
    private String retrieveContactName(String numb, Context context) {


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        dynamic_table = prefs.getString("dynamic table name", "allcontact");

        // quotes are doubled so the number cannot break out of the SQL string literal
        Cursor cursor1 = dbhelp.fetchcalllog("select contact_name from "+ "'" + dynamic_table + "'" + " WHERE contact_num like'%" + numb.replace("'", "''") + "%'");

        // With several matches, each pass overwrites numb, so the last row the cursor returns
        // wins.
        if (cursor1.getCount() > 0) {

            while (cursor1.moveToNext()) {

                numb = cursor1.getString(0);

            }
        }
        cursor1.close();
        return numb;
    }

    /**
     * Sets an avatar: the contact photo when the device contacts have one for the number,
     * otherwise a drawable from gc.name_image. That call gets the number when name is null, or
     * gc.split_word(name) otherwise.
     */
    public void getNameFromNumber(String name, String number, ImageView ivProfile) {

        Bitmap bm = getContactPhoto(number);
        if (bm == null) {
            if (name == null) {
                TextDrawable drawable = gc.name_image(number);
                ivProfile.setImageDrawable(drawable);


            } else {
                String letter = gc.split_word(name);
                TextDrawable drawable = gc.name_image(letter);
                ivProfile.setImageDrawable(drawable);


            }

        } else {

            ivProfile.setImageBitmap(bm);

        }
    }

    /**
     * Looks the number up through ContactsContract.PhoneLookup, takes the first matching contact's
     * id and decodes its photo stream. Returns null when no contact matches or the contact has no
     * photo.
     */
    public Bitmap getContactPhoto(String phoneNumber) {
        Bitmap bitmap = null;
        Uri photoUri = null;
        System.out.println("History number in getContactPhoto::: " + phoneNumber);
        // Uri.encode keeps characters such as + or # from being read as URI syntax in the path
        // segment.
        Uri phoneUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));

        ContentResolver cr = contextd.getContentResolver();
        Cursor contact = cr.query(phoneUri, new String[]{ContactsContract.Contacts._ID}, null, null, null);

        // Only the first match is used when several contacts share the number.
        if (contact.moveToFirst()) {
            long userId = contact.getLong(contact.getColumnIndex(ContactsContract.Contacts._ID));
            photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, userId);
        }
        contact.close();
        if (photoUri != null) {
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
     * Compares calendar year and day-of-year with now and with the same moment a day earlier, so
     * the result goes by calendar day in the default time zone, not by elapsed hours. Anything
     * older than yesterday is formatted with dateFormat through Android's DateFormat, in the same
     * way for this year and for other years.
     */
    public String getFormattedDate(long timeInMilliseconds, String dateFormat) {

        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        Calendar dTime = Calendar.getInstance();
        dTime.setTimeInMillis(timeInMilliseconds);
        Calendar now = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);

        String dateTimeFormatString = dateFormat;
        if (now.get(Calendar.YEAR) == dTime.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == dTime.get(Calendar.DAY_OF_YEAR)) {
            return "Today";
        } else if (yesterday.get(Calendar.YEAR) == dTime.get(Calendar.YEAR) && yesterday.get(Calendar.DAY_OF_YEAR) == dTime.get(Calendar.DAY_OF_YEAR)) {
            return "Yesterday";
        } else if (now.get(Calendar.YEAR) == dTime.get(Calendar.YEAR)) {
            return DateFormat.format(dateTimeFormatString, dTime).toString();
        } else {
            return DateFormat.format(dateFormat, dTime).toString();
        }

    }






    /**
     * The input is parsed as a 24-hour HH:mm:ss and always shown as hh:mm with AM/PM. For
     * example, "14:05:00" becomes "02:05 PM" and "12:05:00" "12:05 PM". Unparseable input is
     * returned unchanged.
     */
    public String getFormatedTime(String time, String hourFormat) {

        // Strict 24-hour input pattern. SimpleDateFormat.parse stops at the end of the pattern, so
        // any text after the seconds is ignored.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
        final SimpleDateFormat dateFormat2 = new SimpleDateFormat("hh:mm aa");
        String callhistoryTime;
        Date date1;
        try {
            date1 = dateFormat.parse(time);
            callhistoryTime = dateFormat2.format(date1);
        } catch (ParseException e) {

            callhistoryTime = time;
        }

        return callhistoryTime;


    }



}
