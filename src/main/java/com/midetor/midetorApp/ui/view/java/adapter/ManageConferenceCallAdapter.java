/*
 * Shows each phone number of a conference call as a row with the contact's stored name, the
 * number, an avatar and a hang-up button. Name and photo come from SQL lookups through
 * DatabaseHelper.fetchcalllog against a contacts table whose name is read from the default
 * SharedPreferences. A photo is stored as a Base64 string that StringToBitMap decodes, and when
 * none decodes the avatar is a TextDrawable built from the number instead. Lookup results pass
 * through adapter fields that every row shares. A hang-up tap casts the constructor's Context to
 * ManageConferenceCall and calls its hangup with that row's number.
 */
package com.midetor.midetorApp.ui.view.java.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.midetor.midetorApp.R;
import com.midetor.midetorApp.api.GlobalClass;
import com.midetor.midetorApp.db.DatabaseHelper;
import com.midetor.midetorApp.helper.PrefManager;
import com.midetor.midetorApp.ui.view.java.conferencecall.ManageConferenceCall;
import com.midetor.midetorApp.ui.view.java.model.ConferenceContactPojo;
import com.amulyakhare.textdrawable.TextDrawable;

import java.util.ArrayList;
import java.util.List;

public class ManageConferenceCallAdapter extends RecyclerView.Adapter<ManageConferenceCallAdapter.MyViewHolder> {

     /**
      * Looks up the four views of a conference_contact_row once per inflated row, so binding only
      * sets their contents.
      */
     public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView tvname, tvnumber;
        ImageView tvNameDrawable,hangup;

        public MyViewHolder(View view) {
            super(view);
            tvname = (TextView) view.findViewById(R.id.cont_name);
            tvnumber = (TextView) view.findViewById(R.id.cont_num);
            tvNameDrawable = (ImageView) view.findViewById(R.id.txt_user_iconc);
            hangup = (ImageView)view.findViewById(R.id.hangup);
        }
    }


    /**
     * name, contactImage, phNoNationalNo and dynamic_table are overwritten by each
     * getNameFromNumber or getContactImageFromNumber call; they are not kept per row.
     */
    String name,phNoNationalNo,dynamic_table;
    private List<ConferenceContactPojo> confCalllist;
    ArrayList<String> contactList;
    DatabaseHelper dbhelp;
    Context ctx;
    GlobalClass gc;
    String contactImage;

    /**
     * The list is held by reference, so getItemCount and binding read whatever the caller's list
     * holds at that moment.
     */
    public ManageConferenceCallAdapter(ArrayList<String> contactList, Context ctx) {
        this.contactList = contactList;
        this.ctx = ctx;

        dbhelp = new DatabaseHelper(ctx);
        gc = GlobalClass.getInstance();
    }


    @Override
    public ManageConferenceCallAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.conference_contact_row, parent, false);
        return new ManageConferenceCallAdapter.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ManageConferenceCallAdapter.MyViewHolder holder, int position) {

        // This upper-cased string is used for display, for both lookups and for the hang-up call;
        // digits and '+' are unchanged by upper-casing.
        final String contact_num = contactList.get(position).toUpperCase();

        new PrefManager(ctx);

        holder.tvname.setText(getNameFromNumber(contact_num));
        holder.tvnumber.setText(contact_num);

        String contactImage = getContactImageFromNumber(contact_num);

        // Null when the row has no stored image or the string does not decode to a bitmap, and
        // null selects the letter avatar below.
        Bitmap bm = StringToBitMap(contactImage);

        if(bm != null) {
            holder.tvNameDrawable.setImageBitmap(bm);
        }else{
            String letter = gc.split_word(contact_num);
            TextDrawable drawable = gc.name_image(letter);
            holder.tvNameDrawable.setImageDrawable(drawable);


        }

        // contact_num is final, so each listener keeps its own row's number; the cast throws
        // ClassCastException on click unless ctx is a ManageConferenceCall.
        holder.hangup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ManageConferenceCall) ctx).hangup(contact_num);
            }
        });



    }

    @Override
    public int getItemCount() {
        return contactList.size();
    }

    /**
     * Decodes a Base64 string (DEFAULT flags) to a Bitmap. A null or malformed string throws
     * inside the try and is swallowed, and decodeByteArray returns null for bytes that are not an
     * image, so in both cases the caller gets null.
     */
    public Bitmap StringToBitMap(String encodedString) {

        Bitmap bitmap = null;

        try {
            byte[] encodeByte = Base64.decode(encodedString, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        } catch(Exception e) {
            e.getMessage();

        }
        return bitmap;
    }

    // Doubles single quotes so a value can sit inside a quoted SQL literal.
    private static String escapeSql(String value) {
        // Null stays null; for example O'Neil becomes O''Neil.
        return value == null ? null : value.replace("'", "''");
    }


    /**
     * Returns the contact_name stored for the number, and if several rows match, the last one read
     * wins. With no matching row the number itself is returned, so +15551234 with no contact shows
     * +15551234 as its name. With a null cursor the result is whatever phNoNationalNo held from an
     * earlier no-match lookup, or null on the first call.
     */
    public String getNameFromNumber(String number){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // The table name comes from the "dynamic table name" preference and falls back to
        // "allcontact".
        dynamic_table = prefs.getString("dynamic table name", "allcontact");

        Cursor cursor = dbhelp.fetchcalllog("select contact_name from '"+dynamic_table+"' WHERE contact_num ='" + escapeSql(number) + "'");

        if(cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    name = cursor.getString(0);
                }

            } else {
                try {
                    phNoNationalNo = String.valueOf(number);
                } catch (Exception e) {
                    phNoNationalNo = String.valueOf(number);
                }

                Cursor cursor1 = dbhelp.fetchcalllog("select contact_name from '" + dynamic_table + "' WHERE contact_num ='" +escapeSql(number)+ "'");
                if (cursor1.getCount() > 0) {
                    while (cursor1.moveToNext()) {
                        name = cursor1.getString(0);
                    }
                } else {
                    name = phNoNationalNo;
                }
                cursor1.close();
            }
            cursor.close();
        }else{

            name = phNoNationalNo;

        }

        return name;
    }

    /**
     * Runs the same lookup as getNameFromNumber but on the contactImage column. It returns the
     * stored string (the last one if several rows match), or null when there is no row or the
     * cursor is null.
     */
    public String getContactImageFromNumber(String number){


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        dynamic_table = prefs.getString("dynamic table name", "allcontact");

        Cursor cursor = dbhelp.fetchcalllog("select contactImage from '"+dynamic_table+"' WHERE contact_num ='" + escapeSql(number) + "'");



        if(cursor != null){
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    contactImage = cursor.getString(0);

                }

            } else {
                try {
                    phNoNationalNo = String.valueOf(number);
                } catch (Exception e) {
                    phNoNationalNo = String.valueOf(number);
                }

                Cursor cursor1 = dbhelp.fetchcalllog("select contactImage from '" + dynamic_table + "' WHERE contact_num ='" +escapeSql(number)+ "'");
                if (cursor1.getCount() > 0) {
                    while (cursor1.moveToNext()) {
                        contactImage = cursor1.getString(0);
                    }
                } else {

                    contactImage = null;
                }
                cursor1.close();
            }
            cursor.close();
        }else{
            contactImage = null;
        }



        return contactImage;
    }






}
