/*
 * Reply of getRepertoireList: the BaseResponse fields plus the titles under "data".
 */
package com.mitevel.intensify.model.repertoire;

import com.mitevel.intensify.model.BaseResponse;
import java.util.List;

public class RepertoireListResponse extends BaseResponse {
    private List<Repertoire> data;

    public List<Repertoire> getData() { return data; }
}
