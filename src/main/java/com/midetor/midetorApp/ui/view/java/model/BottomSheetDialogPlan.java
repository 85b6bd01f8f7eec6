/*
 * Bottom sheet for choosing one of four plan filters, kept in preferences as the strings "0" to
 * "3". setupDialog inflates the sheet and reads the stored filter to preset the highlight, id and
 * matching flag. It then wires one click listener to all six buttons and registers a receiver.
 * Each filter tap moves the highlight and leaves exactly one flag true. Done turns the flags into
 * the saved type and broadcasts flag and id before dismissing, while Cancel dismisses without
 * saving. Swiping the sheet to hidden also dismisses it.
 */
package com.midetor.midetorApp.ui.view.java.model;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.widget.Button;

import com.midetor.midetorApp.R;
import com.midetor.midetorApp.helper.PrefManager;

public class BottomSheetDialogPlan extends BottomSheetDialogFragment {
    Button all, purchase, not_purchased, by_country, cancel, done;
    /**
     * Holds the last "selected" extra taken from a plan_type broadcast; nothing else in this class
     * reads it.
     */
    int item_selected;
    PrefManager pref;
    /**
     * The four filter flags start false; setupDialog sets the one of the stored filter, so pressing
     * Done with no button tapped keeps it. Only with no stored filter does Done fall into the
     * default branch.
     */
    Boolean all_flag = false, purchase_flag = false, not_pruchase_flag = false, by_country_flag = false,flag;
    /**
     * By the time Done sends it, id is always set, whether by the stored filter, by a tap, or by
     * Done's default branch.
     */
    String id;
@Override
public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View contentView = View.inflate(getContext(), R.layout.bottom_popup, null);
        dialog.setContentView(contentView);

        pref = new PrefManager(getActivity());
        // The inflated view's parent is the sheet container. Its layout params are cast to
        // CoordinatorLayout ones to reach the attached behavior, and the cast fails if they are of
        // any other type.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();

        all = (Button) contentView.findViewById(R.id.all);
        purchase = (Button) contentView.findViewById(R.id.purchased);
        not_purchased = (Button) contentView.findViewById(R.id.not_purchased);
        by_country = (Button) contentView.findViewById(R.id.by_country);

        cancel = (Button) contentView.findViewById(R.id.cancel);
        done = (Button) contentView.findViewById(R.id.done);

        // The callback is attached only when the behavior is a BottomSheetBehavior, since only
        // that type accepts it.
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(mBottomSheetBehaviorCallback);
        }

    // Highlights and preselects the stored filter: "0" all, "1" purchased, "2" not purchased, "3" by
    // country. Any other value highlights nothing and leaves id null.
    String type = pref.get_selected_plan_type();

        System.out.println("Plan selected pref manager : " +type);

        // get_selected_plan_type must not return null, since equals is called on its result. Each
        // branch gives the chosen button the curved drawable and white text, and gives the other
        // three a white background with black text. For example, a stored "2" highlights Not
        // purchased, sets not_pruchase_flag and sets id to "2". Only the "0" branch also calls
        // setSelected.
        if(type.equals("0"))
        {
            id="0";
            all_flag=true;
            all.setSelected(true);
            purchase.setSelected(false);
            not_purchased.setSelected(false);
            by_country.setSelected(false);

            all.setBackground(getResources().getDrawable(R.drawable.curved_corner_button));
            all.setTextColor(getResources().getColor(R.color.white));
            purchase.setBackgroundColor(getResources().getColor(R.color.white));
            not_purchased.setBackgroundColor(getResources().getColor(R.color.white));
            by_country.setBackgroundColor(getResources().getColor(R.color.white));
            purchase.setTextColor(getResources().getColor(R.color.black));
            not_purchased.setTextColor(getResources().getColor(R.color.black));
            by_country.setTextColor(getResources().getColor(R.color.black));
        }
        else if(type.equals("1"))
        {
            id="1";
            purchase_flag=true;
            purchase.setBackground(getResources().getDrawable(R.drawable.curved_corner_button));
            purchase.setTextColor(getResources().getColor(R.color.white));
            all.setBackgroundColor(getResources().getColor(R.color.white));
            not_purchased.setBackgroundColor(getResources().getColor(R.color.white));
            by_country.setBackgroundColor(getResources().getColor(R.color.white));
            all.setTextColor(getResources().getColor(R.color.black));
            not_purchased.setTextColor(getResources().getColor(R.color.black));
            by_country.setTextColor(getResources().getColor(R.color.black));
        }
        else if(type.equals("2"))
        {
            id="2";
            not_pruchase_flag=true;
            not_purchased.setBackground(getResources().getDrawable(R.drawable.curved_corner_button));
            not_purchased.setTextColor(getResources().getColor(R.color.white));
            purchase.setBackgroundColor(getResources().getColor(R.color.white));
            all.setBackgroundColor(getResources().getColor(R.color.white));
            by_country.setBackgroundColor(getResources().getColor(R.color.white));
            purchase.setTextColor(getResources().getColor(R.color.black));
            all.setTextColor(getResources().getColor(R.color.black));
            by_country.setTextColor(getResources().getColor(R.color.black));
        }
        else if(type.equals("3"))
        {
            id="3";
            by_country_flag=true;
            by_country.setBackground(getResources().getDrawable(R.drawable.curved_corner_button));
            by_country.setTextColor(getResources().getColor(R.color.white));
            purchase.setBackgroundColor(getResources().getColor(R.color.white));
            not_purchased.setBackgroundColor(getResources().getColor(R.color.white));
            all.setBackgroundColor(getResources().getColor(R.color.white));
            purchase.setTextColor(getResources().getColor(R.color.black));
            not_purchased.setTextColor(getResources().getColor(R.color.black));
            all.setTextColor(getResources().getColor(R.color.black));
        }
        // One listener serves all six buttons and dispatches on the view id.
        all.setOnClickListener(myClickListener);
        purchase.setOnClickListener(myClickListener);
        not_purchased.setOnClickListener(myClickListener);
        by_country.setOnClickListener(myClickListener);
        cancel.setOnClickListener(myClickListener);
        done.setOnClickListener(myClickListener);
        
        IntentFilter get_data_broadcast = new IntentFilter(
        "com.midetor.midetorApp.dialog.plan_type");
        // Registered on each setupDialog call; unregistered in onDestroyView.
        getContext().registerReceiver(m_broadcast_data, get_data_broadcast);

        }

@Override
public void onDestroyView() {
        // Unregisters the receiver that setupDialog registered, before calling super, so the
        // registration does not outlive the view.
        getContext().unregisterReceiver(m_broadcast_data);
        super.onDestroyView();
        }

public BroadcastReceiver m_broadcast_data = new BroadcastReceiver()
        {
@Override
public void onReceive(Context context, Intent intent)
        {
        // The incoming intent must carry extras, because getExtras() is dereferenced directly. A
        // missing "selected" key reads as 0.
        item_selected = intent.getExtras().getInt("selected");
        System.out.println("Plan selected:: " + item_selected);

    // The stored type is only logged; this receiver changes neither the highlight nor the flags.
    String type = pref.get_selected_plan_type();
        System.out.println("Plan selected pref manager : " +type);

    }
        };

private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {

@Override
public void onStateChanged(@NonNull View bottomSheet, int newState) {
        // Dismisses once the sheet is swiped fully hidden, so the dialog does not stay open with
        // no sheet showing.
        if (newState == BottomSheetBehavior.STATE_HIDDEN)
        dismiss();
        }

@Override
public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
        };

public View.OnClickListener myClickListener = new View.OnClickListener() {
@Override
public void onClick(View v) {
        switch (v.getId()) {
        case R.id.all:

        // Every filter tap sets flag to false, so after any tap Done sends false. With no tap and
        // a stored filter in place, flag is still null when Done sends it.
        flag=false;

        all_flag=true;
        purchase_flag=false;
        not_pruchase_flag=false;
        by_country_flag=false;
        id="0";
        all.setSelected(true);
        purchase.setSelected(false);
        not_purchased.setSelected(false);
        by_country.setSelected(false);
        all.setBackground(getResources().getDrawable(R.drawable.curved_corner_button));
        all.setTextColor(getResources().getColor(R.color.white));
        purchase.setBackgroundColor(getResources().getColor(R.color.white));
        not_purchased.setBackgroundColor(getResources().getColor(R.color.white));
        by_country.setBackgroundColor(getResources().getColor(R.color.white));
        purchase.setTextColor(getResources().getColor(R.color.black));
        not_purchased.setTextColor(getResources().getColor(R.color.black));
        by_country.setTextColor(getResources().getColor(R.color.black));
        break;
        case R.id.purchased:
        flag=false;

        all_flag=false;
        purchase_flag=true;
        not_pruchase_flag=false;
        by_country_flag=false;
        id="1";
        purchase.setBackground(getResources().getDrawable(R.drawable.curved_corner_button));
        purchase.setTextColor(getResources().getColor(R.color.white));
        all.setBackgroundColor(getResources().getColor(R.color.white));
        not_purchased.setBackgroundColor(getResources().getColor(R.color.white));
        by_country.setBackgroundColor(getResources().getColor(R.color.white));
        all.setTextColor(getResources().getColor(R.color.black));
        not_purchased.setTextColor(getResources().getColor(R.color.black));
        by_country.setTextColor(getResources().getColor(R.color.black));
        break;
        case R.id.not_purchased:

        flag=false;
        all_flag=false;
        purchase_flag=false;
        not_pruchase_flag=true;
        by_country_flag=false;
        id="2";
        not_purchased.setBackground(getResources().getDrawable(R.drawable.curved_corner_button));
        not_purchased.setTextColor(getResources().getColor(R.color.white));
        purchase.setBackgroundColor(getResources().getColor(R.color.white));
        all.setBackgroundColor(getResources().getColor(R.color.white));
        by_country.setBackgroundColor(getResources().getColor(R.color.white));
        purchase.setTextColor(getResources().getColor(R.color.black));
        all.setTextColor(getResources().getColor(R.color.black));
        by_country.setTextColor(getResources().getColor(R.color.black));

        break;
        case R.id.by_country:

        flag=false;
        all_flag=false;
        purchase_flag=false;
        not_pruchase_flag=false;
        by_country_flag=true;
        // The stored-filter path sets id to "3", but this tap sets id to the empty string, while
        // Done still saves type "3".
        id="";
        by_country.setBackground(getResources().getDrawable(R.drawable.curved_corner_button));
        by_country.setTextColor(getResources().getColor(R.color.white));
        purchase.setBackgroundColor(getResources().getColor(R.color.white));
        not_purchased.setBackgroundColor(getResources().getColor(R.color.white));
        all.setBackgroundColor(getResources().getColor(R.color.white));
        purchase.setTextColor(getResources().getColor(R.color.black));
        not_purchased.setTextColor(getResources().getColor(R.color.black));
        all.setTextColor(getResources().getColor(R.color.black));
        break;
        case R.id.cancel:
        // Dismisses without saving or broadcasting, so any taps made in this session are dropped.
        dismiss();
        break;
        case R.id.done:

        // The saved type comes from the flags, not from id, so it reflects the last button tapped
        // in this session, or else the stored filter.
        if (all_flag) {
        pref.set_selected_plan_type("0");
        } else if (purchase_flag) {
        pref.set_selected_plan_type("1");
        } else if (not_pruchase_flag) {
        pref.set_selected_plan_type("2");
        } else if (by_country_flag) {
        pref.set_selected_plan_type("3");
        } else {
            // Reached only when no flag is set, that is, when the stored type was none of "0" to
            // "3" and no filter was tapped. It saves "2" and sends id "2" with flag false.
            flag=false;
        id="2";
        pref.set_selected_plan_type("2");
        }
        // Other listeners learn the choice from this broadcast. flag is a Boolean object, so
        // putExtra resolves to the Serializable overload, and a null flag travels as null rather
        // than false.
        Intent broadcastIntent = new Intent("com.midetor.midetorApp.dialog.data");
        broadcastIntent.putExtra("flag",flag);
        broadcastIntent.putExtra("id", id);
    getActivity().sendBroadcast(broadcastIntent);
        dismiss();
        break;
        default:
        break;
        }
        }
        };
        }
