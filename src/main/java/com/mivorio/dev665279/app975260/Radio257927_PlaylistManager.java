/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome both as a LocalBroadcastManager broadcast and as a status name stored in
 * private SharedPreferences. A load reads a named file through Playlist.PlaylistLoader and rejects
 * it when it is stale; a loaded playlist goes to AudioService and into a static current-playlist
 * field. An expand builds a larger playlist from string-array resources on top of the current one,
 * publishes it the same way and can save it afterwards. Cancel requests are acted on in
 * onStartCommand on the main thread by setting volatile flags and loader or expander state, and
 * the worker checks these after each long step.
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
 * an IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio257927_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.mivorio.dev665279.app975260.Radio257927.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String EXTRA_PREFIX = "com.mivorio.dev665279.app975260.PlaylistManager.";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Drops the trailing dot of ACTION_PREFIX, so the preferences file is named after the prefix
     * without its final separator.
     */
    private static final String PREFERENCES_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String KEY_STATUS = "STATUS";
    /**
     * Static, so it outlives each service instance; the load and expand handlers and
     * setCurrentPlaylist write it, and getCurrentPlaylist reads it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns these, while onStartCommand and onDestroy read
     * them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set on the main thread by a cancel request and read by the worker once a load has finished
     * and before an expand begins.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value last written to preferences; broadcastError and the not-loaded broadcast
     * read it to report why an operation ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

    public Radio257927_PlaylistManager() {
        super("Radio257927_PlaylistManager");
    }

    /**
     * Initiate the loading of a playlist.
     *
     * @param context  context within which to create the intent
     * @param filename name of the playlist file to load
     * @return intent to pass to context.startService()
     */
    static Intent buildLoadIntent(final Context context, final String filename) {

        // The explicit component routes the intent to this service, and the action selects the
        // branch taken in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio257927_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Passing 0 matters because an intent without this extra gets a one-day limit (86400000
        // ms) in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no age limit
        return intent;
    }

    /**
     * Load a playlist from a file.
     *
     * @param filename name of the playlist file
     * @param maxAge maximum age in milliseconds of the stored playlist; 0 or less
     *               disables the age check
     * @return the loaded playlist or null
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        // Kept in a field so that a cancel request or onDestroy can reach the loader while load()
        // is running.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            // The time is taken before loading, so the age is measured from when the request
            // started, not from when the read finished.
            long currentTimeMillis = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // For example, with a stored timestamp of 1000, a start time of 5000 and maxAge 3000,
            // the age is 4000, so the next check marks the playlist STALE.
            long age = currentTimeMillis - loader.timestamp;
            // A negative age means the stored timestamp lies in the future; with a positive maxAge
            // this is also treated as stale.
            if ((maxAge > 0L) && ((age < 0) || (age > maxAge))) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // Returns null on cancel, loader failure, staleness or I/O error. On cancel the status is
        // left as the caller set it (LOADING).
        return playlist;
    }

    /**
     * @param context context to read shared preferences from
     * @return the last known status of the playlist
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // When nothing has been stored yet, UNKNOWN is returned.
        if ((prefs != null) && prefs.contains(KEY_STATUS)) {
            // setStatus stores enum names, so valueOf sees a constant name; any other stored
            // string would make valueOf throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * @return the prefix in front of all actions
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Set the current playlist
     *
     * @param playlist the playlist that is current
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, skips the save and falls through to the
        // ERROR_SAVING path below.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel during the write targets this save; onDestroy
            // leaves the loader alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // SAVED is stored before the broadcast, so receivers that query
                // isSavingOrExpanding already see the save as finished.
                setStatus(PlaylistStatus.SAVED);

                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(localIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both on invalid input and after an IOException; the filename in the error
        // broadcast may be null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * @return whether the status stored in prefs is EXPANDING
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @return whether the status stored in prefs is LOADING or EXPANDING
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * The field keeps a copy for broadcastError. commit writes synchronously, so isLoadingOrExpanding,
     * isSavingOrExpanding and isExpanding see the new state at once.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(KEY_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Is a playlist saving
     *
     * @return whether the status stored in prefs is SAVING or EXPANDING
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the status field for the error extra, so every caller stores the failure status
     * through setStatus first.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        // Null arguments are left out of the intent, so receivers must treat a missing filename or
        // playlist id as unknown.
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * Get the current playlist; this may be null if one has not yet been loaded.
     *
     * @return the current playlist or null
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so it already exists before any request reaches the worker thread; every
        // broadcast in this class uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not interrupted, so the file write can complete; during any other work
        // the loader is marked CANCELLED directly through its state field.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the request arrives, so cancellation takes effect at once
        // instead of waiting behind the request the worker is handling.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed to the superclass, which queues it; onHandleIntent
        // does nothing for that action.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored first so that isLoadingOrExpanding reports true for the whole load,
                // including the empty-filename error case.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day is the default only when the extra is absent; buildLoadIntent always
                // passes 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after loadPlaylist returns, so a playlist that loaded successfully
                    // is still discarded and reported as CANCELLED_LOADING if a cancel arrived
                    // meanwhile.
                    if (cancelled ||
                            ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        // AudioService receives the playlist before the static field changes and
                        // before receivers of the loaded broadcast are told.
                        AudioService.onPlaylistLoaded(playlist);
                        Intent localIntent = new Intent();
                        if (playlist != null) {
                            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(localIntent);
                        }
                    } else {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(localIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Stored before any check, so isExpanding, isLoadingOrExpanding and
                // isSavingOrExpanding all report true while the expand runs.
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy of the static field, so the whole expand works from one playlist
                // even if setCurrentPlaylist is called from elsewhere meanwhile.
                Playlist currentPlaylist = Radio257927_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    String currentPlaylistId = currentPlaylist.id;

                    /*
                     * Handle action expand
                     */
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off the save; a null filename with the flag set
                    // passes here, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(playlistFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    /* Expand the playlist if necessary */
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The builder keeps the id and title of the current playlist, so
                                // receivers see the same playlist id after expansion.
                                expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                                if (expander != null) {
                                    /* extract the expanded playlist from resources */
                                    String[] filenames = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] types = resources.getStringArray(trackTypesResId);
                                    // The current playlist's metadata is carried over so that only
                                    // the track list differs in the expanded playlist.
                                    expander.description = currentPlaylist.description;
                                    expander.author = currentPlaylist.author;
                                    expander.imageUrl = currentPlaylist.imageUrl;
                                    expander.extras = currentPlaylist.extras;
                                    // The four arrays are passed together to addTracks.
                                    expandedPlaylist = expander.addTracks(filenames, titles, descriptions, types).build();
                                }
                            }
                        }
                    }

                    // Checked after build, so an expansion cancelled while running is discarded
                    // even if build returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        // EXPANDED is stored before any save; savePlaylist then moves the status
                        // on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. The static field switches
                        // to the expanded playlist only below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }

                    /* Let the world know about the expanded playlist */
                    if (expandedPlaylist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Radio257927_PlaylistManager.currentPlaylist = expandedPlaylist;
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(localIntent);
                    }

                    /* Save the playlist if required after expanding */
                    if (expandedPlaylist != null) {
                        // Runs after the expanded broadcast, so receivers hear of the expansion
                        // before the save result.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, playlistFilename);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, and the error broadcast
                    // carries neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist stores SAVING again; with no current playlist it ends in
                // ERROR_SAVING and an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

}
