/*
 * A TextView that draws its text with the typeface in fonts/Fontello.ttf from the app's assets,
 * applied by every constructor.
 */
package com.garnezo.burgerking.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class FontelloTextView extends TextView{
    /**
     * Shared by all instances: the font is read from assets on the first applyTypeface call and
     * reused after that.
     */
    private static Typeface typeface;

    public FontelloTextView(Context context) {
        super(context);
        // Skipped in the layout editor preview, where isInEditMode is true, so the asset is not
        // loaded there.
        if(!isInEditMode())
            applyTypeface();
    }

    public FontelloTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(!isInEditMode())
            applyTypeface();
    }

    public FontelloTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if(!isInEditMode())
            applyTypeface();
    }

    private void applyTypeface(){
        if (typeface == null) {
            typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Fontello.ttf");
        }
        setTypeface(typeface);
    }
}
