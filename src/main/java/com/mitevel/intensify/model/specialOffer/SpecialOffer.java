/*
 * Gson model of one special offer, shared by the list reply and the details reply; missing keys
 * leave the strings null and the id at 0.
 */
package com.mitevel.intensify.model.specialOffer;

public class SpecialOffer {
    private int offer_id;
    private String title;
    private String description;
    private String image;

    public int getOffer_id() { return offer_id; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getImage() { return image; }
}
