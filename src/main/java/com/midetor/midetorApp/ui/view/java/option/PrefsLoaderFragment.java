package com.midetor.midetorApp.ui.view.java.option;

import android.support.v4.app.Fragment;

/**
 * The preference page loader that PrefsLogic creates for each entry; the entries themselves open
 * as their own screens (Codecs, Recording, CallRate_List).
 */
public class PrefsLoaderFragment extends Fragment {
}
