/*
 * Login-type constants whose names are what gets stored and compared, so a renamed constant no
 * longer matches a value saved earlier.
 */
package com.mitevel.intensify.constants;

public class PostParams {

    /**
     * How the user logged in. LoginActivityPresenter stores toString() under AppData.SP_KEY.LOGIN_TYPE and
     * EditAccountFragment compares it with INTENSIFY_LOGIN.toString().
     */
    public enum LOGIN_TYPE {
        INTENSIFY_LOGIN,
        FACEBOOK_LOGIN,
        GP_LOGIN
    }
}
