/*
 * Two static checks on show dates and times, both parsed with java.time. The day start comes from
 * the app parameters cached in LocalCacheData.
 */
package com.mitevel.intensify.managers;

import com.mitevel.intensify.cache.LocalCacheData;
import com.mitevel.intensify.constants.AppData;

import java.time.LocalDate;
import java.time.LocalTime;

/**
 * Date checks for the show times. A cinema day runs from the app param day_start ("HH:mm" or
 * "HH:mm:ss") to the same time the next calendar day.
 */
public class DatetimeManager {

    /**
     * True when eventTime ("HH:mm:ss") lies after midnight and before day_start, so the show
     * belongs to the previous cinema day. False when day_start is not set.
     */
    public static boolean isTimeBetween(String eventTime) {
        String dayStart = LocalCacheData.getInstance().getAppParamValueByCode(AppData.APP_PARAM_NAMES.DAY_START.value());
        if (dayStart == null || dayStart.trim().isEmpty()) {
            return false;
        }
        // A show time before day_start counts as after midnight. For example, with day_start
        // "06:00", eventTime "02:30:00" gives true and "18:00:00" gives false. Text that cannot be
        // parsed throws DateTimeParseException to the caller.
        return LocalTime.parse(eventTime).isBefore(LocalTime.parse(dayStart.trim()));
    }

    /**
     * True when otherDate is the calendar day after chosenDate (both "yyyy-MM-dd").
     */
    public static boolean isNextDay(String chosenDate, String otherDate) {
        // plusDays handles month and year ends, so a year's last day and the next year's first day
        // count as consecutive.
        return LocalDate.parse(chosenDate).plusDays(1).isEqual(LocalDate.parse(otherDate));
    }
}
