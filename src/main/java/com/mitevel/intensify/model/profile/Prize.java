/*
 * Gson model shared by the prize list and winning history replies; Gson fills each field by its
 * name, so every name must match its JSON key.
 */
package com.mitevel.intensify.model.profile;

/**
 * A prize the user can claim with points; in the winning history, date is when it was claimed.
 */
public class Prize {
    private int item_id;
    private String name;
    /**
     * A reply without a points key leaves this at 0.
     */
    private int points;
    private String image;
    private String date;

    public int getItem_id() { return item_id; }
    public String getName() { return name; }
    public int getPoints() { return points; }
    public String getImage() { return image; }
    public String getDate() { return date; }
}
