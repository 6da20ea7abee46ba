package com.mivorio.dev665279.app975260;

import android.app.Activity;

/**
 * The app's name for share texts.
 */
public class AppInfo {
    /** The resource id of the app's name (the screens keep it in a field they call appColor or accentColor). */
    public static int getAccentColor(Activity activity) {
        return activity.getApplicationInfo().labelRes;
    }

    public static String getAppName(Activity activity, int nameId) {
        return activity.getString(nameId);
    }
}
