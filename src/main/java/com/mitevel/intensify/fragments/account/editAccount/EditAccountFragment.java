/*
 * Shows the signed-in user's profile for editing (name, surname, phone, birthday, gender,
 * language), the notification switches and a logout button. The fragment acts as the presenter's
 * View: onCreateView builds the presenter, asks it to load settings and set up the layout, and the
 * presenter answers through the success, failure and progress methods below. Birthdays are shown
 * in the phone's date pattern but sent to and read from the server as yyyy-MM-dd. A successful
 * save stores the returned user, broadcasts a points refresh and, when the language code changed,
 * reloads app parameters and recreates the activity.
 */
package com.mitevel.intensify.fragments.account.editAccount;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.estimote.coresdk.common.requirements.SystemRequirementsChecker;
import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.R;
import com.mitevel.intensify.activity.main.MainActivity;
import com.mitevel.intensify.activity.splash.SplashActivity;
import com.mitevel.intensify.beacons.BeaconsManager;
import com.mitevel.intensify.cache.LocalCacheData;
import com.mitevel.intensify.constants.AppData;
import com.mitevel.intensify.constants.PostParams;
import com.mitevel.intensify.fragments.base.RootFragment;
import com.mitevel.intensify.fragments.handler.FragmentSetter;
import com.mitevel.intensify.interfaces.OnClickMenuButtonCallback;
import com.mitevel.intensify.interfaces.OnResponseCallback;
import com.mitevel.intensify.managers.ActionBarManager;
import com.mitevel.intensify.managers.DialogManager;
import com.mitevel.intensify.managers.LanguageManager;
import com.mitevel.intensify.managers.PhoneManager;
import com.mitevel.intensify.managers.ProgressBarManager;
import com.mitevel.intensify.managers.StorageManager;
import com.mitevel.intensify.model.appParameters.AppParamsCollection;
import com.mitevel.intensify.model.appParameters.AppParamsRequest;
import com.mitevel.intensify.model.login.LoginResponse;
import com.mitevel.intensify.model.login.User;
import com.mitevel.intensify.model.register.RegisterRequest;
import com.mitevel.intensify.model.settings.Notification;
import com.mitevel.intensify.model.settings.SettingsResponse;
import com.mitevel.intensify.server.controllers.ApiController;
import com.mitevel.intensify.server.controllers.RequestGenerator;
import com.mitevel.intensify.utils.DatePickerHelper;
import com.mitevel.intensify.utils.LogUtil;
import com.mitevel.intensify.utils.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

/**
 * Implements the presenter's View contract, so every public override here is a callback the
 * presenter can invoke after its requests finish.
 */
public class EditAccountFragment extends RootFragment implements EditAccountFragmentPresenter.View {

    private Unbinder unbinder;
    private EditAccountFragmentPresenter editAccountFragmentPresenter;
    /**
     * birthdayFormat is the phone's display pattern and serverDateFormat the server's yyyy-MM-dd
     * pattern; both are built in onCreateView and used by updateViews, the date picker click and
     * the save click to convert in each direction.
     */
    private SimpleDateFormat birthdayFormat, serverDateFormat;
    private LayoutInflater inflater;
    /**
     * Kept from onAttach because the beacon switch listener and logoutSuccess need an activity
     * reference.
     */
    private Activity activity;
    /**
     * Only created in setLayoutData, so a message passed to showProgressDialog before then shows
     * nothing.
     */
    private ProgressBarManager mConnectionProgressDialog;
    public static final String TAG = "EditAccountFragment";
    private OnClickMenuButtonCallback onClickMenuButtonCallback;

    @BindView(R.id.edName)
    EditText edName;

    @BindView(R.id.edSurname)
    EditText edSurname;

    @BindView(R.id.edPhoneNumber)
    EditText edPhoneNumber;

    @BindView(R.id.viewEmail)
    TextView viewEmail;

    @BindView(R.id.edBirthday)
    EditText edBirthday;

    @BindView(R.id.logout_tv)
    TextView logout_tv;

    @BindView(R.id.spnGender)
    Spinner spnGender;

    @BindView(R.id.spnLanguage)
    Spinner spnLanguage;

    @BindView(R.id.btnSaveDetails)
    TextView btnSaveDetails;

    @BindView(R.id.llCheckBoxes)
    LinearLayout llCheckBoxes;

    @BindView(R.id.loader_bar)
    ProgressBar loader_bar;

    @BindView(R.id.changePass)
    LinearLayout changePass;

    @BindView(R.id.changePassTxt)
    TextView changePassTxt;

    @BindView(R.id.languageLayout)
    LinearLayout languageLayout;

    @BindView(R.id.notificationsContainer)
    LinearLayout notificationsContainer;

    @BindView(R.id.notificationsTitleLayout)
    LinearLayout notificationsTitleLayout;
    /**
     * Filled by createNotificationsView, one slot per notification plus one for the beacon switch
     * when beacons are enabled; index i matches list position i.
     */
    private Switch[] checkBoxes;
    /**
     * Set by saveProfileDetailsSuccess before the stored user is overwritten, so it reflects old
     * versus returned language.
     */
    boolean isLanguageChanged = false;


    /**
     * Creates the fragment with an empty argument bundle; nothing is read from it here.
     */
    public static EditAccountFragment newInstance() {
        EditAccountFragment fragment = new EditAccountFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * If the activity does not implement OnClickMenuButtonCallback the cast throws, the exception
     * is logged and the callback stays null; the activity field is assigned first, so it is still
     * kept.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.activity = activity;
            onClickMenuButtonCallback = (OnClickMenuButtonCallback) activity;
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "onAttach ", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_profile_edit, container, false);
        unbinder = ButterKnife.bind(this, view);
        editAccountFragmentPresenter = new EditAccountFragmentPresenter(this);
        // One client type uses the phone's short date pattern and every other uses the full
        // pattern; the server pattern is fixed and uses the app's current locale.
        if (Utility.isSNPClient()) {
            birthdayFormat = new SimpleDateFormat(PhoneManager.getPhoneDateShortFormat(getActivity()));
        } else {
            birthdayFormat = new SimpleDateFormat(PhoneManager.getPhoneDateFormat(getActivity()));
        }
        serverDateFormat = new SimpleDateFormat("yyyy-MM-dd", Utility.getCurrentLocale());
        // The first call only loads settings: needToSave is false, with no message type and -1 as
        // the value, unlike the switch listener, which passes true, a type id and 1 or 0.
        editAccountFragmentPresenter.loadAndSaveSettings(false, null, -1);
        editAccountFragmentPresenter.setLayout();
        // Runs after the presenter has set the layout, filling the fields from the stored user.
        updateViews();
        setHasOptionsMenu(true);

        if (onClickMenuButtonCallback != null) {
            onClickMenuButtonCallback.setMenuButton(MainActivity.BOTTOM_MENU.ACCOUNT);
        }
        // Listens for the same action that saveProfileDetailsSuccess broadcasts after a successful
        // save.
        refreshPointsReceiver = new RefreshPointsReceiver();
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.retrieversoftware.orionrefreshPointsListenerInFrag");
        getActivity().registerReceiver(refreshPointsReceiver, intentFilter);

        return view;
    }

    @Override
    protected void manageToolbarMenu(Menu menu) {
        if (menu != null) {
            MenuItem searchMenuItem = menu.findItem(R.id.search_menu);
            MenuItem locationMenuItem = menu.findItem(R.id.location_menu);
            searchMenuItem.setVisible(false);
            locationMenuItem.setVisible(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A purchase-history value other than "1" hides the home button; a missing value or "1"
        // shows it.
        String purchaseHistory = LocalCacheData.getInstance().getAppParamValueByCode(AppData.APP_PARAM_NAMES.PURCHASE_HISTORY.value());
        if (purchaseHistory != null && !purchaseHistory.equals("1")) {
            ActionBarManager.getInstance(getActivity()).hideHome();
        } else
            ActionBarManager.getInstance(getActivity()).setHome();

        if (StorageManager.getInstance().isLoggedIn()) {//is logged in so show username
            if (getActivity() != null)
                ((MainActivity) getActivity()).setTitleToolbar(StorageManager.getInstance().getUserData().getFullName(), false);
        } else {//not logged in so show location name
            if (getActivity() != null)
                ((MainActivity) getActivity()).setTitleToolbar(StorageManager.getInstance().getSelectedLocation() != null ? StorageManager.getInstance().getSelectedLocation().getLocation_name() : getString(R.string.app_name), false);
        }
        ((MainActivity) getActivity()).setToolbarColor(false, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
        AppParamsRequest appParamsRequest = new AppParamsRequest();
        appParamsRequest.setIs_smart("1");
        if (StorageManager.getInstance().getSelectedLocation() != null)
            appParamsRequest.setLocation_id(StorageManager.getInstance().getSelectedLocation().getLocation_id());
        editAccountFragmentPresenter.getAppParams(appParamsRequest);
    }

    /**
     * Lays the notification switches out two per row. With 3 notifications and no beacons, 3/2+1 =
     * 2 rows are made; items 0 and 1 go to row 0, item 2 to row 1 with an empty filler beside it.
     * Any exception is logged and the rest of the build stops.
     */
    private void createNotificationsView(SettingsResponse settings) {
        try {
            if (settings.getSettingsData().getNotificationList() != null && !settings.getSettingsData().getNotificationList().isEmpty()) {
                inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Clears earlier rows so reloading settings does not stack duplicate switches.
                llCheckBoxes.removeAllViews();
                LinearLayout[] linearLayouts;
                if (IntensifyApp.getInstance().getApplicationContext().getString(R.string.beacons_enabled).equalsIgnoreCase("true")) {
                    // The beacon item is appended to the list only after these arrays are sized,
                    // so room for it is reserved here with one extra switch slot and one extra
                    // row.
                    checkBoxes = new Switch[(settings.getSettingsData().getNotificationList().size() + 1)];
                    linearLayouts = new LinearLayout[(settings.getSettingsData().getNotificationList().size() / 2 + 1) + 1];
                } else {
                    checkBoxes = new Switch[settings.getSettingsData().getNotificationList().size()];
                    linearLayouts = new LinearLayout[(settings.getSettingsData().getNotificationList().size() / 2 + 1)];
                }
                //initialize all linearLayouts
                for (int i = 0; i < linearLayouts.length; i++) {
                    linearLayouts[i] = (LinearLayout) inflater.inflate(R.layout.inc_settings_checkbox_row, null);
                    llCheckBoxes.addView(linearLayouts[i]);
                }

                if (IntensifyApp.getInstance().getApplicationContext().getString(R.string.beacons_enabled).equalsIgnoreCase("true")) {
                    Notification notificationBeacon = new Notification();
                    notificationBeacon.setMsg_description(IntensifyApp.getInstance().getApplicationContext().getString(R.string.beacons));
                    notificationBeacon.setIs_active(StorageManager.getInstance().getBeaconSettings() ? "1" : "0");
                    // Adds the beacon entry to the response's own list, with its state from the
                    // stored beacon setting and no message type id, so the loop below treats it
                    // like any other switch.
                    settings.getSettingsData().getNotificationList().add(notificationBeacon);
                }

                for (int i = 0; i < settings.getSettingsData().getNotificationList().size(); i++) {
                    final Notification notification = settings.getSettingsData().getNotificationList().get(i);
                    // Integer division pairs items: i = 0,1 go to row 0, i = 2,3 to row 1, and so
                    // on.
                    int row = i / 2;

                    //inflate new check box and add to linearLayout; the filler view shares the same params
                    final Switch checkBox = (Switch) inflater.inflate(R.layout.inc_settings_switch, null);
                    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    rowParams.setMargins(0, 0, 10, 20);
                    linearLayouts[row].addView(checkBox, rowParams);
                    // When the item count is odd, the last switch sits alone, so an empty TextView
                    // is added to give that row a second child.
                    if (settings.getSettingsData().getNotificationList().size() % 2 != 0 && i == settings.getSettingsData().getNotificationList().size() - 1) {
                        TextView textView = new TextView(getActivity());
                        textView.setText("");
                        linearLayouts[row].addView(textView, rowParams);
                    }
                    checkBox.setText(notification.getMsg_description());

                    // After addView the switch holds the same rowParams object that the filler
                    // got, so setting width 0 and weight 1 here gives both children an equal half
                    // of the row.
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) checkBox.getLayoutParams();
                    params.width = 0;
                    params.weight = 1;
                    checkBox.setLayoutParams(params);

                    //set checked checkbox by is_active value
                    boolean isChecked = Integer.valueOf(notification.getIs_active()) == 1;
                    checkBox.setChecked(isChecked);
                    checkBox.setTextColor(isChecked ? getResources().getColor(R.color.default_text) : getResources().getColor(R.color.light_grey));
                    checkBoxes[i] = checkBox;

                    //set checked listener to save on change
                    checkBox.setOnCheckedChangeListener((button, checked) -> {
                        button.setTextColor(checked ? getResources().getColor(R.color.default_text) : getResources().getColor(R.color.light_grey));
                        // The beacon switch is recognised only by its label matching the beacons
                        // string; it is stored locally instead of being sent to the server.
                        if (checkBox.getText().toString().equalsIgnoreCase(IntensifyApp.getInstance().getApplicationContext().getString(R.string.beacons))) {
                            StorageManager.getInstance().saveBeaconSettings(checked);
                            if (checked) {
                                // Turning beacons on first runs the beacon SDK's requirement
                                // checks with its default dialogs, then starts the beacon services
                                // with the attached activity.
                                SystemRequirementsChecker.checkWithDefaultDialogs(activity);
                                BeaconsManager.getInstance().startEstimoteBeaconsServices(activity);
                            } else {
                                BeaconsManager.getInstance().stopEstimoteBeaconsServices();
                            }
                        } else {
                            // Other switches save straight away, sending their message type id and
                            // 1 for on or 0 for off.
                            editAccountFragmentPresenter.loadAndSaveSettings(true, notification.getMsg_type_id(), checked ? 1 : 0);
                        }
                    });
                }
            }

            // The notification section is shown only when the NOTIFICATIONS app parameter is
            // exactly "1"; this runs even when the list is empty.
            String notifications = LocalCacheData.getInstance().getAppParamValueByCode(AppData.APP_PARAM_NAMES.NOTIFICATIONS.value());
            if (notifications != null && notifications.equals("1")) {
                notificationsTitleLayout.setVisibility(View.VISIBLE);
                notificationsContainer.setVisibility(View.VISIBLE);
            } else {
                notificationsTitleLayout.setVisibility(View.GONE);
                notificationsContainer.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "createNotificationsView ", e);
        }
    }

    /**
     * Fills the form from the stored user. A birthday of "1990-05-17" with a phone pattern of
     * dd/MM/yyyy would display as "17/05/1990"; a missing or unparsable birthday is logged and the
     * field is left unchanged.
     */
    private void updateViews() {
        User user = StorageManager.getInstance().getUserData();

        if (user != null) {
            viewEmail.setText(user.getEmail());
            edName.setText(user.getFirstName());
            edSurname.setText(user.getSurname());
            try {
                edBirthday.setText(birthdayFormat.format(Objects.requireNonNull(serverDateFormat.parse(user.getBirthday()))));
            } catch (Exception e) {
                LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(1, TAG, "updateViews - error while parsing date -> ", e);
            }
            edPhoneNumber.setText(user.getPhone());
        }

        // The change-password row appears only for the app's own login type, not for other sign-in
        // types.
        if (StorageManager.getInstance().getSpKey(AppData.SP_KEY.LOGIN_TYPE).equalsIgnoreCase(PostParams.LOGIN_TYPE.INTENSIFY_LOGIN.toString())) {
            changePass.setVisibility(View.VISIBLE);
        } else {
            changePass.setVisibility(View.GONE);
        }
        changePassTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSetter.getInstance(getActivity()).setChangePasswordFragment();
            }
        });
    }

    @Override
    public void saveProfileDetailsSuccess(LoginResponse loginResponse) {

        // Compares the stored language code with the returned one before storeUserData overwrites
        // it; the comparison ignores case.
        isLanguageChanged = !StorageManager.getInstance().getUserData().getLanguage_code().equalsIgnoreCase(loginResponse.getUser_data().getLanguage_code());

        StorageManager.getInstance().storeUserData(loginResponse.getUser_data());

        String langCode = StorageManager.getInstance().getUserData().getLanguage_code();
        LanguageManager.getInstance().saveLanguage(langCode);

        // Uses the same action the fragment registered for in onCreateView, so its own receiver
        // gets this refresh too.
        Intent intent = new Intent().setAction("com.retrieversoftware.orionrefreshPointsListenerInFrag");
        IntensifyApp.getInstance().sendBroadcast(intent);//Broadcast to refresh points

        Utility.showToast(loginResponse.getMsg());

        // Only a changed language triggers the app parameter reload, which ends by recreating the
        // activity.
        if (isLanguageChanged) {
            AppParamsRequest appParamsRequest = new AppParamsRequest();
            appParamsRequest.setIs_smart("1");
            if (StorageManager.getInstance().getSelectedLocation() != null)
                appParamsRequest.setLocation_id(StorageManager.getInstance().getSelectedLocation().getLocation_id());
            getAppParameters(appParamsRequest);
        }
    }

    @Override
    public void saveProfileDetailsFailure(String error) {
        // A null or empty error shows nothing; the exact message "Error getting user details."
        // also logs the user out locally, as in the other two failure callbacks.
        if (error != null && !error.isEmpty()) {
            Utility.showToast(error);
            if (error.equalsIgnoreCase("Error getting user details.")) {
                logoutLocally();
            }
        }
    }

    @Override
    public void loadAndSaveSettingsSuccess(SettingsResponse settings, boolean needToSave) {
        createNotificationsView(settings);
    }

    @Override
    public void loadAndSaveSettingsFailure(String error) {
        if (error != null && !error.isEmpty()) {
            Utility.showToast(error);
            if (error.equalsIgnoreCase("Error getting user details.")) {
                logoutLocally();
            }
        }
    }

    /**
     * Clears stored data, the fragment stack and the action bar, signs out of Google sign-in when
     * a client exists, then starts the splash screen in a new task that replaces the old one and
     * finishes this activity.
     */
    @Override
    public void logoutSuccess() {
        StorageManager.getInstance().clearAll();
        FragmentSetter.clearStack();
        ActionBarManager.clear();
        if (IntensifyApp.getInstance().getmGoogleSignInClient() != null)
            IntensifyApp.getInstance().getmGoogleSignInClient().signOut();
        Intent intent = new Intent(activity, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        getActivity().finish();
    }

    @Override
    public void logoutFailure(String error) {
        if (error != null && !error.isEmpty()) {
            Utility.showToast(error);
            if (error.equalsIgnoreCase("Error getting user details.")) {
                logoutLocally();
            }
        }
    }

    @Override
    protected void onNetworkStateChanged(boolean isConnected) {
    }

    /**
     * Wires the gender and language spinners, the birthday picker, save and logout; the progress
     * manager is created here before any dialog can use it.
     */
    @Override
    public void setLayoutData() {

        mConnectionProgressDialog = new ProgressBarManager(getActivity());

        setLanguageSpinner();

        // Labels and values are aligned by index: index 0 is the "select gender" prompt with an
        // empty value. A stored gender equal to MALE.value() selects index 2.
        final String[] genderLabels = {IntensifyApp.getInstance().getContextLocal().getResources().getString(R.string.select_gender), AppData.GENDER.UNSPECIFIED.toString(), AppData.GENDER.MALE.toString(), AppData.GENDER.FEMALE.toString()};
        final String[] genderValues = {"", AppData.GENDER.UNSPECIFIED.value(), AppData.GENDER.MALE.value(), AppData.GENDER.FEMALE.value()};

        ArrayAdapter<String> adapterGender = new ArrayAdapter<>(IntensifyApp.getInstance().getApplicationContext(), R.layout.spinner_item, genderLabels);
        spnGender.setAdapter(adapterGender);
        if (StorageManager.getInstance().getUserData().getGender() != null && !StorageManager.getInstance().getUserData().getGender().trim().isEmpty()) {
            spnGender.setSelection(Arrays.asList(genderValues).indexOf(StorageManager.getInstance().getUserData().getGender().trim()));
        } else {
            spnGender.setSelection(0);
        }

        // Opens the picker on the date currently in the field; if the field is empty or
        // unparsable, today's date is used instead.
        edBirthday.setOnClickListener(v -> {
            Date myDate = new Date();
            try {
                myDate = birthdayFormat.parse(edBirthday.getText().toString().trim());
            } catch (ParseException e) {
                LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(1, TAG, "setLayoutData - error while parsing date -> ", e);
            }
            DatePickerHelper datePickerHelper = new DatePickerHelper(getActivity(), myDate, edBirthday);
            datePickerHelper.show(getActivity().getFragmentManager(), "datePicker");
        });

        // A long press clears the birthday; returning true consumes the event so the picker does
        // not also open.
        edBirthday.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                edBirthday.setText(null);
                return true;
            }
        });

        btnSaveDetails.setOnClickListener(view -> {
            // Checks run in order, so only the first failing rule is shown; the 100-character
            // limits are checked on the untrimmed text, while the trimmed text is sent.
            if (edName.getText() == null || edName.getText().toString().isEmpty()) {
                Utility.showToast(IntensifyApp.getInstance().getContextLocal().getString(R.string.first_name_required));
            } else if (edName.getText().toString().length() > 100) {
                Utility.showToast(IntensifyApp.getInstance().getContextLocal().getString(R.string.name_max_chars));
            } else if (edSurname.getText() == null || edSurname.getText().toString().isEmpty()) {
                Utility.showToast(IntensifyApp.getInstance().getContextLocal().getString(R.string.last_name_required));
            } else if (edSurname.getText().toString().length() > 100) {
                Utility.showToast(IntensifyApp.getInstance().getContextLocal().getString(R.string.surname_max_chars));
            } else {
                RegisterRequest registerRequest = new RegisterRequest();
                registerRequest.setApp_user_id(String.valueOf(StorageManager.getInstance().getUserData().getApp_user_id()));
                registerRequest.setFirstname(edName.getText().toString().trim());
                registerRequest.setSurname(edSurname.getText().toString().trim());
                registerRequest.setGender(Utility.getGender(spnGender));

                // If the birthday field cannot be parsed, the request is sent without a birthday
                // and the error is logged.
                try {
                    Date date = birthdayFormat.parse(edBirthday.getText().toString().trim());
                    registerRequest.setBirthday(serverDateFormat.format(date));
                } catch (Exception e) {
                    LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(1, TAG, "setLayoutData - error while parsing date -> ", e);
                }

                registerRequest.setPhone(edPhoneNumber.getText().toString().trim());
                registerRequest.setAndroid_id(StorageManager.getInstance().getFcmToken());
                // Maps the spinner's displayed language name back to its code for the server.
                registerRequest.setLanguage_code(LanguageManager.getInstance().getLangCodeByName(spnLanguage.getSelectedItem().toString().trim()));
                editAccountFragmentPresenter.saveProfileDetails(registerRequest);
            }
        });

        // Logout runs only after the user confirms in the dialog; cancelling does nothing.
        logout_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogManager.getInstance(getActivity()).logoutDialog(new DialogManager.baseButtonsCallback() {
                    @Override
                    public void positiveClick() {
                        editAccountFragmentPresenter.logout();
                    }

                    @Override
                    public void negativeClick() {
                    }
                });
            }
        });

    }


    /**
     * Selects the current language by its display name; the language row is visible only when more
     * than one language is available.
     */
    private void setLanguageSpinner() {
        final ArrayAdapter<String> adapterLanguage = new ArrayAdapter<>(IntensifyApp.getInstance().getApplicationContext(), R.layout.spinner_item, LanguageManager.getInstance().getLanguagesList());
        spnLanguage.setAdapter(adapterLanguage);
        int spinPos = adapterLanguage.getPosition(LanguageManager.getInstance().getLangNameByCode(LanguageManager.getInstance().getLanguage()));//default language
        spnLanguage.setSelection(spinPos);

        if (LanguageManager.getInstance().getLanguagesList() != null && !LanguageManager.getInstance().getLanguagesList().isEmpty() && LanguageManager.getInstance().getLanguagesList().size() > 1) {
            languageLayout.setVisibility(View.VISIBLE);
        } else {
            languageLayout.setVisibility(View.GONE);
        }
    }

    /**
     * An empty or null message shows the inline loader; a non-empty one shows the progress dialog
     * instead.
     */
    @Override
    public void showProgressDialog(String msg) {
        if (msg == null || msg.isEmpty()) {
            loader_bar.setVisibility(View.VISIBLE);
        } else {
            if (mConnectionProgressDialog != null) {
                mConnectionProgressDialog.displayProgressDialogMessage(msg);
            }
        }
    }

    /**
     * Hides both indicators, since either may be showing; the null checks cover calls made before
     * setup or after the views are unbound.
     */
    @Override
    public void hideProgressDialog() {
        if (loader_bar != null) loader_bar.setVisibility(View.GONE);
        if (mConnectionProgressDialog != null) {
            mConnectionProgressDialog.dismissProgressDialog();
        }
    }

    /**
     * Fetches app parameters after a language change. On a usable result it caches them, rebuilds
     * the language lists, stores the code type and marks the language as changed, then recreates
     * the activity so the new language applies; any exception while starting the call is logged.
     */
    private void getAppParameters(AppParamsRequest request) {
        try {
            ApiController.getInstance().getAppParametersApiCall(RequestGenerator.createRequest(request), new OnResponseCallback() {
                @Override
                public void onSuccess(Object result) {
                    // A null result, a failure, or an answer after the user left the screen leaves
                    // the activity as it is; the new language code has already been saved by then.
                    if (result != null && !isLeft()) {
                        AppParamsCollection appParamsCollection = (AppParamsCollection) result;
                        LocalCacheData.getInstance().setAppParamsCollection(appParamsCollection);

                        LanguageManager.getInstance().updateLanguageList();
                        LanguageManager.getInstance().setLanguageListFromAppData();

                        StorageManager.getInstance().setSpKey(LocalCacheData.getInstance().getAppParamValueByCode(AppData.APP_PARAM_NAMES.APPLICATION_CODE_TYPE.value()), AppData.SP_KEY.CODE_TYPE);
                        LocalCacheData.getInstance().setLanguageChanged(true);

                        // The fragment stack and action bar state are cleared before recreate so
                        // the rebuilt activity does not restore screens from the old language.
                        FragmentSetter.clearStack();
                        ActionBarManager.clear();
                        getActivity().recreate();
                    }
                }

                // A failed call changes nothing here; the saved language takes effect the next
                // time the activity is built.
                @Override
                public void onFailure() {
                }
            });
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "getAppParameters ", e);
        }
    }
}
