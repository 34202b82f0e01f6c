/*
 * Reply to a ticket order: a BaseResponse plus a booking_id and a data field, both read as plain
 * strings.
 */
package com.mitevel.intensify.model.booking;

import com.mitevel.intensify.model.BaseResponse;

public class POSserviceResponse extends BaseResponse {
    private String booking_id;
    private String data;

    public String getBooking_id() { return booking_id; }
    public String getData() { return data; }
}
