/*
 * Checks how LocalCacheData answers lookups from one parsed parameter collection, depending on
 * which location StorageManager holds as selected. Each test starts from cleared storage and a
 * freshly loaded collection, then picks a location by name, so any lookup that depends on location
 * sees only that test's choice.
 */
package com.mitevel.intensify.cache;

import com.google.gson.Gson;
import com.mitevel.intensify.managers.StorageManager;
import com.mitevel.intensify.model.appParameters.AppParamsCollection;
import com.mitevel.intensify.model.appParameters.Location;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LocalCacheDataTest {

    /**
     * Two locations with ids 1 and 2. booking_enabled is false app-wide and true for location 2.
     * The pay, guest and terms entries are split between app-wide ones (no location_id) and ones
     * for location 2, so each lookup path has a case.
     */
    private static final String PARAMS = "{\"locations\":["
            + "{\"location_id\":\"1\",\"location_name\":\"Centar\"},"
            + "{\"location_id\":\"2\",\"location_name\":\"Novi Beograd\"}],"
            + "\"app_params\":["
            + "{\"param_code\":\"terms\",\"param_value\":\"http://127.0.0.1/terms\"},"
            + "{\"param_code\":\"booking_enabled\",\"param_value\":\"false\"},"
            + "{\"param_code\":\"booking_enabled\",\"param_value\":\"true\",\"location_id\":\"2\"},"
            + "{\"param_code\":\"pay_points\",\"param_value\":\"1\",\"location_id\":\"2\"},"
            + "{\"param_code\":\"pay_eway\",\"param_value\":\"0\",\"location_id\":\"2\"},"
            + "{\"param_code\":\"pay_mercury\",\"param_value\":\"1\"},"
            + "{\"param_code\":\"guest_actions\",\"param_value\":\"1\",\"location_id\":\"2\"}],"
            + "\"texts\":{\"skip_text\":\"Continue as guest?\"}}";

    private LocalCacheData cache;

    @Before
    public void setUp() {
        // Storage is cleared first so a location chosen by an earlier test is not seen.
        // LocalCacheData is one shared instance, so its collection is replaced on every run.
        StorageManager.getInstance().clearAll();
        cache = LocalCacheData.getInstance();
        cache.setAppParamsCollection(new Gson().fromJson(PARAMS, AppParamsCollection.class));
    }

    private void selectLocation(String name) {
        StorageManager.getInstance().saveSelectedLocation(cache.findLocationByName(name));
    }

    @Test
    public void selectedLocationsParamComesBeforeTheAppWideOne() {
        selectLocation("Novi Beograd");

        assertEquals("true", cache.getAppParamValueByCode("booking_enabled"));
        assertEquals("true", cache.getAppParamByCode("booking_enabled", false).getParam_value());
        // With true, only the entry without a location_id is returned, so the answer is the
        // app-wide false even while location 2 is selected.
        assertEquals("false", cache.getAppParamByCode("booking_enabled", true).getParam_value());
        // guest_actions is 1 only for location 2, so only that location is in guest mode.
        assertTrue(cache.isGuestMode());
    }

    @Test
    public void otherLocationsGetTheAppWideParam() {
        selectLocation("Centar");

        assertEquals("false", cache.getAppParamValueByCode("booking_enabled"));
        // pay_points exists only for location 2, so Centar gets null rather than falling back to
        // some other entry.
        assertNull(cache.getAppParamByCode("pay_points", false));
        assertFalse(cache.isGuestMode());
        assertEquals("http://127.0.0.1/terms", cache.getAppParamByCode("terms", true).getParam_value());
    }

    @Test
    public void missingParamsAndTexts() {
        assertNull(cache.getAppParamValueByCode("day_start"));
        // An absent text comes back as an empty string, while an absent parameter comes back as
        // null.
        assertEquals("", cache.getTexts("profile_text"));
        assertEquals("Continue as guest?", cache.getTexts("skip_text"));

        // A null collection is accepted: lookups give null and the location list is empty rather
        // than failing.
        cache.setAppParamsCollection(null);
        assertNull(cache.getAppParamByCode("terms", true));
        assertEquals(Collections.emptyList(), cache.getLocationsForAdapter());
    }

    @Test
    public void paymentButtonsAreTheMethodsSwitchedOnForTheLocation() {
        selectLocation("Novi Beograd");

        // Of the three pay entries, pay_eway is 0 and is dropped. pay_mercury comes from the
        // app-wide entry and pay_points from location 2, and they are expected in this order.
        assertEquals(Arrays.asList("pay_mercury", "pay_points"), cache.checkPaymentOptions());
    }

    @Test
    public void locationsByName() {
        // Names keep the order of the locations array in the parsed JSON.
        assertEquals(Arrays.asList("Centar", "Novi Beograd"), cache.getLocationsForAdapter());
        Location found = cache.findLocationByName("Novi Beograd");
        assertEquals("2", found.getLocation_id());
        assertNull(cache.findLocationByName("Zemun"));
    }
}
