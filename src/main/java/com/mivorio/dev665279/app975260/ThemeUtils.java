package com.mivorio.dev665279.app975260;

import android.content.Context;

/**
 * Theme lookups for the toolbar colours. SKELETON: the start part completes it.
 */
public class ThemeUtils {
    /** The resource id a theme attribute points at, or 0. */
    public static int resolveAttribute(Context context, int attr) { throw new UnsupportedOperationException("skeleton"); }

    /** The context wrapped in the given theme. */
    public static Context getThemedContext(Context context, int themeResId) { throw new UnsupportedOperationException("skeleton"); }

    /** The text colour of a (themed) context. */
    public static int getTextColor(Context context) { throw new UnsupportedOperationException("skeleton"); }

    /** The accent colour of a (themed) context, or the given default. */
    public static int getAccentColor(Context context, int defaultColor) { throw new UnsupportedOperationException("skeleton"); }
}
