/*
 * Identifies an ad request on one page and article, with up to two sizes to request, plus fixed
 * AdSize presets.
 */
package com.cybetec.model;

import com.google.android.gms.ads.AdSize;

public class LoadAd {

    // android
    public static final AdSize BANNER_SMALL = AdSize.BANNER;
    /**
     * Sizes are in dp, as AdSize takes width and height.
     */
    public static final AdSize BANNER_LARGE = new AdSize(360, 50);
    public static final AdSize LIVEBOX_SMALL = new AdSize(310, 175);
    public static final AdSize LIVEBOX_LARGE = new AdSize(350, 197);
    public static final AdSize CUBE = AdSize.MEDIUM_RECTANGLE;
    public static final AdSize CUSTOM = new AdSize(320, 240);

    // data
    public String adId;
    private int pageId;
    private String articleId;
    public AdSize firstAdSize;
    public AdSize secondAdSize;

    
    public LoadAd (String ad, int page, String article) {
        adId = ad;
        pageId = page;
        articleId = article;
    }

    /**
     * Page 3, article a1 and ad x give 3_a1_x; a null article appears as null.
     */
    public String getKey () {
        return pageId + "_" + articleId + "_" + adId;
    }

    /**
     * Matching keys mean equal requests; firstAdSize and secondAdSize are not compared.
     */
    @Override
    public boolean equals(Object o) {
        LoadAd loadAd = (LoadAd) o;
        return getKey().equals(loadAd.getKey());
    }

    @Override
    public String toString() {
        return getKey();
    }
}
