/*
 * An Activity that plays the ad chosen by LorvoRoAds.showingAdUnitID and showingCTRLOnlyState,
 * fetching the unit from AdCacheManager in onCreate. Opening the screen reports start and
 * impression, tapping the video opens the click URL and reports a click, and a rewarded unit
 * played to its end reports a reward. Close or Back removes the unit from the cache, tells the
 * listener and LorvoRoAds, and finishes.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.VideoView;

/** Shows the showing ad unit's cached video full screen, with a Close button. */
public class VideoAdActivity extends Activity {
    private static final String TAG = "VideoAdActivity";

    private AdUnit unit;
    private AdData data;
    private AdEventListener listener;
    private VideoView video;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This call creates the manager if the process has none yet.
        AdCacheManager manager = AdCacheManager.getInstance(this);
        unit = manager.getAdUnit(LorvoRoAds.showingAdUnitID, LorvoRoAds.showingCTRLOnlyState);
        if (unit == null) {
            // Without the unit its type, and so its listener, is unknown.
            Log.e(TAG, "No ad available to display: the unit left the cache before the ad screen opened.");
            // This clears the showing state so that another ad can be shown, though no listener
            // hears about this failure.
            LorvoRoAds.reportAdDismissed();
            finish();
            return;
        }
        data = new AdData(unit);
        listener = LorvoRoAds.getAppropriateAdEventListener(unit);
        if (listener == null) {
            // An empty listener lets later code call the listener without null checks.
            listener = new AdEventListener() {};
        }
        // The screen is locked to landscape when the recorded orientation is landscape, otherwise
        // to portrait, with the sensor allowed to flip within that. A value of 0, left when
        // refreshOrientation never ran, gives portrait.
        setRequestedOrientation(manager.getOrientation() == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(Color.BLACK);
        video = new VideoView(this);
        // Every tap opens the click URL and sends another click report.
        video.setOnClickListener(view -> {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(unit.getClickURL())));
            listener.onAdClicked(data);
            reportEvent("click");
        });
        video.setOnCompletionListener(player -> {
            // A reward needs both a rewarded unit and a listener that implements
            // RewardedAdEventListener. The completion listener fires only when the video plays to
            // its end, so closing early gives no reward.
            if (unit.isRewardedAd() && listener instanceof RewardedAdEventListener) {
                ((RewardedAdEventListener) listener).onAdRewarded(data);
            }
        });
        layout.addView(video, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(view -> close());
        layout.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(layout);

        // The path is set before start so playback begins from the cached file.
        video.setVideoPath(unit.getVideoFile().getPath());
        video.start();
        listener.onAdStarted(data);
        reportEvent("impression");
    }

    @Override
    public void onBackPressed() {
        close();
    }

    private void close() {
        // Removing the unit before onAdDismissed means the listener already sees the ad as no
        // longer loaded. The showing state is freed only after that, so a new show cannot start
        // while the listener is still being told.
        video.stopPlayback();
        AdCacheManager.getInstance(this).removeAdUnit(unit);
        listener.onAdDismissed(data);
        LorvoRoAds.reportAdDismissed();
        finish();
    }

    /** Sends the event to the measurement server off the main thread; a failure is only logged. */
    private void reportEvent(String event) {
        // Read on the main thread before queuing, so the report carries the values at the time of
        // the event.
        String sdkKey = LorvoRoAds.getSDKKey();
        String adUnitID = unit.getAdUnitID();
        AdsHttp.runInBackground(() -> {
            try {
                AdsHttp.get(AdsHttp.measurementURL("/event", "key", sdkKey, "unit", adUnitID, "event", event));
            } catch (Exception e) {
                Log.e(TAG, "Could not report the " + event + " event: " + e.getMessage());
            }
        });
    }
}
