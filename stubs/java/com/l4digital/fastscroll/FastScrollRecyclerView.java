// Stand-in for com.l4digital.fastscroll.FastScrollRecyclerView of the fastscroll library (not
// served): a RecyclerView with a FastScroller on its right edge. No custom XML attributes.
package com.l4digital.fastscroll;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public class FastScrollRecyclerView extends RecyclerView {

    private final FastScroller fastScroller;

    public FastScrollRecyclerView(Context context) {
        this(context, null);
    }

    public FastScrollRecyclerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FastScrollRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        fastScroller = new FastScroller(this);
    }

    public void setFastScrollEnabled(boolean enabled) {
        fastScroller.enabled = enabled;
        invalidate();
    }

    public void setFastScrollListener(FastScroller.FastScrollListener listener) {
        fastScroller.listener = listener;
    }
}
