/*
 * Builds the rows of a preference header list from three parallel resource arrays: icons, titles
 * and subtitles. The constructor loads all three once, and getView reads the entry at the row's
 * position from each. Rows are recycled through a ViewHolder kept in the view tag, so the three
 * child views are looked up only once per inflated row.
 */
package com.midetor.midetorApp.ui.view.java.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.midetor.midetorApp.R;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class CustomHeaderAdapter extends BaseAdapter {

    Context context;
    LayoutInflater mInflater;
    TypedArray pref_icons;
    /**
     * Both two-element arrays are replaced in the constructor, so this size never sets the row
     * count.
     */
    String[] pref_titles = new String[2];
    String[] pref_subtitles = new String[2];

    public CustomHeaderAdapter(Context context) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
        // Icons are read as a TypedArray so getView can fetch each position's drawable resource
        // id; its order must match the titles.
        pref_icons = context.getResources().obtainTypedArray(R.array.preference_icons);
        pref_titles = context.getResources().getStringArray(R.array.preference_titles);
        pref_subtitles = context.getResources().getStringArray(R.array.preference_subtitles);
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    class ViewHolder {
        TextView tvPrefTitle;
        TextView tvPrefDesc;
        ImageView ivPrefIcon;
    }

    @Override
    public int getCount() {
        // The row count follows the titles alone, so the subtitle and icon arrays need at least
        // this many entries or getView indexes past their end.
        return pref_titles.length;
    }

    @Nullable
    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {

        // This runs on every row bind, not just once.
        Fabric.with(context, new Crashlytics());

        final ViewHolder holder;

        // A recycled row already carries its ViewHolder, so findViewById runs only when a row is
        // freshly inflated.
        if (convertView==null) {
            convertView = mInflater.inflate(R.layout.preference_header_item, null);
            holder = new ViewHolder();
            holder.tvPrefTitle = (TextView) convertView.findViewById(R.id.tvPrefTitle);
            holder.tvPrefDesc = (TextView) convertView.findViewById(R.id.tvPrefDesc);
            holder.ivPrefIcon = (ImageView) convertView.findViewById(R.id.ivPrefIcon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.tvPrefTitle.setText(pref_titles[position]);
        holder.tvPrefDesc.setText(pref_subtitles[position]);
        // getResourceId falls back to -1 when the entry holds no resource.
        holder.ivPrefIcon.setImageDrawable(ContextCompat.getDrawable(context,pref_icons.getResourceId(position, -1)));

        return convertView;

    }
}
