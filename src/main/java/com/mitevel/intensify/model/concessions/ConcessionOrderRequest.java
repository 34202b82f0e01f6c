/*
 * Write-only body of a concession order: booking and user ids, pickup time, currency, pay method,
 * money, coupons, the chosen concessions, location and the custom customer block.
 */
package com.mitevel.intensify.model.concessions;

import com.mitevel.intensify.model.booking.CustomPOSData;
import com.mitevel.intensify.model.booking.SelectedCoupon;

import java.util.List;

public class ConcessionOrderRequest {
    /**
     * Unlike POSserviceRequest, both ids here are ints. A string booking_id from a reply must be
     * parsed before setBooking_id, and an id that is never set goes out as 0.
     */
    private int booking_id;
    private String pickup_datetime;
    private String currency;
    private String pay_method;
    private int app_user_id;
    private String money;
    private List<SelectedCoupon> coupons;
    private List<ConcessionSelected> concessions;
    private String location_id;
    private CustomPOSData custom;

    public void setBooking_id(int booking_id) { this.booking_id = booking_id; }
    public void setPickup_datetime(String pickup_datetime) { this.pickup_datetime = pickup_datetime; }
    public void setCurrency(String currency) { this.currency = currency; }
    public void setPay_method(String pay_method) { this.pay_method = pay_method; }
    public void setApp_user_id(int app_user_id) { this.app_user_id = app_user_id; }
    public void setMoney(String money) { this.money = money; }
    public void setCoupons(List<SelectedCoupon> coupons) { this.coupons = coupons; }
    public void setConcessions(List<ConcessionSelected> concessions) { this.concessions = concessions; }
    public void setLocation_id(String location_id) { this.location_id = location_id; }
    public void setCustom(CustomPOSData custom) { this.custom = custom; }
}
