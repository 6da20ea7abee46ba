/*
 * Tests AudioService's playback commands with Robolectric's ShadowMediaPlayer, which prepares and
 * plays each registered URL for DURATION milliseconds of main-looper time. send delivers an action
 * straight to onStartCommand and then idles. Every player callback and LocalBroadcastManager
 * broadcast it causes is therefore done before the next assertion. The receiver turns each
 * broadcast into a short string in events, and events() returns and clears them, so each check
 * sees only what the last step caused. Track ends and errors are driven by advancing the looper
 * clock with idleFor.
 */
package com.mivorio.dev665279.app975260;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PREFIX = "com.mivorio.dev665279.app975260.";
    /**
     * The URLs of tracks A, B and C in the playlist.
     */
    private static final String[] URLS = {"http://localhost:8765/1/a.mp3", "http://localhost:8765/1/b.mp3",
            "http://localhost:8765/1/stream"};
    /**
     * Each track runs 1000 ms, so idleFor(DURATION) plays a started track to its end.
     */
    private static final int DURATION = 1000;

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        for (String url : URLS) {
            // Without MediaInfo for a data source the shadow player cannot prepare it; each URL
            // gets a 1000 ms track with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(DURATION, 0));
        }
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Strips PREFIX plus "broadcast." so that events read as, for example,
                // STATE_CHANGED.
                String name = intent.getAction().substring((PREFIX + "broadcast.").length());
                String state = intent.getStringExtra(PREFIX + "extra.STATE");
                String text = intent.getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT");
                String error = intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
                // Only one extra is appended, chosen in the order state, text, error. An error
                // shows as ":error" whatever its message, giving for example
                // "STATE_CHANGED:Playing" or "ERROR:error".
                events.add(name + (state != null ? ":" + state : text != null ? ":" + text : error != null ? ":error" : ""));
            }
        }, filter);
        // Created but not started; each test drives it through onStartCommand directly.
        service = Robolectric.buildService(AudioService.class).create().get();
        playlist = newPlaylist("list");
    }

    @After
    public void tearDown() {
        // Drops the map one test registers under this name, so later tests see no cached files.
        AudioCacheService.putCache("audio_cache.dat", null);
    }

    private static Playlist newPlaylist(String id) {
        // Three tracks titled A, B and C; the third is typed STREAM and the others FILE.
        return new Playlist.PlaylistBuilder(id, "List")
                .addTracks(URLS, new String[]{"A", "B", "C"}, new String[]{"", "", ""}, new String[]{"FILE", "FILE", "STREAM"})
                .build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(PREFIX + "audio.action." + action);
        // Actions that take no track pass -1.
        intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
        // Player type 3 goes with every request, the same value the binder test checks.
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 3);
        service.onStartCommand(intent, 0, 1);
        // Idling runs preparation and delivers the broadcasts before the caller reads events.
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The events since the last call. */
    private List<String> events() {
        // Copied before clearing, so the caller's list is not emptied under it.
        List<String> copy = new ArrayList<>(events);
        events.clear();
        return copy;
    }

    @Test
    public void playPauseResumeStop() {
        service.setPlaylist(playlist);
        send("PLAY", 1);
        // The order of a fresh start: the track change, its title, then Preparing and Playing.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:B", "STATE_CHANGED:Preparing", "STATE_CHANGED:Playing"), events());
        assertEquals("B", service.getNowPlayingText());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        // B is not in the cache here, so it is played from its URL; the cache test below shows the
        // opposite.
        assertTrue(service.isStreaming());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        send("PAUSE", -1);
        assertEquals(Arrays.asList("STATE_CHANGED:Paused"), events());
        // Pausing takes the service out of the foreground; only STOP makes it stop itself.
        assertTrue(shadowOf(service).isForegroundStopped());
        // Play on the paused track resumes it.
        send("PLAY", 1);
        assertEquals(Arrays.asList("STATE_CHANGED:Playing"), events());

        send("STOP", -1);
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped"), events());
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void nextAndPreviousFollowTheModesAndTheEndOfATrack() {
        service.setPlaylist(playlist);
        send("PLAY", 0);
        send("NEXT", -1);
        assertEquals(1, playlist.getCurrentIndex());
        send("PREVIOUS", -1);
        assertEquals(0, playlist.getCurrentIndex());
        // PREVIOUS from index 1 goes back to 0 and keeps playing.
        assertTrue(service.isPlaying());

        // A track that ends: the next one plays; repeat ONE_TRACK plays it again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
        assertEquals(1, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Discards the events so far, leaving only the replay's.
        events();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
        assertEquals(1, playlist.getCurrentIndex());
        // A repeat of one track looks like a fresh start: the same four events as the first PLAY.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:B", "STATE_CHANGED:Preparing", "STATE_CHANGED:Playing"), events());

        // ALL_TRACKS goes round from the last track; OFF stops at the end of the list.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("NEXT", -1);
        send("NEXT", -1);
        // From index 1, NEXT goes to 2 and then wraps to 0.
        assertEquals(0, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send("PREVIOUS", -1);
        // With OFF, PREVIOUS on the first track stays there.
        assertEquals(0, playlist.getCurrentIndex());
        send("PLAY", 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
        // Track 2 is the last, so when it ends with OFF, playback stops.
        assertTrue(service.isStopped());

        // SHUFFLE: the first track and two NEXTs play every track once.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        send("PLAY", 0);
        HashSet<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        for (int i = 0; i < 2; i++) {
            send("NEXT", -1);
            assertTrue(service.isPlaying());
            played.add(playlist.getCurrentIndex());
        }
        // Three distinct indexes over three plays means no track repeated before all had played.
        assertEquals(3, played.size());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void aDownloadedTrackPlaysFromTheCacheAndResumesWhereItWasPaused() throws IOException {
        // Points the static cache directory at the app's cache dir, so the map finds b.mp3 there.
        AudioCacheMap.directory = context.getCacheDir().getAbsolutePath();
        File file = new File(AudioCacheMap.directory, "b.mp3");
        // An empty file is enough, because the shadow player plays from the MediaInfo registered
        // for its path.
        new FileOutputStream(file).close();
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setFileName(URLS[1], "b.mp3");
        cache.setCached(URLS[1], true);
        // Registering the map under audio_cache.dat lets the service find it without loading a
        // file.
        AudioCacheService.putCache("audio_cache.dat", cache);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new MediaInfo(DURATION, 0));
        service.setPlaylist(playlist);

        send("PLAY", 1);
        assertTrue(service.isPlaying());
        // The track comes from the cached file, not the URL.
        assertFalse(service.isStreaming());
        // 400 ms of clock time moves the player on, so the position is at least 400.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        int position = service.getPosition();
        assertTrue(position >= 400);
        send("STOP", -1);
        // STOP stores the position in the cache item's progress.
        assertEquals(position, cache.getItem(URLS[1]).progress);
        send("PLAY", 1);
        // it resumes there, not from the start (the player may have run on a moment since)
        assertTrue(service.getPosition() >= position);
        // resetPosition sets the stored progress back to 0 and moves playback back toward the
        // start.
        service.resetPosition();
        idle();
        assertEquals(0, cache.getItem(URLS[1]).progress);
        assertTrue(service.getPosition() < position);
    }

    @Test
    public void theBinderHandsTheServiceToAClient() {
        Intent intent = new Intent(PREFIX + "audio.action.START");
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 3);
        ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(intent);
        // serviceRef holds the service itself, so the client can call it directly.
        assertSame(service, binder.serviceRef.get());
        // onBind reads PLAYER_TYPE from the bind intent.
        assertEquals(3, service.playerType);
    }

    @Test
    public void aPlayRequestRebuildsTheMissingPlaylistThroughItsLoadIntent() throws Exception {
        // setPackage makes the intent explicit, so PendingIntent.getService can start it.
        Intent load = new Intent("test.LOAD").setPackage(context.getPackageName());
        Intent intent = new Intent(service.getPlayAction());
        // The request names its playlist, a title and a manager prefix, while no playlist is set
        // on the service.
        intent.putExtra(PREFIX + "extra.TRACK_INDEX", 2);
        intent.putExtra(PREFIX + "extra.PLAYLIST_ID", "list");
        intent.putExtra(PREFIX + "extra.TITLE", "C");
        intent.putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", "test.");
        intent.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(intent, 0, 1);
        idle();
        // With no playlist the service sends the load PendingIntent, which starts the test.LOAD
        // service.
        assertEquals("test.LOAD", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

        // Another list is not the one asked for; the loaded one plays its track.
        AudioService.onPlaylistLoaded(newPlaylist("other"));
        idle();
        assertTrue(service.isStopped());
        AudioService.onPlaylistLoaded(playlist);
        idle();
        assertSame(playlist, service.getPlaylist());
        // The waiting request's TRACK_INDEX is applied to the loaded list.
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // A manager that cannot load the list ends the wait with an error.
        intent.putExtra(PREFIX + "extra.PLAYLIST_ID", "gone");
        service.onStartCommand(intent, 0, 2);
        events();
        // The manager prefix "test." plus broadcast.PLAYLIST_NOT_LOADED is the failure notice the
        // service waits for.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("test.broadcast.PLAYLIST_NOT_LOADED"));
        idle();
        assertEquals(Arrays.asList("ERROR:error"), events());
    }

    @Test
    public void playerErrorsAreBroadcast() {
        MediaInfo failing = new MediaInfo(DURATION, 0);
        // The shadow player fails 500 ms into playback with an IO error.
        failing.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URLS[0]), failing);
        // Setting B's data source throws, so B fails before preparing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URLS[1]), new IOException("not found"));
        service.setPlaylist(playlist);

        send("PLAY", 0);
        events();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // A playback error stops the player before ERROR is broadcast.
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped", "ERROR:error"), events());

        send("PLAY", 1);
        // There is no Preparing state: B fails when its source is set, right after the track
        // change and its title.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:B", "STATE_CHANGED:Stopped", "ERROR:error"), events());
    }
}
