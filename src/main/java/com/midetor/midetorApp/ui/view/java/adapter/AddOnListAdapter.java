/*
 * Binds a list of add-on records to rows of a list widget, one inflated list_add_on_row per item.
 * The constructor hands the same list to ArrayAdapter and keeps its own reference, and the count
 * and item lookups read that reference directly. getView reuses recycled rows through a holder
 * attached as the row's tag, so the view lookups run once per inflated row, and then writes four
 * of the record's text values into it.
 */
package com.midetor.midetorApp.ui.view.java.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.midetor.midetorApp.R;
import com.midetor.midetorApp.ui.view.java.model.AddOnListModel;

import java.util.ArrayList;
import java.util.List;

public class AddOnListAdapter extends ArrayAdapter{

    private Context context;
    private List<AddOnListModel> lst = new ArrayList<>();
    String addon_name,creation_date,str_unit_price,status,max_quantity,price,str_display_name,str_description,allow_quantity,is_unlimited;
    String id;

    /**
     * The list is kept by reference, not copied, so changes the caller makes to it are what
     * getCount and getItem see.
     */
    public AddOnListAdapter(Context context, int textViewResourceId, List<AddOnListModel> l) {
        super(context, textViewResourceId, l);
        this.context = context;
        this.lst = l;
    }

    @Override
    public int getCount() {
        // A null list is not accepted: size() is called on it directly.
        return this.lst.size();
    }

    @Override
    public Object getItem(int index) {
        return this.lst.get(index);
    }

    @Override
    public int getPosition(Object item) {
        return super.getPosition(item);
    }

    /**
     * Per-row cache of child TextViews, stored as the row's tag so a recycled row skips
     * findViewById.
     */
    static class ImgHolder {
        TextView display_name;
        TextView description;
        TextView allow_quantity;
        TextView max_quantity;
        TextView unit_price;
        TextView is_unlimited;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImgHolder imageholder;
        AddOnListModel la = (AddOnListModel) getItem(position);

        // Only a fresh row is inflated and scanned for its views; a recycled one carries its
        // holder from an earlier call, so both branches end with a filled holder.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_add_on_row, parent, false);

            imageholder = new ImgHolder();

            imageholder.allow_quantity = (TextView)convertView.findViewById(R.id.allow_quantity);
            imageholder.max_quantity = (TextView)convertView.findViewById(R.id.max_quantity);
            imageholder.unit_price = (TextView)convertView.findViewById(R.id.unit_price);
            imageholder.is_unlimited = (TextView)convertView.findViewById(R.id.is_unlimited);

            convertView.setTag(imageholder);
        } else {
            imageholder = (ImgHolder)convertView.getTag();
        }

        // Values are set on every call, recycled or not, because a reused row still shows the
        // previous item's text.
        imageholder.allow_quantity.setText(la.getAllow_quantity());
        imageholder.max_quantity.setText(la.getMax_quantity());
        imageholder.unit_price.setText(la.getUnit_price());
        imageholder.is_unlimited.setText(la.getIs_unlimited());

        return convertView;
    }
}
