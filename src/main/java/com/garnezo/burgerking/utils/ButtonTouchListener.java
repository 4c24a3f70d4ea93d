package com.garnezo.burgerking.utils;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

/**
 * Touch listener for a button inside a map info window: it swaps the button background while
 * pressed and, when the touch is released, calls onButtonClick with the marker of that window.
 */
public abstract class ButtonTouchListener implements View.OnTouchListener {

    private final View view;
    private final Drawable normalBackground;
    private final Drawable pressedBackground;
    /**
     * Null until setMarker is called, and onButtonClick then receives null.
     */
    private Marker marker;

    public ButtonTouchListener(View view, Drawable normalBackground, Drawable pressedBackground) {
        this.view = view;
        this.normalBackground = normalBackground;
        this.pressedBackground = pressedBackground;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                view.setBackground(pressedBackground);
                break;
            case MotionEvent.ACTION_UP:
                view.setBackground(normalBackground);
                onButtonClick(view, marker);
                break;
            // A cancelled gesture restores the background without firing the click.
            case MotionEvent.ACTION_CANCEL:
                view.setBackground(normalBackground);
                break;
        }
        // Returning false lets the touched view run its own touch handling too.
        return false;
    }

    /**
     * Called on every release, with the marker last passed to setMarker.
     */
    protected abstract void onButtonClick(View v, Marker marker);
}
