/*
 * Wraps the facebook_id given to the constructor; there is no getter or setter.
 */
package com.mitevel.intensify.model.login;

public class FacebookLogin {
    private String facebook_id;

    public FacebookLogin(String facebook_id) {
        this.facebook_id = facebook_id;
    }
}
