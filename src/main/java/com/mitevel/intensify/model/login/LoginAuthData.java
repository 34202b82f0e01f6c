/*
 * Pair of user id and token set only through its two-argument constructor.
 */
package com.mitevel.intensify.model.login;

/**
 * The login auth RequestGenerator puts into a request body as "auth": {"app_user_id": 12, "auth_token": "..."}.
 * StorageManager.prepareLoginAuthData() builds it from the stored User (getApp_user_id(), getAuth_token()),
 * or returns null when nobody is logged in. The server issues auth_token at login and registration inside
 * user_data; a missing or stale token is answered with msg "Error getting user details."
 * (AppData.ACCOUNT_DATA_ERROR), which the screens turn into a local logout.
 */
public class LoginAuthData {
    /**
     * There are no getters or setters, so both values are fixed at construction and are only read
     * by serialization. app_user_id is an int here, although some request bodies take it as a
     * String.
     */
    private int app_user_id;
    private String auth_token;

    public LoginAuthData(int app_user_id, String auth_token) {
        this.app_user_id = app_user_id;
        this.auth_token = auth_token;
    }
}
