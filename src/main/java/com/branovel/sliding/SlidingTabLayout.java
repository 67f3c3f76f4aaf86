/*
 * Builds one bold centred TextView per adapter page inside a LinearLayout strip, which sits in a
 * scroll view with no scroll bar. A listener added to the pager drives two things: the strip's
 * indicator, through onPageChanged, and the scroll position, through scrollToTab. Each tab's
 * selected flag is set when the tabs are built and again on each page selection.
 * setDistributeEvenly must be called before setViewPager, because the tabs are built only there.
 */
package com.branovel.sliding;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Row of tabs for a ViewPager: one title per page from the adapter's getPageTitle, an indicator
 * under the selected tab that follows the pager's scrolling, and a tap on a tab selects its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /** Gives the indicator colour of each tab. */
    public interface TabColorizer {
        /**
         * Called on each indicator draw for the selected tab, and also for the next tab while a
         * scroll is under way.
         */
        int getIndicatorColor(int position);
    }

    /**
     * All three sizes are in dp or sp and are scaled to pixels by screen density where they are
     * used.
     */
    private static final int TITLE_OFFSET_DIPS = 24;
    private static final int TAB_PADDING_DIPS = 16;
    private static final int TAB_TEXT_SIZE_SP = 12;

    private final int titleOffset;
    private final TabStrip tabStrip;
    private boolean distributeEvenly;
    private ViewPager viewPager;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to at least the view's width, which the equal-weight layout needs in
        // order to fill the row.
        setFillViewport(true);
        // The gap, in pixels, kept to the left of a scrolled-to tab; at density 2 it is 48.
        titleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /** With true, every tab gets an equal share of the width. */
    public void setDistributeEvenly(boolean distributeEvenly) {
        // Read only while tabs are being built, so changing it later has no effect until
        // setViewPager is called again.
        this.distributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(TabColorizer colorizer) {
        // The strip reads the colorizer on every draw, so invalidating it applies the new colours
        // at once.
        tabStrip.colorizer = colorizer;
        tabStrip.invalidate();
    }

    /** Builds one tab per page of the pager's adapter and follows the pager from now on. */
    public void setViewPager(ViewPager viewPager) {
        // Clears the old tabs first, so a second call does not leave duplicates behind.
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new PageListener());
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        // With no adapter the strip stays empty; a later setViewPager call will build the tabs.
        if (adapter == null) return;
        int padding = (int) (TAB_PADDING_DIPS * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setAllCaps(true);
            tab.setPadding(padding, padding, padding, padding);
            tab.setText(adapter.getPageTitle(i));
            // The loop index is copied into a final local so each click listener keeps its own
            // page number.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // Equal mode gives each tab zero width and weight 1, so all tabs share the strip
            // evenly; otherwise each tab is as wide as its text plus padding.
            LinearLayout.LayoutParams lp = distributeEvenly
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            tabStrip.addView(tab, lp);
            // Marks only the pager's current page when the tabs are built; later changes come from
            // onPageSelected.
            tab.setSelected(i == viewPager.getCurrentItem());
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Before attachment the tabs have no layout positions, so scrolling to the current tab
        // waits until now.
        if (viewPager != null) scrollToTab(viewPager.getCurrentItem(), 0);
    }

    private void scrollToTab(int index, int offset) {
        View tab = tabStrip.getChildAt(index);
        if (tab == null) return;
        int targetX = tab.getLeft() + offset;
        // The first tab at rest scrolls flush to 0; every other case leaves titleOffset so the
        // previous tab shows. With a tab at left 400 and titleOffset 48, the scroll goes to 352.
        if (index > 0 || offset > 0) targetX -= titleOffset;
        scrollTo(targetX, 0);
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Ignores positions that have no tab, such as pages added after the tabs were built.
            if (position < 0 || position >= tabStrip.getChildCount()) return;
            tabStrip.onPageChanged(position, positionOffset);
            View tab = tabStrip.getChildAt(position);
            // Turns the scroll fraction into pixels of the current tab; halfway across a 200 px
            // tab gives 100.
            scrollToTab(position, tab != null ? (int) (positionOffset * tab.getWidth()) : 0);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
        }

        @Override
        public void onPageSelected(int position) {
            // While dragging or settling, onPageScrolled already moves the indicator, so it is
            // reset here only for a selection made with no scroll.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            // Exactly one tab ends up selected, which lets tab styles react to selection.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setSelected(i == position);
            }
        }
    }

    /** The tabs' row; draws the indicator under the selected tab. */
    private static class TabStrip extends LinearLayout {
        private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;

        private final Paint indicatorPaint = new Paint();
        private final int indicatorThickness;
        private int selectedPosition;
        private float selectionOffset;
        TabColorizer colorizer;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout skips onDraw by default; without this line no indicator would be
            // drawn.
            setWillNotDraw(false);
            // Three dp thick, turned into pixels.
            indicatorThickness = (int) (3 * getResources().getDisplayMetrics().density);
        }

        void onPageChanged(int position, float positionOffset) {
            selectedPosition = position;
            selectionOffset = positionOffset;
            invalidate();
        }

        private int indicatorColor(int position) {
            return colorizer != null ? colorizer.getIndicatorColor(position) : DEFAULT_INDICATOR_COLOR;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            View selected = getChildAt(selectedPosition);
            // Draws nothing when the selected position has no tab, for example while the strip is
            // empty.
            if (selected == null) return;
            int left = selected.getLeft();
            int right = selected.getRight();
            int color = indicatorColor(selectedPosition);
            View next = getChildAt(selectedPosition + 1);
            if (selectionOffset > 0f && next != null) {
                // Slides, and blends, towards the next tab as the pager scrolls.
                color = blend(indicatorColor(selectedPosition + 1), color, selectionOffset);
                // Interpolates the edges by the scroll fraction; with offset 0.25, a current left
                // of 0 and a next left of 200, the left edge is 50.
                left = (int) (selectionOffset * next.getLeft() + (1f - selectionOffset) * left);
                right = (int) (selectionOffset * next.getRight() + (1f - selectionOffset) * right);
            }
            indicatorPaint.setColor(color);
            canvas.drawRect(left, getHeight() - indicatorThickness, right, getHeight(), indicatorPaint);
        }

        private static int blend(int color1, int color2, float ratio) {
            float inverse = 1f - ratio;
            // ratio weights color1, the next tab's colour, so ratio 0 gives the current tab's
            // colour and ratio 1 the next one's; each channel is mixed linearly and truncated to
            // an int.
            return Color.argb((int) (Color.alpha(color1) * ratio + Color.alpha(color2) * inverse),
                    (int) (Color.red(color1) * ratio + Color.red(color2) * inverse),
                    (int) (Color.green(color1) * ratio + Color.green(color2) * inverse),
                    (int) (Color.blue(color1) * ratio + Color.blue(color2) * inverse));
        }
    }
}
