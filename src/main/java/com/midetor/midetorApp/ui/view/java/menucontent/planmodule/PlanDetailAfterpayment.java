/*
 * Displays the details of the plan saved in preferences and lets the user toggle its auto-renew
 * setting. onCreateView inflates the layout, loads the plan map from PrefManager, and copies its
 * available_sec, price and recurring_main values into their text views. The switch starts from the
 * stored auto-renew value, and onCheckedChanged writes each later toggle straight back. The OK
 * button and the back-press hook both go through back navigation, the hook by way of a fresh
 * BackPressImpl.
 */
package com.midetor.midetorApp.ui.view.java.menucontent.planmodule;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.midetor.midetorApp.R;
import com.midetor.midetorApp.api.GlobalClass;
import com.midetor.midetorApp.helper.PrefManager;
import com.midetor.midetorApp.ui.view.java.model.BackPressImpl;
import com.midetor.midetorApp.ui.view.java.model.OnBackPressListener;

import dmax.dialog.SpotsDialog;

import java.util.HashMap;

public class PlanDetailAfterpayment extends Fragment implements View.OnClickListener,OnBackPressListener,CompoundButton.OnCheckedChangeListener{

    private View mView;
    TextView description,available_sec,price,name,country_code,duration,seconds,status,recurring_main;
    Button ok;
    ImageView plan_profile;
    private Context ctx;
    GlobalClass gc;
    AlertDialog spotDialog;
    HashMap<String, String> data;
    SwitchCompat switchCompat;
    TextView purchase;
    PrefManager pref;
    String str_description,str_image_path,str_name,str_country_code,str_duration,str_seconds,str_status,str_purchase,str_amount_with_tax,str_price,str_id,str_applicable_for,str_recurring_main;
    private static final int REQUEST_CODE_PAYMENT = 1;
    private static final int REQUEST_CODE_FUTURE_PAYMENT = 2;
    private static final int REQUEST_CODE_PROFILE_SHARING = 3;
    Boolean swithc_flag;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setHasOptionsMenu(true);
        // attachToRoot is false because the fragment returns the view and the framework adds it to
        // the container itself.
        mView = inflater.inflate(R.layout.plan_detail_after_payment, container, false);

        // set values
        ctx=getActivity();
        gc = GlobalClass.getInstance();
        spotDialog = new SpotsDialog(ctx, R.style.CustomSpotDialog);

        plan_profile = (ImageView) mView.findViewById(R.id.plan_detail_flag);
        available_sec = (TextView) mView.findViewById(R.id.available_sec2);
        price = (TextView) mView.findViewById(R.id.price);
        recurring_main = (TextView) mView.findViewById(R.id.recurring_main);

        ok=(Button) mView.findViewById(R.id.ok);


        pref = new PrefManager(getContext());

        // Each field below is read from this map by key. A missing key gives null, and the null
        // checks further down then leave the layout's own text in place.
        data=pref.get_plan_data();

        str_country_code = data.get("country_code");
        str_description = data.get("description");
        str_image_path = data.get("image_path");
        str_name = data.get("name");
        str_applicable_for=data.get("available_sec");
        str_price=data.get("price");
        str_recurring_main=data.get("recurring_main");
        switchCompat=(SwitchCompat) mView.findViewById(R.id.switchButton);
        swithc_flag=pref.get_plan_auto_renew_switch();
        // Restores the auto-renew switch from preferences; onCheckedChanged stores a change.
        switchCompat.setChecked(swithc_flag);
        // The listener is attached only after setChecked, so restoring the stored value does not
        // write it back to preferences.
        switchCompat.setOnCheckedChangeListener(this);

        System.out.println("plan data::::: "+str_country_code+" "+str_name + " "+str_price+" "+str_applicable_for);

        // Only these three values reach the screen; the other strings read above are only logged.
        if(str_applicable_for != null){
            available_sec.setText(str_applicable_for);
        }

        if(str_price != null){
            price.setText(str_price);
        }
        if(str_recurring_main!=null)
        {
            recurring_main.setText(str_recurring_main);
        }

        ok.setOnClickListener(this);

        return mView;
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ok:
                // Sends OK through the activity's back handling, the same path the system back key
                // takes.
                getActivity().onBackPressed();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Every toggle is saved at once, with no confirm or undo step.
        pref.set_plan_auto_renew_switch(isChecked);
    }

    private void showDialog() {
        // The isShowing checks make both helpers idempotent: a second show, or a hide of a closed
        // dialog, does nothing.
        if (spotDialog != null && !spotDialog.isShowing())
            spotDialog.show();
    }

    private void hideDialog() {
        if (spotDialog != null && spotDialog.isShowing())
            spotDialog.dismiss();
    }
    @Override
    public boolean onBackPressed() {
        // A new BackPressImpl wraps this fragment on each press, and its result is returned
        // unchanged.
        return new BackPressImpl(this).onBackPressed();
    }
}
