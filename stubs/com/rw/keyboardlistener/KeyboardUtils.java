// Stand-in for the keyboardlistener library (not served here): tells when the soft keyboard shows or hides, from layout changes of the activity's window.
package com.rw.keyboardlistener;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class KeyboardUtils implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface SoftKeyboardToggleListener {
        void onToggleSoftKeyboard(boolean isVisible);
    }

    // A visible area this much (in dp) shorter than the window means the keyboard is up.
    private static final float KEYBOARD_MIN_HEIGHT_DP = 200;

    private final View rootView;
    private final SoftKeyboardToggleListener callback;
    private final float density;
    private Boolean wasVisible;

    private KeyboardUtils(Activity activity, SoftKeyboardToggleListener listener) {
        callback = listener;
        rootView = activity.findViewById(android.R.id.content).getRootView();
        density = activity.getResources().getDisplayMetrics().density;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /**
     * No listener registry is kept, so nothing removes a listener, while the library also offers
     * removal methods.
     */
    public static void addKeyboardToggleListener(Activity activity, SoftKeyboardToggleListener listener) {
        new KeyboardUtils(activity, listener);
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        rootView.getWindowVisibleDisplayFrame(visible);
        float hiddenDp = (rootView.getHeight() - visible.height()) / density;
        boolean isVisible = hiddenDp > KEYBOARD_MIN_HEIGHT_DP;
        if (wasVisible == null || wasVisible != isVisible) {
            wasVisible = isVisible;
            callback.onToggleSoftKeyboard(isVisible);
        }
    }
}
