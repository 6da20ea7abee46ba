/*
 * An IntentService that loads a saved playlist from a file, expands the current playlist with
 * per-track titles, descriptions and types from string-array resources, and saves it back to a
 * file, handling one request at a time on its worker thread. The working playlist lives in the
 * static currentPlaylist, which LOAD and EXPAND replace and which EXPAND and SAVE read, so a LOAD
 * has to succeed before EXPAND or SAVE has anything to work on. Every status change is written to
 * SharedPreferences, so the static status checks work from any component without reaching this
 * instance. Results go out as local broadcasts, and a CANCEL request is acted on at once in
 * onStartCommand, on the main thread, by flagging the active loader or builder.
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
 * An {@link android.app.IntentService} subclass for loading/building an expanded version
 * of a "Simple" playlist as a new instance of the {@link Playlist} class.
 * Expanding a "Simple" playlist will result in a playlist where each track has title and
 * description embedded, from loaded string-arrays.
 */
public class Radio257947_PlaylistManager extends IntentService {

    /**
     * Request actions are this prefix followed by "action.LOAD", "action.EXPAND", "action.SAVE" or
     * "action.CANCEL"; the broadcast actions below are full strings of their own.
     */
    private static final String ACTIONPREFIX = "com.mivorio.dev665279.app975260.Radio257947.PlaylistManager.";
    /**
     * Sent through LocalBroadcastManager with CATEGORY_DEFAULT; an ERROR broadcast carries
     * EXTRA_STATUS and, when known, the filename or playlist id.
     */
    private static final String BROADCASTACTION_ERROR = "com.mivorio.dev665279.app975260.Radio257947.PlaylistManager.broadcast.ERROR";
    private static final String BROADCASTACTION_PLAYLIST_EXPANDED = "com.mivorio.dev665279.app975260.Radio257947.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCASTACTION_PLAYLIST_LOADED = "com.mivorio.dev665279.app975260.Radio257947.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCASTACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev665279.app975260.Radio257947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCASTACTION_PLAYLIST_SAVED = "com.mivorio.dev665279.app975260.Radio257947.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME";
    /**
     * The four resource id extras name string arrays read by EXPAND; a missing one is read as 0.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID";
    /**
     * LOAD falls back to ONEDAY when this extra is absent; a value of 0 or less turns the age
     * check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * 24 h × 3600 s × 1000 ms = 86400000 ms.
     */
    private static final long ONEDAY = 86400000L;
    /**
     * setStatus stores the status constant's name under this key in the SHAREDPREFS_FILENAME
     * preferences file, and getStatus reads it back.
     */
    public static final String STATUS_KEY = "STATUS";
    public static final String SHAREDPREFS_FILENAME = "com.mivorio.dev665279.app975260.Radio257947.PlaylistManager";
    /**
     * Static, so it outlives the service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Both are set on the worker thread and cancelled from the main thread, hence volatile; each
     * keeps the last builder or loader after its request ends.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader fileLoader;

    static Intent createLoadIntent(Context context, String filePath) {
        Intent i = new Intent(
                Radio257947_PlaylistManager.ACTIONPREFIX + "action.LOAD",
                null, context, Radio257947_PlaylistManager.class);
        i.putExtra(Radio257947_PlaylistManager.EXTRA_FILENAME, filePath);
        // A max age of 0 makes loadPlaylist accept the saved playlist however old it is.
        i.putExtra(Radio257947_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    public static String getActionPrefix() {
        return ACTIONPREFIX;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
     * the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(Radio257947_PlaylistManager.SHAREDPREFS_FILENAME, Context.MODE_PRIVATE);
        if (Radio257947_PlaylistManager.isNotNullAndHasKey(sharedPreferences, STATUS_KEY)) {
            // The stored value stays as last written, and onDestroy does not reset it.
            result = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    /**
     * Both checks read the persisted status, so they answer without a running service.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio257947_PlaylistManager.getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio257947_PlaylistManager.getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        return Radio257947_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    }

    public Radio257947_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Radio257947_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any request is handled; every broadcast in this class depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect even while another request is still running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if ((Radio257947_PlaylistManager.ACTIONPREFIX + "action.CANCEL").equals(action)) {
                // Never reset for this instance, so any LOAD or EXPAND handled afterwards by it is
                // reported as cancelled.
                cancelled = true;
                if (fileLoader != null) {
                    // The loader's state is assigned directly; loadPlaylist and onHandleIntent
                    // then see isCancelled() once load returns.
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private volatile boolean cancelled = false;

    @Override
    public void onDestroy() {
        // cancel any unfinished work before terminating
        if ((status != PlaylistStatus.SAVING) && ((fileLoader != null) && (fileLoader.isLoading() || fileLoader.isRunning()))) { // it's possible to reach here with fileLoader = null
            // A save in progress is left alone; only a loader that is loading or running is
            // cancelled.
            fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Cancels a builder still building or waiting to build.
        if ((expander != null) && (expander.isRunning() || expander.isPending())) { // it's possible to reach here with expander = null
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Loads the playlist saved in the given file. A positive maxAge rejects a playlist
     * saved longer ago than that, marking it as stale.
     *
     * @return the loaded playlist, or null if it could not be loaded or is stale
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        final long ageLimit = maxAge; // in milliseconds
        // Kept in the field so onStartCommand and onDestroy can cancel this load.
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // Taken before load, so the time spent reading the file is not counted in the age.
                long unixTime = System.currentTimeMillis();
                fileLoader.load(this, filename);
                // On a cancel the status is left as it was (LOADING when called from
                // onHandleIntent); a failure without an exception sets ERROR_LOADING. Both return
                // null.
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    // This is negative when timestamp is later than now, for example after a clock
                    // change, and with a positive limit that counts as stale. Example: a limit of
                    // 86400000 and a playlist saved 2 h earlier give 7200000, which is accepted.
                    long age = unixTime - fileLoader.timestamp;
                    // A limit of 0 or less accepts any age, which is what createLoadIntent asks
                    // for.
                    if ((ageLimit <= 0L) || ((age >= 0L) && (age <= ageLimit))) {
                        // loading succeeded, a fresh playlist exists
                        playlist = fileLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // the saved playlist is older than allowed
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (fileLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * @param playlist a {@link Playlist} object to write out, saved with the path set
     *                 in the filename parameter.
     * @param filename the path / filename where to save the playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING
        // below.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            // Set again here because EXPAND reaches this method without going through the SAVE
            // branch.
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loading loader; onDestroy checks for SAVING so it will not cancel this
            // one.
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader != null) {
                try {
                    // save the new playlist
                    fileLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(Radio257947_PlaylistManager.BROADCASTACTION_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    // Returning here skips the error status and error broadcast at the end.
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Reached on bad arguments or an IOException; the filename is left out of the broadcast
        // when null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((Radio257947_PlaylistManager.ACTIONPREFIX + "action.LOAD").equals(action)) {
                // attempts to load the playlist file defined by the input parameters
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no max age extra the limit is one day, e.g. a file saved 25 h ago comes
                // back as STALE.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Radio257947_PlaylistManager.ONEDAY);
                if (!"".equals(filename) && (filename != null)) {
                    // Either returns a playlist with status FRESH, or returns null having set
                    // NOT_FOUND, STALE or ERROR_LOADING, or leaves LOADING on a cancel.
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // when cancelled while loading or expanding, return now
                    if (cancelled
                            || ((fileLoader != null) && fileLoader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        // Reports a cancel even if a playlist was loaded, and it is then
                        // discarded.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            // loading succeeded
                            AudioService.onPlaylistLoaded(playlist);
                            // AudioService is notified before currentPlaylist is replaced, and
                            // currentPlaylist before listeners are told.
                            Intent broadcast = new Intent();
                            broadcast.setAction(Radio257947_PlaylistManager.BROADCASTACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sendBroadcast so receivers calling getCurrentPlaylist see
                            // the new playlist.
                            Radio257947_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // loading failed
                        final Intent broadcast = new Intent();
                        broadcast.setAction(Radio257947_PlaylistManager.BROADCASTACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells listeners why loading failed: NOT_FOUND, STALE or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // A null or empty filename never reaches loadPlaylist; the error broadcast has
                    // no filename extra when it is null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((Radio257947_PlaylistManager.ACTIONPREFIX + "action.EXPAND").equals(action)) {
                Playlist playlist; // holds a new playlist with progress
                // Set before the null check, so a missing current playlist still passes through
                // EXPANDING to ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Intent broadcast;
                final Playlist expandedPlaylist; // holds a new playlist with progress
                // Snapshot of the shared playlist, so a later setCurrentPlaylist does not change
                // what this run expands.
                final Playlist oldPlaylist = currentPlaylist; // playlist to expand
                if (oldPlaylist != null) {
                    final String oldPlaylistId = oldPlaylist.id; // to return with broadcast result as playlist id
                    playlist = null;
                    // An id left at 0 makes getStringArray throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, e.g. save requested without a filename
                    // gives true, and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel received before building starts returns without touching resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts from the old playlist's id and title, and
                            // metadata is copied below; the tracks come from the four arrays.
                            expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                            if (expander != null) {
                                // read resources as arrays of strings
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // construct an expanded version of the standard playlist
                                expander.description = oldPlaylist.description;
                                expander.imageUrl = oldPlaylist.imageUrl;
                                expander.author = oldPlaylist.author;
                                expander.category = oldPlaylist.category;
                                // The builder may be cancelled from the main thread while this
                                // runs; the result is checked afterwards.
                                playlist = expander.
                                        addTracks(files, titles, descriptions, trackTypes).
                                        build();
                            }
                        }
                    }
                    // when cancelled while expanding, return now
                    if ((expander != null) && expander.isCancelled()) {
                        // A cancel during building wins even when build returned a playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (playlist != null) {
                        // expanding succeeded
                        expandedPlaylist = playlist;
                        // Status moves to EXPANDED before any save, then to SAVING and SAVED or
                        // ERROR_SAVING, each with its own broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist before currentPlaylist
                        // is replaced with it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            broadcast = new Intent();
                            broadcast.setAction(Radio257947_PlaylistManager.BROADCASTACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before sendBroadcast so receivers read the expanded
                            // playlist.
                            Radio257947_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saves after the EXPANDED broadcast, so listeners hear of the expansion
                        // first.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when building produced no playlist, for example when
                        // getResources returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    // No current playlist to expand, so the error broadcast carries neither
                    // filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((Radio257947_PlaylistManager.ACTIONPREFIX + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist or a missing filename, savePlaylist ends in
                // ERROR_SAVING.
                savePlaylist(Radio257947_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if ((Radio257947_PlaylistManager.ACTIONPREFIX + "action.CANCEL").equals(action)) {
                // no need to broadcast anything to listeners if cancelled!
            }
        }
    }

    private static boolean isNotNullAndHasKey(SharedPreferences prefs, String key) {
        // True only when both arguments are non-null and the key is present.
        boolean result = false;
        if ((prefs != null)
                && (key != null)
                && prefs.contains(key))
            result = true;
        return result;
    }

    private void setStatus(PlaylistStatus value) {
        // The field is set first because broadcastError and the NOT_LOADED broadcast read it.
        status = value;
        SharedPreferences prefs = getSharedPreferences(Radio257947_PlaylistManager.SHAREDPREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Radio257947_PlaylistManager.STATUS_KEY, status.name());
                // commit writes synchronously, so getStatus in other components sees the new value
                // once this returns.
                editor.commit();
            }
        }
    }

    /**
     * Sends whatever status was last set, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(Radio257947_PlaylistManager.BROADCASTACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }
}
