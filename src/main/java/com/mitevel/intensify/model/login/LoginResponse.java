/*
 * Holds the user a login reply gives under user_data, beside BaseResponse's fields.
 */
package com.mitevel.intensify.model.login;

import com.mitevel.intensify.model.BaseResponse;

public class LoginResponse extends BaseResponse {
    private User user_data;

    public User getUser_data() { return user_data; }
}
