/*
 * Shows a list of UsageListModel entries as rows of the list_add_on_row layout, with four text
 * fields per row. getView reuses a recycled row when one is passed in, reading its cached
 * TextViews from the row's tag. Otherwise it inflates a new row, looks up those views once and
 * stores them on the row. The item count and lookups come from the list given to the constructor.
 */
package com.midetor.midetorApp.ui.view.java.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.midetor.midetorApp.R;
import com.midetor.midetorApp.ui.view.java.model.UsageListModel;

import java.util.ArrayList;
import java.util.List;

public class UsageListAdapter extends ArrayAdapter {

    private Context context;

    String id,creation_date,allow_quantity,max_quantity,is_unlimited,str_unit_price,status,addon_name,str_display_name,str_description,price;


    /**
     * Replaced by the constructor's list, so this empty list is never read.
     */
    private List<UsageListModel> lst = new ArrayList<UsageListModel>();


    public UsageListAdapter(Context context, int layoutResourceId, List<UsageListModel> objects) {
        super(context, layoutResourceId, objects);
        this.context = context;
        this.lst = objects;

    }

    @Override
    public int getCount() {
        // Follows lst, so an empty list gives no rows.
        return this.lst.size();
    }

    @Override
    public Object getItem(int position) {
        // A position outside the list's range makes the List throw IndexOutOfBoundsException.
        return this.lst.get(position);
    }

    @Override
    public int getPosition(Object item) {
        return super.getPosition(item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;



        final UsageListModel model = (UsageListModel) this.getItem(position);
        ImgHolder holder;


        // Only new rows are inflated and given a holder. A recycled row must already carry the
        // ImgHolder tag set below.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this
                    .getContext().getSystemService(context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.list_add_on_row, parent, false);
            holder = new ImgHolder();
            holder.allow_quantity= (TextView) row.findViewById(R.id.allow_quantity);
            holder.max_quantity= (TextView) row.findViewById(R.id.max_quantity);
            holder.unit_price= (TextView) row.findViewById(R.id.unit_price);
            holder.is_unlimited= (TextView) row.findViewById(R.id.is_unlimited);

            // Storing the holder lets later reuse of this row skip the findViewById lookups.
            row.setTag(holder);
        } else {

            holder = (ImgHolder) row.getTag();
        }


        // Text is set on every call, for new and recycled rows, so a reused row never keeps the
        // previous item's values.
        holder.allow_quantity.setText(model.getAllow_quantity());
        holder.max_quantity.setText(model.getMax_quantity());
        holder.unit_price.setText(model.getUnit_price());
        holder.is_unlimited.setText(model.getIs_unlimited());



        return row;
    }

    /**
     * Caches one row's TextViews so a recycled row needs no new lookups.
     */
    static class ImgHolder {

        TextView description, allow_quantity,is_unlimited, max_quantity, unit_price,display_name;

    }

}
