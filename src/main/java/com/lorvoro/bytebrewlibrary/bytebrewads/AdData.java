/*
 * Carries an ad's unit ID and type to listeners. It is built either from a stored AdUnit or, for a
 * failed load, from the ID alone.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

/** What listeners are told of an ad: its unit ID and, where known, its type. */
public class AdData {
    private final String adUnitID;
    private final String adType;

    /**
     * Used for load errors, where no unit was stored, so the type is null.
     */
    public AdData(String adUnitID) {
        this.adUnitID = adUnitID;
        this.adType = null;
    }

    /**
     * Copies the values out, so the data does not change when the unit is later removed.
     */
    public AdData(AdUnit unit) {
        this.adUnitID = unit.getAdUnitID();
        this.adType = unit.getType();
    }

    public String getAdUnitID() {
        return adUnitID;
    }

    /** Returns {@link AdUnit#INTERSTITIAL_STRING}, {@link AdUnit#REWARDED_STRING}, or null if unknown. */
    public String getAdType() {
        return adType;
    }
}
