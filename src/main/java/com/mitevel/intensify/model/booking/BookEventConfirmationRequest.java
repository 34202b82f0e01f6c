/*
 * Request body that settles an existing booking, given by booking_id for app_user_id, with all ids
 * and the approved flag as strings.
 */
package com.mitevel.intensify.model.booking;

import java.util.HashMap;

/**
 * approved "1" confirms (pays) the booking, "0" releases its seats.
 */
public class BookEventConfirmationRequest {
    private String app_user_id;
    private String booking_id;
    private String approved;
    private String transaction_id;
    /**
     * Extra string key-value data sent with the confirmation; it stays null until setPos_data is
     * called.
     */
    private HashMap<String, String> pos_data;

    public void setApp_user_id(String app_user_id) { this.app_user_id = app_user_id; }
    public void setBooking_id(String booking_id) { this.booking_id = booking_id; }
    public void setApproved(String approved) { this.approved = approved; }
    public void setTransaction_id(String transaction_id) { this.transaction_id = transaction_id; }
    public void setPos_data(HashMap<String, String> pos_data) { this.pos_data = pos_data; }
}
