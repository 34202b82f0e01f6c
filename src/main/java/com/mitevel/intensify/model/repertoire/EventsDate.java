/*
 * One day of the events-dates reply: the date text and the repertoire titles playing on that day.
 */
package com.mitevel.intensify.model.repertoire;

import java.util.List;

public class EventsDate {
    private String event_date;
    private List<Repertoire> repertoire_list;

    public String getEvent_date() { return event_date; }
    public List<Repertoire> getRepertoire_list() { return repertoire_list; }
}
