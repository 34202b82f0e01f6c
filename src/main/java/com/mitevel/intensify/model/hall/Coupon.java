/*
 * A coupon offered with a Hall or ConcessionDetailsData, with a string id, name and discount from
 * the server.
 */
package com.mitevel.intensify.model.hall;

/**
 * amount: how many of this coupon the user holds; selectedSpinnerValue: how many the user picked (app state).
 */
public class Coupon {
    private String coupon_id;
    private String name;
    private String discount;
    private int amount;
    /**
     * Starts at 0 and is the only field with a setter, so the pick is stored on the same object
     * the server sent.
     */
    private int selectedSpinnerValue;

    public String getCoupon_id() { return coupon_id; }
    public String getName() { return name; }
    public String getDiscount() { return discount; }
    public int getAmount() { return amount; }
    public int getSelectedSpinnerValue() { return selectedSpinnerValue; }
    public void setSelectedSpinnerValue(int selectedSpinnerValue) { this.selectedSpinnerValue = selectedSpinnerValue; }
}
