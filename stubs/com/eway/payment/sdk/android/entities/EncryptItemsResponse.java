// Stand-in for the eWAY Rapid SDK (not served here): the items encryptValues returns, or its error codes (comma-separated).
package com.eway.payment.sdk.android.entities;

import com.eway.payment.sdk.android.beans.NVPair;

import java.util.ArrayList;

public class EncryptItemsResponse {
    private final ArrayList<NVPair> items;
    private final String errors;

    public EncryptItemsResponse(ArrayList<NVPair> items, String errors) {
        this.items = items;
        this.errors = errors;
    }

    public ArrayList<NVPair> getItems() {
        return items;
    }

    public String getErrors() {
        return errors;
    }
}
