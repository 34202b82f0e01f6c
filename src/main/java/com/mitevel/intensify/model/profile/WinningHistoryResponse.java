/*
 * Reply of getWinningHistory: the claimed prizes under "data", each carrying its date.
 */
package com.mitevel.intensify.model.profile;

import com.mitevel.intensify.model.BaseResponse;
import java.util.List;

public class WinningHistoryResponse extends BaseResponse {
    private List<Prize> data;

    public List<Prize> getData() { return data; }
}
