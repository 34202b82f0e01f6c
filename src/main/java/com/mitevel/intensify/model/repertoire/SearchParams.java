/*
 * Gson-serialized search body: the strings left null drop out of the JSON, while page and per_page
 * are ints and always go out, as 0 when never set.
 */
package com.mitevel.intensify.model.repertoire;

/**
 * Body of getRepertoireList and getAllEventsDates: the location, an optional title filter and date, the page.
 */
public class SearchParams {
    private String location_id;
    private String event_title;
    private String on_date;
    private int page;
    private int per_page;

    public void setLocation_id(String location_id) { this.location_id = location_id; }
    public void setEvent_title(String event_title) { this.event_title = event_title; }
    /**
     * on_date is the only field that can be read back from this body.
     */
    public String getOn_date() { return on_date; }
    public void setOn_date(String on_date) { this.on_date = on_date; }
    public void setPage(int page) { this.page = page; }
    public void setPer_page(int per_page) { this.per_page = per_page; }
}
