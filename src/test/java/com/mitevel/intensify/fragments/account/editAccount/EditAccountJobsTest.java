/*
 * Drives the profile edit screen end to end through the real activity and the test server. Each
 * test logs in, walks from the bottom menu to the account screen and on to edit, changes views and
 * taps buttons, then checks toasts, the fragment shown, local storage and what the server returns.
 * The helpers build on one another: openChangePassword and logOut tap views on the fragment that
 * openEdit returned, so they need it shown. The helpers profile and setting read back through
 * call, so the asserts check what was stored and not just what the screen shows, and waitFor
 * covers every answer that arrives later.
 */
package com.mitevel.intensify.fragments.account.editAccount;

import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.mitevel.intensify.AppTestBase;
import com.mitevel.intensify.R;
import com.mitevel.intensify.activity.login.LoginActivity;
import com.mitevel.intensify.activity.main.MainActivity;
import com.mitevel.intensify.fragments.account.AccountFragment;
import com.mitevel.intensify.fragments.account.changePassword.ChangePasswordFragment;
import com.mitevel.intensify.managers.StorageManager;
import com.mitevel.intensify.model.login.LoginResponse;
import com.mitevel.intensify.model.login.User;
import com.mitevel.intensify.model.settings.SettingsResponse;
import com.mitevel.intensify.server.controllers.ApiController;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs on the profile edit screen (account tab, profile settings): edit and save the
 * profile, change the language, switch a notification, change the password, log out.
 */
public class EditAccountJobsTest extends AppTestBase {

    @Test
    public void theProfileIsEditedAndSaved() {
        // The name and email fields start filled from the logged-in seed user, which shows the
        // form loaded before anything is edited.
        View edit = openEdit(logIn()).getView();
        EditText name = edit.findViewById(R.id.edName);
        assertEquals("Dana", name.getText().toString());
        assertEquals("demo@intensify.test", ((TextView) edit.findViewById(R.id.viewEmail)).getText().toString());
        name.setText("Dina");
        ((EditText) edit.findViewById(R.id.edPhoneNumber)).setText("+1 555 0199");
        // Armed just before the tap, so the wait below ends on this save's toast and not on an
        // earlier one.
        expectToast();
        edit.findViewById(R.id.btnSaveDetails).performClick();

        waitFor("the save's answer", () -> lastToast() != null);
        assertEquals("Your profile is saved.", lastToast());
        // Read back from the server: the birthday was never touched on the form, so it must
        // survive a save that only sent the edited fields.
        User saved = profile();
        assertEquals("Dina", saved.getFirstName());
        assertEquals("+1 555 0199", saved.getPhone());
        assertEquals("1990-05-17", saved.getBirthday());
        // The locally stored user must change too, not only the server's copy.
        assertEquals("Dina", StorageManager.getInstance().getUserData().getFirstName());
    }

    @Test
    public void aProfileWithoutFirstNameIsRefused() {
        View edit = openEdit(logIn()).getView();
        ((EditText) edit.findViewById(R.id.edName)).setText("");
        expectToast();
        edit.findViewById(R.id.btnSaveDetails).performClick();

        // The refusal comes without a wait, and the server still holds the old name, so the empty
        // name never reached a save.
        assertEquals("First name is required.", lastToast());
        assertEquals("Dana", profile().getFirstName());
    }

    @Test
    public void aNewLanguageIsSavedAndTheEditScreenComesBackInIt() {
        MainActivity main = logIn();
        View edit = openEdit(main).getView();
        Spinner language = edit.findViewById(R.id.spnLanguage);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.languageLayout).getVisibility());
        assertEquals("English", language.getSelectedItem());
        // Position 1 is the second language, which the asserts below show is Srpski with code
        // "sr".
        language.setSelection(1);
        edit.findViewById(R.id.btnSaveDetails).performClick();

        // The activity recreates, and the restored MainActivity starts over from Splash.
        MainActivity again = next(next(main));
        // The fragment can be shown before its view exists, so the wait also needs a view to read
        // the spinner from.
        waitFor("the edit screen", () -> shown(again) instanceof EditAccountFragment && shown(again).getView() != null);
        assertEquals("Srpski", ((Spinner) shown(again).getView().findViewById(R.id.spnLanguage)).getSelectedItem());
        // The recreated activity's resources use the new locale, so the language is applied as
        // well as saved.
        assertEquals("sr", again.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("sr", profile().getLanguage_code());
        // Back from the restored edit screen must still lead to the account screen.
        again.onBackPressed();
        waitFor("the account screen", () -> shown(again) instanceof AccountFragment);
    }

    @Test
    public void aNotificationIsSwitchedOff() {
        View edit = openEdit(logIn()).getView();
        LinearLayout rows = edit.findViewById(R.id.llCheckBoxes);
        // The switch rows are added only after the settings answer comes in; each row is a
        // LinearLayout whose first child is the Switch.
        waitFor("the notification switches", () -> rows.getChildCount() > 0);
        Switch first = (Switch) ((LinearLayout) rows.getChildAt(0)).getChildAt(0);
        assertEquals("New films and events", first.getText().toString());
        assertTrue(first.isChecked());

        first.performClick();
        // Only the first setting turns "0" on the server; the second staying "1" shows the tap
        // saved just that switch.
        waitFor("the saved switch", () -> "0".equals(setting(0)));
        assertEquals("1", setting(1));
    }

    @Test
    public void thePasswordIsChangedAndTheNewOneLogsIn() {
        MainActivity main = logIn();
        View screen = openChangePassword(main, openEdit(main));
        ((EditText) screen.findViewById(R.id.edOldPassword)).setText(PASSWORD);
        ((EditText) screen.findViewById(R.id.edNewPassword)).setText("abc");
        expectToast();
        screen.findViewById(R.id.btnChangePassword).performClick();
        // "abc" has 3 characters, under the 6 the rule needs, so it is refused on the device and
        // no wait is needed.
        assertEquals("The password must have 6 to 50 characters.", lastToast());

        ((EditText) screen.findViewById(R.id.edOldPassword)).setText("demo9999");
        ((EditText) screen.findViewById(R.id.edNewPassword)).setText("popcorn77");
        expectToast();
        screen.findViewById(R.id.btnChangePassword).performClick();
        // A wrong current password is refused by the server, so this refusal arrives later and
        // must be waited for.
        waitFor("the refusal", () -> lastToast() != null);
        assertEquals("The current password is not right.", lastToast());

        ((EditText) screen.findViewById(R.id.edOldPassword)).setText(PASSWORD);
        expectToast();
        screen.findViewById(R.id.btnChangePassword).performClick();
        // Success pops the change-password screen, leaving the edit screen shown.
        waitFor("back on the edit screen", () -> shown(main) instanceof EditAccountFragment);
        assertEquals("Your password is changed.", lastToast());

        // Logging out and back in with the new password, and reaching MainActivity, proves the
        // server stored it.
        Activity login = logOut(main, shown(main));
        ((TextView) login.findViewById(R.id.edEmail)).setText(USER);
        ((TextView) login.findViewById(R.id.edPassword)).setText("popcorn77");
        login.findViewById(R.id.btnIntensifyLogin).performClick();
        assertEquals(MainActivity.class, next(login).getClass());
    }

    /** Back before the change's answer: the answer is dropped and pops no second screen. */
    @Test
    public void thePasswordChangesAnswerAfterBackIsDropped() throws Exception {
        MainActivity main = logIn();
        Fragment edit = openEdit(main);
        View screen = openChangePassword(main, edit);
        ((EditText) screen.findViewById(R.id.edOldPassword)).setText(PASSWORD);
        ((EditText) screen.findViewById(R.id.edNewPassword)).setText("popcorn77");
        screen.findViewById(R.id.btnChangePassword).performClick();
        // Back is pressed right after the tap, while the change's answer is still outstanding.
        main.onBackPressed();
        // The back's pop runs now, before an answer that may already wait on the looper.
        main.getFragmentManager().executePendingTransactions();
        // Lets the outstanding server call finish and deliver its answer after the pop has already
        // run.
        waitForCalls();

        // The very same edit fragment must still be shown; a second pop would leave the account
        // screen instead.
        assertSame(edit, shown(main));
    }

    /** Back right after saving a new language: the save is kept, the new language's params are dropped. */
    @Test
    public void aNewLanguageSavedJustBeforeBackIsKeptAndItsParamsAreDropped() throws Exception {
        MainActivity main = logIn();
        View edit = openEdit(main).getView();
        ((Spinner) edit.findViewById(R.id.spnLanguage)).setSelection(1);
        edit.findViewById(R.id.btnSaveDetails).performClick();
        main.onBackPressed();
        main.getFragmentManager().executePendingTransactions();
        // Waiting for calls, idling the main looper, then waiting again lets the save's answer and
        // any call it starts both finish.
        waitForCalls();
        shadowOf(Looper.getMainLooper()).idle();
        waitForCalls();

        // Still on the account screen: the restart a new language would bring never happened.
        assertTrue(shown(main) instanceof AccountFragment);
        assertEquals("sr", StorageManager.getInstance().getUserData().getLanguage_code());
    }

    @Test
    public void logOutReturnsToTheLoginScreen() {
        MainActivity main = logIn();
        Activity reached = logOut(main, openEdit(main));

        assertEquals(LoginActivity.class, reached.getClass());
        assertFalse(StorageManager.getInstance().isLoggedIn());
    }

    /**
     * Needs a logged-in MainActivity with the bottom menu; returns the shown EditAccountFragment
     * so later helpers can tap its views.
     */
    private Fragment openEdit(MainActivity main) {
        main.findViewById(R.id.profile_menu_item_btn).performClick();
        waitFor("the account screen", () -> shown(main) instanceof AccountFragment);
        shown(main).getView().findViewById(R.id.btnProfileSettings).performClick();
        waitFor("the edit screen", () -> shown(main) instanceof EditAccountFragment);
        return shown(main);
    }

    /** Taps Change password on the edit screen; returns the view of the screen it opens. */
    private View openChangePassword(MainActivity main, Fragment edit) {
        edit.getView().findViewById(R.id.changePassTxt).performClick();
        waitFor("the change-password screen", () -> shown(main) instanceof ChangePasswordFragment);
        return shown(main).getView();
    }

    /** Taps log out on the edit screen and yes in the question; returns the screen Splash then opens. */
    private Activity logOut(MainActivity main, Fragment edit) {
        edit.getView().findViewById(R.id.logout_tv).performClick();
        // The latest dialog is the log-out question; its first button answers yes.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogFirstBtn).performClick();
        return next(next(main));
    }

    private static User profile() {
        // getUserProfile takes no body here, so null is passed, and the answer is cast to
        // LoginResponse to reach the user.
        return ((LoginResponse) call(ApiController.getInstance()::getUserProfile, null)).getUser_data();
    }

    /** is_active of the notification at index, as the server holds it. */
    private static String setting(int index) {
        // The request body holds only save set to "0"; the list it returns is indexed in the same
        // order the edit screen shows its switches, which is what lets setting(0) check the first
        // switch.
        JsonObject read = new JsonObject();
        read.addProperty("save", "0");
        SettingsResponse settings = call(ApiController.getInstance()::getUserSettings, read);
        return settings.getSettingsData().getNotificationList().get(index).getIs_active();
    }
}
