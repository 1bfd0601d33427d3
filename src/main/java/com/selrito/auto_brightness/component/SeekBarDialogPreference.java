/*
 * Integer preference edited through SeekBarDialogFragment, holding a value clamped to
 * minProgress..maxProgress. The range and a text suffix come from XML attributes. The value comes
 * from storage or from the XML default, and it is kept in instance state only when the preference
 * is not persistent. setProgress changes only the field; syncSeekBar writes the value to storage
 * and to an inline seek bar, if the bound layout has one. For that reason the fragment calls
 * syncSeekBar after setProgress on a positive close.
 */
package com.selrito.auto_brightness.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.selrito.auto_brightness.Styleables;
import com.selrito.auto_brightness_lite.R;

public class SeekBarDialogPreference extends DialogPreference {
    private int minProgress;
    private int maxProgress;
    private int progress;
    private CharSequence progressTextSuffix;
    private SeekBar seekBar;

    public SeekBarDialogPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // Index 1 is the minimum (default 0), index 0 the maximum (default 100) and index 2 the
        // suffix. The minimum is set first: with max still 0, setMinProgress(10) raises progress
        // to 10, and setMaxProgress(100) then keeps it.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, Styleables.PreferenceStyleables.SeekBarDialogPreference, 0, 0);

        try {
            setMinProgress(a.getInteger(1, 0));
            setMaxProgress(a.getInteger(0, 100));
            setProgressTextSuffix(a.getString(2));
        } finally {
            // Recycled in finally so the TypedArray is released even if a read throws.
            a.recycle();
        }

        setDialogLayoutResource(R.layout.preference_seek_bar_dialog);
        setPositiveButtonText(R.string.ok);
        setNegativeButtonText(R.string.cancel);
        setDialogIcon((Drawable) null);
    }

    public SeekBarDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public SeekBarDialogPreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.dialogPreferenceStyle);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is read as a string, so onSetInitialValue must parse it.
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // Without a persisted value, the default string must hold an integer; otherwise parseInt
        // throws NumberFormatException, and it also throws on null. The result is clamped, so a
        // default of "150" with max 100 becomes 100. Only the default branch calls syncSeekBar to
        // write the value to storage; a restored value is already stored.
        setProgress(restorePersistedValue ? getPersistedInt(0) : Integer.parseInt((String) defaultValue));
        if (!restorePersistedValue) {
            syncSeekBar();
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Kept so that syncSeekBar can move the bar later. It stays null when the layout has no
        // seek_bar view.
        seekBar = (SeekBar) holder.findViewById(R.id.seek_bar);
        if (seekBar != null) {
            seekBar.setProgress(progress);
        }
    }

    public void syncSeekBar() {
        // Writes the current, already clamped value to storage, then to the bound inline bar if
        // there is one. This is the only place in this class that persists.
        persistInt(progress);
        if (seekBar != null) {
            seekBar.setProgress(progress);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // Progress is saved only when isPersistent() returns false. Otherwise the base state is returned
        // unchanged.
        if (isPersistent()) {
            return superState;
        } else {
            final SavedState savedState = new SavedState(superState);
            savedState.progress = progress;
            return savedState;
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The exact class is checked, not instanceof. A persistent preference hands back the base
        // state, which lands in the else branch. The restored progress goes through setProgress,
        // so it is clamped to the current range and is not written to storage.
        if (state != null && state.getClass().equals(SavedState.class)) {
            SavedState savedState = (SavedState) state;
            super.onRestoreInstanceState(savedState.getSuperState());
            setProgress(savedState.progress);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    public int getMinProgress() {
        return minProgress;
    }

    public void setMinProgress(int minProgress) {
        this.minProgress = minProgress;
        // Raising the minimum pulls the value up to it, and setProgress still clamps against the
        // current max.
        setProgress(Math.max(progress, this.minProgress));
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
        // Lowering the maximum pulls the value down: progress 80 with setMaxProgress(50) becomes
        // 50.
        setProgress(Math.min(progress, this.maxProgress));
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        // The min wins when min exceeds max. With the range 10..60, 75 becomes 60 and 3 becomes
        // 10. Only the field changes; nothing is persisted or redrawn here.
        final int newProgress = Math.max(Math.min(progress, maxProgress), minProgress);
        if (newProgress != this.progress) {
            this.progress = newProgress;
        }
    }

    public CharSequence getProgressTextSuffix() {
        return progressTextSuffix;
    }

    public void setProgressTextSuffix(CharSequence progressTextSuffix) {
        this.progressTextSuffix = progressTextSuffix;
    }

    /**
     * Parcels the base state followed by the progress int. The Parcel constructor must read in the
     * same order that writeToParcel writes.
     */
    private static class SavedState extends BaseSavedState {
        int progress;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel source) {
            super(source);
            progress = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(progress);
        }

        //noinspection UnusedDeclaration
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    // The Parcelable machinery calls this to rebuild the state through the Parcel
                    // constructor.
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
