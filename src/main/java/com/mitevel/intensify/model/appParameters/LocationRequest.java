/*
 * Request body naming one location by its id, as a string.
 */
package com.mitevel.intensify.model.appParameters;

public class LocationRequest {
    private String location_id;

    public void setLocation_id(String location_id) { this.location_id = location_id; }
}
