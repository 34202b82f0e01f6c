/*
 * Checks DatetimeManager's cinema-day rules against params cached in LocalCacheData. isTimeBetween
 * holds for an early-morning time before day_start, but not at day_start or in the evening.
 * isNextDay compares two ISO dates.
 */
package com.mitevel.intensify.managers;

import com.google.gson.Gson;
import com.mitevel.intensify.cache.LocalCacheData;
import com.mitevel.intensify.model.appParameters.AppParamsCollection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatetimeManagerTest {

    /**
     * Parses params in the server's JSON shape and caches them where DatetimeManager reads them.
     */
    private static void dayStart(String json) {
        LocalCacheData.getInstance().setAppParamsCollection(new Gson().fromJson(json, AppParamsCollection.class));
    }

    @Test
    public void showsBeforeDayStartBelongToThePreviousDay() {
        StorageManager.getInstance().clearAll();
        dayStart("{\"app_params\":[{\"param_code\":\"day_start\",\"param_value\":\"06:00\"}]}");

        assertTrue(DatetimeManager.isTimeBetween("01:30:00"));
        assertFalse(DatetimeManager.isTimeBetween("06:00:00"));
        assertFalse(DatetimeManager.isTimeBetween("21:15:00"));

        // Without a day_start param, no time counts as before the day start.
        dayStart("{}");
        assertFalse(DatetimeManager.isTimeBetween("01:30:00"));
    }

    @Test
    public void nextDayIsTheFollowingCalendarDay() {
        // A year end in between still counts as the next day.
        assertTrue(DatetimeManager.isNextDay("2024-12-31", "2025-01-01"));
        assertFalse(DatetimeManager.isNextDay("2024-12-31", "2024-12-31"));
    }
}
