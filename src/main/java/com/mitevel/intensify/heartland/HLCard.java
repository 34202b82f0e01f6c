/*
 * Holds a card's number, expiry and CVV for HeartlandToken, which reads them through the
 * package-private getters. It also works out the card scheme from the number's leading digits
 * alone.
 */
package com.mitevel.intensify.heartland;

/**
 * A card to be tokenized by HeartlandToken.
 */
public class HLCard {

    private String number;
    private int expMonth;
    private int expYear;
    private String cvv;

    public void setNumber(String number) {
        this.number = number;
    }

    public void setExpMonth(int expMonth) {
        this.expMonth = expMonth;
    }

    public void setExpYear(int expYear) {
        this.expYear = expYear;
    }

    public void setCvv(String cvv) {
        this.cvv = cvv;
    }

    String getNumber() {
        return number;
    }

    int getExpMonth() {
        return expMonth;
    }

    int getExpYear() {
        return expYear;
    }

    String getCvv() {
        return cvv;
    }

    /**
     * The card scheme from the number's leading digits: "visa", "mastercard", "amex", "discover",
     * "jcb" (the names Utility.getCreditCardIcon knows), or "unknown".
     */
    public String getCardType() {
        // Non-digits are dropped first, so "4111 1111" and "4111-1111" match alike. A null number
        // behaves as an empty one.
        String digits = number == null ? "" : number.replaceAll("\\D", "");
        // Fewer than four digits gives "unknown", which also keeps substring(0, 4) below in range.
        if (digits.length() < 4) {
            return "unknown";
        }
        int two = Integer.parseInt(digits.substring(0, 2));
        int three = Integer.parseInt(digits.substring(0, 3));
        int four = Integer.parseInt(digits.substring(0, 4));
        // The checks run in order and the first match wins. For example, prefix 5412 gives two =
        // 54, so mastercard. Prefix 6445 fails the 6011 and 65 tests, but three = 644, so
        // discover. Prefix 3530 reaches the last test with four = 3530, so jcb.
        if (digits.startsWith("4")) {
            return "visa";
        } else if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720)) {
            return "mastercard";
        } else if (two == 34 || two == 37) {
            return "amex";
        } else if (four == 6011 || two == 65 || (three >= 644 && three <= 649)) {
            return "discover";
        } else if (four >= 3528 && four <= 3589) {
            return "jcb";
        }
        return "unknown";
    }
}
