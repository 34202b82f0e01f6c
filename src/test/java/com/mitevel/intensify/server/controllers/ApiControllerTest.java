/*
 * Sends logins through ApiController's loginUser to the server AppTestBase runs and checks the
 * parsed LoginResponse. The seeded account gets result 1, its user data and a token. A wrong
 * password gets result 0, a message and no user data. A stopped server gives null.
 */
package com.mitevel.intensify.server.controllers;

import com.mitevel.intensify.AppTestBase;
import com.mitevel.intensify.model.login.IntensifyLogin;
import com.mitevel.intensify.model.login.LoginData;
import com.mitevel.intensify.model.login.LoginResponse;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** ApiController against the stand-in backend started in-process on url_root's port. */
public class ApiControllerTest extends AppTestBase {

    /**
     * Wraps the credentials in IntensifyLogin inside LoginData, the shape loginUser takes.
     */
    private LoginResponse login(String username, String password) {
        IntensifyLogin intensifyLogin = new IntensifyLogin();
        intensifyLogin.setUsername(username);
        intensifyLogin.setPassword(password);
        LoginData loginData = new LoginData();
        loginData.setIntensify(intensifyLogin);
        return call(ApiController.getInstance()::loginUser, loginData);
    }

    @Test
    public void loginWithTheSeededUserGivesItsDataAndAToken() {
        LoginResponse response = login("demo", "demo1234");

        assertEquals(1, response.getResult());
        assertEquals(1, response.getUser_data().getApp_user_id());
        assertEquals("demo@intensify.test", response.getUser_data().getEmail());
        assertEquals("450", response.getUser_data().getPoints());
        assertFalse(response.getUser_data().getAuth_token().isEmpty());
    }

    @Test
    public void aWrongPasswordIsRefusedWithAMessage() {
        // The account is found by its email too, since the refusal is about the password, not an
        // unknown user.
        LoginResponse response = login("demo@intensify.test", "not-the-password");

        assertEquals(0, response.getResult());
        assertEquals("Invalid password.", response.getMsg());
        assertNull(response.getUser_data());
    }

    @Test
    public void noServerReachesOnFailure() {
        // Stopping the server makes the request fail, and call then yields null instead of a
        // response.
        server.stop();
        server = null;

        assertNull(login("demo", "demo1234"));
    }
}
