/*
 * Runs one test per station screen that the manifest declares, and each run starts from the home
 * screen list. The radio server stub and the AsyncTask and media player settings are set up before
 * the test and torn down after it. The test binds real AudioService and AudioCacheService objects
 * for the screen. Robolectric only records service starts, so the test must call
 * runStartedServices after every action that starts one; that is when playlist managers,
 * AudioService commands, cache commands and downloads actually run. Every screen opened goes into
 * the shared screens list, and teardown destroys each one in turn.
 */
package com.mivorio.dev665279.app975260;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import stubs.RadioServer;

/** Every station screen the manifest declares opens from the home screen, lists its playlist, shares and caches a track. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationScreensTest {
    /**
     * The "{0}" pattern names each run after its station class, for example Radio257940.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations() throws Exception {
        List<Object[]> stations = new ArrayList<Object[]>();
        // Matches only relative activity names: a dot, "Radio" and exactly six digits. So
        // android:name=".Radio257940" gives group 1 "Radio257940". The manifest path is resolved
        // against the working directory, so the tests must run from the module root.
        Matcher m = Pattern.compile("android:name=\"\\.(Radio\\d{6})\"")
                .matcher(new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), "UTF-8"));
        while (m.find()) {
            // Each parameter array holds one element, the station name, which goes to the
            // constructor.
            stations.add(new Object[] {m.group(1)});
        }
        return stations;
    }

    /**
     * The activity's simple class name, used to build resource names such as
     * Radio257940_activity_title and Radio257940_track_files.
     */
    private final String station;
    /** The screens opened, stopped at the end: their receivers are registered with the one LocalBroadcastManager. */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    public StationScreensTest(String station) {
        this.station = station;
    }

    @Before
    public void startRadioServer() throws Exception {
        // Port 8765 is the one in the stream and track URLs that Radio257940Test plays.
        RadioServer.start(8765);
        // The screens' AsyncTasks (cache check, cache deletion) run when executed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Ten minutes for every stream and track: nothing ends during a test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(600000, 0));
    }

    @After
    public void stopRadioServer() {
        // Each screen is paused, stopped and destroyed in that order, so its receivers are gone
        // before the next parameter run.
        for (ActivityController<? extends Activity> screen : screens) {
            screen.pause().stop().destroy();
        }
        RadioServer.stop();
    }

    @Test
    public void opensFromTheHomeScreenAndListsItsPlaylist() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // If the string does not exist, getIdentifier returns 0, and getString(0) below then
        // throws Resources.NotFoundException.
        int titleId = app.getResources().getIdentifier(station + "_activity_title", "string", app.getPackageName());
        ListView list = (ListView) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.list);
        // The loop has no break, so every row whose text equals the title is clicked;
        // getNextStartedActivity below takes the first activity started.
        for (int i = 0; i < list.getCount(); i++) {
            if (app.getString(titleId).equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
            }
        }
        Intent started = shadowOf(app).getNextStartedActivity();
        // For Radio257940 this expects com.mivorio.dev665279.app975260.Radio257940, the test's own
        // package plus the station name.
        assertEquals(getClass().getPackage().getName() + "." + station, started.getComponent().getClassName());

        Intent bind = new Intent(app, AudioService.class);
        AudioService audio = Robolectric.buildService(AudioService.class, bind).create().get();
        // Binds for the AudioService component get this binder, unless a bind intent is registered
        // on its own, as with cacheBind below.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(bind));
        // The screen binds AudioCacheService with this intent; its other binds get AudioService.
        Intent cacheBind = new Intent(app, AudioCacheService.class);
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class, cacheBind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind, new ComponentName(app, AudioCacheService.class), cache.onBind(cacheBind));
        // Class.forName returns Class<?>, so the cast to an Activity class is unchecked.
        @SuppressWarnings("unchecked")
        ActivityController<? extends Activity> controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(started.getComponent().getClassName()), started).setup();
        screens.add(controller);
        Activity screen = controller.get();
        // An expandable list comes from the station's PlaylistManager, through the radio server.
        runStartedServices(app, audio, cache);

        assertEquals(app.getString(titleId), screen.getTitle().toString());
        String[] files = app.getResources().getStringArray(app.getResources().getIdentifier(station + "_track_files", "array", app.getPackageName()));
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Each playlist file entry of the stand-in names one stream, so the rows match the entries.
        assertEquals(files.length, recycler.getAdapter().getItemCount());
        // Row 0 is the live stream, so track 1 is the first file row used below.
        assertEquals("Live", ((PlaylistAdapter) recycler.getAdapter()).getItem(0).title);

        // Share sends "Listening to ..." as text.
        Menu menu = new RoboMenu(screen);
        // The screen is an untyped Activity here, so its options are built into a RoboMenu instead
        // of being read from its toolbar.
        screen.onCreateOptionsMenu(menu);
        screen.onOptionsItemSelected(menu.findItem(R.id.share));
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to "));

        // Track info on the track (group 6) shows no stream status.
        String track = ((PlaylistAdapter) recycler.getAdapter()).getItem(1).uri;
        // Registering the track URI lets the screen's metadata retriever find an artist for it, so
        // the track info dialog can open for a file.
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        chooseInContextMenu(screen, recycler, 6);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertFalse(info.findViewById(R.id.shoutcast_text).isShown());
        // The dialog is dismissed so that later dialogs do not stack on top of it.
        info.dismiss();

        // The row menu downloads the track to the cache (group 12) and deletes it (group 19).
        chooseInContextMenu(screen, recycler, 12);
        runStartedServices(app, audio, cache);
        assertTrue(cache.isCached(track));
        File file = new File(cache.getCachePath(track));
        assertTrue(file.length() > 0);
        chooseInContextMenu(screen, recycler, 19);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cache.isCached(track));
        assertFalse(file.exists());
        // Download and play (group 11) while the service holds another list plays the track.
        audio.setPlaylist(new Playlist.PlaylistBuilder("other", "Other").build());
        chooseInContextMenu(screen, recycler, 11);
        runStartedServices(app, audio, cache);
        assertEquals(track, audio.getCurrentItem().uri);

        // The track plays; the screen opened again leaves it playing.
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        runStartedServices(app, audio, cache);
        assertEquals(track, audio.getCurrentItem().uri);
        // The shuffle indicator turns shuffle on and, tapped again, off.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        // The same launch intent opens a second screen, which is added to screens so teardown
        // destroys it too; reopening must leave the track playing.
        screens.add(Robolectric.buildActivity(screen.getClass(), started).setup());
        runStartedServices(app, audio, cache);
        assertTrue(audio.isPlaying());
        assertEquals(track, audio.getCurrentItem().uri);
    }

    /** Runs the service requests started so far, and those they start, as Radio257940Test does. */
    private static void runStartedServices(Application app, AudioService audio, AudioCacheService cache) throws Exception {
        // getNextStartedService consumes each recorded start. Starts made while one is handled are
        // queued, so the loop goes on until the queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            // The suffix matches the manager of any station, for example
            // Radio257940_PlaylistManager.
            if (name.endsWith("_PlaylistManager")) {
                @SuppressWarnings("unchecked")
                Class<? extends android.app.IntentService> manager = (Class<? extends android.app.IntentService>) Class.forName(name);
                Robolectric.buildIntentService(manager, intent).create().handleIntent();
            } else if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName()) && intent.getAction() != null) {
                cache.onStartCommand(intent, 0, 1);
            } else if (name.equals(FileDownloader.class.getName())) {
                Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
            }
            // Idling the main looper after each start runs the callbacks and broadcasts it posted
            // before the next start is handled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Chooses the entry of the group in the context menu of the second row, the track. */
    private static void chooseInContextMenu(Activity screen, RecyclerView recycler, int group) throws Exception {
        // Without a measure and layout at a fixed 480 by 800, the RecyclerView has no view holders
        // and findViewHolderForAdapterPosition returns null.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        // Builds the same internal menu class that a long press uses, so the row registers its
        // entries just as it would on a device.
        Menu menu = (Menu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder").getConstructor(Context.class).newInstance(screen);
        recycler.findViewHolderForAdapterPosition(1).itemView.createContextMenu((ContextMenu) menu);
        // Only the first entry with the group is chosen. The screen must report it handled, or the
        // assertion fails.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                assertTrue(screen.onContextItemSelected(item));
                return;
            }
        }
        throw new AssertionError("no entry of group " + group);
    }
}
