package com.selrito.auto_brightness.fragment;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.j;
import android.support.v4.app.k;
import android.support.v7.preference.h;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.f;
import com.google.android.gms.analytics.i;
import com.selrito.auto_brightness.XApplication;
import com.selrito.auto_brightness.sensor.BrightnessSensorListener;
import com.selrito.auto_brightness_lite.R;
import com.selrito.common.ui.BackHandler;

/**
 * Fragment providing the first configuration popup evaluating {@link Sensor#TYPE_LIGHT}.
 */
public class ConfigurationWizardFragment extends j implements BackHandler {

    /**
     * Readings arrive only between u() and v(), which register and unregister this listener.
     */
    private BrightnessSensorListener sensorListener;
    private ConfigurationWizardListener listener;

    public static ConfigurationWizardFragment newInstance() {

        ConfigurationWizardFragment fragment = new ConfigurationWizardFragment();
        fragment.g(new Bundle());

        return fragment;
    }

    @Override
    public void a(Context context) {
        super.a(context);

        // The host context is tried first, then o(). If neither implements the interface,
        // attaching fails with ClassCastException.
        if (context instanceof ConfigurationWizardListener) {
            listener = (ConfigurationWizardListener) context;

        } else {
            final k activity = o();
            if (activity instanceof ConfigurationWizardListener) {
                listener = (ConfigurationWizardListener) activity;
            } else {
                throw new ClassCastException(context.toString() + " or "
                        + o().toString() + " must implement"
                        + ConfigurationWizardListener.class.toString());
            }
        }
    }

    @Override
    public void c() {
        super.c();
        // After this, listener is null. The done button and back handling both dereference it
        // without a check.
        listener = null;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        e(false);
        // BrightnessSensorListener keeps only the application context, so it does not hold on to
        // the activity.
        sensorListener = new BrightnessSensorListener(j());
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_configuration_wizard, container, false /* attachToRoot */);
        v.findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the user is no longer new
                XApplication.getNonBackupPreferences(j()).edit().putBoolean(
                        "pref_newUser", false).apply();
                // set preference for cookie acceptance
                h.a(j().getApplicationContext())
                        .edit()
                        .putBoolean("pref_cookie_accepted", true)
                        .apply();
                // notify listener
                listener.onWizardFinished();
            }
        });
        // The consent text appears only until pref_cookie_accepted is true, and only the done
        // button sets that flag.
        if (!h.a(j().getApplicationContext()).getBoolean("pref_cookie_accepted", false)) {
            // Html.fromHtml treats "\n" as whitespace, so the link follows on the same line.
            Spanned cookieConsentTextSpanned = Html.fromHtml(a(R.string.cookie_consent) +
                    "\n<a href=\"http://www.app-policy.example/privacy-policy/\">" +
                    a(R.string.more_details) + "</a>");
            TextView tvCookieConsent = (TextView) v.findViewById(R.id.tv_cookie_consent);
            tvCookieConsent.setText(cookieConsentTextSpanned);
            // Without LinkMovementMethod the anchor is drawn but not clickable.
            tvCookieConsent.setMovementMethod(LinkMovementMethod.getInstance());
            tvCookieConsent.setVisibility(View.VISIBLE);
        }

        return v;
    }

    @Override
    public void u() {
        super.u();

        this.registerLightSensor();

        // Send a screen view.

        i mTracker = XApplication.getTracker(j());

        // The screen name is set before the hit is sent, so the hit carries it.
        mTracker.a("ConfigurationWizardFragment");

        mTracker.a(new f.c().a());
    }

    @Override
    public void v() {
        super.v();

        this.unregisterLightSensor();
    }

    @Override
    public boolean consumeBack() {
        m().b();
        listener.onWizardCancelled();
        // Returning true marks the back press as handled once the listener has been told.
        return true;
    }

    /**
     * Register the light sensor.
     */
    private void registerLightSensor() {
        SensorManager sensorManager = (SensorManager) j().getSystemService(Context.SENSOR_SERVICE);
        Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        // Without a light sensor nothing is registered. The only sign is a 10000 ms snackbar,
        // shown only when t() is non-null.
        if (lightSensor == null) {
            if (t() != null) {
                Snackbar.a(t(),
                        R.string.sensor_light_not_available_error,
                        10000
                ).a();
            }
        } else {
            // Each reading cancels and reschedules the listener's one-second updateLux(...,
            // false).
            sensorManager.registerListener(sensorListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Unregister the light sensor.
     */
    private void unregisterLightSensor() {
        SensorManager sensorManager = (SensorManager) j().getSystemService(Context.SENSOR_SERVICE);
        // This does not clear the listener's handler, so one pending updateLux(..., false) can
        // still run up to a second later.
        sensorManager.unregisterListener(sensorListener);
    }

    /**
     * The listener for events concerning {@link ConfigurationWizardFragment}.
     */
    public interface ConfigurationWizardListener {

        /**
         * Called when the user dismissed the wizard.
         */
        void onWizardFinished();

        /**
         * Called when the wizard is left with the back button.
         */
        void onWizardCancelled();
    }
}
