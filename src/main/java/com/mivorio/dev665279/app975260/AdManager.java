/*
 * Both static calls return at once without touching the activity or the layout, so callers may
 * make them in any order and as often as they like.
 */
package com.mivorio.dev665279.app975260;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service wrapper: the ad service is not rebuilt, so no ad is requested or
 * shown, and the banner layout stays empty.
 */
public class AdManager {
    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    public static void refresh() {
    }
}
