/*
 * Tints drawables and menu icons, walking submenus recursively so every icon below a menu gets the
 * same tint. tintColor may be a theme attribute or a color resource id, and tintDrawable tries the
 * attribute reading first.
 */
package com.selrito.common.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;

public class DrawableTinter {
    public static Drawable tintDrawable(Context context, Drawable drawable,
                                        final int tintColor) {
        // mutate keeps the tint from spreading to other users of the same drawable state.
        drawable = DrawableCompat.wrap(drawable).mutate();
        final TypedValue value = new TypedValue();
        // With resolveRefs false, a referencing attribute leaves its resource id in value.data,
        // which is loaded as a color state list; if tintColor does not resolve as an attribute, it
        // is used directly as a resource id.
        if (context.getTheme().resolveAttribute(tintColor, value, false)) {
            DrawableCompat.setTintList(drawable, ContextCompat.getColorStateList(context, value.data));
        } else {
            DrawableCompat.setTintList(drawable, ContextCompat.getColorStateList(context,
                    tintColor));
        }

        return drawable;
    }

    public static void tintMenu(Context context, Menu menu, final int tintColor) {
        for (int i = 0; i < menu.size(); ++i)
            tintMenuItem(context, menu.getItem(i), tintColor);
    }

    public static void tintMenuItem(Context context, MenuItem item, final int tintColor) {
        if (item.hasSubMenu())
            for (int j = 0; j < item.getSubMenu().size(); ++j)
                tintMenuItem(context, item.getSubMenu().getItem(j), tintColor);

        Drawable drawable = item.getIcon();

        if (drawable != null)
            item.setIcon(tintDrawable(context, drawable, tintColor));
    }
}
