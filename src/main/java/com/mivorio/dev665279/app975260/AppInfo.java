/*
 * Looks up the app's label: getAppNameId reads the label's resource id from the application info,
 * and getAppName turns a resource id into text, so callers fetch the id first and pass it back.
 */
package com.mivorio.dev665279.app975260;

import android.app.Activity;

/**
 * The app's name for share texts.
 */
public class AppInfo {
    /** The resource id of the app's name. */
    public static int getAppNameId(Activity activity) {
        return activity.getApplicationInfo().labelRes;
    }

    public static String getAppName(Activity activity, int nameId) {
        return activity.getString(nameId);
    }
}
