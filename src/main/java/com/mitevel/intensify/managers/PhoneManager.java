/*
 * Builds date and time patterns from the given context's locale and from the device's 12/24-hour
 * setting.
 */
package com.mitevel.intensify.managers;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Locale;

/**
 * SimpleDateFormat patterns that follow the phone's locale and 12/24-hour setting. Each pattern
 * parses back what it formats.
 */
public class PhoneManager {

    /** Day, month and a four-digit year, in the phone's order, e.g. "MM/dd/yyyy" or "dd.MM.yyyy.". */
    public static String getPhoneDateFormat(Context context) {
        return DateFormat.getBestDateTimePattern(locale(context), "ddMMyyyy");
    }

    /** Day, month and a two-digit year, e.g. "MM/dd/yy". */
    public static String getPhoneDateShortFormat(Context context) {
        return DateFormat.getBestDateTimePattern(locale(context), "ddMMyy");
    }

    /** "HH:mm" on a 24-hour phone, "h:mm a" otherwise. */
    public static String getPhoneTimeFormat(Context context) {
        // The choice reads the device setting, not the locale.
        return DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm a";
    }

    private static Locale locale(Context context) {
        // The first locale of this context's configuration, so a context wrapped by LocaleManager
        // gives the app's chosen language rather than the system one.
        return context.getResources().getConfiguration().getLocales().get(0);
    }
}
