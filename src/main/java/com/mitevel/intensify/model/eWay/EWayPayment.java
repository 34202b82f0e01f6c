package com.mitevel.intensify.model.eWay;

import java.util.HashMap;

public class EWayPayment {
    private String app_user_id;
    private String booking_id;
    private String approved;
    private HashMap<String, String> pos_data;

    public void setApp_user_id(String app_user_id) { this.app_user_id = app_user_id; }
    public void setBooking_id(String booking_id) { this.booking_id = booking_id; }
    public void setApproved(String approved) { this.approved = approved; }
    public void setPos_data(HashMap<String, String> pos_data) { this.pos_data = pos_data; }
}
