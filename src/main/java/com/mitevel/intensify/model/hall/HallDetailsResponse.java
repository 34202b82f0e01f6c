/*
 * BaseResponse reply that lists the Hall section groups; the list may be null.
 */
package com.mitevel.intensify.model.hall;

import com.mitevel.intensify.model.BaseResponse;
import java.util.List;

public class HallDetailsResponse extends BaseResponse {
    private List<Hall> hall;

    public List<Hall> getHall() { return hall; }
}
