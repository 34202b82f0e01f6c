/*
 * Reply to a concession order: a BaseResponse with the ConcessionsOrderData totals and a
 * booking_id string.
 */
package com.mitevel.intensify.model.concessions;

import com.mitevel.intensify.model.BaseResponse;

public class ConcessionsOrderResponse extends BaseResponse {
    private ConcessionsOrderData data;
    private String booking_id;

    public ConcessionsOrderData getData() { return data; }
    public String getBooking_id() { return booking_id; }
}
