// Stand-in for Google Mobile Ads' MobileAds: no ad service can be reached here, so nothing is
// initialised and nothing leaves the device.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
        // The application code is accepted and dropped: it is never stored, printed or logged.
    }
}
