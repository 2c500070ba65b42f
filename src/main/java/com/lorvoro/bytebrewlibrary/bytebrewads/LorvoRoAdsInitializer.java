/*
 * Uses a single instance whose dispatchStartAdsSession queues a session request on the AdsHttp
 * thread. The outcome goes back to LorvoRoAds through tryInit or failInit.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

import android.content.Context;
import android.util.Log;

/** Starts the ads session with the ads server. */
public class LorvoRoAdsInitializer {
    private static final String TAG = "LorvoRoAdsInitializer";
    /**
     * Created eagerly with the class, so getInstance never returns null.
     */
    private static final LorvoRoAdsInitializer instance = new LorvoRoAdsInitializer();

    public static LorvoRoAdsInitializer getInstance() {
        return instance;
    }

    /**
     * Returns at once. Off the main thread, asks the ads server to start a session for the SDK key,
     * then finishes the start with {@link LorvoRoAds#tryInit(Context)}, or with
     * {@link LorvoRoAds#failInit()} when the server refuses the key or cannot be reached.
     */
    public void dispatchStartAdsSession(Context appContext) {
        AdsHttp.runInBackground(() -> {
            try {
                // The answer body is ignored; success means only that get did not throw, that is,
                // the server answered 200. The key is read when the task runs, not when it was
                // queued.
                AdsHttp.get(AdsHttp.adsURL("/session", "key", LorvoRoAds.getSDKKey()));
            } catch (Exception e) {
                Log.e(TAG, "The ads server did not start a session: " + e.getMessage());
                // The return keeps tryInit from running after a failure.
                LorvoRoAds.failInit();
                return;
            }
            // Runs on the AdsHttp thread, not the main thread.
            LorvoRoAds.tryInit(appContext);
        });
    }
}
