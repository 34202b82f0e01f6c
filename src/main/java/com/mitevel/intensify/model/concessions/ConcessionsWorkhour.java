/*
 * One opening window: a date with time_from and time_to, all kept as strings.
 */
package com.mitevel.intensify.model.concessions;

public class ConcessionsWorkhour {
    private String date;
    private String time_from;
    private String time_to;

    public String getDate() { return date; }
    public String getTime_from() { return time_from; }
    public String getTime_to() { return time_to; }
}
