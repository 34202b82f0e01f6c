/*
 * A ticket type with a name, code, qty and string price, tax and points. amount is an int and is
 * the one server value the app can set.
 */
package com.mitevel.intensify.model.hall;

public class TicketCollection {
    private String name;
    private int amount;
    private String qty;
    private String code;
    private String price;
    private String tax;
    private String points;
    /**
     * Starts true for each new instance and is transient, so it is left out of serialization.
     */
    private transient boolean visible = true;

    public String getName() { return name; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public String getQty() { return qty; }
    public String getCode() { return code; }
    public String getPrice() { return price; }
    public String getTax() { return tax; }
    public String getPoints() { return points; }
    public void setVisible(boolean visible) { this.visible = visible; }

    public boolean isVisible() { return visible; }
}
