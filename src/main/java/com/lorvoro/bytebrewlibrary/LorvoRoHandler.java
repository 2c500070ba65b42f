/*
 * Stores the SDK key and the started flag that the ads code reads. It then asks LorvoRoAds to
 * refresh its session, so that an ads start waiting on LorvoRoHandler can go ahead.
 */
package com.lorvoro.bytebrewlibrary;

import android.content.Context;

import com.lorvoro.bytebrewlibrary.bytebrewads.LorvoRoAds;

/**
 * Starts LorvoRo for the app. The ads system waits for this before it starts its session.
 */
public class LorvoRoHandler {
    public static volatile boolean isInitialized = false;

    static volatile String sdkKey = null;

    /**
     * Starts LorvoRo with the app's SDK key. An ads start requested before this goes ahead now.
     *
     * @param context The app's Context.
     * @param sdkKey The app's LorvoRo SDK key.
     */
    public static synchronized void initialize(Context context, String sdkKey) {
        // The key is written before the flag, and both fields are volatile, so a thread that sees
        // isInitialized true also sees the key. The method is synchronized, so two calls cannot
        // mix their key and their refresh.
        LorvoRoHandler.sdkKey = sdkKey;
        isInitialized = true;
        LorvoRoAds.refreshSession(context);
    }
}
