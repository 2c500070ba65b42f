package com.lorvoro.bytebrewlibrary.bytebrewads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lorvoro.bytebrewlibrary.AdsGlue;
import com.lorvoro.bytebrewlibrary.LorvoRoHandler;

/**
 * The main class for the LorvoRo Ads system.
 * <p>Use this class to initialize the ads session, load ads into the cache, and display them.</p>
 */
public class LorvoRoAds {
    private static final String TAG = "LorvoRoAds";

    protected static final String ADS_API_BASE_URL = "https://ctrl-ads.lorvoro.io";
    protected static final String MEASUREMENT_API_BASE_URL = "https://ctrl-stats.lorvoro.io";

    /**
     * hasStartedInit stays true after a successful start. Only failInit clears it and
     * isInitialized.
     */
    private static volatile boolean hasStartedInit = false;
    private static volatile boolean isInitialized = false;
    private static volatile boolean isRefreshing = false;
    private static volatile boolean adShowing = false;

    /**
     * Set when initAds runs before LorvoRo is initialized; refreshSession acts on it.
     */
    private static volatile boolean forceInitAdsOnRefresh = false;

    private static volatile AdInitEventListener adInitEventListener = null;
    private static volatile AdLoadEventListener interstitialAdLoadEventListener = null;
    private static volatile AdLoadEventListener rewardedAdLoadEventListener = null;
    private static volatile InterstitialAdEventListener interstitialAdEventListener = null;
    private static volatile RewardedAdEventListener rewardedAdEventListener = null;
    /**
     * Shared by both ad types and holds the unit ID from the most recent load call of either type.
     */
    private static volatile String fallbackVideoAdUnitID = null;
    private static volatile String sdkKey = null;

    /**
     * Set together with adShowing when an ad launches and cleared together in reportAdDismissed.
     */
    protected static volatile String showingAdUnitID = null;
    protected static volatile boolean showingCTRLOnlyState = false;
    /**
     * Every listener callback in this class is posted here, so it runs on the main thread outside
     * the class lock.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());



    /**
     * Initializes the LorvoRo Ads system.
     * <p>If LorvoRo itself is not initialized yet, the ads initialization is deferred and started on the next {@link #refreshSession(Context)}.</p>
     *
     * @param appContext The application's base Context.
     */
    public static synchronized void initAds(Context appContext) {
        initAds(appContext, null);
    }

    /**
     * Initializes the LorvoRo Ads system.
     * <p>If LorvoRo itself is not initialized yet, the ads initialization is deferred and started on the next {@link #refreshSession(Context)}.</p>
     * <p>If no listener is supplied, the previously set one is used, or an empty one if none was set.</p>
     *
     * @param appContext The application's base Context.
     * @param listener An {@link AdInitEventListener} to listen for success or failure of SDK initialization.
     */
    public static synchronized void initAds(Context appContext, AdInitEventListener listener) {
        try {
            if (listener == null) {
                if (adInitEventListener == null) {
                    Log.w(TAG, "Initializing the LorvoRo Ads system without setting an AdInitEventListener. This is fine, but you may want to set one. Using an empty one for now.");
                    listener = new AdInitEventListener() {
                    };
                } else {
                    listener = adInitEventListener;
                }
            }
            // The listener is stored before the LorvoRo check so that a deferred start still
            // reports to it. refreshSession starts that deferred init by calling initAds without a
            // listener. Passing null here keeps whatever listener was stored before.
            adInitEventListener = listener;

            if (!LorvoRoHandler.isInitialized) {
                Log.w(TAG, "LorvoRo must be initialized before initializing Ads system. Will start Ads once LorvoRo initializes.");
                // Deferral only records the request. refreshSession starts it later, and only
                // while the ads system is uninitialized and no start is pending.
                forceInitAdsOnRefresh = true;
                return;
            }

            // hasStartedInit covers the window between dispatching the session start and tryInit
            // or failInit finishing it, so a second call in that window does not dispatch again.
            // failInit clears both flags, which lets a later initAds try again.
            if (isInitialized || hasStartedInit) {
                Log.w(TAG, "Already called startInit! Only call startInit once.");
                return;
            }

            // The key is read once per start and is not reread on refreshSession.
            sdkKey = AdsGlue.getSDKKey();
            LorvoRoAdsInitializer.getInstance().dispatchStartAdsSession(appContext);
            // This is set only after the dispatch returns. If the dispatch throws, the flag stays
            // false and failInit reports the failure.
            hasStartedInit = true;
        } catch (Exception e) {
            Log.e(TAG, "Error initializing ads! " + e.getMessage());
            failInit();
        }
    }

    /**
     * Checks whether an ad for the {@link AdUnit} is loaded in the cache.
     *
     * @param adUnitID The GUID string of the {@link AdUnit} to check.
     * @return true if the ad is loaded, false otherwise or if the ads system is not initialized.
     */
    public static synchronized boolean isCrossPromoAdLoaded(String adUnitID) {
        return isCrossPromoAdLoaded(adUnitID, false);
    }

    /**
     * Checks whether an ad for the {@link AdUnit} is loaded in the cache.
     *
     * @param adUnitID The GUID string of the {@link AdUnit} to check.
     * @param ctrlOnly Set this to true to check only ads that have CTRL set to true.
     * @return true if the ad is loaded, false otherwise or if the ads system is not initialized.
     */
    public static synchronized boolean isCrossPromoAdLoaded(String adUnitID, boolean ctrlOnly) {
        // Before initialization this always reports false, whatever the cache holds.
        if (isInitialized && AdCacheManager.getInstance() != null) {
            return AdCacheManager.getInstance().hasAdUnit(adUnitID, ctrlOnly);
        }
        return false;
    }

    /**
     * Loads an interstitial ad using LorvoRo Cross Promo into memory.
     *
     * @param fallbackVideoAdUnitID The {@link AdUnit} GUID string of the ad to load.
     */
    public static synchronized void loadInterstitialCrossPromoAd(String fallbackVideoAdUnitID) {
        loadInterstitialCrossPromoAd(null, fallbackVideoAdUnitID, false);
    }

    /**
     * Loads a rewarded ad using LorvoRo Cross Promo into memory.
     *
     * @param fallbackVideoAdUnitID The {@link AdUnit} GUID string of the ad to load.
     */
    public static synchronized void loadRewardedCrossPromoAd(String fallbackVideoAdUnitID) {
        loadRewardedCrossPromoAd(null, fallbackVideoAdUnitID, false);
    }

    /**
     * Shows the interstitial ad using LorvoRo Cross Promo associated with the {@link AdUnit} GUID string.
     * <p>The listener set with {@link #setInterstitialAdEventListener(InterstitialAdEventListener)} is used; if none was set, an empty instance of {@link InterstitialAdEventListener} is used.</p>
     *
     * @param adUnitID The GUID string of the ad to show. This Ad Unit must already be loaded into the cache via previous calls to {@link #loadInterstitialCrossPromoAd(String)} and/or {@link #loadInterstitialCrossPromoAd(AdLoadEventListener, String, boolean)}
     */
    public static synchronized void showInterstitialCrossPromoAd(String adUnitID) {
        showInterstitialCrossPromoAd(adUnitID, false, null, null);
    }

    /**
     * Shows the rewarded ad using LorvoRo Cross Promo associated with the {@link AdUnit} GUID string.
     * <p>The listener set with {@link #setRewardedAdEventListener(RewardedAdEventListener)} is used; if none was set, an empty instance of {@link RewardedAdEventListener} is used.</p>
     *
     * @param adUnitID The GUID string of the ad to show. This Ad Unit must already be loaded into the cache via previous calls to {@link #loadRewardedCrossPromoAd(String)} and/or {@link #loadRewardedCrossPromoAd(AdLoadEventListener, String, boolean)}
     */
    public static synchronized void showRewardedCrossPromoAd(String adUnitID) {
        showRewardedCrossPromoAd(adUnitID, false, null, null);
    }

    /**
     * Loads an interstitial ad using LorvoRo Cross Promo into memory.
     *
     * @param loadListener A listener for load events of the interstitial cross promo ad. If null, the previously set one is used, or an empty one if none was set.
     * @param fallbackVideoAdUnitID The {@link AdUnit} GUID string of the ad to load.
     * @param ctrlOnly Set this to true, which will force it to pick an ad where CTRL is set to true.
     */
    public static synchronized void loadInterstitialCrossPromoAd(AdLoadEventListener loadListener, String fallbackVideoAdUnitID, boolean ctrlOnly) {
        try {
            // Loading before initialization returns with only a log line and no load callback.
            if (!isInitialized) {
                Log.w(TAG, "Tried to load an ad before initialization! Aborting. Please call init(Context) first.");
                return;
            }

            if (loadListener == null) {
                if (interstitialAdLoadEventListener == null) {
                    Log.w(TAG, "Loading an ad without setting an AdLoadEventListener. This is fine, but you may want to set one. Using an empty one for now.");
                    loadListener = new AdLoadEventListener() {
                    };
                } else {
                    loadListener = interstitialAdLoadEventListener;
                }
            }
            // The resolved listener is stored as the default for later interstitial loads, so a
            // later null argument reuses it.
            interstitialAdLoadEventListener = loadListener;
            // One field is shared by interstitial and rewarded loads; whichever load ran last
            // wins.
            LorvoRoAds.fallbackVideoAdUnitID = fallbackVideoAdUnitID;

            AdCacheManager manager = AdCacheManager.getInstance();
            // Without a cache manager the request is dropped without any callback.
            if (manager != null) {
                manager.loadAdToCache(fallbackVideoAdUnitID, AdUnit.INTERSTITIAL_STRING, ctrlOnly);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error loading ad! " + e.getMessage());
            // Posted to the main thread; the stored load listener is read when the post runs.
            mainHandler.post(() -> {
                if (interstitialAdLoadEventListener != null) {
                    interstitialAdLoadEventListener.onAdLoadError("Error loading ad! " + e.getMessage(), new AdData(fallbackVideoAdUnitID));
                }
            });
        }
    }

    /**
     * Loads a rewarded ad using LorvoRo Cross Promo into memory.
     *
     * @param loadListener A listener for load events of the rewarded cross promo ad. If null, the previously set one is used, or an empty one if none was set.
     * @param fallbackVideoAdUnitID The {@link AdUnit} GUID string of the ad to load.
     * @param ctrlOnly Set this to true, which will force it to pick an ad where CTRL is set to true.
     */
    public static synchronized void loadRewardedCrossPromoAd(AdLoadEventListener loadListener, String fallbackVideoAdUnitID, boolean ctrlOnly) {
        try {
            if (!isInitialized) {
                Log.w(TAG, "Tried to load an ad before initialization! Aborting. Please call init(Context) first.");
                return;
            }

            if (loadListener == null) {
                if (rewardedAdLoadEventListener == null) {
                    Log.w(TAG, "Loading an ad without setting an AdLoadEventListener. This is fine, but you may want to set one. Using an empty one for now.");
                    loadListener = new AdLoadEventListener() {
                    };
                } else {
                    loadListener = rewardedAdLoadEventListener;
                }
            }
            // Becomes the default for later rewarded loads.
            rewardedAdLoadEventListener = loadListener;
            // Overwrites the value left by any earlier interstitial load.
            LorvoRoAds.fallbackVideoAdUnitID = fallbackVideoAdUnitID;

            AdCacheManager manager = AdCacheManager.getInstance();
            // Without a cache manager the request is dropped without any callback.
            if (manager != null) {
                manager.loadAdToCache(fallbackVideoAdUnitID, AdUnit.REWARDED_STRING, ctrlOnly);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error loading ad! " + e.getMessage());
            // Posted to the main thread; the stored load listener is read when the post runs.
            mainHandler.post(() -> {
                if (rewardedAdLoadEventListener != null) {
                    rewardedAdLoadEventListener.onAdLoadError("Error loading ad! " + e.getMessage(), new AdData(fallbackVideoAdUnitID));
                }
            });
        }
    }

    /**
     * Shows a previously-loaded interstitial ad using LorvoRo Cross Promo associated with the {@link AdUnit} GUID string.
     *
     * @param adUnitID The GUID string of the ad to show. This Ad Unit must already be loaded into the cache via previous calls to {@link #loadInterstitialCrossPromoAd(String)} and/or {@link #loadInterstitialCrossPromoAd(AdLoadEventListener, String, boolean)}
     * @param ctrlOnly Set this to true, which will force it to pick an ad that has CTRL set to true.
     */
    public static synchronized void showInterstitialCrossPromoAd(String adUnitID, boolean ctrlOnly) {
        showInterstitialCrossPromoAd(adUnitID, ctrlOnly, null, null);
    }

    /**
     * Shows a previously-loaded interstitial ad using LorvoRo Cross Promo associated with the {@link AdUnit} GUID string.
     *
     * @param adUnitID The GUID string of the ad to show. This Ad Unit must already be loaded into the cache via previous calls to {@link #loadInterstitialCrossPromoAd(String)} and/or {@link #loadInterstitialCrossPromoAd(AdLoadEventListener, String, boolean)}
     * @param context The Context to show the ad from. If null, the application context known to the ad cache is used.
     */
    public static synchronized void showInterstitialCrossPromoAd(String adUnitID, Context context) {
        showInterstitialCrossPromoAd(adUnitID, false, context, null);
    }

    /**
     * Shows a previously-loaded rewarded ad using LorvoRo Cross Promo associated with the {@link AdUnit} GUID string.
     *
     * @param adUnitID The GUID string of the ad to show. This Ad Unit must already be loaded into the cache via previous calls to {@link #loadRewardedCrossPromoAd(String)} and/or {@link #loadRewardedCrossPromoAd(AdLoadEventListener, String, boolean)}
     * @param ctrlOnly Set this to true, which will force it to pick an ad that has CTRL set to true.
     */
    public static synchronized void showRewardedCrossPromoAd(String adUnitID, boolean ctrlOnly) {
        showRewardedCrossPromoAd(adUnitID, ctrlOnly, null, null);
    }

    /**
     * Shows a previously-loaded rewarded ad using LorvoRo Cross Promo associated with the {@link AdUnit} GUID string.
     *
     * @param adUnitID The GUID string of the ad to show. This Ad Unit must already be loaded into the cache via previous calls to {@link #loadRewardedCrossPromoAd(String)} and/or {@link #loadRewardedCrossPromoAd(AdLoadEventListener, String, boolean)}
     * @param context The Context to show the ad from. If null, the application context known to the ad cache is used.
     */
    public static synchronized void showRewardedCrossPromoAd(String adUnitID, Context context) {
        showRewardedCrossPromoAd(adUnitID, false, context, null);
    }
    /** Shows the interstitial ad using LorvoRo Cross Promo associated with the {@link AdUnit} GUID string.
     * <p>If you pass in null for the listener, the one set with the static setter is used. If you didn't set that either, an empty instance of {@link InterstitialAdEventListener} is used.</p>
     *
     * @param adUnitID The GUID string of the ad to show. This Ad Unit must already be loaded into the cache via previous calls to {@link #loadInterstitialCrossPromoAd(String)} and/or {@link #loadInterstitialCrossPromoAd(AdLoadEventListener, String, boolean)}
     * @param eventListener The {@link InterstitialAdEventListener} to use for this ad.
     */
    public static synchronized void showInterstitialCrossPromoAd(String adUnitID, InterstitialAdEventListener eventListener) {
        showInterstitialCrossPromoAd(adUnitID, false, null, eventListener);
    }

    /** Shows the rewarded ad using LorvoRo Cross Promo associated with the {@link AdUnit} GUID string.
     * <p>If you pass in null for the listener, the one set with the static setter is used. If you didn't set that either, an empty instance of {@link RewardedAdEventListener} is used.</p>
     *
     * @param adUnitID The GUID string of the ad to show. This Ad Unit must already be loaded into the cache via previous calls to {@link #loadRewardedCrossPromoAd(String)} and/or {@link #loadRewardedCrossPromoAd(AdLoadEventListener, String, boolean)}
     * @param eventListener The {@link RewardedAdEventListener} to use for this ad.
     */
    public static synchronized void showRewardedCrossPromoAd(String adUnitID, RewardedAdEventListener eventListener) {
        showRewardedCrossPromoAd(adUnitID, false, null, eventListener);
    }

    /**
     * Shows a previously-loaded interstitial ad using LorvoRo Cross Promo associated with the {@link AdUnit} GUID string.
     * <p>If you pass in null for the listener, the one set with the static setter is used. If you didn't set that either, an empty instance of {@link InterstitialAdEventListener} is used.</p>
     *
     * @param adUnitID The GUID string of the ad to show. This Ad Unit must already be loaded into the cache via previous calls to {@link #loadInterstitialCrossPromoAd(String)} and/or {@link #loadInterstitialCrossPromoAd(AdLoadEventListener, String, boolean)}
     * @param ctrlOnly Set this to true, which will force it to pick an ad that has CTRL set to true.
     * @param eventListener The {@link InterstitialAdEventListener} to use for this ad.
     */
    public static synchronized void showInterstitialCrossPromoAd(String adUnitID, boolean ctrlOnly, InterstitialAdEventListener eventListener) {
        showInterstitialCrossPromoAd(adUnitID, ctrlOnly, null, eventListener);
    }
    /** Shows a previously-loaded rewarded ad using LorvoRo Cross Promo associated with the {@link AdUnit} GUID string.
     *
     * @param adUnitID The GUID string of the ad to show. This Ad Unit must already be loaded into the cache via previous calls to {@link #loadRewardedCrossPromoAd(String)} and/or {@link #loadRewardedCrossPromoAd(AdLoadEventListener, String, boolean)}
     * @param ctrlOnly Set this to true, which will force it to pick an ad that has CTRL set to true.
     * @param eventListener The {@link RewardedAdEventListener} to use for this ad.
     */
    public static synchronized void showRewardedCrossPromoAd(String adUnitID, boolean ctrlOnly, RewardedAdEventListener eventListener) {
        showRewardedCrossPromoAd(adUnitID, ctrlOnly, null, eventListener);
    }

    /**
     * Shows a previously-loaded interstitial ad using LorvoRo Cross Promo associated with the {@link AdUnit} GUID string.
     *
     * @param adUnitID The GUID string of the ad to show. This Ad Unit must already be loaded into the cache via previous calls to {@link #loadInterstitialCrossPromoAd(String)} and/or {@link #loadInterstitialCrossPromoAd(AdLoadEventListener, String, boolean)}
     * @param ctrlOnly Set this to true, which will force it to pick an ad that has CTRL set to true.
     * @param context The Context to show the ad from. If null, the application context known to the ad cache is used.
     */
    public static synchronized void showInterstitialCrossPromoAd(String adUnitID, boolean ctrlOnly, Context context) {
        showInterstitialCrossPromoAd(adUnitID, ctrlOnly, context, null);
    }

    /**
     * Shows a previously-loaded rewarded ad using LorvoRo Cross Promo associated with the {@link AdUnit} GUID string.
     *
     * @param adUnitID The GUID string of the ad to show. This Ad Unit must already be loaded into the cache via previous calls to {@link #loadRewardedCrossPromoAd(String)} and/or {@link #loadRewardedCrossPromoAd(AdLoadEventListener, String, boolean)}
     * @param ctrlOnly Set this to true, which will force it to pick an ad that has CTRL set to true.
     * @param context The Context to show the ad from. If null, the application context known to the ad cache is used.
     */
    public static synchronized void showRewardedCrossPromoAd(String adUnitID, boolean ctrlOnly, Context context) {
        showRewardedCrossPromoAd(adUnitID, ctrlOnly, context, null);
    }

    /**
     * Shows the interstitial ad using LorvoRo Cross Promo associated with the {@link AdUnit} GUID string.
     * <p>If you pass in null for the listener, the one set with the static setter is used. If you didn't set that either, an empty instance of {@link InterstitialAdEventListener} is used.</p>
     *
     * @param adUnitID The GUID string of the ad to show. This Ad Unit must already be loaded into the cache via previous calls to {@link #loadInterstitialCrossPromoAd(String)} and/or {@link #loadInterstitialCrossPromoAd(AdLoadEventListener, String, boolean)}
     * @param ctrlOnly Set this to true, which will force it to pick an ad that has CTRL set to true.
     * @param context The Context to show the ad from. If null, the application context known to the ad cache is used.
     * @param eventListener The {@link InterstitialAdEventListener} to use for this ad.
     */
    public static synchronized void showInterstitialCrossPromoAd(String adUnitID, boolean ctrlOnly, Context context, InterstitialAdEventListener eventListener) {
        try {
            if (!isInitialized) {
                Log.w(TAG, "Tried to show an ad before initialization! Aborting. Please call init(Context) first.");
                return;
            }

            // Only one ad may be on screen at a time, across both ad types. adShowing is set just
            // before the activity launches and is cleared only by reportAdDismissed.
            if (adShowing) {
                Log.w(TAG, "Tried to show an ad while an ad was already showing.");
                return;
            }

            // With no context given, the application context known to the cache manager is used.
            // If that is null too, the ad is not launched and no listener is called.
            if (context == null) {
                context = AdCacheManager.getInstance().getAppContext();
                if (context == null) {
                    Log.w(TAG, "Improper context was likely supplied on init. Cannot show ad.");
                    return;
                }
            }

            // The listener is resolved in this order: the argument, then the stored static
            // listener, then an empty instance.
            if (eventListener == null) {
                if (interstitialAdEventListener == null) {
                    Log.w(TAG, "Showing an ad without setting an AdEventListener. This is fine, but you may want to set one. Using an empty one for now.");
                    eventListener = new InterstitialAdEventListener() {};
                } else {
                    eventListener = interstitialAdEventListener;
                }
            }

            AdCacheManager manager = AdCacheManager.getInstance(context);
            AdUnit unit = manager.getAdUnit(adUnitID, ctrlOnly);

            // A missing unit reports onAdError with null data to the resolved listener. It leaves
            // the stored listener, the showing fields and adShowing unchanged.
            if (unit == null) {
                final AdEventListener finalListener = eventListener;
                mainHandler.post(() -> {
                    if (finalListener != null) {
                        finalListener.onAdError("No ad available to display. Did you load one?", null);
                    }
                });
                return;
            }

            // Orientation is refreshed only once a unit is known to exist, right before the
            // launch.
            manager.refreshOrientation();

            // The resolved listener becomes the stored default only when the ad is about to
            // launch. getInterstitialAdEventListener and getAppropriateAdEventListener return this
            // field, so it is set before startActivity.
            interstitialAdEventListener = eventListener;
            // The showing state is published before the activity starts. reportAdDismissed resets
            // these three fields together.
            showingAdUnitID = adUnitID;
            showingCTRLOnlyState = ctrlOnly;
            adShowing = true;

            Intent intent = new Intent(context, VideoAdActivity.class);
            // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
            // non-Activity context such as the application context.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Error showing ad! " + e.getMessage());
            // The error goes to the stored listener as read when the post runs. That is this
            // call's listener only if the failure came after it was stored above. The unit is
            // looked up again, so data is null if it is no longer cached.
            mainHandler.post(() -> {
                if (interstitialAdEventListener != null) {
                    AdUnit unit = AdCacheManager.getInstance().getAdUnit(adUnitID, ctrlOnly);
                    AdData data = null;
                    if (unit != null) {
                        data = new AdData(unit);
                    }
                    interstitialAdEventListener.onAdError("Error showing ad! " + e.getMessage(), data);
                }
            });
        }
    }

    /**
     * Shows a previously-loaded rewarded ad using LorvoRo Cross Promo associated with the {@link AdUnit} GUID string.
     * <p>If you pass in null for the listener, the one set with the static setter is used. If you didn't set that either, an empty instance of {@link RewardedAdEventListener} is used.</p>
     *
     * @param adUnitID The GUID string of the ad to show. This Ad Unit must already be loaded into the cache via previous calls to {@link #loadRewardedCrossPromoAd(String)} and/or {@link #loadRewardedCrossPromoAd(AdLoadEventListener, String, boolean)}
     * @param ctrlOnly Set this to true, which will force it to pick an ad that has CTRL set to true.
     * @param context The Context to show the ad from. If null, the application context known to the ad cache is used.
     * @param eventListener The {@link RewardedAdEventListener} to use for this ad.
     */
    public static synchronized void showRewardedCrossPromoAd(String adUnitID, boolean ctrlOnly, Context context, RewardedAdEventListener eventListener) {
        try {
            if (!isInitialized) {
                Log.w(TAG, "Tried to show an ad before initialization! Aborting. Please call init(Context) first.");
                return;
            }

            // Same single-ad rule as for interstitials; adShowing is shared by both types.
            if (adShowing) {
                Log.w(TAG, "Tried to show an ad while an ad was already showing.");
                return;
            }

            if (context == null) {
                context = AdCacheManager.getInstance().getAppContext();
                if (context == null) {
                    Log.w(TAG, "Improper context was likely supplied on init. Cannot show ad.");
                    return;
                }
            }

            if (eventListener == null) {
                if (rewardedAdEventListener == null) {
                    Log.w(TAG, "Showing an ad without setting an AdEventListener. This is fine, but you may want to set one. Using an empty one for now.");
                    eventListener = new RewardedAdEventListener() {};
                } else {
                    eventListener = rewardedAdEventListener;
                }
            }

            AdCacheManager manager = AdCacheManager.getInstance(context);
            AdUnit unit = manager.getAdUnit(adUnitID, ctrlOnly);

            // As for interstitials, a missing unit reports with null data and changes no stored
            // state.
            if (unit == null) {
                final AdEventListener finalListener = eventListener;
                mainHandler.post(() -> {
                    if (finalListener != null) {
                        finalListener.onAdError("No ad available to display. Did you load one?", null);
                    }
                });
                return;
            }

            manager.refreshOrientation();

            // Stored before startActivity so getRewardedAdEventListener and
            // getAppropriateAdEventListener return it while the ad is shown.
            rewardedAdEventListener = eventListener;
            showingAdUnitID = adUnitID;
            showingCTRLOnlyState = ctrlOnly;
            adShowing = true;

            Intent intent = new Intent(context, VideoAdActivity.class);
            // Required by Android when starting an activity from a non-Activity context.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Error showing ad! " + e.getMessage());
            // Reports to the stored rewarded listener as read when the post runs, with data null
            // if the unit is gone.
            mainHandler.post(() -> {
                if (rewardedAdEventListener != null) {
                    AdUnit unit = AdCacheManager.getInstance().getAdUnit(adUnitID, ctrlOnly);
                    AdData data = null;
                    if (unit != null) {
                        data = new AdData(unit);
                    }
                    rewardedAdEventListener.onAdError("Error showing ad! " + e.getMessage(), data);
                }
            });
        }
    }

    /**
     * Ends the session after a failed start or refresh and notifies the init listener.
     */
    protected static synchronized void failInit() {
        try {
            // Only a failure while refreshing a live session gets the refresh message. Any failure
            // ends the session, since both flags below are cleared.
            if (isInitialized && isRefreshing) {
                isRefreshing = false;
                Log.e(TAG, "LorvoRo Ads Failed to Refresh Session, session terminated. Please re-initialize.");
            }
            hasStartedInit = false;
            isInitialized = false;
            // onAdsInitFailure is posted for every failure, including a failed refresh of a
            // session that was already initialized.
            mainHandler.post(() -> {
                if (adInitEventListener != null) {
                    adInitEventListener.onAdsInitFailure();
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Ads failed to initialize! " + e.getMessage());
        }
    }

    /** Flushes all ads that are currently stored in memory. Does nothing if the ads system is not initialized. */
    public static synchronized void flushAllAds() {
        // Uses the same guard as isCrossPromoAdLoaded, so nothing is flushed before
        // initialization.
        if (isInitialized && AdCacheManager.getInstance() != null) {
            AdCacheManager.getInstance().hardFlushAllAds();
        }
    }

    public static synchronized AdInitEventListener getAdInitEventListener() {
        return adInitEventListener;
    }

    public synchronized static AdEventListener getAppropriateAdEventListener(AdUnit unit) {
        AdEventListener listener = null;
        if (unit == null) {
            return listener;
        }
        // Rewarded is checked first. A unit of neither type yields null, as does a null unit.
        if (unit.isRewardedAd()) {
            listener = getRewardedAdEventListener();
        } else if (unit.isInterstitialAd()) {
            listener = getInterstitialAdEventListener();
        }
        return listener;
    }

    public synchronized static AdLoadEventListener getAppropriateAdLoadEventListener(AdUnit unit) {
        AdLoadEventListener listener = null;
        if (unit == null) {
            return listener;
        }
        // Same order as getAppropriateAdEventListener; neither type yields null.
        if (unit.isRewardedAd()) {
            listener = getRewardedAdLoadEventListener();
        } else if (unit.isInterstitialAd()) {
            listener = getInterstitialAdLoadEventListener();
        }
        return listener;
    }

    protected synchronized static String getFallbackVideoAdUnitID() {
        return fallbackVideoAdUnitID;
    }

    public synchronized static InterstitialAdEventListener getInterstitialAdEventListener() {
        return interstitialAdEventListener;
    }

    public synchronized static AdLoadEventListener getInterstitialAdLoadEventListener() {
        return interstitialAdLoadEventListener;
    }

    public synchronized static RewardedAdEventListener getRewardedAdEventListener() {
        return rewardedAdEventListener;
    }

    public synchronized static AdLoadEventListener getRewardedAdLoadEventListener() {
        return rewardedAdLoadEventListener;
    }

    protected synchronized static String getSDKKey() {
        return sdkKey;
    }

    /** Returns whether an ad is currently being displayed.
     * Showing another ad while one is displayed is refused. */
    public synchronized static boolean isAdShowing() {
        return adShowing;
    }

    public synchronized static boolean isInitialized() {
        return isInitialized;
    }

    /** Restarts the ads session if the ads system is initialized. If initialization was requested
     * before LorvoRo was initialized, it is started here instead.
     *  */
    public synchronized static void refreshSession(Context activeContext) {
        try {
            if (!isInitialized) {
                // Start a deferred init that was requested before LorvoRo was initialized.
                if (forceInitAdsOnRefresh && !hasStartedInit) {
                    // Called without a listener, so it reuses the one stored when the request was
                    // deferred. The flag is cleared first, so an initAds that defers again keeps it.
                    forceInitAdsOnRefresh = false;
                    initAds(activeContext);
                }
                return;
            }
            // This marks the dispatch below as a refresh. tryInit then clears it and logs a
            // refresh instead of a duplicate-init warning. failInit clears it and ends the
            // session.
            isRefreshing = true;
            AdCacheManager manager = AdCacheManager.getInstance();
            if (manager != null) {
                // The restart uses the context held by the cache manager, not activeContext.
                // Without a manager nothing is dispatched and isRefreshing stays set.
                LorvoRoAdsInitializer.getInstance().dispatchStartAdsSession(manager.getAppContext());
            }
        } catch (Exception e) {
            failInit();
        }
    }

    /**
     * Clearing adShowing is what lets the next show call through.
     */
    protected synchronized static void reportAdDismissed() {
        showingAdUnitID = null;
        showingCTRLOnlyState = false;
        adShowing = false;
    }

    public synchronized static void setAdInitEventListener(AdInitEventListener listener) {
        adInitEventListener = listener;
    }

    protected synchronized static void setFallbackVideoAdUnitID(String adUnitID) {
        fallbackVideoAdUnitID = adUnitID;
    }

    public synchronized static void setInterstitialAdEventListener(InterstitialAdEventListener listener) {
        interstitialAdEventListener = listener;
    }

    public synchronized static void setInterstitialAdLoadEventListener(AdLoadEventListener listener) {
        interstitialAdLoadEventListener = listener;
    }

    public synchronized static void setRewardedAdEventListener(RewardedAdEventListener listener) {
        rewardedAdEventListener = listener;
    }

    public synchronized static void setRewardedAdLoadEventListener(AdLoadEventListener listener) {
        rewardedAdLoadEventListener = listener;
    }

    /**
     * Marks the ads system initialized, or finishes a pending refresh of an already initialized
     * session.
     */
    protected static synchronized void tryInit(Context appContext) {
        try {
            // A second completion while initialized is only logged and never posts
            // onAdsInitSuccess again.
            if (isInitialized) {
                if (isRefreshing) {
                    Log.i(TAG, "LorvoRo Ads Session Refreshed");
                    isRefreshing = false;
                } else {
                    Log.w(TAG, "Already initialized! Only call init once.");
                }
                return;
            }

            // Success requires a cache manager. If getInstance returns null, isInitialized stays
            // false and neither init callback fires.
            AdCacheManager manager = AdCacheManager.getInstance(appContext);
            if (manager != null) {
                // This is set before the callback is posted, so the success callback already sees
                // the system as initialized.
                isInitialized = true;
                Log.i(TAG, "LorvoRo Ads Initialized");
                // mainHandler runs callbacks on the main thread after this synchronized method
                // returns. The listener field is read when the callback runs, not when it is
                // posted.
                mainHandler.post(() -> {
                    if (adInitEventListener != null) {
                        adInitEventListener.onAdsInitSuccess();
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "Error initializing ads! " + e.getMessage());
            failInit();
        }
    }
}
