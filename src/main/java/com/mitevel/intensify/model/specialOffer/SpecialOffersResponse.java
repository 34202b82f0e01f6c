/*
 * Reply of getSpecialOffers: the BaseResponse fields plus the offers under "data".
 */
package com.mitevel.intensify.model.specialOffer;

import com.mitevel.intensify.model.BaseResponse;
import java.util.List;

public class SpecialOffersResponse extends BaseResponse {
    private List<SpecialOffer> data;

    public List<SpecialOffer> getData() { return data; }
}
