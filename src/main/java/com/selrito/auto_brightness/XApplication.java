/*
 * Application that starts analytics and the mobile ads SDK and holds two lazily built process-wide
 * singletons, an analytics Tracker and a StringCipher keyed by the package name. The ads id is
 * decrypted through getCipher during onCreate, and Market is configured with Market.Store.GOOGLE
 * and an empty string.
 */
package com.selrito.auto_brightness;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.selrito.auto_brightness_lite.R;
import com.selrito.common.util.StringCipher;
import com.selrito.rating.Market;

public class XApplication extends Application {
    private static Tracker tracker;
    private static StringCipher cipher;

    // placeholder value
    private static final byte[] salt = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    @Override
    public void onCreate() {
        super.onCreate();
        GoogleAnalytics.getInstance(this);

        MobileAds.initialize(
                getApplicationContext(),
                XApplication.getCipher(this).decrypt("jVqAs765GSYlukbOwYQKJd+DDEcUqdC2PMArgk3aLocwvGQv6U/lPv1DLGadZGx6UlEZAcvcMpt5d+DYwfOo4HRUnx/rPBNJ08qnTiXNCBjjHVOIiY4hthF0iEcBYZ04", XApplication.getCipher(this).getDefaultKey()));

        Market.init(new Market.MarketConfig(Market.Store.GOOGLE, ""));
    }

    /**
     * Synchronized so concurrent first calls share one tracker, built from R.xml.app_tracker.
     */
    public static synchronized Tracker getTracker(Context context) {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            tracker = analytics.newTracker(R.xml.app_tracker);
        }
        return tracker;
    }

    public static synchronized StringCipher getCipher(Context context) {
        // The package name of the first caller fixes the key; later calls reuse the cipher
        // whatever context they pass.
        if (cipher == null) {
            cipher = new StringCipher(salt, context.getPackageName());
            return cipher;
        }
        return cipher;
    }

    public static SharedPreferences getNonBackupPreferences(Context context) {
        // A separate preferences file named from the package, kept apart from the default
        // preferences.
        return context.getSharedPreferences(context.getPackageName() + "non_backupable_preference",
                Context.MODE_PRIVATE);
    }
}
