/*
 * Read-only record of one booking: title, date, time, venue, seats, total, currency and status are
 * all strings. There are no setters or constructor, so the values must come from reflective
 * deserialization of a reply.
 */
package com.mitevel.intensify.model.booking;

public class Booking {
    private String booking_id;
    private String event_title;
    private String event_date;
    private String event_time;
    private String venue_name;
    private String seats;
    private String total;
    private String currency;
    private String status;

    public String getBooking_id() { return booking_id; }
    public String getEvent_title() { return event_title; }
    public String getEvent_date() { return event_date; }
    public String getEvent_time() { return event_time; }
    public String getVenue_name() { return venue_name; }
    public String getSeats() { return seats; }
    public String getTotal() { return total; }
    public String getCurrency() { return currency; }
    public String getStatus() { return status; }
}
