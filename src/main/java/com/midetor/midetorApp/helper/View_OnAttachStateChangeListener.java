/*
 * Callbacks for a View being attached to or detached from a window.
 */
package com.midetor.midetorApp.helper;

import android.view.View;

public interface View_OnAttachStateChangeListener {

    void onViewAttachedToWindow(View view);

    void onViewDetachedFromWindow(View view);

}
