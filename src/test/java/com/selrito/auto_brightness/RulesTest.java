/*
 * Checks the app's rules one by one against the new application AppTestBase builds: brightness
 * curves and their announcement delays, manual percent, palette lookup, store links, the
 * rate-dialog schedule, back routing, the ad interval, the consent country order and the string
 * cipher. Most tests call the singletons directly and use Robolectric shadows to fake telephony,
 * package resolution and the main looper clock.
 */
package com.selrito.auto_brightness;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.selrito.auto_brightness.curve.CurveProvider;
import com.selrito.auto_brightness.fragment.CriticalPermissionFragment;
import com.selrito.auto_brightness.settings.BrightnessSettings;
import com.selrito.auto_brightness.util.ColorPalette;
import com.selrito.common.util.ConsentUtils;
import com.selrito.common.util.StringCipher;
import com.selrito.rating.AppRater;
import com.selrito.rating.Market;
import com.selrito.rating.fragment.OnPoppedListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Rules of the brightness curves, colours, store links, rating, back handling, ads, consent and the cipher. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RulesTest extends AppTestBase {

    /**
     * Sets the curve, makes the settings reload it, then feeds one reading; false takes the lux as
     * it is, while true smooths it, as the last step of the next test shows.
     */
    private int brightnessAt(BrightnessSettings settings, String curve, float lux) {
        prefs().edit().putString("pref_averageBrightnessLevel", curve).commit();
        settings.loadCurveType();
        settings.updateLux(lux, false);
        return settings.getBrightness();
    }

    @Test
    public void luxMapsThroughTheCurveBandsToBrightness() {
        BrightnessSettings settings = BrightnessSettings.getInstance(app);
        // A zero minimum keeps every test reading above it, so no reading is forced into DARK.
        settings.setMinLux(0);
        // NORMAL_LIGHT (100-300 lux) on each curve, placed between 5% (12) and 100% (255).
        assertEquals(97, brightnessAt(settings, "LINEAR", 150));
        assertEquals(121, brightnessAt(settings, "LOG", 150));
        assertEquals(55, brightnessAt(settings, "EXP", 150));
        assertEquals(97, brightnessAt(settings, "SINE", 150));
        // A missing preference value parses to LINEAR.
        assertEquals(CurveProvider.CurveType.LINEAR, CurveProvider.CurveType.parse(null));
        // The open top band takes everything above 1000 lux.
        assertEquals(255, brightnessAt(settings, "LINEAR", 100000));
        // Readings under the recorded minimum fall to DARK.
        settings.setMinLux(50);
        // 10 lux, under the minimum of 50, gives 12, the bottom of the range.
        assertEquals(12, brightnessAt(settings, "LINEAR", 10));
        // Smoothed: 0 lux then 200 lux weighs the new sample 15%, just under 30 lux: DARK_LIGHT.
        settings.setMinLux(0);
        // Feeding 0 first makes the smoothed average start from 0 lux.
        settings.updateLux(0, false);
        settings.updateLux(200, true);
        assertEquals(24, settings.getBrightness());
    }

    @Test
    public void smallStepsAreAnnouncedAfterThreeSecondsLargeOnesAtOnce() {
        BrightnessSettings settings = BrightnessSettings.getInstance(app);
        settings.setMinLux(0);
        // Starts in NORMAL_LIGHT at 150 lux.
        settings.updateLux(150, false);
        final List<Object> changes = new ArrayList<>();
        // Only brightness changes are counted; other notifications from the settings are ignored.
        Observer observer = (o, change) -> {
            if (change == BrightnessSettings.SettingChange.BRIGHTNESS_CHANGED) {
                changes.add(change);
            }
        };
        settings.addObserver(observer);

        settings.updateLux(400, false);
        // The new value can already be read, but observers have not been told yet.
        assertEquals(145, settings.getBrightness());
        assertTrue(changes.isEmpty());
        // Three seconds on the looper clock releases the held announcement.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(1, changes.size());

        settings.updateLux(5000, false);
        // 5000 lux is a large step, so it is announced without waiting.
        assertEquals(2, changes.size());
        // The settings object stays alive until the next test's reset, so the observer is removed
        // here.
        settings.deleteObserver(observer);
    }

    @Test
    public void manualPercentMapsZeroToOneAndRoundsBack() {
        BrightnessSettings settings = BrightnessSettings.getInstance(app);
        // Auto mode is off, so the percent setter drives brightness directly.
        settings.setAutoBrightnessEnabled(false);
        settings.setBrightnessPercent(0);
        // 0% maps to 1, not 0, and 1 reads back as 0%.
        assertEquals(1, settings.getBrightness());
        assertEquals(0, settings.getBrightnessPercent());
        settings.setBrightnessPercent(50);
        // 255 × 50 / 100 is 127.5, stored as 127; reading 127 back gives 49.8%, which rounds to
        // 50.
        assertEquals(127, settings.getBrightness());
        assertEquals(50, settings.getBrightnessPercent());
    }

    @Test
    public void unknownColourFallsBackToBlack() {
        // Hex text is compared exactly: the lower-case form matches RED, while the upper-case form
        // and null both fall back to BLACK.
        assertEquals(ColorPalette.PaletteColor.RED, ColorPalette.PaletteColor.fromHex("#e42419"));
        assertEquals(ColorPalette.PaletteColor.BLACK, ColorPalette.PaletteColor.fromHex("#E42419"));
        assertEquals(ColorPalette.PaletteColor.BLACK, ColorPalette.PaletteColor.fromHex(null));
    }

    @Test
    public void storeLinksFollowTheStoreAndFallBackToTheWeb() {
        MainActivity activity = startMain();
        // Market.init replaces the store setting before each link; the AMAZON entry uses its own
        // app scheme with the package name.
        Market.init(new Market.MarketConfig(Market.Store.AMAZON, ""));
        AppRater.getInstance().openStorePage(activity);
        assertEquals("amzn://apps/android?p=com.selrito.auto_brightness_lite",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // The OPERA entry builds a web address from its base and the configured path.
        Market.init(new Market.MarketConfig(Market.Store.OPERA, "details/app-id"));
        AppRater.getInstance().openStorePage(activity);
        assertEquals("http://apps.opera.com/it_it/details/app-id", shadowOf(activity).getNextStartedActivity().getDataString());

        // No store app: the web page opens instead.
        Market.init(new Market.MarketConfig(Market.Store.GOOGLE, ""));
        String web = "http://play.google.com/store/apps/details?id=com.selrito.auto_brightness_lite";
        // Only the web address resolves to an activity.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
        // With activity checks on, starting an intent that nothing resolves throws, so the
        // store-app link fails and the web fallback is used.
        shadowOf(app).checkActivities(true);
        AppRater.getInstance().openStorePage(activity);
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
        // Opening the store page switches the rate dialog off for good.
        assertFalse(app.getSharedPreferences("app_rater", 0).getBoolean("showAppRater", true));
    }

    @Test
    public void rateDialogBacksOffAfterLaterAndStopsAfterRateNow() {
        MainActivity activity = startMain();
        AppRater rater = AppRater.getInstance();
        // The first counted launch shows nothing; the second shows the dialog.
        assertNull(rater.showRateDialog(activity, false));
        AlertDialog dialog = (AlertDialog) rater.showRateDialog(activity, false);
        assertNotNull(dialog);
        // Neutral is the later button.
        press(dialog, Dialog.BUTTON_NEUTRAL);

        // After one "later", four launches counted from zero.
        for (int launch = 1; launch < 4; launch++) {
            assertNull(rater.showRateDialog(activity, false));
        }
        dialog = (AlertDialog) rater.showRateDialog(activity, false);
        assertNotNull(dialog);
        // Positive is rate now: it opens the market link, and after that the dialog does not come
        // back within the ten launches below.
        press(dialog, Dialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.selrito.auto_brightness_lite",
                shadowOf(activity).getNextStartedActivity().getDataString());
        for (int launch = 0; launch < 10; launch++) {
            assertNull(rater.showRateDialog(activity, false));
        }
    }

    @Test
    public void backGoesToTheTopmostVisibleHandlerElseToTheRateDialog() {
        MainActivity activity = startMain();
        CriticalPermissionFragment permission = (CriticalPermissionFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("criticalPermissionFragment");
        // commitNow hides the fragment synchronously, before back is pressed.
        activity.getSupportFragmentManager().beginTransaction().hide(permission).commitNow();

        // The hidden permission screen is passed over: the press counts toward the rate dialog.
        activity.onBackPressed();
        assertEquals(1, app.getSharedPreferences("app_rater", 0).getLong("launchCount", 0));
    }

    @Test
    public void confirmFragmentShowsAnAdOnlyOnceTheIntervalPassed() throws Exception {
        MainActivity activity = startMain();
        final int[] popped = {0};
        // Counts listener calls, whether or not an ad was shown.
        OnPoppedListener listener = () -> popped[0]++;

        // -1 pops at once; no ad has been shown yet, so a loaded ad is all the check needs.
        assertTrue(activity.popFragment(-1, listener));
        long shown = lastAdShown();
        assertTrue(shown >= 0);
        assertEquals(1, popped[0]);

        // Sixty seconds on the Robolectric clock is shorter than the interval: no new ad, but the
        // listener still runs.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        activity.popFragment(-1, listener);
        assertEquals(shown, lastAdShown());
        assertEquals(2, popped[0]);

        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        // Delayed by 500 ms, so nothing happens until the clock moves.
        activity.popFragment(500, listener);
        assertEquals(2, popped[0]);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(3, popped[0]);
        // 120.5 s after the first ad the interval has passed, so the configured interval is more
        // than 60 s and at most 120.5 s.
        assertTrue(lastAdShown() > shown);
    }

    @Test
    public void consentFollowsSimThenNetworkThenLocaleCountry() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM country is empty, so the network's "fr" decides.
        shadowOf(telephony).setSimCountryIso("");
        shadowOf(telephony).setNetworkCountryIso("fr");
        assertTrue(ConsentUtils.isConsentRequired(app));
        // A SIM country wins over the network: "us" is outside the set.
        shadowOf(telephony).setSimCountryIso("us");
        assertFalse(ConsentUtils.isConsentRequired(app));
    }

    @Test
    public void cipherRefusesBadBase64AndAWrongHeader() throws Exception {
        StringCipher cipher = new StringCipher(new byte[20], "test-passphrase");
        try {
            // The text is not Base64, so decrypt fails before any decryption, with a message
            // ending in the rejected text.
            cipher.decrypt("not base64 ***", "key");
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().endsWith(":not base64 ***"));
        }
        // A text of this test's own, encrypted with the same cipher.
        Cipher encryptor = ReflectionHelpers.getField(cipher, "encryptor");
        String header = "com.android.vending.licensing.Magia-2|";
        String good = Base64.encodeToString(encryptor.doFinal((header + "key" + "value").getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
        // With the matching key, decrypt removes the header and key and returns the value.
        assertEquals("value", cipher.decrypt(good, "key"));
        try {
            // A different key no longer matches the expected prefix, so decrypt reports a missing
            // header.
            cipher.decrypt(good, "other");
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().startsWith("Header not found"));
        }
        // A null text gives null instead of an exception.
        assertNull(cipher.decrypt(null, "key"));
    }
}
