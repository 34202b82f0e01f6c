/*
 * Body that looks up a gift card by serial and pin at a location_id; all three are strings set by
 * the app.
 */
package com.mitevel.intensify.model.giftMoney;

public class GiftCardRequest {
    private String location_id;
    private String pin;
    private String serial;

    public void setLocation_id(String location_id) { this.location_id = location_id; }
    public void setPin(String pin) { this.pin = pin; }
    public void setSerial(String serial) { this.serial = serial; }
}
