/*
 * Robolectric tests that drive LorvoRoAds and LorvoRoHandler through the calls an app makes,
 * against AdsStandIn running in the same JVM. A class setup starts that server once and points
 * both URL properties at it. A per-test reset clears listeners, session, showing state, handler
 * flag and cache, since all of it is static. HTTP work runs on the real AdsHttp thread, so tests
 * use await, which sleeps and drains the main looper until a condition holds. Recorder turns every
 * callback into a string so that whole sequences can be compared as lists.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.lorvoro.bytebrewlibrary.LorvoRoHandler;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The jobs of LorvoRoAds, called as an app calls them, against the stand-in server in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class LorvoRoAdsTest {
    /**
     * The server must accept this key, or every startAds call would time out waiting for
     * initSuccess.
     */
    static final String KEY = "demo-sdk-key";
    /**
     * The tests expect this unit to load as an interstitial without CTRL, and REWARDED to have an
     * ad with CTRL.
     */
    static final String INTERSTITIAL = "3f2b8c1e-0d4a-4e6b-9a71-5c2e8f0b1d23";
    static final String REWARDED = "8a7d6e5f-1b2c-4d3e-8f90-a1b2c3d4e5f6";
    /**
     * Collects everything printed after setup, including the server's port line and its event
     * lines, which later tests search.
     */
    static final ByteArrayOutputStream printedByStandIn = new ByteArrayOutputStream();
    /**
     * Set after the first start, so a repeated call to startStandIn returns early instead of
     * starting a second server.
     */
    static String standInURL;

    final Application app = RuntimeEnvironment.getApplication();
    final Recorder recorder = new Recorder();

    /** Starts the stand-in in-process, as the README does but on a free port, and points the library at it. */
    @BeforeClass
    public static void startStandIn() throws ReflectiveOperationException {
        if (standInURL != null) {
            return;
        }
        // Every byte still reaches the real System.out and is also copied into printedByStandIn;
        // autoflush is on so that println output arrives at once.
        PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                printedByStandIn.write(b);
            }
        }, true));
        // AdsStandIn is in the default package, which a named package cannot import, so it is
        // reached by reflection. Port "0" lets the system choose a free port.
        Class.forName("AdsStandIn").getMethod("main", String[].class).invoke(null, (Object) new String[] {"0"});
        // main prints the port line before it returns, so that line is already captured here.
        Matcher port = Pattern.compile("listening on (\\d+)").matcher(printedByStandIn.toString());
        assertTrue(port.find());
        standInURL = "http://127.0.0.1:" + port.group(1);
        // AdsHttp reads these properties on each request, so setting them here is enough to
        // redirect all later calls.
        System.setProperty(AdsHttp.ADS_URL_PROPERTY, standInURL);
        System.setProperty(AdsHttp.MEASUREMENT_URL_PROPERTY, standInURL);
    }

    /** Ends whatever session and ad an earlier test left; the library's state is static. */
    @Before
    public void reset() {
        // Listeners are cleared first, so any callback the resets below trigger reaches no earlier
        // test's Recorder.
        LorvoRoAds.setAdInitEventListener(null);
        LorvoRoAds.setInterstitialAdLoadEventListener(null);
        LorvoRoAds.setRewardedAdLoadEventListener(null);
        LorvoRoAds.setInterstitialAdEventListener(null);
        LorvoRoAds.setRewardedAdEventListener(null);
        LorvoRoAds.failInit();
        LorvoRoAds.reportAdDismissed();
        // The flag is set directly; sdkKey keeps its last value until the next initialize call.
        LorvoRoHandler.isInitialized = false;
        // On the first test this call also creates the manager that later getInstance() calls
        // return.
        AdCacheManager.getInstance(app).hardFlushAllAds();
        // Runs main-thread callbacks that were already posted before the test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initAdsBeforeLorvoRoStartsWaitsForIt() {
        // Starting ads before LorvoRoHandler has run must not start a session, even when a refresh
        // is asked for.
        LorvoRoAds.initAds(app, recorder);
        LorvoRoAds.refreshSession(app);
        assertFalse(LorvoRoAds.isInitialized());

        // initialize calls refreshSession, and that call is expected to start the waiting session.
        LorvoRoHandler.initialize(app, KEY);

        assertTrue(LorvoRoHandler.isInitialized);
        await(() -> recorder.events.contains("initSuccess"));
        assertTrue(LorvoRoAds.isInitialized());
    }

    @Test
    public void initAdsStartsTheSessionOnce() {
        startAds(KEY);
        LorvoRoAds.initAds(app, recorder);
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one initSuccess proves the second initAds call reported nothing; the log text
        // must match exactly.
        assertEquals(List.of("initSuccess"), recorder.events);
        assertTrue(logged("Already called startInit! Only call startInit once."));
    }

    @Test
    public void initAdsFailsForKeyTheServerRefuses() {
        // The server answers 403 for a key it does not list, get throws, and failInit is expected
        // to reach the recorder.
        LorvoRoHandler.initialize(app, "unlisted-key");
        LorvoRoAds.initAds(app, recorder);

        await(() -> recorder.events.contains("initFailure"));
        assertFalse(LorvoRoAds.isInitialized());
    }

    @Test
    public void refreshSessionKeepsLiveSession() {
        startAds(KEY);
        LorvoRoAds.refreshSession(app);

        await(() -> logged("LorvoRo Ads Session Refreshed"));
        assertTrue(LorvoRoAds.isInitialized());
    }

    @Test
    public void loadsEachTypeIntoCacheForItsListener() throws IOException {
        startAds(KEY);
        // The rewarded load uses the overload without a listener, so its result must come through
        // the listener registered here.
        Recorder rewardedRecorder = new Recorder();
        LorvoRoAds.setRewardedAdLoadEventListener(rewardedRecorder);
        LorvoRoAds.loadInterstitialCrossPromoAd(recorder, INTERSTITIAL, false);
        LorvoRoAds.loadRewardedCrossPromoAd(REWARDED);

        await(() -> recorder.events.size() == 2 && rewardedRecorder.events.size() == 1);
        // Index 1 is used because index 0 holds initSuccess from startAds.
        assertEquals("loaded " + INTERSTITIAL + " interstitial", recorder.events.get(1));
        assertEquals(List.of("loaded " + REWARDED + " rewarded"), rewardedRecorder.events);
        assertTrue(LorvoRoAds.isCrossPromoAdLoaded(INTERSTITIAL));
        assertTrue(LorvoRoAds.isCrossPromoAdLoaded(REWARDED));
        File video = AdCacheManager.getInstance().getAdUnit(INTERSTITIAL, false).getVideoFile();
        assertTrue(video.getPath().startsWith(app.getCacheDir().getPath()));
        // Both this path and the server's folder are relative, so the tests must run from the
        // project root.
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/red.mp4")), Files.readAllBytes(video.toPath()));
    }

    @Test
    public void loadErrorsLeaveNothingLoaded() {
        startAds(KEY);
        // The unknown unit gets a 404. INTERSTITIAL with ctrl true also gets a 404, because its
        // unit has no CTRL ad. The single AdsHttp thread keeps the two errors in this order.
        LorvoRoAds.loadInterstitialCrossPromoAd(recorder, "unknown-unit", false);
        LorvoRoAds.loadInterstitialCrossPromoAd(recorder, INTERSTITIAL, true);

        await(() -> recorder.events.size() == 3);
        assertEquals(List.of("initSuccess", "loadError unknown-unit", "loadError " + INTERSTITIAL), recorder.events);
        assertFalse(LorvoRoAds.isCrossPromoAdLoaded("unknown-unit"));
        assertFalse(LorvoRoAds.isCrossPromoAdLoaded(INTERSTITIAL));
    }

    @Test
    public void isLoadedHonoursCTRLAndInitialization() {
        startAds(KEY);
        loadInterstitial();
        // The rewarded ad is loaded with CTRL required, so it is cached with ctrl true.
        LorvoRoAds.loadRewardedCrossPromoAd(recorder, REWARDED, true);
        await(() -> recorder.events.size() == 3);

        assertTrue(LorvoRoAds.isCrossPromoAdLoaded(INTERSTITIAL));
        assertFalse(LorvoRoAds.isCrossPromoAdLoaded(INTERSTITIAL, true));
        assertTrue(LorvoRoAds.isCrossPromoAdLoaded(REWARDED, true));
        // After the session is ended, the unit is still cached but is expected to count as not
        // loaded.
        LorvoRoAds.failInit();
        assertFalse(LorvoRoAds.isCrossPromoAdLoaded(INTERSTITIAL));
    }

    @Test
    public void loadBeforeInitLoadsNothing() throws InterruptedException {
        LorvoRoAds.loadInterstitialCrossPromoAd(recorder, INTERSTITIAL, false);
        // The sleep gives the background thread time to act on anything that was queued before the
        // checks.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(), recorder.events);
        assertFalse(AdCacheManager.getInstance().hasAdUnit(INTERSTITIAL, false));
    }

    @Test
    public void flushAllAdsForgetsUnitsAndDeletesVideos() {
        startAds(KEY);
        loadInterstitial();
        // The file is taken before the flush, because the flush forgets the unit.
        File video = AdCacheManager.getInstance().getAdUnit(INTERSTITIAL, false).getVideoFile();

        LorvoRoAds.flushAllAds();

        assertFalse(LorvoRoAds.isCrossPromoAdLoaded(INTERSTITIAL));
        assertFalse(video.exists());
    }

    @Test
    public void showsInterstitialAndReportsEvents() {
        startAds(KEY);
        loadInterstitial();
        // Robolectric records startActivity calls on this host instead of launching them, and
        // openAdScreen reads them back.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        LorvoRoAds.setInterstitialAdEventListener(recorder);
        LorvoRoAds.showInterstitialCrossPromoAd(INTERSTITIAL, host);
        // The showing state is expected to be set at once, before the ad screen exists.
        assertTrue(LorvoRoAds.isAdShowing());
        String videoPath = AdCacheManager.getInstance().getAdUnit(INTERSTITIAL, false).getVideoFile().getPath();

        VideoAdActivity ad = openAdScreen(host);
        // Child 0 is the VideoView and child 1 the Close button, following the addView order in
        // VideoAdActivity.
        ViewGroup layout = (ViewGroup) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
        VideoView video = (VideoView) layout.getChildAt(0);
        assertEquals(videoPath, shadowOf(video).getVideoPath());
        video.performClick();
        Intent click = shadowOf(ad).getNextStartedActivity();
        // Completing an interstitial gives no reward, so no "rewarded" entry appears in the list
        // below.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        layout.getChildAt(1).performClick();

        assertEquals(Intent.ACTION_VIEW, click.getAction());
        assertEquals("https://example.com/red-game", click.getDataString());
        assertEquals(List.of("initSuccess", "loaded " + INTERSTITIAL + " interstitial", "started " + INTERSTITIAL,
                "clicked " + INTERSTITIAL, "dismissed " + INTERSTITIAL), recorder.events);
        assertFalse(LorvoRoAds.isAdShowing());
        assertFalse(LorvoRoAds.isCrossPromoAdLoaded(INTERSTITIAL));
        assertTrue(ad.isFinishing());
        // Event reports are sent on the background thread, so this waits for the server's printed
        // lines. The trailing newline pins the key's exact end.
        await(() -> printedByStandIn.toString().contains("event impression unit=" + INTERSTITIAL + " key=" + KEY + "\n")
                && printedByStandIn.toString().contains("event click unit=" + INTERSTITIAL + " key=" + KEY + "\n"));
    }

    @Test
    public void rewardsOnlyRewardedVideoPlayedToItsEnd() {
        startAds(KEY);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        loadRewarded();
        LorvoRoAds.showRewardedCrossPromoAd(REWARDED, false, host, recorder);
        // Back before completion closes the ad with no reward.
        openAdScreen(host).onBackPressed();
        assertFalse(recorder.events.contains("rewarded " + REWARDED));

        // The close removed the unit, so the ad must be loaded again before a second show.
        loadRewarded();
        LorvoRoAds.showRewardedCrossPromoAd(REWARDED, false, host, recorder);
        VideoAdActivity ad = openAdScreen(host);
        ViewGroup layout = (ViewGroup) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf((VideoView) layout.getChildAt(0)).getOnCompletionListener().onCompletion(null);
        ad.onBackPressed();

        List<String> second = recorder.events.subList(recorder.events.size() - 3, recorder.events.size());
        assertEquals(List.of("started " + REWARDED, "rewarded " + REWARDED, "dismissed " + REWARDED), second);
        assertFalse(LorvoRoAds.isAdShowing());
    }

    @Test
    public void showsOneAdAtATimeAndOnlyLoadedOnes() {
        startAds(KEY);
        // With nothing loaded, the error must reach this listener once the main looper runs. The
        // error carries null data, which Recorder prints as "null".
        LorvoRoAds.showInterstitialCrossPromoAd(INTERSTITIAL, recorder);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("error No ad available to display. Did you load one? null", recorder.events.get(1));
        assertFalse(LorvoRoAds.isAdShowing());

        loadInterstitial();
        loadRewarded();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        LorvoRoAds.showInterstitialCrossPromoAd(INTERSTITIAL, host);
        Intent first = shadowOf(host).getNextStartedActivity();
        // While the interstitial is showing, a second show starts no screen.
        LorvoRoAds.showRewardedCrossPromoAd(REWARDED, host);
        assertNull(shadowOf(host).getNextStartedActivity());

        // The unit leaves the cache before its screen opens: the screen closes and frees the slot.
        LorvoRoAds.flushAllAds();
        // The flush ran before the screen was built from the saved Intent, so onCreate finds no
        // unit and finishes.
        VideoAdActivity ad = Robolectric.buildActivity(VideoAdActivity.class, first).setup().get();
        assertTrue(ad.isFinishing());
        assertFalse(LorvoRoAds.isAdShowing());
    }

    private void startAds(String sdkKey) {
        LorvoRoHandler.initialize(app, sdkKey);
        LorvoRoAds.initAds(app, recorder);
        await(() -> recorder.events.contains("initSuccess"));
    }

    private void loadInterstitial() {
        int before = recorder.events.size();
        LorvoRoAds.loadInterstitialCrossPromoAd(recorder, INTERSTITIAL, false);
        // Waits for any new event, so either a success or an error ends the wait.
        await(() -> recorder.events.size() > before);
    }

    private void loadRewarded() {
        int before = recorder.events.size();
        LorvoRoAds.loadRewardedCrossPromoAd(recorder, REWARDED, false);
        await(() -> recorder.events.size() > before);
    }

    private static VideoAdActivity openAdScreen(Activity host) {
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(VideoAdActivity.class.getName(), started.getComponent().getClassName());
        // The screen is built from the recorded Intent, so it gets exactly what the library sent.
        return Robolectric.buildActivity(VideoAdActivity.class, started).setup().get();
    }

    private static boolean logged(String message) {
        return ShadowLog.getLogs().stream().anyMatch(log -> message.equals(log.msg));
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    private static void await(BooleanSupplier condition) {
        // Gives up with "Timed out" after 10 seconds. Each pass sleeps to let the background
        // thread work, then drains main-looper callbacks such as posted load results.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("Timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Every listener in one, writing down what it hears. */
    static class Recorder implements AdInitEventListener, AdLoadEventListener, InterstitialAdEventListener,
            RewardedAdEventListener {
        /**
         * Copy-on-write, so reading the list in await never meets a
         * ConcurrentModificationException while callbacks append to it.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override public void onAdsInitSuccess() { events.add("initSuccess"); }
        @Override public void onAdsInitFailure() { events.add("initFailure"); }
        @Override public void onAdLoaded(AdData data) { events.add("loaded " + data.getAdUnitID() + " " + data.getAdType()); }
        @Override public void onAdLoadError(String error, AdData data) { events.add("loadError " + data.getAdUnitID()); }
        @Override public void onAdStarted(AdData data) { events.add("started " + data.getAdUnitID()); }
        @Override public void onAdClicked(AdData data) { events.add("clicked " + data.getAdUnitID()); }
        @Override public void onAdDismissed(AdData data) { events.add("dismissed " + data.getAdUnitID()); }
        @Override public void onAdRewarded(AdData data) { events.add("rewarded " + data.getAdUnitID()); }
        @Override public void onAdError(String error, AdData data) {
            events.add("error " + error + " " + (data == null ? null : data.getAdUnitID()));
        }
    }
}
