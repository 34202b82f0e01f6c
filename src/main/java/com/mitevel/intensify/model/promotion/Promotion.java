/*
 * Gson model of one promotion, with an int id, image, ratio, link and an optional video.
 */
package com.mitevel.intensify.model.promotion;

public class Promotion {
    private int promotion_id;
    private String image;
    private String imageRatio;
    private String url;
    /**
     * Stays "" when the reply has no video key, but an explicit JSON null still sets it to null.
     */
    private String video = "";

    public int getPromotion_id() { return promotion_id; }
    public String getImage() { return image; }
    public String getImageRatio() { return imageRatio; }
    public String getUrl() { return url; }
    public String getVideo() { return video; }
}
