/*
 * Converts dp to pixels by multiplying by the display density; for example, 8 dp at density 2
 * gives 16 px.
 */
package com.selrito.common.utils;

import android.content.Context;

public class DisplayUtils {

    /**
     * Converts density-independent pixels to pixels by the display's density.
     */
    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
