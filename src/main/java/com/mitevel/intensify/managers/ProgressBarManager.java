/*
 * Owns at most one ProgressDialog per instance, created on the first display against the given
 * activity and reused after it is dismissed. Display and dismiss both catch and log any exception,
 * so an exception thrown by show or dismiss never reaches the caller.
 */
package com.mitevel.intensify.managers;

import android.app.Activity;
import android.app.ProgressDialog;

import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.utils.LogUtil;

/**
 * A modal progress dialog with a message, one per screen.
 */
public class ProgressBarManager {

    public static final String TAG = "ProgressBarManager";

    private final Activity activity;

    private ProgressDialog progressDialog;

    public ProgressBarManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Shows the dialog with the message, or changes the message of the one already showing.
     */
    public void displayProgressDialogMessage(String message) {
        try {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(activity);
                // Not cancelable, so neither the back button nor an outside tap closes it; only
                // dismissProgressDialog does.
                progressDialog.setCancelable(false);
            }
            progressDialog.setMessage(message);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "displayProgressDialogMessage ", e);
        }
    }

    /**
     * Safe to call when nothing is showing.
     */
    public void dismissProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                // The dialog object is kept, so the next display call reuses it.
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "dismissProgressDialog ", e);
        }
    }
}
