/*
 * Singleton HTTP client. Each public method only pairs an endpoint path with the model class that
 * the JSON reply is parsed into, then hands both to post. post builds the full URL and, on a pool
 * of three threads, writes the body, reads the status and parses the reply; the result returns to
 * the main thread through a single Handler. Callers receive an untyped Object and must cast it to
 * the class their method names. Success or failure depends only on whether parsing produced an
 * object, not on any field inside it.
 */
package com.mitevel.intensify.server.controllers;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.constants.AppData;
import com.mitevel.intensify.interfaces.OnResponseCallback;
import com.mitevel.intensify.model.BaseResponse;
import com.mitevel.intensify.model.appParameters.AppParamsCollection;
import com.mitevel.intensify.model.appParameters.LocationDetailsResponse;
import com.mitevel.intensify.model.beacon.BeaconNotificationResponse;
import com.mitevel.intensify.model.booking.BookEventConfirmationResponse;
import com.mitevel.intensify.model.booking.BookingDetailsResponse;
import com.mitevel.intensify.model.booking.BookingHistoryResponse;
import com.mitevel.intensify.model.booking.POSserviceResponse;
import com.mitevel.intensify.model.concessions.ConcessionDetailsResponse;
import com.mitevel.intensify.model.concessions.ConcessionsOrderResponse;
import com.mitevel.intensify.model.concessions.ConcessionsResponse;
import com.mitevel.intensify.model.creditCards.GetUserCreditCardsResponse;
import com.mitevel.intensify.model.giftMoney.GiftCardValueResponse;
import com.mitevel.intensify.model.hall.HallDetailsResponse;
import com.mitevel.intensify.model.hall.HallLayoutResponse;
import com.mitevel.intensify.model.login.LoginResponse;
import com.mitevel.intensify.model.profile.PrizesResponse;
import com.mitevel.intensify.model.profile.WinningHistoryResponse;
import com.mitevel.intensify.model.promotion.PromotionResponse;
import com.mitevel.intensify.model.repertoire.EventsDatesResponse;
import com.mitevel.intensify.model.repertoire.RepertoireDetailsResponse;
import com.mitevel.intensify.model.repertoire.RepertoireListResponse;
import com.mitevel.intensify.model.settings.SettingsResponse;
import com.mitevel.intensify.model.specialOffer.SpecialOfferDetailsResponse;
import com.mitevel.intensify.model.specialOffer.SpecialOffersResponse;
import com.mitevel.intensify.utils.LogUtil;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's calls to its backend. Each posts its RequestGenerator body as JSON to AppData.URL_ROOT + its
 * AppData path off the main thread and answers on the main thread: onSuccess with the reply parsed into the
 * call's response model, onFailure when the connection fails, the status is not 2xx or the reply is not one.
 */
public class ApiController {

    /**
     * Names the worker threads and tags the log entries.
     */
    private static final String TAG = "ApiController";
    /**
     * Applies to connecting and to each read separately, so a call can take longer than 30 s in
     * total; hitting either limit throws and ends in onFailure.
     */
    private static final int TIMEOUT_MS = 30000;
    /**
     * Created on the first getInstance call and kept for the life of the process, along with its
     * thread pool.
     */
    private static ApiController instance;

    /**
     * At most three requests run at once and further calls wait in the pool's queue, so replies
     * can arrive in a different order from the calls.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3, runnable -> {
        Thread thread = new Thread(runnable, TAG);
        // Daemon threads do not keep the process alive for work that is still pending.
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Bound to the main looper, so every callback runs on the UI thread whichever worker finished.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One instance is shared by all workers; a Gson instance can be used from several threads at
     * once.
     */
    private final Gson gson = new Gson();

    /**
     * synchronized, so two threads calling for the first time together cannot create two instances
     * and two pools.
     */
    public static synchronized ApiController getInstance() {
        if (instance == null) {
            instance = new ApiController();
        }
        return instance;
    }

    /**
     * Each wrapper only pairs a path with a model class; onSuccess then receives an instance of
     * exactly that class, which the caller casts back.
     */
    public void getAppParametersApiCall(JsonObject request, OnResponseCallback callback) { post(AppData.URL_APP_PARAMETERS, request, AppParamsCollection.class, callback); }
    /**
     * Calls parsed into BaseResponse expose only its shared fields, and any extra data in the
     * reply is dropped.
     */
    public void connectUserToPos(JsonObject request, OnResponseCallback callback) { post(AppData.URL_POS_CONNECT_USER, request, BaseResponse.class, callback); }
    public void createBookingEvent(JsonObject request, OnResponseCallback callback) { post(AppData.URL_BOOK_EVENT, request, POSserviceResponse.class, callback); }
    public void bookEventConfirmation(JsonObject request, OnResponseCallback callback) { post(AppData.URL_BOOK_EVENT_CONFIRMATION, request, BookEventConfirmationResponse.class, callback); }
    public void orderConcessions(JsonObject request, OnResponseCallback callback) { post(AppData.ORDER_CONCESSIONS, request, ConcessionsOrderResponse.class, callback); }
    public void getUserSavedCreditCards(JsonObject request, OnResponseCallback callback) { post(AppData.GET_CREDIT_CARDS, request, GetUserCreditCardsResponse.class, callback); }
    public void removeUserCreditCard(JsonObject request, OnResponseCallback callback) { post(AppData.REMOVE_CREDIT_CARD, request, BaseResponse.class, callback); }

    public void loginUser(JsonObject request, OnResponseCallback callback) { post(AppData.URL_LOGIN, request, LoginResponse.class, callback); }
    /**
     * Registering, reading the profile and saving the profile all parse into LoginResponse, so one
     * piece of handling code can serve all three replies.
     */
    public void registerUser(JsonObject request, OnResponseCallback callback) { post(AppData.URL_REGISTER, request, LoginResponse.class, callback); }
    public void forgotPassword(JsonObject request, OnResponseCallback callback) { post(AppData.URL_FORGOT_PASSWORD, request, BaseResponse.class, callback); }
    public void getUserProfile(JsonObject request, OnResponseCallback callback) { post(AppData.URL_PROFILE, request, LoginResponse.class, callback); }
    public void getUserSettings(JsonObject request, OnResponseCallback callback) { post(AppData.URL_SETTINGS, request, SettingsResponse.class, callback); }
    public void saveUserProfile(JsonObject request, OnResponseCallback callback) { post(AppData.URL_SAVE_DETAILS, request, LoginResponse.class, callback); }
    public void changePassword(JsonObject request, OnResponseCallback callback) { post(AppData.URL_CHANGE_PASS, request, BaseResponse.class, callback); }
    public void logoutUser(JsonObject request, OnResponseCallback callback) { post(AppData.URL_LOGOUT, request, BaseResponse.class, callback); }
    public void performUserAction(JsonObject request, OnResponseCallback callback) { post(AppData.URL_USER_ACTION, request, BaseResponse.class, callback); }

    public void getRepertoireList(JsonObject request, OnResponseCallback callback) { post(AppData.URL_REPERTOIRE_COLLECTION, request, RepertoireListResponse.class, callback); }
    public void getAllEventsDates(JsonObject request, OnResponseCallback callback) { post(AppData.URL_ALL_EVENTS_DATES, request, EventsDatesResponse.class, callback); }
    public void getRepertoireDetails(JsonObject request, OnResponseCallback callback) { post(AppData.URL_REPERTOIRE_DETAILS, request, RepertoireDetailsResponse.class, callback); }
    public void getPromotions(JsonObject request, OnResponseCallback callback) { post(AppData.URL_PROMOTIONS, request, PromotionResponse.class, callback); }
    public void getLocationDetails(JsonObject request, OnResponseCallback callback) { post(AppData.URL_LOCATION_DETAILS, request, LocationDetailsResponse.class, callback); }
    public void getNotificationRedirection(JsonObject request, OnResponseCallback callback) { post(AppData.URL_NOTIF_REDIRECT, request, BeaconNotificationResponse.class, callback); }

    public void getHallDetails(JsonObject request, OnResponseCallback callback) { post(AppData.URL_BOOKING_HALL_DET, request, HallDetailsResponse.class, callback); }
    public void getHallLayout(JsonObject request, OnResponseCallback callback) { post(AppData.URL_HALL_LAYOUT, request, HallLayoutResponse.class, callback); }
    public void getConcessions(JsonObject request, OnResponseCallback callback) { post(AppData.GET_CONCESSIONS, request, ConcessionsResponse.class, callback); }
    public void getConcessionPurchaseDetails(JsonObject request, OnResponseCallback callback) { post(AppData.CONCESSION_DETAILS, request, ConcessionDetailsResponse.class, callback); }
    public void getBookingDetails(JsonObject request, OnResponseCallback callback) { post(AppData.URL_POS_GET_BOOKING_DETAILS, request, BookingDetailsResponse.class, callback); }
    public void getUserBookings(JsonObject request, OnResponseCallback callback) { post(AppData.URL_BOOKING_HISTORY, request, BookingHistoryResponse.class, callback); }
    public void refundBooking(JsonObject request, OnResponseCallback callback) { post(AppData.URL_CANCEL_ORDER, request, BaseResponse.class, callback); }
    public void cancelReservation(JsonObject request, OnResponseCallback callback) { post(AppData.URL_CANCEL_RESERVATION, request, BaseResponse.class, callback); }

    public void getPrizeList(JsonObject request, OnResponseCallback callback) { post(AppData.URL_WIN_GIFTS_PRIZE_LIST, request, PrizesResponse.class, callback); }
    public void claimItem(JsonObject request, OnResponseCallback callback) { post(AppData.URL_WIN_GIFTS_CLAIM_ITEM, request, BaseResponse.class, callback); }
    public void getWinningHistory(JsonObject request, OnResponseCallback callback) { post(AppData.URL_WIN_GIFTS_HISTORY, request, WinningHistoryResponse.class, callback); }
    public void getSpecialOffers(JsonObject request, OnResponseCallback callback) { post(AppData.URL_SPEC_OFFER_LIST, request, SpecialOffersResponse.class, callback); }
    public void getSpecialOfferDetails(JsonObject request, OnResponseCallback callback) { post(AppData.URL_SPEC_OFFER_DETAILS, request, SpecialOfferDetailsResponse.class, callback); }
    public void getGiftCardValue(JsonObject request, OnResponseCallback callback) { post(AppData.URL_GIFT_CARD_INFO, request, GiftCardValueResponse.class, callback); }
    /**
     * The transfer reuses the gift card value model, so its reply is read the same way as a
     * balance query.
     */
    public void transferGiftCardValue(JsonObject request, OnResponseCallback callback) { post(AppData.URL_GIFT_CARD_TRANSFER_VALUE, request, GiftCardValueResponse.class, callback); }

    /**
     * Runs the whole exchange for one call. It returns at once, and the callback fires later,
     * exactly once, on the main thread.
     */
    private void post(String path, JsonObject request, Class<?> responseType, OnResponseCallback callback) {
        // URL_ROOT ends with "/"; two paths (URL_LOGOUT, CONCESSIONS_ROOT) start with one.
        String url = AppData.URL_ROOT + (path.startsWith("/") ? path.substring(1) : path);
        // Everything from here on runs on a pool thread, so request must not be changed by the
        // caller after this call.
        executor.execute(() -> {
            // Stays null on every failure path, and that null alone later selects onFailure.
            Object response = null;
            HttpURLConnection connection = null;
            try {
                // A malformed URL throws here and lands in the catch below; an unreachable host
                // fails once the connection is first used.
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                // Must be set before getOutputStream, or the connection refuses to send a body.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // Closing the stream ends the body before the status is requested.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Blocks until the status line arrives or a timeout hits.
                int status = connection.getResponseCode();
                // Integer division keeps the hundreds digit: 200 and 204 give 2 and are parsed,
                // while 304 gives 3 and 500 gives 5, and both are only logged.
                if (status / 100 == 2) {
                    try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                        // Malformed JSON throws into the catch below; an empty body or a literal
                        // null parses to null, so both also count as failures.
                        response = gson.fromJson(reader, responseType);
                    }
                } else {
                    // Only the status is logged; the error body is never read.
                    LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, path + " answered HTTP " + status, null);
                }
            } catch (Exception e) {
                // Catches connection errors, timeouts and parse errors alike; the caller learns
                // nothing beyond onFailure.
                LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, path + " ", e);
            } finally {
                if (connection != null) {
                    // Runs on every path and releases the connection whether or not the call
                    // worked.
                    connection.disconnect();
                }
            }
            // response is reassigned above, so the lambda needs this final copy.
            final Object result = response;
            mainHandler.post(() -> {
                // Success means only that an object was parsed; any status fields the model
                // carries are left for the caller to check.
                if (result != null) {
                    callback.onSuccess(result);
                } else {
                    callback.onFailure();
                }
            });
        });
    }
}
