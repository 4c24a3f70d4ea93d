/*
 * A button that follows a list's scrolling: once attached, it hides when the first visible row
 * index grows and shows again when that index shrinks. It does this by installing its own scroll
 * listener on the list.
 */
package com.garnezo.burgerking.fab;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ImageButton;

/**
 * Round action button over a list. attachToListView hides it while the list scrolls down and
 * shows it again when the list scrolls up.
 */
public class FloatingActionButton extends ImageButton {

    public FloatingActionButton(Context context) {
        super(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Replaces any scroll listener the list already had, since AbsListView keeps only one. For
     * example, scrolling from row 0 to row 3 hides the button, going back to row 1 shows it, and
     * an unchanged index leaves it as it is.
     */
    public void attachToListView(AbsListView listView) {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Starts at 0, so a first callback at row 0 changes nothing.
            private int lastFirstVisible;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem > lastFirstVisible) {
                    // INVISIBLE rather than GONE keeps the button's space in the layout.
                    setVisibility(INVISIBLE);
                } else if (firstVisibleItem < lastFirstVisible) {
                    setVisibility(VISIBLE);
                }
                lastFirstVisible = firstVisibleItem;
            }
        });
    }
}
