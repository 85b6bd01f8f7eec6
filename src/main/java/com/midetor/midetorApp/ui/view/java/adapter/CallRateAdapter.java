/*
 * Shows call rates per country, each row with text fields and a flag image loaded by Glide, and
 * supports search by country name. getFilter builds one ValueFilter on first use, holding the list
 * as it stood then. Each filter pass searches that list and replaces the adapter's rateList with
 * the matches. publishResults then broadcasts a no-record flag, so a receiver can show or hide an
 * empty-results state, and refreshes the rows.
 */
package com.midetor.midetorApp.ui.view.java.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.midetor.midetorApp.R;
import com.midetor.midetorApp.ui.view.java.model.RateList;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

public class CallRateAdapter extends ArrayAdapter implements View.OnClickListener{

    private Context context;
    private List<RateList> rateList;
    private int[] colors=new int[]{0x30e0e0e0,0x30a9a9a9};
    private ValueFilter valueFilter;

    /**
     * Sets neither rateList nor context, which getCount, getView and getFilter all read.
     */
    public CallRateAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public CallRateAdapter(Context context, int textViewResourceId, List<RateList> l){
        super(context,textViewResourceId,l);
        this.context = context;
        this.rateList = l;
    }

    @Override
    public int getCount() {
        // Counts rateList, which after filtering is the current match list rather than the list
        // given to the constructor.
        return this.rateList.size();
    }


    @Override
    public Object getItem(int index) {
        return this.rateList.get(index);
    }

    @Override
    public int getPosition(Object item) {
        return super.getPosition(item);
    }

    static class ImgHolder {

        public TextView country;
        public TextView connect_cost;
        public TextView currency1;
        public TextView cost;
        public TextView rate;
        public TextView image_path;
        public TextView currency2;
        public ImageView countryflag;
    }

    String img_path,imgstatus;
    int listsize;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ImgHolder imageholder = null;
        RateList la = (RateList) getItem(position);

        // Views are looked up only for a freshly inflated row; a recycled row gets its holder back
        // from the tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.ratelist_row2, parent, false);

            imageholder = new ImgHolder();

            imageholder.country = (TextView) convertView.findViewById(R.id.countryname);
            imageholder.rate = (TextView) convertView.findViewById(R.id.rate);
            imageholder.connect_cost = (TextView) convertView.findViewById(R.id.connect_cost);
            imageholder.currency1 = (TextView)convertView.findViewById(R.id.currency1);
            imageholder.cost = (TextView)convertView.findViewById(R.id.cost);
            imageholder.currency2 = (TextView)convertView.findViewById(R.id.currency2);
            imageholder.countryflag=(ImageView)convertView.findViewById(R.id.countryflag);

            convertView.setTag(imageholder);
        } else {
            imageholder = (ImgHolder)convertView.getTag();
        }

        // Every field is rewritten on each call because a recycled row still shows its previous
        // item.
        imageholder.country.setText(la.getCountryname());
        imageholder.connect_cost.setText(la.getConnect_cost());
        imageholder.currency1.setText(la.getCurrency_1());
        imageholder.cost.setText(la.getCost());
        imageholder.rate.setText(la.getCost());
        imageholder.currency2.setText(la.getCurrency_2());
        System.out.println("Call Rate Adapter :::: country:::" + imageholder.country);

        String img_path1 = la.getImage_path();
        System.out.println("Image path: Original  "+img_path1);

        System.out.println("Image path: "+img_path1);
        // Glide caches the flag on disk in all forms, shows a half-size thumbnail first and
        // cross-fades to the full image; a recycled row's ImageView gets the new request.
        Glide.with(context).load(img_path1).crossFade().diskCacheStrategy(DiskCacheStrategy.ALL).thumbnail(0.5f).into(imageholder.countryflag);

        System.out.println("Call Rate Adapter getdata:: "+ la.getCountryname()+" "+la.getCurrency_1()+" "+la.getConnect_cost());

        return convertView;


    }

    @Override
    public void onClick(View view) {

    }
    public interface OnItemClickListener {
        void onItemClick(View view, int position);

    }
    public void SetOnItemClickListener(final CallRateAdapter.OnItemClickListener itemClickListener) {



    }

    @Override
    public Filter getFilter() {

        // Created once: later calls return the same filter, which keeps searching the list that
        // rateList held on the first call.
        if (valueFilter == null) {

            valueFilter = new ValueFilter(this.rateList, this);
        }

        return valueFilter;
    }

    /**
     * Inner class, so the broadcasts in publishResults use the outer adapter's context.
     */
    public class ValueFilter extends Filter {

        CallRateAdapter adapter;
        /**
         * The unfiltered source list; it is never replaced, so narrowing a search after an earlier
         * match still scans every entry.
         */
        private List<RateList> mfilterList;

        public ValueFilter(List<RateList> filterList, CallRateAdapter adapter) {
            this.adapter = adapter;
            this.mfilterList = filterList;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();

            // A null or empty query returns the whole source list itself; otherwise the matches
            // are collected into a new list.
            if (constraint != null && constraint.length() > 0) {
                mfilterList.size();
                final ArrayList<RateList> nlist = new ArrayList<>();

                for (int i = 0; i < mfilterList.size(); i++) {
                    String filter = mfilterList.get(i).getCountryname();
                    filter = filter.toLowerCase();
                    // Both sides are lower-cased so case is ignored; for example, query "IND"
                    // becomes "ind" and matches "India" and "Indonesia" as substrings.
                    constraint = constraint.toString().toLowerCase();
                    if (filter.contains(constraint)) {
                        // Each match is a new RateList built from the same six fields, not the
                        // source entry.
                        RateList rate = new RateList(mfilterList.get(i).getCountryname(),mfilterList.get(i).getConnect_cost(),mfilterList.get(i).getCurrency_1(),mfilterList.get(i).getCost(),mfilterList.get(i).getCurrency_2(),mfilterList.get(i).getImage_path());
                        nlist.add(rate);
                    }
                }
                results.count=nlist.size();
                results.values=nlist;

            } else {
                results.count = mfilterList.size();
                results.values = mfilterList;
            }

            return results;

        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // The result list replaces rateList before the broadcasts, so getCount and getItem
            // already see it.
            adapter.rateList = (ArrayList<RateList>) results.values;

            String new_result=results.values.toString();
            // Broadcasts flag "0" on this path; when the result prints as "[]", meaning no
            // matches, a second broadcast follows with flag "1", so the last one received gives
            // the outcome.
            if(!new_result.equals(null)){
                adapter.rateList = (ArrayList<RateList>) results.values;
                Intent in = new Intent();
                in.setAction("com.midetor.midetorApp.callRate.no_record_found");
                in.putExtra("flag", "0");
                context.sendBroadcast(in);
            }
            if(new_result.equals("[]")){
                Intent in = new Intent();
                in.setAction("com.midetor.midetorApp.callRate.no_record_found");
                in.putExtra("flag", "1");
                context.sendBroadcast(in);
            }

            // Redraws the rows from the new rateList once the flags are sent.
            adapter.notifyDataSetChanged();

        }

    }

}
