// Stand-in for the Estimote SDK (not served here): connects at once and monitors regions in which no beacon is ever found.
package com.estimote.coresdk.service;

import android.content.Context;

import com.estimote.coresdk.observation.region.beacon.BeaconRegion;

import java.util.ArrayList;
import java.util.List;

public class BeaconManager {

    public interface ServiceReadyCallback {
        void onServiceReady();
    }

    private final List<BeaconRegion> monitoredRegions = new ArrayList<>();
    private boolean connected;

    public BeaconManager(Context context) {
    }

    public void connect(ServiceReadyCallback callback) {
        connected = true;
        callback.onServiceReady();
    }

    public void startMonitoring(BeaconRegion region) {
        if (connected) {
            monitoredRegions.add(region);
        }
    }

    public void disconnect() {
        monitoredRegions.clear();
        connected = false;
    }
}
