/*
 * Body of claimItem naming the prize to claim; an unset item_id goes out as 0 because it is an
 * int.
 */
package com.mitevel.intensify.model.profile;

public class ClaimItemRequest {
    private int item_id;

    public void setItem_id(int item_id) { this.item_id = item_id; }
}
