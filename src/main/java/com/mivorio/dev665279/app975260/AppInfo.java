package com.mivorio.dev665279.app975260;

import android.app.Activity;

/**
 * The app's name for share texts. SKELETON: the start part completes it.
 */
public class AppInfo {
    /** The resource id of the app's name (the screens keep it in a field they call appColor or accentColor). */
    public static int getAccentColor(Activity activity) { throw new UnsupportedOperationException("skeleton"); }

    public static String getAppName(Activity activity, int nameId) { throw new UnsupportedOperationException("skeleton"); }
}
