/*
 * Wraps an ad banner in a frame: the banner is built and loaded on the first id bind, and the
 * host's lifecycle calls are passed on to it.
 */
package com.selrito.auto_brightness.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * The ad row's root view: shows a banner for the ad id it is given.
 */
public class NativeAdView extends FrameLayout {

    private AdView adView;

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The banner is made on the first call; later binds with the same view keep it.
     */
    public void setAdId(String adId) {
        // A later call, even with a different id, leaves the first banner and its id in place and
        // sends no new request.
        if (adView == null) {
            adView = new AdView(getContext());
            adView.setAdUnitId(adId);
            addView(adView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            adView.loadAd(new AdRequest.Builder().build());
        }
    }

    public void resume() {
        // Before the first setAdId there is no banner, so this and the two methods below do
        // nothing.
        if (adView != null) {
            adView.resume();
        }
    }

    public void pause() {
        if (adView != null) {
            adView.pause();
        }
    }

    public void destroy() {
        if (adView != null) {
            adView.destroy();
        }
    }
}
