/*
 * Totals of a concession order as float subtotal, tax and fee, plus a transaction_url string.
 * Absent numbers read as 0.0 because the fields are primitives.
 */
package com.mitevel.intensify.model.concessions;

public class ConcessionsOrderData {
    private float concessions_subtotal;
    private float concessions_tax;
    private float concessions_fee;
    private String transaction_url;

    public float getConcessions_subtotal() { return concessions_subtotal; }
    public float getConcessions_tax() { return concessions_tax; }
    public float getConcessions_fee() { return concessions_fee; }
    public String getTransaction_url() { return transaction_url; }
}
