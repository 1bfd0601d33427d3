/*
 * Starts BrightnessService on any broadcast delivered here, but only if BrightnessSettings reports
 * the feature as enabled. The intent's action is not checked.
 */
package com.selrito.auto_brightness.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selrito.auto_brightness.settings.BrightnessSettings;
import com.selrito.auto_brightness.service.BrightnessService;

/*
 * Filename: AutostartReceiver.java
 * --------------------------
 * A broadcast receiver that starts the service
 * when it is enabled
 */
public class AutostartReceiver extends BroadcastReceiver {

    /**
     * Looked up again from the singleton on every onReceive, so it holds no state between
     * broadcasts.
     */
    BrightnessSettings brightnessController;

    @Override
    public void onReceive(Context context, Intent intent) {
        brightnessController = BrightnessSettings.getInstance(context);

        if (brightnessController.isKeyEnabled()) {
            Intent startBrightnessService = new Intent(context
                    .getApplicationContext(), BrightnessService.class);
            // Plain startService. The service itself calls startForeground in its onCreate.
            context.startService(startBrightnessService);
        }
    }
}
