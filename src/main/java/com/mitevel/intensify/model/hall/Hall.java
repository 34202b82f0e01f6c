/*
 * One section group of an event's hall from HallDetailsResponse. It holds the ticket types,
 * limits, currency, concession flag, custom entries, coupons and pay-method fees.
 */
package com.mitevel.intensify.model.hall;

import java.util.List;

public class Hall {
    /**
     * numbered is an int flag, not a boolean, so compare it as a number.
     */
    private int numbered;
    private int section_group_id;
    private String section_group_label;
    private List<TicketCollection> tickets;
    private String currency;
    /**
     * ticket_limit and concession_limit are primitives, so absent values read as 0.
     */
    private int ticket_limit;
    private int concession_limit;
    /**
     * A string flag rather than a boolean, so it must be compared as text.
     */
    private String has_active_concessions;
    private List<Object> custom;
    private List<Coupon> coupons;
    private List<PayMethodFee> pay_methods;

    public int getNumbered() { return numbered; }
    public int getSection_group_id() { return section_group_id; }
    public String getSection_group_label() { return section_group_label; }
    public List<TicketCollection> getTickets() { return tickets; }
    public String getCurrency() { return currency; }
    public int getTicket_limit() { return ticket_limit; }
    public int getConcession_limit() { return concession_limit; }
    public String getHas_active_concessions() { return has_active_concessions; }
    public List<Object> getCustom() { return custom; }
    public List<Coupon> getCoupons() { return coupons; }
    public List<PayMethodFee> getPay_methods() { return pay_methods; }
}
