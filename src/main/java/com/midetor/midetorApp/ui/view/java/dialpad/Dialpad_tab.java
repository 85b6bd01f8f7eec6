package com.midetor.midetorApp.ui.view.java.dialpad;

import android.content.Context;
import android.content.Intent;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.midetor.midetorApp.R;
import com.midetor.midetorApp.helper.PrefManager;
import com.midetor.midetorApp.ui.view.java.model.OnBackPressListener;
import com.midetor.midetorApp.ui.view.kotlin.menucontent.DialpadCountrySelectionList;
import com.midetor.midetorApp.utils.DialingFeedback;

/**
 * Dialpad page of Home_tab: digit, plus and delete keys, and a country button that opens
 * DialpadCountrySelectionList. The typed digits are kept in PrefManager (digits_text_watecher) as
 * they change, so Home_tab's call button can read the number through getDestinationNumber on any
 * instance, attached or not.
 */
public class Dialpad_tab extends Fragment implements OnBackPressListener, View.OnClickListener,
        View.OnLongClickListener {

    private static final int[] DIGIT_KEYS = {R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3,
            R.id.key_4, R.id.key_5, R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9};
    private static final int[] DIGIT_TONES = {ToneGenerator.TONE_DTMF_0, ToneGenerator.TONE_DTMF_1,
            ToneGenerator.TONE_DTMF_2, ToneGenerator.TONE_DTMF_3, ToneGenerator.TONE_DTMF_4,
            ToneGenerator.TONE_DTMF_5, ToneGenerator.TONE_DTMF_6, ToneGenerator.TONE_DTMF_7,
            ToneGenerator.TONE_DTMF_8, ToneGenerator.TONE_DTMF_9};

    private TextView digits;
    private TextView country;
    private PrefManager pref;
    private DialingFeedback dialFeedback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.dialpad_tab, container, false);
        pref = new PrefManager(getActivity());
        dialFeedback = new DialingFeedback(getActivity(), false);
        digits = (TextView) rootview.findViewById(R.id.digits);
        country = (TextView) rootview.findViewById(R.id.dialpad_country);
        for (int key : DIGIT_KEYS) {
            rootview.findViewById(key).setOnClickListener(this);
        }
        rootview.findViewById(R.id.key_plus).setOnClickListener(this);
        rootview.findViewById(R.id.key_delete).setOnClickListener(this);
        rootview.findViewById(R.id.key_delete).setOnLongClickListener(this);
        country.setOnClickListener(this);

        // The field shows what is stored, so the text and the number the call button reads agree.
        digits.setText(pref.getKeyDigitsOnTextWatcher());
        digits.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                pref.setKeyDigitsOnTextWatcher(s.toString());
            }
        });
        return rootview;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The country list screen stores its choice in PrefManager and finishes, so the button
        // picks it up here.
        String code = pref.getKeyDialpadCountyCode();
        country.setText(code != null ? code : getString(R.string.dialpad_country));
        dialFeedback.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        dialFeedback.pause();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        for (int i = 0; i < DIGIT_KEYS.length; i++) {
            if (id == DIGIT_KEYS[i]) {
                dialFeedback.giveFeedback(DIGIT_TONES[i]);
                digits.append(String.valueOf(i));
                return;
            }
        }
        if (id == R.id.key_plus) {
            digits.append("+");
        } else if (id == R.id.key_delete) {
            CharSequence text = digits.getText();
            if (text.length() > 0) {
                digits.setText(text.subSequence(0, text.length() - 1));
            }
        } else if (id == R.id.dialpad_country) {
            Intent intent = new Intent(getActivity(), DialpadCountrySelectionList.class);
            intent.putExtra("country_pos", Integer.parseInt(pref.get_country_position()));
            startActivity(intent);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        digits.setText("");
        return true;
    }

    /**
     * The number typed on the dialpad, prefixed with the chosen country code; a number typed with
     * a leading "+" already carries its own code. Empty while nothing is typed.
     */
    public String getDestinationNumber(Context context) {
        PrefManager prefManager = new PrefManager(context);
        String typed = prefManager.getKeyDigitsOnTextWatcher();
        if (typed == null || typed.length() == 0) {
            return "";
        }
        String code = prefManager.getKeyDialpadCountyCode();
        if (code == null || typed.startsWith("+")) {
            return typed;
        }
        return code + typed;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
