/*
 * Body that asks for concession settings, keyed by a string location_id.
 */
package com.mitevel.intensify.model.concessions;

public class ConcessionDetailsRequest {
    private String location_id;

    public void setLocation_id(String location_id) { this.location_id = location_id; }
}
