/*
 * Reply of getAllEventsDates: the BaseResponse fields plus the day list under "data".
 */
package com.mitevel.intensify.model.repertoire;

import com.mitevel.intensify.model.BaseResponse;
import java.util.List;

public class EventsDatesResponse extends BaseResponse {
    private List<EventsDate> data;

    public List<EventsDate> getData() { return data; }
}
