/*
 * Inline seek bar preference that maps an integer value in minProgress..maxProgress onto bar
 * positions 0..max-min, persisting each committed change. Binding wires up the bar, a tinted icon,
 * the title and a value label, with the preference itself as the bar's listener. During a drag
 * only the label changes until the touch ends. The new value is then offered to callChangeListener
 * and, if accepted, applied through setProgress, which persists and notifies. Range changes move
 * the bound bar and read the value back from it, and instance state always saves the range and the
 * value.
 */
package com.selrito.auto_brightness.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selrito.common.util.DrawableTinter;
import com.selrito.auto_brightness.Styleables;
import com.selrito.auto_brightness_lite.R;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    private Drawable icon;
    private int minProgress;
    private int maxProgress;
    private int progress;
    private CharSequence progressTextSuffix;
    private SeekBar seekBar;
    private TextView progressText;
    /**
     * True between the start and the end of a touch drag. While set, onProgressChanged only
     * updates the label.
     */
    private boolean tracking;

    public SeekBarPreference(Context context) {
        this(context, null);
    }

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Uses the same attributes as SeekBarDialogPreference, plus index 3 for the icon. seekBar
        // is still null here, so the range setters take their unbound branch and clamp through
        // setProgress.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, Styleables.PreferenceStyleables.SeekBarDialogPreference, 0, 0);

        try {
            setMinProgress(a.getInteger(1, 0));
            setMaxProgress(a.getInteger(0, 100));
            setProgressTextSuffix(a.getString(2));

            icon = a.getDrawable(3);
        } finally {
            a.recycle();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When restoring, the current progress is passed to getPersistedInt. Otherwise defaultValue must be a
        // non-null Integer, or unboxing throws.
        setProgress(restorePersistedValue ? getPersistedInt(progress) : (Integer) defaultValue);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Returns a boxed Integer, 0 when absent, to match the cast in onSetInitialValue.
        return a.getInt(index, 0);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // The view with id text_progress receives the title, and the view with id progress
        // receives the value text.
        final TextView title = (TextView) holder.findViewById(R.id.text_progress);
        progressText = (TextView) holder.findViewById(R.id.progress);

        Drawable tinted = DrawableTinter.tintDrawable(getContext(), icon, R.color.light_icon_color_state);
        ImageView iv_icon = (ImageView) holder.findViewById(R.id.iv_icon);
        iv_icon.setImageDrawable(tinted);

        // The bar reports to this preference, so onProgressChanged uses the progressText found in
        // this bind. The max is set before the position to avoid clipping: with min 10, max 60 and
        // value 25, the bar gets max 50 and position 15.
        seekBar = (SeekBar) holder.findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setMax(maxProgress - minProgress);
        seekBar.setProgress(progress - minProgress);
        // The bar follows the preference's enabled state on each bind.
        seekBar.setEnabled(isEnabled());

        title.setText(getTitle());

        progressText.setText(progressTextSuffix == null ? String.valueOf(progress) : String.valueOf(progress).concat(progressTextSuffix.toString()));
    }

    public int getMinProgress() {
        return minProgress;
    }

    public void setMinProgress(int minProgress) {
        this.minProgress = minProgress;
        // Once bound, the bar is moved to the value's position in the new range, where it clamps
        // itself, and updateFromSeekBar turns that position back into the value.
        if (seekBar != null) {
            // Example: range 10..60, value 25, new min 30. The bar max becomes 30, position -5
            // clamps to 0, and the read-back gives 30, which is offered to callChangeListener.
            seekBar.setMax(maxProgress - this.minProgress);
            seekBar.setProgress(progress - this.minProgress);
            updateFromSeekBar(seekBar);
        } else {
            setProgress(Math.max(progress, this.minProgress));
        }
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
        if (seekBar != null) {
            // Only the max changes; the bar clips a position beyond it. With min 10 and value 25,
            // a new max of 20 gives bar max 10, position 15 clipped to 10, read back as 20.
            seekBar.setMax(this.maxProgress - minProgress);
            updateFromSeekBar(seekBar);
        } else {
            // Unbound, the value is only clamped down; setProgress persists and notifies only if
            // it changed.
            setProgress(Math.min(progress, this.maxProgress));
        }
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        // persistInt and notifyChanged run only when the clamped value actually changes.
        final int newProgress = Math.max(Math.min(progress, maxProgress), minProgress);
        if (newProgress != this.progress) {
            this.progress = newProgress;
            persistInt(newProgress);
            notifyChanged();
        }
    }

    public void setProgressTextSuffix(CharSequence progressTextSuffix) {
        this.progressTextSuffix = progressTextSuffix;
    }

    private void updateFromSeekBar(SeekBar seekBar) {
        // Reads the bound seek bar, not the one passed in
        int newProgress = this.seekBar.getProgress() + minProgress;
        if (newProgress != progress) {
            // The new value is applied only when callChangeListener returns true. Otherwise progress stays as
            // it was while the bar keeps its position.
            if (callChangeListener(Integer.valueOf(newProgress))){
                setProgress(newProgress);
            }
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // The range and the value are saved whether or not the preference is persistent.
        SavedState savedState = new SavedState(superState);
        savedState.minProgress = getMinProgress();
        savedState.maxProgress = getMaxProgress();
        savedState.progress = getProgress();
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state != null && state.getClass().equals(SavedState.class)) {
            SavedState savedState = (SavedState) state;
            // The order is min, then max, then value. Each setter clamps against the range set so
            // far, and the value comes last so its clamp uses the restored range. When the bar is
            // bound, the range setters also move it and may offer values to callChangeListener.
            setMinProgress(savedState.minProgress);
            setMaxProgress(savedState.maxProgress);
            setProgress(savedState.progress);
            super.onRestoreInstanceState(savedState.getSuperState());
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Marks a drag in progress so that onProgressChanged stops committing each step.
        tracking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        tracking = false;
        // The value is committed once, at the end of the drag, and only if the final position maps
        // to a different value.
        if (seekBar.getProgress() + minProgress != progress) {
            updateFromSeekBar(seekBar);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The label always shows min plus position. During a drag, or after callChangeListener
        // rejects a change, it can differ from the committed value.
        progressText.setText(progressTextSuffix == null ? String.valueOf(minProgress + progress) : String.valueOf(minProgress + progress).concat(progressTextSuffix.toString()));
        // User changes made outside a drag commit at once. Changes made by code, such as the bar
        // moves in the range setters, only update the label here.
        if (fromUser && !tracking) {
            updateFromSeekBar(seekBar);
        }
    }

    /**
     * Saves the range with the value. The Parcel constructor reads min, max and progress in the
     * order writeToParcel writes them.
     */
    private static class SavedState extends BaseSavedState {
        int minProgress;
        int maxProgress;
        int progress;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel source) {
            super(source);
            minProgress = source.readInt();
            maxProgress = source.readInt();
            progress = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(minProgress);
            dest.writeInt(maxProgress);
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
