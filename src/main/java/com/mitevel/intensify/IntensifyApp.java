/*
 * Holds the app-wide state every screen reaches through getInstance(): a count of started
 * activities that answers whether the app is in the background, a context in the saved language,
 * and the Google sign-in client handed over by the sign-in screens. onCreate registers the
 * activity lifecycle counter and a default-network callback that rebroadcasts connectivity changes
 * to the app's own package, and then sets up the Facebook SDK. getInstance() returns null until
 * onCreate has run, so code that runs before it must not call getInstance().
 */
package com.mitevel.intensify;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.mitevel.intensify.activity.main.MainActivity;
import com.mitevel.intensify.constants.AppData;
import com.mitevel.intensify.managers.LocaleManager;
import com.mitevel.intensify.utils.LogUtil;

public class IntensifyApp extends Application {

    public static final String TAG = IntensifyApp.class.getSimpleName();

    /**
     * Set once in onCreate and never cleared. The process has one Application object, so this
     * reference lasts as long as the process.
     */
    private static IntensifyApp instance;

    /**
     * Built lazily by getContextLocal. contextLocalKey records the language and night-mode bits
     * this context was built for, so a change in either one causes a rebuild on the next call.
     */
    private Context contextLocal;
    private String contextLocalKey;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Counts the activities between onStart and onStop. For example, one visible screen gives 1.
     * Opening a second screen over it briefly gives 2, because the new screen starts before the
     * old one stops, and then the count drops back to 1.
     */
    private int startedActivities;

    public static IntensifyApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        // Set first: AppData's static initializer and every manager read the instance.
        instance = this;
        super.onCreate();

        // Only onStart and onStop are counted, so a screen that is merely paused, for example
        // behind a dialog, still counts as in the foreground.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });

        listenToConnectivity();

        // The Facebook SDK reads its app id from the manifest. Its setup runs its own network
        // calls in the background; a failure here must not stop the app's start.
        try {
            FacebookSdk.sdkInitialize(getApplicationContext());
        } catch (Exception e) {
            LogUtil.getInstance(getApplicationContext()).add(Log.WARN, TAG, "Facebook SDK setup ", e);
        }
    }

    /**
     * Tells the screens when the network comes or goes. Receivers check
     * NetworkManager.isNetworkAvailable() themselves; the broadcasts carry no extras.
     */
    private void listenToConnectivity() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without the service no callback is registered, so connectivity changes are never
        // announced to the screens.
        if (connectivityManager == null) {
            return;
        }
        // Follows only the default network. Switching from Wi-Fi to mobile data can fire both
        // onAvailable and onLost, so receivers may get the broadcasts more than once for one
        // change.
        connectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                sendConnectivityBroadcasts();
            }

            @Override
            public void onLost(Network network) {
                sendConnectivityBroadcasts();
            }
        });
    }

    private void sendConnectivityBroadcasts() {
        // setPackage keeps both broadcasts inside this app. Both actions go out on every change,
        // so each screen reacts whichever key it registered for.
        sendBroadcast(new Intent(AppData.BROADCAST_KEY_NO_INTERNET_NETWORK_LISTENER).setPackage(getPackageName()));
        sendBroadcast(new Intent(AppData.BROADCAST_KEY_NETWORK_STATE_LISTENER).setPackage(getPackageName()));
    }

    /**
     * A context whose resources are in the saved language (LocaleManager), rebuilt when that
     * language or the night mode changes.
     */
    public Context getContextLocal() {
        // Example: language "en" with night mode on gives the key "en/32", because
        // UI_MODE_NIGHT_YES is 0x20. Turning night mode off makes the key "en/16", which no longer
        // matches, so the next call rebuilds the context.
        String key = LocaleManager.getLanguage(this, AppData.DEFAULT_LANG) + "/"
                + (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        if (contextLocal == null || !key.equals(contextLocalKey)) {
            contextLocal = LocaleManager.onAttach(this, AppData.DEFAULT_LANG);
            contextLocalKey = key;
        }
        return contextLocal;
    }

    /**
     * True while no activity of the app is started (visible).
     */
    public boolean isAppIsInBackground() {
        // Uses <= rather than ==, so an unbalanced stop that drives the count below zero still
        // reads as background.
        return startedActivities <= 0;
    }

    public MainActivity.THEME checkThemeActivated() {
        // An explicit app-wide choice of MODE_NIGHT_YES or MODE_NIGHT_NO wins. Any other mode,
        // such as following the system, falls through to the night bits of the current
        // configuration.
        int nightMode = AppCompatDelegate.getDefaultNightMode();
        if (nightMode == AppCompatDelegate.MODE_NIGHT_YES) {
            return MainActivity.THEME.DARK;
        }
        if (nightMode == AppCompatDelegate.MODE_NIGHT_NO) {
            return MainActivity.THEME.LIGHT;
        }
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
                ? MainActivity.THEME.DARK : MainActivity.THEME.LIGHT;
    }

    /**
     * The Google sign-in client the login screen uses, or null while none was handed over.
     */
    public GoogleSignInClient getmGoogleSignInClient() {
        return mGoogleSignInClient;
    }

    /**
     * Called by the screen that creates the Google sign-in client, so that logout signs out that
     * same client.
     */
    public void setmGoogleSignInClient(GoogleSignInClient googleSignInClient) {
        this.mGoogleSignInClient = googleSignInClient;
    }
}
