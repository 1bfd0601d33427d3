/*
 * Runs BrightnessService, the boot broadcast receiver and FirebaseNotificationService under
 * Robolectric and checks only what they leave behind: the overlay windows and their layout params,
 * the foreground notification's text, the sensor listeners, the services started and the alarm
 * scheduled. Permissions, preferences and the list of overlays come from AppTestBase, and each
 * test builds its own service. Within the long service test the steps build on each other: sensor
 * readings first, then colours, then sensor shutdown, a configuration change and task removal, all
 * checked against the same overlay.
 */
package com.selrito.auto_brightness;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.selrito.auto_brightness.service.BrightnessService;
import com.selrito.auto_brightness.service.FirebaseNotificationService;
import com.selrito.auto_brightness.settings.BrightnessSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** BrightnessService, AutostartReceiver and FirebaseNotificationService. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ServicesTest extends AppTestBase {

    /**
     * Reads the text extra of the notification posted under this id; if no notification has that
     * id, getNotification gives null and the test fails with a NullPointerException rather than an
     * assertion message.
     */
    private String notificationText(int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void serviceStopsItselfWithoutPermission() {
        // With permissions refused, the service must stop itself inside onCreate, before it adds
        // any overlay window.
        setPermissions(false);
        BrightnessService service = Robolectric.buildService(BrightnessService.class).create().get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void serviceSetsBrightnessFromTheLightSensorThroughItsOverlays() {
        grantPermissions();
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // The light sensor is added before the service is built, so it exists when the service's
        // onCreate looks for it; the events sent later reach the service through this same shadow
        // manager.
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        sensors.addSensor(light);
        BrightnessService service = Robolectric.buildService(BrightnessService.class).create().get();

        // Id 1 is the foreground notification that notificationText(1) reads below.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(1, overlays().size());
        ViewGroup layer = (ViewGroup) overlays().get(0);
        // Two layers in one overlay: child 0 takes the dim colour, child 1 the filter colour and
        // opacity, as the checks further down confirm.
        assertEquals(2, layer.getChildCount());
        // No sensor event has arrived yet, so this is the starting value the service announces.
        assertEquals("Display brightness: 5%", notificationText(1));

        // 0 lux sets the minimum; 5000 lux smoothed gives just under 750 lux (the weight is
        // 1 - 0.85F), OUTDOOR (75%, 194): a jump of more than 80 that is applied at once.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{0f}).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{5000f}).build());
        // The readings are handled through the main looper; without idling it the layout params
        // would still hold the starting brightness.
        ShadowLooper.idleMainLooper();
        assertEquals(194 / 255f, ((WindowManager.LayoutParams) layer.getLayoutParams()).screenBrightness, 1e-4);
        // 194 / 255 is 0.761, which the notification shows as 76% while the level itself is named
        // 75%.
        assertEquals("Display brightness: 76%", notificationText(1));

        // A second later the raw 5000 lux counts: FULL_LIGHT, a small step, announced after 3 s and
        // reached step by step.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // One second on, the new level has been chosen but not yet applied, because the change
        // waits 3 s.
        assertEquals(194 / 255f, ((WindowManager.LayoutParams) layer.getLayoutParams()).screenBrightness, 1e-4);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        // Five seconds in all covers the 3 s wait and the steps, ending at 1f, that is 255 / 255.
        assertEquals(1f, ((WindowManager.LayoutParams) layer.getLayoutParams()).screenBrightness, 1e-4);
        assertEquals("Display brightness: 100%", notificationText(1));

        BrightnessSettings settings = BrightnessSettings.getInstance(app);
        settings.setDimColor(Color.BLUE);
        settings.setFilterColor(Color.RED);
        settings.setFilterOpacity(40);
        // The setters reach the live overlay at once, with no looper idling: child 0 holds the dim
        // colour, child 1 the filter colour, and opacity 40 becomes alpha 0.4.
        assertEquals(Color.BLUE, ((ColorDrawable) layer.getChildAt(0).getBackground()).getColor());
        assertEquals(Color.RED, ((ColorDrawable) layer.getChildAt(1).getBackground()).getColor());
        assertEquals(0.4f, layer.getChildAt(1).getAlpha(), 1e-6);

        settings.setAutoBrightnessEnabled(false);
        // Turning auto brightness off must unregister the light listener, not just ignore
        // readings.
        assertTrue(sensors.getListeners().isEmpty());

        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        ShadowLooper.idleMainLooper();
        assertEquals(1, overlays().size());
        // After a configuration change the service replaces its overlay: still exactly one window,
        // but a new view, so the old one was removed rather than kept beside it.
        assertNotSame(layer, overlays().get(0));

        service.onTaskRemoved(new Intent());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Only the alarm type is checked here, not its time or what it starts.
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, shadowOf(alarms).getNextScheduledAlarm().type);
    }

    @Test
    public void bootStartsTheServiceOnlyWhenBrightnessControlIsOn() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // With default preferences brightness control is on, so boot starts the service;
        // getNextStartedService also removes that start from the queue.
        assertEquals(BrightnessService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        prefs().edit().putBoolean("pref_keyEnabled", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // Because the first start was taken off the queue above, null here proves the second boot
        // started nothing.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void pushedMessageBecomesNotificationThatOpensTheProVersionPage() {
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT");
        push.putExtra("gcm.notification.title", "Pro version");
        push.putExtra("gcm.notification.body", "Now with more curves");
        push.putExtra("click_action", "OPEN_PRO_VERSION");
        push.putExtra("package_name", "com.selrito.auto_brightness");
        // The intent carries the gcm.notification keys and data pairs as a Firebase message
        // arrives, and startCommand hands it to the service as if it had been delivered.
        Robolectric.buildService(FirebaseNotificationService.class, push).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The pushed message is posted under id 0, apart from the brightness service's id 1.
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("Pro version", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Now with more curves", notificationText(0));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The tap intent carries the message's data, which MainActivity reads below, but not the
        // notification title.
        assertFalse(tap.hasExtra("gcm.notification.title"));

        // MainActivity started with the message's data opens that package's store page.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.selrito.auto_brightness", store.getDataString());
        assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // A message without a package names none: nothing opens.
        Intent noPackage = new Intent().putExtra("click_action", "OPEN_PRO_VERSION").putExtra("package_name", (String) null);
        // handleProVersionIntent reports false when it opens nothing; the null below relies on the
        // store intent having been taken off the queue by the earlier getNextStartedActivity.
        assertFalse(activity.handleProVersionIntent(noPackage));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
