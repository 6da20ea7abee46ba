/*
 * Loads, expands and saves one playlist on an IntentService worker thread and reports each outcome
 * through local broadcasts. Every status change is committed to private SharedPreferences under
 * "STATUS", so the static helpers can read progress from any component without a running instance.
 * A load reads a file through PlaylistLoader and checks it against a maximum age; a successful
 * load becomes the static currentPlaylist and is passed to AudioService. Expand and save both
 * start from currentPlaylist, so they need an earlier load or a call to setCurrentPlaylist. Cancel
 * requests arrive on the main thread in onStartCommand and set flags that the worker checks after
 * each step.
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

public class Radio257942_PlaylistManager extends IntentService {
    /**
     * Actions dispatched by onHandleIntent; CANCEL is acted on in onStartCommand instead, so it
     * reaches work already in progress.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev665279.app975260.Radio257942.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev665279.app975260.Radio257942.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev665279.app975260.Radio257942.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev665279.app975260.Radio257942.PlaylistManager.action.CANCEL";

    /**
     * Results are sent through LocalBroadcastManager, each with CATEGORY_DEFAULT, so receivers
     * must be registered locally with a matching filter.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev665279.app975260.Radio257942.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev665279.app975260.Radio257942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev665279.app975260.Radio257942.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev665279.app975260.Radio257942.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev665279.app975260.Radio257942.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions, without the class segment, so senders must
     * use these exact constants.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Used as the max age when a LOAD intent lacks the extra; createLoadIntent always supplies 0
     * instead.
     */
    private static final long MILLISECS_IN_A_DAY = 86400000L;

    /**
     * Mirrors the persisted status for this instance; volatile because the main thread reads it in
     * onDestroy while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request on the main thread and read by the worker during LOAD and EXPAND.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader or saver ran last, so onStartCommand and onDestroy can mark it
     * CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static, so it outlives a single service instance; LOAD and EXPAND replace it on success, and
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Radio257942_PlaylistManager() {
        super("Radio257942_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which loadPlaylist treats as accepting a saved playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio257942_PlaylistManager.ACTION_LOAD, null, context, Radio257942_PlaylistManager.class);
        intent.putExtra(Radio257942_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio257942_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the playlist is stale, not found or unreadable, or when the task is
     * cancelled or failed. A cancelled task sets no status, so it stays LOADING; a failed task
     * sets ERROR_LOADING. Example: with a max age of 86400000, a file saved 90000000 ms ago is
     * STALE. A saved timestamp in the future (negative age) is stale unless the max age is
     * non-positive.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        Playlist playlist = null;

        fileTask = new Playlist.PlaylistLoader();
        if (fileTask != null) {
            try {
                // Taken before the load starts, so the time spent reading does not count toward
                // the playlist's age.
                long timestamp = System.currentTimeMillis();
                fileTask.load(this, filename);
                if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
                    long timelaps = timestamp - fileTask.timestamp;
                    // a non-positive max age accepts a saved playlist of any age
                    if (max_age_millisecs <= 0 || (timelaps >= 0 && timelaps <= max_age_millisecs)) {
                        playlist = fileTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (fileTask.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted value rather than the field, so it works from any ContextWrapper and
     * returns UNKNOWN when nothing has been stored yet. Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev665279.app975260.Radio257942.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The common start of the action and broadcast names, but not of the extra keys.
     */
    public static String getActionPrefix() { return "com.mivorio.dev665279.app975260.Radio257942.PlaylistManager.";}

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE works on without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio257942_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the save and goes straight to
     * ERROR_SAVING with an error broadcast; an IOException ends the same way.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces fileTask, so during the save onDestroy sees a task whose status is SAVING
            // and leaves it running.
            fileTask = new Playlist.PlaylistLoader(playlist);
            if (fileTask == null) {
                return;
            }
            try {
                fileTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent saved = new Intent();
                saved.setAction(Radio257942_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                saved.addCategory(Intent.CATEGORY_DEFAULT);
                saved.putExtra(Radio257942_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(saved);
                // Returning here keeps a successful save from falling through to the error status
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first, then the value is committed synchronously, so a readStatus call
     * made right after sees the new state.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev665279.app975260.Radio257942.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so a receiver can tell which operation failed and how. For
     * example, a save with an empty filename arrives as ERROR_SAVING with that filename attached.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(Radio257942_PlaylistManager.BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(Radio257942_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(Radio257942_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(Radio257942_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);

    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status, so they report the last value written, even by an
     * instance that has since stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast in this class goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // an unfinished save is left to complete; other file work is cancelled
        if (status != PlaylistStatus.SAVING &&
                fileTask != null && (fileTask.isPending() || fileTask.isRunning()))
        fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService runs this on its worker thread, one intent at a time in arrival order, so a
     * LOAD queued before an EXPAND finishes setting currentPlaylist first.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Radio257942_PlaylistManager.ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so a missing filename moves
                // from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Radio257942_PlaylistManager.EXTRA_FILENAME);
                // With no extra present, a one-day limit applies: a file saved 90000000 ms ago is
                // STALE, and one saved 80000000 ms ago is FRESH.
                long max_age_millisecs = intent.getLongExtra(Radio257942_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Radio257942_PlaylistManager.MILLISECS_IN_A_DAY);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, max_age_millisecs);
                    // Checked after loading: a cancel that arrives during the load turns the
                    // result into CANCELLED_LOADING. loadPlaylist may already have set FRESH by
                    // then; AudioService is notified only of an uncancelled load.
                    if (!cancelled && (fileTask == null || !fileTask.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                AudioService.onPlaylistLoaded(playlist);
                                Intent loaded = new Intent();
                                loaded.setAction(Radio257942_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                                loaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist reaches AudioService before it becomes
                                // currentPlaylist.
                                Radio257942_PlaylistManager.currentPlaylist = playlist;
                                loaded.putExtra(Radio257942_PlaylistManager.EXTRA_FILENAME, filename);
                                loaded.putExtra(Radio257942_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loaded);
                            }
                        } else {
                            Intent notloaded = new Intent();
                            notloaded.setAction(Radio257942_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            notloaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
                            notloaded.putExtra(Radio257942_PlaylistManager.EXTRA_STATUS, status.name());
                            notloaded.putExtra(Radio257942_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notloaded);
                        }
                    } else {
                        // This overwrites whatever status loadPlaylist stored, including FRESH.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (Radio257942_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // EXPAND builds on the playlist from an earlier LOAD or setCurrentPlaylist;
                // without one it ends in ERROR_EXPANDING with no id.
                Playlist basicplaylist = Radio257942_PlaylistManager.currentPlaylist;
                if (basicplaylist != null) {
                    final String expandedPlaylistId = basicplaylist.id;
                    // Callers must supply all four array ids. A missing one reads as 0, and
                    // Resources.getStringArray throws Resources.NotFoundException for an id that
                    // does not exist.
                    final int filesArrayId = intent.getIntExtra(Radio257942_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesArrayId = intent.getIntExtra(Radio257942_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsArrayId = intent.getIntExtra(Radio257942_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesArrayId = intent.getIntExtra(Radio257942_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Radio257942_PlaylistManager.EXTRA_FILENAME);
                    // Only an empty filename disables saving. A null filename with the flag set
                    // still reaches savePlaylist, which then reports ERROR_SAVING.
                    final boolean save_after_expanding = (!"".equals(filename) && intent.getBooleanExtra(Radio257942_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrives before building is caught here; one that arrives
                    // during building is caught by the expander check further down.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basicplaylist.id);
                        return;
                    } else if (basicplaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder takes its id and title from the basic playlist, then
                            // copies the description and type, and takes its tracks from the four
                            // resource arrays.
                            expander = new Playlist.PlaylistBuilder(basicplaylist.id, basicplaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesArrayId);
                                String[] titles = resources.getStringArray(titlesArrayId);
                                String[] descriptions = resources.getStringArray(descriptionsArrayId);
                                String[] trackTypes = resources.getStringArray(trackTypesArrayId);
                                expander.title = basicplaylist.title;
                                expander.description = basicplaylist.description;
                                expander.type = basicplaylist.type;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during building wins even if a playlist was produced; the result is
                    // then neither broadcast nor stored.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    } else if (playlist != null) {
                        // EXPANDED is stored before AudioService is told, and it is overwritten by
                        // SAVING and a save result when saving follows.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent expanded = new Intent();
                            expanded.setAction(Radio257942_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the basic one, so a later SAVE writes
                            // the expanded version.
                            Radio257942_PlaylistManager.currentPlaylist = playlist;
                            expanded.putExtra(Radio257942_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expanded);
                        }
                        if (save_after_expanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Radio257942_PlaylistManager.ACTION_SAVE.equals(action)) {
                // SAVE writes the static currentPlaylist; when it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist basicplaylist = Radio257942_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra(Radio257942_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(basicplaylist, filename);
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, which lets a cancel reach work the
     * worker is already doing rather than waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Radio257942_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileTask != null) {
                    fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The flags set above are what make the running worker step end early; stopSelf
                // then leads to onDestroy.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed to IntentService; in onHandleIntent a
        // CANCEL matches no action and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
