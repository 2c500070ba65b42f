/*
 * An immutable record of one ad. AdCacheManager builds it after a load from the server's answer,
 * and VideoAdActivity reads the video and click URL from it. A placeholder with null file and URL
 * is also built only to pick a load listener, and is never stored.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

import java.io.File;

/** One ad loaded into the cache for an ad unit. */
public class AdUnit {
    /**
     * These are the type strings that isInterstitialAd and isRewardedAd compare against. Any other
     * type makes both methods return false.
     */
    public static final String INTERSTITIAL_STRING = "interstitial";
    public static final String REWARDED_STRING = "rewarded";

    private final String adUnitID;
    private final String type;
    /**
     * For a stored unit this is the server's ctrl answer; for a placeholder it is the requested
     * ctrlOnly.
     */
    private final boolean ctrl;
    /**
     * Lives under the app cache folder's lorvoro_ads directory and is named after the unit ID.
     */
    private final File videoFile;
    private final String clickURL;

    public AdUnit(String adUnitID, String type, boolean ctrl, File videoFile, String clickURL) {
        this.adUnitID = adUnitID;
        this.type = type;
        this.ctrl = ctrl;
        this.videoFile = videoFile;
        this.clickURL = clickURL;
    }

    public String getAdUnitID() {
        return adUnitID;
    }

    public String getType() {
        return type;
    }

    public boolean isCTRL() {
        return ctrl;
    }

    public File getVideoFile() {
        return videoFile;
    }

    public String getClickURL() {
        return clickURL;
    }

    public boolean isInterstitialAd() {
        // Comparing from the constant means a null type gives false instead of throwing.
        return INTERSTITIAL_STRING.equals(type);
    }

    public boolean isRewardedAd() {
        return REWARDED_STRING.equals(type);
    }
}
