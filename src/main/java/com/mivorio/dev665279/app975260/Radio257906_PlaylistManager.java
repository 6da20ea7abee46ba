/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome by local broadcast. onHandleIntent dispatches on the intent action. A load
 * reads a playlist file through Playlist.PlaylistLoader and may reject it as stale; an expand
 * builds a larger playlist from four string-array resources with Playlist.PlaylistBuilder; a save
 * writes the current playlist to a file. Each step records a PlaylistStatus in a field and in
 * private SharedPreferences, so the static helpers can query progress from any context. Loaded or
 * expanded playlists go into a static field, and a cancel request handled in onStartCommand flags
 * the running loader or builder from the main thread.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio257906_PlaylistManager extends IntentService {

    /**
     * Last status set by setStatus, which also mirrors it into SharedPreferences. It is volatile
     * because onDestroy reads it on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader of the current load or save. It is volatile so that onStartCommand and onDestroy,
     * on the main thread, see the instance the worker thread created and can mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by an ACTION_CANCEL in onStartCommand and never reset here, so later load and
     * expand requests on this instance also end as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it outlives any one service instance; load and expand replace it, and
     * getCurrentPlaylist and setCurrentPlaylist share it with other components.
     */
    private static Playlist currentPlaylist;

    public Radio257906_PlaylistManager() {
        super("Radio257906_PlaylistManager");
    }

    /**
     * Creates an intent that loads the given playlist file without checking its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(context, Radio257906_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness test in loadPlaylist, unlike the one-day default
        // onHandleIntent uses when the extra is missing.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the load neither failed nor was cancelled and the file is
     * fresh enough. Otherwise it returns null, and status tells the caller which case occurred.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {

        Playlist loadedPlaylist = null;

        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // The time is taken before loading, so a slow load does not add its own duration
                // to the file's age.
                long now = System.currentTimeMillis();
                fileLoader.load(this, filename);

                // A cancelled load returns null without changing the status, so the status stays
                // as the caller set it. A failed load sets ERROR_LOADING.
                if ((!fileLoader.isCancelled()) && (!fileLoader.hasFailed())) {
                    // Check that it's not stale.
                    long age = now - fileLoader.timestamp;
                    // A maxAgeMS of 0 or less skips the check. With the one-day default of
                    // 86,400,000 ms and a file timestamp 90,000,000 ms before now, age exceeds the
                    // limit and the result is STALE. A timestamp in the future gives a negative
                    // age and is also treated as stale.
                    if ((maxAgeMS > 0) && ((age < 0) || (age > maxAgeMS))) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // Status becomes FRESH only after getPlaylist returns, so readers never see
                    // FRESH for a playlist that is not yet built.
                    loadedPlaylist = fileLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                } else if (fileLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Writes a playlist and announces it with BROADCAST_PLAYLIST_SAVED. A null playlist, a null or
     * empty filename, or an IOException ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            // SAVING is set before the loader is created, so onDestroy leaves a write in progress
            // alone.
            setStatus(PlaylistStatus.SAVING);
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader == null) {
                return;
            }
            try {
                fileLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Broadcast that it's been saved.
                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(localIntent);

                // The early return keeps a successful save from falling through to the error
                // status below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached for invalid arguments and for a failed write alike. The error broadcast then
        // carries the filename, if any, and the ERROR_SAVING status.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster is needed by every path of onHandleIntent. It is set here because
        // onCreate runs before any intent is delivered.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Attempt to cancel anything that's going on.
        // A save in progress is not cancelled, so that the playlist file isn't saved with
        // defective data.
        if (status != PlaylistStatus.SAVING) {
            // Should be safe to cancel.
            if (fileLoader != null) {
                if ((fileLoader.isPending()) || (fileLoader.isRunning())) {
                    // The loader is cancelled by setting its state directly, while the builder
                    // below uses cancel(). Either way the worker thread sees the change only when
                    // it next checks.
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (this.expander != null) {
            if ((this.expander.isPending()) || (this.expander.isRunning())) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can redeliver a null intent, and that case is ignored here.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the default age is 86400 × 1000 = 86,400,000 ms, or one
                // day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400 * 1000l);
                if ((filename != null) && (! "".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loadPlaylist returns. A cancelled load gives
                    // null without setting a status of its own, so without this check it would
                    // look like an ordinary not-loaded result.
                    if ((cancelled) || ((fileLoader != null) && (fileLoader.isCancelled())) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // The audio service gets the playlist before the static field is set and
                    // before listeners are told it is loaded.
                    if (playlist != null) {
                        // Notify the AudioService.
                        AudioService.onPlaylistLoaded(playlist);

                        // Notify that the playlist is ready to play!
                        if (playlist != null) {

                            // Creates an Intent for the broadcast
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(localIntent);
                        }
                        return;
                    }
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The receiver learns why nothing loaded from the status loadPlaylist left
                    // behind, such as STALE, NOT_FOUND or ERROR_LOADING.
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(localIntent);
                    return;
                }
                // Reached only for a null or empty filename. The error broadcast then has no
                // filename extra when it was null.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // This local shadows the static field. The static is updated through the class
                // name below.
                Playlist currentPlaylist = getCurrentPlaylist();
                String newPlaylistID = "";
                Playlist newPlaylist = null;
                if (currentPlaylist != null) {
                    newPlaylistID = currentPlaylist.id;
                    // Each resource id extra must be supplied; the default 0 is not a valid
                    // resource id for getStringArray.
                    int filesResourceID = intent.getIntExtra(Radio257906_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResourceID = intent.getIntExtra(Radio257906_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceID = intent.getIntExtra(Radio257906_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResourceID = intent.getIntExtra(Radio257906_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(Radio257906_PlaylistManager.EXTRA_FILENAME);
                    // "".equals(null) is false, so a missing filename with the save flag set still
                    // makes save true; savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean save = ((! "".equals(filename)) && (intent.getBooleanExtra(Radio257906_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false)));

                    // A cancel that arrived before expansion started ends the request before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder is seeded with the current id and title, and the four
                            // string arrays are passed in the order files, titles, descriptions,
                            // types.
                            this.expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                            if (this.expander != null) {
                                String[] files = res.getStringArray(filesResourceID);
                                String[] titles = res.getStringArray(titlesResourceID);
                                String[] descriptions = res.getStringArray(descriptionsResourceID);
                                String[] types = res.getStringArray(typesResourceID);

                                this.expander.author = currentPlaylist.author;
                                this.expander.description = currentPlaylist.description;
                                this.expander.category = currentPlaylist.category;
                                this.expander.imageUrl = currentPlaylist.imageUrl;

                                newPlaylist = this.expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // A second check catches a cancel delivered while addTracks or build was
                    // running.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }

                    if (newPlaylist != null) {
                        // EXPANDED is set before the broadcast and before an optional save, and
                        // the save then changes the status to SAVING and SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. The
                        // static currentPlaylist is replaced only below.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        // Notify that the playlist is ready to play!
                        if (newPlaylist != null) {

                            // Creates an Intent for the broadcast
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            Radio257906_PlaylistManager.currentPlaylist = newPlaylist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(localIntent);
                        }

                        if (save) {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // The error names the id of the playlist that failed to expand, taken from
                        // the current playlist.
                        broadcastError(null, newPlaylistID);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist the static field holds at the time this intent is
                // handled, not at the time it was sent.
                Playlist cp = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(cp, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    /**
     * Action and broadcast names use this prefix, while the extra keys are written out in full and
     * use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev665279.app975260.Radio257906.PlaylistManager.";
    }

    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    public static final String EXTRA_FILENAME = "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    private void setStatus(PlaylistStatus s) {
        status = s;
        // The preferences file name must match the one in getStatus, or readers will not see the
        // status written here.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev665279.app975260.Radio257906.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                editor.putString("STATUS", s.name());
                // commit() writes synchronously, so the status is stored before the next step of
                // the request runs.
                editor.commit();
            }
        }
    }

    /**
     * Every error broadcast carries the current status. The filename and playlist id are added
     * only when non-null, so receivers must expect either to be absent.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcaster.sendBroadcast(localIntent);
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev665279.app975260.Radio257906.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String sn = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored text is not the name of a
                // PlaylistStatus constant.
                s = PlaylistStatus.valueOf(sn);
            }
        }
        return s;
    }

    static Playlist getCurrentPlaylist() {
        if (currentPlaylist != null) {
            return currentPlaylist;
        }
        return null;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status, not the field, so they work from any component
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus ps = getStatus(context);
        return (ps == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus ps = getStatus(context);
        return ((ps == PlaylistStatus.LOADING) || (ps == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus ps = getStatus(context);
        return ((ps == PlaylistStatus.SAVING) || (ps == PlaylistStatus.EXPANDING));

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (Radio257906_PlaylistManager.ACTION_CANCEL.equals(action)) {

                // Flag the cancellation and cancel any running load or expand.
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent is still passed to super below, so it is queued and later
                // reaches the empty ACTION_CANCEL branch.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
