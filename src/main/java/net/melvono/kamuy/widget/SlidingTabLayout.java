/*
 * Shows one text tab per page of a ViewPager in a horizontal scrolling row, keeps the current tab
 * scrolled into view and highlighted, and turns tab clicks into page changes. setViewPager builds
 * the tabs into a SlidingTabStrip and registers InternalViewPagerListener. That listener writes
 * the page position and swipe fraction into the strip for its underline and calls scrollToTab,
 * which also switches text and icon colours. Each event is then passed on to pageChangeListener if
 * one is set, and TabClickListener maps a clicked tab back to its page index.
 */
package net.melvono.kamuy.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class SlidingTabLayout extends HorizontalScrollView {
    /**
     * Supplies colours per tab position; SlidingTabStrip reads it through its customTabColorizer
     * field.
     */
    public interface TabColorizer {
        int getDividerColor(int position);
        int getIndicatorColor(int position);
    }

    public final SlidingTabStrip tabStrip;
    /**
     * Pixels kept left of the target tab when scrolling, so part of the previous tab stays
     * visible; 24dp is 72px at density 3.
     */
    public int tabOffset;
    /**
     * Index of the tab currently drawn in full white; -1 means none, so the next settled
     * scrollToTab paints one.
     */
    public int selectedTabPosition = -1;

    public ViewPager viewPager;
    /**
     * Optional outside listener that receives every page event after this layout has handled it.
     */
    public ViewPager.OnPageChangeListener pageChangeListener;
    private InternalViewPagerListener internalPageListener;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Disable the Scroll Bar
        setHorizontalScrollBarEnabled(false);
        // Make sure that the Tab Strips fills this View
        setFillViewport(true);

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        tabOffset = (int) (24 * metrics.density);

        tabStrip = new SlidingTabStrip(context);
        // The strip is the only child; with fill viewport it stretches to at least this view's
        // width.
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (viewPager != null) {
            // Tabs may have been built before the view was attached, so the scroll position and
            // highlight are applied once it is.
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    /**
     * positionOffset here is in pixels, not the fraction ViewPager reports. An empty strip or an
     * out-of-range index does nothing.
     */
    public final void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = tabStrip.getChildCount();
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }

        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            int targetScrollX = selectedChild.getLeft() + positionOffset;

            // The first tab at rest scrolls to its own left edge; any other case backs off by
            // tabOffset. Example: tab 2 with left 300, offset 0 and tabOffset 72 gives scrollX
            // 228.
            if (tabIndex > 0 || positionOffset > 0) {
                // If we're not at the first child and are mid-scroll, make sure we obey the offset
                targetScrollX -= tabOffset;
            }

            // Colours change only once settled on a different tab, so a swipe in progress does not
            // flicker the highlight.
            if ((selectedTabPosition != tabIndex) && positionOffset == 0) {

                if (selectedTabPosition >= 0 && tabStrip.getChildAt(selectedTabPosition) instanceof TextView) {
                    TextView tabTextViewOld = (TextView) tabStrip.getChildAt(selectedTabPosition);
                    // The previous tab returns to half-transparent white, the colour every tab is
                    // created with.
                    tabTextViewOld.setTextColor(0x80ffffff);
                    Drawable[] drawables = tabTextViewOld.getCompoundDrawables();
                    if (drawables != null) {
                        for (Drawable drawable : drawables) {
                            if (drawable != null) {
                                DrawableCompat.setTint(drawable, 0x80ffffff);
                            }
                        }
                    }
                }

                if (selectedChild instanceof TextView) {
                    TextView tabTextView = (TextView) selectedChild;
                    tabTextView.setTextColor(0xffffffff);
                    Drawable[] drawables = tabTextView.getCompoundDrawables();
                    if (drawables != null) {
                        for (Drawable drawable : drawables) {
                            if (drawable != null) {
                                DrawableCompat.setTint(drawable, 0xffffffff);
                            }
                        }
                    }
                }

                // Recorded after repainting so the next change knows which tab to dim.
                selectedTabPosition = tabIndex;
            }

            // HorizontalScrollView clamps the target, so a negative or too large value stops at an
            // edge.
            scrollTo(targetScrollX, 0);
        }
    }

    /**
     * Rebuilds every tab from the pager's current adapter, so it must be called again after the
     * page count or titles change. Passing null unhooks the old pager and leaves the strip empty.
     */
    public void setViewPager(ViewPager viewPager) {
        tabStrip.removeAllViews();

        if (this.viewPager != null && internalPageListener != null) {
            this.viewPager.removeOnPageChangeListener(internalPageListener);
        }
        internalPageListener = null;
        this.viewPager = viewPager;
        if (viewPager != null) {
            internalPageListener = new InternalViewPagerListener();
            viewPager.addOnPageChangeListener(internalPageListener);
            // Forces the next settled scrollToTab to repaint the highlight, since the new tabs all
            // start dimmed.
            selectedTabPosition = -1;

            // The pager must already have an adapter; it is read once for the count, titles and
            // icons.
            final PagerAdapter adapter = this.viewPager.getAdapter();
            // One listener serves all tabs; it finds the page from the clicked tab's index in the
            // strip.
            final TabClickListener tabClickListener = new TabClickListener();

            for (int i = 0; i < adapter.getCount(); i++) {
                Context context = getContext();
                TextView tabTextView = new TextView(context);
                tabTextView.setGravity(Gravity.CENTER);
                tabTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                tabTextView.setTypeface(Typeface.DEFAULT_BOLD);
                tabTextView.setTextColor(0x80ffffff);

                TypedValue outValue = new TypedValue();
                getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                // Gives each tab the theme's standard touch feedback background.
                tabTextView.setBackgroundResource(outValue.resourceId);

                // 16dp padding on every side, which is 48px at density 3.
                final int padding = (int) (16 * getResources().getDisplayMetrics().density);
                tabTextView.setPadding(padding, padding, padding, padding);

                TextView tabTitleView = null;
                if (TextView.class.isInstance(tabTextView)) {
                    tabTitleView = tabTextView;
                }
                tabTitleView.setText(adapter.getPageTitle(i));
                tabTextView.setOnClickListener(tabClickListener);

                // Adapters that also implement ISlidingTabIcon can put an icon left of each title;
                // a resource id of 0 or less means no icon.
                if (adapter instanceof ISlidingTabIcon) {
                    final int drawableResId = ((ISlidingTabIcon) adapter).getPageIcon(i);
                    if (drawableResId > 0) {
                        Drawable drawable = ContextCompat.getDrawable(getContext(), drawableResId);
                        // setCompoundDrawables uses the bounds as given, so they are set to the
                        // intrinsic size first.
                        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                        // mutate keeps the tint from changing other users of the same drawable
                        // resource.
                        drawable = DrawableCompat.wrap(drawable).mutate();
                        DrawableCompat.setTint(drawable, 0x80ffffff);
                        tabTitleView.setCompoundDrawables(drawable, null, null, null);
                        tabTitleView.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getContext().getResources().getDisplayMetrics()));
                    }
                }

                // Child order in the strip equals page order, which TabClickListener and
                // scrollToTab rely on.
                tabStrip.addView(tabTextView);
            }
        }
    }

    public class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        /**
         * Last state the pager reported; it starts at 0, the value of SCROLL_STATE_IDLE.
         */
        public int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = tabStrip.getChildCount();
            if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount)) {
                return;
            }

            // Update the SlidingTabStrip
            tabStrip.selectedPosition = position;
            tabStrip.positionOffset = positionOffset;
            tabStrip.invalidate();

            View selectedTitle = tabStrip.getChildAt(position);
            // Turns the fraction into pixels of the current tab's width: 0.5 of a 200px tab gives
            // 100px, so the row glides toward the next tab.
            int extraOffset = (selectedTitle != null)
                    ? (int) (positionOffset * selectedTitle.getWidth())
                    : 0;
            scrollToTab(position, extraOffset);

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // While dragging or settling, onPageScrolled already moves the underline, so only a
            // page change that arrives while idle, such as from setCurrentItem, is applied here.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.selectedPosition = position;
                tabStrip.positionOffset = 0f;
                tabStrip.invalidate();
                scrollToTab(position, 0);
            }

            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

    }

    /**
     * Finds the clicked view's index by scanning the strip and opens that page; a view not in the
     * strip does nothing.
     */
    public class TabClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                if (v == tabStrip.getChildAt(i)) {
                    viewPager.setCurrentItem(i);
                    return;
                }
            }
        }
    }
}
