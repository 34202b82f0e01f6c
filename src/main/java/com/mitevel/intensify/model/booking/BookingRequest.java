/*
 * Request body that names one booking by its string booking_id and is write-only.
 */
package com.mitevel.intensify.model.booking;

public class BookingRequest {
    private String booking_id;

    public void setBooking_id(String booking_id) { this.booking_id = booking_id; }
}
