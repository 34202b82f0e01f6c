/*
 * Wraps one private SharedPreferences file: objects such as the user and the selected location go
 * in as Gson JSON strings, the rest as plain strings, booleans and an int counter. isLoggedIn and
 * prepareLoginAuthData both read back the stored user and treat an id above zero as a login, so
 * storeUserData is what logs a user in and clearAll is what logs them out. Every write uses apply,
 * so values are visible at once while the disk write happens in the background.
 */
package com.mitevel.intensify.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.constants.AppData;
import com.mitevel.intensify.model.appParameters.Location;
import com.mitevel.intensify.model.login.LoginAuthData;
import com.mitevel.intensify.model.login.User;

/**
 * What the app keeps on the device between starts: the logged-in user (Gson JSON), the values
 * under AppData.SP_KEY, the selected location, and a few settings.
 */
public class StorageManager {

    private static final String PREFS_NAME = "intensify_storage";
    private static final String USER_DATA = "user_data";
    private static final String SELECTED_LOCATION = "selected_location";
    private static final String FCM_TOKEN = "fcm_token";
    private static final String BEACON_SETTINGS = "beacon_settings";
    /**
     * A prefix: the notification id is appended, so id "17" is kept under
     * "beacon_notification_shown_17", one entry per notification.
     */
    private static final String BEACON_NOTIFICATION_SHOWN = "beacon_notification_shown_";
    private static final String SKIP_WITHOUT_DIALOG = "skip_without_dialog";
    private static final String PAYMENTS_COMPLETED = "payments_completed";

    private static StorageManager instance;

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    private StorageManager(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static StorageManager getInstance() {
        if (instance == null) {
            // Built with the application context, so the long-lived singleton never holds an
            // activity.
            instance = new StorageManager(IntensifyApp.getInstance().getApplicationContext());
        }
        return instance;
    }

    public boolean isLoggedIn() {
        User user = getUserData();
        // A stored user with an id of 0 or less counts as logged out.
        return user != null && user.getApp_user_id() > 0;
    }

    /** The stored user, or null when nobody is logged in. */
    public User getUserData() {
        // With no stored string, Gson gets null and returns null. Every call parses the JSON
        // again, so the returned User is a fresh object and changing it does not change what is
        // stored.
        return gson.fromJson(preferences.getString(USER_DATA, null), User.class);
    }

    /**
     * Stores the user, and with it the user id and the loyalty barcode ("" when the user has
     * none), which the offline login screen shows.
     */
    public void storeUserData(User user) {
        // All three values go in one edit, so they are written together; a user id of 42 is stored
        // as the string "42".
        preferences.edit()
                .putString(USER_DATA, gson.toJson(user))
                .putString(AppData.SP_KEY.USER_ID.value(), String.valueOf(user.getApp_user_id()))
                .putString(AppData.SP_KEY.BARCODE.value(), user.getBarcode() != null ? user.getBarcode() : "")
                .apply();
    }

    /** The location the user picked, or null. */
    public Location getSelectedLocation() {
        return gson.fromJson(preferences.getString(SELECTED_LOCATION, null), Location.class);
    }

    public void saveSelectedLocation(Location location) {
        preferences.edit().putString(SELECTED_LOCATION, gson.toJson(location)).apply();
    }

    /** The selected location's id, or "0" when no location is selected. */
    public String getLocationId() {
        Location location = getSelectedLocation();
        // The fallback is the string "0", not null, so callers always get an id to send.
        return location != null && location.getLocation_id() != null ? location.getLocation_id() : "0";
    }

    /** The stored value, or null when the key was never set. */
    public String getSpKey(AppData.SP_KEY key) {
        return preferences.getString(key.value(), null);
    }

    /** Stores value under key; a null value removes the key. */
    public void setSpKey(String value, AppData.SP_KEY key) {
        if (value == null) {
            // Removing the key rather than storing null makes getSpKey return null again, the same
            // as for a key that was never set.
            preferences.edit().remove(key.value()).apply();
        } else {
            preferences.edit().putString(key.value(), value).apply();
        }
    }

    /** The push token sent as android_id; null while the device has none. */
    public String getFcmToken() {
        return preferences.getString(FCM_TOKEN, null);
    }

    /** The token FCM gave the device (PushMessagingService.onNewToken). */
    public void setFcmToken(String token) {
        preferences.edit().putString(FCM_TOKEN, token).apply();
    }

    /**
     * The auth every private call carries (RequestGenerator): the stored user's id and the token
     * the server issued at login; null when nobody is logged in.
     */
    public LoginAuthData prepareLoginAuthData() {
        User user = getUserData();
        if (user == null || user.getApp_user_id() <= 0) {
            return null;
        }
        return new LoginAuthData(user.getApp_user_id(), user.getAuth_token());
    }

    /**
     * True once the user ticked "don't show again" in the skip dialog: Skip then goes on without
     * the dialog.
     */
    public boolean needShowDialog() {
        // Defaults to false, so the dialog is shown until the user ticks the box; true here means
        // the dialog is skipped.
        return preferences.getBoolean(SKIP_WITHOUT_DIALOG, false);
    }

    /** Called by the skip dialog with the state of its "don't show again" tick. */
    public void setNeedShowDialog(boolean skipWithoutDialog) {
        preferences.edit().putBoolean(SKIP_WITHOUT_DIALOG, skipWithoutDialog).apply();
    }

    /** Beacon notifications, as set in the profile; off until turned on. */
    public boolean getBeaconSettings() {
        return preferences.getBoolean(BEACON_SETTINGS, false);
    }

    public void saveBeaconSettings(boolean turnedOn) {
        preferences.edit().putBoolean(BEACON_SETTINGS, turnedOn).apply();
    }

    /** The day (yyyy-MM-dd) the beacon notification with this id was last handed on; null when never. */
    public String getBeaconNotificationShown(String notificationId) {
        return preferences.getString(BEACON_NOTIFICATION_SHOWN + notificationId, null);
    }

    public void saveBeaconNotificationShown(String notificationId, String day) {
        preferences.edit().putString(BEACON_NOTIFICATION_SHOWN + notificationId, day).apply();
    }

    /**
     * Counts a completed payment; true for the first one on this device, the moment to ask for
     * an in-app review.
     */
    public boolean checkPaymentStatus() {
        // Example: the first call reads 0, stores 1 and returns true; the next call reads 1,
        // stores 2 and returns false.
        int completed = preferences.getInt(PAYMENTS_COMPLETED, 0) + 1;
        preferences.edit().putInt(PAYMENTS_COMPLETED, completed).apply();
        return completed == 1;
    }

    /** Forgets everything stored here: the user, the credentials and the settings. */
    public void clearAll() {
        // Also drops the FCM token, the beacon flags and the payment count, so the next payment
        // counts as the first again; the language lives in LocaleManager's own file and survives.
        preferences.edit().clear().apply();
    }
}
