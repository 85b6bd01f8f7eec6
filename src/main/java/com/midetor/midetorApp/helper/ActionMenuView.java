/*
 * Extends the support ActionMenuView with its own listener list for attach and detach events, fed
 * from the view's window callbacks after the superclass has run them.
 */
package com.midetor.midetorApp.helper;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

/**
 * The row of menu buttons an {@link ActionMenuPresenter} fills; tells its
 * View_OnAttachStateChangeListener callbacks when it is attached to or detached from a window.
 */
public class ActionMenuView extends android.support.v7.widget.ActionMenuView implements View_HasStateListenerSupport {

    /**
     * Plain list: a listener added twice is called twice, and one remove takes out a single
     * occurrence.
     */
    private final List<View_OnAttachStateChangeListener> listeners = new ArrayList<View_OnAttachStateChangeListener>();

    public ActionMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addOnAttachStateChangeListener(View_OnAttachStateChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeOnAttachStateChangeListener(View_OnAttachStateChangeListener listener) {
        listeners.remove(listener);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Iterates over a copy so a listener may add or remove listeners, itself included, during
        // the callback without a ConcurrentModificationException.
        for (View_OnAttachStateChangeListener listener : new ArrayList<View_OnAttachStateChangeListener>(listeners)) {
            listener.onViewAttachedToWindow(this);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        for (View_OnAttachStateChangeListener listener : new ArrayList<View_OnAttachStateChangeListener>(listeners)) {
            listener.onViewDetachedFromWindow(this);
        }
    }
}
