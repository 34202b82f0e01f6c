/*
 * One stored card as returned by the server. payment_token_id identifies the card in
 * RemoveCreditCardRequest, and the card type, last four digits and expiry month and year are
 * strings.
 */
package com.mitevel.intensify.model.creditCards;

public class GetUserCreditCardsData {
    private String payment_token_id;
    private String card_type;
    private String last_four;
    private String exp_month;
    private String exp_year;

    public String getPayment_token_id() { return payment_token_id; }
    public String getCard_type() { return card_type; }
    public String getLast_four() { return last_four; }
    public String getExp_month() { return exp_month; }
    public String getExp_year() { return exp_year; }
}
