/*
 * Mutable, cloneable selection of one seat. The serialized fields describe the seat for the order,
 * while the transient fields hold the ticket types offered for it and the current pick. Every
 * field has both a getter and a setter except seatType, which can only be written.
 */
package com.mitevel.intensify.model.hall;

import java.util.List;

/**
 * A chosen seat, sent in POSserviceRequest.seats. seat_row holds the row number (Integer) until the
 * payment presenter replaces it with the row label (String). The transient fields are screen state.
 */
public class POSseat implements Cloneable {
    /**
     * seat_id is long, but Seat has an int seat_id, so copying from Seat widens the value without
     * loss.
     */
    private long seat_id;
    private int seat_num;
    /**
     * Anyone reading this must check its runtime type, because a cast to Integer fails once a
     * String label has been stored.
     */
    private Object seat_row;
    private String seat_row_label;
    /**
     * section, seat_price, seat_tax and points are strings, so float points from Seat must be
     * converted.
     */
    private String section;
    private String seat_price;
    private String seat_tax;
    private String points;
    private String ticket_code;
    private String seatType;
    private int group;
    private boolean mainInGroup;
    /**
     * group and relationId are primitives whose unset value is 0.
     */
    private long relationId;
    /**
     * Holds a ticket code apart from ticket_code, so ticket_code can change while this value can
     * still be read.
     */
    private transient String defaultOriginalTicketCode;
    /**
     * Transient only affects serialization; clone still copies this reference, so a clone shares
     * the same list.
     */
    private transient List<TicketCollection> tickets;
    /**
     * Defaults to 0 until it is set.
     */
    private transient int selectedSpinnerPosition;
    /**
     * A reference to one TicketCollection, which clone shares rather than copies.
     */
    private transient TicketCollection selectedTicketCollectionForGroup;

    public long getSeat_id() { return seat_id; }
    public void setSeat_id(long seat_id) { this.seat_id = seat_id; }
    public int getSeat_num() { return seat_num; }
    public void setSeat_num(int seat_num) { this.seat_num = seat_num; }
    public Object getSeat_row() { return seat_row; }
    public void setSeat_row(Object seat_row) { this.seat_row = seat_row; }
    public String getSeat_row_label() { return seat_row_label; }
    public void setSeat_row_label(String seat_row_label) { this.seat_row_label = seat_row_label; }
    public String getSection() { return section; }
    public void setSection(String section) { this.section = section; }
    public String getSeat_price() { return seat_price; }
    public void setSeat_price(String seat_price) { this.seat_price = seat_price; }
    public String getSeat_tax() { return seat_tax; }
    public void setSeat_tax(String seat_tax) { this.seat_tax = seat_tax; }
    public String getPoints() { return points; }
    public void setPoints(String points) { this.points = points; }
    public String getTicket_code() { return ticket_code; }
    public void setTicket_code(String ticket_code) { this.ticket_code = ticket_code; }
    public void setSeatType(String seatType) { this.seatType = seatType; }
    public int getGroup() { return group; }
    public void setGroup(int group) { this.group = group; }
    public boolean isMainInGroup() { return mainInGroup; }
    public void setMainInGroup(boolean mainInGroup) { this.mainInGroup = mainInGroup; }
    public long getRelationId() { return relationId; }
    public void setRelationId(long relationId) { this.relationId = relationId; }
    public String getDefaultOriginalTicketCode() { return defaultOriginalTicketCode; }
    public void setDefaultOriginalTicketCode(String defaultOriginalTicketCode) { this.defaultOriginalTicketCode = defaultOriginalTicketCode; }
    public List<TicketCollection> getTickets() { return tickets; }
    public void setTickets(List<TicketCollection> tickets) { this.tickets = tickets; }
    public int getSelectedSpinnerPosition() { return selectedSpinnerPosition; }
    public void setSelectedSpinnerPosition(int selectedSpinnerPosition) { this.selectedSpinnerPosition = selectedSpinnerPosition; }
    public TicketCollection getSelectedTicketCollectionForGroup() { return selectedTicketCollectionForGroup; }
    public void setSelectedTicketCollectionForGroup(TicketCollection selectedTicketCollectionForGroup) { this.selectedTicketCollectionForGroup = selectedTicketCollectionForGroup; }

    /**
     * Shallow copy through Object.clone. Primitives, strings and the seat_row reference are
     * copied, but the tickets list and selectedTicketCollectionForGroup stay shared with the
     * original. Replace them before changing them on only one copy. Because the class implements
     * Cloneable, Object.clone does not throw the declared exception here.
     */
    @Override
    public POSseat clone() throws CloneNotSupportedException { return (POSseat) super.clone(); }
}
