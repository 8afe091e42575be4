/*
 * Shows the two modal dialogs used for page script alerts and confirms, each built fresh through
 * AlertDialog.Builder on the context given at construction. Every user outcome is reported through
 * one ResultCallback as a boolean with a null value: true for OK, false for cancel. Callers in
 * this package turn that boolean into confirm or cancel of the pending page dialog, so every way
 * out of a dialog should end in a callback for the page to continue.
 */
package com.lt.app.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.evvivia.cy.R;

public class DialogHelper {

    /**
     * Receives a dialog's outcome; result is true for OK, and value is null on every path shown
     * here.
     */
    public interface ResultCallback {
        public void onResult(boolean result, String value);
    }

    private final Context context;
    /**
     * Most recent dialog shown; each show call overwrites it and nothing shown here reads it.
     */
    private AlertDialog dialog;

    public DialogHelper(Context context) {
        this.context = context;
    }

    public void showAlert(String message, final ResultCallback c) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setTitle(R.string.message);
        // Cancelable, so a tap outside the dialog reaches the cancel listener below, which reports
        // false.
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        c.onResult(true, null);
                    }
                });
        builder.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        c.onResult(false, null);
                    }
                });
        builder.setOnKeyListener(
                new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // In an alert the back key reports true, the same as OK; returning false
                        // leaves the key to the dialog's own handling.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            c.onResult(true, null);
                            return false;
                        }
                        return false;
                    }
                });
        dialog = builder.show();
    }

    public void showConfirm(String message, final ResultCallback c) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setTitle(R.string.confirm);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        c.onResult(true, null);
                    }
                });
        // Cancel button and outside-tap cancel both report false, so the caller cannot tell them
        // apart.
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        c.onResult(false, null);
                    }
                });
        builder.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        c.onResult(false, null);
                    }
                });
        builder.setOnKeyListener(
                new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Unlike the alert, the back key in a confirm reports false, matching
                        // Cancel.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            c.onResult(false, null);
                            return false;
                        }
                        return false;
                    }
                });
        dialog = builder.show();
    }
}
