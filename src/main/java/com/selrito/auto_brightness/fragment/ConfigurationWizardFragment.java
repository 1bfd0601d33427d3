/*
 * A first-run dialog that feeds live light-sensor readings to a BrightnessSensorListener while
 * resumed. Its done button marks the user as no longer new, records cookie consent and calls
 * onWizardFinished. The host must implement ConfigurationWizardListener. onAttach binds it and
 * onDetach clears it. Back presses pop the back stack and report onWizardCancelled. Cookie-consent
 * text with a link is shown only while the consent flag in default preferences is still false.
 */
package com.selrito.auto_brightness.fragment;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.selrito.auto_brightness.XApplication;
import com.selrito.auto_brightness.sensor.BrightnessSensorListener;
import com.selrito.auto_brightness_lite.R;
import com.selrito.common.ui.BackHandler;

/**
 * Fragment providing the first configuration popup evaluating {@link Sensor#TYPE_LIGHT}.
 */
public class ConfigurationWizardFragment extends DialogFragment implements BackHandler {

    /**
     * Readings arrive only between onResume() and onPause(), which register and unregister this listener.
     */
    private BrightnessSensorListener sensorListener;
    /**
     * Valid only between onAttach and onDetach. The done button and consumeBack call it without a
     * null check.
     */
    private ConfigurationWizardListener listener;

    public static ConfigurationWizardFragment newInstance() {

        ConfigurationWizardFragment fragment = new ConfigurationWizardFragment();
        // An empty arguments bundle, since the fragment needs no parameters.
        fragment.setArguments(new Bundle());

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host context is tried first, then getActivity(). If neither implements the interface,
        // attaching fails with ClassCastException.
        if (context instanceof ConfigurationWizardListener) {
            listener = (ConfigurationWizardListener) context;

        } else {
            final FragmentActivity activity = getActivity();
            if (activity instanceof ConfigurationWizardListener) {
                listener = (ConfigurationWizardListener) activity;
            } else {
                throw new ClassCastException(context.toString() + " or "
                        + getActivity().toString() + " must implement"
                        + ConfigurationWizardListener.class.toString());
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so the detached fragment no longer holds it.
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The wizard adds no options-menu items.
        setHasOptionsMenu(false);
        // Created once per fragment instance and reused across every resume and pause cycle. It
        // needs getContext(), which is available because onCreate runs after onAttach.
        sensorListener = new BrightnessSensorListener(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view itself.
        View v = inflater.inflate(R.layout.fragment_configuration_wizard, container, false /* attachToRoot */);
        v.findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the user is no longer new
                XApplication.getNonBackupPreferences(getContext()).edit().putBoolean(
                        "pref_newUser", false).apply();
                // set preference for cookie acceptance
                PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext())
                        .edit()
                        .putBoolean("pref_cookie_accepted", true)
                        .apply();
                // notify listener
                listener.onWizardFinished();
            }
        });
        // The flag defaults to false and is set to true only by the done button. Once accepted,
        // the consent text is never made visible here.
        if (!PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).getBoolean("pref_cookie_accepted", false)) {
            Spanned cookieConsentTextSpanned = Html.fromHtml(getString(R.string.cookie_consent) +
                    "\n<a href=\"http://www.app-policy.example/privacy-policy/\">" +
                    getString(R.string.more_details) + "</a>");
            TextView tvCookieConsent = v.findViewById(R.id.tv_cookie_consent);
            tvCookieConsent.setText(cookieConsentTextSpanned);
            // LinkMovementMethod makes the anchor in the spanned text respond to taps.
            tvCookieConsent.setMovementMethod(LinkMovementMethod.getInstance());
            tvCookieConsent.setVisibility(View.VISIBLE);
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration here is paired with unregistration in onPause, so readings stop whenever
        // the fragment is not in the foreground.
        this.registerLightSensor();

        // Send a screen view.

        Tracker tracker = XApplication.getTracker(getContext());

        // A screen view is sent on every resume, not just the first.
        tracker.setScreenName("ConfigurationWizardFragment");

        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onPause() {
        super.onPause();

        this.unregisterLightSensor();
    }

    @Override
    public boolean consumeBack() {
        getFragmentManager().popBackStack();
        listener.onWizardCancelled();
        // Returning true tells the back handler that the press has been handled.
        return true;
    }

    /**
     * Register the light sensor.
     */
    private void registerLightSensor() {
        SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        // Null when the device has no light sensor, which selects the snackbar branch below.
        Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        // Without a light sensor nothing is registered. The only sign is a 10000 ms snackbar,
        // shown only when getView() is non-null.
        if (lightSensor == null) {
            if (getView() != null) {
                Snackbar.make(getView(),
                        R.string.sensor_light_not_available_error,
                        10000
                ).show();
            }
        } else {
            // SENSOR_DELAY_NORMAL sets the delivery rate for readings into sensorListener.
            sensorManager.registerListener(sensorListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Unregister the light sensor.
     */
    private void unregisterLightSensor() {
        SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        // Also runs when registration was skipped because there was no sensor.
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
