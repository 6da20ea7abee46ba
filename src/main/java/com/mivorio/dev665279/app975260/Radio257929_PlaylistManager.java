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
 * {@link IntentService} for managing and maintaining app playlists.
 * <p>
 * This runs in its own thread and allows long-running operations like loading and storing
 * playlists to be easily offloaded from the main UI thread.
 */
public class Radio257929_PlaylistManager extends IntentService {
    // Key PlaylistManager actions handled by this service.
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD"; // use intent extra
                                                                 // EXTRA_FILENAME to read from file
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE"; // saves the current
                                                                 // playlist
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    /**
     * ACTION_CANCEL is acted on in onStartCommand on the main thread rather than waiting in the
     * work queue, so it can reach work already running in onHandleIntent.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    // Key PlaylistManager extra keys.
    // Used to indicate the system file path to load/save the playlist.
    private static final String EXTRA_FILENAME = "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME";
    // Used to indicate the maximum allowed age of the loaded playlist in milliseconds. If older then loading fails.
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * These four extras name string arrays used by ACTION_EXPAND; an ID left at the default 0
     * makes getStringArray throw Resources.NotFoundException.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Optional extra that can be set to true to indicate that the playlist should be saved to file
     * after expanding the loaded playlist.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // The key for returning the playlist status. See PlaylistStatus enum for possible values.
    private static final String EXTRA_STATUS = "com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS";
    // Used to return the ID of the playlist that was loaded or expanded.
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID";
    // Key PlaylistManager broadcast actions.
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";
    // Default maximum age of a loaded playlist: one day.
    private static final long DEFAULT_MAX_AGE_MILLIS = 24*60*60*1000L;
    // SharedPreferences for storing the status of the service.
    private static final String SHARED_PREFERENCES = "com.mivorio.dev665279.app975260.Radio257929.PlaylistManager";
    /**
     * Holds PlaylistStatus.name(); getStatus converts it back with valueOf, so renaming an enum
     * constant breaks values already stored.
     */
    private static final String SHARED_PREFERENCES_STATUS_KEY = "STATUS";
    // Local state
    private volatile Playlist.PlaylistLoader loader;
    /**
     * loader and expander are written on the worker thread and read in onStartCommand and
     * onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by ACTION_CANCEL; load and expand check it before publishing a result.
     */
    private volatile boolean cancelled;
    // Manages local broadcast intents
    private LocalBroadcastManager broadcastManager;
    /**
     * Last status passed to setStatus; broadcasts report this value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so every service instance and every caller of getCurrentPlaylist share it, and it
     * outlives onDestroy within the process.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates a <code>PlaylistManager</code> intent service.
     */
    public Radio257929_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Radio257929_PlaylistManager.class.getSimpleName());
    }

    /**
     * Broadcasts error message for the given filename and optional playlist ID.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whatever status was last set, so callers must call setStatus before
        // broadcastError.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the prefix used for key constants.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev665279.app975260.Radio257929.PlaylistManager.";
    }

    /**
     * Returns the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a load intent for the given playlist filename, with no maximum age.
     * @param packageContext used to create the intent.
     * @param filename the playlist filename to load.
     */
    static Intent createLoadIntent(Context packageContext, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, packageContext, Radio257929_PlaylistManager.class);
        intent.putExtra(Radio257929_PlaylistManager.EXTRA_FILENAME, filename);
        // 0 disables the age check in loadPlaylist; without this extra onHandleIntent would apply
        // the one-day default.
        intent.putExtra(Radio257929_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the current playlist manager status based on the stored Service status.
     * @param context the app context.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if(prefs != null) {
            if(prefs.contains(SHARED_PREFERENCES_STATUS_KEY)) {
                // valueOf throws IllegalArgumentException if the stored string is not the name of
                // a PlaylistStatus constant.
                status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFERENCES_STATUS_KEY,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Returns <code>true</code> if the <code>Radio257929_PlaylistManager</code> is expanding a
     * playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns <code>true</code> if the <code>Radio257929_PlaylistManager</code> is loading or
     * expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here as well.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns <code>true</code> if the <code>Radio257929_PlaylistManager</code> is saving or
     * expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as saving because an expand request can end with savePlaylist.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Store the current playlist object.
     * @param playlist the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Loads a playlist from the given filename, checking to make sure that it's not older then the given
     * maximum age in milliseconds.
     * @param filename the filename to load.
     * @param maxAgeMillis the maximum age in milliseconds.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // Taken before load, so time spent reading the file does not add to the playlist's
                // age.
                long processStartTime = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    // Check to ensure the loaded playlist is not too old.
                    long ageMillis = processStartTime - loader.timestamp;
                    // A maxAgeMillis of 0 or less accepts any age. With the one-day limit of
                    // 86,400,000 ms, a timestamp 90,000,000 ms before the start is STALE; a
                    // timestamp after the start gives a negative age and is also STALE.
                    if (maxAgeMillis <= 0L || (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else { // stale playlist
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if(loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException fnfe) { // doesn't exist
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ie) { // error reading
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null when the file is missing, unreadable, stale, cancelled or failed; a cancelled
        // loader leaves the status unchanged here.
        return playlist;
    }

    /**
     * Saves the given playlist to the given filename.
     * @param playlist the playlist to save.
     * @param filename the filename to which the playlist should be saved.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
        // broadcast.
        if((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field lets onStartCommand and onDestroy reach the save in
            // progress.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent); // send to receivers
                // Returning skips the shared error path below, which handles both rejected
                // arguments and IOException.
                return;
            }
            catch(IOException ie) { // error saving
                ie.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the current status in the service.
     * @param status the new status to set.
     */
    private void setStatus(PlaylistStatus status) {
        // Store status in local shared preferences so that it can be checked by app components.
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(SHARED_PREFERENCES_STATUS_KEY, status.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // already sees the new value.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get reference to the local broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load is cancelled when the service is destroyed, but not while status is SAVING, so a
        // save in progress can complete.
        if(status != PlaylistStatus.SAVING && loader != null
                && (loader.isLoading() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // request cancellation
        }
        if(expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel(); // cancel expand task
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // The filename of the playlist to load.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day; createLoadIntent always passes 0 instead.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLIS); // default to one day
                // Only load if a filename is specified.
                if(filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any cancellation source turns the result into CANCELLED_LOADING: the flag,
                    // the loader, or an expander left from an earlier request.
                    if(!cancelled && (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            AudioService.onPlaylistLoaded(playlist);
                            // Broadcast that the playlist was loaded.
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before sending so receivers calling getCurrentPlaylist see
                                // the playlist named in the broadcast.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent); // send to receivers
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left, for example NOT_FOUND, STALE
                            // or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistID = null;
                int filesResID = 0, titlesResID = 0, descriptionsResID = 0, trackTypesResID = 0;
                String filename = null;
                boolean saveAfterExpanding = false;
                // Expanding works on the static current playlist, not on anything in the intent;
                // with none loaded it reports ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                if(playlist != null) {
                    playlistID = playlist.id; // ID of the current playlist to expand
                    filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, filesResID);
                    titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, titlesResID);
                    descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                            descriptionsResID);
                    trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                            trackTypesResID);
                    filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so the save flag is still read;
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    if(!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist newPlaylist = null;
                    // If playlist expand not cancelled
                    if(!cancelled) {
                        if (playlist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The new playlist keeps the current ID and title and copies
                                // description, title, author and imageUrl; its tracks come only
                                // from the four resource arrays.
                                expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                                if (expander != null) {
                                    String fileUrls[] = res.getStringArray(filesResID);
                                    String titles[] = res.getStringArray(titlesResID);
                                    String descriptions[] = res.getStringArray(descriptionsResID);
                                    String trackTypes[] = res.getStringArray(trackTypesResID);
                                    expander.description = playlist.description;
                                    expander.title = playlist.title;
                                    expander.author = playlist.author;
                                    expander.imageUrl = playlist.imageUrl;
                                    newPlaylist = expander.addTracks(fileUrls, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    else {// Playlist expand cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    if(expander == null || !expander.isCancelled()) {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(newPlaylist);
                            if (newPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast so receivers reading
                                // getCurrentPlaylist get the expanded playlist.
                                currentPlaylist = newPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id); // playlist ID
                                broadcastManager.sendBroadcast(broadcastIntent); // send to receivers
                            }
                            // Runs after the EXPANDED broadcast, so receivers see EXPANDED before
                            // SAVING and SAVED.
                            if (saveAfterExpanding) { // save the expanded playlist to file
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if(ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again only when its arguments are valid; otherwise
                // ERROR_SAVING follows directly.
                setStatus(PlaylistStatus.SAVING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if(ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService handles intents one at a time on its worker thread, so a queued cancel
        // would run only after the work it targets; it is intercepted here instead.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // request cancellation
            }
            if(expander != null) {
                expander.cancel(); // cancel expand task
            }
            // Stopping the service also triggers onDestroy, which repeats the cancellation
            // requests.
            stopSelf();
        }
        // The cancel intent is still passed on and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
