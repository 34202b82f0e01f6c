/*
 * Keeps one manager bound to the latest activity and changes that activity's action bar display
 * flags. getInstance rebinds whenever a different activity is passed, and clear drops the binding.
 * Each setter catches and logs its own failure, so a missing bar never reaches the caller.
 */
package com.mitevel.intensify.managers;

import android.app.Activity;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.utils.LogUtil;

/**
 * Sets the support action bar of the current activity (MainActivity's toolbar): the home (back)
 * arrow and the default title, which MainActivity replaces with its own title view.
 */
public class ActionBarManager {

    public static final String TAG = "ActionBarManager";

    /**
     * The field is static, so it holds the activity until clear, or a getInstance call with
     * another activity, replaces it.
     */
    private static ActionBarManager instance;

    private final Activity activity;

    private ActionBarManager(Activity activity) {
        this.activity = activity;
    }

    public static ActionBarManager getInstance(Activity activity) {
        // Activities are compared by reference, so any new activity instance gets a fresh manager
        // instead of acting on the old screen.
        if (instance == null || instance.activity != activity) {
            instance = new ActionBarManager(activity);
        }
        return instance;
    }

    /**
     * Drops the instance and the activity it holds; the next getInstance binds the new screen.
     */
    public static void clear() {
        instance = null;
    }

    private ActionBar getActionBar() {
        // The cast assumes an AppCompatActivity. Any other activity, or a missing support action
        // bar, throws inside the callers' try blocks and is only logged.
        return ((AppCompatActivity) activity).getSupportActionBar();
    }

    /**
     * Shows the home arrow; MainActivity's toolbar navigation listener turns a tap into Back.
     */
    public void setHome() {
        try {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "setHome ", e);
        }
    }

    public void hideHome() {
        try {
            getActionBar().setDisplayHomeAsUpEnabled(false);
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "hideHome ", e);
        }
    }

    public void hideTitle() {
        try {
            getActionBar().setDisplayShowTitleEnabled(false);
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "hideTitle ", e);
        }
    }
}
