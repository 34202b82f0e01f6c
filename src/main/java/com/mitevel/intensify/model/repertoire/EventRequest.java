/*
 * Body for an event call: the Integer fields that stay null are left out of the JSON, while
 * idEvent is an int and always goes out, as 0 if never set.
 */
package com.mitevel.intensify.model.repertoire;

public class EventRequest {
    private Integer location_id;
    private int idEvent;
    private Integer app_user_id;

    public void setLocation_id(Integer location_id) { this.location_id = location_id; }
    public void setIdEvent(int idEvent) { this.idEvent = idEvent; }
    public void setApp_user_id(Integer app_user_id) { this.app_user_id = app_user_id; }
}
