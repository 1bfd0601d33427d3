/*
 * Turns each light reading into an integer lux value and widens the recorded min/max lux range in
 * BrightnessSettings. It then calls updateLux with true. Each new reading cancels the pending
 * delayed call. So the follow-up updateLux call, with the same value and false, runs only after
 * 1000 ms without readings.
 */
package com.selrito.auto_brightness.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Handler;

import com.selrito.auto_brightness.settings.BrightnessSettings;

/**
 * Listener for light sensor updates. Updates the {@link BrightnessSettings}.
 */
public class BrightnessSensorListener implements SensorEventListener {

    /**
     * Reads lightLevel when it runs, so it uses the latest reading.
     */
    private final Runnable restoreRunnable;
    private final Context appContext;
    private final BrightnessSettings brightnessController;
    /**
     * The no-argument Handler is tied to the looper of the thread that constructs the listener.
     */
    private final Handler handler;
    private int lightLevel;

    public BrightnessSensorListener(Context context) {
        this.appContext = context.getApplicationContext();
        brightnessController = BrightnessSettings.getInstance(appContext);
        handler = new Handler();
        restoreRunnable = new Runnable() {
            @Override
            public void run() {
                brightnessController.updateLux(lightLevel, false);
            }
        };
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
            // Clears everything pending on this handler, which here is only an earlier
            // restoreRunnable post.
            handler.removeCallbacksAndMessages(null);
            // The cast truncates, so 12.7 lux becomes 12.
            lightLevel = (int) event.values[0];
            // -1 means no bound has been recorded yet. Example: with a stored min of 5, a reading
            // of 3 lowers it to 3.
            if (lightLevel < brightnessController.getMinLux() || brightnessController.getMinLux() == -1){
                brightnessController.setMinLux(lightLevel);
            }
            if (lightLevel > brightnessController.getMaxLux() || brightnessController.getMaxLux() == -1){
                brightnessController.setMaxLux(lightLevel);
            }
            brightnessController.updateLux(lightLevel, true);
            handler.postDelayed(restoreRunnable, 1000);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        //do nothing
    }

}
