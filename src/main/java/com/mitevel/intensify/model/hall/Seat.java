/*
 * One seat of the hall map as sent by the server. It holds ids, drawing position, a type and
 * status, a disclaimer, the offered ticket types with price and tax, points, a group, and related
 * seat numbers.
 */
package com.mitevel.intensify.model.hall;

import java.util.List;

public class Seat {
    private int seat_id;
    private int seat_num;
    private float position_x;
    private float position_y;
    /**
     * is_clickable and internet are int flags, so compare them with numbers rather than treating
     * them as booleans.
     */
    private int is_clickable;
    private int internet;
    private String seat_type;
    private String seat_status;
    private String disclaimer;
    private String ticket_code;
    private List<TicketCollection> tickets;
    /**
     * price and tax are strings, while points is a float; POSseat keeps all three as strings, so
     * points needs converting.
     */
    private String price;
    private String tax;
    private float points;
    private int group;
    /**
     * A list of Integer values that may be null when the reply omits it.
     */
    private List<Integer> related_seats;

    public int getSeat_id() { return seat_id; }
    public int getSeat_num() { return seat_num; }
    public float getPosition_x() { return position_x; }
    public float getPosition_y() { return position_y; }
    public int getIs_clickable() { return is_clickable; }
    public int getInternet() { return internet; }
    public String getSeat_type() { return seat_type; }
    public String getSeat_status() { return seat_status; }
    public String getDisclaimer() { return disclaimer; }
    public String getTicket_code() { return ticket_code; }
    public List<TicketCollection> getTickets() { return tickets; }
    public String getPrice() { return price; }
    public String getTax() { return tax; }
    public float getPoints() { return points; }
    public int getGroup() { return group; }
    public List<Integer> getRelated_seats() { return related_seats; }
}
