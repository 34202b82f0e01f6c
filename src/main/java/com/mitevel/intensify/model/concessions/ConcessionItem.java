/*
 * One orderable concession with a string id, name and price sent by the server.
 */
package com.mitevel.intensify.model.concessions;

public class ConcessionItem {
    private String concession_id;
    private String name;
    private String price;
    /**
     * A count set in the app that starts at 0; this is the only field with a setter.
     */
    private int selectedAmount;

    public String getConcession_id() { return concession_id; }
    public String getName() { return name; }
    public String getPrice() { return price; }
    public int getSelectedAmount() { return selectedAmount; }
    public void setSelectedAmount(int selectedAmount) { this.selectedAmount = selectedAmount; }
}
