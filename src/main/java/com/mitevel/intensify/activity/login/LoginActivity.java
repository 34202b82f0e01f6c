/*
 * Runs the sign-in screen. It turns each sign-in route into a LoginData object for
 * LoginActivityPresenter.login: typed username and password, Facebook through the Graph API, or
 * Google through the inherited googleLogin hook. The presenter reports back through loginSuccess,
 * loginFailure, the forgot-password callbacks and the progress-dialog methods. App parameters are
 * requested on create, after each successful login and whenever ConnectivityReceiver sees its
 * action while the network is up. When the screen is launched with a no-internet extra and a user
 * is already logged in, the login buttons are replaced by the stored barcode, with a retry button
 * that reloads parameters and opens MainActivity.
 */
package com.mitevel.intensify.activity.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.zxing.BarcodeFormat;
import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.R;
import com.mitevel.intensify.activity.base.SocialNetworkActivity;
import com.mitevel.intensify.activity.main.MainActivity;
import com.mitevel.intensify.activity.register.RegisterActivity;
import com.mitevel.intensify.cache.LocalCacheData;
import com.mitevel.intensify.constants.AppData;
import com.mitevel.intensify.constants.PostParams;
import com.mitevel.intensify.interfaces.OnResponseCallback;
import com.mitevel.intensify.managers.DialogManager;
import com.mitevel.intensify.managers.LanguageManager;
import com.mitevel.intensify.managers.NetworkManager;
import com.mitevel.intensify.managers.ProgressBarManager;
import com.mitevel.intensify.managers.StorageManager;
import com.mitevel.intensify.model.appParameters.AppParamsCollection;
import com.mitevel.intensify.model.appParameters.AppParamsRequest;
import com.mitevel.intensify.model.forgotPassword.ForgotPasswordRequest;
import com.mitevel.intensify.model.login.FacebookLogin;
import com.mitevel.intensify.model.login.GoogleLogin;
import com.mitevel.intensify.model.login.IntensifyLogin;
import com.mitevel.intensify.model.login.LoginData;
import com.mitevel.intensify.server.controllers.ApiController;
import com.mitevel.intensify.server.controllers.RequestGenerator;
import com.mitevel.intensify.utils.BarcodeGenerator;
import com.mitevel.intensify.utils.LogUtil;
import com.mitevel.intensify.utils.Utility;

import java.util.Collections;

/**
 * Serves as the presenter's View and as the shared click listener for the normal login, Google,
 * register, skip and forgot-password views. The Facebook button and the barcode retry button get
 * their own listeners.
 */
public class LoginActivity extends SocialNetworkActivity implements LoginActivityPresenter.View, View.OnClickListener {

    public static final String TAG = "LoginActivity";
    /**
     * Created in setLayoutData. onActivityResult calls it without a null check, so setLayoutData
     * must run before any activity result is delivered.
     */
    CallbackManager callbackManager;
    @BindView(R.id.edEmail)
    EditText username;
    @BindView(R.id.edPassword)
    EditText password;
    @BindView(R.id.btnIntensifyLogin)
    TextView normalLogin;
    @BindView(R.id.btnFbLogin)
    ImageView facebookLogin;
    @BindView(R.id.btnGpLogin)
    ImageView gpLogin;
    @BindView(R.id.btnRegister)
    TextView register;
    @BindView(R.id.btnTryLogin)
    TextView btnTryLogin;
    @BindView(R.id.progress_bar)
    ProgressBar loader;
    @BindView(R.id.privacyTxt)
    TextView privacyTxt;
    @BindView(R.id.btnSkip)
    TextView skip;
    @BindView(R.id.tvForgotPassword)
    TextView forgotPassword;
    @BindView(R.id.loginBarcode)
    ImageView imgBarcode;
    @BindView(R.id.loginBarcodeHolder)
    LinearLayout loginBarcode;
    @BindView(R.id.loginBarcodeText)
    TextView txtBarcode;
    @BindView(R.id.loginButtonsLinear)
    LinearLayout loginButtonsLinear;
    /**
     * Null until setLayoutData creates it. Because showProgressDialog and hideProgressDialog check
     * for null, calls made before that point do nothing.
     */
    private ProgressBarManager mConnectionProgressDialog;
    private LoginActivityPresenter loginActivityPresenter;
    private ConnectivityReceiver connectivityReceiver;
    /**
     * Stays null unless the launching intent has a "loginFromApp" extra, which is read in
     * setLayoutData. loginSuccess calls connectUserToPOS(false) only while this is null.
     */
    private String loginFromApp = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ButterKnife.bind(this);
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity. The filter holds one custom action, and onReceive checks that same string
        // again.
        connectivityReceiver = new ConnectivityReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.retrieversoftware.orionnetworkStateListenerInFrag");
        registerReceiver(connectivityReceiver, intentFilter);
        // The presenter must exist before getAppParams on the next lines, because getAppParams
        // hands its request to it.
        loginActivityPresenter = new LoginActivityPresenter(this);
        loginActivityPresenter.setLayout();
        getAppParams();
        Intent intent = getIntent();
        if (intent != null) {
            // The extra is matched case-insensitively, so "NO_INTERNET" also triggers the dialog.
            // The barcode is offered only when the user is already logged in.
            String noInternet = intent.getStringExtra("no_internet");
            if (noInternet != null) {
                if (noInternet.equalsIgnoreCase("no_internet")) {
                    DialogManager.getInstance(LoginActivity.this).noInternetDialog();
                    if (StorageManager.getInstance().isLoggedIn()) {
                        setBarCode();
                    }
                }
            }
        }

    }

    /**
     * Does anything only while the network is down and a non-empty barcode is stored. In that case
     * it hides the login buttons and Skip, then shows the barcode holder with the code as text and
     * as an image.
     */
    private void setBarCode() {
        String barcode = StorageManager.getInstance().getSpKey(AppData.SP_KEY.BARCODE);
        if (!NetworkManager.isNetworkAvailable() && !barcode.isEmpty()) {
            try {
                loginButtonsLinear.setVisibility(View.GONE);
                skip.setVisibility(View.GONE);
                loginBarcode.setVisibility(View.VISIBLE);
                txtBarcode.setText(barcode);
                // A stored CODE_TYPE of "qr", in any case, draws a square 150x150 QR code. Any
                // other value, including none, draws a 400x100 Code 128 strip. getAppParameters
                // writes CODE_TYPE from the APPLICATION_CODE_TYPE parameter.
                if ("qr".equalsIgnoreCase(StorageManager.getInstance().getSpKey(AppData.SP_KEY.CODE_TYPE))) {
                    imgBarcode.setImageBitmap(BarcodeGenerator.encodeAsBitmap(barcode, BarcodeFormat.QR_CODE, 150, 150));
                } else {
                    imgBarcode.setImageBitmap(BarcodeGenerator.encodeAsBitmap(barcode, BarcodeFormat.CODE_128, 400, 100));
                }
                btnTryLogin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The retry only proceeds once the network is back. Tapping while still
                        // offline does nothing and shows no dialog.
                        if (NetworkManager.isNetworkAvailable()) {
                            getAppParameters();
                        }
                    }
                });
            } catch (Exception exe) {
                // Failures in encoding or in the view updates are logged at level 1 with the
                // message and the exception. Views changed before the failure keep their new
                // visibility.
                LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(1, TAG, "login barcode error " + exe.getMessage(), exe);
            }
        }
    }

    /**
     * Refreshes app parameters, then finishes and starts MainActivity with NEW_TASK, CLEAR_TOP and
     * CLEAR_TASK, so the back stack holds only the main screen. Both branches navigate the same
     * way and differ only in the connectUserToPOS(false) call. The message argument is not used.
     */
    @Override
    public void loginSuccess(String message) {
        getAppParams();
        if (loginFromApp == null) {
            finish();
            Intent clear = new Intent(LoginActivity.this, MainActivity.class);
            clear.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(clear);
            connectUserToPOS(false);
        } else {
            finish();
            Intent clear = new Intent(LoginActivity.this, MainActivity.class);
            clear.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(clear);
        }
    }

    @Override
    public void loginFailure(String message) {
        // A null or empty server message falls back to the localized unexpected_error text from
        // getContextLocal.
        if (message != null && !message.isEmpty()) {
            Utility.showToast(message);
        } else {
            Utility.showToast(IntensifyApp.getInstance().getContextLocal().getString(R.string.unexpected_error));
        }
    }

    @Override
    public void forgotPasswordSuccess(String message) {
        // Shows the message as given. Unlike the failure path, there is no fallback for an empty
        // message.
        Utility.showToast(message);
    }

    @Override
    public void forgotPasswordFailure(String message) {
        if (message != null && !message.isEmpty()) {
            Utility.showToast(message);
        } else {

            Utility.showToast(IntensifyApp.getInstance().getContextLocal().getString(R.string.unexpected_error));
        }
    }

    /**
     * Builds a request with is_smart "1", adding the selected location's id only when a location
     * is stored. It leaves the call and its result to the presenter. getAppParameters sends the
     * same request but calls ApiController itself and navigates away.
     */
    private void getAppParams() {
        AppParamsRequest appParamsRequest = new AppParamsRequest();
        appParamsRequest.setIs_smart("1");
        if (StorageManager.getInstance().getSelectedLocation() != null) {
            appParamsRequest.setLocation_id(StorageManager.getInstance().getSelectedLocation().getLocation_id());
        }
        loginActivityPresenter.getAppParams(appParamsRequest);
    }

    @Override
    public void setLayoutData() {
        mConnectionProgressDialog = new ProgressBarManager(this);
        // The Facebook button is deliberately absent here; it gets its own network-checked
        // listener further down.
        normalLogin.setOnClickListener(this);
        gpLogin.setOnClickListener(this);
        register.setOnClickListener(this);
        skip.setOnClickListener(this);
        forgotPassword.setOnClickListener(this);
        String text = null;
        // The privacy text appears only when the PRIVACY_POLICY parameter has a non-empty value.
        // That value is formatted into the privacy_policy string, rendered as HTML, and
        // LinkMovementMethod makes its links tappable.
        if (LocalCacheData.getInstance().getAppParamByCode(AppData.APP_PARAM_NAMES.PRIVACY_POLICY.value(), true) != null) {
            text = LocalCacheData.getInstance().getAppParamByCode(AppData.APP_PARAM_NAMES.PRIVACY_POLICY.value(), true).getParam_value();
        }
        if (text != null && !text.isEmpty()) {
            privacyTxt.setText(Html.fromHtml(String.format(getString(R.string.privacy_policy), text)));
            privacyTxt.setMovementMethod(LinkMovementMethod.getInstance());
            privacyTxt.setVisibility(View.VISIBLE);
        } else {
            privacyTxt.setVisibility(View.GONE);
        }
        // loginFromApp is read here rather than in onCreate, so its value depends on this method
        // having run before loginSuccess.
        if (getIntent().hasExtra("loginFromApp")) {
            loginFromApp = getIntent().getStringExtra("loginFromApp");
        }
        // The keyboard Done action repeats the login-button path: it hides the keyboard, validates
        // the fields and builds the same LoginData. Unlike the button, it does not check the
        // network first. Returning true consumes Done; any other action returns false and gets
        // default handling.
        password.setOnEditorActionListener((textView, i, keyEvent) -> {
            if (i == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                // Fields are trimmed before the check, so "   " counts as empty. The password sent
                // is also trimmed, which drops leading and trailing spaces.
                if (username.getText().toString().trim().length() == 0 || password.getText().toString().trim().length() == 0) {
                    Utility.showToast(IntensifyApp.getInstance().getContextLocal().getString(R.string.login_empty));
                } else {
                    LoginData loginData = new LoginData();
                    IntensifyLogin intensifyLogin = new IntensifyLogin();
                    intensifyLogin.setUsername(username.getText().toString().trim());
                    intensifyLogin.setPassword(password.getText().toString().trim());
                    loginData.setIntensify(intensifyLogin);
                    // The android_id field carries the FCM token from StorageManager.
                    loginData.setAndroid_id(StorageManager.getInstance().getFcmToken());
                    loginActivityPresenter.login(loginData, PostParams.LOGIN_TYPE.INTENSIFY_LOGIN);
                }
                return true;
            }
            return false;
        });
        callbackManager = CallbackManager.Factory.create();
        // A successful Facebook login triggers a Graph "me" request for id, first_name, last_name
        // and email. Its callback builds LoginData around the Facebook id. optString yields "" for
        // any field the user did not share, so a missing email is sent as an empty string.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                (object, response) -> {
                                    LoginData loginData = new LoginData();
                                    loginData.setEmail(object.optString("email"));
                                    loginData.setFirstname(object.optString("first_name"));
                                    loginData.setSurname(object.optString("last_name"));
                                    loginData.setFacebookLogin(new FacebookLogin(object.optString("id")));
                                    loginData.setAndroid_id(StorageManager.getInstance().getFcmToken());
                                    loginActivityPresenter.login(loginData, PostParams.LOGIN_TYPE.FACEBOOK_LOGIN);

                                });
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "id,first_name,last_name,email");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        // A cancelled login shows the facebook_login_no_email text. Errors are
                        // logged at level 1 and show facebook_login_er.
                        Log.d(TAG, "fb canceled");
                        Utility.showToast(IntensifyApp.getInstance().getContextLocal().getString(R.string.facebook_login_no_email));
                    }

                    @Override
                    public void onError(FacebookException e) {
                        LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(1, TAG, "fb error login ", e);
                        Utility.showToast(IntensifyApp.getInstance().getContextLocal().getString(R.string.facebook_login_er));
                    }
                });
        facebookLogin.setOnClickListener(view -> {
            if (NetworkManager.isNetworkAvailable()) {
                // Only the email read permission is requested. The result comes back through
                // onActivityResult, which hands it to callbackManager.
                LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this, Collections.singletonList("email"));
            } else {
                DialogManager.getInstance(LoginActivity.this).noInternetDialog();
            }
        });

    }


    @Override
    public void showProgressDialog(String message) {
        if (mConnectionProgressDialog != null) {
            mConnectionProgressDialog.displayProgressDialogMessage(message);
        }
    }

    @Override
    public void hideProgressDialog() {
        if (mConnectionProgressDialog != null) {
            mConnectionProgressDialog.dismissProgressDialog();
        }
    }

    @Override
    public void onClick(View view) {
        // Every branch checks the network first and shows the no-internet dialog when it is down.
        switch (view.getId()) {
            case R.id.btnGpLogin:
                if (NetworkManager.isNetworkAvailable()) {
                    // The result arrives in onActivityResult, which passes it to super before the
                    // Facebook callback manager.
                    startActivityForResult(mGoogleSignInClient.getSignInIntent(), AppData.RC_SIGN_IN);
                } else {
                    DialogManager.getInstance(LoginActivity.this).noInternetDialog();
                }
                break;
            case R.id.btnIntensifyLogin:
                if (NetworkManager.isNetworkAvailable()) {
                    if (username.getText().toString().trim().length() == 0 || password.getText().toString().trim().length() == 0) {
                        Utility.showToast(IntensifyApp.getInstance().getContextLocal().getString(R.string.login_empty));
                    } else {
                        LoginData loginData = new LoginData();
                        IntensifyLogin intensifyLogin = new IntensifyLogin();
                        intensifyLogin.setUsername(username.getText().toString().trim());
                        intensifyLogin.setPassword(password.getText().toString().trim());
                        loginData.setIntensify(intensifyLogin);
                        loginData.setAndroid_id(StorageManager.getInstance().getFcmToken());
                        loginActivityPresenter.login(loginData, PostParams.LOGIN_TYPE.INTENSIFY_LOGIN);
                    }
                } else {
                    DialogManager.getInstance(LoginActivity.this).noInternetDialog();
                }
                break;
            case R.id.btnRegister:
                if (NetworkManager.isNetworkAvailable()) {
                    startActivity(new Intent(this, RegisterActivity.class));
                } else {
                    DialogManager.getInstance(LoginActivity.this).noInternetDialog();
                }
                break;
            case R.id.btnSkip:
                if (NetworkManager.isNetworkAvailable()) {
                    // When needShowDialog is true, Skip goes straight to MainActivity. Otherwise
                    // the SKIP_TEXT parameter decides: missing or empty text goes straight
                    // through, and any other text asks first in a question dialog with a checkbox.
                    // Skip-anyway finishes and opens MainActivity; Cancel leaves the user on this
                    // screen. No task-clearing flags are set here, unlike loginSuccess.
                    if (!StorageManager.getInstance().needShowDialog()) {
                        String skipText = Utility.getAppParamsText(AppData.APP_PARAM_NAMES.SKIP_TEXT.value());
                        if (skipText == null || skipText.isEmpty()) {
                            finish();
                            startActivity(new Intent(this, MainActivity.class));
                        } else {
                            DialogManager.getInstance(LoginActivity.this).showQuestionDialog(skipText, null, IntensifyApp.getInstance().getContextLocal().getString(R.string.skip_anyway), IntensifyApp.getInstance().getContextLocal().getString(R.string.cancel),
                                    DialogManager.ACTION_TYPE.CHECKBOX_SKIP, new DialogManager.baseButtonsCallback() {
                                        @Override
                                        public void positiveClick() {
                                            finish();
                                            Intent main = new Intent(LoginActivity.this, MainActivity.class);
                                            startActivity(main);
                                        }

                                        @Override
                                        public void negativeClick() {
                                        }
                                    }, DialogManager.QUESTION_DIALOG_TYPE.FIRST_YES);
                        }
                    } else {
                        finish();
                        startActivity(new Intent(this, MainActivity.class));
                    }
                } else {
                    DialogManager.getInstance(LoginActivity.this).noInternetDialog();
                }
                break;
            case R.id.tvForgotPassword:
                if (NetworkManager.isNetworkAvailable()) {
                    // The username field is sent as the email. It is only checked for being
                    // non-empty after trimming, not for email format.
                    if (username.getText().toString().trim().isEmpty()) {
                        Utility.showToast(IntensifyApp.getInstance().getContextLocal().getString(R.string.login_error_invalid_email));
                    } else {
                        ForgotPasswordRequest forgotPasswordRequest = new ForgotPasswordRequest();
                        forgotPasswordRequest.setAndroid_id(StorageManager.getInstance().getFcmToken());
                        forgotPasswordRequest.setEmail(username.getText().toString().trim());
                        loginActivityPresenter.forgotPassword(forgotPasswordRequest);
                    }
                } else {
                    DialogManager.getInstance(LoginActivity.this).noInternetDialog();
                }
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissing the dialog on stop keeps it from outliving the visible screen. onDestroy
        // dismisses it again in case onStop did not.
        hideProgressDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hideProgressDialog();
        if (connectivityReceiver != null) {
            // Pairs with the registerReceiver call in onCreate.
            unregisterReceiver(connectivityReceiver);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result reaches the Facebook callback manager regardless of request code; the SDK
        // acts only on its own request codes.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void googleLogin(String google_id, String google_email, String google_firstname, String google_surname, PostParams.LOGIN_TYPE loginReq) {
        LoginData loginData = new LoginData();
        loginData.setEmail(google_email);
        loginData.setFirstname(google_firstname);
        loginData.setSurname(google_surname);
        loginData.setGoogleLogin(new GoogleLogin(google_id));
        loginData.setAndroid_id(StorageManager.getInstance().getFcmToken());
        loginActivityPresenter.login(loginData, PostParams.LOGIN_TYPE.GP_LOGIN);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == AppData.REQUEST_CODE.ASK_ACCOUNT_PERMISSIONS.value()) {
            // An empty grantResults array, as happens when the request is interrupted, or a denial
            // leaves things as they are. A grant replays the Google button click so sign-in
            // resumes without a second tap.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission Granted
                gpLogin.performClick();
            }
        }
    }

    /**
     * Used by the offline barcode screen's retry. It shows the signing-in progress dialog, then
     * calls ApiController directly rather than going through the presenter.
     */
    public void getAppParameters() {
        AppParamsRequest appParamsRequest = new AppParamsRequest();
        appParamsRequest.setIs_smart("1");
        if (StorageManager.getInstance().getSelectedLocation() != null) {
            appParamsRequest.setLocation_id(StorageManager.getInstance().getSelectedLocation().getLocation_id());
        }
        showProgressDialog(IntensifyApp.getInstance().getContextLocal().getString(R.string.login_signing_in));
        try {
            ApiController.getInstance().getAppParametersApiCall(RequestGenerator.createRequest(
                    appParamsRequest), new OnResponseCallback() {
                @Override
                public void onSuccess(Object object) {
                    // A null result only hides the dialog and the user stays here. A non-null
                    // result is cached, the language lists are rebuilt from it and the code type
                    // is saved for setBarCode. Then MainActivity opens and this activity finishes.
                    if (object != null) {
                        AppParamsCollection appParamsCollection = (AppParamsCollection) object;
                        LocalCacheData.getInstance().setAppParamsCollection(appParamsCollection);
                        LanguageManager.getInstance().updateLanguageList();
                        LanguageManager.getInstance().setLanguageListFromAppData();
                        StorageManager.getInstance().setSpKey(LocalCacheData.getInstance().getAppParamValueByCode(AppData.APP_PARAM_NAMES.APPLICATION_CODE_TYPE.value()), AppData.SP_KEY.CODE_TYPE);
                        // The intent is built with the application context, but it is started from
                        // this activity.
                        Intent main = new Intent(IntensifyApp.getInstance().getApplicationContext(), MainActivity.class);
                        startActivity(main);
                        finish();
                    }
                    hideProgressDialog();
                }

                @Override
                public void onFailure() {
                    // On failure the dialog is hidden and the barcode screen stays, so retry can
                    // be tapped again.
                    hideProgressDialog();
                }
            });
        } catch (Exception ex) {
            // Exceptions thrown while building or sending the request are logged at level 2.
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "getAppParameters ", ex);
        }
    }

    /**
     * An inner, non-static class, so onReceive can call the enclosing activity's getAppParams. It
     * refreshes parameters through the presenter but does not redraw the barcode screen.
     */
    public class ConnectivityReceiver extends BroadcastReceiver {
        public ConnectivityReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // Both conditions are needed: the action must match the registered string and the
            // network must currently be available. Otherwise the broadcast is ignored.
            if ((intent.getAction() != null) && (intent.getAction().equals("com.retrieversoftware.orionnetworkStateListenerInFrag"))
                    && NetworkManager.isNetworkAvailable()) {
                getAppParams();
            }
        }
    }

}
