/*
 * A BaseResponse reply that carries one Booking in its booking field.
 */
package com.mitevel.intensify.model.booking;

import com.mitevel.intensify.model.BaseResponse;

public class BookingDetailsResponse extends BaseResponse {
    private Booking booking;

    public Booking getBooking() { return booking; }
}
