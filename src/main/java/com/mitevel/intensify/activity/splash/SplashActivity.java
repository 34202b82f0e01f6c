/*
 * onCreate branches once on network availability. Online, it requests the app parameters and waits
 * for their callback; offline, it goes straight to openNextScreen(true). openNextScreen is the
 * only exit: it chooses LoginActivity or MainActivity, forwards a launching notification's
 * payload, starts that screen and finishes itself, so back never returns to the splash.
 */
package com.mitevel.intensify.activity.splash;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.mitevel.intensify.R;
import com.mitevel.intensify.activity.base.RootActivity;
import com.mitevel.intensify.activity.login.LoginActivity;
import com.mitevel.intensify.activity.main.MainActivity;
import com.mitevel.intensify.constants.AppData;
import com.mitevel.intensify.managers.CommonActionsManager;
import com.mitevel.intensify.managers.NetworkManager;
import com.mitevel.intensify.managers.StorageManager;
import com.mitevel.intensify.model.appParameters.AppParamsRequest;

import java.io.Serializable;

/**
 * The launcher, and where every restart of the app lands (logout, theme change, a restored
 * MainActivity). It loads and caches the app parameters, then opens MainActivity for a logged-in
 * user and LoginActivity otherwise. Offline it opens LoginActivity at once with the "no_internet"
 * extra. The "Invalid password." extra that logoutLocally adds needs nothing more here: the
 * signed-out user simply lands on login.
 */
public class SplashActivity extends RootActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        if (NetworkManager.isNetworkAvailable()) {
            getAppParameters();
        } else {
            openNextScreen(true);
        }
    }

    /**
     * As LoginActivity.getAppParameters: the reply is cached, with the languages and the code type,
     * before the next screen opens. A failed call still goes on.
     */
    private void getAppParameters() {
        AppParamsRequest appParamsRequest = new AppParamsRequest();
        // The stored location id is added only when a location has been selected.
        appParamsRequest.setIs_smart("1");
        if (StorageManager.getInstance().getSelectedLocation() != null) {
            appParamsRequest.setLocation_id(StorageManager.getInstance().getSelectedLocation().getLocation_id());
        }
        // openNextScreen(false) runs from the callback, so the login state is read after the
        // parameters are cached.
        CommonActionsManager.getInstance().getAppParameters(appParamsRequest, () -> openNextScreen(false));
    }

    private void openNextScreen(boolean noInternet) {
        Intent next;
        if (noInternet) {
            // LoginActivity shows the no-internet dialog, and the stored barcode to a logged-in user.
            next = new Intent(this, LoginActivity.class);
            next.putExtra(AppData.NO_INTERNET, AppData.NO_INTERNET);
        } else if (StorageManager.getInstance().isLoggedIn()) {
            next = new Intent(this, MainActivity.class);
            // A notification that launched the app is handed on under the extras MainActivity
            // reads in onResume.
            Serializable push = getIntent().getSerializableExtra(AppData.INTENT_EXTRA.PUSH_NOTIF_DATA.value());
            Parcelable beacon = getIntent().getParcelableExtra(AppData.INTENT_EXTRA.PUSH_NOTIF_BEACON.value());
            // Extras are renamed on the way: PUSH_NOTIF_DATA becomes BODY and PUSH_NOTIF_BEACON
            // becomes BEACON. They are dropped for a user who is not logged in.
            if (push != null) {
                next.putExtra(AppData.INTENT_EXTRA.BODY.value(), push);
            }
            if (beacon != null) {
                next.putExtra(AppData.INTENT_EXTRA.BEACON.value(), beacon);
            }
        } else {
            next = new Intent(this, LoginActivity.class);
        }
        startActivity(next);
        finish();
    }
}
