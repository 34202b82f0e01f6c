/*
 * Seat map of one section group: the available seat count, the Stage, one shared seat width and
 * height, and the Sections whose Rows hold the Seats.
 */
package com.mitevel.intensify.model.hall;

import java.util.List;

public class HallLayout {
    private int available_seats;
    private Stage stage;
    private float seat_width;
    private float seat_height;
    private List<Section> sections;

    public int getAvailable_seats() { return available_seats; }
    public Stage getStage() { return stage; }
    public float getSeat_width() { return seat_width; }
    public float getSeat_height() { return seat_height; }
    public List<Section> getSections() { return sections; }
}
