/*
 * One order line: an int concession_id and its amount. ConcessionItem holds the id as a String, so
 * the id must be parsed to fill this.
 */
package com.mitevel.intensify.model.concessions;

public class ConcessionSelected {
    private int amount;
    private int concession_id;

    public void setAmount(int amount) { this.amount = amount; }
    public void setConcession_id(int concession_id) { this.concession_id = concession_id; }
}
