package com.selrito.auto_brightness.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Util class handling the required permissions for displaying over other elements.
 */
public class OverlayPermissions {

    /**
     * Checks whether the app has the overlay and write permission.
     */
    public static boolean hasOverlayAndWritePermission(Context context) {
        // Below API 23 both grants come at install, so the check passes. From API 23 both overlay
        // and write-settings must be granted.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context))
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings
                .System.canWrite(context));
    }

}
