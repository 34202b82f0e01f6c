/*
 * Body of a forgot-password request that carries the account email and an android_id string.
 */
package com.mitevel.intensify.model.forgotPassword;

public class ForgotPasswordRequest {
    private String android_id;
    private String email;

    public void setAndroid_id(String android_id) { this.android_id = android_id; }
    public void setEmail(String email) { this.email = email; }
}
