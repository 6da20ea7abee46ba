/*
 * Runs playlist work on the IntentService worker thread. A load intent reads a saved playlist
 * file. An expand intent builds a fuller playlist from string-array resources, using the id and
 * title of the current playlist. A save intent writes the current playlist to a file. Results go
 * to AudioService and out as local broadcasts, and the latest loaded or expanded playlist is kept
 * in a static field that other components read. Each step records a PlaylistStatus in a field and
 * in private SharedPreferences, so the static helpers can report progress from any context. Cancel
 * intents take effect in onStartCommand, on the main thread, while queued work may still be
 * running.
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

public class Radio257936_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names share ACTION_PREFIX. Extras use a separate prefix without the
     * Radio257936 segment, so receivers must build extra keys from EXTRA_PREFIX and not from the
     * action prefix.
     */
    private final static String ACTION_PREFIX = "com.mivorio.dev665279.app975260.Radio257936.";
    private final static String BROADCAST_PREFIX = ACTION_PREFIX + "PlaylistManager.broadcast.";
    private final static String EXTRA_PREFIX = "com.mivorio.dev665279.app975260.PlaylistManager.extra.";
    private final static String ACTION_CANCEL = ACTION_PREFIX + "PlaylistManager.action.CANCEL";
    private final static String ACTION_LOAD = ACTION_PREFIX + "PlaylistManager.action.LOAD";
    private final static String ACTION_SAVE = ACTION_PREFIX + "PlaylistManager.action.SAVE";
    private final static String ACTION_EXPAND = ACTION_PREFIX + "PlaylistManager.action.EXPAND";
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile. Once set, it stays true for the life of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * The loader and builder of the running job are kept in fields so onStartCommand and onDestroy
     * can cancel them from another thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    static private Playlist currentPlaylist;
    /**
     * In-memory copy of the last status passed to setStatus, which broadcastError and the
     * not-loaded broadcast put into their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio257936_PlaylistManager() {
        super("Radio257936_PlaylistManager");
    }

    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, so playlists loaded through
     * this intent are never reported STALE.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio257936_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when loading succeeds and the file is fresh enough; otherwise it
     * returns null and leaves the reason in status. A cancelled load sets no status here, so
     * onHandleIntent checks for cancellation itself.
     */
    private Playlist loadPlaylist(String filename, final long maxAgeMillis) {
        Playlist result = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is read before loading starts, so time spent reading the file is not
                // counted as file age.
                long currentTime = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {	// neither cancelled nor failed
                    long fileAgeMillis = currentTime - playlistStore.timestamp;
                    // With the default 86400000 ms and a file stamped 25 hours ago, the age is
                    // 90000000, which is over the limit, so the result is STALE. A timestamp in
                    // the future gives a negative age and is also treated as stale.
                    if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) { // saved file too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the status that setStatus saved, so it works without a reference to a running service.
     * It returns UNKNOWN if nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences savedData = context.getSharedPreferences(ACTION_PREFIX + "PlaylistManager", Context.MODE_PRIVATE);
        if (savedData != null && savedData.contains("STATUS"))
            result = PlaylistStatus.valueOf(savedData.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX + "PlaylistManager.";
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while a save is in progress, so destroying the service does
        // not interrupt a write that has started.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
            playlistBuilder.cancel();
        super.onDestroy();
    }

    /**
     * Broadcasts PLAYLIST_SAVED on success. Every other path, including a null playlist or a null
     * or empty filename, ends with ERROR_SAVING and an error broadcast that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                    broadcastManager.sendBroadcast(intent);
                    success = true;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Uses commit, which writes synchronously, so a getStatus call from another component right
     * afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences savedData = getSharedPreferences(ACTION_PREFIX + "PlaylistManager", Context.MODE_PRIVATE);
        if (savedData != null) {
            SharedPreferences.Editor savedDataEditor = savedData.edit();
            if (savedDataEditor != null) {
                savedDataEditor.putString("STATUS", status.name());
                savedDataEditor.commit();
            }
        }
    }

    /**
     * Sends the status from the field, so setStatus must be called before this to report the right
     * cause.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (filename != null)
            intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist aPlaylist) {
        currentPlaylist = aPlaylist;
    }

    /**
     * IntentService passes intents here one at a time on a single worker thread, so a load, expand
     * or save never overlaps another.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // loads or expands the current playlist 
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // The 24-hour default applies only when the extra is absent. createLoadIntent
                // always sets it to 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L); // default to 24 hours
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns, whatever it returned, so a
                    // cancel that arrives during loading wins over a result.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            AudioService.onPlaylistLoaded(playlist);
                            Intent returnIntent = new Intent();
                            returnIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
                            returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is updated before the broadcast, so receivers
                            // that call getCurrentPlaylist get the new one.
                            currentPlaylist = playlist;
                            returnIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                            returnIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(returnIntent);
                        }
                    } else {
                        // Covers STALE, NOT_FOUND and ERROR_LOADING. The STATUS extra tells
                        // receivers which of these happened.
                        Intent returnIntent = new Intent();
                        returnIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        returnIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                        returnIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                        broadcastManager.sendBroadcast(returnIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist partialPlaylist = null;
                String partialPlaylistId = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the playlist already in memory. With none, it reports
                // ERROR_EXPANDING with no playlist id.
                partialPlaylist = currentPlaylist;
                if (partialPlaylist != null) {
                    partialPlaylistId = partialPlaylist.id;
                    // Callers must supply all four string-array resource ids. The arrays are
                    // passed together to addTracks.
                    final int fileNameArrayId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                    final int titleArrayId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                    final int descriptionArrayId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                    final int typeArrayId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                    // A missing filename is null, and null passes this empty-string test. In that
                    // case, if auto-save is requested, savePlaylist runs and reports ERROR_SAVING.
                    final boolean autoSave = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false));
                    Playlist playlist = null;
                    // A cancel that arrived before building starts ends the job here, without
                    // touching the resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, partialPlaylist.id);
                        return;
                    } else if (partialPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder reuses the partial playlist's id and title, so the
                            // expanded playlist keeps the same id that receivers already know.
                            playlistBuilder = new Playlist.PlaylistBuilder(partialPlaylist.id, partialPlaylist.title);
                            if (playlistBuilder != null) {
                                String[] files = resources.getStringArray(fileNameArrayId);
                                String[] titles = resources.getStringArray(titleArrayId);
                                String[] descriptions = resources.getStringArray(descriptionArrayId);
                                String[] types = resources.getStringArray(typeArrayId);
                                playlist = playlistBuilder.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, partialPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent returnIntent = new Intent();
                            returnIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
                            returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            returnIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(returnIntent);
                        }
                        // The save runs after the expanded broadcast, so listeners hear about the
                        // expansion even if the save then fails.
                        if (autoSave)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, partialPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, partialPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                Playlist playlist = null;
                // savePlaylist sets SAVING again. If there is no current playlist, it reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                playlist = currentPlaylist;
                savePlaylist(playlist, intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a job the
        // worker thread is still running. stopSelf then leads to onDestroy, and the cancel intent
        // itself is still queued and ignored by onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null)
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistBuilder != null)
                playlistBuilder.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
