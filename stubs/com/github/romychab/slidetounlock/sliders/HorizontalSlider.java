// Stand-in for com.github.romychab.slidetounlock.sliders.HorizontalSlider (Slide-to-unlock library, not served by Maven Central):
// the track is the layout's inner width less the child's; a drag of dx pixels covers dx / track of it.
package com.github.romychab.slidetounlock.sliders;

import android.view.View;

import com.github.romychab.slidetounlock.SlideLayout;

public class HorizontalSlider {
    public float getPercentage(SlideLayout layout, View child, float dx) {
        int track = layout.getWidth() - layout.getPaddingLeft() - layout.getPaddingRight() - child.getWidth();
        return track <= 0 ? 0 : Math.max(0f, Math.min(1f, dx / track));
    }
}
