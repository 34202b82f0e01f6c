/*
 * A pay method name paired with its ticket_fee; both are strings from the server.
 */
package com.mitevel.intensify.model.hall;

public class PayMethodFee {
    private String pay_method;
    private String ticket_fee;

    public String getPay_method() { return pay_method; }
    public String getTicket_fee() { return ticket_fee; }
}
