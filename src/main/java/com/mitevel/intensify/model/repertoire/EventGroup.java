/*
 * A named group of events inside a Repertoire, cloneable so that a copy can be given its own event
 * list.
 */
package com.mitevel.intensify.model.repertoire;

import java.util.List;

public class EventGroup implements Cloneable {
    private String group_name;
    private List<Event> eventsCollection;

    public String getGroup_name() { return group_name; }
    public List<Event> getEventsCollection() { return eventsCollection; }
    public void setEventsCollection(List<Event> eventsCollection) { this.eventsCollection = eventsCollection; }

    @Override
    public EventGroup clone() {
        try {
            // This is a shallow copy: the clone shares eventsCollection until setEventsCollection
            // gives it a new list, which leaves the original group untouched.
            return (EventGroup) super.clone();
        } catch (CloneNotSupportedException e) {
            // This cannot happen, because the class implements Cloneable.
            throw new AssertionError(e);
        }
    }
}
