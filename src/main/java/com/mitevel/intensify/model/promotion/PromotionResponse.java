/*
 * Reply of getPromotions: the BaseResponse fields plus the list under the "promotions" key.
 */
package com.mitevel.intensify.model.promotion;

import com.mitevel.intensify.model.BaseResponse;
import java.util.List;

public class PromotionResponse extends BaseResponse {
    private List<Promotion> promotions;

    public List<Promotion> getPromotions() { return promotions; }
}
