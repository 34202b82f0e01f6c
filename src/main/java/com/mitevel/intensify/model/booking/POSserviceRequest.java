/*
 * Write-only body of a ticket order. It holds user, event, booking and section group ids, the
 * amount, pay method, currency and money, chosen coupons, seats, ticket collections and the custom
 * customer block. All ids and money values are strings, so any formatting is up to the caller.
 */
package com.mitevel.intensify.model.booking;

import com.mitevel.intensify.model.hall.POSseat;
import com.mitevel.intensify.model.hall.TicketCollection;

import java.util.List;

public class POSserviceRequest {
    private String app_user_id;
    private String event_id;
    private String booking_id;
    private String section_group_id;
    private String amount;
    private String pay_method;
    private String currency;
    private String money;
    private List<SelectedCoupon> coupons;
    private List<POSseat> seats;
    private List<TicketCollection> tickets;
    private CustomPOSData custom;

    public void setApp_user_id(String app_user_id) { this.app_user_id = app_user_id; }
    public void setEvent_id(String event_id) { this.event_id = event_id; }
    public void setBooking_id(String booking_id) { this.booking_id = booking_id; }
    public void setSection_group_id(String section_group_id) { this.section_group_id = section_group_id; }
    public void setAmount(String amount) { this.amount = amount; }
    public void setPay_method(String pay_method) { this.pay_method = pay_method; }
    public void setCurrency(String currency) { this.currency = currency; }
    public void setMoney(String money) { this.money = money; }
    public void setCoupons(List<SelectedCoupon> coupons) { this.coupons = coupons; }
    /**
     * seats is the only list with a getter, so code can read back and rewrite the POSseat entries
     * after setting them. setSeats keeps the given list reference, so later changes to that list
     * show in the request.
     */
    public List<POSseat> getSeats() { return seats; }
    public void setSeats(List<POSseat> seats) { this.seats = seats; }
    public void setTickets(List<TicketCollection> tickets) { this.tickets = tickets; }
    public void setCustom(CustomPOSData custom) { this.custom = custom; }
}
