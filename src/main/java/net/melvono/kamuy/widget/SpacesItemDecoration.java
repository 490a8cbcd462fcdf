/*
 * Adds even spacing around RecyclerView items, using half the spacing per side in multi-column
 * grids so two neighbours add up to the full gap.
 */
package net.melvono.kamuy.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    public int spacing;

    public SpacesItemDecoration(Context context, int spacingDp) {
        spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacingDp, context.getResources().getDisplayMetrics());
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int spanCount = (parent.getLayoutManager() instanceof GridLayoutManager)
                ? ((GridLayoutManager) parent.getLayoutManager()).getSpanCount()
                : 1;

        // With 8dp at density 2 (16px), a one-column list gets 16px per side and a grid 8px,
        // giving 16px between columns.
        int spacingHalf = spacing / (spanCount == 1 ? 1 : 2);

        outRect.left = spacingHalf;
        outRect.right = spacingHalf;
        outRect.bottom = spacingHalf;

        // Only the first row also gets top space; every other row is separated by bottom space
        // alone.
        if (parent.getChildAdapterPosition(view) < spanCount) {
            outRect.top = spacingHalf;
        }
    }
}
