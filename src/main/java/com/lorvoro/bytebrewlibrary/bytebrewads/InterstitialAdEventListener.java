package com.lorvoro.bytebrewlibrary.bytebrewads;

/** Hears what happens to an interstitial ad on screen. */
public interface InterstitialAdEventListener extends AdEventListener {
}
