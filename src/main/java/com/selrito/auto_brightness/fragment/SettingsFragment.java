package com.selrito.auto_brightness.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.j;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.preference.e;
import android.support.v7.preference.h;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.selrito.common.util.DrawableTinter;
import com.selrito.auto_brightness.BaseActivity;
import com.selrito.auto_brightness.MainActivity;
import com.selrito.auto_brightness.settings.BrightnessSettings;
import com.selrito.auto_brightness.component.SeekBarDialogFragment;
import com.selrito.auto_brightness.component.SeekBarDialogPreference;
import com.selrito.auto_brightness.util.AdConfig;
import com.selrito.auto_brightness_lite.R;
import com.selrito.rating.AppRater;

/*
 * Filename: SettingsFragment.java
 * --------------------------
 * Fragment for settings (a preference fragment)
 */
public class SettingsFragment extends e implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Assigned in d(Bundle) and read in u(). updateBrightnessSummary does nothing while this or
     * brightnessController is still null.
     */
    private SharedPreferences sharedPrefs;
    private SwitchPreferenceCompat brightnessSwitch;
    private BrightnessSettings brightnessController;
    private NativeAdPreference adPreference;

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        e(true);

        // Set default values from R.xml.preferences
        h.a(j(), R.xml.preferences, false);
        // Loaded after the defaults call above, so values missing from storage are already filled
        // when they are read.
        brightnessController = BrightnessSettings.getInstance(j());
        brightnessController.loadPreferences();
        // Fetch the auto-brightness switch
        brightnessSwitch = (SwitchPreferenceCompat)
                a("pref_keyAutoBrightnessEnabled");
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) k().findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        ((android.support.v7.app.c) k()).a(toolbar);
    }

    @Override
    public void a(Menu menu, MenuInflater inflater) {
        super.a(menu, inflater);
        // Clearing first leaves only the items from settings_actions_menu, dropping any added to
        // this menu earlier.
        menu.clear();
        inflater.inflate(R.menu.settings_actions_menu, menu);
    }

    @Override
    public void a(Menu menu) {
        super.a(menu);
        // Tinting is skipped while j() is null.
        if (j() != null) {
            DrawableTinter.tintMenu(j(), menu, android.R.attr.textColorPrimary);
        }
    }

    @Override
    public boolean a(MenuItem item) {
        // Only action_rate is handled here. Every other id returns false so it can be handled
        // elsewhere.
        boolean handled;
        switch(item.getItemId()) {
            case R.id.action_rate:
                AppRater.getInstance().openStorePage(j());
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    public void a(Bundle savedInstanceState, String rootKey) {
        // Load the preferences from an XML resource
        e(R.xml.preferences);

        // The ad preference is built in code rather than in the XML and is appended to the
        // category keyed "settingsCategory". That key must exist in R.xml.preferences as a
        // PreferenceCategory, or the cast or the call fails.
        adPreference = new NativeAdPreference(j());
        adPreference.d(R.layout.native_ad_preference_layout);
        adPreference.setAdId(AdConfig.getAdUnitId(j().getApplicationContext()));

        PreferenceCategory settingsCategory = (PreferenceCategory)a().a("settingsCategory");
        settingsCategory.d(adPreference);
    }

    @Override
    public void b(Preference preference) {
        j fragment;

        // Both custom dialog preferences get their own dialog fragment, shown under the same tag
        // string. Any other preference falls through to super.
        if (preference instanceof ColorPickerDialogPreference) {
            fragment = ColorPickerFragment.newInstance(preference);
            fragment.a(this, 0);
            fragment.a(m(),
                    "android.support.v7.preference.PreferenceFragment.DIALOG");
        } else if (preference instanceof SeekBarDialogPreference) {
            fragment = SeekBarDialogFragment.newInstance(preference);
            fragment.a(this, 0);
            fragment.a(m(),
                    "android.support.v7.preference.PreferenceFragment.DIALOG");
        } else {
            super.b(preference);
        }
    }

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);
        sharedPrefs = h.a(j()
                .getApplicationContext());
    }

    @Override
    public void u() {
        super.u();
        if (adPreference != null) {
            adPreference.pauseAd();
        }
        setupToolbar();
        // Registered here and unregistered in v(), so preference changes are only acted on between
        // those two calls.
        a().H().registerOnSharedPreferenceChangeListener(this);
        updateBrightnessSummary();
        // The overlay defaults to enabled. When it is off, opacity 0 is applied without changing
        // the stored pref_keyFilterColorOpacity.
        if (sharedPrefs.getBoolean("pref_keyDisplayOverlayEnabled", true)) {
            brightnessController.setFilterOpacity(sharedPrefs.getInt("pref_keyFilterColorOpacity", 0));
        } else {
            brightnessController.setFilterOpacity(0);
        }
    }

    @Override
    public void v() {
        if (adPreference != null) {
            adPreference.resumeAd();
        }
        a().H().unregisterOnSharedPreferenceChangeListener(this);
        super.v();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any of these three keys first calls popFragmentNow on the host, when k() is present.
        if (key.equals("pref_keyEnabled") || key.equals("pref_keyAutoBrightnessEnabled") || key.equals("pref_keyBrightness")) {
            if (k() != null) {
                ((BaseActivity) k()).popFragmentNow();
            }
        }

        if (key.equals("pref_keyEnabled")) {
            // The host must be a MainActivity here. A missing pref_keyEnabled counts as true.
            if (sharedPreferences.getBoolean(key, true)) {
                ((MainActivity) k()).onBrightnessPermissionGranted();
            } else {
                ((MainActivity) k()).onBrightnessPermissionRevoked();
            }
            updateBrightnessSummary();
        } else if (key.equals("pref_averageBrightnessLevel") || key.equals("pref_keyMinBrightness") || key.equals("pref_keyMaxBrightness") || key.equals("pref_keyDisplayOverlayEnabled")) {
            // nothing
        } else if (key.equals("pref_keyAutoBrightnessEnabled")) { // auto-brightness toggle
            // apply toggle
            brightnessController.setAutoBrightnessEnabled(sharedPreferences.getBoolean(key, true));
            // Turning auto on recomputes brightness. Turning it off restores the stored manual
            // pref_keyBrightness, which defaults to 0.
            if (sharedPreferences.getBoolean(key, true)) {
                brightnessController.updateBrightness(true);
            } else {
                brightnessController.setBrightnessPercent(sharedPreferences.getInt("pref_keyBrightness", 0));
            }
            updateBrightnessSummary();
        } else if (key.equals("pref_keySmoothnessEnabled")) { // smoothness toggle
            // nothing
        } else if (key.equals("pref_keyFilterColor") || key.equals("pref_keyFilterColorOpacity") || key.equals("pref_keyDimColor")) {
            // nothing
        } else if (key.equals("pref_keyBrightness")) { // Brightness changed
            // A manual brightness change switches auto-brightness off before the new percentage is
            // applied.
            brightnessSwitch.d(false); // Turn off auto-brightness
            brightnessController.setBrightnessPercent(sharedPreferences.getInt(key, 0));
        }
    }

    /**
     * When enabled, the summary reads the display_brightness string, a space and the percentage,
     * e.g. "<display_brightness> 42%". When disabled, it is the empty string.
     */
    public void updateBrightnessSummary() {
        if (brightnessController != null && sharedPrefs != null) {
            if (sharedPrefs.getBoolean("pref_keyEnabled", true)) {
                a("pref_keyEnabled").c(l().getString(R.string.display_brightness) + " " + String.valueOf(brightnessController.getBrightnessPercent()) + "%");
            } else {
                a("pref_keyEnabled").c("");
            }
        }
    }
}
