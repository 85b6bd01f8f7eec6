package com.midetor.midetorApp.ui.view.java.fontstyle;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that wraps a form field and its error text.
 */
public class ErrorStateLinearLayout extends LinearLayout {

    public ErrorStateLinearLayout(Context context) {
        super(context);
    }

    public ErrorStateLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
