/*
 * BaseResponse reply whose data holds one ConcessionDetailsData, which may be null.
 */
package com.mitevel.intensify.model.concessions;

import com.mitevel.intensify.model.BaseResponse;

public class ConcessionDetailsResponse extends BaseResponse {
    private ConcessionDetailsData data;

    public ConcessionDetailsData getData() { return data; }
}
