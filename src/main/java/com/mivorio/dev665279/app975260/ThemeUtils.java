/*
 * Every lookup goes through a context's theme. The colour getters return a default when the
 * attribute gives no colour.
 */
package com.mivorio.dev665279.app975260;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme lookups for the toolbar colours: a screen resolves its toolbar theme attribute, wraps
 * itself in that theme and reads the colours from it.
 */
public class ThemeUtils {
    /** The resource id a theme attribute points at, or 0. */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows attribute references to the final value. resourceId is 0 when
        // that value is a literal rather than a resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context wrapped in the given theme. */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The text colour of a (themed) context. */
    public static int getTextColor(Context context) {
        // The fallback is white with alpha 0xdf, 223 of 255 or about 87 percent opaque, used when
        // the theme gives no primary text colour.
        return getColor(context, android.R.attr.textColorPrimary, 0xdfffffff);
    }

    /** The accent colour of a (themed) context, or the given default. */
    public static int getAccentColor(Context context, int defaultColor) {
        return getColor(context, R.attr.colorAccent, defaultColor);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        // Reads one attribute from the context's theme. The array is recycled right after the
        // colour is read.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // A colour state list gives its default colour, and an unset attribute gives defaultColor.
        int color = a.getColor(0, defaultColor);
        a.recycle();
        return color;
    }
}
