/*
 * Robolectric tests of Radio257940_PlaylistManager that call onHandleIntent directly on the test
 * thread and capture its local broadcasts with a receiver registered in setUp. Each test starts
 * from a fresh current playlist built from ID; tearDown unregisters the receiver, destroys each
 * created service and clears that static playlist. next idles the main looper so
 * LocalBroadcastManager delivers, then removes the oldest captured broadcast and checks its action
 * and the stored status. The tests cover a load, expand, save and reload round trip, the max-age
 * rules for a saved file's timestamp, and a cancel sent through onStartCommand while a load or an
 * expand is under way.
 */
package com.mivorio.dev665279.app975260;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ComponentController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import stubs.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are PREFIX plus "action.NAME" and broadcasts are PREFIX plus "broadcast.NAME".
     */
    private static final String PREFIX = Radio257940_PlaylistManager.getActionPrefix();
    /**
     * Extra keys are this text plus a name such as FILENAME, STATUS or PLAYLIST_ID.
     */
    private static final String EXTRA = "com.mivorio.dev665279.app975260.PlaylistManager.extra.";
    private static final String FILE = "Radio257940_playlist.json";
    private static final String ID = "com.mivorio.dev665279.app975260.Radio257940";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, the max age the tests pass.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Kept in arrival order; next removes from the front, so the assertions also check broadcast
     * order.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Destroyed in tearDown so service lifecycles end with each test.
     */
    private final List<ComponentController<?, ?>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        // The five broadcast actions the manager can send; any other action is not captured.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // Intents carrying the default category match too; an intent with no categories matches
        // the filter either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // The current playlist is static, so each test sets its own starting list with the
        // expected ID.
        Radio257940_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(ID, "Radio 257940").build());
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        for (ComponentController<?, ?> service : services) {
            service.destroy();
        }
        // Cleared so no later test sees this test's static playlist.
        Radio257940_PlaylistManager.setCurrentPlaylist(null);
    }

    /** A created manager; its onHandleIntent is then called on the test thread. */
    private <T extends Radio257940_PlaylistManager> T manager(Class<T> type) {
        // create() runs onCreate only; no intent is delivered, and the test calls onHandleIntent
        // itself.
        IntentServiceController<T> controller = Robolectric.buildIntentService(type).create();
        services.add(controller);
        return controller.get();
    }

    /**
     * The next local broadcast, which must be this one. Then the stored status, when given, which
     * NOT_LOADED and ERROR also carry.
     */
    private Intent next(String name, PlaylistStatus status) {
        // Local broadcasts are delivered on the main looper, so nothing reaches the list until it
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("no " + name, !broadcasts.isEmpty());
        Intent intent = broadcasts.remove(0);
        assertEquals(PREFIX + "broadcast." + name, intent.getAction());
        if (status != null) {
            // readStatus reads the status stored through the context, not the one carried in the
            // intent.
            assertEquals(status, Radio257940_PlaylistManager.readStatus(context));
            // Only these two broadcasts carry the status as an extra, as the enum's name.
            if (name.equals("PLAYLIST_NOT_LOADED") || name.equals("ERROR")) {
                assertEquals(status.name(), intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return intent;
    }

    private static Intent load(long maxAgeMillis) {
        // A LOAD that rejects a saved file whose timestamp lies more than maxAgeMillis from now.
        return new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
    }

    /** The EXPAND intent as the station screen sends it. */
    private static Intent expand() {
        return new Intent(PREFIX + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio257940_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio257940_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio257940_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio257940_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private JSONObject savedFile() throws Exception {
        // The manager saves into the app's files directory under FILE; this parses that file as
        // JSON.
        return new JSONObject(new String(Files.readAllBytes(new File(context.getFilesDir(), FILE).toPath()), StandardCharsets.UTF_8));
    }

    /** Saves the current playlist as the file, then gives it this timestamp. */
    private void saveWithTimestamp(long timestamp) throws Exception {
        // The current playlist is saved first, so the file holds a valid playlist and only its
        // timestamp changes.
        new Playlist.PlaylistLoader(Radio257940_PlaylistManager.getCurrentPlaylist()).save(context, FILE);
        JSONObject json = savedFile().put("timestamp", timestamp);
        Files.write(new File(context.getFilesDir(), FILE).toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void loadExpandSaveAndLoadAgainThroughTheIntents() throws Exception {
        Radio257940_PlaylistManager manager = manager(Radio257940_PlaylistManager.class);
        // No file exists yet, so the load reports NOT_FOUND with the file name.
        manager.onHandleIntent(Radio257940_PlaylistManager.createLoadIntent(context, FILE));
        assertEquals(FILE, next("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND).getStringExtra(EXTRA + "FILENAME"));
        // A file that is not a playlist is an error.
        Files.write(new File(context.getFilesDir(), FILE).toPath(), "{".getBytes(StandardCharsets.UTF_8));
        // The one-character file cannot be parsed, so the load reports ERROR_LOADING rather than
        // NOT_FOUND.
        manager.onHandleIntent(Radio257940_PlaylistManager.createLoadIntent(context, FILE));
        next("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);

        // The service plays the list, shuffled; it gets the expanded one, still shuffled.
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        services.add(audio);
        // The service holds the manager's current playlist object, so the expand can be checked to
        // reach it.
        audio.get().setPlaylist(Radio257940_PlaylistManager.getCurrentPlaylist());
        audio.get().getPlaylist().shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        RadioServer.start(8765);
        // The server is stopped in finally even when the expand throws, so the port is free for
        // other tests.
        try {
            manager.onHandleIntent(expand());
        } finally {
            RadioServer.stop();
        }
        // SAVE_AFTER_EXPANDING is true, so the expand broadcast is followed by a save broadcast.
        assertEquals(ID, next("PLAYLIST_EXPANDED", null).getStringExtra(EXTRA + "PLAYLIST_ID"));
        next("PLAYLIST_SAVED", PlaylistStatus.SAVED);
        Playlist expanded = Radio257940_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        // The audio service holds the same object as the manager's current playlist after the
        // expand.
        assertSame(expanded, audio.get().getPlaylist());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
        assertEquals("http://localhost:8765/257940/track.mp3", expanded.getUri(1));
        AudioItem stream = expanded.getItem(2);
        assertEquals(AudioItem.Type.STREAM, stream.type);
        assertEquals("http://localhost:8765/257940/stream", stream.uri);
        assertEquals("Station 257940", stream.title);
        // The saved file already has three items, written by the save that followed the expand.
        assertEquals(3, savedFile().getJSONArray("items").length());

        // The screen's SAVE: the list it registered, here with another current track.
        expanded.setCurrentIndex(2);
        // A SAVE with only a file name saves the current playlist, so moving its index to 2 shows
        // up in the file.
        manager.onHandleIntent(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(FILE, next("PLAYLIST_SAVED", PlaylistStatus.SAVED).getStringExtra(EXTRA + "FILENAME"));
        JSONObject saved = savedFile();
        assertEquals(ID, saved.getString("id"));
        assertEquals(2, saved.getInt("currentIndex"));
        JSONArray items = saved.getJSONArray("items");
        assertEquals("http://localhost:8765/257940/stream", items.getJSONObject(2).getString("uri"));
        assertEquals("STREAM", items.getJSONObject(2).getString("type"));

        manager.onHandleIntent(Radio257940_PlaylistManager.createLoadIntent(context, FILE));
        // createLoadIntent sets no max age, so the saved file loads as FRESH.
        assertEquals(ID, next("PLAYLIST_LOADED", PlaylistStatus.FRESH).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Radio257940_PlaylistManager.getCurrentPlaylist();
        // The load builds a new Playlist object, equal in content, with the saved index, and hands
        // it to the audio service.
        assertNotSame(expanded, loaded);
        assertTrue(loaded.matches(expanded));
        assertEquals(2, loaded.getCurrentIndex());
        assertSame(loaded, audio.get().getPlaylist());
        // Every broadcast was consumed by next, so the manager sent none beyond those checked.
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void aMaxAgeRejectsAStaleOrFutureFileAndZeroTakesAnyAge() throws Exception {
        Radio257940_PlaylistManager manager = manager(Radio257940_PlaylistManager.class);
        long now = System.currentTimeMillis();
        // 25 h old against a 24 h max age is STALE; the 2 h old file below is FRESH.
        saveWithTimestamp(now - 25 * 60 * 60 * 1000L);
        manager.onHandleIntent(load(DAY));
        next("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
        saveWithTimestamp(now - 2 * 60 * 60 * 1000L);
        manager.onHandleIntent(load(DAY));
        next("PLAYLIST_LOADED", PlaylistStatus.FRESH);

        // A file from the future counts as stale under a max age, but loads with none.
        saveWithTimestamp(now + 60 * 60 * 1000L);
        manager.onHandleIntent(load(DAY));
        next("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
        // Without a max age the same future file is accepted as FRESH.
        manager.onHandleIntent(Radio257940_PlaylistManager.createLoadIntent(context, FILE));
        next("PLAYLIST_LOADED", PlaylistStatus.FRESH);
    }

    /** A manager that is sent CANCEL once its load opens the file or its expand reads the arrays. */
    public static class CancelledManager extends Radio257940_PlaylistManager {
        /**
         * When set, opening the file for a load sends the cancel first.
         */
        boolean cancelOnOpen;
        /**
         * When set, each string-array read during an expand sends the cancel first.
         */
        boolean cancelOnArrays;

        private void cancel() {
            // Delivers CANCEL as a start command would, while onHandleIntent is still running on
            // the same thread.
            onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 2);
        }

        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            if (cancelOnOpen) {
                cancel();
            }
            // The file is still opened after the cancel, so the load itself must see the cancel
            // and stop.
            return super.openFileInput(name);
        }

        @Override
        public Resources getResources() {
            // Final so the anonymous Resources below can return the real arrays.
            final Resources resources = super.getResources();
            if (!cancelOnArrays) {
                return resources;
            }
            // Shares the real assets, metrics and configuration; only getStringArray is
            // overridden, cancelling and then returning the real array.
            return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    cancel();
                    return resources.getStringArray(id);
                }
            };
        }
    }

    @Test
    public void aCancelDuringALoadOrAnExpandKeepsTheCurrentPlaylist() throws Exception {
        Playlist current = Radio257940_PlaylistManager.getCurrentPlaylist();
        // Written with the current time, so the load reaches the file open instead of stopping at
        // a missing or stale file.
        saveWithTimestamp(System.currentTimeMillis());
        CancelledManager loading = manager(CancelledManager.class);
        loading.cancelOnOpen = true;
        loading.onHandleIntent(Radio257940_PlaylistManager.createLoadIntent(context, FILE));
        assertEquals(FILE, next("ERROR", PlaylistStatus.CANCELLED_LOADING).getStringExtra(EXTRA + "FILENAME"));
        // After the cancelled load the current playlist is the same object as before.
        assertSame(current, Radio257940_PlaylistManager.getCurrentPlaylist());

        // The cancel comes once the expander exists, before its download (no server needed).
        CancelledManager expanding = manager(CancelledManager.class);
        expanding.cancelOnArrays = true;
        // No server is started; the expand must stop at the cancel before any download.
        expanding.onHandleIntent(expand());
        assertEquals(ID, next("ERROR", PlaylistStatus.CANCELLED_EXPANDING).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertSame(current, Radio257940_PlaylistManager.getCurrentPlaylist());
        // Each cancel sent only its ERROR broadcast and nothing else.
        assertTrue(broadcasts.isEmpty());
    }
}
