/*
 * Feeds an AdapterView one color swatch for each ColorPalette.PaletteColor value, in enum
 * declaration order. The constructor reads the palette array, and getCount, getItem and getItemId
 * all index into it, with the position itself used as the id. getView builds the row's swatch only
 * when no recycled view is passed, then on every call fills it with that entry's hex color.
 */
package com.selrito.auto_brightness.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.selrito.common.utils.DisplayUtils;
import com.selrito.auto_brightness.util.ColorPalette;
import com.selrito.auto_brightness_lite.R;

public class ColorAdapter extends BaseAdapter {
    private static ColorPalette.PaletteColor[] colors;
    private final Context context;

    public ColorAdapter(Context context) {
        this.context = context;
        colors = ColorPalette.PaletteColor.values();
    }

    @Override
    public int getCount() {
        return colors.length;
    }

    @Override
    public Object getItem(int position) {
        return colors[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView colorView;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.color_item, parent, false);
            FrameLayout container = convertView.findViewById(R.id.container);
            // A new row gets an ImageView created in code and given the id color_view_item, so
            // that a recycled row can find it again in the else branch.
            colorView = new ImageView(this.context);
            colorView.setId(R.id.color_view_item);
            // The swatch is full width and 80dp tall, converted to pixels for the current screen
            // density.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) DisplayUtils.dpToPx(context, 80.f));
            lp.gravity = Gravity.CENTER;
            colorView.setLayoutParams(lp);
            int padding = (int) DisplayUtils.dpToPx(context, 8.f);
            container.setPadding(padding, padding, padding, padding);
            container.addView(colorView);
        } else {
            FrameLayout container = convertView.findViewById(R.id.container);
            // Recycled rows already hold the ImageView added above, so it is looked up rather than
            // created, which keeps one swatch per row.
            colorView = container.findViewById(R.id.color_view_item);
        }
        // Color.parseColor throws IllegalArgumentException on a hex string it cannot parse, so
        // each PaletteColor must supply a valid color string.
        colorView.setImageDrawable(new ColorDrawable(Color.parseColor(colors[position].getHexValue())));
        return convertView;
    }
}
