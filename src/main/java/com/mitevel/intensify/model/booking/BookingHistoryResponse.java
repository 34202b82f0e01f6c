/*
 * A BaseResponse reply whose data field lists Booking records. getData returns the stored list,
 * which may be null.
 */
package com.mitevel.intensify.model.booking;

import com.mitevel.intensify.model.BaseResponse;
import java.util.List;

public class BookingHistoryResponse extends BaseResponse {
    private List<Booking> data;

    public List<Booking> getData() { return data; }
}
