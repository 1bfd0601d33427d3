/*
 * Gives each Robolectric test a newly created application. Static singletons are reset and the
 * cipher replaced before the lazily made app is first requested. Helpers then drive permissions,
 * the activity and its dialogs, and read private or shadowed state back, so subclasses can assert
 * on behaviour.
 */
package com.selrito.auto_brightness;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.Tracker;
import com.selrito.auto_brightness.settings.BrightnessSettings;
import com.selrito.common.util.StringCipher;
import com.selrito.rating.fragment.ConfirmFragment;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app from its manifest (XApplication) for each test, behind the hidden-value gate:
 * the texts StringCipher decrypts can't be decrypted with the placeholder salt, so XApplication is
 * handed a cipher that answers each hidden text with a stand-in value (the same one for the same
 * text) and decrypts nothing. Subclasses are annotated with
 * {@code @LazyApplication(LazyApplication.LazyLoad.ON)} so that this runs before the app is made.
 */
public abstract class AppTestBase {

    static class StandInCipher extends StringCipher {
        StandInCipher() {
            super(new byte[20], "stand-in");
        }

        @Override
        public String decrypt(String cipherText, String packageName) {
            // The hash is printed as unsigned hex: "a" hashes to 97 and gives the prefix followed
            // by 61, while any negative hash gives eight hex digits. A null cipherText throws
            // here.
            return "stand-in-" + Integer.toHexString(cipherText.hashCode());
        }
    }

    /**
     * Set anew in startApp for each test; the helpers reach system services through it.
     */
    protected Application app;

    @Before
    public void startApp() throws Exception {
        // Singletons of the process: each test starts as a fresh process would.
        setStatic(BrightnessSettings.class, "instance", null);
        setStatic(XApplication.class, "tracker", null);
        setStatic(ConfirmFragment.class, "lastShownMillis", -1L);
        // Must come before getApplication, because with lazy loading the app is only created by
        // that call.
        setStatic(XApplication.class, "cipher", new StandInCipher());
        app = RuntimeEnvironment.getApplication();
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // setAccessible allows writing a private field, and the null receiver selects the static
        // one.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Overlay and write-settings permission, as the user grants them in the system screens. */
    protected void grantPermissions() {
        setPermissions(true);
    }

    protected void setPermissions(boolean granted) {
        // The overlay grant goes through the settings shadow and write-settings through the app-op
        // for this uid and package; a denial is MODE_ERRORED, not the default mode.
        ShadowSettings.setCanDrawOverlays(granted);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    protected MainActivity startMain() {
        // setup runs the activity through create, start, resume and visible, so its views are
        // attached when it returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    protected static <T extends Fragment> T find(MainActivity activity, Class<T> type) {
        // Returns the first fragment of the type among those the manager holds, or null if there
        // is none; nested fragments are not searched.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** When ConfirmFragment last showed an ad; negative while none was. */
    protected static long lastAdShown() throws Exception {
        // Read by reflection because the field is private; it holds elapsed real time, which
        // follows the Robolectric clock.
        Field field = ConfirmFragment.class.getDeclaredField("lastShownMillis");
        field.setAccessible(true);
        return field.getLong(null);
    }

    protected void simCountry(String iso) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(iso);
    }

    /** Taps a dialog button; the dialog handles the tap on the main looper. */
    protected static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Without idling, the work posted by the click would still be queued when the caller
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    /** The windows the window manager holds: the activity's, then any the service adds. */
    protected List<View> overlays() {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return windows.getViews();
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** The screen names of the hits the app's tracker was sent, in order. */
    protected List<String> screenViews() {
        Tracker tracker = XApplication.getTracker(app);
        List<String> names = new ArrayList<>();
        // Hits of other types are skipped; a screenview hit with no screen name adds null.
        for (Map<String, String> hit : tracker.getHits()) {
            if ("screenview".equals(hit.get("&t"))) {
                names.add(hit.get("&cd"));
            }
        }
        return names;
    }
}
