/*
 * An IntentService that loads a playlist from a file, expands the current playlist with tracks
 * from string-array resources, and saves it back to a file. Every step records a PlaylistStatus in
 * both a field and SharedPreferences, so other components can poll it through readStatus and the
 * is… helpers. Results go out as local broadcasts, and AudioService is told about each new
 * playlist. The static currentPlaylist is shared state: a load sets it, and expand and save read
 * it, so a successful load must come before either. A cancel intent reaches onStartCommand on the
 * main thread and sets volatile flags that the worker thread checks between steps.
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
 * IntentService handles queued intents one at a time on a single worker thread, so load, expand
 * and save never overlap; only onStartCommand and onDestroy run alongside them.
 */
public class Radio257952_PlaylistManager extends IntentService {
    /**
     * This preferences file holds only the status name under PLAYLIST_MANAGER_STATUS, so the
     * status can be read without binding to the service.
     */
    static final String PLAYLIST_MANAGER_PREFS_NAME = "com.mivorio.dev665279.app975260.Radio257952.PlaylistManager";

    static final String PLAYLIST_MANAGER_STATUS = "STATUS";

    /**
     * getPrefix returns a literal, so calling it from these static initializers does not depend on
     * field initialization order.
     */
    static final String INTENT_ACTION_LOAD_PLAYLIST = getPrefix() + "action.LOAD";

    static final String INTENT_ACTION_SAVE_PLAYLIST = getPrefix() + "action.SAVE";

    static final String INTENT_ACTION_EXPAND_PLAYLIST = getPrefix() + "action.EXPAND";

    static final String INTENT_ACTION_CANCEL_EXPAND = getPrefix() + "action.CANCEL";

    static final String INTENT_EXTRA_FILENAME = "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME";

    static final String INTENT_EXTRA_FILES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID";

    static final String INTENT_EXTRA_TITLES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID";

    static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Holds a long in milliseconds; zero or a negative value turns off the staleness check in
     * loadPlaylist.
     */
    static final String INTENT_EXTRA_MAX_AGE = "com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String INTENT_EXTRA_PLAYLIST_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID";

    static final String INTENT_EXTRA_STATUS = "com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS";

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86400000.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = 86400000; // 1 day

    static final String PLAYLIST_LOADED_BROADCAST_ACTION = getPrefix()+"broadcast.PLAYLIST_LOADED";

    static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = getPrefix()+"broadcast.PLAYLIST_NOT_LOADED";

    static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = getPrefix()+"broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_SAVED_BROADCAST_ACTION = getPrefix()+"broadcast.PLAYLIST_SAVED";

    /**
     * Carries the current status name, plus the filename or playlist id when the caller knows it.
     */
    static final String ERROR_BROADCAST_ACTION = getPrefix()+"broadcast.ERROR";

    /**
     * Static so it outlives each service instance, which ends once its queue is empty; the load
     * and expand steps replace it, and the save step reads it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a cancel intent and never reset, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Shared between loading and saving; onStartCommand and onDestroy cancel it by writing its
     * state directly.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistBuilder expander;

    private LocalBroadcastManager broadcastManager;

    public Radio257952_PlaylistManager() {
        super("Radio257952_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(INTENT_ACTION_LOAD_PLAYLIST,
                null,
                context,
                Radio257952_PlaylistManager.class);

        intent.putExtra(INTENT_EXTRA_FILENAME, playlistFilename);

        // A max age of 0 fails the maxAge > 0 test in loadPlaylist, so loads started from this
        // intent never report STALE.
        intent.putExtra(INTENT_EXTRA_MAX_AGE, 0L);

        return intent;
    }

    /**
     * Returns null when the load was cancelled, failed, stale, not found or hit an IOException.
     * Callers tell these apart by the status set here; a cancelled loader leaves the status
     * unchanged and a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        try {
            // get current time.
            long currentTime = System.currentTimeMillis();

            // load playlist
            loader = new Playlist.PlaylistLoader();
            if (loader == null) return playlist;
            // A FileNotFoundException from load or getPlaylist is mapped to NOT_FOUND below, and
            // any other IOException to ERROR_LOADING.
            loader.load(this, filename);

            // stop if loading was cancelled or failed.
            if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasFailed()) return playlist;

            // check local playlist is not too far behind current time (if specified).
            boolean requireDownload = false;
            long playlistDate = loader.timestamp;
            // Example: with maxAge 86400000 and a timestamp 90000000 ms old, the age exceeds
            // maxAge and the playlist is STALE; a timestamp in the future gives a negative age and
            // is also STALE.
            long playlistAge = currentTime-playlistDate;
            if (maxAge > 0) {
                requireDownload = playlistAge < 0 || playlistAge > maxAge;
            }
            if (requireDownload) {
                setStatus(PlaylistStatus.STALE);

                return playlist;
            }

            // construct playlist
            playlist = loader.getPlaylist(this);
            // FRESH is set only after the Playlist has actually been built.
            setStatus(PlaylistStatus.FRESH);
        }
        catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Starts true so that null or empty input and a failed write both reach ERROR_SAVING and
        // an error broadcast; only a completed save clears it.
        boolean errorOccurred = true;

        if (playlist != null  && filename != null && !"".equals(filename)) {

            // While the status is SAVING, onDestroy leaves the loader running.
            setStatus(PlaylistStatus.SAVING);

            // Replaces the shared loader, so a cancel arriving now targets this save rather than
            // an earlier load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;

            try {
                loader.save(this, filename);
                errorOccurred = false;
                setStatus(PlaylistStatus.SAVED);
                Intent saveBroadcast = new Intent();
                saveBroadcast.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
                saveBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                saveBroadcast.putExtra(INTENT_EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(saveBroadcast);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        if (errorOccurred) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        // Reads the status field as it stands, so callers set the status before calling this.
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(ERROR_BROADCAST_ACTION);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra(INTENT_EXTRA_STATUS, status.name());
        if (fileName != null) errorBroadcast.putExtra(INTENT_EXTRA_FILENAME, fileName);
        if (playlistId != null) {
            errorBroadcast.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorBroadcast);
    }

    /**
     * commit() writes synchronously on the calling thread, so the stored value is in place before
     * this method returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME,
                                                        MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MANAGER_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
     * the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME,
                MODE_PRIVATE);
        if (preferences != null && preferences.contains(PLAYLIST_MANAGER_STATUS)) {
            status = PlaylistStatus.valueOf(
                    preferences.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks read the persisted value, so they report the last status written, even after
     * this service instance has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getPrefix() {
        return "com.mivorio.dev665279.app975260.Radio257952.PlaylistManager" + ".";
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // All broadcasts go through this LocalBroadcastManager, so only receivers inside the app
        // get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();
        if (INTENT_ACTION_LOAD_PLAYLIST.equals(action)) {
            // LOADING is persisted before the filename is checked, so pollers see loading for the
            // whole time loadPlaylist runs.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(INTENT_EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLISECS);

            boolean loadFailed = true;
            if (filename != null &&  !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAge);
                // cancelled?
                if (cancelled ||
                        (loader !=  null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    // Any of the three cancel signals wins over the result, even a playlist that
                    // loaded, and the caller gets CANCELLED_LOADING through the error broadcast.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    loadFailed = false;
                    // signal playlist loaded to listening activities
                    if (playlist != null) {
                        // update AudioService
                        AudioService.onPlaylistLoaded(playlist);
                        // AudioService has already been given the new playlist; currentPlaylist is
                        // replaced before listeners receive its id.
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(INTENT_EXTRA_FILENAME, filename);
                        broadcast.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }

                if (loadFailed) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here may be STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra(INTENT_EXTRA_STATUS, status.name());
                    broadcast.putExtra(INTENT_EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else {
                // A null or empty filename is reported as ERROR_LOADING without touching the
                // loader.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        }
        else if (INTENT_ACTION_EXPAND_PLAYLIST.equals((action))) {
            Playlist playlist = null;

            setStatus(PlaylistStatus.EXPANDING);
            // Stays "" only on the branch with no current playlist, and that branch broadcasts a
            // null id instead.
            String playlistId = "";
            if (currentPlaylist != null) {
                playlistId = currentPlaylist.id;

                // An absent extra gives 0, which is never a valid resource id, so getStringArray
                // throws Resources.NotFoundException for it.
                int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                boolean saveAfter = false;
                // A null filename also passes this test, because "".equals(null) is false;
                // savePlaylist then rejects it and reports ERROR_SAVING.
                if (!"".equals (filename)) {
                    saveAfter = intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                String[] filenames;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;

                // Checks the flag before any resource work, so a cancel that arrived earlier skips
                // the build entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder copies id, title, author, link, description and image URL
                        // from the current playlist, then adds tracks from four parallel resource
                        // arrays.
                        expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                        if (expander != null) {
                            filenames = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);
                            expander.author = currentPlaylist.author;
                            expander.link = currentPlaylist.link;
                            expander.description = currentPlaylist.description;
                            expander.imageUrl = currentPlaylist.imageUrl;
                            playlist = expander.addTracks(filenames,
                                    titles,
                                    descriptions,
                                    trackTypes
                            ).build();
                        }
                    }
                }

                // cancelled ?
                if (expander != null && expander.isCancelled()) {
                    // The builder can be cancelled from onStartCommand while build runs; this
                    // check comes before the null test, so any result is dropped.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    // EXPANDED may be overwritten at once by the SAVING, SAVED or ERROR_SAVING
                    // status that savePlaylist sets when saveAfter is true.
                    setStatus(PlaylistStatus.EXPANDED);

                    // update playlist for AudioService
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one, so a later save writes
                        // the expanded version.
                        currentPlaylist = playlist;
                        broadcast.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    if (saveAfter) {
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else {
                // Expanding needs a playlist from an earlier load.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (INTENT_ACTION_SAVE_PLAYLIST.equals(action)) {
            // SAVING is set here and again inside savePlaylist; with a null currentPlaylist or
            // filename it ends as ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }
        else if (INTENT_ACTION_CANCEL_EXPAND.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // This runs on the main thread while onHandleIntent may be busy, which is why the
            // flags it writes are volatile.
            if (INTENT_ACTION_CANCEL_EXPAND.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Sets the loader state directly rather than calling a method, and does so
                    // whether the loader is loading or saving.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // The cancel intent is still passed to super below and queued, but onHandleIntent
                // ignores it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Leaves a loader alone during SAVING so that a write in progress is not cut off; any
        // other pending or running loader is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // The expander is cancelled whatever the status, as long as it is still pending or
        // running.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }
}
