/*
 * Mutable login body that holds the three login-type slots plus email, first name, surname and an
 * android_id string.
 */
package com.mitevel.intensify.model.login;

/**
 * Body of loginUser: one of intensify (username/password), facebookLogin or googleLogin tells the login type.
 */
public class LoginData {
    /**
     * Only intensify has a getter, so its username and password can be read back after
     * setIntensify. facebookLogin, googleLogin and the profile fields are write-only.
     */
    private IntensifyLogin intensify;
    private FacebookLogin facebookLogin;
    private GoogleLogin googleLogin;
    private String email;
    private String firstname;
    private String surname;
    private String android_id;

    public IntensifyLogin getIntensify() { return intensify; }
    public void setIntensify(IntensifyLogin intensify) { this.intensify = intensify; }
    public void setFacebookLogin(FacebookLogin facebookLogin) { this.facebookLogin = facebookLogin; }
    public void setGoogleLogin(GoogleLogin googleLogin) { this.googleLogin = googleLogin; }
    public void setEmail(String email) { this.email = email; }
    public void setFirstname(String firstname) { this.firstname = firstname; }
    public void setSurname(String surname) { this.surname = surname; }
    public void setAndroid_id(String android_id) { this.android_id = android_id; }
}
