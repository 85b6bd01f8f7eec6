package com.midetor.midetorApp.ui.view.java.model;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Back handling for a fragment: hands the press to its child fragments first, then pops its own
 * child back stack; returns false when there was nothing to go back to.
 */
public class BackPressImpl implements OnBackPressListener {

    private Fragment parentFragment;

    public BackPressImpl(Fragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    @Override
    public boolean onBackPressed() {
        if (parentFragment == null || !parentFragment.isAdded()) return false;
        FragmentManager childManager = parentFragment.getChildFragmentManager();
        for (Fragment child : childManager.getFragments()) {
            if (child instanceof OnBackPressListener && child.isVisible()
                    && ((OnBackPressListener) child).onBackPressed()) {
                return true;
            }
        }
        if (childManager.getBackStackEntryCount() > 0) {
            childManager.popBackStack();
            return true;
        }
        return false;
    }
}
