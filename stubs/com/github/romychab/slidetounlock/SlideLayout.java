// Stand-in for com.github.romychab.slidetounlock.SlideLayout (Slide-to-unlock library, not served by Maven Central):
// a FrameLayout whose child (setChildId, else the first child) follows a drag along the slider's track.
// Listeners hear the start, each change (fraction 0..1 of the track) and the release: done when the
// fraction reached the threshold; otherwise the child goes back to the start.
package com.github.romychab.slidetounlock;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.github.romychab.slidetounlock.renderers.TranslateRenderer;
import com.github.romychab.slidetounlock.sliders.HorizontalSlider;

import java.util.ArrayList;
import java.util.List;

public class SlideLayout extends FrameLayout {
    private final List<ISlideChangeListener> listeners = new ArrayList<>();
    private TranslateRenderer renderer = new TranslateRenderer();
    private HorizontalSlider slider = new HorizontalSlider();
    private int childId;
    private float threshold = 0.8f;
    private boolean sliding;
    private float startX;
    private float percentage;

    public SlideLayout(Context context) {
        super(context);
    }

    public SlideLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRenderer(TranslateRenderer renderer) {
        this.renderer = renderer;
    }

    public void setSlider(HorizontalSlider slider) {
        this.slider = slider;
    }

    public void setChildId(int childId) {
        this.childId = childId;
    }

    public void setThreshold(float threshold) {
        this.threshold = threshold;
    }

    public void addSlideChangeListener(ISlideChangeListener listener) {
        listeners.add(listener);
    }

    private View child() {
        View v = childId != 0 ? findViewById(childId) : null;
        return v != null ? v : getChildAt(0);
    }

    private boolean hitsChild(MotionEvent ev) {
        View c = child();
        if (c == null) return false;
        float x = ev.getX() - c.getTranslationX();
        return x >= c.getLeft() && x < c.getRight() && ev.getY() >= c.getTop() && ev.getY() < c.getBottom();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return ev.getActionMasked() == MotionEvent.ACTION_DOWN && hitsChild(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!hitsChild(ev)) return false;
                sliding = true;
                startX = ev.getX() - child().getTranslationX();
                for (ISlideChangeListener l : listeners) l.onSlideStart(this);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!sliding) return false;
                percentage = slider.getPercentage(this, child(), ev.getX() - startX);
                renderer.render(this, child(), percentage);
                for (ISlideChangeListener l : listeners) l.onSlideChanged(this, percentage);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!sliding) return false;
                sliding = false;
                boolean done = percentage >= threshold;
                if (!done) {
                    percentage = 0;
                    renderer.render(this, child(), 0);
                }
                for (ISlideChangeListener l : listeners) l.onSlideFinished(this, done);
                return true;
        }
        return false;
    }
}
