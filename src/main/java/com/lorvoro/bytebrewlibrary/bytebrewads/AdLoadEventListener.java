/*
 * Load-result callbacks, empty by default; AdCacheManager posts at most one of them per load on
 * the main thread.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

/** Hears whether an ad was loaded into the cache. */
public interface AdLoadEventListener {
    default void onAdLoaded(AdData adData) {
    }

    default void onAdLoadError(String error, AdData adData) {
    }
}
