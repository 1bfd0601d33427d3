/*
 * A dialog that waits until the app may draw overlays and write system settings. The settings
 * button runs requestPermissions. For each permission, it sets the flag at once when already
 * granted or below API 23. Otherwise it opens the matching system settings screen with request
 * code 5000 or 5001. onActivityResult re-checks each permission on return and sets its flag.
 * onResume calls onPermissionsGranted when both flags are true and otherwise sends a screen view.
 * The exit button and back both call onExitRequested.
 */
package com.selrito.auto_brightness.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.selrito.auto_brightness.XApplication;
import com.selrito.auto_brightness_lite.R;
import com.selrito.common.ui.BackHandler;

/**
 * Fragment displaying information that some permissions are missing and a button to apply changes.
 */
public class CriticalPermissionFragment extends DialogFragment implements BackHandler {

    /**
     * Both flags start false and are set only by requestPermissions or result handling; they are
     * kept when the fragment is recreated. Until the settings button runs, onResume() never
     * reports the grant, even if already granted.
     */
    private boolean overlayGranted;
    /**
     * Follows the same rules as overlayGranted, for the write-settings permission.
     */
    private boolean writeSettingsGranted;

    /**
     * Set in onAttach and cleared in onDetach. The click handlers and onResume call it without a
     * null check.
     */
    private CriticalPermissionListener listener;

    public static CriticalPermissionFragment newInstance() {

        CriticalPermissionFragment fragment = new CriticalPermissionFragment();
        fragment.setArguments(new Bundle());

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof CriticalPermissionListener) {
            listener = (CriticalPermissionListener) context;

        } else {
            final FragmentActivity activity = getActivity();
            if (activity instanceof CriticalPermissionListener) {
                listener = (CriticalPermissionListener) activity;
            } else {
                throw new ClassCastException(context.toString() + " or "
                        + getActivity().toString() + " must implement"
                        + CriticalPermissionListener.class.toString());
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(false);
        if (savedInstanceState != null) {
            // The keys must match those in onSaveInstanceState. A missing key reads as false.
            overlayGranted = savedInstanceState.getBoolean("CriticalPermissionFragment.overlayGranted");
            writeSettingsGranted = savedInstanceState.getBoolean("CriticalPermissionFragment.writeSettingsGranted");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("CriticalPermissionFragment.overlayGranted", overlayGranted);
        outState.putBoolean("CriticalPermissionFragment.writeSettingsGranted", writeSettingsGranted);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_critical_permission, container, false /* attachToRoot */);
        v.findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onExitRequested();
            }
        });
        v.findViewById(R.id.btn_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPermissions();
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // onActivityResult is delivered before onResume when returning from a settings screen, so
        // grants recorded there are seen here.
        if (this.overlayGranted && this.writeSettingsGranted) {

            // Called on every resume while both flags are true, not just once.
            listener.onPermissionsGranted();

        } else {

            // Send a screen view.

            Tracker tracker = XApplication.getTracker(getContext());

            tracker.setScreenName("CriticalPermissionDialog");

            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public boolean consumeBack() {
        // Pops the back stack first, then reports exit, and returns true so the press counts as
        // handled.
        getFragmentManager().popBackStack();
        listener.onExitRequested();
        return true;
    }

    /**
     * Request the 'write settings' and 'draw overlay' permissions.
     */
    private void requestPermissions() {
        // Below API 23 these permissions need no runtime grant, so the flag is set to true
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(getContext())) {
                overlayGranted = false;
                // The "package:" URI opens the settings entry for this app.
                Intent allowOverlay = new Intent(Settings
                        .ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getContext().getPackageName()));
                // Request codes 5000 and 5001 must match the cases in onActivityResult.
                startActivityForResult(allowOverlay, 5000);

            } else {
                overlayGranted = true;
            }
        } else {
            overlayGranted = true;
        }
        // Example: on API 23 or later, with overlay already allowed but writing not allowed,
        // overlayGranted becomes true and only the 5001 screen opens. If neither is allowed, both
        // screens are started one after the other.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(getContext())) {
                writeSettingsGranted = false;
                Intent allowWrite = new Intent(Settings
                        .ACTION_MANAGE_WRITE_SETTINGS,
                        Uri.parse("package:" + getContext().getPackageName()));
                startActivityForResult(allowWrite, 5001);

            } else {
                writeSettingsGranted = true;
            }
        } else {
            writeSettingsGranted = true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code skips both cases and only reaches super.
        switch (requestCode) {
            case 5000:
                // Returning from permissions settings
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    // This should never happen
                    throw new RuntimeException("Build.VERSION.SDK_INT < Build.VERSION_CODES.M during permissions check");
                }
                // The resultCode is ignored, and the permission itself is queried again. If it is
                // still denied, the flag keeps the false set in requestPermissions.
                if (Settings.canDrawOverlays(getContext())) {
                    this.overlayGranted = true;
                }
                break;
            case 5001:
                // Returning from permissions settings
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    // This should never happen
                    throw new RuntimeException("Build.VERSION.SDK_INT < Build.VERSION_CODES.M during permissions check");
                }
                if (Settings.System.canWrite(getContext())) {
                    this.writeSettingsGranted = true;
                }
                break;

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The listener for events concerning {@link CriticalPermissionFragment}.
     */
    public interface CriticalPermissionListener {

        /**
         * Called when the user granted all permissions.
         */
        void onPermissionsGranted();

        /**
         * Called when the user asked to leave.
         */
        void onExitRequested();
    }
}
