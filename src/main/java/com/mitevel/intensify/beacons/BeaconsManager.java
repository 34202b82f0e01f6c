package com.mitevel.intensify.beacons;

import android.app.Activity;

import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.service.BeaconManager;
import com.mitevel.intensify.constants.AppData;
import com.mitevel.intensify.managers.DialogManager;
import com.mitevel.intensify.managers.PublishUserActionManager;
import com.mitevel.intensify.managers.StorageManager;

/**
 * Beacon monitoring through the Estimote SDK while the user has beacon notifications on, and the
 * dialog for a beacon notification.
 */
public class BeaconsManager {

    private static final String REGION_ID = "intensify";

    private static BeaconsManager instance;

    private BeaconManager beaconManager;

    public static BeaconsManager getInstance() {
        if (instance == null) {
            instance = new BeaconsManager();
        }
        return instance;
    }

    /** The setting the profile screen stores. */
    public boolean areBeaconsNotificationsTurnedOn() {
        return StorageManager.getInstance().getBeaconSettings();
    }

    /** Monitors every beacon (no UUID filter); does nothing when already started. */
    public void startEstimoteBeaconsServices(Activity activity) {
        if (beaconManager != null) {
            return;
        }
        final BeaconManager manager = new BeaconManager(activity.getApplicationContext());
        beaconManager = manager;
        manager.connect(new BeaconManager.ServiceReadyCallback() {
            @Override
            public void onServiceReady() {
                manager.startMonitoring(new BeaconRegion(REGION_ID, null, null, null));
            }
        });
    }

    /** Stops monitoring; safe when it never started. */
    public void stopEstimoteBeaconsServices() {
        if (beaconManager != null) {
            beaconManager.disconnect();
            beaconManager = null;
        }
    }

    /** Shows the notification's message; OK records it as seen for a logged-in user. */
    public void showBeaconDialogMessage(final BeaconNotificationPush beacon, final Activity activity) {
        DialogManager.getInstance(activity).showNotificationDialog(beacon.getMessage(), new DialogManager.baseButtonsCallback() {
            @Override
            public void positiveClick() {
                if (StorageManager.getInstance().isLoggedIn()) {
                    PublishUserActionManager.getInstance().publishUserAction(AppData.PUBLISH_USER_ACTION_BEACON, beacon.getNotification_id(), "", activity);
                }
            }

            @Override
            public void negativeClick() {
            }
        });
    }
}
