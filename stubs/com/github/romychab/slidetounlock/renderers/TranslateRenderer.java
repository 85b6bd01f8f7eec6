// Stand-in for com.github.romychab.slidetounlock.renderers.TranslateRenderer (Slide-to-unlock library, not served by Maven Central):
// moves the child along the track to the given fraction.
package com.github.romychab.slidetounlock.renderers;

import android.view.View;

import com.github.romychab.slidetounlock.SlideLayout;

public class TranslateRenderer {
    public void render(SlideLayout layout, View child, float percentage) {
        int track = layout.getWidth() - layout.getPaddingLeft() - layout.getPaddingRight() - child.getWidth();
        child.setTranslationX(percentage * Math.max(track, 0));
    }
}
