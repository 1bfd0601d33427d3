/*
 * Shows a full-screen ad at most once per configured interval and ends every pop by notifying a
 * listener. newInstance packs the config into arguments, and onCreate builds the ad with a close
 * listener. popNow or popDelayed then runs the check; a shown ad reports through onAdClosed, which
 * also loads the next ad. The last-shown time is static, so the interval holds across all
 * instances in the process.
 */
package com.selrito.rating.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.selrito.rating.config.ConfirmConfig;

/**
 * Headless fragment holding the full-screen ad. A pop shows the loaded ad when the configured
 * interval has passed since the last one, then tells the OnPoppedListener and loads the next.
 */
public class ConfirmFragment extends Fragment {

    /**
     * When the last ad was shown, in elapsed real time; negative while none was.
     */
    private static long lastShownMillis = -1;

    /**
     * Bound to the looper of the thread that creates the fragment, which is where delayed pops
     * run.
     */
    private final Handler handler = new Handler();
    private InterstitialAd interstitialAd;
    private OnPoppedListener onPoppedListener;

    private final Runnable popRunnable = new Runnable() {
        @Override
        public void run() {
            popNow();
        }
    };

    public static ConfirmFragment newInstance(ConfirmConfig config) {
        ConfirmFragment fragment = new ConfirmFragment();
        // Arguments survive fragment recreation, so the config lives there and not in fields.
        Bundle args = new Bundle(3);
        args.putString("key", config.getKey());
        args.putInt("interval", config.getInterval());
        args.putBoolean("loadOnCreate", config.isLoadOnCreate());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        interstitialAd = new InterstitialAd(getContext());
        interstitialAd.setAdUnitId(getArguments().getString("key"));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                popped();
                loadAd();
            }
        });
        if (getArguments().getBoolean("loadOnCreate")) {
            loadAd();
        }
    }

    @Override
    public void onDestroy() {
        // Drops a pending delayed pop so it cannot run after the fragment is gone.
        handler.removeCallbacks(popRunnable);
        super.onDestroy();
    }

    public void setOnPoppedListener(OnPoppedListener onPoppedListener) {
        this.onPoppedListener = onPoppedListener;
    }

    public void popNow() {
        // Cancels any delayed pop, so an immediate pop replaces it instead of both running.
        handler.removeCallbacks(popRunnable);
        long now = SystemClock.elapsedRealtime();
        // Example: with an interval of 90000, an ad last shown at 10000 and now at 70000, only
        // 60000 has elapsed, so no ad is shown and the listener is told at once.
        if (interstitialAd != null && interstitialAd.isLoaded()
                && (lastShownMillis < 0 || now - lastShownMillis >= getArguments().getInt("interval"))) {
            lastShownMillis = now;
            // Closing the ad tells the listener and loads the next one.
            interstitialAd.show();
        } else {
            // A loaded ad held back by the interval is kept for later; only an ad that is not
            // loaded is requested again.
            if (interstitialAd != null && !interstitialAd.isLoaded()) {
                loadAd();
            }
            popped();
        }
    }

    public void popDelayed(long delay) {
        handler.removeCallbacks(popRunnable);
        // A second call replaces the earlier pending pop, so only the latest delay counts.
        handler.postDelayed(popRunnable, delay);
    }

    private void loadAd() {
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    private void popped() {
        if (onPoppedListener != null) {
            onPoppedListener.onPopped();
        }
    }
}
