/*
 * Subclasses get a Google sign-in client built in onCreate and only have to implement googleLogin.
 * A result arriving under AppData.RC_SIGN_IN is unpacked into id, email, given name and family
 * name and passed on as a GP_LOGIN. A failure is logged with its status code and shown as a
 * localised toast. Results with any other request code pass through untouched.
 */
package com.mitevel.intensify.activity.base;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.R;
import com.mitevel.intensify.constants.AppData;
import com.mitevel.intensify.constants.PostParams;
import com.mitevel.intensify.utils.LogUtil;
import com.mitevel.intensify.utils.Utility;

/**
 * Base of the screens that sign in through Google: builds the Google sign-in client (shared with
 * IntensifyApp, so that logout signs it out) and turns the sign-in result into googleLogin.
 */
public abstract class SocialNetworkActivity extends RootActivity {

    public static final String TAG = SocialNetworkActivity.class.getSimpleName();
    protected GoogleSignInClient mGoogleSignInClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // DEFAULT_SIGN_IN already gives the id and basic profile; requestEmail adds the email
        // address that googleLogin receives.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // Every onCreate of a subclass replaces the client stored in IntensifyApp. The client of
        // the most recently created screen is therefore the one that logout signs out.
        mGoogleSignInClient = GoogleSignIn.getClient(getApplicationContext(), gso);
        IntensifyApp.getInstance().setmGoogleSignInClient(mGoogleSignInClient);
    }

    protected abstract void googleLogin(String google_id, String google_email, String google_firstname, String google_surname, PostParams.LOGIN_TYPE loginReq);

    /**
     * Handles the Google sign-in result (AppData.RC_SIGN_IN); every other result is left to the
     * subclass, which calls this first.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AppData.RC_SIGN_IN) {
            try {
                // getResult throws ApiException for a cancelled or failed sign-in, so googleLogin
                // runs only with a signed-in account. The given name and family name may still be
                // null if the account has none.
                GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
                googleLogin(account.getId(), account.getEmail(), account.getGivenName(), account.getFamilyName(), PostParams.LOGIN_TYPE.GP_LOGIN);
            } catch (ApiException e) {
                LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(Log.WARN, TAG, "google sign in failed, status " + e.getStatusCode(), e);
                Utility.showToast(IntensifyApp.getInstance().getContextLocal().getString(R.string.google_login_er));
            }
        }
    }
}
