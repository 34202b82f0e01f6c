/*
 * Checks StorageManager's persisted user state. Storing a user marks the app logged in and writes
 * its id and barcode under their own keys, and prepareLoginAuthData builds the id and token pair.
 * clearAll wipes the user, credentials, location and dialog flag. StorageManager is a singleton,
 * so setUp clears it before each test to keep one test's state from reaching the next.
 */
package com.mitevel.intensify.managers;

import com.google.gson.Gson;
import com.mitevel.intensify.constants.AppData;
import com.mitevel.intensify.model.appParameters.Location;
import com.mitevel.intensify.model.login.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StorageManagerTest {

    private StorageManager storage;

    @Before
    public void setUp() {
        storage = StorageManager.getInstance();
        storage.clearAll();
    }

    /**
     * Users are built from JSON as the server returns them, so only the fields given are set.
     */
    private static User user(String json) {
        return new Gson().fromJson(json, User.class);
    }

    @Test
    public void storedUserIsLoggedInWithItsIdBarcodeAndAuth() {
        storage.storeUserData(user("{\"app_user_id\":12,\"barcode\":\"4000123\",\"auth_token\":\"t-12\"}"));

        assertTrue(storage.isLoggedIn());
        assertEquals(12, storage.getUserData().getApp_user_id());
        // The id is kept as a string under USER_ID: 12 reads back as "12".
        assertEquals("12", storage.getSpKey(AppData.SP_KEY.USER_ID));
        assertEquals("4000123", storage.getSpKey(AppData.SP_KEY.BARCODE));
        // The auth data holds only the id and token; the barcode stays out of it.
        assertEquals("{\"app_user_id\":12,\"auth_token\":\"t-12\"}", new Gson().toJson(storage.prepareLoginAuthData()));
    }

    @Test
    public void userWithoutBarcodeStoresAnEmptyBarcode() {
        storage.storeUserData(user("{\"app_user_id\":5}"));

        // A missing barcode is stored as an empty string rather than left null.
        assertEquals("", storage.getSpKey(AppData.SP_KEY.BARCODE));
    }

    @Test
    public void nobodyStoredIsLoggedOut() {
        assertFalse(storage.isLoggedIn());
        assertNull(storage.getUserData());
        assertNull(storage.prepareLoginAuthData());
        assertNull(storage.getSpKey(AppData.SP_KEY.USERNAME));
        // With no location saved, the id reads "0", not null.
        assertEquals("0", storage.getLocationId());
    }

    @Test
    public void clearAllForgetsUserCredentialsLocationAndSkipChoice() {
        storage.storeUserData(user("{\"app_user_id\":12,\"barcode\":\"4000123\"}"));
        storage.setSpKey("ana", AppData.SP_KEY.USERNAME);
        storage.setSpKey("secret", AppData.SP_KEY.PASSWORD);
        // A location parsed from JSON, whose id "3" is what getLocationId then returns.
        storage.saveSelectedLocation(new Gson().fromJson("{\"location_id\":\"3\",\"location_name\":\"Centar\"}", Location.class));
        storage.setNeedShowDialog(true);
        assertEquals("3", storage.getLocationId());

        storage.clearAll();

        assertFalse(storage.isLoggedIn());
        assertNull(storage.getSpKey(AppData.SP_KEY.USERNAME));
        assertNull(storage.getSpKey(AppData.SP_KEY.PASSWORD));
        assertNull(storage.getSpKey(AppData.SP_KEY.BARCODE));
        assertNull(storage.getSelectedLocation());
        assertFalse(storage.needShowDialog());
    }

    @Test
    public void settingNullRemovesAKey() {
        storage.setSpKey("qr", AppData.SP_KEY.CODE_TYPE);
        // Setting null removes the key, so the later read gives null instead of the earlier value.
        storage.setSpKey(null, AppData.SP_KEY.CODE_TYPE);

        assertNull(storage.getSpKey(AppData.SP_KEY.CODE_TYPE));
    }

    @Test
    public void onlyTheFirstCompletedPaymentAsksForAReview() {
        // On a fresh store the first call returns true and the second returns false.
        assertTrue(storage.checkPaymentStatus());
        assertFalse(storage.checkPaymentStatus());
    }
}
