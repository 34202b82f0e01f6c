/*
 * Reply of getRepertoireDetails: one Repertoire under "data".
 */
package com.mitevel.intensify.model.repertoire;

import com.mitevel.intensify.model.BaseResponse;

public class RepertoireDetailsResponse extends BaseResponse {
    private Repertoire data;

    public Repertoire getData() { return data; }
}
