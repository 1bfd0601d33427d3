/*
 * Drives the settings screen of MainActivity and checks that each control stores its preference,
 * updates BrightnessSettings and reaches the overlay layers of a BrightnessService the test
 * starts. Before every test the permissions are granted, the SIM country is set to one where
 * consent is stored without asking and setup is marked complete, so MainActivity opens straight on
 * SettingsFragment. Controls are worked either through their preference setters or through the row
 * and dialog widgets, and dialogs are opened by calling onDisplayPreferenceDialog and then idling
 * the main looper.
 */
package com.selrito.auto_brightness;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selrito.auto_brightness.component.SeekBarDialogPreference;
import com.selrito.auto_brightness.component.SeekBarPreference;
import com.selrito.auto_brightness.fragment.NativeAdPreference;
import com.selrito.auto_brightness.fragment.SettingsFragment;
import com.selrito.auto_brightness.service.BrightnessService;
import com.selrito.auto_brightness.settings.BrightnessSettings;
import com.selrito.auto_brightness.view.NativeAdView;
import com.selrito.auto_brightness_lite.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen, tall enough that every row is bound. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h1600dp")
public class SettingsScreenTest extends AppTestBase {

    /**
     * Both fields are set afresh by showSettings before each test.
     */
    private MainActivity activity;
    private SettingsFragment settings;

    @Before
    public void showSettings() {
        grantPermissions();
        simCountry("us");
        // Without this flag MainActivity shows the configuration wizard instead of the settings.
        prefs().edit().putBoolean("isConfigurationCompleted", true).commit();
        activity = startMain();
        // The fragment is found by its tag; a wrong tag would leave settings null and fail every
        // test with a NullPointerException.
        settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("settingsFragment");
    }

    private AlertDialog openDialog(String key) {
        // The dialog is shown through the fragment's own hook rather than by tapping the row; the
        // looper must idle before the dialog exists, and getLatestDialog returns whatever was
        // shown last, so a key that shows nothing yields an older dialog or null.
        settings.onDisplayPreferenceDialog(settings.findPreference(key));
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void brightnessControlStartsAndStopsTheServiceAndShowsThePercent() throws Exception {
        SwitchPreferenceCompat enabled = (SwitchPreferenceCompat) settings.findPreference("pref_keyEnabled");
        int percent = BrightnessSettings.getInstance(app).getBrightnessPercent();
        // The summary is the display_brightness string, a space, the percent from
        // BrightnessSettings and a % sign.
        assertEquals(activity.getString(R.string.display_brightness) + " " + percent + "%", enabled.getSummary().toString());
        // Clears the start made when the activity opened, so the getNextStartedService below sees
        // only the start caused by switching control back on.
        shadowOf(app).clearStartedServices();

        enabled.setChecked(false);
        assertEquals(BrightnessService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Switched off, the summary is empty rather than showing a percent.
        assertEquals("", enabled.getSummary().toString());
        // A settings change after consent pops the ConfirmFragment.
        assertTrue(lastAdShown() >= 0);

        // On again with auto brightness off: the service starts and applies the manual brightness.
        ((SeekBarPreference) settings.findPreference("pref_keyBrightness")).setProgress(40);
        enabled.setChecked(true);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BrightnessService.class.getName(), started.getComponent().getClassName());
        View layer = startService();
        // 40% of 255 is 102, so manual brightness is a straight share of 255, without the offset
        // of 12 that the curve in chosenCurveIsTheOneBrightnessFollows adds.
        assertEquals(102 / 255f, ((WindowManager.LayoutParams) layer.getLayoutParams()).screenBrightness, 1e-4);
    }

    /** The running service's overlay, added after the activity's window: the dim layer is its first child, the filter layer its second. */
    private ViewGroup startService() {
        // Every call builds and creates a new service whose overlay is the last one added, so the
        // last entry is taken.
        Robolectric.buildService(BrightnessService.class).create();
        return (ViewGroup) overlays().get(overlays().size() - 1);
    }

    /** A touch drag of the preference's bar to a bar position. */
    private static void drag(SeekBarPreference preference, SeekBar bar, int position) {
        // Wrapping setProgress in the start and stop of tracking makes the preference treat it as
        // a user drag; a bare setProgress on the bar would skip what onStopTrackingTouch does.
        preference.onStartTrackingTouch(bar);
        bar.setProgress(position);
        preference.onStopTrackingTouch(bar);
    }

    @Test
    public void draggingManualBrightnessTurnsAutoOffAndSetsThePercent() {
        SeekBarPreference manual = (SeekBarPreference) settings.findPreference("pref_keyBrightness");
        // findViewById returns the first match in the list, so this relies on the manual
        // brightness row holding the first seek_bar among the bound rows.
        SeekBar bar = settings.getListView().findViewById(R.id.seek_bar);
        drag(manual, bar, 40);

        assertEquals(40, prefs().getInt("pref_keyBrightness", -1));
        // A drag of manual brightness switches auto brightness off, both in its switch and in
        // BrightnessSettings.
        assertFalse(((SwitchPreferenceCompat) settings.findPreference("pref_keyAutoBrightnessEnabled")).isChecked());
        BrightnessSettings brightness = BrightnessSettings.getInstance(app);
        assertFalse(brightness.isAutoBrightnessEnabled());
        assertEquals(40, brightness.getBrightnessPercent());
        // The row's label shows the stored value with a % sign.
        assertEquals("40%", ((TextView) settings.getListView().findViewById(R.id.progress)).getText().toString());

        ((SwitchPreferenceCompat) settings.findPreference("pref_keyAutoBrightnessEnabled")).setChecked(true);
        // Switching auto back on through its preference reaches BrightnessSettings directly.
        assertTrue(brightness.isAutoBrightnessEnabled());
    }

    @Test
    public void manualBrightnessKeepsItsValueWhenTheMinimumRisesAndDragsCountFromIt() {
        SeekBarPreference manual = (SeekBarPreference) settings.findPreference("pref_keyBrightness");
        SeekBar bar = settings.getListView().findViewById(R.id.seek_bar);
        drag(manual, bar, 50);

        manual.setMinProgress(10);
        // Raising the minimum to 10 leaves the stored 50 untouched; only what a bar position means
        // shifts.
        assertEquals(50, prefs().getInt("pref_keyBrightness", -1));
        // Bar position 50 over a minimum of 10 is 60, though 50 is the stored value.
        drag(manual, bar, 50);
        assertEquals(60, prefs().getInt("pref_keyBrightness", -1));
    }

    @Test
    public void chosenCurveIsTheOneBrightnessFollows() {
        ListPreference curve = (ListPreference) settings.findPreference("pref_averageBrightnessLevel");
        assertArrayEquals(new CharSequence[]{"LINEAR", "LOG", "EXP"}, curve.getEntryValues());
        BrightnessSettings brightness = BrightnessSettings.getInstance(app);
        brightness.setMinLux(0);
        brightness.updateLux(150, false);
        // Setting the value is enough for getBrightness to follow LOG: 45 * 243 / 100 is 109.35,
        // kept as 109, and 12 + 109 gives 121.
        curve.setValue("LOG");
        // NORMAL_LIGHT on the LOG curve is 45%: 12 + 45 * 243 / 100.
        assertEquals(121, brightness.getBrightness());
    }

    @Test
    public void colourGridsStoreTheTappedColourPaintTheSwatchAndTheServiceLayers() {
        // The service starts first so that its layers exist when the colour is picked.
        ViewGroup layer = startService();
        AlertDialog dialog = openDialog("pref_keyFilterColor");
        GridView grid = dialog.findViewById(R.id.gv_color);
        // Seven colours in the grid; position 5 is tapped in both grids below.
        assertEquals(7, grid.getAdapter().getCount());

        // getView builds a fresh item view for position 5, which performItemClick passes with
        // position and id 5 as a tap would.
        grid.performItemClick(grid.getAdapter().getView(5, null, grid), 5, 5);
        ShadowLooper.idleMainLooper();
        // The colour is stored as a lowercase #rrggbb string, while the swatch and the layer hold
        // it fully opaque, as 0xffe42419.
        assertEquals("#e42419", prefs().getString("pref_keyFilterColor", null));
        // One tap both stores the colour and closes the dialog.
        assertFalse(dialog.isShowing());
        ImageView swatch = (ImageView) rowView(R.id.color_view);
        assertEquals(0xffe42419, ((ColorDrawable) swatch.getDrawable()).getColor());
        assertEquals(0xffe42419, ((ColorDrawable) layer.getChildAt(1).getBackground()).getColor());

        grid = openDialog("pref_keyDimColor").findViewById(R.id.gv_color);
        grid.performItemClick(grid.getAdapter().getView(5, null, grid), 5, 5);
        ShadowLooper.idleMainLooper();
        // The dim grid gives the same colour at position 5, and it lands in child 0, the dim
        // layer.
        assertEquals(0xffe42419, ((ColorDrawable) layer.getChildAt(0).getBackground()).getColor());
    }

    /** The first bound row that holds a view with this id. */
    private View rowView(int id) {
        // Searches only the rows the RecyclerView has bound; the tall screen from @Config binds
        // every row, while on a short screen an off-screen row would give null.
        RecyclerView list = settings.getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            View found = list.getChildAt(i).findViewById(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void opacityOverlayAndSmoothnessReachTheRunningService() {
        ViewGroup layer = startService();
        AlertDialog dialog = openDialog("pref_keyFilterColorOpacity");
        assertEquals(activity.getString(R.string.pref_filter_opacity_message),
                ((TextView) dialog.findViewById(R.id.text_dialog_message)).getText().toString());
        SeekBar bar = dialog.findViewById(R.id.seek_bar);
        // The listener is read from the bar's private mOnSeekBarChangeListener field so
        // onStopTrackingTouch can be called directly, since setProgress from code neither starts
        // nor stops tracking.
        SeekBar.OnSeekBarChangeListener listener = ReflectionHelpers.getField(bar, "mOnSeekBarChangeListener");
        bar.setProgress(60);
        listener.onStopTrackingTouch(bar);
        // The label follows the bar as soon as tracking stops, before the dialog is closed.
        assertEquals("60%", ((TextView) dialog.findViewById(R.id.text_progress)).getText().toString());

        // After the positive button the stored 60 becomes alpha 0.6 on the filter layer.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(60, prefs().getInt("pref_keyFilterColorOpacity", -1));
        assertEquals(0.6f, layer.getChildAt(1).getAlpha(), 1e-6);

        SwitchPreferenceCompat overlay = (SwitchPreferenceCompat) settings.findPreference("pref_keyDisplayOverlayEnabled");
        overlay.setChecked(false);
        // Overlay off hides the filter through alpha 0 but keeps the stored opacity, so switching
        // it on restores 0.6.
        assertEquals(0f, layer.getChildAt(1).getAlpha(), 1e-6);
        assertEquals(60, prefs().getInt("pref_keyFilterColorOpacity", -1));
        overlay.setChecked(true);
        assertEquals(0.6f, layer.getChildAt(1).getAlpha(), 1e-6);

        ((SwitchPreferenceCompat) settings.findPreference("pref_keySmoothnessEnabled")).setChecked(false);
        // Smoothness is checked only in BrightnessSettings, not on the service.
        assertFalse(BrightnessSettings.getInstance(app).isSmoothnessEnabled());
    }

    @Test
    public void seekBarsClampAndTheDialogShiftsByTheMinimum() {
        SeekBarPreference manual = (SeekBarPreference) settings.findPreference("pref_keyBrightness");
        manual.setProgress(150);
        // 150 is clamped to the maximum of 100 before it is stored.
        assertEquals(100, prefs().getInt("pref_keyBrightness", -1));

        SeekBarDialogPreference opacity = (SeekBarDialogPreference) settings.findPreference("pref_keyFilterColorOpacity");
        opacity.setMinProgress(-20);
        opacity.setProgress(-50);
        // With a minimum of -20, -50 is clamped up to -20.
        assertEquals(-20, opacity.getProgress());
        opacity.setProgress(10);
        AlertDialog dialog = openDialog("pref_keyFilterColorOpacity");
        SeekBar bar = dialog.findViewById(R.id.seek_bar);
        // The bar runs from 0, so its maximum is 100 - (-20) = 120 and the value 10 sits at 10 -
        // (-20) = 30, while the label shows the value itself.
        assertEquals(120, bar.getMax());
        assertEquals(30, bar.getProgress());
        assertEquals("10%", ((TextView) dialog.findViewById(R.id.text_progress)).getText().toString());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Confirming without a change stores the value 10, not the bar position 30.
        assertEquals(10, prefs().getInt("pref_keyFilterColorOpacity", -1));
    }

    @Test
    public void adRowEndsTheSettingsCategory() {
        PreferenceCategory category = (PreferenceCategory) settings.findPreference("settingsCategory");
        // The ad preference is the last in the settings category, and its view the last bound row.
        assertTrue(category.getPreference(category.getPreferenceCount() - 1) instanceof NativeAdPreference);
        RecyclerView list = settings.getListView();
        View adRow = list.getChildAt(list.getChildCount() - 1);
        assertTrue(adRow instanceof NativeAdView);
        ArrayList<View> labels = new ArrayList<>();
        adRow.findViewsWithText(labels, "Ad", View.FIND_VIEWS_WITH_TEXT);
        // The AdView here keeps its "Ad" label hidden until loadAd, so a single shown label means
        // the row holds one AdView and loaded it.
        assertEquals(1, labels.size());
        assertTrue(labels.get(0).isShown());
    }

    @Test
    public void rateMenuItemAndBuyButtonOpenStorePages() {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_rate));
        // The rate item opens the store page of the lite package, the buy button below that of the
        // pro package.
        assertEquals("market://details?id=com.selrito.auto_brightness_lite",
                shadowOf(activity).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.btn_buyProVersion).performClick();
        // getNextStartedActivity removes what it returns, so this is the buy intent, not the rate
        // one.
        Intent buy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        assertEquals("market://details?id=com.selrito.auto_brightness", buy.getDataString());
    }

    @Test
    public void backOffersTheRateDialogOnceDue() {
        // First launch: not yet due, back leaves.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());

        // On the second launch the rate dialog is due.
        MainActivity second = startMain();
        second.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Rate now", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The neutral button counts as a negative click in the app_rater preferences and still
        // lets back finish the activity.
        press(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(1, app.getSharedPreferences("app_rater", 0).getInt("negativeButtonClickedCount", 0));
        assertTrue(second.isFinishing());
        assertTrue(FirebaseAnalytics.getInstance(app).getEvents().get(0).startsWith("saw_app_rater_dialog"));
    }
}
