/*
 * Reply holding a single Location in data, with result and msg inherited from BaseResponse.
 */
package com.mitevel.intensify.model.appParameters;

import com.mitevel.intensify.model.BaseResponse;

public class LocationDetailsResponse extends BaseResponse {
    private Location data;

    public Location getData() { return data; }
}
