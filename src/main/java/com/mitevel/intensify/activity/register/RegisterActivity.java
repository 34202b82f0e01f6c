/*
 * register validates the form in a fixed order: mandatory fields, email format, minimum password
 * length, then network. It shows a toast, or the no-internet dialog, for the first check that
 * fails. Valid input becomes a RegisterRequest with trimmed fields, the spinner's gender, the
 * birthday reformatted for the server, the FCM token and the language, and registerUser sends it.
 * A successful reply stores the session, replaces the task with MainActivity and calls
 * connectUserToPOS. Any other reply shows the server's message or a generic error.
 */
package com.mitevel.intensify.activity.register;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.R;
import com.mitevel.intensify.activity.base.RootActivity;
import com.mitevel.intensify.activity.login.LoginActivityPresenter;
import com.mitevel.intensify.activity.main.MainActivity;
import com.mitevel.intensify.constants.AppData;
import com.mitevel.intensify.constants.PostParams;
import com.mitevel.intensify.interfaces.OnResponseCallback;
import com.mitevel.intensify.managers.DialogManager;
import com.mitevel.intensify.managers.LanguageManager;
import com.mitevel.intensify.managers.NetworkManager;
import com.mitevel.intensify.managers.PhoneManager;
import com.mitevel.intensify.managers.ProgressBarManager;
import com.mitevel.intensify.managers.StorageManager;
import com.mitevel.intensify.model.login.LoginResponse;
import com.mitevel.intensify.model.register.RegisterRequest;
import com.mitevel.intensify.server.controllers.ApiController;
import com.mitevel.intensify.server.controllers.RequestGenerator;
import com.mitevel.intensify.utils.DatePickerHelper;
import com.mitevel.intensify.utils.FieldsValidators;
import com.mitevel.intensify.utils.LogUtil;
import com.mitevel.intensify.utils.Utility;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Registration of a new account (registerUser). A registered user is logged in as after a login
 * with email and password and lands on MainActivity.
 */
public class RegisterActivity extends RootActivity {

    public static final String TAG = "RegisterActivity";
    @BindView(R.id.edEmail)
    EditText edEmail;
    @BindView(R.id.edPassword)
    EditText edPassword;
    @BindView(R.id.edName)
    EditText edName;
    @BindView(R.id.edSurname)
    EditText edSurname;
    @BindView(R.id.spnGender)
    Spinner spnGender;
    @BindView(R.id.edBirthday)
    EditText edBirthday;
    @BindView(R.id.edPhoneNumber)
    EditText edPhoneNumber;
    @BindView(R.id.btnRegisterUser)
    TextView btnRegisterUser;
    /**
     * Dismissed by both reply callbacks and by onDestroy.
     */
    private ProgressBarManager mConnectionProgressDialog;
    /**
     * Parses edBirthday with the phone's date format. If the text does not match this format, the
     * birthday is left out of the request.
     */
    private SimpleDateFormat birthdayFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        ButterKnife.bind(this);
        mConnectionProgressDialog = new ProgressBarManager(this);
        // The format DatePickerHelper writes the picked date in.
        birthdayFormat = new SimpleDateFormat(PhoneManager.getPhoneDateFormat(this));
        // Index 0 is the prompt (Utility.getGender gives null for it).
        String[] genderLabels = {IntensifyApp.getInstance().getContextLocal().getString(R.string.select_gender), AppData.GENDER.UNSPECIFIED.toString(), AppData.GENDER.MALE.toString(), AppData.GENDER.FEMALE.toString()};
        spnGender.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, genderLabels));
        // The picker starts from today's date.
        edBirthday.setOnClickListener(view -> new DatePickerHelper(this, new Date(), edBirthday).show(getFragmentManager(), "datePicker"));
        btnRegisterUser.setOnClickListener(view -> register());
    }

    private void register() {
        String email = edEmail.getText().toString().trim();
        // Trimmed as the login screen trims it, so the same password logs in later.
        String password = edPassword.getText().toString().trim();
        // Gender, birthday and phone are optional; only these four fields are checked. Name and
        // surname are trimmed first, so text that is only spaces counts as empty.
        if (email.isEmpty() || password.isEmpty() || edName.getText().toString().trim().isEmpty() || edSurname.getText().toString().trim().isEmpty()) {
            Utility.showToast(IntensifyApp.getInstance().getContextLocal().getString(R.string.all_mandatory));
        } else if (!FieldsValidators.isEmailValid(email)) {
            Utility.showToast(IntensifyApp.getInstance().getContextLocal().getString(R.string.invalid_email));
        } else if (password.length() < AppData.PASSWORD_LENGTH_MIN) {
            Utility.showToast(IntensifyApp.getInstance().getContextLocal().getString(R.string.register_password_short, AppData.PASSWORD_LENGTH_MIN));
        } else if (!NetworkManager.isNetworkAvailable()) {
            DialogManager.getInstance(RegisterActivity.this).noInternetDialog();
        } else {
            RegisterRequest registerRequest = new RegisterRequest();
            registerRequest.setEmail(email);
            registerRequest.setPassword(password);
            registerRequest.setFirstname(edName.getText().toString().trim());
            registerRequest.setSurname(edSurname.getText().toString().trim());
            registerRequest.setGender(Utility.getGender(spnGender));
            // An empty field sends no birthday. A field that fails to parse is logged and is also
            // sent without a birthday, so registration still goes ahead.
            if (!edBirthday.getText().toString().isEmpty()) {
                // Example: with a phone format of dd/MM/yyyy, "05/03/1990" becomes "1990-03-05".
                try {
                    // The server takes birthdays as yyyy-MM-dd.
                    registerRequest.setBirthday(new SimpleDateFormat("yyyy-MM-dd", Utility.getCurrentLocale()).format(birthdayFormat.parse(edBirthday.getText().toString())));
                } catch (Exception e) {
                    LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(Log.WARN, TAG, "register - error while parsing date -> ", e);
                }
            }
            registerRequest.setPhone(edPhoneNumber.getText().toString().trim());
            // The android_id field carries the FCM token.
            registerRequest.setAndroid_id(StorageManager.getInstance().getFcmToken());
            registerRequest.setLanguage_code(LanguageManager.getInstance().getLanguage());
            registerUser(registerRequest, email, password);
        }
    }

    private void registerUser(RegisterRequest registerRequest, final String email, final String password) {
        try {
            mConnectionProgressDialog.displayProgressDialogMessage(IntensifyApp.getInstance().getContextLocal().getString(R.string.please_wait));
            ApiController.getInstance().registerUser(RequestGenerator.createRequest(registerRequest), new OnResponseCallback() {
                @Override
                public void onSuccess(Object object) {
                    LoginResponse loginResponse = (LoginResponse) object;
                    mConnectionProgressDialog.dismissProgressDialog();
                    if (null != loginResponse && loginResponse.getResult() == 1) {
                        // Logged in as after a login with the email and password just chosen.
                        LoginActivityPresenter.storeLoginData(loginResponse.getUser_data(), PostParams.LOGIN_TYPE.INTENSIFY_LOGIN, email, password);
                        // The NEW_TASK and CLEAR_TASK flags also remove LoginActivity and any
                        // other screen under this one, so back from MainActivity leaves the app.
                        finish();
                        Intent clear = new Intent(RegisterActivity.this, MainActivity.class);
                        clear.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(clear);
                        // Runs after storeLoginData, so connectUserToPOS finds the credentials
                        // just stored.
                        connectUserToPOS(false);
                    } else if (loginResponse != null && loginResponse.getMsg() != null && !loginResponse.getMsg().isEmpty()) {
                        Utility.showToast(loginResponse.getMsg());
                    } else {
                        Utility.showToast(IntensifyApp.getInstance().getContextLocal().getString(R.string.unexpected_error));
                    }
                }

                @Override
                public void onFailure() {
                    mConnectionProgressDialog.dismissProgressDialog();
                    Utility.showToast(IntensifyApp.getInstance().getContextLocal().getString(R.string.unexpected_error));
                }
            });
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "registerUser ", e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed here as well, in case the activity is destroyed while a request is still
        // pending.
        mConnectionProgressDialog.dismissProgressDialog();
    }
}
