package com.garnezo.burgerking.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView with the switches of a pull-to-zoom header list. It has no zoom header of its own, so
 * the switches are only kept and it behaves as a plain ListView.
 */
public class PullToZoomListView extends ListView {

    private boolean enableZoom;
    private boolean parallax;

    public PullToZoomListView(Context context) {
        super(context);
    }

    public PullToZoomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullToZoomListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Either switch may be set before or after applySettings; nothing on screen changes, because
     * the values are only held.
     */
    public void setEnableZoom(boolean enableZoom) {
        this.enableZoom = enableZoom;
    }

    public void setParallax(boolean parallax) {
        this.parallax = parallax;
    }

    /** Called once after the switches are set (MyOrdersFragment); there is no header to set up. */
    public void applySettings() {
    }
}
