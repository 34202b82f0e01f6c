/*
 * Answers whether the device currently has a connected network, read from the system connectivity
 * service through the application context.
 */
package com.mitevel.intensify.managers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mitevel.intensify.IntensifyApp;

public class NetworkManager {

    /**
     * True when the device has an active network that is connected.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) IntensifyApp.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, and a network still connecting is not yet connected; both
        // count as unavailable.
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
