/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a LocalBroadcastManager broadcast. Each step writes a status value
 * to a volatile field and mirrors it into private SharedPreferences, so other components can query
 * it through the static readers without a service instance. A static current playlist links the
 * actions: a successful load or expand stores it, and expand and save then work from it. Cancel
 * intents are caught in onStartCommand on the main thread, before queuing, so they can mark a
 * running loader or expander as cancelled while the worker is busy.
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

public class Radio257926_PlaylistManager extends IntentService {
    /**
     * Written by the worker thread through setStatus and read in onDestroy on the main thread,
     * hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by onStartCommand on the main thread and not cleared in this class; the worker
     * checks it after a load and before an expand.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent loader, whether it was created for loading or for saving;
     * onStartCommand and onDestroy reach it from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static, so it is shared by every instance of the service and outlives a single service run
     * within the process.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Radio257926_PlaylistManager() {
        super("Radio257926_PlaylistManager");
    }

    // Builds an intent that loads the given playlist file regardless of its age.
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio257926_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero age satisfies the maxDataAgeMillisecs <= 0 test in loadPlaylist, so the file's
        // timestamp is never compared.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default max data age: 1 day
                final long maxDataAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename != null) && !"".equals(filename)) {
                    // With the default, 86400000 ms is 24 h × 3600 s × 1000 ms; loadPlaylist
                    // blocks until the loader finishes.
                    Playlist playlist = loadPlaylist(filename, maxDataAgeMillisecs);
                    // Cancellation is checked only after loading returns, so a playlist that did
                    // load is discarded if any of the three flags is set.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent messageIntent = new Intent();
                        messageIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        messageIntent.putExtra(EXTRA_STATUS, this.status.name());
                        messageIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(messageIntent);
                    } else {
                        // AudioService is told before the static is updated and before the
                        // broadcast; the status stays at whatever loadPlaylist set.
                        AudioService.onPlaylistLoaded(playlist);
                        if (playlist != null) {
                            Intent messageIntent = new Intent();
                            messageIntent.setAction(ACTION_PLAYLIST_LOADED);
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored here so a later EXPAND or SAVE intent works on this playlist.
                            currentPlaylist = playlist;
                            messageIntent.putExtra(EXTRA_FILENAME, filename);
                            messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(messageIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local so the rest of the expand uses one playlist even if the
                // static is replaced meanwhile.
                final Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    final String playlistId = originalPlaylist.id;

                    // All four ids default to 0; getStringArray throws Resources.NotFoundException
                    // for an id that does not exist, so callers must supply every one.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so saving is attempted; savePlaylist then
                    // rejects null and broadcasts ERROR_SAVING.
                    final boolean saveExpandedPlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;

                    // Cancelled before building starts: reports CANCELLED_EXPANDING with the
                    // playlist id and ends this intent.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder receives only the original id and title; the following
                            // lines copy the other metadata, and the tracks come from the four
                            // resource arrays.
                            expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);

                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = originalPlaylist.description;
                                expander.author = originalPlaylist.author;
                                expander.category = originalPlaylist.category;
                                expander.imageUrl = originalPlaylist.imageUrl;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after build(), so a playlist built before the cancel took effect is
                    // still dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // On success the status goes EXPANDED, then the saving step below can move
                        // it on to SAVING and SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent messageIntent = new Intent();
                            messageIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(messageIntent);
                        }

                        if (saveExpandedPlaylist) {
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    // No playlist has been loaded or set, so the error carries neither filename
                    // nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static holds; if nothing has been loaded, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Success returns early after the SAVED broadcast; a null playlist, a null or empty filename,
     * or an IOException all fall through to the ERROR_SAVING broadcast below.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if ((playlistToSave != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader field with a saving loader; onDestroy skips cancelling it
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent messageIntent = new Intent();
                messageIntent.setAction(ACTION_PLAYLIST_SAVED);
                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                messageIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(messageIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // Loads a playlist using PlaylistLoader. Does not return until loading has finished.
    // @param filename The name of the playlist file to load
    private Playlist loadPlaylist(String filename, long maxDataAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load() so age is measured from the start of loading; e.g. a
                // timestamp 2 h earlier gives 7,200,000 ms, within the 86,400,000 ms default, so
                // FRESH, while a future timestamp gives a negative age and STALE.
                final long startMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long fileAgeMillisecs = startMillisecs - loader.timestamp;
                    if (maxDataAgeMillisecs <= 0 || (fileAgeMillisecs >= 0 && fileAgeMillisecs <= maxDataAgeMillisecs)) {
                        // FRESH is set even if getPlaylist returns null, so the caller's null
                        // check also covers that case.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // When the loader is cancelled, no branch runs and the status stays
                        // LOADING.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService queues intents behind the running one, so a CANCEL seen only in
        // onHandleIntent would arrive too late; handling it here reaches work in progress.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (loader != null) {
                // The loader is cancelled by setting its state directly, while the expander uses
                // its cancel() method.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            this.stopSelf();
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the saving loader, so it is left alone to let the
        // write finish.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isLoading() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Carries the current status name; filename and id are added only when non-null, so receivers
     * must allow either to be absent.
     */
    private void broadcastError(String filename, String id) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(ACTION_ERROR);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            messageIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            messageIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(messageIntent);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit() writes synchronously on the worker thread, so the static readers see the new
        // status once this returns.
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two helpers below, reads the persisted status, which keeps its last value in
     * preferences after the service stops.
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

    /**
     * Returns UNKNOWN when the key is absent; Enum.valueOf throws IllegalArgumentException if the
     * stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(PREF_STATUS)) {
                status = Enum.valueOf(PlaylistStatus.class, sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Lets other components replace the playlist that EXPAND and SAVE will use next.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio257926_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Prefix for the four incoming actions and the five outgoing broadcast actions below.
     */
    final static String ACTION_PREFIX = "com.mivorio.dev665279.app975260.Radio257926.PlaylistManager.";

    final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    final static String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    final static String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    final static String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    final static String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    final static String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Unlike the action prefix, this one has no Radio257926 segment, so extra keys must be built
     * from these constants, not from the action prefix.
     */
    final static String EXTRA_PREFIX = "com.mivorio.dev665279.app975260.PlaylistManager.extra.";
    final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Name of the private preferences file holding the status; PREF_STATUS is its only key used
     * here.
     */
    private final static String SHARED_PREFERENCES_KEY = "com.mivorio.dev665279.app975260.Radio257926.PlaylistManager";
    private final static String PREF_STATUS = "STATUS";
}
