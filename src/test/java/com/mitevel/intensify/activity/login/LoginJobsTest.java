/*
 * Robolectric tests that drive the login, registration, forgotten-password, guest-skip, offline
 * and social-login flows from the app's first screen, against the server kept by AppTestBase. Each
 * test starts the app, types into fields and taps views, then waits for the resulting toast,
 * dialog or started activity and checks what StorageManager kept. Every toast check follows one
 * order: expectToast before the action, then waitFor until lastToast matches. Some tests restart
 * the server with an edited seed, or switch the shadow network off, to reach their case. Small
 * private helpers read strings, fill fields, swap the active network and read the push token the
 * server stored, by reflection.
 */
package com.mitevel.intensify.activity.login;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mitevel.intensify.AppTestBase;
import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.R;
import com.mitevel.intensify.activity.main.MainActivity;
import com.mitevel.intensify.activity.register.RegisterActivity;
import com.mitevel.intensify.constants.AppData;
import com.mitevel.intensify.constants.PostParams;
import com.mitevel.intensify.managers.StorageManager;
import com.mitevel.intensify.model.login.LoginResponse;
import com.mitevel.intensify.model.login.User;
import com.mitevel.intensify.notification.PushMessagingService;
import com.mitevel.intensify.server.controllers.ApiController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs from the app's start: log in, wrong password, register, forgotten password, skip
 * as a guest, the offline barcode, and the Facebook and Google buttons.
 */
public class LoginJobsTest extends AppTestBase {

    @Test
    public void aUserLogsInWithUsernameAndPassword() {
        logIn();
        // After a login the username typed is the one kept in shared preferences.
        assertEquals(USER, StorageManager.getInstance().getSpKey(AppData.SP_KEY.USERNAME));
        // The stored session is the server's: its profile call answers as demo, and the next start opens home.
        LoginResponse profile = call(ApiController.getInstance()::getUserProfile, null);
        assertEquals("demo@intensify.test", profile.getUser_data().getEmail());
        // With a session stored, startApp lands on MainActivity directly instead of the login
        // screen.
        assertEquals(MainActivity.class, startApp().getClass());
    }

    /** The token FCM hands the app's messaging service (the test plays the FCM host) is sent as android_id at the next login. */
    @Test
    public void thePushTokenGoesToTheServerWithTheNextLogin() throws Exception {
        // setupService creates the messaging service and runs its onCreate. The new token is
        // handed in before the login so that the login can carry it.
        Robolectric.setupService(PushMessagingService.class).onNewToken("fcm-token-1");
        logIn();
        // The token is read from the server's own state, because no API call returns it.
        assertEquals("fcm-token-1", serverPushToken());
    }

    @Test
    public void anEmptyFieldOrAWrongPasswordIsRefusedOnTheLoginScreen() {
        // With no session, startApp returns the login screen.
        Activity login = startApp();
        type(login, R.id.edEmail, USER);
        // Only the email is filled, so the empty password gives login_empty and the server is not
        // reached.
        tapForToast(login.findViewById(R.id.btnIntensifyLogin), string(R.string.login_empty));

        // The keyboard's Done key logs in as the button does.
        TextView password = type(login, R.id.edPassword, "wrong-pass");
        // expectToast has to come before the action that raises the toast, as in tapForToast.
        expectToast();
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The refusal text comes from the server and shows as a toast; waitFor polls until it
        // matches.
        waitFor("the server's refusal", () -> "Invalid password.".equals(lastToast()));
        // No activity was started and no session was stored.
        assertNull(shadowOf(IntensifyApp.getInstance()).getNextStartedActivity());
        assertFalse(StorageManager.getInstance().isLoggedIn());
    }

    @Test
    public void aNewUserRegistersAndLogsInWithTheNewAccount() {
        Activity login = startApp();
        login.findViewById(R.id.btnRegister).performClick();
        // next gives the activity the tap started, here the registration screen.
        RegisterActivity register = next(login);
        fillRegistration(register, "ann.lee@example.test", "secret12");
        // Tapping the birthday field opens a DatePickerDialog; idle lets it show before
        // getLatestDialog reads it.
        register.findViewById(R.id.edBirthday).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so (1995, 2, 14) is 14 March 1995, which is stored as
        // "1995-03-14".
        picker.updateDate(1995, 2, 14);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle after OK lets the chosen date reach the field before the form is sent.
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) register.findViewById(R.id.spnGender)).setSelection(3);
        type(register, R.id.edPhoneNumber, "+1 555 0199");
        register.findViewById(R.id.btnRegisterUser).performClick();
        MainActivity main = next(register);
        User user = StorageManager.getInstance().getUserData();
        // Four stored fields joined into one string are compared at once, so a failure shows all
        // of them together.
        assertEquals("ann.lee@example.test 1995-03-14 female +1 555 0199",
                user.getEmail() + " " + user.getBirthday() + " " + user.getGender() + " " + user.getPhone());

        // Logged out, the user logs in again with the new email and password.
        IntensifyApp.getInstance().sendBroadcast(new Intent("broadcastLogoutUserReceiver"));
        // Two screens follow the logout; the second one must be the login screen.
        Activity again = next(next(main));
        assertEquals(LoginActivity.class, again.getClass());
        assertFalse(StorageManager.getInstance().isLoggedIn());
        type(again, R.id.edEmail, "ann.lee@example.test");
        type(again, R.id.edPassword, "secret12");
        again.findViewById(R.id.btnIntensifyLogin).performClick();
        assertEquals(MainActivity.class, next(again).getClass());
        // "Ann" is the first name that fillRegistration typed, so it proves the login used the new
        // account.
        assertEquals("Ann", StorageManager.getInstance().getUserData().getFirstName());
    }

    @Test
    public void registrationRefusesMissingFieldsABadEmailAShortPasswordAndATakenEmail() {
        Activity login = startApp();
        login.findViewById(R.id.btnRegister).performClick();
        RegisterActivity register = next(login);
        // The same send button is tapped for each attempt, while the fields are overwritten in
        // between.
        View send = register.findViewById(R.id.btnRegisterUser);
        type(register, R.id.edEmail, "ann.lee@example.test");
        // Only the email is filled: all_mandatory is shown first.
        tapForToast(send, string(R.string.all_mandatory));

        // From here on every field is filled and each attempt has exactly one fault: the email,
        // then the password length, then an email the seed already holds.
        fillRegistration(register, "ann.lee@", "secret12");
        tapForToast(send, string(R.string.invalid_email));
        fillRegistration(register, "ann.lee@example.test", "abc");
        // register_password_short is formatted with 6, so the three-letter "abc" is refused.
        tapForToast(send, register.getString(R.string.register_password_short, 6));
        fillRegistration(register, "demo@intensify.test", "secret12");
        // A valid form with the seed's demo email is refused by the server, with the server's own
        // text.
        tapForToast(send, "This email is already registered.");
        // None of the four refusals started a screen or stored a session.
        assertNull(shadowOf(IntensifyApp.getInstance()).getNextStartedActivity());
        assertFalse(StorageManager.getInstance().isLoggedIn());
    }

    @Test
    public void aForgottenPasswordIsSentForAKnownEmailAndRefusedForAnUnknownOrEmptyOne() {
        Activity login = startApp();
        View forgot = login.findViewById(R.id.tvForgotPassword);
        // With the email field empty the app answers login_error_invalid_email.
        tapForToast(forgot, string(R.string.login_error_invalid_email));
        type(login, R.id.edEmail, "sam@intensify.test");
        // A known email gets the server's message naming the address.
        tapForToast(forgot, "We sent the steps to reset your password to sam@intensify.test.");
        type(login, R.id.edEmail, "nobody@example.test");
        tapForToast(forgot, "No account with this email.");
    }

    @Test
    public void aGuestSkipsAfterTheSkipTextAndTheTickStopsTheQuestion() {
        Activity login = startApp();
        // Cancel keeps the guest on the login screen.
        login.findViewById(R.id.btnSkip).performClick();
        Dialog question = ShadowDialog.getLatestDialog();
        // The question's text is the server's skip text.
        assertEquals("As a guest you can browse and book, but you collect no points. Skip anyway?",
                ((TextView) question.findViewById(R.id.dialogText)).getText().toString());
        // The second button cancels: no activity is started.
        question.findViewById(R.id.dialogSecondBtn).performClick();
        assertNull(shadowOf(IntensifyApp.getInstance()).getNextStartedActivity());

        // Skip anyway, with "don't show again" ticked, opens the home screen as a guest.
        login.findViewById(R.id.btnSkip).performClick();
        question = ShadowDialog.getLatestDialog();
        ((CheckBox) question.findViewById(R.id.dialogCheckbox)).setChecked(true);
        question.findViewById(R.id.dialogFirstBtn).performClick();
        assertEquals(MainActivity.class, next(login).getClass());
        // Skipping opens home without a session.
        assertFalse(StorageManager.getInstance().isLoggedIn());

        // Next time Skip goes on without the question.
        Activity second = startApp();
        second.findViewById(R.id.btnSkip).performClick();
        assertEquals(MainActivity.class, next(second).getClass());
        // The latest dialog is still the earlier one, so this skip showed no question.
        assertEquals(question, ShadowDialog.getLatestDialog());
    }

    @Test
    public void withoutTheTickTheQuestionComesBackAndWithoutASkipTextThereIsNone() throws Exception {
        Activity login = startApp();
        login.findViewById(R.id.btnSkip).performClick();
        // The first button without the tick lets the guest in but does not store the choice.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogFirstBtn).performClick();
        next(login);
        Activity second = startApp();
        second.findViewById(R.id.btnSkip).performClick();
        // On the next start the question shows again.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // A cinema whose server sends no skip text lets the guest in at once.
        restartServer(seed -> seed.getAsJsonObject("texts").getAsJsonObject("0").remove("skip_text"));
        Activity third = startApp();
        third.findViewById(R.id.btnSkip).performClick();
        assertEquals(MainActivity.class, next(third).getClass());
    }

    @Test
    public void offlineALoggedInUserSeesTheStoredBarcodeAndRetriesOnceOnline() {
        logIn();
        // The barcode is read from the stored user while still online, to compare with what the
        // offline screen shows.
        String barcode = StorageManager.getInstance().getUserData().getBarcode();
        // setNetwork(null) makes the device offline and returns the online network, which is kept
        // to restore it later.
        NetworkInfo online = setNetwork(null);

        Activity login = startApp();
        // Offline, the login screen opens with the no_internet_connection dialog.
        assertEquals(string(R.string.no_internet_connection),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogText)).getText().toString());
        // A logged-in user offline sees the barcode holder, while the login buttons and Skip are
        // hidden.
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginBarcodeHolder).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.loginButtonsLinear).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.btnSkip).getVisibility());
        assertEquals(barcode, ((TextView) login.findViewById(R.id.loginBarcodeText)).getText().toString());
        Bitmap code = ((BitmapDrawable) ((ImageView) login.findViewById(R.id.loginBarcode)).getDrawable()).getBitmap();
        // A linear barcode is drawn 400 by 100 pixels.
        assertEquals(400, code.getWidth());
        assertEquals(100, code.getHeight());

        // Retry does nothing offline; online it reloads the parameters and opens the home screen.
        View retry = login.findViewById(R.id.btnTryLogin);
        retry.performClick();
        // idle runs any work the retry posted before the check that nothing was started.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(IntensifyApp.getInstance()).getNextStartedActivity());
        // Putting back the earlier network makes the app online again.
        setNetwork(online);
        retry.performClick();
        assertEquals(MainActivity.class, next(login).getClass());
    }

    @Test
    public void offlineAQrCinemaDrawsAQrCodeAndAGuestGetsOnlyTheDialog() throws Exception {
        // Setting application_code_type to "qr" in app params "0" makes the app draw a QR code
        // instead of a barcode.
        restartServer(seed -> seed.getAsJsonObject("app_params").getAsJsonObject("0").addProperty("application_code_type", "qr"));
        logIn();
        setNetwork(null);
        Activity login = startApp();
        Bitmap code = ((BitmapDrawable) ((ImageView) login.findViewById(R.id.loginBarcode)).getDrawable()).getBitmap();
        // The QR code is square, 150 by 150, unlike the 400 by 100 barcode.
        assertEquals(150, code.getWidth());
        assertEquals(150, code.getHeight());

        // clearAll removes the session, so the next start is a guest's.
        StorageManager.getInstance().clearAll();
        Activity guest = startApp();
        // An offline guest gets only the dialog: no barcode holder, and the login buttons stay
        // visible.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.GONE, guest.findViewById(R.id.loginBarcodeHolder).getVisibility());
        assertEquals(View.VISIBLE, guest.findViewById(R.id.loginButtonsLinear).getVisibility());
    }

    @Test
    public void theFacebookButtonStartsTheSdkLoginAndItsResultComesBack() {
        Activity login = startApp();
        login.findViewById(R.id.btnFbLogin).performClick();
        // The Facebook button starts an activity for result; the shadow keeps that intent to
        // answer it.
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", started.intent.getComponent().getClassName());

        expectToast();
        // Answering RESULT_CANCELED with null data gives the facebook_login_no_email toast.
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        waitFor("the cancel message", () -> string(R.string.facebook_login_no_email).equals(lastToast()));
    }

    @Test
    public void theGoogleButtonStartsTheSignInAndItsAccountLogsIn() {
        Activity login = startApp();
        login.findViewById(R.id.btnGpLogin).performClick();
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        // Google sign-in is started with request code 9000, and the app's result handling is
        // matched against the same code.
        assertEquals(9000, started.requestCode);
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", started.intent.getComponent().getClassName());
        // The app has built a Google sign-in client for the button.
        assertTrue(IntensifyApp.getInstance().getmGoogleSignInClient() != null);

        expectToast();
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        waitFor("the failure message", () -> string(R.string.google_login_er).equals(lastToast()));

        // The account a successful sign-in hands back (SocialNetworkActivity) logs in a new user.
        // (The sign-in screen stays in the started list, where next() would find it before MainActivity.)
        shadowOf(IntensifyApp.getInstance()).clearNextStartedActivities();
        ((LoginActivity) login).googleLogin("g-4711", "gina.ray@example.test", "Gina", "Ray", PostParams.LOGIN_TYPE.GP_LOGIN);
        assertEquals(MainActivity.class, next(login).getClass());
        assertEquals("gina.ray@example.test", StorageManager.getInstance().getUserData().getEmail());
        // The login type is stored as the enum's toString.
        assertEquals(PostParams.LOGIN_TYPE.GP_LOGIN.toString(), StorageManager.getInstance().getSpKey(AppData.SP_KEY.LOGIN_TYPE));
    }

    private static String string(int id) {
        // Strings are read through getContextLocal, so they use the same resources the app shows.
        return IntensifyApp.getInstance().getContextLocal().getString(id);
    }

    private static TextView type(Activity activity, int id, String text) {
        TextView field = activity.findViewById(id);
        field.setText(text);
        return field;
    }

    /**
     * Every call overwrites all four fields, so each attempt carries only the values passed here
     * plus the fixed names.
     */
    private static void fillRegistration(Activity register, String email, String password) {
        type(register, R.id.edEmail, email);
        type(register, R.id.edPassword, password);
        type(register, R.id.edName, "Ann");
        type(register, R.id.edSurname, "Lee");
    }

    private static void tapForToast(View view, String toast) {
        // expectToast before the click, then waitFor until the latest toast equals the expected
        // text.
        expectToast();
        view.performClick();
        waitFor("the toast \"" + toast + "\"", () -> toast.equals(lastToast()));
    }

    /** Sets the active network (null: offline); returns the one before. */
    private static NetworkInfo setNetwork(NetworkInfo network) {
        ConnectivityManager cm = IntensifyApp.getInstance().getSystemService(ConnectivityManager.class);
        // The old network is read before it is replaced, so the caller can restore it.
        NetworkInfo before = cm.getActiveNetworkInfo();
        // A null active network info makes the shadow ConnectivityManager report no connection.
        shadowOf(cm).setActiveNetworkInfo(network);
        return before;
    }

    /** The push token the stand-in server holds for demo (read from its state: no call answers it). */
    private String serverPushToken() throws Exception {
        // Walks server.state.users by reflection and returns the androidId of the user named USER.
        // It returns null when no user matches. The field names must match the server's fields.
        for (Object user : ((Map<?, ?>) field(field(server, "state"), "users")).values()) {
            if (USER.equals(field(user, "username"))) {
                return (String) field(user, "androidId");
            }
        }
        return null;
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not its superclasses.
        // setAccessible lets private fields be read.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
