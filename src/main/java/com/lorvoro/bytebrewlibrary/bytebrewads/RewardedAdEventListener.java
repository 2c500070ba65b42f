package com.lorvoro.bytebrewlibrary.bytebrewads;

/** Hears what happens to a rewarded ad on screen, and when its reward is earned. */
public interface RewardedAdEventListener extends AdEventListener {
    /** Called when the rewarded ad's video has played to its end. */
    default void onAdRewarded(AdData adData) {
    }
}
