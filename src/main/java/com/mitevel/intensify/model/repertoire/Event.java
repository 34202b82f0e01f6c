/*
 * Gson model of one dated event of a repertoire title: an int id plus date, time, venue and
 * free-text fields.
 */
package com.mitevel.intensify.model.repertoire;

public class Event {
    private int event_id;
    private String event_date;
    private String event_time;
    private String venue_name;
    /**
     * details and restrictions stay "" when the reply lacks these keys; an explicit JSON null
     * still makes them null.
     */
    private String details = "";
    private String restrictions = "";
    private String event_timetable;

    public int getEvent_id() { return event_id; }
    public String getEvent_date() { return event_date; }
    public String getEvent_time() { return event_time; }
    public String getVenue_name() { return venue_name; }
    public String getDetails() { return details; }
    public String getRestrictions() { return restrictions; }
    public String getEvent_timetable() { return event_timetable; }
}
