/*
 * Turns the edit-account screen's actions into authenticated server requests and routes each
 * answer back to the View interface declared at the bottom. Every call the user waits for follows
 * the same path: show the progress dialog, build the request through RequestGenerator with
 * StorageManager's login auth data, then, in the callback, hide the dialog and call the matching
 * success or failure method. The only state is the view handed to the constructor, and every
 * callback reaches the screen through it. The app params reload is the exception: it shows no
 * dialog and writes its answer to LocalCacheData instead of the view.
 */
package com.mitevel.intensify.fragments.account.editAccount;

import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.cache.LocalCacheData;
import com.mitevel.intensify.interfaces.BaseView;
import com.mitevel.intensify.interfaces.OnResponseCallback;
import com.mitevel.intensify.managers.StorageManager;
import com.mitevel.intensify.model.BaseResponse;
import com.mitevel.intensify.model.appParameters.AppParamsCollection;
import com.mitevel.intensify.model.appParameters.AppParamsRequest;
import com.mitevel.intensify.model.login.LoginResponse;
import com.mitevel.intensify.model.register.RegisterRequest;
import com.mitevel.intensify.model.settings.SettingsRequest;
import com.mitevel.intensify.model.settings.SettingsResponse;
import com.mitevel.intensify.server.controllers.ApiController;
import com.mitevel.intensify.server.controllers.RequestGenerator;
import com.mitevel.intensify.utils.LogUtil;

/**
 * The profile edit screen's server calls: the notification settings (read, or one switched and
 * the list read back), saving the profile, logout, and the app params reload. Result 1 is
 * success; a failure carries the server's message, or null when the server could not be reached.
 */
public class EditAccountFragmentPresenter {

    public static final String TAG = "EditAccountFragmentPresenter";

    /**
     * Target of every callback and never replaced after construction; isLeft inspects it to decide
     * whether an answer can still be shown.
     */
    private View view;

    public EditAccountFragmentPresenter(View v) {
        this.view = v;
    }

    /**
     * Only forwards to the view, which fills its own layout; the presenter holds no screen data.
     */
    public void setLayout() {
        view.setLayoutData();
    }

    /**
     * needToSave false only reads the settings; true first sets the message type's is_active to
     * value (1 on, 0 off). Both answer with the whole list.
     */
    public void loadAndSaveSettings(final boolean needToSave, String msgTypeId, int value) {
        try {
            SettingsRequest settingsRequest = new SettingsRequest();
            // The save flag travels as the string "1" or "0". E.g. switching a type off sends save
            // "1", its id and is_active "0", while a plain read leaves id and is_active unset.
            settingsRequest.setSave(needToSave ? "1" : "0");
            if (needToSave) {
                settingsRequest.setMsg_type_id(msgTypeId);
                settingsRequest.setIs_active(String.valueOf(value));
            }
            // The dialog is shown before the call, so every callback branch must hide it, except
            // when the screen is already gone.
            view.showProgressDialog(null);
            ApiController.getInstance().getUserSettings(RequestGenerator.createRequest(settingsRequest, StorageManager.getInstance().prepareLoginAuthData(), true), new OnResponseCallback() {
                @Override
                public void onSuccess(Object object) {
                    // Checked before hideProgressDialog, so a dropped answer never touches the
                    // view's dialog or fields.
                    if (isLeft()) {
                        return;
                    }
                    view.hideProgressDialog();
                    SettingsResponse settingsResponse = (SettingsResponse) object;
                    if (settingsResponse.getResult() == 1) {
                        // needToSave is passed back so the view knows whether this list answers a
                        // toggle or a plain read.
                        view.loadAndSaveSettingsSuccess(settingsResponse, needToSave);
                    } else {
                        view.loadAndSaveSettingsFailure(settingsResponse.getMsg());
                    }
                }

                @Override
                public void onFailure() {
                    if (isLeft()) {
                        return;
                    }
                    view.hideProgressDialog();
                    view.loadAndSaveSettingsFailure(null);
                }
            });
        } catch (Exception e) {
            // Anything thrown while building or sending the request is only logged with LogUtil;
            // no failure method reaches the view.
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "loadAndSaveSettings ", e);
        }
    }

    /**
     * Sends the edited profile as a RegisterRequest; a success answer is a LoginResponse, which
     * the view receives whole.
     */
    public void saveProfileDetails(RegisterRequest registerRequest) {
        try {
            view.showProgressDialog(null);
            ApiController.getInstance().saveUserProfile(RequestGenerator.createRequest(registerRequest, StorageManager.getInstance().prepareLoginAuthData(), true), new OnResponseCallback() {
                @Override
                public void onSuccess(Object object) {
                    view.hideProgressDialog();
                    LoginResponse loginResponse = (LoginResponse) object;
                    if (loginResponse.getResult() == 1) {
                        view.saveProfileDetailsSuccess(loginResponse);
                    } else {
                        view.saveProfileDetailsFailure(loginResponse.getMsg());
                    }
                }

                @Override
                public void onFailure() {
                    view.hideProgressDialog();
                    view.saveProfileDetailsFailure(null);
                }
            });
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "saveProfileDetails ", e);
        }
    }

    /**
     * Ends the session on the server; the view then clears the local one.
     */
    public void logout() {
        try {
            view.showProgressDialog(null);
            // Built with a null body, so only the login auth data goes with the request.
            ApiController.getInstance().logoutUser(RequestGenerator.createRequest(null, StorageManager.getInstance().prepareLoginAuthData(), true), new OnResponseCallback() {
                @Override
                public void onSuccess(Object object) {
                    view.hideProgressDialog();
                    BaseResponse baseResponse = (BaseResponse) object;
                    if (baseResponse.getResult() == 1) {
                        view.logoutSuccess();
                    } else {
                        view.logoutFailure(baseResponse.getMsg());
                    }
                }

                @Override
                public void onFailure() {
                    view.hideProgressDialog();
                    view.logoutFailure(null);
                }
            });
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "logout ", e);
        }
    }

    /**
     * Called when the view is destroyed: the answer only goes into the cache, the view is not
     * told.
     */
    public void getAppParams(AppParamsRequest appParamsRequest) {
        try {
            // Uses the one-argument createRequest, with no login auth data, unlike the other calls
            // in this class.
            ApiController.getInstance().getAppParametersApiCall(RequestGenerator.createRequest(appParamsRequest), new OnResponseCallback() {
                @Override
                public void onSuccess(Object object) {
                    // Replaces the cached collection whole; on failure nothing is written, so the
                    // previous cache stays.
                    LocalCacheData.getInstance().setAppParamsCollection((AppParamsCollection) object);
                }

                @Override
                public void onFailure() {
                }
            });
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "getAppParams ", e);
        }
    }

    /**
     * True when the user left the edit screen (e.g. to change the password) before the answer
     * came: its views are gone, so the answer is dropped.
     */
    private boolean isLeft() {
        // Only a view that is an android.app.Fragment can be detected as gone; any other View
        // implementation is always treated as still present.
        return view instanceof android.app.Fragment && ((android.app.Fragment) view).getView() == null;
    }

    /**
     * BaseView supplies showProgressDialog, hideProgressDialog and setLayoutData used above; this
     * interface adds one success and one failure method per request.
     */
    public interface View extends BaseView {
        void saveProfileDetailsSuccess(LoginResponse loginResponse);

        void saveProfileDetailsFailure(String message);

        void loadAndSaveSettingsSuccess(SettingsResponse settingsResponse, boolean needToSave);

        void loadAndSaveSettingsFailure(String message);

        void logoutSuccess();

        void logoutFailure(String message);
    }
}
