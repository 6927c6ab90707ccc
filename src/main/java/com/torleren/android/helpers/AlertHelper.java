package com.torleren.android.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

/**
 * Simple dialogs with a title and a message, given as string resources.
 */
public class AlertHelper {

    /** An alert with an OK button that only closes it. */
    public static void alert(Context context, int title, int message) {
        if (context == null) return;
        show(context, context.getString(title), context.getString(message));
    }

    /** Asks yes or no; yes runs the listener, no only closes the dialog. */
    public static void confirm(Context context, int title, int message, DialogInterface.OnClickListener onYes) {
        if (context == null) return;
        if (!canShowDialog(context)) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, onYes)
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /** An alert whose OK button runs the listener; it cannot be dismissed otherwise. */
    public static void alertRedirect(Context context, int title, int message, DialogInterface.OnClickListener onOk) {
        if (context == null) return;
        if (!canShowDialog(context)) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            onOk.onClick(null, DialogInterface.BUTTON_POSITIVE);
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, onOk)
                .show();
    }

    /**
     * Shows the texts in an alert with OK, or in a toast when the context has no live activity
     * to hold a dialog.
     */
    static void show(Context context, CharSequence title, CharSequence message) {
        if (!canShowDialog(context)) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private static boolean canShowDialog(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return !((Activity) context).isFinishing();
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return false;
    }
}
