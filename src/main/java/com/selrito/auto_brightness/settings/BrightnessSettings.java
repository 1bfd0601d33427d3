/*
 * Holds the process's brightness, overlay and light-sensor state in one Observable singleton,
 * loaded from the default SharedPreferences. Sensor readings come in through updateLux, which
 * smooths the value. updateLevel then picks a band from the chosen CurveProvider curve, and a band
 * change makes updateBrightness recompute brightness. Observers receive a SettingChange value with
 * each update, and notifications from the automatic brightness path may be delayed through a
 * Handler. The lux-limit setters and setLevel write back to preferences, while most other setters
 * only update memory and notify.
 */
package com.selrito.auto_brightness.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.selrito.auto_brightness.curve.CurveProvider;
import com.selrito.auto_brightness.curve.CurveProvider.CurveType;
import com.selrito.auto_brightness.curve.LuxRange;

import java.util.Map;
import java.util.Observable;

public class BrightnessSettings extends Observable {

    private static BrightnessSettings instance;
    private LuxRange level;
    /**
     * Handler() binds to the Looper of the thread that constructs the singleton, so delayed
     * brightness notifications run on that thread.
     */
    private final Handler handler = new Handler();
    private CurveType curveType;
    private SharedPreferences preferences;
    private boolean smoothnessEnabled;
    private boolean autoBrightnessEnabled;
    private int brightness;
    private int minBrightness;
    private int maxBrightness;
    private int sampleCount;
    private int minBrightnessPercent;
    private int maxBrightnessPercent;
    /**
     * Offset subtracted from the measured lux before the band lookup.
     */
    private int minLux;
    private int maxLux;

    /**
     * Smoothed sensor reading, which starts at 0.
     */
    private float lux;
    private int dimColor;
    private float filterOpacity;
    private int filterColor;

    public enum SettingChange {BRIGHTNESS_CHANGED, LUX_CHANGED, FILTER_COLOR_CHANGED, DIM_COLOR_CHANGED, FILTER_COLOR_OPACITY_CHANGED, AUTO_BRIGHTNESS_ENABLED_CHANGED}

    /**
     * Passing the application context keeps the singleton from holding an Activity.
     */
    public static synchronized BrightnessSettings getInstance(Context context) {
        if (null == instance) {
            instance = new BrightnessSettings(context.getApplicationContext());
        }
        return instance;
    }


    private BrightnessSettings(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        loadPreferences();
    }

    /**
     * Maps a 0 to 100 percent onto the 0 to 255 scale with integer division: 50 gives 127 and 100
     * gives 255, while the first branch raises 0 to 1. Unlike the automatic path, this notifies
     * observers even when auto brightness is off.
     */
    public void setBrightnessPercent(int brightnessPercent) {
        if (brightnessPercent == 0) {
            brightness = (Math.abs(brightnessPercent) * 254) / 100 + 1;
        } else {
            brightness = (brightnessPercent * 255) / 100;
        }
        setChanged();
        notifyObservers(SettingChange.BRIGHTNESS_CHANGED);
    }

    public int getDimColor() {
        return dimColor;
    }

    public void setDimColor(int dimColor) {
        this.dimColor = dimColor;
        setChanged();
        notifyObservers(SettingChange.DIM_COLOR_CHANGED);
    }

    public float getFilterOpacity() {
        return filterOpacity;
    }

    public int getFilterColor() {
        return filterColor;
    }

    public void setFilterColor(int filterColor) {
        this.filterColor = filterColor;
        setChanged();
        notifyObservers(SettingChange.FILTER_COLOR_CHANGED);
    }

    public boolean isAutoBrightnessEnabled() {
        return autoBrightnessEnabled;
    }

    public boolean isKeyEnabled() {
        return preferences.getBoolean("pref_keyEnabled", true);
    }

    /**
     * Order matters here: the curve type must be loaded before any updateBrightness call, because
     * that call reads level. setMaxBrightnessPercent and setMinBrightnessPercent then recompute
     * brightness from the bounds, which are still 0 on the first load. Manual brightness is read
     * only when auto brightness is off.
     */
    public void loadPreferences() {
        setAutoBrightnessEnabled(preferences.getBoolean("pref_keyAutoBrightnessEnabled", true));
        setFilterColor(Color.parseColor(preferences.getString("pref_keyFilterColor", "#000000")));
        // With the overlay disabled, opacity is forced to 0 whatever percentage is stored.
        if (preferences.getBoolean("pref_keyDisplayOverlayEnabled", true)) {
            setFilterOpacity(preferences.getInt("pref_keyFilterColorOpacity", 0));
        } else {
            setFilterOpacity(0);
        }
        setDimColor(Color.parseColor(preferences.getString("pref_keyDimColor", "#000000")));
        loadCurveType();
        if (!isAutoBrightnessEnabled()) {
            setBrightnessPercent(preferences.getInt("pref_keyBrightness", 0));
        }
        // Missing keys default to -1, and the setters write that value straight back.
        setMinLux(preferences.getInt("minLux", -1));
        setMaxLux(preferences.getInt("maxLux", -1));
        setMaxBrightnessPercent(100);
        setMinBrightnessPercent(5);
        setSmoothnessEnabled(preferences.getBoolean("pref_keySmoothnessEnabled", true));
        setSampleCount(10);
    }

    public int getMinLux() {
        return minLux;
    }

    /**
     * Selects the curve and at once reclassifies the current lux against it. minLux here is
     * whatever was set last, which is 0 on the very first load.
     */
    public void loadCurveType() {
        if (preferences.contains("pref_averageBrightnessLevel")) {
            curveType = CurveType.parse(preferences.getString("pref_averageBrightnessLevel", ""));
        } else {
            curveType = CurveType.LINEAR;
        }
        updateLevel();
        updateBrightness(true);
    }

    public void setMinLux(int minLux) {
        this.minLux = minLux;
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("minLux", minLux);
            editor.apply();
        }
    }

    public int getMaxLux() {
        return maxLux;
    }

    public void setMaxLux(int maxLux) {
        this.maxLux = maxLux;
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("maxLux", this.maxLux);
            editor.apply();
        }
    }

    public void setMinBrightnessPercent(int minBrightnessPercent) {
        this.minBrightnessPercent = minBrightnessPercent;
        this.minBrightness = (minBrightnessPercent * 255) / 100;
        updateBrightness(true);
    }

    public void setMaxBrightnessPercent(int maxBrightnessPercent) {
        this.maxBrightnessPercent = maxBrightnessPercent;
        this.maxBrightness = (maxBrightnessPercent * 255) / 100;
        updateBrightness(true);
    }

    public int getBrightness() {
        return brightness;
    }

    public int getBrightnessPercent() {
        // Converts back with rounding, so 127 gives 49.8, reported as 50.
        return Math.round((this.brightness / 255F) * 100F);
    }

    /**
     * Example with the loaded bounds of 12 and 255 (5 and 100 percent) and a band value of 35: 12
     * + 35 * 243 / 100 = 97.05, truncated to 97. Any pending delayed notification is cancelled
     * first, so only the latest small change is announced. Both branches update the field at once
     * and only the observer call waits 3 seconds; a jump of more than 80 out of 255, or an instant
     * request, skips the wait. Nothing happens when auto brightness is off.
     */
    public void updateBrightness(boolean instant) {
        if (autoBrightnessEnabled) {
            int brightness = (int) (minBrightness + (level.getBrightness() * (maxBrightness - minBrightness) / 100));
            if (brightness != this.brightness || instant) {
                this.handler.removeCallbacksAndMessages(null);
                // large jumps are applied at once, small ones after a delay
                if (Math.abs(brightness - this.brightness) > 80F || instant) {
                    this.brightness = brightness;
                    notifyBrightnessChanged();
                } else {
                    this.brightness = brightness;
                    handler.postDelayed(brightnessNotifier, 3000);
                }
            }
        }
    }

    /**
     * updateBrightness posts this, and removeCallbacksAndMessages(null) cancels it whenever a
     * newer value arrives.
     */
    private final Runnable brightnessNotifier = new Runnable() {
        @Override
        public void run() {
            notifyBrightnessChanged();
        }
    };

    private void notifyBrightnessChanged() {
        if (isAutoBrightnessEnabled()) {
            setChanged();
            notifyObservers(SettingChange.BRIGHTNESS_CHANGED);
        }
    }

    /**
     * Reference comparison is enough because CurveProvider caches each curve, so a lux that stays
     * in one band yields the same object and causes no write or recompute.
     */
    private void setLevel(LuxRange level) {
        if (this.level != level) {
            this.level = level;
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("illuminance", this.level.getName());
                editor.apply();
            }
            updateBrightness(false);
        }
    }

    /**
     * Exponential smoothing that gives the old value a weight of 0.85: starting from 100 lux, a
     * reading of 200 moves lux to 115.
     */
    public void updateLux(float newLux, boolean smoothing) {
        float alpha = 0.85F;
        if (smoothing) {
            lux = lux * alpha + (1 - alpha) * newLux;
        } else {
            lux = newLux;
        }
        updateLevel();
    }

    /**
     * Announces LUX_CHANGED on every call, then subtracts minLux and scans the bands in curve
     * order. The first check sends negative relative lux to the band that starts at 0. The second
     * sends positive values to the open-ended band whose upper bound is 0, and the third is the
     * normal half-open test. A relative lux of 1200 fails DARK and every middle band and lands in
     * FULL_LIGHT, while 0 lands in DARK.
     */
    private void updateLevel() {
        setChanged();
        notifyObservers(SettingChange.LUX_CHANGED);
        float relativeLux = this.lux - getMinLux();
        Map<String, LuxRange> curve = CurveProvider.getInstance().getCurve(curveType);
        for (LuxRange luxRange : curve.values()) {
            if (luxRange.getMinLux() == 0 && relativeLux < luxRange.getMinLux()) {
                setLevel(luxRange);
                break;
            } else if (luxRange.getMaxLux() == 0 && relativeLux > luxRange.getMaxLux()) {
                setLevel(luxRange);
                break;
            } else if (relativeLux >= luxRange.getMinLux() && relativeLux < luxRange.getMaxLux()) {
                setLevel(luxRange);
                break;
            }
        }
    }

    public int getSampleCount() {
        return sampleCount;
    }

    public void setSampleCount(int sampleCount) {
        this.sampleCount = sampleCount;
    }

    public boolean isSmoothnessEnabled() {
        return smoothnessEnabled;
    }

    public void setSmoothnessEnabled(boolean smoothnessEnabled) {
        this.smoothnessEnabled = smoothnessEnabled;
    }

    /**
     * Stores the percentage as a 0 to 1 fraction, so 40 becomes 0.4.
     */
    public void setFilterOpacity(int opacity) {
        filterOpacity = opacity / 100F;
        setChanged();
        notifyObservers(SettingChange.FILTER_COLOR_OPACITY_CHANGED);
    }

    /**
     * Toggling this does not recompute brightness; the next updateBrightness call picks up the new
     * state.
     */
    public void setAutoBrightnessEnabled(boolean value) {
        this.autoBrightnessEnabled = value;
        setChanged();
        notifyObservers(SettingChange.AUTO_BRIGHTNESS_ENABLED_CHANGED);
    }
}
