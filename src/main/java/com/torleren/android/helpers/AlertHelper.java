package com.torleren.android.helpers;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * Simple dialogs with a title and a message, given as string resources.
 */
public class AlertHelper {

    /** An alert with an OK button that only closes it. */
    public static void alert(Context context, int title, int message) {
        show(context, context.getString(title), context.getString(message));
    }

    /** Asks yes or no; yes runs the listener, no only closes the dialog. */
    public static void confirm(Context context, int title, int message, DialogInterface.OnClickListener onYes) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, onYes)
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /** An alert whose OK button runs the listener; it cannot be dismissed otherwise. */
    public static void alertRedirect(Context context, int title, int message, DialogInterface.OnClickListener onOk) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, onOk)
                .show();
    }

    /** Shows the texts in an alert with OK. */
    static void show(Context context, CharSequence title, CharSequence message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
