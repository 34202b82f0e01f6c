/*
 * Collects static helpers the screens call directly: a rate-limited toast, currency and price
 * formatting, device and OS checks, feature flags read from cached app parameters, barcode
 * rendering, card icon lookup, in-app review, in-app video launch and AES encryption. The flag and
 * locale helpers read LocalCacheData app params or StorageManager user data, so they give
 * meaningful answers only after those caches are filled. The only shared state is the last toast
 * time and the review manager and info. activateReviewInfo must run, and its request must
 * complete, before startReviewFlow does anything.
 */
package com.mitevel.intensify.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.R;
import com.mitevel.intensify.activity.youtube.YouTubePlayerPreviewActivity;
import com.mitevel.intensify.cache.LocalCacheData;
import com.mitevel.intensify.constants.AppData;
import com.mitevel.intensify.constants.AppData.APP_PARAM_NAMES;
import com.mitevel.intensify.managers.LanguageManager;
import com.mitevel.intensify.managers.StorageManager;
import com.mitevel.intensify.model.appParameters.AppParams;
import com.mitevel.intensify.model.appParameters.Location;
import com.mitevel.intensify.model.hall.Hall;
import com.muddzdev.styleabletoast.StyleableToast;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Utility {

    private static final String TAG = Utility.class.getSimpleName();

    /**
     * Elapsed-realtime milliseconds of the last toast actually shown. It starts at 0, so the first
     * toast passes unless the device booted less than five seconds earlier.
     */
    private static long lastToastTime = 0;
    /**
     * Request code handed to the Play services error dialog; the activity gets it back in
     * onActivityResult once the user acts on the dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9009;

    /**
     * Set by activateReviewInfo and read by startReviewFlow; reviewInfo stays null until a review
     * request succeeds.
     */
    private static ReviewManager reviewManager;
    private static ReviewInfo reviewInfo;

    /**
     * Uses elapsedRealtime, which is monotonic, so changing the wall clock cannot reopen or stall
     * the throttle. A dropped message is lost, not queued. Example: a toast at 10000 ms is shown,
     * one at 13000 ms is dropped (3000 < 5000), and one at 16000 ms is shown.
     */
    public static void showToast(String message) {
        long currentTimestamp = SystemClock.elapsedRealtime();
        // Suppress toasts shown less than 5 seconds apart
        if ((currentTimestamp - lastToastTime) < 5000L) {
            return;
        }
        lastToastTime = currentTimestamp;

        // Uses the application-level context from IntensifyApp, so the toast can be shown without
        // an Activity reference.
        StyleableToast.makeText(IntensifyApp.getInstance().getContextLocal(), message, Toast.LENGTH_LONG, R.style.StyleableToastInfo).show();
    }

    /**
     * Logs the screen metrics and returns the scale factor from dp to px, e.g. 2.0 for a
     * densityDpi of 320.
     */
    public static float densityFactor(Context context){
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Log.d(TAG, "heightPX=" + metrics.heightPixels);
        Log.d(TAG, "widthPX=" + metrics.widthPixels);
        Log.d(TAG, "density=" + metrics.density);
        Log.d(TAG, "densityDpi=" + metrics.densityDpi);

        return metrics.density;
    }

    /**
     * Placement depends on the language. It starts from the LanguageManager default and is
     * replaced by the logged-in user's language_code. English puts the symbol first, and there is
     * no space when the code is under two characters. Example: en, USD, 12.5 gives "$12.50"; en,
     * EUR gives "EUR 12.50"; rs, RSD gives "12.50 РСД".
     */
    public static String formatCurrency(String code, float value){
        if (code.equalsIgnoreCase("USD")) {
            code = "$";
        }

        boolean prependCurrency = false;
        String userLanguage = LanguageManager.getInstance().getDefaultLanguage();
        if (StorageManager.getInstance().isLoggedIn()) {
            userLanguage = StorageManager.getInstance().getUserData().getLanguage_code();
        }

        String separator = " ";
        if (userLanguage.equalsIgnoreCase("en")) {
            prependCurrency = true;
            if (code.length() < 2) {
                separator = "";
            }
        } else if (userLanguage.equalsIgnoreCase("rs") && code.equalsIgnoreCase("RSD")) {
            code = "РСД";
        }

        if (prependCurrency) {
            // String.format without a Locale uses the device default, so the decimal mark can be a
            // comma, e.g. "12,50".
            return code + separator + String.format("%.2f", value);
        } else {
            return String.format("%.2f", value) + separator + code;
        }
    }

    /**
     * The "0.00" pattern always shows two decimals and at least one integer digit, using the
     * default locale's symbols and HALF_EVEN rounding: 3.456 gives "3.46" and 0.125 gives "0.12".
     */
    public static String formatPriceByLocale(double value) {
        return new DecimalFormat("0.00").format(value);
    }

    /**
     * Installation is inferred solely from whether getPackageInfo throws NameNotFoundException;
     * the activity list the flag requests is never read.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean isInstalled = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }

        return isInstalled;
    }

    /**
     * Returns true only on SUCCESS. A user-recoverable error still returns false after showing the
     * dialog, so callers must check again after the dialog's result arrives.
     */
    public static boolean checkPlayServices(Activity activity) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.w(TAG, "This device is not supported.");

            }
            return false;
        }
        return true;
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on hardware without Bluetooth, which counts as disabled
        // here.
        return adapter != null && adapter.isEnabled();
    }

    /**
     * These checks compare the running device's SDK_INT, not the build's target, against each
     * release's API level.
     */
    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean hasMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean hasNougat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean hasOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }


    /**
     * Reads the integer versionCode of this app's own package. Looking up its own name is not
     * expected to fail, so the checked exception is rethrown unchecked.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Compares Build.MANUFACTURER against a fixed name, ignoring case.
     */
    public static boolean isHuaweiDevice() {
        return getDeviceManufacturer().equalsIgnoreCase("Huawei");
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * Unlike formatCurrency, this overrides the default language only when user data exists and
     * app_user_id is positive, not on isLoggedIn. The code "rs" maps to sr-Cyrl-RS and "sr" to
     * sr-Latn-RS. Any other code becomes a language-only Locale, e.g. "en" gives Locale("en") with
     * no region.
     */
    public static Locale getCurrentLocale(){
        String userLanguage = LanguageManager.getInstance().getDefaultLanguage();
        Locale locale = null;
        if (StorageManager.getInstance().getUserData() != null) {
            if (StorageManager.getInstance().getUserData().getApp_user_id() > 0) {
                userLanguage = StorageManager.getInstance().getUserData().getLanguage_code();
            }
        }

        if (userLanguage.equalsIgnoreCase("rs")) {
            locale = new Locale.Builder().setLanguage("sr").setRegion("RS").setScript("Cyrl").build();
        } else if (userLanguage.equalsIgnoreCase("sr")) {
            locale = new Locale.Builder().setLanguage("sr").setRegion("RS").setScript("Latn").build();
        } else {
            locale = new Locale(userLanguage);
        }

        return locale;
    }

    /**
     * A missing parameter means disabled. parseBoolean accepts only "true" in any case, so "1"
     * also reads as false.
     */
    public static boolean isBookingEnabled() {
        AppParams params = LocalCacheData.getInstance().getAppParamByCode(APP_PARAM_NAMES.BOOKING_ENABLED.value(), false);
        if (params == null) {
            return false;
        } else {
            return Boolean.parseBoolean(params.getParam_value());
        }
    }

    public static boolean isBilletApi(){
        return false;
    }

    /**
     * Unlike booking, a missing parameter here defaults to enabled.
     */
    public static boolean isWinningHistoryEnabled() {
        AppParams params = LocalCacheData.getInstance().getAppParamByCode(APP_PARAM_NAMES.WINNING_HISTORY_ENABLED.value(), false);
        if (params == null) {
            return true;
        } else {
            return Boolean.parseBoolean(params.getParam_value());
        }
    }

    /**
     * Returns the cached parameter string unparsed; callers interpret its format.
     */
    public static String getDayStart() {
        return LocalCacheData.getInstance().getAppParamValueByCode(APP_PARAM_NAMES.DAY_START.value());
    }

    /**
     * parseBoolean returns false for null, so an absent parameter reads as disabled without a null
     * check.
     */
    public static boolean isGiftCardEnabled() {
        return Boolean.parseBoolean(LocalCacheData.getInstance().getAppParamValueByCode(APP_PARAM_NAMES.GIFT_CARD_ENABLED.value()));
    }

    public static boolean isMoneyEnabled() {
        return Boolean.parseBoolean(LocalCacheData.getInstance().getAppParamValueByCode(APP_PARAM_NAMES.MONEY_ENABLED.value()));
    }

    /**
     * @return true if the Coupons/Discounts module is enabled in app params
     */
    public static boolean isCouponsEnabled() {
        // This flag is stored as "1", while concessions below are stored as "true"; each parameter
        // must be compared against its own encoding.
        String paramsCode = APP_PARAM_NAMES.COUPONS_ENABLED.value();
        return LocalCacheData.getInstance().getAppParamValueByCode(paramsCode).equalsIgnoreCase("1");
    }

    public static boolean isConcessionsEnabled() {
        String paramsCode = APP_PARAM_NAMES.CONCESSIONS.value();
        return LocalCacheData.getInstance().getAppParamValueByCode(paramsCode).equalsIgnoreCase("true");
    }

    /*
    true if the has_active_concessions value of the given hall is "true"
     */
    public static boolean hasActiveConcessions(Hall selectedHall) {
        // Reads the per-hall string flag, case-insensitively, rather than any app-wide parameter.
        return selectedHall.getHas_active_concessions().equalsIgnoreCase("true");
    }

    public static boolean hasActiveConcessionsSeparated(String has_active_concessions) {
        return has_active_concessions.equalsIgnoreCase("true");
    }

    /*
    true if the cached location matching the selected location has active concessions
     */
    public static boolean hasActiveConcessionsFromAppParamsByLocation() {
        // Matches the location saved in StorageManager against the cached locations by name. It
        // returns false if no location is selected or no cached location has that name.
        Location selectedLocation = StorageManager.getInstance().getSelectedLocation();
        if (selectedLocation!= null) {
            Location foundLocation= LocalCacheData.getInstance().findLocationByName(selectedLocation.getLocation_name());
            if (foundLocation!= null) {
                return foundLocation.getHas_active_concessions().equalsIgnoreCase("true");
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public static String getAppParamsText(String key){
        return LocalCacheData.getInstance().getTexts(key);
    }

    /**
     * The payment method name is used directly as the app param code. Only the exact string "1"
     * enables it, and a missing param means disabled.
     */
    public static boolean isPayMethodEnabled(String payMethodName) {
        AppParams params = LocalCacheData.getInstance().getAppParamByCode(payMethodName, false);
        if (params == null) {
            return false;
        } else {
            return params.getParam_value().equals("1");
        }
    }

    public static boolean isSaveCreditCardAllowed() {
        String enabled = LocalCacheData.getInstance().getAppParamValueByCode(APP_PARAM_NAMES.SAVE_CREDIT_CARD.value());
        return enabled != null && enabled.equalsIgnoreCase("true");
    }

    public static String formatValueWithDecimals(double value) {
        return new DecimalFormat("0.00").format(value);
    }

    /**
     * The text view always receives the raw code. The image is a QR code only when
     * APPLICATION_CODE_TYPE is exactly "qr"; otherwise it is CODE_128, drawn 75 px tall for the
     * big version. A null code sets the failure string and leaves the image untouched. Any
     * exception is logged at level 2 through LogUtil, and the image may keep its old bitmap.
     */
    public static void setupBarcode(String code, TextView txt_barcode, ImageView img_barcode, boolean big_version) {
        try {
            if (code != null) {
                txt_barcode.setText(code);
                String codeType = null;

                AppParams p = LocalCacheData.getInstance().getAppParamByCode(APP_PARAM_NAMES.APPLICATION_CODE_TYPE.value(), true);
                if (p!=null){
                    p = LocalCacheData.getInstance().getAppParamByCode(APP_PARAM_NAMES.APPLICATION_CODE_TYPE.value(), true);
                    codeType = p.getParam_value();
                }

                if (codeType!= null && codeType.equals("qr")){
                    img_barcode.setImageBitmap(BarcodeGenerator.encodeAsBitmap(code, BarcodeFormat.QR_CODE, AppData.BARCODE_IMAGE_WIDTH, AppData.BARCODE_IMAGE_HEIGHT));
                } else{
                    if (!big_version) {
                        img_barcode.setImageBitmap(BarcodeGenerator.encodeAsBitmap(code, BarcodeFormat.CODE_128, AppData.BARCODE_IMAGE_WIDTH, AppData.BARCODE_IMAGE_HEIGHT));
                    } else {
                        img_barcode.setImageBitmap(BarcodeGenerator.encodeAsBitmap(code, BarcodeFormat.CODE_128, AppData.BARCODE_IMAGE_WIDTH, 75));
                    }
                }

            } else {
                txt_barcode.setText(IntensifyApp.getInstance().getContextLocal().getString(R.string.barcode_failed));
            }
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "setupBarcode ", e);
        }
    }

    /**
     * Matches the card scheme ignoring case; unknown schemes fall back to the generic card
     * drawable.
     */
    public static int getCreditCardIcon(String scheme){
        if (scheme.equalsIgnoreCase("visa")) {
            return R.drawable.visa_card;
        } else if (scheme.equalsIgnoreCase("mastercard")) {
            return R.drawable.mastercard_card;
        } else if (scheme.equalsIgnoreCase("amex")) {
            return R.drawable.ae_card;
        } else if (scheme.equalsIgnoreCase("discover")) {
            return R.drawable.discover_card;
        } else if (scheme.equalsIgnoreCase("jcb")) {
            return R.drawable.jcb_card;
        } else {
            return R.drawable.card_icon;
        }
    }

    public static boolean isSNPClient(){
        return false;
    }

    /**
     * Logs, under the tag "KeyHash:", a Base64 SHA-1 digest of each signing certificate.
     * Base64.DEFAULT adds a trailing newline. Lookup or digest failures are only logged.
     */
    public static void printKeyHash(Activity context) {
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

            for (Signature signature : packageInfo.signatures) {

                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("KeyHash:", e.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.d("KeyHash:", e.toString());
        }
    }

    /**
     * Gson parses every value as Long, so a non-numeric value throws. The error is caught, its
     * message is logged, and an empty map is returned.
     */
    public static HashMap jsonToHashMap(final String jsonString) {
        try {
            Gson gson = new Gson();

            TypeToken<HashMap<String,Long>> token = new TypeToken<HashMap<String,Long>>() {};

            return gson.fromJson(jsonString, token.getType());
        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
        }

        return new HashMap();
    }

    /**
     * Position 0 or any position past 3 returns null; positions 1 to 3 map to unspecified, male
     * and female.
     */
    public static String getGender(Spinner spnr) {
        String genderCode = null;
        switch (spnr.getSelectedItemPosition()) {
            case 1:
                genderCode = AppData.GENDER.UNSPECIFIED.value();
                break;
            case 2:
                genderCode = AppData.GENDER.MALE.value();
                break;
            case 3:
                genderCode = AppData.GENDER.FEMALE.value();
                break;
        }
        return genderCode;
    }

    /**
     * The request is asynchronous. reviewInfo is replaced only on success, so a failure keeps any
     * earlier value or leaves it null.
     */
    public static void activateReviewInfo(Context context){
        reviewManager = ReviewManagerFactory.create(context);

        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                reviewInfo = task.getResult();
            }
        });
    }

    /**
     * Does nothing until a review request has succeeded. The completion result is ignored, so the
     * code learns nothing about whether the review dialog appeared.
     */
    public static void startReviewFlow(Activity activity){
        if (reviewInfo != null){
            Task<Void> flow = reviewManager.launchReviewFlow(activity, reviewInfo);
            flow.addOnCompleteListener(task -> {
                // Result is ignored
            });
        }
    }

    /**
     * The video id is the text after the first "v=" and before the first "&". Example:
     * "watch?v=abc123&t=10" yields "abc123". A URL without "v=" starts nothing.
     */
    public static void playYouTubeInApp(String url, Activity context) {
        url = url.trim();
        String[] urls_splitted = url.split("v=");

        if (urls_splitted.length > 1) {
            Intent intent = new Intent(context, YouTubePlayerPreviewActivity.class);
            String video_id = urls_splitted[1];

            if (video_id.contains("&")) {
                String[] id_splitted = video_id.trim().split("&");
                video_id = id_splitted[0];
            }

            intent.putExtra("videoId", video_id);
            context.startActivity(intent);
        }
    }

    /**
     * Encrypts the UTF-8 bytes of value with AES in CBC mode with PKCS7 padding. The key is the
     * raw bytes of rawKey in the platform charset, so it must be 16, 24 or 32 bytes or init throws
     * InvalidKeyException. The result is raw ciphertext, and the caller supplies any encoding.
     */
    public static byte[] encrypt(String value, String rawKey)
            throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException,
            InvalidKeyException, BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7PADDING");
        SecretKeySpec key = new SecretKeySpec(rawKey.getBytes(), "AES");
        IvParameterSpec iv = new IvParameterSpec("0000000000000000".getBytes());
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);
        return cipher.doFinal((value.getBytes(StandardCharsets.UTF_8)));
    }
}
