/*
 * A Parcelable value object. The two final fields pass through writeToParcel and the Parcel
 * constructor in the same order, message then notification_id, and CREATOR rebuilds the object on
 * the receiving side.
 */
package com.mitevel.intensify.beacons;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A beacon notification handed to MainActivity (intent extra "beacon"): the message to show and
 * the id of the notification it came from. The server's reply (URL_NOTIF_REDIRECT) also gives its
 * frequency (AppData.BEACON_FREQUENCY), which BeaconsManager reads before handing it on.
 */
public class BeaconNotificationPush implements Parcelable {

    private final String message;
    private final String notification_id;
    private String frequency;

    public BeaconNotificationPush(String message, String notification_id) {
        this.message = message;
        this.notification_id = notification_id;
    }

    /**
     * Must read the strings in the same order writeToParcel writes them; adding a field means
     * changing both methods.
     */
    protected BeaconNotificationPush(Parcel in) {
        message = in.readString();
        notification_id = in.readString();
    }

    public String getMessage() {
        return message;
    }

    public String getNotification_id() {
        return notification_id;
    }

    public String getFrequency() {
        return frequency;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(message);
        dest.writeString(notification_id);
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    /**
     * Required by the platform to unparcel; newArray backs the typed arrays used when several of
     * these are read.
     */
    public static final Creator<BeaconNotificationPush> CREATOR = new Creator<BeaconNotificationPush>() {
        @Override
        public BeaconNotificationPush createFromParcel(Parcel in) {
            return new BeaconNotificationPush(in);
        }

        @Override
        public BeaconNotificationPush[] newArray(int size) {
            return new BeaconNotificationPush[size];
        }
    };
}
