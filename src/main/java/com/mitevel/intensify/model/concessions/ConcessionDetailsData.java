/*
 * Settings for ordering concessions from a ConcessionDetailsResponse: work hours by date,
 * currency, a limit, an active flag, custom entries, coupons and per-method fees.
 */
package com.mitevel.intensify.model.concessions;

import com.mitevel.intensify.model.hall.Coupon;
import com.mitevel.intensify.model.hall.PayMethodFee;

import java.util.List;

public class ConcessionDetailsData {
    private List<ConcessionsWorkhour> location_workhour;
    private String currency;
    /**
     * This is a plain int, so a missing value reads as 0.
     */
    private int concession_limit;
    /**
     * A string flag rather than a boolean, so compare it as text.
     */
    private String has_active_concessions;
    private List<Object> custom;
    private List<Coupon> coupons;
    private List<PayMethodFee> pay_methods;

    public List<ConcessionsWorkhour> getLocation_workhour() { return location_workhour; }
    public String getCurrency() { return currency; }
    public int getConcession_limit() { return concession_limit; }
    public String getHas_active_concessions() { return has_active_concessions; }
    public List<Object> getCustom() { return custom; }
    public List<Coupon> getCoupons() { return coupons; }
    public List<PayMethodFee> getPay_methods() { return pay_methods; }
}
