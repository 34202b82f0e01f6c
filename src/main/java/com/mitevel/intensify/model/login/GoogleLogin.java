/*
 * Wraps the google_id given to the constructor; there is no getter or setter.
 */
package com.mitevel.intensify.model.login;

public class GoogleLogin {
    private String google_id;

    public GoogleLogin(String google_id) {
        this.google_id = google_id;
    }
}
