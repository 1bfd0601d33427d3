package com.selrito.auto_brightness.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewConfiguration;
import android.view.WindowManager;

/**
 * Helper for getting the height of the navigation bar.
 */
public class NavigationBarHelper {

    /**
     * Both lookups share this field. A getIdentifier result of 0 means the resource was not found.
     */
    private int heightResourceId = -1;
    private Resources resources = null;

    public NavigationBarHelper() {
    }

    /**
     * Returns the navigation bar height in pixels.
     *
     * @param context The context.
     * @return The navigation bar height in pixels or 0 if the device does not have a navigation bar.
     */
    public double getNavigationBarHeight(Context context) {
        try {
            Display d = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            DisplayMetrics displayMetrics = new DisplayMetrics();

            // getRealMetrics exists only from API 17. Older devices fall back to the framework
            // flag below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                DisplayMetrics realDisplayMetrics = new DisplayMetrics();
                d.getMetrics(displayMetrics);
                d.getRealMetrics(realDisplayMetrics);

                // a difference between the usable and the real size means a navigation bar is shown
                if (displayMetrics.heightPixels != realDisplayMetrics.heightPixels ||
                        displayMetrics.widthPixels != realDisplayMetrics.widthPixels) {
                    // measureNavigationBarHeight reads the resources field, so it must be set
                    // before every call.
                    resources = context.getResources();
                    return (measureNavigationBarHeight(context));
                } else {
                    return (0);
                }
            } else {
                // Before API 17, an absent config_showNavigationBar resource leaves the id at 0,
                // and the method reports 0.
                resources = context.getResources();
                heightResourceId = resources
                        .getIdentifier("config_showNavigationBar", "bool",
                                "android");

                if (heightResourceId > 0) {
                    boolean hasNavigationBar = resources
                            .getBoolean(heightResourceId);
                    if (hasNavigationBar) {
                        return (measureNavigationBarHeight(context));
                    }

                }
            }
        } catch (Exception ex) {
            // Any failure is swallowed and reported as 0, the same as having no bar.
            ex.printStackTrace();
        }

        return (0);
    }

    /**
     * Returns the framework navigation_bar_height dimension in pixels, even when the difference
     * found above is in width.
     */
    private double measureNavigationBarHeight(Context context) {
        heightResourceId = resources
                .getIdentifier("navigation_bar_height", "dimen", "android");
        // A device with a hardware menu key reports 0, even when the dimension exists.
        if (heightResourceId > 0
                && !ViewConfiguration.get(context).hasPermanentMenuKey()) {
            return (resources.getDimensionPixelSize(heightResourceId));
        } else {
            return (0);
        }
    }
}
