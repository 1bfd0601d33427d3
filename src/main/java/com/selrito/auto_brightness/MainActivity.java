/*
 * Main screen that decides what fills android.R.id.content: a permission screen while overlay and
 * write permissions are missing, then a setup wizard until isConfigurationCompleted is stored,
 * then DefaultFragment with its settings list. The decision is remade in every onResumeFragments,
 * which also subscribes this activity to BrightnessSettings so brightness changes refresh the
 * settings summary; onPause unsubscribes. When setup is done the brightness service is started if
 * enabled, and a view-less ConfirmFragment is attached under a decrypted tag once consent is
 * recorded. An intent carrying an OPEN_PRO_VERSION click action opens a store page for the package
 * it names.
 */
package com.selrito.auto_brightness;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.selrito.auto_brightness.fragment.ConfigurationWizardFragment;
import com.selrito.auto_brightness.fragment.CriticalPermissionFragment;
import com.selrito.auto_brightness.fragment.SettingsFragment;
import com.selrito.auto_brightness.service.BrightnessService;
import com.selrito.auto_brightness.settings.BrightnessSettings;
import com.selrito.auto_brightness.util.AdConfig;
import com.selrito.auto_brightness.util.OverlayPermissions;
import com.selrito.auto_brightness_lite.R;
import com.selrito.common.util.ConsentUtils;
import com.selrito.rating.config.ConfirmConfig;
import com.selrito.rating.Market;
import com.selrito.rating.fragment.ConfirmFragment;

import java.util.Observable;
import java.util.Observer;

public class MainActivity extends BaseActivity implements ConfigurationWizardFragment.ConfigurationWizardListener,
        CriticalPermissionFragment.CriticalPermissionListener, Observer {

    /**
     * Hosts SettingsFragment and the toolbar, plus a button opening the store page for
     * com.selrito.auto_brightness.
     */
    public static class DefaultFragment extends Fragment {
        /**
         * Adding the settings child here means it exists before the view is shown; the tag lookup
         * stops a second copy when the fragment manager has already restored one after recreation.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.addSettingsFragment();
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            // The toolbar lives in the activity's hierarchy, so it is set as the action bar only
            // once the activity is created.
            super.onActivityCreated(savedInstanceState);
            this.setupToolbar();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.activity_main, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            Button btn_buyProVersion = view.findViewById(R.id.btn_buyProVersion);

            btn_buyProVersion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Prefers the store prefix and falls back to the store URL when the prefix is
                    // empty; if no app handles the prefix intent, the URL is tried in the catch.
                    // When both are empty the click does nothing.
                    try {
                        if (!TextUtils.isEmpty(Market.getInstance().getStorePrefix(Market.getInstance().getStore()))) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Market.getInstance().getStorePrefix(Market.getInstance().getStore()) + "com.selrito.auto_brightness")));
                        } else if (!TextUtils.isEmpty(Market.getInstance().getStoreUrl(Market.getInstance().getStore()))) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Market.getInstance().getStoreUrl(Market.getInstance().getStore())  + "com.selrito.auto_brightness")));
                        }
                    } catch (android.content.ActivityNotFoundException anfe) {
                        if (!TextUtils.isEmpty(Market.getInstance().getStoreUrl(Market.getInstance().getStore()))) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Market.getInstance().getStoreUrl(Market.getInstance().getStore()) + "com.selrito.auto_brightness")));
                        }
                    }
                }
            });
        }

        private void setupToolbar() {
            Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        }

        private void addSettingsFragment() {
            // getFragmentManager returns the manager this fragment was added to, the activity's,
            // so MainActivity.update and removeFragments find the child under the same tag.
            SettingsFragment settingsFragment = (SettingsFragment) getFragmentManager().findFragmentByTag("settingsFragment");
            if (settingsFragment == null) {
                settingsFragment = new SettingsFragment();
                getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .add(R.id.settingsLayout, settingsFragment, "settingsFragment").commit();
            }
        }
    }

    /**
     * Tags let each show method reuse an existing screen instead of adding another.
     */
    private static final String CONFIGURATION_FRAGMENT_TAG = "configurationWizardFragment";
    private static final String DEFAULT_FRAGMENT_TAG = "defaultFragment";
    private static final String CRITICALPERMISSION_FRAGMENT_TAG = "criticalPermissionFragment";

    /**
     * Returns true once click_action equals OPEN_PRO_VERSION ignoring case and package_name is
     * present, even if no store intent was built; returns false for a null package or any other
     * intent. The URL form appends the package except for one store value, which opens the bare
     * URL.
     */
    protected boolean handleProVersionIntent(Intent intent) {
        boolean handled = false;

        if (intent.hasExtra("click_action")
                && intent.getStringExtra("click_action").equalsIgnoreCase("OPEN_PRO_VERSION") && intent.hasExtra("package_name")) {

            String pkg = intent.getStringExtra("package_name");

            handled = true;

            // hasExtra only checks the key, so the value can still be null here.
            if (pkg == null) return false;
            try {
                Intent _intent = null;

                if (!TextUtils.isEmpty(Market.getInstance().getStorePrefix(Market.getInstance().getStore()))) {
                    _intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Market.getInstance().getStorePrefix(Market.getInstance().getStore()) + pkg));
                } else if (!TextUtils.isEmpty(Market.getInstance().getStoreUrl(Market.getInstance().getStore()))) {
                    _intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Market.getInstance().getStoreUrl(Market.getInstance().getStore()) + (Market.getInstance().getStore() == Market.Store.OPERA ? "" : pkg)));
                }
                if (_intent != null) {
                    _intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(_intent);
                }
            } catch (android.content.ActivityNotFoundException anfe) {
                if (!TextUtils.isEmpty(Market.getInstance().getStoreUrl(Market.getInstance().getStore()))) {
                    Intent _intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Market.getInstance().getStoreUrl(Market.getInstance().getStore()) + (Market.getInstance().getStore() == Market.Store.OPERA ? "" : pkg)));
                    _intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(_intent);
                }
            }
        }
        return handled;
    }

    /**
     * Built in onCreate and shared by start and stop, so neither may run before onCreate.
     */
    private Intent serviceIntent;
    private boolean paused;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The result is ignored, so normal setup continues after a store page was opened.
        this.handleProVersionIntent(this.getIntent());

        serviceIntent = new Intent(getApplicationContext(), BrightnessService.class);
        serviceIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        // Also called from showAppropriateFragment; the tag check in showContentFragment together
        // with commitNow keeps a second ConfirmFragment from being added.
        initCookieConsent(ConfirmFragment.class);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        paused = false;
        // Registered on every resume and removed in onPause, so updates reach the activity only
        // while it is resumed.
        BrightnessSettings.getInstance(this).addObserver(this);
        // Checked on each resume, so losing a permission while away returns the user to the
        // permission screen.
        if (!OverlayPermissions.hasOverlayAndWritePermission(getApplicationContext())) {
            showPermissionFragment();
        } else {
            showAppropriateFragment();
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only BRIGHTNESS_CHANGED acts, and only when the settings list is present; data must not
        // be null because equals is called on it.
        SettingsFragment settingsFragment = (SettingsFragment) this.getSupportFragmentManager().findFragmentByTag("settingsFragment");
        if (data.equals(BrightnessSettings.SettingChange.BRIGHTNESS_CHANGED) && settingsFragment != null) {
            settingsFragment.updateBrightnessSummary();
        }
    }

    @Override
    protected void onPause() {
        paused = true;
        BrightnessSettings.getInstance(this).deleteObserver(this);
        super.onPause();
    }

    @Override
    public void onWizardFinished() {
        // Storing completion first makes showAppropriateFragment choose the default screen and
        // start the service; popFragmentNow then pops any ConfirmFragment at once.
        PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putBoolean("isConfigurationCompleted", true).apply();
        showAppropriateFragment();
        this.popFragmentNow();
    }

    @Override
    public void onWizardCancelled() {
        // Both exit callbacks skip the back routing in BaseActivity, so no rating dialog appears.
        super.callSuperBackPressed();
    }

    @Override
    public void onExitRequested() {
        callSuperBackPressed();
    }

    /**
     * Screens are switched in onResumeFragments, which rechecks both permissions.
     */
    @Override
    public void onPermissionsGranted() {
    }

    private void showAppropriateFragment() {
        // The default false sends a fresh install to the wizard; the flag is set only in
        // onWizardFinished.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isConfigurationCompleted", false)) {
            showConfigurationFragment();
        } else {
            showDefaultFragment();
            initCookieConsent(ConfirmFragment.class);

            startBrightnessServiceIfEnabled();
        }
    }

    public void initCookieConsent(Class<ConfirmFragment> fragmentClass) {
        // When consent is not required and not yet stored, acceptance is recorded automatically;
        // if it is required and missing, showContentFragment then does nothing. Example: no stored
        // flag and no consent needed, so true is written and ConfirmFragment is added.
        if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("pref_cookie_accepted", false)
                && !ConsentUtils.isConsentRequired(getApplicationContext())) {

            // apply writes to disk later but updates the in-memory values at once, so the read in
            // showContentFragment already sees true.
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("pref_cookie_accepted", true).apply();
        }

        showContentFragment(fragmentClass);
    }

    /**
     * Adds ConfirmFragment with no container, so it has no view; the config takes the value from
     * AdConfig.decryptPrimary, 120000 and true, interpreted by ConfirmConfig.
     */
    private void showContentFragment(Class<ConfirmFragment> fragmentClass) {

        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("pref_cookie_accepted", false)) {
            FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();

            if (fragmentClass != null) {
                // Same cipher text as in BaseActivity.popFragment, so both resolve to the same
                // tag.
                String CONFIRM_FRAGMENT_TAG =
                        XApplication.getCipher(getApplicationContext()).decrypt("jVqAs765GSYlukbOwYQKJd+DDEcUqdC2PMArgk3aLocwvGQv6U/lPv1DLGadZGx6wZD/5IiUXBVhk7sDnfoV5e2sSC+NF9I81P7GwQHGD0s=", XApplication.getCipher(getApplicationContext()).getDefaultKey());

                if (this.getSupportFragmentManager().findFragmentByTag(CONFIRM_FRAGMENT_TAG) == null) {
                    ConfirmFragment confirm = ConfirmFragment.newInstance(
                            new ConfirmConfig(AdConfig.decryptPrimary(getApplicationContext()), 120000, true));

                    t.add(confirm, CONFIRM_FRAGMENT_TAG);
                }
            }

            // commitNow applies the add synchronously, so the tag lookup on a later call sees it;
            // it also runs when nothing was added.
            t.commitNow();
        }
    }

    private void removeFragments() {
        // Clears the default screen and its settings child before the permission or wizard screen
        // is added; these commits run asynchronously.
        SettingsFragment settingsFragment = (SettingsFragment) this.getSupportFragmentManager().findFragmentByTag("settingsFragment");
        if (settingsFragment != null) {
            this.getSupportFragmentManager().beginTransaction().remove(settingsFragment).commit();
        }

        DefaultFragment defaultFragment = (DefaultFragment) this.getSupportFragmentManager().findFragmentByTag(DEFAULT_FRAGMENT_TAG);
        if (defaultFragment != null) {
            this.getSupportFragmentManager().beginTransaction().remove(defaultFragment).commit();
        }
    }

    private void showPermissionFragment() {
        removeFragments();

        CriticalPermissionFragment fragment = (CriticalPermissionFragment) this.getSupportFragmentManager().findFragmentByTag(CRITICALPERMISSION_FRAGMENT_TAG);

        // Called on each resume while permissions are missing; the tag check reuses a permission
        // screen already present.
        if (fragment == null) {
            fragment = CriticalPermissionFragment.newInstance();
            this.getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .add(android.R.id.content, fragment, CRITICALPERMISSION_FRAGMENT_TAG)
                    .commit();
        }
    }

    private void showConfigurationFragment() {
        removeFragments();

        ConfigurationWizardFragment fragment = (ConfigurationWizardFragment) this.getSupportFragmentManager().findFragmentByTag(CONFIGURATION_FRAGMENT_TAG);
        if (fragment == null) {
            fragment = ConfigurationWizardFragment.newInstance();
            this.getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .add(android.R.id.content, fragment, CONFIGURATION_FRAGMENT_TAG)
                    .commit();
        }
    }

    private void showDefaultFragment() {
        DefaultFragment fragment = (DefaultFragment) this.getSupportFragmentManager().findFragmentByTag(DEFAULT_FRAGMENT_TAG);

        if (fragment == null) {
            fragment = new DefaultFragment();
            this.getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .add(android.R.id.content, fragment, DEFAULT_FRAGMENT_TAG)
                    .commit();
        }
    }

    private void stopBrightnessService() {
        stopService(serviceIntent);
    }

    /**
     * Starts the service only when brightness control (pref_keyEnabled) is on. Called after setup is complete and
     * when brightness permission is granted.
     */
    private void startBrightnessServiceIfEnabled() {
        if (BrightnessSettings.getInstance(MainActivity.this).isKeyEnabled()) {
            startService(serviceIntent);
        }
    }

    /**
     * A grant starts the service only if the enable preference is on; a revoke stops it
     * unconditionally.
     */
    public void onBrightnessPermissionGranted() {
        startBrightnessServiceIfEnabled();
    }

    public void onBrightnessPermissionRevoked() {
        stopBrightnessService();
    }
}
