/*
 * Reply to a beacon request, carrying the BeaconNotificationPush in data alongside result and msg.
 */
package com.mitevel.intensify.model.beacon;

import com.mitevel.intensify.beacons.BeaconNotificationPush;
import com.mitevel.intensify.model.BaseResponse;

public class BeaconNotificationResponse extends BaseResponse {
    private BeaconNotificationPush data;

    public BeaconNotificationPush getData() { return data; }
}
