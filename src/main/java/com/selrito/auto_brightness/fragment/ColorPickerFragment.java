package com.selrito.auto_brightness.fragment;

import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.selrito.auto_brightness.adapter.ColorAdapter;
import com.selrito.auto_brightness.util.ColorPalette;
import com.selrito.auto_brightness_lite.R;

/**
 * Dialog that shows the palette as a grid and stores the tapped color on its
 * ColorPickerDialogPreference.
 */
public class ColorPickerFragment extends PreferenceDialogFragmentCompat {

    ColorPalette.PaletteColor selectedColor;

    public static ColorPickerFragment newInstance(Preference preference) {
        ColorPickerFragment fragment = new ColorPickerFragment();
        Bundle args = new Bundle(1);
        args.putString("key", preference.getKey());
        fragment.setArguments(args);
        return fragment;

    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        if (savedState == null) { // we want to use the previously set value
            // The cast throws if getPreference() is not a ColorPickerDialogPreference.
            final ColorPickerDialogPreference preference = (ColorPickerDialogPreference) getPreference();
            selectedColor = preference.getSelectedColor();
        }else {
            // The key must match the one written in onSaveInstanceState. A missing entry yields null, which
            // fromHex maps to BLACK.
            String hexColor = savedState.getString("ColorPickerDialogPreference.colorString");
            selectedColor = ColorPalette.PaletteColor.fromHex(hexColor);
        }
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // nothing
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        GridView gridView = view.findViewById(R.id.gv_color);
        ColorAdapter adapter = new ColorAdapter(getContext());
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // persist changes
                selectedColor = ColorPalette.PaletteColor.values()[position];
                ColorPickerDialogPreference preference = ((ColorPickerDialogPreference) getPreference());
                // The preference takes the color, writes and repaints only when
                // callChangeListener returns true.
                if (preference.callChangeListener(selectedColor.getHexValue())) {
                    preference.setSelectedColor(selectedColor);
                    preference.updateColorView();
                }
                // dismiss dialog
                ColorPickerFragment.this.dismiss();
            }
        });

        // Single choice keeps exactly one cell checked. The initial check uses the same ordinal
        // mapping as the click handler.
        gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        gridView.setSelection(selectedColor.ordinal());
        gridView.setItemChecked(selectedColor.ordinal(), true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key is shared with the restore path in onCreate.
        outState.putString("ColorPickerDialogPreference.colorString", selectedColor.getHexValue());
    }
}
