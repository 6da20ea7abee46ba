package com.mivorio.dev665279.app975260;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the station screens. SKELETON: the start part completes it.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    public static class ActivityHelper {
        public boolean isReachable(Activity activity, String theme) { throw new UnsupportedOperationException("skeleton"); }
    }

    protected abstract void setContentView();

    protected boolean isToolbarEnabled() { return false; }

    protected String getActivityTitleForAnalytics() { return null; }

    protected String getActivityTypeForAnalytics() { return null; }

    protected boolean isDetailActivity() { return false; }

    protected boolean getHandleCustomWindowColor() { return false; }

    public String[] getParentClassNamesArray() { return new String[0]; }

    protected void onToolbarSwatchReady(int defaultColor, int textColor) { }

    protected boolean isParentReachable() { return false; }

    public void onDelayedAdLoad() { }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showShare) { throw new UnsupportedOperationException("skeleton"); }

    protected void setToolbarTitle(int resId) { throw new UnsupportedOperationException("skeleton"); }
}
