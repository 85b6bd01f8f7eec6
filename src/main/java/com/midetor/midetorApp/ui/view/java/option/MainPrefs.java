/*
 * Shows a list of setting headers, and on a tap passes the matching entry of TYPES to
 * PrefsLogic.afterBuildPrefsForType with this fragment as the helper. TYPES is indexed by list
 * position, so the adapter's rows and this array must keep the same order and count, and a
 * position past its end throws. The IPreferenceHelper methods are empty or return null.
 */
package com.midetor.midetorApp.ui.view.java.option;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.midetor.midetorApp.R;
import com.midetor.midetorApp.ui.prefs.IPreferenceHelper;
import com.midetor.midetorApp.ui.prefs.PrefsLogic;
import com.midetor.midetorApp.ui.view.java.adapter.CustomHeaderAdapter;
import com.midetor.midetorApp.ui.view.java.model.OnBackPressListener;

/**
 * The settings page of Home_tab: one header per entry of the preference_* arrays, each opened
 * through PrefsLogic.
 */
public class MainPrefs extends Fragment implements OnBackPressListener, IPreferenceHelper {

    /** The preference type of each header, in the order of the preference_titles array. */
    private static final int[] TYPES = {PrefsLogic.TYPE_MEDIA, PrefsLogic.TYPE_RECORDING, PrefsLogic.TYPE_RATE_LIST};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root must be a ListView, because it is cast directly and returned as the
        // fragment's view.
        ListView list = (ListView) inflater.inflate(R.layout.main_prefs, container, false);
        list.setAdapter(new CustomHeaderAdapter(getActivity()));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PrefsLogic.afterBuildPrefsForType(getActivity(), MainPrefs.this, TYPES[position]);
            }
        });
        return list;
    }

    @Override
    public boolean onBackPressed() {
        // Returning false leaves the back press to the host.
        return false;
    }

    // The headers are no PreferenceScreen: each entry opens its own screen.
    @Override
    public PreferenceScreen getPreferenceScreen() {
        return null;
    }

    @Override
    public void setStringFieldSummary(String fieldName) {
    }

    @Override
    public void hidePreference(String key, String value) {
    }

    @Override
    public void setPreferenceScreenSub(String fieldName, Class<?> intentClass, Class<?> activityClass, int prefRes) {
    }

    @Override
    public void setPreferenceScreenType(String fieldName, int prefRes) {
    }

    @Override
    public Preference findPreference(CharSequence key) {
        // Returns null for any key, so a lookup through this helper finds no preference.
        return null;
    }
}
