package com.midetor.midetorApp.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Call bar of a dialer; screens that place calls implement its OnDialActionListener.
 */
public class DialerCallBar extends LinearLayout {

    public interface OnDialActionListener {
        void placeCall();

        void placeVideoCall();

        void deleteChar();

        void deleteAll();

        void addPlus();
    }

    public DialerCallBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
