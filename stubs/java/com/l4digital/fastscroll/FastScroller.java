// Stand-in for com.l4digital.fastscroll.FastScroller of the fastscroll library (not served): the
// fast-scroll handle of a FastScrollRecyclerView. Dragging along the list's right edge jumps to the
// matching position, and a bubble beside the handle shows the adapter's section text
// (SectionIndexer.getSectionText) for that position. Touch and drawing go through the RecyclerView's
// item touch listener and item decoration hooks.
package com.l4digital.fastscroll;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Unlike the library's FastScroller, which is a view laid out beside the list with its own handle,
 * track and bubble children, this stub is only an item decoration and touch listener on the
 * RecyclerView: it paints the handle and bubble over the list in onDrawOver and catches drags
 * within 32 dp of the right edge.
 */
public class FastScroller extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {

    public interface FastScrollListener {

        void onFastScrollStart(FastScroller fastScroller);

        void onFastScrollStop(FastScroller fastScroller);
    }

    /**
     * Implemented by an adapter to give the bubble text for a position.
     */
    public interface SectionIndexer {

        CharSequence getSectionText(int position);
    }

    private final RecyclerView recyclerView;
    private final float density;
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    boolean enabled = true;
    FastScrollListener listener;
    private boolean dragging;
    private float dragFraction;
    private CharSequence bubbleText;

    FastScroller(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        density = recyclerView.getResources().getDisplayMetrics().density;
        // Colors and text size are fixed here, whereas the library lets the handle, bubble and
        // text colors be set through XML attributes and setters.
        handlePaint.setColor(0x99808080);
        bubblePaint.setColor(0xDD404040);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(28 * density);
        recyclerView.addItemDecoration(this);
        recyclerView.addOnItemTouchListener(this);
    }

    private boolean isScrollable() {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        return enabled && adapter != null && adapter.getItemCount() > 0
                && recyclerView.computeVerticalScrollRange() > recyclerView.computeVerticalScrollExtent();
    }

    private void scrollTo(float y) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        int count = adapter.getItemCount();
        dragFraction = Math.max(0f, Math.min(1f, y / recyclerView.getHeight()));
        int position = Math.min(count - 1, (int) (dragFraction * count));
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
        } else {
            recyclerView.scrollToPosition(position);
        }
        bubbleText = adapter instanceof SectionIndexer ? ((SectionIndexer) adapter).getSectionText(position) : null;
        recyclerView.invalidate();
    }

    private void stop() {
        dragging = false;
        bubbleText = null;
        recyclerView.invalidate();
        if (listener != null) {
            listener.onFastScrollStop(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN && isScrollable() && e.getX() >= rv.getWidth() - 32 * density) {
            dragging = true;
            if (listener != null) {
                listener.onFastScrollStart(this);
            }
            scrollTo(e.getY());
            return true;
        }
        return dragging;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        if (!dragging) {
            return;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                scrollTo(e.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stop();
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    @Override
    public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (!isScrollable()) {
            return;
        }
        float fraction = dragFraction;
        if (!dragging) {
            int range = parent.computeVerticalScrollRange() - parent.computeVerticalScrollExtent();
            fraction = (float) parent.computeVerticalScrollOffset() / range;
        }
        float handleHeight = 48 * density;
        float top = fraction * (parent.getHeight() - handleHeight);
        rect.set(parent.getWidth() - 8 * density, top, parent.getWidth() - 2 * density, top + handleHeight);
        canvas.drawRoundRect(rect, 3 * density, 3 * density, handlePaint);
        if (dragging && bubbleText != null) {
            float radius = 28 * density;
            float cx = parent.getWidth() - 16 * density - radius;
            float cy = Math.max(radius, Math.min(parent.getHeight() - radius, top + handleHeight / 2));
            canvas.drawCircle(cx, cy, radius, bubblePaint);
            canvas.drawText(bubbleText.toString(), cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        }
    }
}
