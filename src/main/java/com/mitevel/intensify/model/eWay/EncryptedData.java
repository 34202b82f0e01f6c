/*
 * Write-only holder of the card number, CVN and expiry month and year as strings. The class does
 * no encryption itself, and its setters store whatever strings they are given.
 */
package com.mitevel.intensify.model.eWay;

public class EncryptedData {
    private String card;
    private String CVN;
    private String expiry_month;
    private String expiry_year;

    public void setCard(String card) { this.card = card; }
    public void setCVN(String CVN) { this.CVN = CVN; }
    public void setExpiry_month(String expiry_month) { this.expiry_month = expiry_month; }
    public void setExpiry_year(String expiry_year) { this.expiry_year = expiry_year; }
}
