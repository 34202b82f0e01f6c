// Stand-in for the Estimote SDK (not served here): connects at once and monitors regions. It is the device's
// part too: no beacon is ever in range unless a run puts one there with beaconInRange.
package com.estimote.coresdk.service;

import android.content.Context;

import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.recognition.packets.Beacon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BeaconManager {

    public interface ServiceReadyCallback {
        void onServiceReady();
    }

    /**
     * The SDK's listener also has onExitedRegion; here there is only entry, so no exit is ever
     * reported.
     */
    public interface MonitoringListener {
        void onEnteredRegion(BeaconRegion region, List<Beacon> beacons);
    }

    private final List<BeaconRegion> monitoredRegions = new ArrayList<>();
    private MonitoringListener monitoringListener;
    private boolean connected;

    /**
     * The context is ignored here, while the SDK uses it to bind its beacon service.
     */
    public BeaconManager(Context context) {
    }

    public void connect(ServiceReadyCallback callback) {
        connected = true;
        callback.onServiceReady();
    }

    public void setMonitoringListener(MonitoringListener listener) {
        monitoringListener = listener;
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

    /** The device's part, for a run: the beacon comes in range, and each monitored region holding it is entered. */
    public void beaconInRange(Beacon beacon) {
        for (BeaconRegion region : new ArrayList<>(monitoredRegions)) {
            if (region.contains(beacon) && monitoringListener != null) {
                monitoringListener.onEnteredRegion(region, Collections.singletonList(beacon));
            }
        }
    }
}
