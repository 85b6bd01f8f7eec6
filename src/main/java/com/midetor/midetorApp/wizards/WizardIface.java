package com.midetor.midetorApp.wizards;

import android.content.Intent;

import com.midetor.midetorApp.api.Filter;
import com.midetor.midetorApp.api.SipProfile;
import com.midetor.midetorApp.utils.PreferencesWrapper;

import java.util.List;

/** An account set-up wizard, found by id through WizardUtils.getWizardClass. */
public interface WizardIface {

    /** Writes the wizard's default SIP settings (between startEditing and endEditing). */
    void setDefaultParams(PreferencesWrapper prefs);

    /** Call filters to save with a new account, or null for none. */
    List<Filter> getDefaultFilters(SipProfile acc);

    /** Whether the SIP service has to restart once the account is saved. */
    boolean needRestart();

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
