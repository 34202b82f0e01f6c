/*
 * Body naming one offer; offer_id is an int, so it goes out as 0 if never set.
 */
package com.mitevel.intensify.model.specialOffer;

public class SpecialOfferRequest {
    private int offer_id;

    public void setOffer_id(int offer_id) { this.offer_id = offer_id; }
}
