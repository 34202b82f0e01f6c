/*
 * Sits between the login screen and the server. Each request method shows the view's progress
 * dialog, sends its request through ApiController, and on the reply hides the dialog and calls
 * exactly one success or failure callback of View. A reply counts as success only when it is
 * non-null and its result is 1; otherwise the server's message, or null, goes to the failure
 * callback. storeLoginData is static so the registration screen can store a new account in the
 * same way a login does.
 */
package com.mitevel.intensify.activity.login;

import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.R;
import com.mitevel.intensify.cache.LocalCacheData;
import com.mitevel.intensify.constants.AppData;
import com.mitevel.intensify.constants.PostParams;
import com.mitevel.intensify.interfaces.BaseView;
import com.mitevel.intensify.interfaces.OnResponseCallback;
import com.mitevel.intensify.managers.CommonActionsManager;
import com.mitevel.intensify.managers.StorageManager;
import com.mitevel.intensify.model.BaseResponse;
import com.mitevel.intensify.model.appParameters.AppParamsRequest;
import com.mitevel.intensify.model.forgotPassword.ForgotPasswordRequest;
import com.mitevel.intensify.model.login.LoginData;
import com.mitevel.intensify.model.login.LoginResponse;
import com.mitevel.intensify.model.login.User;
import com.mitevel.intensify.server.controllers.ApiController;
import com.mitevel.intensify.server.controllers.RequestGenerator;
import com.mitevel.intensify.utils.LogUtil;

/**
 * <p>
 * <b>This presenter class is used for login, password reset and the app parameters of the login screen</b>
 * </p>
 */
public class LoginActivityPresenter {

    public static final String TAG = "LoginActivityPresenter";

    /**
     * Never cleared; the reply callbacks call it whenever the server answers.
     */
    private View view;

    public LoginActivityPresenter(View v) {
        this.view = v;
    }

    public void setLayout() {
        view.setLayoutData();
    }

    public void getAppParams(AppParamsRequest appParamsRequest) {
        // No view callback: the reply only refreshes the cache, so it may arrive after the
        // screen has finished.
        CommonActionsManager.getInstance().getAppParameters(appParamsRequest);
    }

    public void login(final LoginData loginData, final PostParams.LOGIN_TYPE type) {
        try {
            view.showProgressDialog(IntensifyApp.getInstance().getContextLocal().getString(R.string.login_signing_in));
            // Exceptions thrown while building or sending the request land in the catch below. It
            // only logs them, so no View callback runs for those exceptions.
            ApiController.getInstance().loginUser(RequestGenerator.createRequest(loginData), new OnResponseCallback() {
                @Override
                public void onSuccess(Object object) {
                    LoginResponse loginResponse = (LoginResponse) object;
                    view.hideProgressDialog();
                    if (null != loginResponse && loginResponse.getResult() == 1) {
                        // Credentials are kept only for a username/password login. For a social
                        // login storeLoginData receives null for both.
                        String username = null, password = null;
                        if (type == PostParams.LOGIN_TYPE.INTENSIFY_LOGIN) {
                            username = loginData.getIntensify().getUsername();
                            password = loginData.getIntensify().getPassword();
                        }
                        storeLoginData(loginResponse.getUser_data(), type, username, password);
                        view.loginSuccess(loginResponse.getMsg());
                    } else {
                        view.loginFailure(loginResponse != null ? loginResponse.getMsg() : null);
                    }
                }

                @Override
                public void onFailure() {
                    view.hideProgressDialog();
                    view.loginFailure(null);
                }
            });
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "login ", e);
        }
    }

    /**
     * Stores what the app reads after a login or a registration: the user (with its id and barcode,
     * see StorageManager.storeUserData), the credentials of a username/password login (sent again
     * by connectUserToPOS), the login type and the code type of the offline barcode.
     */
    public static void storeLoginData(User user, PostParams.LOGIN_TYPE type, String username, String password) {
        // The last key reads the cached app parameters, so its value depends on getAppParameters
        // having filled the cache before the login reply arrives.
        StorageManager.getInstance().storeUserData(user);
        StorageManager.getInstance().setSpKey(username, AppData.SP_KEY.USERNAME);
        StorageManager.getInstance().setSpKey(password, AppData.SP_KEY.PASSWORD);
        StorageManager.getInstance().setSpKey(type.toString(), AppData.SP_KEY.LOGIN_TYPE);
        StorageManager.getInstance().setSpKey(LocalCacheData.getInstance().getAppParamValueByCode(AppData.APP_PARAM_NAMES.APPLICATION_CODE_TYPE.value()), AppData.SP_KEY.CODE_TYPE);
    }

    public void forgotPassword(ForgotPasswordRequest forgotPasswordRequest) {
        try {
            view.showProgressDialog(null);
            ApiController.getInstance().forgotPassword(RequestGenerator.createRequest(forgotPasswordRequest), new OnResponseCallback() {
                @Override
                public void onSuccess(Object object) {
                    BaseResponse baseResponse = (BaseResponse) object;
                    view.hideProgressDialog();
                    if (null != baseResponse && baseResponse.getResult() == 1) {
                        view.forgotPasswordSuccess(baseResponse.getMsg());
                    } else {
                        view.forgotPasswordFailure(baseResponse != null ? baseResponse.getMsg() : null);
                    }
                }

                @Override
                public void onFailure() {
                    view.hideProgressDialog();
                    view.forgotPasswordFailure(null);
                }
            });
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "forgotPassword ", e);
        }
    }

    /**
     * Callbacks the presenter makes after each request. Failures may carry a null message.
     */
    public interface View extends BaseView {
        /**
         * The message is the server's msg field, passed on unchanged.
         */
        void loginSuccess(String message);

        void loginFailure(String message);

        void forgotPasswordSuccess(String message);

        void forgotPasswordFailure(String message);
    }
}
