/*
 * Answers every WizardIface call with nothing: it writes no default settings, returns null filters
 * (none, per the interface), needs no service restart and ignores activity results.
 */
package com.midetor.midetorApp.wizards;

import android.content.Intent;

import com.midetor.midetorApp.api.Filter;
import com.midetor.midetorApp.api.SipProfile;
import com.midetor.midetorApp.utils.PreferencesWrapper;

import java.util.List;

/** The "BASIC" wizard: a plain digest account; no settings, no filters, no restart. */
public class Basic implements WizardIface {

    @Override
    public void setDefaultParams(PreferencesWrapper prefs) {
    }

    @Override
    public List<Filter> getDefaultFilters(SipProfile acc) {
        return null;
    }

    @Override
    public boolean needRestart() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
