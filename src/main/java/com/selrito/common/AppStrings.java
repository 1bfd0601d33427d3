/*
 * Re-exports the app's string and array resource ids under fixed names, so rating code outside the
 * app package can read them through one class.
 */
package com.selrito.common;

import com.selrito.auto_brightness_lite.R;

/**
 * The app's resource ids that the shared rating code reads.
 */
public class AppStrings {

    public static class RaterStrings {
        public static final int app_rater_title = R.string.app_rater_title;
        public static final int app_name = R.string.app_name;
        public static final int rate_now = R.string.rate_now;
        public static final int never = R.string.never;
        public static final int later = R.string.later;
    }

    public static class RaterArrays {
        public static final int app_rater_message_array = R.array.app_rater_message_array;
    }
}
