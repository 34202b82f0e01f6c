/*
 * Body that removes one stored card, named by its payment_token_id from GetUserCreditCardsData,
 * for an int app_user_id.
 */
package com.mitevel.intensify.model.creditCards;

public class RemoveCreditCardRequest {
    private int app_user_id;
    private String payment_token_id;

    public void setApp_user_id(int app_user_id) { this.app_user_id = app_user_id; }
    public void setPayment_token_id(String payment_token_id) { this.payment_token_id = payment_token_id; }
}
