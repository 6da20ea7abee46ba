/*
 * A template base for screens: subclasses supply their layout through the abstract
 * setContentView() and change behaviour by overriding the boolean and array hooks. The hook
 * defaults give no toolbar, no parents and no Up arrow. The base keeps the toolbar found during
 * onCreate for onPostCreate. It implements Up as a fresh start of the parent screen rather than a
 * step back.
 */
package com.mivorio.dev665279.app975260;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the screen's content through the setContentView() hook
 * and, when the screen wants one, makes the layout's R.id.toolbar its action bar, with Up to the
 * first of getParentClassNamesArray() when isParentReachable(). Once the screen's own onCreate has
 * run, onToolbarSwatchReady gets the toolbar's colours, and onDelayedAdLoad is posted.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /**
     * Answers whether Up can reach a parent screen of an activity: a screen of this app can go Up
     * when it names a parent class. The theme name the screens pass is not needed for that.
     */
    public static class ActivityHelper {
        public boolean isReachable(Activity activity, String theme) {
            // Only the parent array decides: the screen's isParentReachable() is not consulted,
            // and an activity that is not a MivorioActivity is never reachable.
            return activity instanceof MivorioActivity && ((MivorioActivity) activity).getParentClassNamesArray().length > 0;
        }
    }

    /**
     * Stays null when the toolbar is off; onPostCreate then reports -1 for both colours.
     */
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, because the toolbar is part of the layout set here.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A screen that enables the toolbar needs R.id.toolbar in its layout, because
            // getSupportActionBar() is dereferenced on the next line.
            setSupportActionBar(toolbar);
            // The arrow shows only when the screen says its parent is reachable;
            // onSupportNavigateUp then requires at least one parent class name.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar's background and its theme's text colour; -1 where there is none.
        int defaultColor = -1;
        int textColor = -1;
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            // Only a plain colour background yields a colour; a gradient or image background
            // leaves defaultColor at -1.
            if (background instanceof ColorDrawable) {
                defaultColor = ((ColorDrawable) background).getColor();
            }
            textColor = ThemeUtils.getTextColor(toolbar.getContext());
        }
        onToolbarSwatchReady(defaultColor, textColor);
        // Posting to the decor view defers the ad load to a later main-thread message, after
        // onPostCreate and the rest of start-up have returned.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /** Goes Up to the first parent screen, which comes back to the top of the task. */
    @Override
    public boolean onSupportNavigateUp() {
        // Reads element [0], so Up requires a screen that names at least one parent class.
        Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
        // CLEAR_TOP finishes the screens above an existing instance of the parent and brings that
        // instance forward; finish() also closes this screen when the parent was not below it.
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
        return true;
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /**
     * Off by default; when it is off, onCreate never looks up a toolbar.
     */
    protected boolean isToolbarEnabled() { return false; }

    /** Analytics label of the screen; no analytics service is rebuilt, so nothing is sent. */
    protected String getActivityTitleForAnalytics() { return null; }

    /** Analytics type of the screen; nothing is sent. */
    protected String getActivityTypeForAnalytics() { return null; }

    protected boolean isDetailActivity() { return false; }

    protected boolean getHandleCustomWindowColor() { return false; }

    /** The class names of the screen's parents; Up goes to the first. */
    public String[] getParentClassNamesArray() { return new String[0]; }

    /** The toolbar's background and text colours, -1 for a colour that is not known. */
    protected void onToolbarSwatchReady(int defaultColor, int textColor) { }

    /**
     * The default of false hides the Up arrow even for screens that name parents; ActivityHelper
     * answers from the parent array instead.
     */
    protected boolean isParentReachable() { return false; }

    /** Called once the screen is shown, for the screen to load its ads (AdManager). */
    public void onDelayedAdLoad() { }

    /**
     * Ends a screen's onCreateOptionsMenu(Menu). inflateMenu asks for the common options menu;
     * the screens pass false, as they have inflated it themselves.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateMenu) {
        if (inflateMenu) {
            inflater.inflate(R.menu.radio_list_options_menu, menu);
        }
        // The default super implementation returns true, so the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    /** Titles the toolbar; AppCompat passes the screen's title on to it. */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }
}
