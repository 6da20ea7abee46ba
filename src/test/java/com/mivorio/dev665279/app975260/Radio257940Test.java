package com.mivorio.dev665279.app975260;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import stubs.RadioServer;

/** Radio257940's jobs, each from the home screen, with the services it starts run as the system would. */
@RunWith(RobolectricTestRunner.class)
public class Radio257940Test {
    private static final String STREAM = "http://localhost:8765/257940/stream";
    private static final String TRACK = "http://localhost:8765/257940/track.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Radio257940> screen;
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cacheController;
    private AudioCacheService cache;
    private boolean serverStarted;

    @Before
    public void setUp() {
        for (String url : new String[]{STREAM, TRACK}) {
            // Ten minutes: no track ends during a test.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(600000, 0));
        }
        // The screen's AsyncTasks (track info, cache deletion) run when executed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() throws IOException {
        setServer(false);
        // The receivers go, as they are registered with the one LocalBroadcastManager.
        screen.pause().stop().destroy();
        audio.destroy();
        if (cacheController != null) {
            cacheController.destroy();
        }
    }

    private void setServer(boolean on) throws IOException {
        if (on && !serverStarted) {
            RadioServer.start(8765);
        } else if (!on && serverStarted) {
            RadioServer.stop();
        }
        serverStarted = on;
    }

    /** Chooses Radio257940 on the home screen, with AudioService and AudioCacheService to bind, and runs what it starts. */
    private Radio257940 openStation(boolean withServer) throws IOException {
        setServer(withServer);
        Intent bind = new Intent(app, AudioService.class);
        audio = Robolectric.buildService(AudioService.class, bind).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(bind));
        // The screen binds AudioCacheService with this intent; its other binds get AudioService.
        Intent cacheBind = new Intent(app, AudioCacheService.class);
        cacheController = Robolectric.buildService(AudioCacheService.class, cacheBind).create();
        cache = cacheController.get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind, new ComponentName(app, AudioCacheService.class), cache.onBind(cacheBind));
        return chooseStation();
    }

    /** Chooses Radio257940 on the home screen, with the services already there, and runs what it starts. */
    private Radio257940 chooseStation() {
        ListView list = (ListView) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.list);
        int i = 0;
        while (!app.getString(R.string.Radio257940_activity_title).equals(list.getItemAtPosition(i))) {
            i++;
        }
        list.performItemClick(null, i, i);
        screen = Robolectric.buildActivity(Radio257940.class, shadowOf(app).getNextStartedActivity()).setup();
        runStartedServices();
        return screen.get();
    }

    /** Runs the service requests started so far, and those they start. */
    private void runStartedServices() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(Radio257940_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Radio257940_PlaylistManager.class, intent).create().handleIntent();
            } else if (name.equals(AudioService.class.getName())) {
                audio.get().onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName()) && intent.getAction() != null) {
                // Robolectric lists the screen's bind too (no action); the system starts nothing for it.
                cache.onStartCommand(intent, 0, 1);
            } else if (name.equals(FileDownloader.class.getName())) {
                Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
            }
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecyclerView recycler(Radio257940 station) {
        RecyclerView recycler = (RecyclerView) station.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private static View row(Radio257940 station, int position) {
        return recycler(station).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The item of the options menu that the screen made for its toolbar. */
    private static MenuItem optionsItem(Radio257940 station, int id) {
        return ((Toolbar) station.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** The row's context menu, as the view builds it when long pressed. */
    private static Menu contextMenu(Radio257940 station, int position) throws Exception {
        Menu menu = (Menu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder").getConstructor(Context.class).newInstance(station);
        row(station, position).createContextMenu((ContextMenu) menu);
        return menu;
    }

    private static List<Integer> groups(Menu menu) {
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /** Chooses the entry of the group in the row's context menu. */
    private static void chooseInContextMenu(Radio257940 station, int position, int group) throws Exception {
        Menu menu = contextMenu(station, position);
        MenuItem item = menu.getItem(groups(menu).indexOf(group));
        assertEquals(position, item.getItemId());
        assertTrue(station.onContextItemSelected(item));
    }

    @Test
    public void playPauseAndStopReachAudioServiceAndTheControlsFollowIt() throws IOException {
        Radio257940 station = openStation(true);
        View play = station.findViewById(R.id.play);
        View pause = station.findViewById(R.id.pause);
        View time = station.findViewById(R.id.time_current);

        row(station, 1).performClick();
        runStartedServices();
        assertTrue(audio.get().isPlaying());
        assertEquals(TRACK, audio.get().getCurrentItem().uri);
        assertEquals("Track of the day", text(station.findViewById(R.id.track_title)));
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.VISIBLE, pause.getVisibility());

        pause.performClick();
        runStartedServices();
        assertTrue(audio.get().isPaused());
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.GONE, pause.getVisibility());
        // The paused time blinks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        play.performClick();
        runStartedServices();
        assertTrue(audio.get().isPlaying());
        assertEquals(View.GONE, play.getVisibility());

        station.findViewById(R.id.stop).performClick();
        runStartedServices();
        assertTrue(audio.get().isStopped());
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals("", text(station.findViewById(R.id.track_title)));
        assertEquals("0:00", text(time));
    }

    @Test
    public void trackInfoShowsTheStreamStatusFromTheServerAndAFilesTags() throws Exception {
        Radio257940 station = openStation(true);
        try (InputStream listener = new URL(STREAM).openStream()) {
            listener.read();
            chooseInContextMenu(station, 0, 6);
            idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        String cr = System.getProperty("line.separator");
        assertEquals("Live" + cr + cr + RadioServer.nowPlaying("257940"), text(dialog.findViewById(R.id.title_text)));
        assertTrue(text(dialog.findViewById(R.id.shoutcast_text)).contains(app.getString(R.string.metadata_current_listeners, 1, 1)));
        // Robolectric prepares a managed dialog only when it creates it.
        station.removeDialog(2);

        // The file's info shows its tags and no stream status.
        ShadowMediaMetadataRetriever.addMetadata(TRACK, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        chooseInContextMenu(station, 1, 6);
        idle();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Band", text(dialog.findViewById(R.id.artist_text)));
        assertFalse(dialog.findViewById(R.id.shoutcast_text).isShown());
    }

    @Test
    public void trackInfoWithoutTheServerShowsTheError() throws Exception {
        Radio257940 station = openStation(true);
        setServer(false);
        chooseInContextMenu(station, 0, 6);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.unable_to_get_stream_info), text(dialog.findViewById(R.id.alertTitle)));
    }

    @Test
    public void shareSendsWhatIsPlaying() throws IOException {
        // The screen has started its first track, the live stream.
        Radio257940 station = openStation(true);
        assertTrue(station.onOptionsItemSelected(optionsItem(station, R.id.share)));
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Live " + STREAM, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shuffleAndRepeatGoToThePlaylistAndTheService() throws IOException {
        Radio257940 station = openStation(true);
        // The service plays the screen's playlist; the indicators set the modes with a toast.
        Playlist playlist = audio.get().getPlaylist();
        station.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        station.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // Tapped again, they go on to the next mode.
        station.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
        station.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        station.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);

        // The options menu sets them without one.
        station.onOptionsItemSelected(optionsItem(station, R.id.shuffle_mode_off));
        assertTrue(station.onOptionsItemSelected(optionsItem(station, R.id.repeat_mode_all)));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.get().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);

        // The choice is saved: the screen opened anew, with new services, plays its list shuffled.
        station.findViewById(R.id.indicator_shuffle).performClick();
        screen.pause().stop().destroy();
        audio.destroy();
        cacheController.destroy();
        openStation(true);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());
    }

    @Test
    public void contextMenuDownloadsTheTrackToTheCacheAndDeletesIt() throws Exception {
        Radio257940 station = openStation(true);
        // The cache entries follow the screen's own (6 track info, 4 share), for the file only.
        assertEquals(Arrays.asList(6, 4), groups(contextMenu(station, 0)));
        assertEquals(Arrays.asList(6, 4, 11, 12, 13, 18, 19), groups(contextMenu(station, 1)));

        chooseInContextMenu(station, 1, 12);
        // The bound cache service starts the download itself (unbound, the screen sends it an intent).
        assertEquals(FileDownloader.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        runStartedServices();
        assertTrue(cache.isCached(TRACK));
        File file = new File(cache.getCachePath(TRACK));
        assertTrue(file.length() > 0);
        // The downloaded track now plays from the cache, not from the server.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new MediaInfo(600000, 0));
        row(station, 1).performClick();
        runStartedServices();
        assertTrue(audio.get().isPlaying());
        assertFalse(audio.get().isStreaming());

        // The bound cache service deletes it itself, in a task that reports on the main thread.
        chooseInContextMenu(station, 1, 19);
        idle();
        assertFalse(cache.isCached(TRACK));
        assertFalse(file.exists());
    }

    @Test
    public void reopeningTheScreenKeepsACachedTrackWhileItsFileIsThere() throws Exception {
        Radio257940 station = openStation(true);
        chooseInContextMenu(station, 1, 12);
        runStartedServices();
        File file = new File(cache.getCachePath(TRACK));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new MediaInfo(600000, 0));

        // Left and opened again offline: the screen's cache check finds the file, so the track plays from it.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        screen.pause().stop().destroy();
        station = chooseStation();
        assertTrue(cache.isCached(TRACK));
        row(station, 1).performClick();
        runStartedServices();
        assertTrue(audio.get().isPlaying());
        assertFalse(audio.get().isStreaming());

        // The file is deleted behind the app's back: on the next opening the track is no longer cached.
        station.findViewById(R.id.stop).performClick();
        runStartedServices();
        assertTrue(file.delete());
        screen.pause().stop().destroy();
        chooseStation();
        assertFalse(cache.isCached(TRACK));
    }

    @Test
    public void refreshExpandsThePlaylistThroughItsManager() throws IOException {
        // Without the server the list cannot be expanded: no rows.
        Radio257940 station = openStation(false);
        assertNull(recycler(station).getAdapter());

        setServer(true);
        MenuItem refresh = optionsItem(station, R.id.refresh);
        assertTrue(station.onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());
        assertEquals("com.mivorio.dev665279.app975260.Radio257940.PlaylistManager.action.EXPAND", shadowOf(app).peekNextStartedService().getAction());
        runStartedServices();
        assertEquals(3, recycler(station).getAdapter().getItemCount());
        assertEquals("Station 257940", text(row(station, 2).findViewById(R.id.row_title)));
        assertFalse(refresh.isActionViewExpanded());
    }
}
