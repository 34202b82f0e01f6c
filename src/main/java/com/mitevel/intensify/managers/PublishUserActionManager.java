/*
 * Builds a UserActionRequest from the action, id and network, sends it with the stored login auth
 * through ApiController, and on an accepted reply asks CommonActionsManager to reload the user
 * profile for the given activity. The instance holds no state; the singleton only gives callers
 * one shared entry point.
 */
package com.mitevel.intensify.managers;

import android.app.Activity;

import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.interfaces.OnResponseCallback;
import com.mitevel.intensify.model.BaseResponse;
import com.mitevel.intensify.model.profile.UserActionRequest;
import com.mitevel.intensify.server.controllers.ApiController;
import com.mitevel.intensify.server.controllers.RequestGenerator;
import com.mitevel.intensify.utils.LogUtil;

/**
 * Tells the backend what the logged-in user did (a share, a promotion or notification opened, a
 * beacon met), for which it may award points.
 */
public class PublishUserActionManager {

    private static final String TAG = "PublishUserActionManager";
    private static PublishUserActionManager instance;

    public static PublishUserActionManager getInstance() {
        if (instance == null) {
            instance = new PublishUserActionManager();
        }
        return instance;
    }

    /**
     * Sends the action (an AppData.PUBLISH_USER_ACTION_* value) with the id of what it was about
     * and the social network it went through. Only a logged-in user's actions count; when the
     * backend accepts one, the profile is reloaded, since the points may have changed.
     */
    public void publishUserAction(String action, String id, String socNetType, Activity activity) {
        if (!StorageManager.getInstance().isLoggedIn()) {
            // Without a logged-in user there is no auth to attach, so nothing is sent and no error
            // is reported.
            return;
        }
        UserActionRequest userActionRequest = new UserActionRequest();
        userActionRequest.setAction(action);
        userActionRequest.setId(id);
        userActionRequest.setSoc_net_type(socNetType);
        try {
            ApiController.getInstance().performUserAction(RequestGenerator.createRequest(userActionRequest, StorageManager.getInstance().prepareLoginAuthData(), true), new OnResponseCallback() {
                @Override
                public void onSuccess(Object object) {
                    // A result other than 1 is ignored, as is onFailure, so a rejected or failed
                    // action changes nothing on the device.
                    if (((BaseResponse) object).getResult() == 1) {
                        CommonActionsManager.getInstance().refreshUserProfileData(activity);
                    }
                }

                @Override
                public void onFailure() {
                }
            });
        } catch (Exception e) {
            // Exceptions from building the request or from performUserAction are logged, and the
            // action is dropped with no retry.
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "publishUserAction ", e);
        }
    }
}
