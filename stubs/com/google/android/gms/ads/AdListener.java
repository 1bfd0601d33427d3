// Stand-in for Google Mobile Ads' AdListener: the callbacks the stand-in ads make.
package com.google.android.gms.ads;

public abstract class AdListener {

    /**
     * Google's AdListener also has onAdLoaded and other callbacks.
     */
    public void onAdClosed() {
    }
}
