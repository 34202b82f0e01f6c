/*
 * Mirrors the token service's JSON reply so that Gson can fill it in HeartlandToken. When the
 * object is serialized, the four setters add extra card fields to it. The field names are the JSON
 * keys, so renaming a field changes what is read from the service and what is sent to the backend.
 */
package com.mitevel.intensify.heartland;

/**
 * The token service's reply (see HeartlandToken), sent on to the backend as JSON. card_type,
 * exp_month, exp_year and last_four are added by the app when the card is to be saved.
 */
public class HLToken {

    private String token_value;
    private String token_type;
    private String token_expire;
    private Card card;
    private Error error;
    /**
     * These four fields are never filled from the reply and stay null until the app sets them.
     */
    private String card_type;
    private String exp_month;
    private String exp_year;
    private String last_four;

    public void setCard_type(String card_type) {
        this.card_type = card_type;
    }

    public void setExp_month(String exp_month) {
        this.exp_month = exp_month;
    }

    public void setExp_year(String exp_year) {
        this.exp_year = exp_year;
    }

    public void setLast_four(String last_four) {
        this.last_four = last_four;
    }

    /** The masked number the service returns. */
    public static class Card {
        private String number;
    }

    /** Set instead of token_value when the service rejects the card. */
    public static class Error {
        private String code;
        private String message;
        private String param;
    }
}
