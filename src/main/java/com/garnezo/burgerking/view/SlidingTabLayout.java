/*
 * Keeps a row of page-title tabs in step with a ViewPager. setViewPager registers a page-change
 * listener and builds one tab per adapter page. Each drag or selection then passes position and
 * offset to the inner TabStrip, which marks the selected child and redraws, and the scroll view
 * centres the current tab. The indicator line is drawn only once a TabColorizer is set, because
 * onDraw returns early without one. Tabs are built only inside setViewPager, so
 * setDistributeEvenly must be called before it to have any effect.
 */
package com.garnezo.burgerking.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip for a ViewPager: one TextView per page with the page title, a coloured line under
 * the selected tab, and a tap on a tab selects its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * onDraw asks for the colour with the strip's current position, so during a drag the colour is
     * the one for the left-hand page.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private final TabStrip tabStrip;
    private ViewPager viewPager;
    private boolean distributeEvenly;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        // With fill viewport on, the strip is at least as wide as this view, which is what lets
        // weighted tabs share the full width when distributeEvenly is set.
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(TabColorizer colorizer) {
        tabStrip.colorizer = colorizer;
        tabStrip.invalidate();
    }

    public void setViewPager(ViewPager pager) {
        // Old tabs are removed first, so calling this again replaces the row instead of appending
        // a second set.
        tabStrip.removeAllViews();
        viewPager = pager;
        if (pager == null) {
            return;
        }
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Called repeatedly during a drag with offset growing from 0 towards 1, so the
                // line follows the finger between two tabs.
                tabStrip.setPosition(position, positionOffset);
                scrollToTab(position);
            }

            @Override
            public void onPageSelected(int position) {
                tabStrip.setPosition(position, 0f);
                scrollToTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        addTabs();
    }

    private void addTabs() {
        PagerAdapter adapter = viewPager.getAdapter();
        // 16dp of padding on every side of a tab; at density 2.0 this is 32 pixels.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        // The pager must already have an adapter here; its page count decides how many tabs are
        // built.
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setPadding(padding, padding, padding, padding);
            // Even mode gives each tab width 0 and weight 1, so 3 tabs on a 900px strip get 300px
            // each; otherwise each tab is as wide as its text and the row can scroll.
            LinearLayout.LayoutParams params = distributeEvenly
                    ? new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // A final copy of the loop index, so each click listener selects its own tab's page.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tab, params);
        }
        // Marks the pager's current page straight away, since no page-change callback arrives
        // until the pager moves.
        tabStrip.setPosition(viewPager.getCurrentItem(), 0f);
    }

    private void scrollToTab(int position) {
        View tab = tabStrip.getChildAt(position);
        if (tab != null) {
            // Centres the tab in the view: a 200px tab at left 1000 in a 600px view scrolls to
            // 1000 - (600 - 200) / 2 = 800; HorizontalScrollView clamps targets beyond either end.
            smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
        }
    }

    /** Row of tabs that draws the selection line. */
    private static class TabStrip extends LinearLayout {

        private final Paint indicatorPaint = new Paint();
        private final int indicatorHeight;
        private TabColorizer colorizer;
        private int position;
        private float offset;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout does not run onDraw by default; clearing this flag lets the indicator
            // be painted.
            setWillNotDraw(false);
            // The line is 3dp tall, 6 pixels at density 2.0.
            indicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);
        }

        void setPosition(int position, float offset) {
            this.position = position;
            this.offset = offset;
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setSelected(i == position);
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View tab = getChildAt(position);
            if (tab == null || colorizer == null) {
                return;
            }
            float left = tab.getLeft();
            float right = tab.getRight();
            View next = getChildAt(position + 1);
            // At offset 0 the line sits exactly under the selected tab. With that tab at 0..200,
            // the next at 200..500 and offset 0.5, the line spans 100..350.
            if (offset > 0f && next != null) {
                // The line slides towards the next tab while the pager is dragged.
                left += (next.getLeft() - left) * offset;
                right += (next.getRight() - right) * offset;
            }
            indicatorPaint.setColor(colorizer.getIndicatorColor(position));
            // Drawn along the bottom edge of the strip, indicatorHeight pixels tall.
            canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
        }
    }
}
