/*
 * Base activity for the app's screens: it sets the shared root layout, wraps the context through
 * LocaleManager with "en", and gives subclasses helpers plus two broadcast receiver types. One
 * receiver shows or dismisses the no-internet dialog; the other starts the in-app review flow.
 * connectUserToPOS sends a POS link request for a logged-in user whose pos_identity is 0 and
 * stores the success flag; logoutLocally wipes stored state and restarts at SplashActivity. A
 * night-mode change also resets the action bar and restarts the task from SplashActivity.
 */
package com.mitevel.intensify.activity.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.R;
import com.mitevel.intensify.activity.splash.SplashActivity;
import com.mitevel.intensify.constants.AppData;
import com.mitevel.intensify.fragments.handler.FragmentSetter;
import com.mitevel.intensify.interfaces.OnResponseCallback;
import com.mitevel.intensify.managers.ActionBarManager;
import com.mitevel.intensify.managers.DialogManager;
import com.mitevel.intensify.managers.LocaleManager;
import com.mitevel.intensify.managers.NetworkManager;
import com.mitevel.intensify.managers.StorageManager;
import com.mitevel.intensify.model.BaseResponse;
import com.mitevel.intensify.model.login.User;
import com.mitevel.intensify.model.pos.ConnectUserPosData;
import com.mitevel.intensify.model.pos.ConnectUserPosRequest;
import com.mitevel.intensify.server.controllers.ApiController;
import com.mitevel.intensify.server.controllers.RequestGenerator;
import com.mitevel.intensify.utils.LogUtil;
import com.mitevel.intensify.utils.Utility;

public class RootActivity extends AppCompatActivity {

    public static final String TAG = RootActivity.class.getSimpleName();
    /**
     * Nothing in this class creates or registers this field or reviewReceiver, so a subclass that
     * wants these broadcasts has to set, register and unregister them itself.
     */
    protected ConnectivityLostReceiver connectivityLostReceiver;
    protected ReviewReceiver reviewReceiver;

    @Override
    protected void onCreate(Bundle savedInsanceState) {
        super.onCreate(savedInsanceState);
        setContentView(R.layout.activity_root);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The wrapped context is what the activity's resources are built from, so strings load in
        // the locale LocaleManager picks for "en".
        super.attachBaseContext(LocaleManager.onAttach(base, "en"));
    }

    public class ConnectivityLostReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is matched by exact string, and the null check keeps equals from failing
            // on an intent without an action.
            if (intent.getAction() != null && intent.getAction().equals("com.retrieversoftware.orionNoInternetNetListenerInFrag")) {
                if (!NetworkManager.isNetworkAvailable()) {
                    // The dialog only opens while the app is in the foreground, but dismissal
                    // below runs regardless, so a dialog left open in the background still closes
                    // once the network is back.
                    if (!IntensifyApp.getInstance().isAppIsInBackground()) {
                        DialogManager.getInstance(RootActivity.this).noInternetDialog();
                    }

                } else {
                    DialogManager.getInstance(RootActivity.this).dismissInternetDialog();
                }
            }
        }
    }

    public class ReviewReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action, or none, is ignored, so the review flow starts only for this exact
            // broadcast.
            if (intent.getAction() != null && intent.getAction().equals("broadcastInAppReviewReceiver")) {
                Utility.startReviewFlow(RootActivity.this);
            }
        }
    }

    /**
     * showConnectionTimeoutMsg only controls whether failures show a dialog; success is stored
     * silently either way.
     */
    protected void connectUserToPOS(final boolean showConnectionTimeoutMsg) {
        try {
            if (StorageManager.getInstance().isLoggedIn()) {
                // Any value other than 0 skips the request, so once a success stores 1 later calls
                // send nothing.
                if (StorageManager.getInstance().getUserData().getPos_identity() == 0) {
                    String email = StorageManager.getInstance().getUserData().getEmail();
                    String username = StorageManager.getInstance().getSpKey(AppData.SP_KEY.USERNAME);
                    String password = StorageManager.getInstance().getSpKey(AppData.SP_KEY.PASSWORD);
                    ConnectUserPosData connectUserPosData = new ConnectUserPosData();
                    connectUserPosData.setApp_user_id(String.valueOf(StorageManager.getInstance().getUserData().getApp_user_id()));
                    ConnectUserPosRequest connectUserPosRequest = new ConnectUserPosRequest();
                    // If either saved credential is null, pos_user is never set and the request
                    // carries only app_user_id.
                    if (username != null && password != null) {
                        connectUserPosRequest.setConnect_type("email");
                        connectUserPosRequest.setEmail(email);
                        connectUserPosRequest.setUsername(username);
                        connectUserPosRequest.setPassword(password);
                        connectUserPosRequest.setCreate_new("1");
                        connectUserPosData.setPos_user(connectUserPosRequest);
                    }
                    // The body is built with the stored login auth data; the response arrives
                    // later through the callback, after this method has returned.
                    ApiController.getInstance().connectUserToPos(RequestGenerator.createRequest(connectUserPosData,
                            StorageManager.getInstance().prepareLoginAuthData(), true), new OnResponseCallback() {
                        @Override
                        public void onSuccess(Object data) {
                            BaseResponse baseResponse = (BaseResponse) data;
                            if (!StorageManager.getInstance().isLoggedIn()) {
                                return; // the user logged out before the answer came
                            }
                            // Only result 1 counts as success; a null response or any other
                            // result, for example 0 with a message, goes to the error branch.
                            if (baseResponse != null && baseResponse.getResult() == 1) {
                                // The user is read again from storage instead of reusing the
                                // earlier object, so changes stored while the request was pending
                                // are kept and only pos_identity is overwritten.
                                User user = StorageManager.getInstance().getUserData();
                                user.setPos_identity(1);//0 if the user not connected with POS before
                                StorageManager.getInstance().storeUserData(user);
                            } else {
                                // The dialog shows the server's message, or the connection_error
                                // string when there was no response; pressing the positive button
                                // calls onBackPressed on this activity.
                                if (showConnectionTimeoutMsg)
                                    DialogManager.getInstance(RootActivity.this).alertDialog(baseResponse != null ? baseResponse.getMsg() : RootActivity.this.getString(R.string.connection_error), new DialogManager.baseButtonsCallback() {
                                        @Override
                                        public void positiveClick() {
                                            RootActivity.this.onBackPressed();
                                        }

                                        @Override
                                        public void negativeClick() {

                                        }
                                    });
                            }


                        }

                        @Override
                        public void onFailure() {
                            // A transport failure gets the same dialog with the generic
                            // connection_error text, again only when showConnectionTimeoutMsg is
                            // true.
                            if (showConnectionTimeoutMsg)
                                DialogManager.getInstance(RootActivity.this).alertDialog(RootActivity.this.getString(R.string.connection_error), new DialogManager.baseButtonsCallback() {
                                    @Override
                                    public void positiveClick() {
                                        RootActivity.this.onBackPressed();
                                    }

                                    @Override
                                    public void negativeClick() {

                                    }
                                });

                        }
                    });

                }
            }
        } catch (Exception e) {
            // Any exception thrown while reading storage or building and sending the request is
            // logged at VERBOSE and swallowed, so the caller gets no signal and no dialog.
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).
                    add(Log.VERBOSE,
                            TAG,
                            "connectUserToPOS ",
                            e);
        }
    }

    protected void logoutLocally() {
        try {
            // Storage is cleared first, so isLoggedIn turns false and a connectUserToPOS callback
            // still in flight returns early instead of writing user data back.
            StorageManager.getInstance().clearAll();
            FragmentSetter.clearStack();
            ActionBarManager.clear();
            // Google sign-out only runs when the app holds a sign-in client; otherwise that step
            // is skipped.
            if (IntensifyApp.getInstance().getmGoogleSignInClient() != null)
                IntensifyApp.getInstance().getmGoogleSignInClient().signOut();
            Intent intent = new Intent(this, SplashActivity.class);
            // CLEAR_TASK with NEW_TASK empties the whole task, so SplashActivity becomes its only
            // activity, and finish then ends this one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The extra uses the same text as key and value for the splash screen to read.
            intent.putExtra("Invalid password.", "Invalid password.");
            startActivity(intent);
            finish();
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).
                    add(Log.VERBOSE,
                            TAG,
                            "logout ",
                            e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Masking uiMode keeps only the night bits; for example, a switch to dark theme yields
        // UI_MODE_NIGHT_YES.
        switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_NO: {
                // The default night mode is set before the restart so the recreated activities
                // pick up the new theme.
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                // The action bar state is cleared before the restart, the same step logoutLocally
                // takes.
                ActionBarManager.clear();
                final Intent intent = new Intent(this, SplashActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                break;
            }
            case Configuration.UI_MODE_NIGHT_YES: {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                ActionBarManager.clear();
                final Intent intent = new Intent(this, SplashActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                break;
            }
            // An undefined night mode leaves the theme and the current screen unchanged.
            case Configuration.UI_MODE_NIGHT_UNDEFINED: {
                break;
            }
        }
    }
}
