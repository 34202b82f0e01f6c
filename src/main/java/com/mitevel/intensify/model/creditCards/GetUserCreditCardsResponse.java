/*
 * BaseResponse reply whose data lists one GetUserCreditCardsData per stored card; the list may be
 * null.
 */
package com.mitevel.intensify.model.creditCards;

import com.mitevel.intensify.model.BaseResponse;
import java.util.List;

public class GetUserCreditCardsResponse extends BaseResponse {
    private List<GetUserCreditCardsData> data;

    public List<GetUserCreditCardsData> getData() { return data; }
}
