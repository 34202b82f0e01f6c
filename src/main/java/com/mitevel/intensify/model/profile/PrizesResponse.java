/*
 * Reply of getPrizeList: the BaseResponse fields plus the prizes under the "prizeList" key.
 */
package com.mitevel.intensify.model.profile;

import com.mitevel.intensify.model.BaseResponse;
import java.util.List;

public class PrizesResponse extends BaseResponse {
    private List<Prize> prizeList;

    public List<Prize> getPrizeList() { return prizeList; }
}
