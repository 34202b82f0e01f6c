/*
 * BaseResponse reply that gives a gift card's amount as a string.
 */
package com.mitevel.intensify.model.giftMoney;

import com.mitevel.intensify.model.BaseResponse;

public class GiftCardValueResponse extends BaseResponse {
    private String amount;

    public String getAmount() { return amount; }
}
