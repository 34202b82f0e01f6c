/*
 * One lazily created instance carries all log calls. add joins the message and stack trace into a
 * single entry, and addRequestInfo routes through add, so both obey the same switch and the same
 * level floor.
 */
package com.mitevel.intensify.utils;

import android.content.Context;
import android.util.Log;

import com.mitevel.intensify.constants.AppData;

/**
 * The app's log: every entry goes to android.util.Log while AppData.LOGGING is on.
 */
public class LogUtil {

    private static LogUtil instance;

    /**
     * context is not used; the first call creates the instance and every later call returns that
     * same one.
     */
    public static LogUtil getInstance(Context context) {
        if (instance == null) {
            instance = new LogUtil();
        }
        return instance;
    }

    /**
     * Logs a message, with the stack trace of e when it is not null. A level below Log.VERBOSE
     * (some callers pass 1) is logged as VERBOSE.
     */
    public void add(int level, String tag, String message, Throwable e) {
        if (AppData.LOGGING) {
            String text = message;
            if (e != null) {
                text = message + "\n" + Log.getStackTraceString(e);
            }
            // Log.println takes the level as given, so a level of 1 becomes max(1, Log.VERBOSE),
            // which is VERBOSE (2).
            Log.println(Math.max(level, Log.VERBOSE), tag, text);
        }
    }

    /**
     * Logs a message followed by the request or response details it belongs to.
     */
    public void addRequestInfo(int level, String tag, String message, String info) {
        // info is appended with no separator, so callers supply any spacing or line break.
        add(level, tag, message + info, null);
    }
}
