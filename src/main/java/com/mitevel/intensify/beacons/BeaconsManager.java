/*
 * Keeps one Estimote BeaconManager for the whole app in a lazily created singleton. Starting it
 * connects to the SDK service and, once the service is ready, monitors a region with no UUID,
 * major or minor filter. Each beacon the monitoring listener reports goes to askForNotification,
 * which sends the beacon's identifiers and the stored location id to the server. A successful
 * answer must pass isDue, which records the day in StorageManager, before the message is handed to
 * PushMessagingService. Stopping disconnects and clears the field, so a later start builds a fresh
 * manager; showBeaconDialogMessage is a separate UI path for a notification already received.
 */
package com.mitevel.intensify.beacons;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.service.BeaconManager;
import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.activity.splash.SplashActivity;
import com.mitevel.intensify.constants.AppData;
import com.mitevel.intensify.interfaces.OnResponseCallback;
import com.mitevel.intensify.managers.DialogManager;
import com.mitevel.intensify.managers.PublishUserActionManager;
import com.mitevel.intensify.managers.StorageManager;
import com.mitevel.intensify.model.beacon.BeaconNotificationRequest;
import com.mitevel.intensify.model.beacon.BeaconNotificationResponse;
import com.mitevel.intensify.notification.PushMessagingService;
import com.mitevel.intensify.server.controllers.ApiController;
import com.mitevel.intensify.server.controllers.RequestGenerator;
import com.mitevel.intensify.utils.LogUtil;

import java.time.LocalDate;

/**
 * Beacon monitoring through the Estimote SDK while the user has beacon notifications on, the
 * server's notification for a beacon that comes in range, and the dialog for a beacon notification.
 */
public class BeaconsManager {

    public static final String TAG = "BeaconsManager";
    private static final String REGION_ID = "intensify";

    private static BeaconsManager instance;

    private BeaconManager beaconManager;

    /**
     * Lazily creates the single instance. The beaconManager field it holds is the state that start
     * and stop share.
     */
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
        // A non-null field means monitoring is already set up, so repeated calls never open a
        // second SDK connection.
        if (beaconManager != null) {
            return;
        }
        // The application context is captured instead of the activity, so the listener, which
        // lives as long as the manager, holds no reference to the activity.
        final Context context = activity.getApplicationContext();
        final BeaconManager manager = new BeaconManager(context);
        // The field is assigned before connect, so a second start during the asynchronous
        // connection already returns early at the null check.
        beaconManager = manager;
        // Every beacon in the reported list gets its own server request, so several beacons at
        // once mean several requests.
        manager.setMonitoringListener((region, beacons) -> {
            for (Beacon beacon : beacons) {
                askForNotification(context, beacon);
            }
        });
        manager.connect(new BeaconManager.ServiceReadyCallback() {
            @Override
            public void onServiceReady() {
                // Monitoring starts only inside the ready callback, after the service is
                // connected. Null UUID, major and minor match every beacon.
                manager.startMonitoring(new BeaconRegion(REGION_ID, null, null, null));
            }
        });
    }

    /** Stops monitoring; safe when it never started. */
    public void stopEstimoteBeaconsServices() {
        if (beaconManager != null) {
            beaconManager.disconnect();
            // Clearing the field lets startEstimoteBeaconsServices set everything up again later.
            beaconManager = null;
        }
    }

    /**
     * Asks the server for the notification of the beacon seen at the selected location, and hands a
     * due one on as a push is handed on (PushMessagingService.handOn). A beacon the server does not
     * know has none.
     */
    private void askForNotification(final Context context, Beacon beacon) {
        try {
            BeaconNotificationRequest beaconNotificationRequest = new BeaconNotificationRequest();
            beaconNotificationRequest.setProximity_uuid(beacon.getProximityUUID().toString());
            beaconNotificationRequest.setMajor(beacon.getMajor());
            beaconNotificationRequest.setMinor(beacon.getMinor());
            beaconNotificationRequest.setLocation_id(StorageManager.getInstance().getLocationId());
            ApiController.getInstance().getNotificationRedirection(RequestGenerator.createRequest(beaconNotificationRequest, StorageManager.getInstance().prepareLoginAuthData(), true), new OnResponseCallback() {
                @Override
                public void onSuccess(Object object) {
                    BeaconNotificationResponse beaconNotificationResponse = (BeaconNotificationResponse) object;
                    BeaconNotificationPush beaconNotificationPush = beaconNotificationResponse.getData();
                    // The conditions are checked in this order, and the check short-circuits.
                    // isDue, which saves the day, therefore runs only for result 1 with a payload
                    // present.
                    if (beaconNotificationResponse.getResult() == 1 && beaconNotificationPush != null && isDue(beaconNotificationPush)) {
                        // Both intents carry the same payload under different extra keys: one is
                        // the BROADCAST_NOTIFICATION_RECEIVED broadcast, the other targets
                        // SplashActivity.
                        PushMessagingService.handOn(context, beaconNotificationPush.getMessage(),
                                new Intent(AppData.BROADCAST_NOTIFICATION_RECEIVED).putExtra(AppData.INTENT_EXTRA.BEACON.value(), beaconNotificationPush),
                                new Intent(context, SplashActivity.class).putExtra(AppData.INTENT_EXTRA.PUSH_NOTIF_BEACON.value(), beaconNotificationPush));
                    }
                }

                @Override
                public void onFailure() {
                }
            });
        } catch (Exception e) {
            // Any exception while building or sending the request, for example a beacon without a
            // proximity UUID, is logged and that beacon is skipped.
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "askForNotification ", e);
        }
    }

    /**
     * A "once" notification is due the first time only, any other ("daily") once a day; the day it
     * was last handed on is kept per notification id.
     */
    private boolean isDue(BeaconNotificationPush beaconNotificationPush) {
        // LocalDate.toString gives the ISO year-month-day form, so plain string equality tells
        // whether the stored day is today.
        String today = LocalDate.now().toString();
        String lastShown = StorageManager.getInstance().getBeaconNotificationShown(beaconNotificationPush.getNotification_id());
        // Trace: with no stored day the result is true whatever the frequency. A stored day with
        // frequency ONCE gives false. A stored day with any other frequency gives false only when
        // it equals today.
        if (lastShown != null && (AppData.BEACON_FREQUENCY.ONCE.value().equals(beaconNotificationPush.getFrequency()) || today.equals(lastShown))) {
            return false;
        }
        // The day is saved inside the check, so a true result must be followed by handing the
        // notification on, or that day's showing is used up.
        StorageManager.getInstance().saveBeaconNotificationShown(beaconNotificationPush.getNotification_id(), today);
        return true;
    }

    /** Shows the notification's message; OK records it as seen for a logged-in user. */
    public void showBeaconDialogMessage(final BeaconNotificationPush beacon, final Activity activity) {
        DialogManager.getInstance(activity).showNotificationDialog(beacon.getMessage(), new DialogManager.baseButtonsCallback() {
            @Override
            public void positiveClick() {
                // A guest can still read and dismiss the dialog; only the publish call needs a
                // logged-in user.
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
