package com.mitevel.intensify.server.controllers;

import android.os.Looper;

import com.mitevel.intensify.interfaces.OnResponseCallback;
import com.mitevel.intensify.model.login.IntensifyLogin;
import com.mitevel.intensify.model.login.LoginData;
import com.mitevel.intensify.model.login.LoginResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** ApiController against the stand-in backend started in-process on url_root's port. */
@RunWith(RobolectricTestRunner.class)
public class ApiControllerTest {

    private StandInServer server;
    /** What the callback got: the reply, or "failure". */
    private final List<Object> answers = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(StandInServer.PORT);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private void login(String username, String password) throws InterruptedException {
        IntensifyLogin intensifyLogin = new IntensifyLogin();
        intensifyLogin.setUsername(username);
        intensifyLogin.setPassword(password);
        LoginData loginData = new LoginData();
        loginData.setIntensify(intensifyLogin);
        ApiController.getInstance().loginUser(RequestGenerator.createRequest(loginData), new OnResponseCallback() {
            @Override
            public void onSuccess(Object data) {
                answers.add(data);
            }

            @Override
            public void onFailure() {
                answers.add("failure");
            }
        });
        // The reply comes back on the main looper, from ApiController's worker thread.
        for (int i = 0; i < 500 && answers.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (answers.isEmpty()) {
                Thread.sleep(20);
            }
        }
        assertEquals(1, answers.size());
    }

    @Test
    public void loginWithTheSeededUserGivesItsDataAndAToken() throws Exception {
        login("demo", "demo1234");

        LoginResponse response = (LoginResponse) answers.get(0);
        assertEquals(1, response.getResult());
        assertEquals(1, response.getUser_data().getApp_user_id());
        assertEquals("demo@intensify.test", response.getUser_data().getEmail());
        assertEquals("450", response.getUser_data().getPoints());
        assertFalse(response.getUser_data().getAuth_token().isEmpty());
    }

    @Test
    public void aWrongPasswordIsRefusedWithAMessage() throws Exception {
        login("demo@intensify.test", "not-the-password");

        LoginResponse response = (LoginResponse) answers.get(0);
        assertEquals(0, response.getResult());
        assertEquals("Invalid password.", response.getMsg());
        assertNull(response.getUser_data());
    }

    @Test
    public void noServerReachesOnFailure() throws Exception {
        server.stop();
        server = null;

        login("demo", "demo1234");

        assertEquals("failure", answers.get(0));
    }
}
