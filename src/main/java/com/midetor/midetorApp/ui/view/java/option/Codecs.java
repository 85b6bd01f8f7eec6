/*
 * Lets the user turn codecs on or off and reorder them, and stores both choices in preferences
 * that enabledCodecs reads back for other code. The order is one comma-joined string that falls
 * back to CODECS when it is empty. Each codec's state is a boolean keyed by KEY_ENABLED plus its
 * payload type, and it defaults to on. show rebuilds codecs from preferences, and both click
 * handlers index into that list, so show must run before any tap and again after each reorder.
 */
package com.midetor.midetorApp.ui.view.java.option;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.midetor.midetorApp.R;
import com.midetor.midetorApp.utils.PreferencesWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The audio codecs of the SIP stack: a tap turns one on or off, a long tap moves it up the order.
 * SipService offers the enabled ones, in this order, in its SDP.
 */
public class Codecs extends AppCompatActivity {

    /** Payload type and rtpmap name of each codec, in the default order. */
    static final String[] CODECS = {"0 PCMU/8000", "8 PCMA/8000"};
    static final String KEY_ORDER = "codecs_order";
    static final String KEY_ENABLED = "codec_enabled_";

    private PreferencesWrapper prefs;
    private List<String> codecs;
    private ListView list;

    /** The enabled codecs, in order, as "payloadType name". */
    public static List<String> enabledCodecs(Context context) {
        PreferencesWrapper prefs = new PreferencesWrapper(context);
        List<String> enabled = new ArrayList<>();
        for (String codec : order(prefs)) {
            // The key uses only the part before the first space, so "8 PCMA/8000" gives
            // codec_enabled_8. A codec with no stored value counts as enabled.
            if (prefs.getPreferenceBooleanValue(KEY_ENABLED + codec.split(" ")[0], true)) {
                enabled.add(codec);
            }
        }
        return enabled;
    }

    private static List<String> order(PreferencesWrapper prefs) {
        String stored = prefs.getPreferenceStringValue(KEY_ORDER);
        // The new ArrayList is needed because Arrays.asList is fixed-size, and the long-tap
        // handler removes and inserts entries. A stored value of "8 PCMA/8000,0 PCMU/8000" puts
        // PCMA first.
        return new ArrayList<>(Arrays.asList(TextUtils.isEmpty(stored) ? CODECS : stored.split(",")));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.option_list);
        ((TextView) findViewById(R.id.option_title)).setText(R.string.prefs_media);
        prefs = new PreferencesWrapper(this);
        list = (ListView) findViewById(R.id.option_list);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // CHOICE_MODE_MULTIPLE toggles the row's check before this listener runs, so
                // isItemChecked already holds the new state to store.
                prefs.setPreferenceBooleanValue(KEY_ENABLED + codecs.get(position).split(" ")[0], list.isItemChecked(position));
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0) {
                    // Moves the row up by one place. With the order PCMU, PCMA, a long tap on
                    // position 1 gives PCMA, PCMU. The top row at position 0 cannot move.
                    codecs.add(position - 1, codecs.remove(position));
                    prefs.setPreferenceStringValue(KEY_ORDER, TextUtils.join(",", codecs));
                    show();
                }
                // Returning true consumes the long tap, so no ordinary click follows it.
                return true;
            }
        });
        show();
    }

    private void show() {
        codecs = order(prefs);
        List<String> names = new ArrayList<>();
        for (String codec : codecs) {
            // Only the rtpmap name after the space is shown, such as PCMA/8000. The codecs list
            // keeps the full entries, so list positions still line up with it.
            names.add(codec.split(" ")[1]);
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        for (int i = 0; i < codecs.size(); i++) {
            // The checks are applied after setAdapter, row by row, from the stored booleans, and a
            // row with no stored value shows as enabled.
            list.setItemChecked(i, prefs.getPreferenceBooleanValue(KEY_ENABLED + codecs.get(i).split(" ")[0], true));
        }
    }
}
