/*
 * Gathers the attribute arrays that preference views pass to obtainStyledAttributes, each ordered
 * so its position matches the index its reader looks up.
 */
package com.selrito.auto_brightness;

import com.selrito.auto_brightness_lite.R;

/**
 * Attribute sets read with obtainStyledAttributes, in the index order their readers use.
 */
public class Styleables {

    public static class PreferenceStyleables {
        /**
         * 0 the maximum, 1 the minimum, 2 the progress-text suffix, 3 the icon (SeekBarPreference
         * only).
         */
        public static final int[] SeekBarDialogPreference = {R.attr.max, R.attr.min, R.attr.suffix, R.attr.icon};
    }
}
