/*
 * Runs playlist loading, expanding and saving as queued background work on an IntentService, and
 * reports each outcome through local broadcasts. Each request moves a PlaylistStatus through an
 * in-progress value to a final one. setStatus keeps that status both in a field and in private
 * SharedPreferences, so the static helpers can report progress without a service instance. A
 * successful load or expansion is kept in a static playlist that later EXPAND and SAVE requests
 * work on, and it is also handed to AudioService. A CANCEL request is acted on in onStartCommand,
 * which flags the service and cancels the current loader and builder while the worker thread may
 * still be busy.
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

public class Radio257937_PlaylistManager extends IntentService {

    /**
     * Written by setStatus on the worker thread and read in onDestroy on the main thread, hence
     * volatile; it is also the value that broadcasts report as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Builder of the most recent EXPAND request, kept so onStartCommand and onDestroy can cancel
     * it from the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Loader of the most recent LOAD or SAVE, replaced on each one; the main thread cancels it by
     * setting its state.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Set only by a CANCEL request in onStartCommand and not cleared here, so LOAD and EXPAND
     * intents still queued on this instance end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Obtained in onCreate, which runs before any intent is handled, so every broadcast helper can
     * use it.
     */
    private LocalBroadcastManager broadcastManager;

    /** the most recently loaded [and possibly expanded] playlist */
    private static Playlist loadedPlaylist;

    /**
     * Prefix for extra keys; each extra name below appends a dot-separated suffix to it.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev665279.app975260.PlaylistManager";

    /**
     * The name given to super names the IntentService worker thread, on which onHandleIntent runs
     * the queued intents one at a time.
     */
    public Radio257937_PlaylistManager() {
        super("Radio257937_PlaylistManager");
    }

    /**
     * Creates an Intent that can be used with {@link ContextWrapper#startService(Intent)} to load a playlist.
     * A broadcast receiver should filter for the action {@link #ACTION_PLAYLIST_LOADED}
     * to be notified of successful load, or {@link #ACTION_PLAYLIST_NOT_LOADED} if there was a problem.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio257937_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, because that check applies
        // only when maxAge is positive; an intent without this extra would get ONE_DAY instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Loads the playlist from the given file; returns null if it is stale, cancelled or could not be read.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Stored in the field before loading so that onStartCommand can cancel this load while it
        // runs.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before loading, so the file's age is measured from when the
                // request began.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled load returns without setting a status, so the caller's LOADING stays
                // in place and onHandleIntent reports CANCELLED_LOADING. A failed load sets
                // ERROR_LOADING and is reported as PLAYLIST_NOT_LOADED.
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    if (playlistStore.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                long lastModified = playlistStore.timestamp;
                long age = now - lastModified;
                // A timestamp in the future gives a negative age, which also counts as stale. With
                // maxAge ONE_DAY (86,400,000 ms), a file last modified 90,000,000 ms before now
                // has an age above maxAge and is reported STALE with a null playlist.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = playlistStore.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                return playlist;

            } catch (FileNotFoundException fe) {
                // FileNotFoundException is a subclass of IOException, so its handler must come
                // first for the result to be NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Reached after either exception, returning null with NOT_FOUND or ERROR_LOADING already
        // set.
        return playlist;
    }

    /**
     * Key under which setStatus stores, and getStatus reads, the status enum name.
     */
    private static final String KEY_STATUS = "STATUS";

    private static String getExtraPrefix() {
        return EXTRA_PREFIX;
    }

    public static String getActionPrefix() {
        // Action names are this prefix plus action.X or broadcast.X; receivers must filter on
        // exactly these strings.
        return "com.mivorio.dev665279.app975260." + "Radio257937" + ".PlaylistManager.";
    }

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String EXTRA_FILENAME = getExtraPrefix() + ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = getExtraPrefix() + ".extra.MAX_AGE_MILLISECS";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int before widening to long; used as
     * the max age when a LOAD intent lacks the extra.
     */
    private static final long ONE_DAY = 1000 * 60 * 60 * 24; // 1 day


    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Resource IDs of the four string arrays that EXPAND turns into tracks; each defaults to 0
     * when absent.
     */
    private static final String EXTRA_FILES_RES_ID = getExtraPrefix() + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = getExtraPrefix() + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = getExtraPrefix() + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = getExtraPrefix() + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = getExtraPrefix() + ".extra.PLAYLIST_ID";
    /**
     * Carries a PlaylistStatus name in ACTION_ERROR and PLAYLIST_NOT_LOADED broadcasts.
     */
    private static final String EXTRA_STATUS = getExtraPrefix() + ".extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = getExtraPrefix() + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * Local broadcasts sent by this service: LOADED carries the filename and playlist ID, EXPANDED
     * the playlist ID, SAVED the filename, and ERROR the status plus any known filename or ID.
     */
    static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Returns the current playlist saving/loading/expanding status, if known
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Stays UNKNOWN when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Must match the preferences name used in setStatus, since this static method reads what
        // the service instance wrote.
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev665279.app975260." + "Radio257937" + ".PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                String rawStatus = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                // The stored string was written by setStatus through status.name(), so valueOf
                // maps it back to the same constant.
                status = PlaylistStatus.valueOf(rawStatus);
            }
        }

        return status;
    }

    /** Sets the currently loaded/expanded playlist */
    static void setLoadedPlaylist(Playlist playlist) {
        // Lets other components supply the playlist that later EXPAND and SAVE requests operate
        // on.
        loadedPlaylist = playlist;
    }

    /** helper method */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, as with SAVE before any load, or a missing filename ends as
        // ERROR_SAVING with an error broadcast, and nothing is written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Wraps the playlist in a loader that writes it; held in the field, where onStartCommand
        // may mark it cancelled.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore != null) {
            try {
                playlistStore.save(this, filename);

                // Status becomes SAVED before the broadcast, so a receiver that calls getStatus
                // sees the final value.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);

            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
                return;
            }
        }
    }

    /**
     * Sets the playlist status
     */
    private void setStatus(PlaylistStatus status) {
        // Field and preferences are updated together: the field serves broadcasts and onDestroy,
        // and the preferences serve static getStatus callers.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev665279.app975260." + "Radio257937" + ".PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                // commit writes synchronously on the calling thread, which here is the worker
                // thread, so the status is stored before the next step runs.
                editor.commit();
            }
        }

    }

    /**
     * Helper method for broadcasting an error along with the current status
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which stage failed, for example ERROR_SAVING or
        // CANCELLED_LOADING.
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }


    static Playlist getLoadedPlaylist() { return loadedPlaylist; }
    /**
     * These read the persisted status, so they reflect the last setStatus call even for a
     * component with no reference to the service.
     */
    static boolean isExpanding(ContextWrapper context) { return getStatus(context) == PlaylistStatus.EXPANDING; }
    static boolean isLoadingOrExpanding(ContextWrapper context) { PlaylistStatus status = getStatus(context); return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING); }
    static boolean isSavingOrExpanding(ContextWrapper context) {  PlaylistStatus status = getStatus(context); return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING); }

    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // While the status is SAVING the loader is not marked cancelled, so a save under way keeps
        // running; otherwise a running or pending load is marked cancelled.
        if (status != PlaylistStatus.SAVING
                && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // An unfinished expansion is cancelled whatever the status.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so that isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives ONE_DAY, while createLoadIntent sends 0, which disables
                // the staleness check.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after loading because a CANCEL handled on the main thread can arrive
                // during the load; any of the three cancel signals wins over a loaded playlist,
                // which is then dropped.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    // broadcast the successful load
                    if (playlist != null) {
                        // AudioService hears of the load only once it is known not to be cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so a receiver calling getLoadedPlaylist
                        // gets this playlist.
                        loadedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // playlist wasn't loaded successfully
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is the one loadPlaylist set, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static playlist left by the last successful load, the
                // last expansion or setLoadedPlaylist; if there is none, it fails with
                // ERROR_EXPANDING.
                final Playlist playlist = loadedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a filename other than the empty string; a null
                // filename passes this test and is then rejected by savePlaylist with
                // ERROR_SAVING.
                final boolean shouldSave = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist expandedPlaylist = null;
                // A CANCEL handled before this intent was reached stops the expansion before any
                // resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (expander != null) {
                            // Each of the four IDs from the intent must name a string-array
                            // resource, because getStringArray is called with every one of them.
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Metadata is copied from the loaded playlist; only the tracks come
                            // from the arrays.
                            expander.title = playlist.title;
                            expander.author = playlist.author;
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;

                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that reached the builder while it ran causes the built playlist to be
                // dropped.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing loadedPlaylist before the broadcast means a following SAVE
                        // intent writes the expanded version.
                        loadedPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    if (shouldSave) {
                        // Saving runs after the EXPANDED broadcast, so receivers get
                        // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
                        savePlaylist(expandedPlaylist, filename);
                    }

                } else {
                    // Reached when no expanded playlist was built, for example when build returned
                    // null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and set again in savePlaylist, unless savePlaylist rejects
                // its input.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever loadedPlaylist holds at this moment, which may be the loaded
                // playlist or the expanded one.
                final Playlist playlist = loadedPlaylist;
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand

            }
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before the intent waits in the queue, so
        // CANCEL takes effect while the worker thread is still busy with an earlier intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf asks the service to stop; onDestroy then cancels any loader or builder
            // still running.
            stopSelf();
        }
        // The CANCEL intent is still passed to super and queued, and onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
