package com.midetor.midetorApp.ui.view.java.model;

import android.content.Context;
import android.widget.Toast;

/**
 * A Toast that cancels the one shown before it, so messages never queue up.
 */
public class Boast {

    private static Boast globalBoast;

    private final Toast internalToast;

    private Boast(Toast toast) {
        internalToast = toast;
    }

    public static Boast makeText(Context context, CharSequence text, int duration) {
        return new Boast(Toast.makeText(context, text, duration));
    }

    public void show() {
        if (globalBoast != null) {
            globalBoast.internalToast.cancel();
        }
        globalBoast = this;
        internalToast.show();
    }
}
