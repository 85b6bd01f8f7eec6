/*
 * An AppCompatEditText that adds no behaviour of its own; its three constructors pass every
 * argument to the superclass, so it can be declared in layouts with or without a style attribute.
 */
package com.midetor.midetorApp.ui.view.java.fontstyle;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * The app's edit field for longer entries (access number, new password).
 */
public class MyTextViewOpenSemiLongEditText extends AppCompatEditText {

    public MyTextViewOpenSemiLongEditText(Context context) {
        super(context);
    }

    public MyTextViewOpenSemiLongEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyTextViewOpenSemiLongEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
