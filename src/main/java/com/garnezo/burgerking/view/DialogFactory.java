/*
 * Creates a ProgressDialog in the given theme with the cargando string as its message; callers
 * still show and dismiss it themselves.
 */
package com.garnezo.burgerking.view;

import android.app.ProgressDialog;
import android.content.Context;

import com.garnezo.burgerking.R;

/**
 * Builds the loading dialogs of the app.
 */
public class DialogFactory {

    public static ProgressDialog createProgressDialog(Context context, int themeResId) {
        ProgressDialog dialog = new ProgressDialog(context, themeResId);
        dialog.setMessage(context.getString(R.string.cargando));
        return dialog;
    }
}
