/*
 * Shows contact rows in a RecyclerView with alphabetical section headers, a fast-scroll section
 * index, a favourite star and a tap dialog for calling or deleting. Each row is a map holding a
 * name, number, contact id, Base64 image and a "contactfav" flag. Books is the list on screen, and
 * ValueFilter replaces it with name matches taken from mStringFilterList. onBindViewHolder fills a
 * row's text, picture and header, then ViewHolder.bind wires its buttons: the star writes the flag
 * to the database, the edit icon opens the device contact, and a row tap opens CustomDialogClass,
 * which broadcasts call or delete requests to the app's own package.
 */
package com.midetor.midetorApp.ui.view.java.adapter;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.midetor.midetorApp.R;
import com.midetor.midetorApp.api.GlobalClass;
import com.midetor.midetorApp.db.DatabaseHelper;
import com.midetor.midetorApp.ui.view.java.FavouriteContacts;
import com.amulyakhare.textdrawable.TextDrawable;
import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.crashlytics.android.Crashlytics;
import com.pkmmte.view.CircularImageView;

import in.myinnos.alphabetsindexfastscrollrecycler.utilities_fs.StringMatcher;

import io.fabric.sdk.android.Fabric;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as both the RecyclerView adapter and the SectionIndexer for a letter fast-scroller. Every
 * lookup goes through Books, so any change to that list must be followed by a notify call before
 * rows are bound again.
 */
public class FavouriteContactsAdapter extends RecyclerView.Adapter<FavouriteContactsAdapter.ViewHolder> implements SectionIndexer {

    public View view;
    public LayoutInflater inflate;
    /**
     * Source list for filtering, set once in the constructor. addData does not change it, so a
     * later filter draws from the constructor's rows again.
     */
    private ArrayList<HashMap<String, Object>> mStringFilterList;
    public ViewHolder holder;
    public TextView  txtnum;
    /**
     * Key under which each row map holds the display name; headers, sorting into sections and
     * filtering all use it.
     */
    public final static String CONTACTKEY = "contactname";
    /**
     * Key under which each row map holds the number shown under the name and passed on to calls,
     * deletes and the database row.
     */
    public final static String CONTACTNumber = "duration";
    public LinearLayout header;
    public TextView txttype;
    public Bitmap mIcon1;
    public Bitmap mIcon2;
    public String[] favstar1;
    private FavouriteContacts fav;
    DatabaseHelper dbHelp;
    public Context ctx;
    LinearLayout contactListLayout;
    public TextView alpha;
    HashMap<String, Integer> alphaIndexer;
    String[] sections;
    private ArrayList<Integer> mSectionPositions;
    private ArrayList<HashMap<String, Object>> MyBooks;
    /**
     * List currently displayed; the constructor, addData and the filter's publishResults each
     * replace it outright.
     */
    private ArrayList<HashMap<String, Object>> Books;
    CircularImageView contact_image;
    public TextView txtname;
    String pasteData = "";
    /**
     * Index 0 ("#") stands for names starting with a digit, and indices 1 to 26 are the letters,
     * so a section index from the scroller maps straight to a character here.
     */
    private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    public String server_ip = "";
    int pos1;
    GlobalClass gc;
    private LayoutInflater mInflater;
    private List<String> mDataArray;
    private FavouriteContactsAdapter.ValueFilter valueFilter;
    /**
     * Written by whichever dialog was opened last, and read by that dialog's call and delete
     * buttons.
     */
    public String delsipnumber = "";
    public String delnumber = "";
    TranslateAnimation animation;
    AnimationSet set;
    public int i = 0, flag = 0, pos = 0, favflag = 0;
    /**
     * "FAV" marks the favourites screen: only then does an unstar remove the row and does the
     * dialog show its delete button.
     */
    String from;
    private int lastPosition = -1;
    /**
     * Keeps swipe-open state per row so it can be saved and restored through saveStates and
     * restoreStates.
     */
    private final ViewBinderHelper binderHelper = new ViewBinderHelper();
    /**
     * Shared by every dialog from this adapter, so the one-second call guard applies across
     * dialogs and not per dialog.
     */
    long lastClickTime = 0;

    public ArrayList<HashMap<String, Object>> getBooks() {
        return Books;
    }

    /**
     * Keeps listData as MyBooks, builds the displayed list from it, and prepares the inflater,
     * database helper and GlobalClass instance that binding and the star button use.
     */
    public FavouriteContactsAdapter(ArrayList<HashMap<String, Object>> listData, Context context,
                                    String str, List<String> dataset) {
        ctx = context;
        MyBooks = listData;
        ArrayList<HashMap<String, Object>> UniqueBooks = new ArrayList<>();
        mDataArray = dataset;
        if (listData.size() > 1) {
            for (int i = 0; i < listData.size(); i++) {
                if (!(i == listData.size() - 1)) {
                    if (listData.get(i).get(CONTACTKEY).toString().equals(listData.get(i).get(CONTACTKEY).toString())) {
                        UniqueBooks.add(listData.get(i));
                    }
                } else {
                    UniqueBooks.add(listData.get(i));
                }
            }
        } else {
            // With zero or one entry the given list object itself is used, so it is shared with
            // MyBooks, Books and mStringFilterList.
            UniqueBooks = listData;
        }
        // Books and mStringFilterList start as the same list object, so changes made through Books
        // before any filtering also show in the filter source.
        Books = UniqueBooks;
        mStringFilterList = UniqueBooks;
        from = str;
        mInflater = LayoutInflater.from(context);
        dbHelp = new DatabaseHelper(ctx);
        alphaIndexer = new HashMap<String, Integer>();
        gc = GlobalClass.getInstance();
    }

    public OnItemClickListener listener;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Fabric.with(ctx, new Crashlytics());
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fav_contact_entry, parent, false);

        return new ViewHolder(v);
    }

    /**
     * Swaps the displayed list without notifying the RecyclerView; the caller has to call a notify
     * method afterwards.
     */
    public void addData(ArrayList<HashMap<String, Object>> books) {
        this.Books = books;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(final FavouriteContactsAdapter.ViewHolder holder, final int position) {
        String label = (String) Books.get(position).get(CONTACTKEY);
        holder.fl_AddToFav.setTag(position);
        final String s = (String) Books.get(position).get("contactfav");
        // Header and separator are reset to visible on every bind because rows are recycled;
        // otherwise a row hidden earlier would stay hidden at a new position.
        holder.cont_alpha_seperator.setVisibility(View.VISIBLE);
        holder.header.setVisibility(View.VISIBLE);

        char firstChar = label.toUpperCase().charAt(0);
        // A header shows only where the first letter differs from the previous row's. For "Anna",
        // "Adam", "Ben" the headers appear at positions 0 and 2, and position 1 hides its own.
        if (position == 0) {
            setSection(holder, label);
        } else {
            String preLabel = (String) Books.get(position - 1).get(CONTACTKEY);
            char preFirstChar = preLabel.toUpperCase().charAt(0);
            if (firstChar != preFirstChar) {
                setSection(holder, label);
            } else {
                holder.header.setVisibility(View.GONE);
                holder.cont_alpha_seperator.setVisibility(View.GONE);

            }
            if (label.equals(preLabel)) {
                System.out.println("Contact myListadapter label : " + label + " Pre label : " + preLabel);
                holder.contactimage.setVisibility(View.VISIBLE);
                holder.txtname.setVisibility(View.VISIBLE);
            } else {
                holder.contactimage.setVisibility(View.VISIBLE);
                holder.txtname.setVisibility(View.VISIBLE);
            }
        }

        String sip_name = (String) Books.get(position).get(CONTACTNumber);
        holder.txtname.setText(label);
        holder.textSipUser.setText(sip_name);

        // A stored Base64 picture is used when it decodes; otherwise the row gets a text drawable
        // built from the name through gc.split_word and gc.name_image.
        String im = (String) Books.get(position).get("contactImage");
        Bitmap bm = StringToBitMap(im);
        if (bm != null) {
            holder.contactimage.setImageBitmap(bm);
        } else {
            String letter = gc.split_word(label);
            TextDrawable drawable = gc.name_image(letter);
            holder.contactimage.setImageDrawable(drawable);
        }

        // bind runs only while the position is inside Books, because bind indexes Books by the
        // holder's adapter position.
        if (Books != null && position >= 0 && position < Books.size()) {
            holder.bind();
        }
    }


    /**
     * Decodes a Base64 string to a Bitmap. BitmapFactory gives null for bytes that are not an
     * image, and any exception while decoding also gives null, so callers fall back to the text
     * drawable.
     */
    public Bitmap StringToBitMap(String encodedString) {
        try {
            byte[] encodeByte = Base64.decode(encodedString, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        } catch (Exception e) {
            e.getMessage();
            return null;
        }
    }

    @Override
    public int getItemCount() {
        return Books.size();
    }

    public Object getItem(int location) {
        return Books.get(location);
    }


    @Override
    public int getSectionForPosition(int position) {
        return 0;

    }

    @Override
    public Object[] getSections() {
        // Builds the 27 labels "#", "A" to "Z" in the same order as mSections, so label index and
        // section index match.
        String[] sections = new String[mSections.length()];
        for (int i = 0; i < mSections.length(); i++) {
            sections[i] = String.valueOf(mSections.charAt(i));
        }
        return sections;
    }

    @Override
    public int getPositionForSection(int section) {
        // Walks backwards from the requested section until one has a matching row, then returns
        // that row's position. Asking for "C" (index 3) when no name starts with C but "Ben" sits
        // at row 4 returns 4 from the "B" pass, and 0 is returned if nothing matches down to "#".
        for (int i = section; i >= 0; i--) {
            for (int i1 = 0; i1 < getItemCount(); i1++) {
                String cont_no = (String) ((HashMap<String, Object>) getItem(i1)).get(CONTACTKEY);

                // Section index 0 is "#", so a row matches if its first character is any of the
                // digits 0 to 9.
                if (i == 0) {
                    // Section "#" matches names starting with a digit
                    for (int k = 0; k <= 9; k++) {
                        if (StringMatcher.match(String.valueOf(cont_no.charAt(0)).toUpperCase(), String.valueOf(k).toUpperCase())) {
                            return i1;

                        }
                    }
                } else {
                    if (StringMatcher.match(String.valueOf(cont_no.charAt(0)).toUpperCase(), String.valueOf(mSections.charAt(i)).toUpperCase())) {
                        return i1;
                    }
                }
            }
        }
        return 0;
    }


    /**
     * Shows the device contact photo for the number if there is one, else a text drawable built
     * from the name. The provider query runs on the calling thread.
     */
    public void getNameFromNumber(String name, String number, ImageView ivProfile) {

        Bitmap bm = getContactPhoto(number);
        if (bm == null) {
            String letter = gc.split_word(name);
            TextDrawable drawable = gc.name_image(letter);
            ivProfile.setImageDrawable(drawable);
        } else {
            ivProfile.setImageBitmap(bm);
        }
    }


    /**
     * Header text is three spaces followed by the label's first character in upper case.
     */
    private void setSection(ViewHolder holder, String label) {
        holder.alpha.setText("   " + label.substring(0, 1).toUpperCase());
    }


    /**
     * Looks the number up through PhoneLookup, turns the first match's _ID into a contact URI and
     * decodes that contact's photo stream. Returns null when no contact matches or the contact has
     * no photo.
     */
    public Bitmap getContactPhoto(String phoneNumber) {
        Bitmap bitmap = null;
        Uri phoneUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Uri photoUri = null;
        ContentResolver cr = ctx.getContentResolver();

        Cursor contact = cr.query(phoneUri, new String[]{ContactsContract.CommonDataKinds.Phone._ID}, null, null, null);
        if (contact.moveToFirst()) {
            long userId = contact.getLong(contact.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
            photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, userId);
        }
        try {
            contact.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // photoUri stays null when the lookup cursor had no rows, which skips the photo read.
        if (photoUri != null) {
            InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, photoUri);
            if (input != null) {
                bitmap = BitmapFactory.decodeStream(input);
            }
        }
        return bitmap;

    }


    /**
     * Creates the filter once and returns the same instance on later calls.
     */
    public Filter getFilter() {
        if (valueFilter == null) {
            valueFilter = new FavouriteContactsAdapter.ValueFilter();
        }
        return valueFilter;
    }


    /**
     * Returns the _ID of the first contact matching the number, or null when none match.
     */
    public Long getID(String pnum, Context c) {
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(pnum));
        Cursor cursor = c.getContentResolver().query(uri, new String[]{PhoneLookup._ID}, null, null, null);
        if (cursor.moveToNext()) {
            return cursor.getLong(cursor.getColumnIndex(PhoneLookup._ID));
        }
        return null;
    }

    /**
     * Returns the phone TYPE of the first contact matching the number, or 0 when none match.
     */
    public int gettype(String pnum, Context c) {
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(pnum));
        Cursor cursor = c.getContentResolver().query(uri, new String[]{PhoneLookup.TYPE}, null, null, null);
        if (cursor.moveToNext()) {
            return cursor.getInt(cursor.getColumnIndex(PhoneLookup.TYPE));
        }
        return 0;

    }


    /**
     * Reads every matching row and keeps the last _ID seen, so with several matches the final row
     * wins; returns null for no match or a null cursor.
     */
    public String getContactIdFromNumber(Context contactContext, String contactNumber) {
        String[] projection = new String[]{ContactsContract.PhoneLookup._ID};
        String contact_id = null;
        ContentResolver contentResolver = contactContext.getContentResolver();
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(contactNumber));
        Cursor cursor =
                contentResolver.query(uri, projection, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String PhoneContactID = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
                System.out.println("contactMatch id: " + PhoneContactID);
                contact_id = PhoneContactID;
            }
            cursor.close();
        }
        return contact_id;
    }


    /**
     * Holds one row's views. The constructor only finds them, and bind, which onBindViewHolder
     * calls on every bind, attaches the per-row listeners.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView info;
        TextView txttype;
        LinearLayout header;
        View cont_alpha_seperator;
        TextView txtname;
        TextView textSipUser;
        TextView alpha;
        CircularImageView contactimage;
        LinearLayout fl_AddToFav;
        private SwipeRevealLayout swipeview;
        ImageView ivAddToFav1;
        ImageView idedit;
        LinearLayout contactListLayout;
        TextView mTextView;

        ViewHolder(View itemView) {
            super(itemView);
            header = (LinearLayout) itemView.findViewById(R.id.section1);
            cont_alpha_seperator = itemView.findViewById(R.id.cont_alpha_seperator1);
            txtname = (TextView) itemView.findViewById(R.id.contactEntryText1);
            textSipUser = (TextView) itemView.findViewById(R.id.textSipUser1);
            alpha = (TextView) itemView.findViewById(R.id.alpha1);
            contactimage = (CircularImageView) itemView.findViewById(R.id.contact_image1);
            swipeview = (SwipeRevealLayout) itemView.findViewById(R.id.swipelayout1);
            fl_AddToFav = (LinearLayout) itemView.findViewById(R.id.delete_layout1);
            // Each row keeps its own layout, so bind() attaches the row-tap listener to this row.
            contactListLayout = (LinearLayout) itemView.findViewById(R.id.linearLayout31);
            ivAddToFav1 = (ImageView) itemView.findViewById(R.id.idFav1);
            idedit = (ImageView) itemView.findViewById(R.id.idFav11);
            // A tap on the whole item goes to onClick below, which passes it to the adapter's
            // listener when one is set.
            itemView.setOnClickListener(this);
            header.setVisibility(View.VISIBLE);

        }

        /**
         * Reads the row's id, name and number once at bind time; the listeners capture these
         * values, while the star button reads the position again when tapped.
         */
        public void bind() {
            // Closes any revealed swipe panel so a recycled row never starts open.
            swipeview.close(true);
            final int pos = getAdapterPosition();
            final String contID = (String) Books.get(pos).get("contactid");
            final String getName = (String) Books.get(pos).get("contactname");
            System.out.println("getName : " + getName);
            final String phNo = (String) Books.get(pos).get(CONTACTNumber);
            System.out.println("getPhNo : " + phNo);

            ivAddToFav1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Position is read again at click time because earlier removals in favourites
                    // mode can shift rows after bind.
                    int pos = getAdapterPosition();
                    ivAddToFav1 = (ImageView) v.findViewById(R.id.idFav1);
                    getContactIdFromNumber(ctx, phNo);
                    // A fresh map replaces the row, copying id, name, number and image and holding
                    // the flipped flag.
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("contactid", contID);
                    map.put("contactname", getName);
                    map.put(CONTACTNumber, phNo);
                    map.put("contactImage", Books.get(pos).get("contactImage"));
                    String fav = (String) Books.get(pos).get("contactfav");
                    System.out.println("add click fav " + fav);
                    // "1" turns into "0", and any other value turns into "1".
                    if (fav.equals("1")) {
                        fav = "0";
                        map.put("contactfav", "0");
                        ivAddToFav1.setImageResource(R.drawable.imgunfav);
                        notifyItemChanged(getAdapterPosition());
                        FavouriteContactsAdapter.this.notifyDataSetChanged();
                    } else {
                        fav = "1";
                        map.put("contactfav", "1");
                        ivAddToFav1.setImageResource(R.drawable.imgfav);
                        notifyItemChanged(getAdapterPosition());
                        FavouriteContactsAdapter.this.notifyDataSetChanged();
                    }
                    // The table to update comes from the default preferences under "dynamic table
                    // name", falling back to "allcontact".
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
                    String dynamic_table = sp.getString("dynamic table name", "allcontact");
                    // Writes the new flag to the row whose contact_id matches, with each value
                    // passed through sqlEscapeString before it goes into the SQL text.
                    dbHelp.updatedata("UPDATE " + DatabaseUtils.sqlEscapeString(dynamic_table) + " SET " + "fav=" + DatabaseUtils.sqlEscapeString(fav) + " where " + "contact_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(contID)));
                    // The rebuilt map replaces the row. In the favourites list ("FAV") it is then
                    // removed straight after, so a toggle takes the contact out of that list;
                    // other lists keep the row with its new star.
                    Books.set(pos, map);
                    notifyItemChanged(getAdapterPosition());
                    FavouriteContactsAdapter.this.notifyDataSetChanged();
                    // Only the favourites list drops the row after the toggle, and when it
                    // empties, a broadcast with favnumber "0" goes out.
                    if ("FAV".equals(from)) {
                        Books.remove(pos);
                        notifyItemRemoved(getAdapterPosition());
                        if (Books.size() == 0) {
                            Intent intent1 = new Intent();
                            intent1.setAction("com.midetor.midetorApp.phone.fav_data");
                            intent1.putExtra("favnumber", "0");
                            ctx.sendBroadcast(intent1);
                        }
                    }
                }
            });

            // The star icon is set from the stored flag on every bind, so a recycled row shows the
            // state of its current contact.
            final String fav = (String) Books.get(pos).get("contactfav");
            ivAddToFav1.setImageResource(fav.equals("1") ? R.drawable.imgfav : R.drawable.imgunfav);

            if (fav.equals("1")) {
                ivAddToFav1.setImageResource(R.drawable.imgfav);
            } else {
                ivAddToFav1.setImageResource(R.drawable.imgunfav);
            }

            // The edit icon opens the device contact for contID. FLAG_ACTIVITY_NEW_TASK is needed
            // when ctx is not an Activity.
            idedit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    System.out.println("inside fav on click");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contID));
                    intent.setData(uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(intent);
                }
            });
            /*MultiBooks list*/
            ArrayList<HashMap<String, Object>> MultiBooks = new ArrayList<HashMap<String, Object>>();

            for (int i = 0; i < Books.size(); i++) {
                if (Books.get(i).get("contactname").toString().equals(getBooks().get(i).get("contactname").toString())) {
                    MultiBooks.add(Books.get(i));
                }
            }
            // A row tap opens the dialog with MultiBooks and the row's position at tap time, which
            // the dialog uses to pick its title and number.
            contactListLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    System.out.println("Listitem click called");
                    int pos1 = getAdapterPosition();

                    FavouriteContactsAdapter.CustomDialogClass cd = new FavouriteContactsAdapter.CustomDialogClass(ctx, MultiBooks, pos1);
                    cd.show();
                }
            });
        }

        /**
         * Passes the tapped view and position to the listener set through SetOnItemClickListener;
         * nothing happens when none is set.
         */
        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onItemClick(view, getPosition());
            }
        }
    }

    /**
     * Passes swipe-open state to binderHelper so it survives recreation of the screen;
     * restoreStates feeds it back.
     */
    public void saveStates(Bundle outState) {
        binderHelper.saveStates(outState);
    }

    public void restoreStates(Bundle inState) {
        binderHelper.restoreStates(inState);
    }

    public void SetOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.listener = mItemClickListener;
    }

    public interface OnItemClickListener {
        public void onItemClick(View v, int position);
    }

    /**
     * Dialog for a single contact. The outer adapter's from field decides whether delete is
     * offered, and both buttons send broadcasts, not calls made directly.
     */
    public class CustomDialogClass extends Dialog implements
            android.view.View.OnClickListener {

        public Context c;
        public Dialog d;
        public TextView btn_call, btn_delete;
        ArrayList<HashMap<String, Object>> MultiBooks;
        int position = 0;

        public CustomDialogClass(Context a, ArrayList<HashMap<String, Object>> multiBooks, int pos) {
            super(a);
            this.c = a;
            MultiBooks = multiBooks;
            position = pos;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.custom_dialog);

            TextView txttitle = (TextView) findViewById(R.id.txttile);
            txttitle.setText(MultiBooks.get(position).get("contactname").toString());
            // Stores the number in the adapter's own fields, since the button handlers read
            // delsipnumber and not the row map.
            delsipnumber = delnumber = MultiBooks.get(position).get(CONTACTNumber).toString();

            btn_call = (TextView) findViewById(R.id.btn_call);
            btn_delete = (TextView) findViewById(R.id.btn_delete);
            btn_call.setOnClickListener(this);
            btn_delete.setOnClickListener(this);
            // Only the favourites screen handles the delete broadcast.
            if (!"FAV".equals(from)) btn_delete.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_call:
                    // Two call taps within 1000 ms count as one. With lastClickTime at 5000 ms, a
                    // tap at 5600 ms gives 600 ≤ 1000, so the dialog closes with no broadcast.
                    if (SystemClock.elapsedRealtime() - lastClickTime <= 1000) {
                        dismiss();
                        return;
                    } else {
                        lastClickTime = SystemClock.elapsedRealtime();
                        Intent intent = new Intent();
                        intent.setAction("com.midetor.midetorApp.phone.favourite.make_call");
                        intent.putExtra("action", "call");
                        intent.putExtra("number", delsipnumber);
                        // setPackage keeps the broadcast inside this app, so only receivers in the
                        // app's own package get the call request.
                        intent.setPackage(ctx.getPackageName());
                        ctx.sendBroadcast(intent);

                        break;
                    }
                // Sends the dialog's position and number with action "delete" on the same intent
                // action as calls; receivers tell the two apart by the "action" extra.
                case R.id.btn_delete:
                    Intent intent1 = new Intent();
                    intent1.setAction("com.midetor.midetorApp.phone.favourite.make_call");
                    intent1.putExtra("action", "delete");
                    intent1.putExtra("favposition", position);
                    intent1.putExtra("favnumber", delsipnumber);
                    intent1.setPackage(ctx.getPackageName());
                    ctx.sendBroadcast(intent1);

                    break;
                default:
                    break;
            }
            // Every button closes the dialog after its work; the guarded call path returns early
            // after its own dismiss.
            dismiss();
        }
    }


    /**
     * Matches names as a case-insensitive substring against mStringFilterList, never against the
     * currently shown Books, so narrowing and widening a query both start from the full source.
     */
    private class ValueFilter extends Filter {
        //Invoked in a worker thread to filter the data according to the constraint.
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // A null or empty query gives back the whole source list, which clears any earlier
            // filter.
            if (constraint != null && constraint.length() > 0) {
                ArrayList<HashMap<String, Object>> filterList = new ArrayList<HashMap<String, Object>>();
                for (int i = 0; i < mStringFilterList.size(); i++) {

                    String contactName = (String) mStringFilterList.get(i).get("contactname");

                    contactName = contactName.toLowerCase();
                    // Lowercasing both sides makes the match ignore case, so "an" finds "Anna" and
                    // "JOAN".
                    constraint = constraint.toString().toLowerCase();

                    if (contactName.contains(constraint)) {
                        filterList.add(mStringFilterList.get(i));

                    }


                }
                results.count = filterList.size();
                results.values = filterList;
            } else {
                results.count = mStringFilterList.size();
                results.values = mStringFilterList;
            }
            return results;
        }

        //Invoked in the UI thread to publish the filtering results in the user interface.
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The result list becomes Books itself, so later star toggles and removals act on the
            // filtered list until a new filter runs.
            Books = (ArrayList<HashMap<String, Object>>) results.values;
            notifyDataSetChanged();
        }
    }

}
