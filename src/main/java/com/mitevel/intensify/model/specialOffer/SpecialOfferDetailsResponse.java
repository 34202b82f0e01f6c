/*
 * Reply of getSpecialOfferDetails: one SpecialOffer under "data".
 */
package com.mitevel.intensify.model.specialOffer;

import com.mitevel.intensify.model.BaseResponse;

public class SpecialOfferDetailsResponse extends BaseResponse {
    private SpecialOffer data;

    public SpecialOffer getData() { return data; }
}
