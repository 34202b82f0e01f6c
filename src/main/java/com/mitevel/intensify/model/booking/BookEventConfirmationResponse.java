/*
 * Reply to a booking confirmation: the resulting Booking, plus an error_code string alongside
 * result and msg.
 */
package com.mitevel.intensify.model.booking;

import com.mitevel.intensify.model.BaseResponse;

public class BookEventConfirmationResponse extends BaseResponse {
    private Booking booking;
    private String error_code;

    public Booking getBooking() { return booking; }
    public String getError_code() { return error_code; }
}
