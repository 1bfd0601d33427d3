/*
 * Drives MainActivity through its first-run flow: the permission screen asking for overlay and
 * write-settings access, recreation while a grant is pending, leaving by exit or back, and the
 * setup wizard with its consent line, light-sensor readings and final ad pop. Each test sets
 * permissions, SIM country or sensors before the activity starts, because the screens read them
 * when they are created and resumed.
 */
package com.selrito.auto_brightness;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.selrito.auto_brightness.fragment.ConfigurationWizardFragment;
import com.selrito.auto_brightness.fragment.CriticalPermissionFragment;
import com.selrito.auto_brightness.settings.BrightnessSettings;
import com.selrito.auto_brightness_lite.R;
import com.selrito.rating.fragment.ConfirmFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSettings;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PermissionAndWizardTest extends AppTestBase {

    @Test
    public void settingsButtonAsksForBothPermissionsThenTheWizardCoversTheScreen() {
        // Both permissions are denied, so the settings button has to ask for each.
        setPermissions(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.btn_settings).performClick();

        ShadowActivity shadow = shadowOf(activity);
        // Started one after the other; the last started comes first.
        ShadowActivity.IntentForResult write = shadow.getNextStartedActivityForResult();
        ShadowActivity.IntentForResult overlay = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        // The support library puts a fragment index in the upper 16 bits of request codes started
        // from fragments, so only the low half is compared.
        assertEquals(5000, overlay.requestCode & 0xffff);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, write.intent.getAction());
        assertEquals(5001, write.requestCode & 0xffff);
        // The write-settings screen is pointed at this app through a package: URI.
        assertEquals("package:com.selrito.auto_brightness_lite", write.intent.getDataString());

        // The user grants both and comes back: the setup wizard follows.
        controller.pause().stop();
        // Granted before the results arrive, so the screen finds the permissions set when it
        // handles them.
        grantPermissions();
        // Results are delivered in the order the requests were started.
        shadow.receiveResult(overlay.intent, Activity.RESULT_OK, null);
        shadow.receiveResult(write.intent, Activity.RESULT_OK, null);
        controller.restart().start().resume();
        // Read back as granted, the permission screen sends no second screen view on resume.
        assertEquals(1, Collections.frequency(screenViews(), "CriticalPermissionDialog"));
        // The wizard is added under this tag once both grants read back as given.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("configurationWizardFragment"));
        // Lets the posted layout and transaction work finish before views are measured.
        ShadowLooper.idleMainLooper();

        // The wizard covers the permission screen: a tap on the wizard's empty area over the covered
        // EXIT button reaches nothing underneath.
        View exit = activity.findViewById(R.id.btn_exit);
        View done = activity.findViewById(R.id.btn_done);
        int[] at = new int[2];
        exit.getLocationInWindow(at);
        // The centre of the EXIT button, in window coordinates.
        float x = at[0] + exit.getWidth() / 2f, y = at[1] + exit.getHeight() / 2f;
        done.getLocationInWindow(at);
        // Checks that the point lies below the DONE button, so the tap cannot count as a DONE
        // press.
        assertTrue(y > at[1] + done.getHeight());
        View window = activity.getWindow().getDecorView();
        // Dispatched through the decor view, so normal hit-testing picks the receiver as it would
        // for a real touch.
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
        // EXIT would finish the activity, so a running activity shows the covered button got no
        // tap.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aGrantSeenBeforeTheScreenIsRecreatedStillCounts() {
        setPermissions(false);
        // Overlay is already granted and write-settings denied, so the button starts a single
        // request.
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.btn_settings).performClick();
        // With only one request started, the next one is the write-settings screen.
        Intent write = shadowOf(controller.get()).getNextStartedActivityForResult().intent;

        // Recreated (a rotation, say) while the write-settings screen is open; then granted.
        controller.pause().stop().recreate();
        grantPermissions();
        // The result reaches the recreated activity, not the one that started the request.
        shadowOf(controller.get()).receiveResult(write, Activity.RESULT_OK, null);
        // Counted after the grant arrives and before the resume, so the assertion below covers
        // only what the resume sends.
        int seen = Collections.frequency(screenViews(), "CriticalPermissionDialog");
        controller.restart().start().resume();
        // Both read as granted: the grant is reported, and no new screen view is sent.
        assertEquals(seen, Collections.frequency(screenViews(), "CriticalPermissionDialog"));
    }

    @Test
    public void exitButtonAndBackLeaveThePermissionScreen() {
        MainActivity byButton = startMain();
        byButton.findViewById(R.id.btn_exit).performClick();
        assertTrue(byButton.isFinishing());

        MainActivity byBack = startMain();
        // Back on the permission screen also finishes the activity instead of being passed on.
        byBack.onBackPressed();
        assertTrue(byBack.isFinishing());
        // The permission screen decided alone: no rate dialog was counted.
        assertEquals(0, app.getSharedPreferences("app_rater", 0).getLong("launchCount", 0));
    }

    @Test
    public void wizardShowsConsentUntilAcceptedAndFeedsSensorReadings() throws Exception {
        // Granted up front, so the wizard follows the permission screen at once.
        grantPermissions();
        // Lower case on purpose: ConsentUtils upper-cases it to DE, which is in its set, so
        // consent is required.
        simCountry("de");
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        ShadowSensorManager sensors = shadowOf(sensorManager);
        sensors.addSensor(light);
        // The sensor is registered before the activity starts, so the wizard can find it; the last
        // test shows the case without one.
        MainActivity activity = startMain();

        TextView consent = activity.findViewById(R.id.tv_cookie_consent);
        assertEquals(View.VISIBLE, consent.getVisibility());
        assertTrue(consent.getText().toString().contains(activity.getString(R.string.more_details)));
        // Consent is still pending, so no ConfirmFragment has been added yet.
        assertNull(find(activity, ConfirmFragment.class));

        // Readings: 10 lux then 500 lux, smoothed while they come, the last one taken as it is a
        // second after the readings stop.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{10f}).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{500f}).build());
        // The singleton the wizard wrote to; it is this test's own, because AppTestBase cleared it
        // before the app started.
        BrightnessSettings settings = BrightnessSettings.getInstance(app);
        // Minimum and maximum follow the raw readings, not the smoothed value.
        assertEquals(10, settings.getMinLux());
        assertEquals(500, settings.getMaxLux());
        // Weighting 500 by 15% against 10 gives 83.5 lux, under the 100 lux where RulesTest starts
        // NORMAL_LIGHT, so the band still reads LOW_LIGHT.
        assertEquals("LOW_LIGHT", prefs().getString("illuminance", null));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // 500 lux, taken as it is, lands in HIGH_LIGHT.
        assertEquals("HIGH_LIGHT", prefs().getString("illuminance", null));

        // DONE ends the wizard and sets the flags checked below.
        activity.findViewById(R.id.btn_done).performClick();
        // pref_newUser lives in the separate non-backup preferences; its default of true means a
        // missing key fails the check.
        assertFalse(XApplication.getNonBackupPreferences(app).getBoolean("pref_newUser", true));
        assertTrue(prefs().getBoolean("pref_cookie_accepted", false));
        assertTrue(prefs().getBoolean("isConfigurationCompleted", false));
        // Runs the queued fragment transaction that replaces the wizard with the default screen.
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("defaultFragment"));
        // Consent now stored, ConfirmFragment is added and the wizard's end pops it.
        assertNotNull(find(activity, ConfirmFragment.class));
        // A non-negative value means an ad was shown during this test, since the base class resets
        // the field to -1.
        assertTrue(lastAdShown() >= 0);
    }

    @Test
    public void wizardWithoutLightSensorShowsSnackbarAndBackLeaves() {
        grantPermissions();
        MainActivity activity = startMain();
        // Idling lets queued work run, so the snackbar is in the view tree.
        ShadowLooper.idleMainLooper();

        // The snackbar's text view id comes from the design support library.
        TextView snackbar = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.sensor_light_not_available_error), snackbar.getText().toString());

        // Back from the wizard finishes the activity here as well.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
