/*
 * Shows the app's preference screen and passes each preference change to the shared
 * BrightnessSettings object, which the background service observes. Preferences and their XML
 * defaults are loaded when the fragment is created. A native ad preference is then added to the
 * settings category, and custom dialog preferences get their own dialog fragments. From onResume
 * to onPause the fragment listens for preference changes. onResume also reapplies the overlay
 * opacity and refreshes the brightness summary shown under the enabled switch.
 */
package com.selrito.auto_brightness.fragment;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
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
public class SettingsFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Assigned in onActivityCreated and read in onResume. updateBrightnessSummary does nothing while this or
     * brightnessController is still null.
     */
    private SharedPreferences sharedPrefs;
    /**
     * Found in onCreate. The fragment unchecks it when the manual brightness value changes, so
     * manual brightness turns auto-brightness off.
     */
    private SwitchPreferenceCompat brightnessSwitch;
    /**
     * Shared singleton that the change handler and onResume send every setting to.
     */
    private BrightnessSettings brightnessController;
    /**
     * Built in onCreatePreferences. Its ad is resumed and paused along with the fragment.
     */
    private NativeAdPreference adPreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not
        // called.
        setHasOptionsMenu(true);

        // Set default values from R.xml.preferences
        PreferenceManager.setDefaultValues(getContext(), R.xml.preferences, false);
        // Runs after setDefaultValues has written the defaults. The preference lookup below works
        // here because PreferenceFragmentCompat has already called onCreatePreferences inside
        // super.onCreate.
        brightnessController = BrightnessSettings.getInstance(getContext());
        brightnessController.loadPreferences();
        // Fetch the auto-brightness switch
        brightnessSwitch = (SwitchPreferenceCompat)
                findPreference("pref_keyAutoBrightnessEnabled");
    }

    /**
     * Called on every onResume, so the host activity's action bar is set to this layout's toolbar
     * each time the fragment comes back.
     */
    private void setupToolbar() {
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        ((android.support.v7.app.AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first means only this fragment's menu resource shows, even when items were
        // already there.
        menu.clear();
        inflater.inflate(R.menu.settings_actions_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Tinting is skipped while getContext() is null.
        if (getContext() != null) {
            DrawableTinter.tintMenu(getContext(), menu, android.R.attr.textColorPrimary);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Only the rate action is handled here. Any other item returns false, so another handler
        // can take it.
        switch(item.getItemId()) {
            case R.id.action_rate:
                AppRater.getInstance().openStorePage(getContext());
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);

        // Added in code after the XML is loaded. It relies on the XML defining a
        // PreferenceCategory with the key settingsCategory.
        adPreference = new NativeAdPreference(getContext());
        adPreference.setLayoutResource(R.layout.native_ad_preference_layout);
        adPreference.setAdId(AdConfig.getAdUnitId(getContext().getApplicationContext()));

        PreferenceCategory settingsCategory = (PreferenceCategory)getPreferenceScreen().findPreference("settingsCategory");
        settingsCategory.addPreference(adPreference);
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        DialogFragment fragment;

        // Both custom preference types open their own dialog fragments. Each uses the same tag
        // string the support library gives its own preference dialogs, and each targets this
        // fragment so it can reach back here. All other dialog preferences go to the superclass.
        if (preference instanceof ColorPickerDialogPreference) {
            fragment = ColorPickerFragment.newInstance(preference);
            fragment.setTargetFragment(this, 0);
            fragment.show(getFragmentManager(),
                    "android.support.v7.preference.PreferenceFragment.DIALOG");
        } else if (preference instanceof SeekBarDialogPreference) {
            fragment = SeekBarDialogFragment.newInstance(preference);
            fragment.setTargetFragment(this, 0);
            fragment.show(getFragmentManager(),
                    "android.support.v7.preference.PreferenceFragment.DIALOG");
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This is the default shared preferences file, the same one the preference screen writes
        // to.
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext()
                .getApplicationContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adPreference != null) {
            adPreference.resumeAd();
        }
        // Runs on every resume, because another screen may have replaced the action bar in the
        // meantime.
        setupToolbar();
        // Registered here and unregistered in onPause(), so preference changes are only acted on between
        // those two calls.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // Refresh the summary and the overlay while the listener was unregistered. For example,
        // with the overlay enabled (default true) and a stored opacity of 40, opacity 40 is
        // applied. With the overlay disabled, 0 is applied.
        updateBrightnessSummary();
        if (sharedPrefs.getBoolean("pref_keyDisplayOverlayEnabled", true)) {
            brightnessController.setFilterOpacity(sharedPrefs.getInt("pref_keyFilterColorOpacity", 0));
        } else {
            brightnessController.setFilterOpacity(0);
        }
    }

    @Override
    public void onPause() {
        if (adPreference != null) {
            adPreference.pauseAd();
        }
        // Unregistered before super.onPause, matching the registration in onResume.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any of these three keys first calls popFragmentNow on the host, when getActivity() is present.
        if (key.equals("pref_keyEnabled") || key.equals("pref_keyAutoBrightnessEnabled") || key.equals("pref_keyBrightness")) {
            if (getActivity() != null) {
                ((BaseActivity) getActivity()).popFragmentNow();
            }
        }

        // The cast assumes the host is MainActivity. A true value is reported to it as permission
        // granted and a false value as revoked.
        if (key.equals("pref_keyEnabled")) {
            if (sharedPreferences.getBoolean(key, true)) {
                ((MainActivity) getActivity()).onBrightnessPermissionGranted();
            } else {
                ((MainActivity) getActivity()).onBrightnessPermissionRevoked();
            }
            updateBrightnessSummary();
        } else if (key.equals("pref_averageBrightnessLevel")) {
            // The curve setting is not pushed as a value. BrightnessSettings is asked to re-read
            // it instead.
            brightnessController.loadCurveType();
        } else if (key.equals("pref_keyMinBrightness") || key.equals("pref_keyMaxBrightness")) {
            // nothing
        } else if (key.equals("pref_keyDisplayOverlayEnabled") || key.equals("pref_keyFilterColorOpacity")) {
            // As in onResume: with the overlay off, opacity 0 is applied and the stored opacity kept.
            brightnessController.setFilterOpacity(sharedPreferences.getBoolean("pref_keyDisplayOverlayEnabled", true)
                    ? sharedPreferences.getInt("pref_keyFilterColorOpacity", 0) : 0);
        } else if (key.equals("pref_keyAutoBrightnessEnabled")) { // auto-brightness toggle
            // apply toggle
            brightnessController.setAutoBrightnessEnabled(sharedPreferences.getBoolean(key, true));
            // Turning auto-brightness on asks for an immediate recalculation. Turning it off
            // restores the stored manual brightness, which defaults to 0.
            if (sharedPreferences.getBoolean(key, true)) {
                brightnessController.updateBrightness(true);
            } else {
                brightnessController.setBrightnessPercent(sharedPreferences.getInt("pref_keyBrightness", 0));
            }
            updateBrightnessSummary();
        } else if (key.equals("pref_keySmoothnessEnabled")) { // smoothness toggle
            brightnessController.setSmoothnessEnabled(sharedPreferences.getBoolean(key, true));
        } else if (key.equals("pref_keyFilterColor")) {
            // Colors are stored as strings such as "#000000". Color.parseColor throws
            // IllegalArgumentException for a string it cannot parse.
            brightnessController.setFilterColor(Color.parseColor(sharedPreferences.getString(key, "#000000")));
        } else if (key.equals("pref_keyDimColor")) {
            brightnessController.setDimColor(Color.parseColor(sharedPreferences.getString(key, "#000000")));
        } else if (key.equals("pref_keyBrightness")) { // Brightness changed
            // setChecked saves pref_keyAutoBrightnessEnabled as false when the value changes. That
            // save also reaches this listener, under the auto-brightness key. Then the manual
            // percent is applied.
            brightnessSwitch.setChecked(false); // Turn off auto-brightness
            brightnessController.setBrightnessPercent(sharedPreferences.getInt(key, 0));
        }
    }

    /**
     * Sets the enabled switch's summary to the display_brightness text followed by the current
     * percent (for example "… 60%"). When brightness control is disabled, the summary is empty.
     */
    public void updateBrightnessSummary() {
        if (brightnessController != null && sharedPrefs != null) {
            if (sharedPrefs.getBoolean("pref_keyEnabled", true)) {
                findPreference("pref_keyEnabled").setSummary(getResources().getString(R.string.display_brightness) + " " + String.valueOf(brightnessController.getBrightnessPercent()) + "%");
            } else {
                findPreference("pref_keyEnabled").setSummary("");
            }
        }
    }
}
