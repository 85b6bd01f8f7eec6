// Stand-in for com.chauthai.swipereveallayout.SwipeRevealLayout (SwipeRevealLayout library, not served by Maven Central):
// the first child is the row; the second child waits just past the right edge and a horizontal swipe to the
// left slides both until it shows (released past half its width it stays open, else it closes).
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeRevealLayout extends FrameLayout {
    private final int touchSlop;
    private float downX;
    private float downY;
    private float startOffset;
    private float offset;
    private boolean dragging;

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void close(boolean animation) {
        moveTo(0, animation);
    }

    private int revealWidth() {
        return getChildCount() < 2 ? 0 : getChildAt(1).getWidth();
    }

    private void moveTo(float to, boolean animation) {
        offset = to;
        for (int i = 0; i < Math.min(2, getChildCount()); i++) {
            if (animation) getChildAt(i).animate().translationX(to);
            else getChildAt(i).setTranslationX(to);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // This stub slides child 1 in as the hidden view; the real library takes its first child
        // as the secondary view and its second as the main view.
        if (getChildCount() < 2) return;
        View second = getChildAt(1);
        int x = getWidth() - getPaddingRight();
        second.layout(x, second.getTop(), x + second.getMeasuredWidth(), second.getBottom());
    }

    /** Follows a horizontal drag; true while one is under way. */
    private boolean drag(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                startOffset = offset;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) moveTo(Math.max(-revealWidth(), Math.min(0, startOffset + dx)), false);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean was = dragging;
                if (dragging) moveTo(offset < -revealWidth() / 2f ? -revealWidth() : 0, true);
                dragging = false;
                return was;
        }
        return dragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return drag(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!drag(ev)) super.onTouchEvent(ev);
        return true;
    }
}
