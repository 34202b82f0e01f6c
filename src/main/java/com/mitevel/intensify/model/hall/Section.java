/*
 * A block of the seat map placed at position_x and position_y with a width, height and rotation,
 * holding Rows. show_label, show_row_label and x_map_row are int settings, and code is its text
 * code.
 */
package com.mitevel.intensify.model.hall;

import java.util.List;

public class Section {
    private float position_x;
    private float position_y;
    private float width;
    private float height;
    private float rotation;
    private int show_label;
    private int show_row_label;
    private int x_map_row;
    private String code;
    private List<Row> rows;

    public float getPosition_x() { return position_x; }
    public float getPosition_y() { return position_y; }
    public float getWidth() { return width; }
    public float getHeight() { return height; }
    public float getRotation() { return rotation; }
    public int getShow_label() { return show_label; }
    public int getShow_row_label() { return show_row_label; }
    public int getX_map_row() { return x_map_row; }
    public String getCode() { return code; }
    public List<Row> getRows() { return rows; }
}
