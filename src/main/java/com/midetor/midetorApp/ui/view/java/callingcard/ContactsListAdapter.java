/*
 * Shows contact rows with letter headers, an index-bar SectionIndexer and name or number search,
 * and returns the tapped contact to the calling screen. Books is what is displayed, and
 * mStringFilterList is the full list the filter always starts from. ValueFilter swaps Books and
 * broadcasts whether the result is empty. The sections come from the dataset letters given to the
 * constructor, and rows are matched to them through firstLetter. A row tap calls the optional
 * listener, starts CallingCard or MakeCall with the number and name, then finishes the host, so
 * ctx has to be an Activity.
 */
package com.midetor.midetorApp.ui.view.java.callingcard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.midetor.midetorApp.R;
import com.midetor.midetorApp.api.GlobalClass;
import com.midetor.midetorApp.ui.view.java.adapter.AlphabetItem;
import com.midetor.midetorApp.ui.view.kotlin.callingcard.CallingCard;
import com.midetor.midetorApp.ui.view.kotlin.callingcard.MakeCall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Rows of the synced contacts table for the calling-card contact picker. A tap hands the number
 * (and name) to the screen named by from ("CallingCard" or "MakeCall") and closes the picker.
 */
public class ContactsListAdapter extends RecyclerView.Adapter<ContactsListAdapter.ViewHolder> implements SectionIndexer {

    public final static String CONTACTKEY = "contactname";
    public final static String CONTACTNumber = "duration";
    /**
     * The rows currently displayed; filtering replaces this list, while the list passed to the
     * constructor stays in mStringFilterList.
     */
    private ArrayList<HashMap<String, Object>> Books;
    private ArrayList<HashMap<String, Object>> mStringFilterList;
    private List<AlphabetItem> mAlphabetItems = new ArrayList<AlphabetItem>();
    private ValueFilter valueFilter;
    public Context ctx;
    String str;
    boolean flag;
    String from;
    GlobalClass gc;
    public OnItemClickListener listener;

    public ContactsListAdapter(ArrayList<HashMap<String, Object>> listData, Context context,
                               String str, List<String> dataset, boolean flag, String from) {
        ctx = context;
        Books = listData;
        mStringFilterList = listData;
        this.str = str;
        this.flag = flag;
        this.from = from;
        gc = GlobalClass.getInstance();
        // One section per distinct first letter of the alphabet data, as the index bar shows them
        List<String> strAlphabets = new ArrayList<String>();
        for (int i = 0; i < dataset.size(); i++) {
            String name = dataset.get(i);
            if (name == null || name.trim().isEmpty())
                continue;
            // Each section keeps its index in dataset, and duplicates and blank entries are
            // skipped; with "#", "A" to "Z" that gives 27 sections in the same order.
            String word = name.substring(0, 1).toUpperCase();
            if (!strAlphabets.contains(word)) {
                strAlphabets.add(word);
                mAlphabetItems.add(new AlphabetItem(i, word, false));
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.contact_list_entry, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String label = (String) Books.get(position).get(CONTACTKEY);
        String number = (String) Books.get(position).get(CONTACTNumber);
        holder.txtname.setText(label);
        holder.txtnumber.setText(number);

        // The section header shows on the first row and where the first letter changes
        String letter = firstLetter(label);
        // Compares with the previous row of the displayed list, so after filtering, headers follow
        // the filtered rows; for example, "anna" then "Ben" puts an "A" header on row 0 and a "B"
        // header on row 1.
        if (position == 0 || !letter.equals(firstLetter((String) Books.get(position - 1).get(CONTACTKEY)))) {
            holder.header.setVisibility(View.VISIBLE);
            holder.alpha.setText("   " + letter);
        } else {
            holder.header.setVisibility(View.GONE);
        }

        // A null or undecodable string comes back as null, and the row then gets a generated
        // drawable from the name's words.
        Bitmap bm = StringToBitMap((String) Books.get(position).get("contactImage"));
        if (bm != null) {
            holder.contactimage.setImageBitmap(bm);
        } else {
            holder.contactimage.setImageDrawable(gc.name_image(gc.split_word(label)));
        }
    }

    /**
     * Returns "#" for a null or empty name and for a name starting with a non-letter, such as "9
     * Lives"; a letter outside the section list, such as "É", finds no section and falls to
     * section 0.
     */
    private String firstLetter(String label) {
        if (label == null || label.length() == 0) {
            return "#";
        }
        String letter = label.substring(0, 1).toUpperCase();
        return Character.isLetter(letter.charAt(0)) ? letter : "#";
    }

    public Bitmap StringToBitMap(String encodedString) {
        try {
            // Any decode failure, including a null input, is caught below and turned into null;
            // decodeByteArray itself returns null for bytes that are not an image.
            byte[] encodeByte = Base64.decode(encodedString, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public int getItemCount() {
        // Counts the displayed rows, so this and every index method work on the filtered list.
        return Books.size();
    }

    public Object getItem(int location) {
        return Books.get(location);
    }

    @Override
    public Object[] getSections() {
        String[] sections = new String[mAlphabetItems.size()];
        for (int i = 0; i < mAlphabetItems.size(); i++) {
            sections[i] = mAlphabetItems.get(i).word;
        }
        return sections;
    }

    @Override
    public int getPositionForSection(int section) {
        // The first row of the section, or of the nearest earlier section that has rows
        for (int i = Math.min(section, mAlphabetItems.size() - 1); i >= 0; i--) {
            for (int row = 0; row < getItemCount(); row++) {
                if (firstLetter((String) Books.get(row).get(CONTACTKEY)).equals(mAlphabetItems.get(i).word)) {
                    return row;
                }
            }
        }
        // No displayed row matches any section up to the requested one, for example an empty list.
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        String letter = firstLetter((String) Books.get(position).get(CONTACTKEY));
        for (int i = 0; i < mAlphabetItems.size(); i++) {
            if (mAlphabetItems.get(i).word.equals(letter)) {
                return i;
            }
        }
        return 0;
    }

    public Filter getFilter() {
        // One filter is created lazily and reused for every search.
        if (valueFilter == null) {
            valueFilter = new ValueFilter();
        }
        return valueFilter;
    }

    public void SetOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.listener = mItemClickListener;
    }

    public interface OnItemClickListener {
        public void onItemClick(View v, int position);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        LinearLayout header;
        TextView alpha;
        TextView txtname;
        TextView txtnumber;
        ImageView contactimage;

        ViewHolder(View itemView) {
            super(itemView);
            header = (LinearLayout) itemView.findViewById(R.id.contSection);
            alpha = (TextView) itemView.findViewById(R.id.contAlpha);
            txtname = (TextView) itemView.findViewById(R.id.contName);
            txtnumber = (TextView) itemView.findViewById(R.id.contNumber);
            contactimage = (ImageView) itemView.findViewById(R.id.contImage);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int pos = getAdapterPosition();
            // During a layout change the holder may have no position, and the tap is ignored.
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            if (listener != null) {
                listener.onItemClick(view, pos);
            }
            // Back to the screen that opened the picker, with the picked contact
            HashMap<String, Object> row = Books.get(pos);
            // Any value of from other than "CallingCard" opens MakeCall.
            Intent i = new Intent(ctx, "CallingCard".equals(from) ? CallingCard.class : MakeCall.class);
            i.putExtra("number", (String) row.get(CONTACTNumber));
            i.putExtra("name", (String) row.get(CONTACTKEY));
            i.putExtra("coming_from", "contacts_list");
            ctx.startActivity(i);
            ((Activity) ctx).finish();
        }
    }

    private class ValueFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // Case-insensitive match on the name or the number; an empty text gives every row
            if (constraint != null && constraint.length() > 0) {
                String text = constraint.toString().toLowerCase();
                ArrayList<HashMap<String, Object>> filterList = new ArrayList<HashMap<String, Object>>();
                // Always filters the full list, so both narrowing and widening the text work; only
                // the name is lowercased, so the number match relies on the text being digits.
                for (HashMap<String, Object> row : mStringFilterList) {
                    String name = String.valueOf(row.get(CONTACTKEY)).toLowerCase();
                    if (name.contains(text) || String.valueOf(row.get(CONTACTNumber)).contains(text)) {
                        filterList.add(row);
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

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Only the displayed list changes; mStringFilterList keeps every row for the next
            // search.
            Books = (ArrayList<HashMap<String, Object>>) results.values;
            notifyDataSetChanged();
            // ContactList shows its empty view on "1" and hides it on "0"
            Intent intent = new Intent("com.midetor.midetorApp.contact.no_record_found");
            // Sent after every filter run, including one with empty text that restores all rows.
            intent.putExtra("flag", Books.isEmpty() ? "1" : "0");
            ctx.sendBroadcast(intent);
        }
    }
}
