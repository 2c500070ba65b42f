/*
 * Keeps one process-wide cache of loaded ads, keyed by unit ID. loadAdToCache does the network
 * work on the AdsHttp thread, stores the AdUnit and its video file, then posts the result to a
 * load listener on the main thread. VideoAdActivity later reads the unit with getAdUnit and drops
 * it with removeAdUnit. The orientation recorded by refreshOrientation decides how that screen is
 * locked. The map and the context are shared between the background thread and the main thread.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the loaded ads, one {@link AdUnit} a unit ID, with their videos in the app's cache folder.
 */
public class AdCacheManager {
    private static final String TAG = "AdCacheManager";
    /**
     * getInstance() reads this field without locking and returns null until getInstance(Context)
     * has run once.
     */
    private static volatile AdCacheManager instance = null;

    /**
     * Written by the background load task and read from the main thread, so it is a concurrent
     * map.
     */
    private final Map<String, AdUnit> units = new ConcurrentHashMap<>();
    /**
     * Load callbacks are posted through this handler, so listeners always run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Replaced on every getInstance(Context) call, so the cache folder and resources come from the
     * latest application context.
     */
    private volatile Context appContext;
    /**
     * Stays 0 until refreshOrientation runs.
     */
    private volatile int orientation;

    private AdCacheManager(Context appContext) {
        this.appContext = appContext;
    }

    /** Returns the cache manager, or null if none was created yet. */
    public static AdCacheManager getInstance() {
        return instance;
    }

    /** Returns the cache manager, creating it if needed, and keeps the context's application context. */
    public static synchronized AdCacheManager getInstance(Context context) {
        // Only the application-wide context is kept, never the passed context itself, so passing
        // an Activity does not hold on to it.
        Context appContext = context.getApplicationContext();
        if (instance == null) {
            instance = new AdCacheManager(appContext);
        } else {
            instance.appContext = appContext;
        }
        return instance;
    }

    public Context getAppContext() {
        return appContext;
    }

    /** Returns the app's screen orientation as last recorded by {@link #refreshOrientation()}. */
    public int getOrientation() {
        return orientation;
    }

    public void refreshOrientation() {
        // Holds a Configuration.ORIENTATION_* value, which VideoAdActivity compares against
        // ORIENTATION_LANDSCAPE.
        orientation = appContext.getResources().getConfiguration().orientation;
    }

    public boolean hasAdUnit(String adUnitID, boolean ctrlOnly) {
        return getAdUnit(adUnitID, ctrlOnly) != null;
    }

    /** Returns the loaded unit, or null if there is none or, when ctrlOnly is set, its ad lacks CTRL. */
    public AdUnit getAdUnit(String adUnitID, boolean ctrlOnly) {
        // A null ID is turned away here because ConcurrentHashMap.get throws on a null key.
        AdUnit unit = adUnitID == null ? null : units.get(adUnitID);
        // For example, a unit whose ad came back with ctrl false is found when ctrlOnly is false
        // but gives null when ctrlOnly is true.
        if (unit == null || (ctrlOnly && !unit.isCTRL())) {
            return null;
        }
        return unit;
    }

    /**
     * Returns at once. Off the main thread, asks the ads server for an ad of the unit and type
     * (one with CTRL when ctrlOnly is set), downloads its video and keeps the unit. The unit's
     * load listener then hears onAdLoaded or onAdLoadError on the main thread.
     */
    public void loadAdToCache(String adUnitID, String type, boolean ctrlOnly) {
        AdsHttp.runInBackground(() -> {
            AdUnit unit = null;
            String error = null;
            try {
                // A GET to the ads URL with the key, unit, type and ctrl flag. The body must be
                // JSON with "video", "ctrl" and "click", or the lookups below throw into the
                // catch.
                JSONObject ad = new JSONObject(new String(AdsHttp.get(AdsHttp.adsURL("/ad",
                        "key", LorvoRoAds.getSDKKey(), "unit", adUnitID, "type", type,
                        "ctrl", String.valueOf(ctrlOnly))), "UTF-8"));
                File dir = new File(appContext.getCacheDir(), "lorvoro_ads");
                dir.mkdirs();
                // One file per unit ID, so reloading a unit overwrites its earlier video at the
                // same path.
                File video = new File(dir, adUnitID + ".mp4");
                try (FileOutputStream out = new FileOutputStream(video)) {
                    out.write(AdsHttp.get(ad.getString("video")));
                }
                // The CTRL flag stored is the one the server answered, not the one requested.
                unit = new AdUnit(adUnitID, type, ad.getBoolean("ctrl"), video, ad.getString("click"));
                // Replaces any earlier unit kept under the same ID.
                units.put(adUnitID, unit);
            } catch (Exception e) {
                // Any failure lands here and leaves unit null, so nothing is stored. Such failures
                // include a non-200 answer, a timeout, bad JSON or a failed video write.
                error = "Error loading ad! " + e.getMessage();
                Log.e(TAG, error);
            }
            // Without a loaded unit, a unit of the asked type picks the listener.
            AdUnit loaded = unit;
            String loadError = error;
            // The placeholder carries the requested type, so the listener chosen for a failed load
            // matches the kind that was asked for; it is never stored.
            AdUnit forListener = unit != null ? unit : new AdUnit(adUnitID, type, ctrlOnly, null, null);
            mainHandler.post(() -> {
                // The listener is looked up when the result is delivered, not when the load began,
                // so a listener set in between is the one that hears it.
                AdLoadEventListener listener = LorvoRoAds.getAppropriateAdLoadEventListener(forListener);
                // With no listener the result is dropped, but a loaded unit stays in the cache.
                if (listener == null) {
                    return;
                }
                if (loaded != null) {
                    listener.onAdLoaded(new AdData(loaded));
                } else {
                    listener.onAdLoadError(loadError, new AdData(adUnitID));
                }
            });
        });
    }

    /** Forgets the unit, if it is still the one kept for its ID, and deletes its video. */
    public void removeAdUnit(AdUnit unit) {
        // The two-argument remove succeeds only while this exact unit is mapped, so an older unit
        // passed in after a reload leaves the newer unit and its same-path video alone.
        if (units.remove(unit.getAdUnitID(), unit)) {
            unit.getVideoFile().delete();
        }
    }

    /** Forgets every unit and deletes their videos. */
    public void hardFlushAllAds() {
        // The iterator of a ConcurrentHashMap's values tolerates removal while iterating, so
        // removing each unit inside the loop does not throw.
        for (AdUnit unit : units.values()) {
            removeAdUnit(unit);
        }
    }
}
