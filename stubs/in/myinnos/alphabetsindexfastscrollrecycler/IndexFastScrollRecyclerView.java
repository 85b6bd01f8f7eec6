// Stand-in for in.myinnos.alphabetsindexfastscrollrecycler.IndexFastScrollRecyclerView (AlphabetIndex-Fast-Scroll-RecyclerView,
// not served by Maven Central): a RecyclerView that draws the sections of its adapter (a SectionIndexer) in a bar at
// its right edge; touching or dragging along the bar scrolls to that section and shows its letter in a preview box.
package in.myinnos.alphabetsindexfastscrollrecycler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SectionIndexer;

public class IndexFastScrollRecyclerView extends RecyclerView {
    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int indexTextSize = 12;
    private int indexBarColor = Color.BLACK;
    private int indexBarTextColor = Color.WHITE;
    private int indexBarCornerRadius = 5;
    private float indexBarTransparentValue = 0.6f;
    private float indexbarMargin = 5;
    private float indexbarWidth = 20;
    private int previewPadding = 5;
    private boolean indexBarVisible = true;
    private boolean indexing;
    private int currentSection = -1;

    public IndexFastScrollRecyclerView(Context context) {
        this(context, null);
    }

    public IndexFastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setIndexTextSize(int sp) {
        indexTextSize = sp;
        invalidate();
    }

    public void setIndexBarColor(String color) {
        indexBarColor = Color.parseColor(color);
        invalidate();
    }

    public void setIndexBarTextColor(String color) {
        indexBarTextColor = Color.parseColor(color);
        invalidate();
    }

    public void setIndexBarCornerRadius(int dp) {
        indexBarCornerRadius = dp;
        invalidate();
    }

    public void setIndexBarTransparentValue(float alpha) {
        indexBarTransparentValue = alpha;
        invalidate();
    }

    public void setIndexbarMargin(float dp) {
        indexbarMargin = dp;
        invalidate();
    }

    public void setIndexbarWidth(float dp) {
        indexbarWidth = dp;
        invalidate();
    }

    public void setPreviewPadding(int dp) {
        previewPadding = dp;
        invalidate();
    }

    public void setIndexBarVisibility(boolean shown) {
        indexBarVisible = shown;
        invalidate();
    }

    private Object[] sections() {
        Object[] s = getAdapter() instanceof SectionIndexer ? ((SectionIndexer) getAdapter()).getSections() : null;
        return s == null || s.length == 0 ? null : s;
    }

    private RectF bar() {
        float m = indexbarMargin * density;
        return new RectF(getWidth() - m - indexbarWidth * density, m, getWidth() - m, getHeight() - m);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Object[] sections = sections();
        if (!indexBarVisible || sections == null) return;
        RectF bar = bar();
        float radius = indexBarCornerRadius * density;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(indexBarColor);
        paint.setAlpha((int) (255 * indexBarTransparentValue));
        canvas.drawRoundRect(bar, radius, radius, paint);
        paint.setColor(indexBarTextColor);
        paint.setTextSize(indexTextSize * getResources().getDisplayMetrics().scaledDensity);
        float h = bar.height() / sections.length;
        for (int i = 0; i < sections.length; i++) {
            canvas.drawText(sections[i].toString(), bar.centerX(), bar.top + h * i + (h - paint.ascent() - paint.descent()) / 2, paint);
        }
        if (indexing && currentSection >= 0) {
            String letter = sections[currentSection].toString();
            paint.setTextSize(paint.getTextSize() * 4);
            float half = Math.max(paint.measureText(letter), paint.descent() - paint.ascent()) / 2 + previewPadding * density;
            RectF box = new RectF(getWidth() / 2f - half, getHeight() / 2f - half, getWidth() / 2f + half, getHeight() / 2f + half);
            paint.setColor(indexBarColor);
            paint.setAlpha((int) (255 * indexBarTransparentValue));
            canvas.drawRoundRect(box, radius, radius, paint);
            paint.setColor(indexBarTextColor);
            canvas.drawText(letter, box.centerX(), box.centerY() - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }

    private boolean inBar(MotionEvent ev) {
        return indexBarVisible && sections() != null && bar().contains(ev.getX(), ev.getY());
    }

    private void scrollToSection(float y) {
        Object[] sections = sections();
        RectF bar = bar();
        currentSection = Math.max(0, Math.min(sections.length - 1, (int) ((y - bar.top) * sections.length / bar.height())));
        int position = ((SectionIndexer) getAdapter()).getPositionForSection(currentSection);
        if (getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position, 0);
        } else {
            scrollToPosition(position);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return inBar(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && inBar(ev)) indexing = true;
        if (!indexing) return super.onTouchEvent(ev);
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            if (sections() != null) scrollToSection(ev.getY());
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            indexing = false;
        }
        invalidate();
        return true;
    }
}
