/*
 * Callbacks for the ads session start, both empty by default.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

/** Hears whether the ads session started. */
public interface AdInitEventListener {
    default void onAdsInitSuccess() {
    }

    default void onAdsInitFailure() {
    }
}
