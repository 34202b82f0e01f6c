/*
 * The stage of a hall layout: an int visibility flag and its label.
 */
package com.mitevel.intensify.model.hall;

public class Stage {
    private int is_stage_visible;
    private String label;

    public int getIs_stage_visible() { return is_stage_visible; }
    public String getLabel() { return label; }
}
