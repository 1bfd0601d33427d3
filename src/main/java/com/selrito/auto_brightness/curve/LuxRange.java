/*
 * Immutable lux band with a name and the brightness percentage it maps to, built only through the
 * package-private create that CurveProvider uses.
 */
package com.selrito.auto_brightness.curve;

public class LuxRange {
    /**
     * A value of 0 marks an open upper end, and BrightnessSettings.updateLevel treats such a band
     * as matching any positive relative lux.
     */
    private float maxLux;
    private float minLux;
    private float brightness;
    private String name;

    private LuxRange(String name, float minLux, float maxLux, float brightness) {
        this.name = name;
        this.minLux = minLux;
        this.maxLux = maxLux;
        this.brightness = brightness;
    }

    static LuxRange create(String name, float minLux, float maxLux, float brightness) {
        return new LuxRange(name, minLux, maxLux, brightness);
    }

    public float getMinLux() {
        return minLux;
    }

    public float getMaxLux() {
        return maxLux;
    }

    public float getBrightness() {
        return brightness;
    }

    public String getName() {
        return name;
    }
}
