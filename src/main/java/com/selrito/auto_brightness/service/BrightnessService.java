/*
 * Runs a foreground service that controls screen brightness through one full-screen system overlay
 * window. The window's screenBrightness sets the panel level. A child dim layer darkens the screen
 * further when the brightness value is negative, and a child filter layer tints it. The service
 * observes BrightnessSettings. Each BRIGHTNESS_CHANGED event starts a handler-driven animation
 * from currentBrightness toward the new target, updating the window and the notification text.
 * Other events recolor layers or add or remove the light-sensor listener. Configuration changes
 * rebuild the overlays for the new screen size. If the permission check fails, at creation or on a
 * configuration change, the service stops itself.
 */
package com.selrito.auto_brightness.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.selrito.auto_brightness.MainActivity;
import com.selrito.auto_brightness.settings.BrightnessSettings;
import com.selrito.auto_brightness.sensor.BrightnessSensorListener;
import com.selrito.auto_brightness.util.NavigationBarHelper;
import com.selrito.auto_brightness_lite.R;

import java.util.Observable;
import java.util.Observer;

/*
 * Filename: BrightnessService.java
 * --------------------------
 * The main background service that sets the brightness
 * according to settings and sensor informations
 */
public class BrightnessService extends Service implements Observer {
    /**
     * Set in createOverlays. measureScreen reads this field, so it must be assigned first.
     */
    private WindowManager windowManager;
    /**
     * brightnessLayer is the only top-level window. The dim and filter layers are added as its
     * children.
     */
    private FrameLayout brightnessLayer, filterLayer, dimLayer;
    private SensorEventListener sensorListener;
    /**
     * The screen size comes from measureScreen. targetBrightness is the settings value the
     * animator moves toward.
     */
    private int screenWidth, screenHeight, targetBrightness;
    /**
     * Kept as a float so the animation can move in fractional steps. Values below 0 are shown
     * through the dim layer.
     */
    private float currentBrightness;
    private BrightnessSettings brightnessSettings;
    private double brightnessStep;
    /**
     * Kept so updateNotification can rewrite the text of notification 1.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Below M this always passes. From M on, both the overlay permission and the write-settings
     * permission are required.
     */
    private boolean hasOverlayPermission() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings
                .canDrawOverlays(this)) && ((Build.VERSION.SDK_INT < Build
                .VERSION_CODES.M || Settings.System.canWrite(this)));
    }

    @Override
    public void onCreate() {
        sensorListener = new BrightnessSensorListener(this);
        brightnessSettings = BrightnessSettings.getInstance(this);

        // Nothing is registered or drawn on this path. onDestroy still runs its cleanup, which is
        // why the receiver unregistration there is wrapped in a try.
        if (!hasOverlayPermission()) {
            stopForeground(true);
            stopSelf();
        } else {
            // Register a broadcast receiver for configuration changes
            IntentFilter ifilter = new IntentFilter();
            ifilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
            registerReceiver(configReceiver, ifilter);

            // Intent intent takes user to MainActivity
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent
                    .FLAG_ACTIVITY_CLEAR_TASK);


            // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent for the
            // notification.
            PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Set up notification
            notificationBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_notification_icon).setContentTitle(getResources().getString(R.string.app_name)).setContentText(getResources().getString(R.string.display_brightness)).setContentIntent(pi);

            // Send notification and enter foreground mode
            startForeground(1, notificationBuilder.build());

            // Disabling the system auto-brightness
            disableSystemAutoBrightness();

            // Start from the current brightness setting
            currentBrightness = brightnessSettings.getBrightness();

            // Create the overlay layers
            createOverlays();

            // Registered only after the layers exist, because every observer branch touches a
            // layer.
            brightnessSettings.addObserver(this);

            // Run the sensor listener
            registerSensor();

            // Replaces foreground notification 1 with the current brightness percent.
            updateNotification();
        }
    }

    /**
     * This also runs on every configuration change. The old top-level window is removed, which
     * takes its child layers with it, before new layers are built for the new size.
     * brightnessLayer must be added before the dim and filter layers, since they attach to it. The
     * filter is added last, so it draws above the dim layer.
     */
    private void createOverlays() {
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // Remove existing layer
        if (brightnessLayer != null) {
            windowManager.removeViewImmediate(brightnessLayer);
        }

        measureScreen();
        addBrightnessLayer();
        addDimLayer();
        addFilterLayer();
    }

    private void measureScreen() {
        int navigationBarHeight = 0;
        int navigationBarWidth = 0;

        // Respect the navigation bar in the fullscreen layout changes
        NavigationBarHelper navigationBarHelper = new NavigationBarHelper();
        WindowManager windowManager = (WindowManager) getBaseContext().getSystemService(Context.WINDOW_SERVICE);
        // In portrait the bar size is added to the height, and in landscape to the width. For
        // example, a helper value of 24 adds ceil(48.0) = 48 pixels.
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                navigationBarHeight = (int) Math.ceil(navigationBarHelper.getNavigationBarHeight(getBaseContext()) * 2.0);
                break;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                navigationBarWidth = (int) Math.ceil(navigationBarHelper.getNavigationBarHeight(getBaseContext()) * 2.0);
                break;
        }

        // Retrieve width and height
        Display display = this.windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();


        // getRealMetrics exists only from JELLY_BEAN_MR1. It includes the system decoration area,
        // while the older getMetrics gives only the app area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(metrics);
            screenHeight = metrics.heightPixels + navigationBarHeight;
        } else {
            display.getMetrics(metrics);
            screenHeight = metrics.heightPixels + navigationBarHeight;
        }
        screenWidth = metrics.widthPixels + navigationBarWidth;
    }

    private void addDimLayer() {
        // The same flags are used for all three layers. Not touchable and not focusable let input
        // pass through to apps underneath, and TRANSLUCENT allows partial alpha.
        WindowManager.LayoutParams params =
                new WindowManager.LayoutParams(
                        screenWidth, screenHeight,
                        WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT
                );

        // Initialize dim layout
        dimLayer = new FrameLayout(this);

        // Added as a child of brightnessLayer, so it needs that layer to exist already.
        dimLayer.setLayoutParams(params);
        dimLayer.setBackgroundColor(brightnessSettings.getDimColor());


        // Apply alpha
        updateDimAlpha();
        updateDimColor();

        // Add dim layout
        brightnessLayer.addView(dimLayer);
    }

    private void addFilterLayer() {
        WindowManager.LayoutParams params =
                new WindowManager.LayoutParams(
                        screenWidth, screenHeight,
                        WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT
                );

        // Initialize filter layout
        filterLayer = new FrameLayout(this);
        filterLayer.setLayoutParams(params);
        // The opacity comes straight from the settings. updateFilterAlpha applies later changes
        // the same way.
        filterLayer.setAlpha(brightnessSettings.getFilterOpacity());

        updateFilterColor();

        // Add filter layout
        brightnessLayer.addView(filterLayer);
    }

    private void addBrightnessLayer() {
        // Screen layout settings
        WindowManager.LayoutParams layoutParams =
                new WindowManager.LayoutParams(
                        screenWidth, screenHeight,
                        WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT
                );

        // Brightness is written into the params before the window is added, so the first frame
        // already uses currentBrightness.
        applyScreenBrightness(layoutParams);

        // Initialize brightness layout
        brightnessLayer = new FrameLayout(this);
        brightnessLayer.setLayoutParams(layoutParams);
        brightnessLayer.setBackgroundColor(Color.TRANSPARENT);
        brightnessLayer.setAlpha(1f);

        // Adds brightness layout to the window
        windowManager.addView(brightnessLayer, brightnessLayer.getLayoutParams());
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Schedules a one-shot restart of this service about 1000 ms after the app's task is
        // swiped away. The elapsed-realtime wakeup alarm fires even when the device is asleep.
        Intent restartServiceIntent = new Intent(getApplicationContext(),
                this.getClass());
        restartServiceIntent.setPackage(getPackageName());
        PendingIntent restartServicePendingIntent = PendingIntent.getService(
                getApplicationContext(), 1, restartServiceIntent,
                PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmService.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 1000,
                restartServicePendingIntent);

        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Drops pending animator ticks, so none can touch the layers after they are removed below.
        handler.removeCallbacksAndMessages(null);
        unregisterSensor();
        // unregisterReceiver throws IllegalArgumentException if the receiver was never registered,
        // which happens when onCreate stopped early.
        try {
            unregisterReceiver(configReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        // stop observing changes
        if (brightnessSettings != null) {
            brightnessSettings.deleteObserver(this);
        }
        if (brightnessLayer != null) {
            brightnessLayer.removeAllViews();
        }
        if (windowManager != null) {
            windowManager.removeView(brightnessLayer);
        }
        // Notification id 1 matches the id used by startForeground and updateNotification.
        stopForeground(true);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .cancel(1);
    }

    private void registerSensor() {
        SensorManager sensorManager = (SensorManager) getSystemService
                (SENSOR_SERVICE);
        Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        // On devices without a light sensor, no listener is registered and brightness changes only
        // come from settings.
        if (lightSensor != null) {
            sensorManager.registerListener(sensorListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    // Configuration changed, update windows/layers
    private BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
                // The permission may have been revoked while the service ran. Otherwise the layers
                // are rebuilt, because rotation changes the screen size.
                if (!hasOverlayPermission()) {
                    stopForeground(true);
                    stopSelf();
                } else {
                    createOverlays();
                }
            }
        }
    };

    /**
     * Maps the 0–255 scale to the window's 0–1 brightness: 255 gives 1.0 and 51 gives 0.2. Zero or
     * negative values are held at 0.01 and left to the dim layer.
     */
    private void applyScreenBrightness(WindowManager.LayoutParams params) {
        if (currentBrightness <= 0) {
            // never go to 0 brightness
            params.screenBrightness = 0.01f;
        } else {
            params.screenBrightness = currentBrightness / 255f;
        }
    }

    /**
     * Negative brightness becomes dim opacity. For example, -51 gives alpha 0.2, while any value
     * of 0 or more leaves the dim layer invisible.
     */
    private void updateDimAlpha() {
        if (currentBrightness < 0) {
            dimLayer.setAlpha(Math.abs(currentBrightness) / 255f);
        } else {
            dimLayer.setAlpha(0.0f);
        }
    }

    private void updateDimColor() {
        dimLayer.setBackgroundColor(brightnessSettings.getDimColor());
    }

    private void updateFilterColor() {
        filterLayer.setBackgroundColor(brightnessSettings.getFilterColor());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    private final Handler handler = new Handler();
    /**
     * Advances currentBrightness by one step per tick. It stops once the integer value reaches
     * targetBrightness.
     */
    private final Runnable brightnessAnimator = new Runnable() {
        @Override
        public void run() {
            // Stepping happens only when smoothness and auto-brightness are both on. Otherwise the
            // value jumps straight to the target.
            if (brightnessSettings.isSmoothnessEnabled() && brightnessSettings.isAutoBrightnessEnabled()) {
                // && binds tighter than ||, so the value is clamped to the target when a rising
                // step would pass above it or a falling step would pass below it.
                if ((brightnessStep > 0) && (currentBrightness + brightnessStep) > targetBrightness || (brightnessStep < 0) && (currentBrightness + brightnessStep) < targetBrightness) {
                    currentBrightness = targetBrightness;
                } else {
                    currentBrightness += brightnessStep;
                }
            } else {
                currentBrightness = targetBrightness;
            }

            WindowManager.LayoutParams param = (WindowManager.LayoutParams) brightnessLayer.getLayoutParams();
            applyScreenBrightness(param);
            updateDimAlpha();
            windowManager.updateViewLayout(brightnessLayer, param);

            if ((int) currentBrightness != targetBrightness) {
                // Waits getSampleCount() milliseconds between ticks.
                handler.postDelayed(this, brightnessSettings.getSampleCount());
            }
        }
    };

    @Override
    public void update(Observable observable, Object data) {
        // The data is the SettingChange value sent by BrightnessSettings. Values with no case here
        // are ignored.
        switch ((BrightnessSettings.SettingChange) data) {
            case BRIGHTNESS_CHANGED:
                onBrightnessChanged();
                break;
            case FILTER_COLOR_CHANGED:
                updateFilterColor();
                break;
            case DIM_COLOR_CHANGED:
                updateDimColor();
                break;
            case FILTER_COLOR_OPACITY_CHANGED:
                updateFilterAlpha();
                break;
            case AUTO_BRIGHTNESS_ENABLED_CHANGED:
                if (brightnessSettings.isAutoBrightnessEnabled()) {
                    registerSensor();
                } else {
                    unregisterSensor();
                }
                break;
        }
    }

    private void unregisterSensor() {
        SensorManager sensorManager = (SensorManager) getSystemService
                (Context.SENSOR_SERVICE);
        sensorManager.unregisterListener(sensorListener);
    }

    private void updateFilterAlpha() {
        filterLayer.setAlpha(brightnessSettings.getFilterOpacity());
    }

    private void disableSystemAutoBrightness() {
        // Disabling the system auto-brightness
        try {
            // Writing the mode needs the write-settings permission that hasOverlayPermission
            // checks from M on.
            if (Settings.System.getInt(getContentResolver(), Settings
                    .System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                // Only changes the mode when it is automatic. If the setting is missing, the
                // exception is swallowed and the mode is left as it is.
                Settings.System.putInt(getContentResolver(), Settings.System
                        .SCREEN_BRIGHTNESS_MODE, Settings.System
                        .SCREEN_BRIGHTNESS_MODE_MANUAL);
            }
        } catch (Settings.SettingNotFoundException ignored) {
        }
    }

    private void onBrightnessChanged() {
        // Runs on every brightness change, so the system's automatic mode is switched back to
        // manual if something turned it on again.
        disableSystemAutoBrightness();

        targetBrightness = brightnessSettings.getBrightness();

        brightnessStep = targetBrightness - currentBrightness;
        // A gap of 80 or less is covered in 5% steps. For example, 100→150 moves by 2.5 and takes
        // 20 ticks. A larger gap is one step: 100→200 moves by 100 and lands in a single tick.
        if (Math.abs(brightnessStep) <= 80) {
            brightnessStep *= 0.05;
        }

        // Removing before posting keeps only one animation chain running, starting from the
        // current value.
        handler.removeCallbacks(brightnessAnimator);
        handler.post(brightnessAnimator);
        updateNotification();
    }

    private void updateNotification() {
        notificationBuilder.setContentText(getResources().getString(R.string.display_brightness) + " " + String.valueOf(brightnessSettings.getBrightnessPercent()) + "%");
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .notify(1, notificationBuilder.build());
    }
}
