/*
 * Subclasses GridView without adding behaviour; its three constructors pass straight through, so
 * it can be created in code or inflated from layouts.
 */
package com.garnezo.burgerking.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView of the dashboard menu.
 */
public class BKGridView extends GridView {

    public BKGridView(Context context) {
        super(context);
    }

    public BKGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
