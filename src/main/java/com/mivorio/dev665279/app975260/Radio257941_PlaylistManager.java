/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader, rejects it as stale against a maximum age, and hands the result to
 * AudioService. An expand rebuilds the current playlist with tracks from four string-array
 * resources and can then save it, and a save writes the current playlist to a named file. The
 * latest playlist lives in a static field shared with other components, and each status change is
 * also written to private shared preferences so static helpers can query it from any context.
 * Cancel requests arrive on the main thread in onStartCommand and reach the worker through
 * volatile fields that it checks after each step.
 */
package com.mivorio.dev665279.app975260;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio257941_PlaylistManager extends IntentService {
    /**
     * Holds the loader for a running load, or the saver wrapping a playlist during a save. It is
     * replaced on each load or save and read from the main thread on cancel or destroy, hence
     * volatile.
     */
    private volatile Playlist.PlaylistLoader store;
    /**
     * Builder for the running expand, kept so onStartCommand and onDestroy can cancel it and the
     * worker can then see whether it was cancelled.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Last status passed to setStatus. broadcastError and the NOT_LOADED broadcast copy its name
     * into EXTRA_STATUS, so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives this service instance. It is set after a successful load or
     * expand, or through setCurrentPlaylist, and it is the input to expand and save.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by an ACTION_CANCEL and not reset anywhere, so any request this instance handles
     * afterward is treated as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Private preferences file that holds the persisted status, which getStatus reads back.
     */
    private static final String PREFS_FILE = "com.mivorio.dev665279.app975260.Radio257941.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    public static final String ACTION_LOAD = "com.mivorio.dev665279.app975260.Radio257941.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev665279.app975260.Radio257941.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev665279.app975260.Radio257941.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev665279.app975260.Radio257941.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev665279.app975260.Radio257941.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev665279.app975260.Radio257941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev665279.app975260.Radio257941.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev665279.app975260.Radio257941.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev665279.app975260.Radio257941.PlaylistManager.broadcast.ERROR";
    /**
     * Long extra. A value of zero or below turns off the staleness check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_ALBUM_FILES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_ALBUM_TITLES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_ALBUM_DESCRIPTIONS_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_ALBUM_TRACK_TYPES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Builds a load request with a max age of 0, which makes loadPlaylist accept the file however
     * old it is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio257941_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The name is given to the worker thread that runs onHandleIntent.
     */
    public Radio257941_PlaylistManager() {
        super("Radio257941_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here so every handler can broadcast. Local broadcasts reach only receivers
        // inside this app.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the store holds the saver, so it is left alone. A loader that is pending
        // or running is marked CANCELLED directly through its state field.
        if (status != PlaylistStatus.SAVING && store != null) {
            if (store.isPending() || store.isRunning()) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // An expand that is pending or running is cancelled as well.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel takes effect while the worker may still be inside
        // onHandleIntent. The worker checks the flags set here after loading and before expanding.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service. The cancel intent is still passed to super.onStartCommand
                // below, and onHandleIntent does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the maximum age defaults to 86400000 ms, which is 24 hours.
                // createLoadIntent always sends 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                // Null and empty names are both rejected before any loader is created, and
                // ERROR_LOADING is broadcast.
                if (fileName == null || "".equals(fileName)) {
                    // No filename - bad command. Return an error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // Blocks the worker until the loader finishes. On return the status is FRESH,
                // STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader was cancelled.
                Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                // playlist will be null if it wasn't found
                // due to the cache being too old or if it was cancelled

                // check if we should have been cancelled and if the playlist wasn't loaded
                if (cancelled ||
                        ((store != null && store.isCancelled()) ||
                                (expander != null && expander.isCancelled()))) {

                    // A cancel wins even when a playlist was read, so a late cancel discards a
                    // successful load and the static current playlist keeps its previous value.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // Example: with a max age of 86400000 and a file 90000000 ms old, loadPlaylist
                // sets STALE and returns null. Listeners then get PLAYLIST_NOT_LOADED with
                // EXTRA_STATUS STALE and the file name.
                if (playlist == null) {
                    // playlist wasn't loaded
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    // We found a playlist file that wasn't too old
                    if (playlist != null) {
                        // Success - the playlist was loaded.
                        AudioService.onPlaylistLoaded(playlist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting, so receivers that call getCurrentPlaylist
                        // see the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Copied into a local so the whole expand works on one playlist even if
                // setCurrentPlaylist replaces the static field meanwhile.
                final Playlist currentPlaylist = Radio257941_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    // Current playlist is not set
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = currentPlaylist.id;
                // get parameters from intent
                final int filesResId = intent.getIntExtra(EXTRA_ALBUM_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_ALBUM_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_ALBUM_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_ALBUM_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the flag and a non-empty name. A null name passes this test,
                // but savePlaylist then rejects it with ERROR_SAVING after the expand has been
                // broadcast.
                final boolean saveAfterExpanding = !"".equals(fileName) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Only a cancel that arrived before this point is seen here. One that arrives
                // during building is detected through the expander afterward.
                if (cancelled) {
                    // Cancelled before building the playlist
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Build an expander

                        expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                        if (expander != null) {
                            // Load all the arrays from the resource file
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Use the expander to add the new group.
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Check if the expander was cancelled while building the playlist
                if (expander != null && expander.isCancelled()) {
                    // Checked before the result is used, so a playlist built after a cancel is
                    // discarded and neither AudioService nor the static field receives it.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before the broadcast, so
                        // later saves and expands start from it.
                        Radio257941_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        if (saveAfterExpanding) {
                            // The save reuses the store field and sets SAVING, then SAVED or
                            // ERROR_SAVING, after EXPANDED has already been broadcast.
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        // Reached when resources were unavailable or no playlist was built.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static current playlist is at this moment. A null playlist or
                // a missing name ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null when the file is missing, unreadable or stale, or when the loader was cancelled
     * or failed during the load. A cancel sets no status here, so the caller's LOADING remains; a
     * failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started rather than after the read.
                long currentTimeMillis = System.currentTimeMillis();
                store.load(this, fileName);
                // Not much point loading the playlist if we are going to cancel or replace it
                if (!store.isCancelled() && !store.hasFailed()) {
                    long lastModifiedTimestamp = store.timestamp;
                    long ageMillisecs = currentTimeMillis - lastModifiedTimestamp;
                    // Was it found and too old
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Looks like we are happy with the playlist so build it

                        playlist = store.getPlaylist(this);
                        // FRESH is set only after the playlist has been built from the loader.
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than as an error, so the caller
                // broadcasts PLAYLIST_NOT_LOADED.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // Checked before the store is replaced, so a rejected save leaves the previous loader in
        // the field.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The saver now occupies the store field, so onDestroy skips it while the status is
        // SAVING, and a cancel request marks it CANCELLED.
        store = new Playlist.PlaylistLoader(playlist);
        if (store == null) {
            // No store so don't save
            return;
        }
        try {
            store.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Updates the in-memory status and persists its enum name. commit writes synchronously, so a
     * later getStatus from any context reads the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences p = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString(PREFS_STATUS_KEY, status.name());
                e.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR carrying the current status. The file name and playlist id extras are
     * added only when non-null, so receivers must handle their absence.
     */
    private void broadcastError(String filename, String current_id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (current_id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, current_id);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Reads the persisted status rather than the in-memory field, so it works without a running
     * service instance. It returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences p = contextWrapper.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (p != null && p.contains(PREFS_STATUS_KEY)) {

            result = PlaylistStatus.valueOf(p.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers compare the persisted status, so they reflect the last status written by any
     * instance of this service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus managerStatus = getStatus(context);
        return (managerStatus == PlaylistStatus.LOADING ||
                managerStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus managerStatus = getStatus(context);
        return (managerStatus == PlaylistStatus.SAVING ||
                managerStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus managerStatus = getStatus(context);
        return (managerStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Matches the start of the ACTION_ and BROADCAST_ strings, but not the EXTRA_ keys, which lack
     * the Radio257941 segment.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev665279.app975260.Radio257941.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist that the next expand or save request will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
