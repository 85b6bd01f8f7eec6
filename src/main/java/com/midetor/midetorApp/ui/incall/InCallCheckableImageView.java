/*
 * An image view that keeps a checked flag for the Checkable interface; toggle flips the flag by
 * calling setChecked.
 */
package com.midetor.midetorApp.ui.incall;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

/** An in-call control image that keeps an on/off state (mute, speaker, hold...). */
public class InCallCheckableImageView extends ImageView implements Checkable {

    private boolean checked = false;

    public InCallCheckableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setChecked(boolean checked) {
        // Only the flag is stored; nothing here refreshes the drawable state.
        this.checked = checked;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
