/*
 * Wraps one AlertDialog that is created at construction; each setter changes it and returns this
 * for chaining. The button setters only register each button and store its View.OnClickListener,
 * and show attaches those listeners straight to the buttons. Buttons set after show are not wired
 * to their listeners.
 */
package com.garnezo.burgerking.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Fluent wrapper around an AlertDialog. The button listeners get the clicked Button and the
 * dialog stays open until the caller dismisses it.
 */
public class MessageDialog {

    private final Context context;
    private final AlertDialog dialog;
    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;

    public MessageDialog(Context context) {
        this.context = context;
        this.dialog = new AlertDialog.Builder(context).create();
    }

    public MessageDialog setTitle(int titleResId) {
        dialog.setTitle(titleResId);
        return this;
    }

    public MessageDialog setTitle(String title) {
        dialog.setTitle(title);
        return this;
    }

    public MessageDialog setMessage(int messageResId) {
        // Resource ids are resolved through the stored context, while the int title overload
        // passes its id to the dialog directly.
        dialog.setMessage(context.getString(messageResId));
        return this;
    }

    public MessageDialog setMessage(String message) {
        dialog.setMessage(message);
        return this;
    }

    public MessageDialog setPositiveButton(int textResId, View.OnClickListener listener) {
        // The null dialog listener still makes the dialog create this button when it is shown; if
        // the caller passes a null listener, show attaches nothing and the button keeps the
        // default behaviour of closing the dialog.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(textResId), (DialogInterface.OnClickListener) null);
        positiveListener = listener;
        return this;
    }

    public MessageDialog setNegativeButton(int textResId, View.OnClickListener listener) {
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(textResId), (DialogInterface.OnClickListener) null);
        negativeListener = listener;
        return this;
    }

    public MessageDialog setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public MessageDialog setView(View view) {
        dialog.setView(view);
        return this;
    }

    public void show() {
        dialog.show();
        // The buttons exist only once the dialog is shown; their own listeners replace the
        // dialog's, which would dismiss it on every click.
        if (positiveListener != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(positiveListener);
        }
        if (negativeListener != null) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(negativeListener);
        }
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
