/*
 * Lays out tab views in a row and draws over them a coloured underline for the selected tab plus
 * short vertical lines between neighbouring tabs. SlidingTabLayout writes selectedPosition and
 * positionOffset and then invalidates. onDraw uses those two values to slide and blend the
 * underline between the selected tab and the next one. Colours come from customTabColorizer when
 * it is set, otherwise from a default built from the theme's foreground colour.
 */
package net.melvono.kamuy.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

public class SlidingTabStrip extends LinearLayout {

    /**
     * Cycles through its arrays by position modulo length, so with a single colour every position
     * gets that colour.
     */
    public static class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {
        public int[] indicatorColors;
        public int[] dividerColors;

        @Override
        public final int getIndicatorColor(int position) {
            return indicatorColors[position % indicatorColors.length];
        }

        @Override
        public final int getDividerColor(int position) {
            return dividerColors[position % dividerColors.length];
        }

    }

    public SlidingTabLayout.TabColorizer customTabColorizer;

    public final float dividerHeightRatio;
    public final Paint dividerPaint;
    public final Paint indicatorPaint;
    public final Paint borderPaint;
    public final int indicatorHeight;
    public final int borderColor;

    public final SimpleTabColorizer defaultColorizer;

    public int selectedPosition;
    /**
     * Fraction from 0 toward 1 of the way to the next tab during a swipe.
     */
    public float positionOffset;

    public SlidingTabStrip(Context context) {
        super(context, null);
        // LinearLayout skips onDraw by default; this turns drawing on.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
        int foregroundColor = outValue.data;
        // Theme foreground colour at alpha 38 of 255, about 15 percent.
        borderColor = Color.argb(38, Color.red(foregroundColor), Color.green(foregroundColor), Color.blue(foregroundColor));

        defaultColorizer = new SimpleTabColorizer();
        defaultColorizer.indicatorColors = new int[]{0xFF33B5E5};
        // Dividers use the foreground colour at alpha 32.
        defaultColorizer.dividerColors = new int[]{Color.argb(32, Color.red(foregroundColor), Color.green(foregroundColor), Color.blue(foregroundColor))};

        borderPaint = new Paint();
        borderPaint.setColor(borderColor);

        indicatorHeight = (int) (2 * density);
        indicatorPaint = new Paint();
        dividerHeightRatio = 0.5f;
        dividerPaint = new Paint();
        dividerPaint.setStrokeWidth((int) (1 * density));
    }

    @Override
    public void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        // The ratio is clamped to 0..1 of the height; 0.5 of a 96px strip gives 48px dividers.
        final int dividerHeightPx = (int) (Math.min(Math.max(0f, dividerHeightRatio), 1f) * height);
        final SlidingTabLayout.TabColorizer tabColorizer = customTabColorizer != null ? customTabColorizer : defaultColorizer;

        // Thick colored underline below the current selection
        if (childCount > 0) {
            final View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);

            // Interpolates only while moving and only when a next tab exists.
            if (positionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                final int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    // Linear blend per channel: at 0.25 from red 200 toward red 0 the channel is
                    // 150. Alpha is dropped, so the result is opaque.
                    color = Color.rgb(
                            (int) (positionOffset * Color.red(nextColor) + (1f - positionOffset) * Color.red(color)),
                            (int) (positionOffset * Color.green(nextColor) + (1f - positionOffset) * Color.green(color)),
                            (int) (positionOffset * Color.blue(nextColor) + (1f - positionOffset) * Color.blue(color))
                    );
                }

                // Draw the selection partway between the tabs
                View nextTitle = getChildAt(selectedPosition + 1);
                // Edges move the same way: a left edge of 0 moving toward 200 at 0.25 lands at 50.
                left = (int) (positionOffset * nextTitle.getLeft() +
                        (1.0f - positionOffset) * left);
                right = (int) (positionOffset * nextTitle.getRight() +
                        (1.0f - positionOffset) * right);
            }

            indicatorPaint.setColor(color);
            // The underline is indicatorHeight tall along the bottom edge.
            canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);
        }

        // Vertical separators between the titles
        int separatorTop = (height - dividerHeightPx) / 2;
        // Centred vertically: a 96px strip with 48px dividers starts them at 24. No line is drawn
        // after the last tab.
        for (int i = 0; i < (childCount - 1); i++) {
            View child = getChildAt(i);
            dividerPaint.setColor(tabColorizer.getDividerColor(i));
            canvas.drawLine(child.getRight(), separatorTop, child.getRight(), separatorTop + dividerHeightPx, dividerPaint);
        }
    }
}
