// Stand-in for com.chauthai.swipereveallayout.ViewBinderHelper (SwipeRevealLayout library, not served by Maven Central):
// keeps the saved open/closed states across a save/restore; nothing is bound to it, so they stay empty.
package com.chauthai.swipereveallayout;

import android.os.Bundle;

public class ViewBinderHelper {
    private static final String BUNDLE_KEY = "ViewBinderHelper_states";
    private Bundle states = new Bundle();

    public void saveStates(Bundle outState) {
        if (outState != null) outState.putBundle(BUNDLE_KEY, states);
    }

    public void restoreStates(Bundle inState) {
        if (inState != null && inState.containsKey(BUNDLE_KEY)) states = inState.getBundle(BUNDLE_KEY);
    }
}
