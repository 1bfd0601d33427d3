/*
 * Maps ambient illuminance to a target brightness percentage through three fixed curves, which a
 * single process-wide instance builds lazily and caches. getCurve builds the requested curve on
 * first use and afterwards returns the same map object. The LuxRange instances inside therefore
 * stay identical across calls, and BrightnessSettings relies on that when it compares levels by
 * reference. Each curve is an ordered map from the eight AmbientLevel names to contiguous lux
 * bands, running from darkest to brightest. The last band's upper bound of 0 marks it as
 * open-ended.
 */
package com.selrito.auto_brightness.curve;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class CurveProvider {
    private static CurveProvider instance;
    /**
     * Cache of built curves, keyed by type and sized for the three CurveType values.
     */
    private Map<CurveType, Map<String, LuxRange>> curves;

    private CurveProvider() {
        curves = new HashMap<>(CurveType.values().length);
    }

    public static synchronized CurveProvider getInstance() {
        if (null == instance) {
            instance = new CurveProvider();
        }
        return instance;
    }

    /**
     * Returns the cached curve for the type and builds it on the first request. A null type gets
     * past containsKey but makes the switch throw NullPointerException.
     */
    public Map<String, LuxRange> getCurve(CurveType curveType) {
        if (!curves.containsKey(curveType)) {
            switch (curveType) {
                case LINEAR:
                    curves.put(curveType, linearCurve());
                    break;
                case LOG:
                    curves.put(curveType, logCurve());
                    break;
                case EXP:
                    curves.put(curveType, expCurve());
                    break;
                default:
                    break;
            }
        }
        return curves.get(curveType);
    }

    /**
     * Brightness rises in fairly even steps of 0, 5, 15, 35, 55, 75, 90 and 100 percent across the
     * eight bands. The LinkedHashMap keeps insertion order, which is the order updateLevel scans.
     * Neighbouring bands share endpoints, and because the lower bound is matched inclusively, 15
     * lux falls in DARK_LIGHT.
     */
    private Map<String, LuxRange> linearCurve() {
        Map<String, LuxRange> linear = new LinkedHashMap<>(AmbientLevel.values().length);
        // 0-15
        linear.put(AmbientLevel.DARK.name(), LuxRange.create(AmbientLevel.DARK.name(), 0.f, 15.f, 0.f));
        // 15-30
        linear.put(AmbientLevel.DARK_LIGHT.name(), LuxRange.create(AmbientLevel.DARK_LIGHT.name(), 15.f, 30.f, 5.f));
        // 30-100
        linear.put(AmbientLevel.LOW_LIGHT.name(), LuxRange.create(AmbientLevel.LOW_LIGHT.name(), 30.f, 100.f, 15.f));
        // 100-300
        linear.put(AmbientLevel.NORMAL_LIGHT.name(), LuxRange.create(AmbientLevel.NORMAL_LIGHT.name(), 100.f, 300.f, 35.f));
        // 300-500
        linear.put(AmbientLevel.HIGH_LIGHT.name(), LuxRange.create(AmbientLevel.HIGH_LIGHT.name(), 300.f, 500.f, 55.f));
        // 500-750
        linear.put(AmbientLevel.OUTDOOR.name(), LuxRange.create(AmbientLevel.OUTDOOR.name(), 500.f, 750.f, 75.f));
        // 750-1000
        linear.put(AmbientLevel.SUNNY_OUTDOOR.name(), LuxRange.create(AmbientLevel.SUNNY_OUTDOOR.name(), 750.f, 1000.f, 90.f));
        // > 1000
        linear.put(AmbientLevel.FULL_LIGHT.name(), LuxRange.create(AmbientLevel.FULL_LIGHT.name(), 1000.f, 0.f, 100.f));
        return linear;
    }

    /**
     * Climbs faster than the linear curve in the dim bands, reaching 10, 25 and then 45 percent by
     * 300 lux, and matches it from OUTDOOR upward.
     */
    private Map<String, LuxRange> logCurve() {
        Map<String, LuxRange> logarithm = new LinkedHashMap<>(AmbientLevel.values().length);
        // 0-15
        logarithm.put(AmbientLevel.DARK.name(), LuxRange.create(AmbientLevel.DARK.name(), 0.f, 15.f, 0.f));
        // 15-30
        logarithm.put(AmbientLevel.DARK_LIGHT.name(), LuxRange.create(AmbientLevel.DARK_LIGHT.name(), 15.f, 30.f, 10.f));
        // 30-100
        logarithm.put(AmbientLevel.LOW_LIGHT.name(), LuxRange.create(AmbientLevel.LOW_LIGHT.name(), 30.f, 100.f, 25.f));
        // 100-300
        logarithm.put(AmbientLevel.NORMAL_LIGHT.name(), LuxRange.create(AmbientLevel.NORMAL_LIGHT.name(), 100.f, 300.f, 45.f));
        // 300-500
        logarithm.put(AmbientLevel.HIGH_LIGHT.name(), LuxRange.create(AmbientLevel.HIGH_LIGHT.name(), 300.f, 500.f, 60.f));
        // 500-750
        logarithm.put(AmbientLevel.OUTDOOR.name(), LuxRange.create(AmbientLevel.OUTDOOR.name(), 500.f, 750.f, 75.f));
        // 750-1000
        logarithm.put(AmbientLevel.SUNNY_OUTDOOR.name(), LuxRange.create(AmbientLevel.SUNNY_OUTDOOR.name(), 750.f, 1000.f, 90.f));
        // > 1000
        logarithm.put(AmbientLevel.FULL_LIGHT.name(), LuxRange.create(AmbientLevel.FULL_LIGHT.name(), 1000.f, 0.f, 100.f));
        return logarithm;
    }

    /**
     * Keeps brightness low until the light is strong: 18 percent at 100 to 300 lux and 60 percent
     * at 750 to 1000, then a jump to 100 above 1000.
     */
    private Map<String, LuxRange> expCurve() {
        Map<String, LuxRange> exponential = new LinkedHashMap<>(AmbientLevel.values().length);
        // 0-15
        exponential.put(AmbientLevel.DARK.name(), LuxRange.create(AmbientLevel.DARK.name(), 0.f, 15.f, 0.f));
        // 15-30
        exponential.put(AmbientLevel.DARK_LIGHT.name(), LuxRange.create(AmbientLevel.DARK_LIGHT.name(), 15.f, 30.f, 5.f));
        // 30-100
        exponential.put(AmbientLevel.LOW_LIGHT.name(), LuxRange.create(AmbientLevel.LOW_LIGHT.name(), 30.f, 100.f, 10.f));
        // 100-300
        exponential.put(AmbientLevel.NORMAL_LIGHT.name(), LuxRange.create(AmbientLevel.NORMAL_LIGHT.name(), 100.f, 300.f, 18.f));
        // 300-500
        exponential.put(AmbientLevel.HIGH_LIGHT.name(), LuxRange.create(AmbientLevel.HIGH_LIGHT.name(), 300.f, 500.f, 26.f));
        // 500-750
        exponential.put(AmbientLevel.OUTDOOR.name(), LuxRange.create(AmbientLevel.OUTDOOR.name(), 500.f, 750.f, 40.f));
        // 750-1000
        exponential.put(AmbientLevel.SUNNY_OUTDOOR.name(), LuxRange.create(AmbientLevel.SUNNY_OUTDOOR.name(), 750.f, 1000.f, 60.f));
        // > 1000
        exponential.put(AmbientLevel.FULL_LIGHT.name(), LuxRange.create(AmbientLevel.FULL_LIGHT.name(), 1000.f, 0.f, 100.f));
        return exponential;
    }

    /**
     * The eight bands from darkest to brightest; their name() strings are the curve map keys and
     * are also stored as the illuminance preference.
     */
    public enum AmbientLevel {DARK, DARK_LIGHT, LOW_LIGHT, NORMAL_LIGHT, HIGH_LIGHT, OUTDOOR, SUNNY_OUTDOOR, FULL_LIGHT}

    public enum CurveType {
        LINEAR,
        LOG,
        EXP;

        /**
         * Matching ignores case, so "log" and "LOG" both give LOG; a null, empty or unrecognised
         * name falls back to LINEAR instead of failing.
         */
        public static CurveType parse(String curveName) {
            for (CurveType type : CurveType.values()) {
                if (type.name().equalsIgnoreCase(curveName)) {
                    return type;
                }
            }
            return LINEAR;
        }
    }
}
