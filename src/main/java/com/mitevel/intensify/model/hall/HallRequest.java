/*
 * Write-only query body with one primitive int id and one optional boxed id.
 */
package com.mitevel.intensify.model.hall;

/**
 * event_id alone asks for the halls of an event; with section_group_id, for that hall's layout.
 */
public class HallRequest {
    private int event_id;
    /**
     * Boxed so it can stay null when it is not wanted. event_id is a primitive and reads 0 if
     * never set.
     */
    private Integer section_group_id;

    public void setEvent_id(int event_id) { this.event_id = event_id; }
    public void setSection_group_id(Integer section_group_id) { this.section_group_id = section_group_id; }
}
