/*
 * Stores one palette color as a hex string, shows it as a swatch in the preference row, and uses a
 * color-list layout as its dialog content. selectedColor is the shared state. It is set from the
 * persisted or default string in onSetInitialValue, from SavedState on restore, or through
 * setSelectedColor. onBindViewHolder and updateColorView paint colorView from it. Only
 * updateColorView writes the value to storage. When the preference is not persistent, the hex
 * travels through SavedState across re-creation.
 */
package com.selrito.auto_brightness.fragment;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.selrito.auto_brightness.util.ColorPalette;
import com.selrito.auto_brightness_lite.R;

public class ColorPickerDialogPreference extends DialogPreference {

    /**
     * Null until onSetInitialValue or onRestoreInstanceState runs. onBindViewHolder dereferences
     * it, so one of those must come first.
     */
    private ColorPalette.PaletteColor selectedColor;
    /**
     * The swatch of the most recently bound row, or null if that row has no R.id.color_view.
     */
    private ImageView colorView;

    public ColorPickerDialogPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // The dialog shows this layout, and the null drawable clears any icon that the style would
        // supply.
        setDialogLayoutResource(R.layout.color_list_preference);
        setDialogIcon((Drawable) null);
    }

    public ColorPickerDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ColorPickerDialogPreference(Context context, AttributeSet attrs) {
        // Falls back to the dialogPreferenceStyle theme attribute as the default style.
        this(context, attrs, R.attr.dialogPreferenceStyle);
    }

    public ColorPickerDialogPreference(Context context) {
        this(context, null);
    }

    /**
     * Return the string for the selected color.
     */
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is read as a raw string, for example "#e42419", and is resolved to a
        // color later by fromHex.
        return a.getString(index);
    }


    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When restoring, "#000000" is passed to getPersistedString. Otherwise the default is cast to String. A
        // null or unknown hex becomes BLACK through fromHex.
        String color = restorePersistedValue ? getPersistedString("#000000") : (String) defaultValue;

        // Example: a default of "#e42419" resolves to RED. Any string outside the palette gives
        // BLACK.
        selectedColor = ColorPalette.PaletteColor.fromHex(color);
        // Only the default path calls updateColorView, which also writes the default to storage. A
        // restored value is already stored, so it is not written again.
        if (!restorePersistedValue) updateColorView();
    }


    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        colorView = (ImageView) holder.findViewById(R.id.color_view);
        if(colorView != null){
            // Parses the palette hex, for example "#626262", into a color int for a flat drawable.
            colorView.setImageDrawable(new ColorDrawable(Color.parseColor(selectedColor.getHexValue())));
        }
    }

    /**
     * Hands the hex to persistString and repaints the swatch. colorView stays null until the first bind, so
     * the repaint is skipped before that.
     */
    public void updateColorView(){
        persistString(selectedColor.getHexValue());
        if(colorView != null){
            colorView.setImageDrawable(new ColorDrawable(Color.parseColor(selectedColor.getHexValue())));
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        if(isPersistent()){ // no need to save instance state since preference is persistent
            return superState;
        }

        // save instance state
        final SavedState myState = new SavedState(superState);
        // Example: BORDEAUX is saved as "#9e0e17" and mapped back by fromHex in
        // onRestoreInstanceState.
        myState.colorString = selectedColor.getHexValue();
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The class must match exactly, so a state produced by any other class, even a subclass,
        // goes straight to super.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        // restore instance state
        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        selectedColor = ColorPalette.PaletteColor.fromHex(myState.colorString);
    }

    /**
     * writeToParcel writes the parent state and then colorString. The Parcel constructor reads
     * them back in the same order, so both must change together.
     */
    private static class SavedState extends Preference.BaseSavedState {
        String colorString;

        public SavedState(Parcelable source) {
            super(source);
        }

        public SavedState(Parcel source) {
            super(source);
            colorString = source.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(colorString);
        }

        /**
         * Parcelable needs this static CREATOR to rebuild SavedState from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }



    /**
     * Returns the field itself, which is null if no initial value or restore has run yet.
     */
    public ColorPalette.PaletteColor getSelectedColor() {
        return selectedColor;
    }

    /**
     * This does not write or repaint anything. ColorPickerFragment follows it with updateColorView
     * when callChangeListener returns true.
     */
    public void setSelectedColor(ColorPalette.PaletteColor selectedColor) {
        this.selectedColor = selectedColor;
    }
}
