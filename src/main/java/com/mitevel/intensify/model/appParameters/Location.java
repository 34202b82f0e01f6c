/*
 * A location as the backend describes it; every field is a string, even the id and the
 * has_active_concessions flag. StorageManager stores the selected location as Gson JSON, so the
 * field names are the stored keys, and renaming a field would drop its value from a saved
 * location.
 */
package com.mitevel.intensify.model.appParameters;

public class Location {
    private String location_id;
    private String location_name;
    private String address;
    private String city;
    private String country;
    private String phone;
    private String website_url;
    private String gps_location;
    private String has_active_concessions;

    public String getLocation_id() { return location_id; }
    public String getLocation_name() { return location_name; }
    public String getAddress() { return address; }
    public String getCity() { return city; }
    public String getCountry() { return country; }
    public String getPhone() { return phone; }
    public String getWebsite_url() { return website_url; }
    public String getGps_location() { return gps_location; }
    /**
     * The only setter here, so gps_location is the one field callers can change after parsing.
     */
    public void setGps_location(String gps_location) { this.gps_location = gps_location; }
    public String getHas_active_concessions() { return has_active_concessions; }
}
