/*
 * Shows a small tutorial page built in code, with a title, a line of text and an OK button that
 * dismisses the dialog. The page is set up in onCreate; the flag is saved in onStop. Only the
 * TUTORIAL_ORDER_NOW id writes a flag, and any other id shows the page without recording anything.
 */
package com.garnezo.burgerking.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnezo.burgerking.R;

/**
 * One-page tutorial shown over the catalogue. Closing it stores "1" under its preference key, so
 * it is shown once until the profile screen resets the key to "0".
 */
public class TutorialDialog extends ProgressDialog {

    public static final int TUTORIAL_ORDER_NOW = 1;

    private final int tutorialId;

    /**
     * Private, so instances come only from create, which hands them out as a plain ProgressDialog.
     */
    private TutorialDialog(Context context, int tutorialId, int themeResId) {
        super(context, themeResId);
        this.tutorialId = tutorialId;
    }

    public static ProgressDialog create(Context context, int tutorialId, int themeResId) {
        return new TutorialDialog(context, tutorialId, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The progress content is replaced by the tutorial page.
        Context context = getContext();
        // 24dp, 48 pixels at density 2.0, used around the page and above and below the text.
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER_HORIZONTAL);
        page.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(context);
        title.setText(R.string.Order_now);
        title.setTextSize(22);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        page.addView(title);

        TextView text = new TextView(context);
        text.setText(R.string.personaliza_tu_orden_a_tu_gusto);
        text.setTextSize(16);
        text.setGravity(Gravity.CENTER);
        text.setPadding(0, padding, 0, padding);
        page.addView(text);

        Button close = new Button(context);
        close.setText(R.string.OK);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        page.addView(close);

        // Must come after super.onCreate, which installs the progress layout; content set before
        // that call would be overwritten.
        setContentView(page);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStop runs however the dialog is dismissed, whether by OK, back or cancel, so any way
        // out marks the tutorial as seen; apply saves in the background, but readers of the same
        // preferences see the value at once.
        if (tutorialId == TUTORIAL_ORDER_NOW) {
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                    .putString("tutorial_order_now", "1").apply();
        }
    }
}
