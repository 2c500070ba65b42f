/*
 * Callbacks for an ad on screen, each empty by default so a listener overrides only the ones it
 * needs. VideoAdActivity calls them on the main thread.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

/** Hears what happens to an ad on screen. */
public interface AdEventListener {
    default void onAdStarted(AdData adData) {
    }

    default void onAdClicked(AdData adData) {
    }

    default void onAdDismissed(AdData adData) {
    }

    default void onAdError(String error, AdData adData) {
    }
}
