/*
 * Wraps three ApiController calls whose results several screens need, each in a try block that
 * logs exceptions. getAppParameters stores the parameters in LocalCacheData, then refreshes
 * LanguageManager and the stored code type from that cache. getListPromotions reports its result
 * to a listener. refreshUserProfileData saves the user through StorageManager and signals other
 * screens by broadcast. The singleton keeps no state of its own, so the calls may be made in any
 * order.
 */
package com.mitevel.intensify.managers;

import android.app.Activity;
import android.content.Intent;

import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.cache.LocalCacheData;
import com.mitevel.intensify.constants.AppData;
import com.mitevel.intensify.interfaces.OnResponseCallback;
import com.mitevel.intensify.model.appParameters.AppParamsCollection;
import com.mitevel.intensify.model.appParameters.AppParamsRequest;
import com.mitevel.intensify.model.login.LoginResponse;
import com.mitevel.intensify.model.promotion.PromotionResponse;
import com.mitevel.intensify.server.controllers.ApiController;
import com.mitevel.intensify.server.controllers.RequestGenerator;
import com.mitevel.intensify.utils.LogUtil;

/**
 * Backend calls several screens share: reloading the app parameters, the promotions, and the
 * logged-in user's profile (points and money).
 */
public class CommonActionsManager {

    private static final String TAG = "CommonActionsManager";
    /**
     * The instance is created on first use and carries no fields.
     */
    private static CommonActionsManager instance;

    public interface CommonActionsListener {
        void onPromotionSuccess(PromotionResponse promotionResponse);

        void onPromotionFailure(String msg);
    }

    public static CommonActionsManager getInstance() {
        if (instance == null) {
            instance = new CommonActionsManager();
        }
        return instance;
    }

    public void getAppParameters(AppParamsRequest appParamsRequest) {
        // This overload passes a follow-up that does nothing, for callers that need no notice when
        // the call ends.
        getAppParameters(appParamsRequest, () -> { });
    }

    /**
     * Fetches the app parameters and caches them, with the language list and the code type, as
     * LoginActivity.getAppParameters does, without opening a screen; then runs once the call
     * answered or failed.
     */
    public void getAppParameters(AppParamsRequest appParamsRequest, Runnable then) {
        try {
            ApiController.getInstance().getAppParametersApiCall(RequestGenerator.createRequest(appParamsRequest), new OnResponseCallback() {
                @Override
                public void onSuccess(Object object) {
                    // A null result leaves the cache untouched, but then still runs.
                    if (object != null) {
                        LocalCacheData.getInstance().setAppParamsCollection((AppParamsCollection) object);
                        // Both language calls read the parameters cached just above, so they must
                        // come after setAppParamsCollection.
                        LanguageManager.getInstance().updateLanguageList();
                        LanguageManager.getInstance().setLanguageListFromAppData();
                        // The application code type is copied from the fresh parameters into
                        // storage under CODE_TYPE.
                        StorageManager.getInstance().setSpKey(LocalCacheData.getInstance().getAppParamValueByCode(AppData.APP_PARAM_NAMES.APPLICATION_CODE_TYPE.value()), AppData.SP_KEY.CODE_TYPE);
                    }
                    // then runs on success, on failure and when the call throws, so a caller
                    // waiting on it always resumes.
                    then.run();
                }

                @Override
                public void onFailure() {
                    then.run();
                }
            });
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "getAppParameters ", e);
            then.run();
        }
    }

    public void getListPromotions(CommonActionsListener listener) {
        try {
            ApiController.getInstance().getPromotions(RequestGenerator.createRequest(null), new OnResponseCallback() {
                @Override
                public void onSuccess(Object object) {
                    PromotionResponse promotionResponse = (PromotionResponse) object;
                    // Only result 1 counts as success; any other result passes the server's
                    // message to onPromotionFailure.
                    if (promotionResponse.getResult() == 1) {
                        listener.onPromotionSuccess(promotionResponse);
                    } else {
                        listener.onPromotionFailure(promotionResponse.getMsg());
                    }
                }

                @Override
                public void onFailure() {
                    // A failed call reports null in place of a server message.
                    listener.onPromotionFailure(null);
                }
            });
        } catch (Exception e) {
            // If the call throws, the listener hears nothing and only the log records it.
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "getListPromotions ", e);
        }
    }

    /**
     * Reloads the logged-in user's profile, stores it and tells the screens that show points to
     * refresh. A stale login ("Error getting user details.") logs the user out, as the screens do.
     * The activity is the caller's; nothing here needs it.
     */
    public void refreshUserProfileData(Activity activity) {
        // Guests are skipped before any request, so no auth data is prepared for them.
        if (!StorageManager.getInstance().isLoggedIn()) {
            return;
        }
        try {
            // The request carries the login auth data that StorageManager prepares from what it
            // has stored.
            ApiController.getInstance().getUserProfile(RequestGenerator.createRequest(null, StorageManager.getInstance().prepareLoginAuthData(), true), new OnResponseCallback() {
                @Override
                public void onSuccess(Object object) {
                    LoginResponse loginResponse = (LoginResponse) object;
                    // Success needs both result 1 and non-null user data. A success without user
                    // data falls through to the message check, and does nothing unless the message
                    // matches.
                    if (loginResponse.getResult() == 1 && loginResponse.getUser_data() != null) {
                        StorageManager.getInstance().storeUserData(loginResponse.getUser_data());
                        // The broadcast goes out through the application context, so it reaches
                        // any receiver registered for this action, whichever screen is open.
                        IntensifyApp.getInstance().sendBroadcast(new Intent().setAction(AppData.BROADCAST_KEY_REFRESH_POINTS_LISTENER));
                    } else if (AppData.ACCOUNT_DATA_ERROR.equalsIgnoreCase(loginResponse.getMsg())) {
                        // The message is matched ignoring case; any other error message is dropped
                        // without notice.
                        IntensifyApp.getInstance().sendBroadcast(new Intent().setAction(AppData.BROADCAST_LOGOUT_USER_RECEIVER));
                    }
                }

                @Override
                public void onFailure() {
                }
            });
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "refreshUserProfileData ", e);
        }
    }
}
