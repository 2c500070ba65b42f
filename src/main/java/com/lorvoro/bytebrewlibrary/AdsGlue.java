/*
 * Returns the key stored by LorvoRoHandler.initialize, read from the ads code; it is null until
 * that method has run.
 */
package com.lorvoro.bytebrewlibrary;

/**
 * What the ads system reads from LorvoRo.
 */
public class AdsGlue {
    /** Returns the SDK key that LorvoRo was started with. */
    public static String getSDKKey() {
        return LorvoRoHandler.sdkKey;
    }
}
