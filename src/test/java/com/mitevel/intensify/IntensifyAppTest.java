/*
 * Fakes the loss of a network under Robolectric and checks which broadcasts the app sends in
 * answer. A made-up Network is handed to every callback the app registered with
 * ConnectivityManager. The broadcast actions are then compared, in order, with the two expected
 * ones.
 */
package com.mitevel.intensify;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntensifyAppTest {

    @Test
    public void losingTheNetworkTellsTheScreens() {
        IntensifyApp app = IntensifyApp.getInstance();
        ConnectivityManager connectivityManager = app.getSystemService(ConnectivityManager.class);
        Network network = ShadowNetwork.newInstance(1);
        // Every registered callback is called, so the test does not depend on how many callbacks
        // the app registered.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivityManager).getNetworkCallbacks()) {
            callback.onLost(network);
        }

        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        List<String> expected = new ArrayList<>();
        expected.add("com.retrieversoftware.orionNoInternetNetListenerInFrag");
        expected.add("com.retrieversoftware.orionnetworkStateListenerInFrag");
        // List equality checks the order and also that no other broadcast was sent.
        assertEquals(expected, actions);
    }
}
