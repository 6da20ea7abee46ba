/*
 * Robolectric tests of the home screen list and the Radio257940 station screen opened from it.
 * chooseOnTheHomeScreen builds MainActivity, clicks the row whose text equals a string resource
 * and returns the intent that click started. openRadio257940 starts RadioServer, registers binders
 * for the two bound services, builds the station from the home screen's intent, then drains the
 * started-service queue: it runs each PlaylistManager intent by hand and idles the main looper
 * after each one so local broadcasts reach the screen. tearDown reads the station field and the
 * serverStarted flag that openRadio257940 sets, so it closes only what a test opened.
 */
package com.mivorio.dev665279.app975260;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import stubs.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Robolectric's application; its shadow records the activities and services started and
     * answers bindService calls.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only after RadioServer.start succeeds, so tearDown stops the server only in tests that
     * started it.
     */
    private boolean serverStarted;
    /** The station opened, stopped at the end: its receivers are registered with the one LocalBroadcastManager. */
    private ActivityController<Radio257940> station;

    @After
    public void tearDown() {
        // Null in tests that never open the station; otherwise the rest of its lifecycle runs in
        // order so its teardown callbacks finish before the next test.
        if (station != null) {
            station.pause().stop().destroy();
        }
        if (serverStarted) {
            RadioServer.stop();
        }
    }

    /** Starts the app's home screen and chooses the item with the title; returns what it started. */
    private Intent chooseOnTheHomeScreen(int titleId) {
        // setup() takes the activity through create, start and resume, so the list is filled
        // before it is read.
        ListView list = (ListView) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.list);
        // The 76 station screens of the manifest, then the email action.
        assertEquals(77, list.getCount());
        for (int i = 0; i < list.getCount(); i++) {
            // The title string is compared with the row item itself, so a row only matches if its
            // item equals that String.
            if (app.getString(titleId).equals(list.getItemAtPosition(i))) {
                // No view is passed; the click listener gets position i and id i.
                list.performItemClick(null, i, i);
                // Takes the intent off the shadow's started-activity queue; it is null if the
                // click started nothing.
                return shadowOf(app).getNextStartedActivity();
            }
        }
        throw new AssertionError(app.getString(titleId) + " is not listed");
    }

    /**
     * Opens Radio257940 from the home screen, with AudioService to bind, and runs the requests it
     * sends its PlaylistManager (which expands the list through the radio server stand-in).
     */
    private Radio257940 openRadio257940() throws Exception {
        // Port 8765 is the host port in every track and stream URL the tests expect.
        RadioServer.start(8765);
        serverStarted = true;
        Intent bind = new Intent(app, AudioService.class);
        // This default answers any bindService call without an intent-specific registration with
        // AudioService's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class, bind).create().get().onBind(bind));
        // The screen binds AudioCacheService with this intent; its other binds get AudioService.
        Intent cacheBind = new Intent(app, AudioCacheService.class);
        // An intent-specific registration, used instead of the default when the bind intent
        // matches cacheBind.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind, new ComponentName(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class, cacheBind).create().get().onBind(cacheBind));
        // Built from the home screen's intent, so the station receives whatever extras the click
        // put in it.
        station = Robolectric.buildActivity(Radio257940.class,
                chooseOnTheHomeScreen(R.string.Radio257940_activity_title)).setup();
        // The queue is read again on each turn, so services started while an earlier intent is
        // handled are also drained; the loop ends when it is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(Radio257940_PlaylistManager.class.getName())) {
                // handleIntent runs onHandleIntent on the test thread; other started services are
                // only taken off the queue.
                Robolectric.buildIntentService(Radio257940_PlaylistManager.class, intent).create().handleIntent();
            }
            // Delivers the broadcasts posted by that work before the next queued service is read.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return station.get();
    }

    private static View row(RecyclerView recycler, int position) {
        // Returns null, and this line throws, unless the RecyclerView has been laid out and the
        // position has a view holder.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void homeScreenOpensTheStationChosen() {
        // The README's start command runs this test: it prints what the home screen shows.
        ListView list = (ListView) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("home screen: " + list.getItemAtPosition(i));
        }
        Intent intent = chooseOnTheHomeScreen(R.string.Radio257940_activity_title);
        assertEquals(Radio257940.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void homeScreenRunsTheEmailAction() {
        Intent intent = chooseOnTheHomeScreen(R.string.Email30609_title);
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals(app.getString(R.string.Email30609_subject), intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(app.getString(R.string.Email30609_text), intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void stationScreenShowsItsTitleItsRowsAndItsMenu() throws Exception {
        Radio257940 station = openRadio257940();
        assertEquals(app.getString(R.string.Radio257940_activity_title), ((Toolbar) station.findViewById(R.id.toolbar)).getTitle());

        RecyclerView recycler = (RecyclerView) station.findViewById(R.id.recycler);
        // Measuring at exactly 480x800 and laying out binds the visible rows; without it row()
        // finds no view holders.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        String[] titles = {"Live", "Track of the day", "Station 257940"};
        assertEquals(titles.length, recycler.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(recycler, i), R.id.row_title));
        }
        assertEquals("Live stream of station 257940", text(row(recycler, 0), R.id.row_description));
        assertTrue(row(recycler, 0).isActivated());
        assertFalse(row(recycler, 1).isActivated());

        // The screen inflates its menu itself and the base adds nothing; refresh stays, as the list expands.
        Menu menu = new RoboMenu(station);
        assertTrue(station.onCreateOptionsMenu(menu));
        // Nine items, all from the station's own menu resource.
        assertEquals(9, menu.size());
    }

    @Test
    public void upFromTheStationGoesBackToTheHomeScreen() throws Exception {
        Radio257940 station = openRadio257940();
        // Sends the home item through the options-panel path, which is how the toolbar's up button
        // reaches the activity.
        assertTrue(station.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home)));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // Up both starts MainActivity and finishes the station.
        assertTrue(station.isFinishing());
    }
}
