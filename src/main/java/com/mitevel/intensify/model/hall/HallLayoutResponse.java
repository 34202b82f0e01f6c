/*
 * BaseResponse reply that carries one HallLayout in its hall field.
 */
package com.mitevel.intensify.model.hall;

import com.mitevel.intensify.model.BaseResponse;

public class HallLayoutResponse extends BaseResponse {
    private HallLayout hall;

    public HallLayout getHall() { return hall; }
}
