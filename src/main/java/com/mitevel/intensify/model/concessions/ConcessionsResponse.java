/*
 * BaseResponse reply whose data lists the Concession groups, and each group holds its items.
 */
package com.mitevel.intensify.model.concessions;

import com.mitevel.intensify.model.BaseResponse;
import java.util.List;

public class ConcessionsResponse extends BaseResponse {
    private List<Concession> data;

    public List<Concession> getData() { return data; }
}
