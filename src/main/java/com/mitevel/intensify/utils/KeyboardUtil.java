/*
 * Hides the soft keyboard through the activity's InputMethodManager, using the window token of the
 * given view.
 */
package com.mitevel.intensify.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtil {

    /**
     * Hides the soft keyboard that view (for example a field in a dialog) opened.
     */
    public static void closeKeyboardDialog(View view, Activity activity) {
        // activity must not be null, since it is used before any check; a null view or a missing
        // service only skips the hide.
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null && view != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
