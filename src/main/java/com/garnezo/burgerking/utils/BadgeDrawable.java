/*
 * Draws a count as a filled red circle with centred white bold text. setCount stores the text and
 * visibility and calls invalidateSelf so the host redraws. draw then sizes circle and text from
 * the current bounds, and setAlpha and setColorFilter apply to both paints.
 */
package com.garnezo.burgerking.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Badge layer of the cart icon: a red circle with the item count in the top right corner of its
 * bounds. Nothing is drawn while the count is 0.
 */
public class BadgeDrawable extends Drawable {

    private final Paint circlePaint;
    private final Paint textPaint;
    private final Rect textBounds = new Rect();
    private String countText = "";
    private boolean visible = false;

    public BadgeDrawable(Context context) {
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(Color.RED);
        circlePaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setCount(int count) {
        countText = String.valueOf(count);
        // Only zero hides the badge, so a negative count is drawn as its text, for example "-1".
        visible = count != 0;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (!visible) {
            return;
        }
        Rect bounds = getBounds();
        // For 48 by 48 bounds the radius is 12 and the centre sits 13 pixels in from the right and
        // top edges, one pixel clear of the circle's reach.
        float radius = Math.min(bounds.width(), bounds.height()) / 4f;
        float centerX = bounds.right - radius - 1;
        float centerY = bounds.top + radius + 1;
        canvas.drawCircle(centerX, centerY, radius, circlePaint);

        // One character gets 1.5 times the radius, here 18, and two or more get 1.1 times, 13.2,
        // so counts like "12" still fit the circle; adding half the measured text height to the
        // baseline centres the glyphs vertically.
        textPaint.setTextSize(radius * (countText.length() > 1 ? 1.1f : 1.5f));
        textPaint.getTextBounds(countText, 0, countText.length(), textBounds);
        canvas.drawText(countText, centerX, centerY + textBounds.height() / 2f, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        circlePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        circlePaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
