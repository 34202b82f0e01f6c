/*
 * Body that asks for the concessions of a location_id at a given datetime string; both fields are
 * write-only.
 */
package com.mitevel.intensify.model.concessions;

public class ConcessionRequest {
    private String location_id;
    private String datetime;

    public void setLocation_id(String location_id) { this.location_id = location_id; }
    public void setDatetime(String datetime) { this.datetime = datetime; }
}
