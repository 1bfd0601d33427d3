/*
 * Launches MainActivity from different stored states and checks which screen it opens, whether it
 * starts BrightnessService and when consent is stored. The checks follow the order the activity
 * applies: without permission the permission screen, with permission but no completed setup the
 * wizard, and only then the settings with the service started, unless brightness control is
 * switched off. Each test sets preferences and the SIM country before startMain, since the
 * activity decides on launch.
 */
package com.selrito.auto_brightness;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.Button;

import com.selrito.auto_brightness.fragment.ConfigurationWizardFragment;
import com.selrito.auto_brightness.fragment.CriticalPermissionFragment;
import com.selrito.auto_brightness.fragment.SettingsFragment;
import com.selrito.auto_brightness.service.BrightnessService;
import com.selrito.auto_brightness_lite.R;
import com.selrito.rating.fragment.ConfirmFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartTest extends AppTestBase {

    @Test
    public void newUserWithoutPermissionSeesPermissionScreen() {
        // No permission and no stored preferences: the permission screen comes before everything
        // else.
        MainActivity activity = startMain();

        assertNotNull(find(activity, CriticalPermissionFragment.class));
        assertNull(find(activity, ConfigurationWizardFragment.class));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("defaultFragment"));
        // The activity start and the permission screen each send a screen view.
        assertEquals(Arrays.asList("F-Lux", "CriticalPermissionDialog"), screenViews());
    }

    @Test
    public void grantedPermissionWithoutSetupShowsWizard() {
        grantPermissions();
        MainActivity activity = startMain();

        // With permission granted, the missing isConfigurationCompleted flag sends the user to the
        // wizard.
        assertNotNull(find(activity, ConfigurationWizardFragment.class));
        assertNull(find(activity, CriticalPermissionFragment.class));
        assertTrue(screenViews().contains("ConfigurationWizardFragment"));
    }

    @Test
    public void completedSetupShowsSettingsAndStartsService() {
        grantPermissions();
        prefs().edit().putBoolean("isConfigurationCompleted", true).commit();
        MainActivity activity = startMain();

        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("defaultFragment"));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("settingsFragment"));
        // The fragment under settingsFragment must be the SettingsFragment that SettingsScreenTest
        // casts it to.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("settingsFragment") instanceof SettingsFragment);
        assertNotNull(activity.findViewById(R.id.toolbar));
        assertEquals(activity.getString(R.string.buy_pro_version),
                ((Button) activity.findViewById(R.id.btn_buyProVersion)).getText().toString());
        // Opening the settings also starts the service, as brightness control is on by default.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BrightnessService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void brightnessControlOffStartsNoServiceThoughAutoBrightnessIsOn() {
        grantPermissions();
        prefs().edit().putBoolean("isConfigurationCompleted", true).putBoolean("pref_keyEnabled", false).commit();
        startMain();
        // pref_keyEnabled alone decides; auto brightness stays at its default and still no start
        // is queued.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void consentIsStoredAutomaticallyOnlyWhereNotRequired() {
        simCountry("us");
        MainActivity outside = startMain();
        // With a US SIM consent is stored without asking.
        assertTrue(prefs().getBoolean("pref_cookie_accepted", false));
        // With consent stored, the headless ConfirmFragment is added, without a view.
        ConfirmFragment confirm = find(outside, ConfirmFragment.class);
        assertNotNull(confirm);
        assertNull(confirm.getView());
        // Exactly one ConfirmFragment, so a launch does not add it twice.
        assertEquals(1, countConfirmFragments(outside));

        // Clearing the preferences drops the consent stored by the first launch, so the second
        // launch decides afresh.
        prefs().edit().clear().commit();
        simCountry("de");
        MainActivity inside = startMain();
        // With a German SIM consent is not stored automatically, and without it no ConfirmFragment
        // is added.
        assertFalse(prefs().getBoolean("pref_cookie_accepted", false));
        assertNull(find(inside, ConfirmFragment.class));
    }

    /**
     * Counts only fragments in the activity's own manager; their child fragments are not included.
     */
    private static int countConfirmFragments(MainActivity activity) {
        int n = 0;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ConfirmFragment) {
                n++;
            }
        }
        return n;
    }
}
