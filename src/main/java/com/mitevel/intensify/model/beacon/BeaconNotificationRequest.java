/*
 * Request body that identifies one sighted beacon and the location it belongs to.
 */
package com.mitevel.intensify.model.beacon;

/** URL_NOTIF_REDIRECT: the beacon seen (its proximity UUID, major and minor) at the selected location. */
public class BeaconNotificationRequest {
    private String proximity_uuid;
    /**
     * major and minor are ints, so they are 0 when left unset.
     */
    private int major;
    private int minor;
    private String location_id;

    public void setProximity_uuid(String proximity_uuid) { this.proximity_uuid = proximity_uuid; }
    public void setMajor(int major) { this.major = major; }
    public void setMinor(int minor) { this.minor = minor; }
    public void setLocation_id(String location_id) { this.location_id = location_id; }
}
