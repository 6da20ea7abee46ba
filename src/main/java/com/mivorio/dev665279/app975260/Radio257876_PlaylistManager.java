/*
 * Runs playlist work on a background queue: it loads a playlist file, expands the loaded playlist
 * with tracks from string-array resources, and saves it. Callers start it with LOAD, EXPAND, SAVE
 * or CANCEL intents, and it reports results through local broadcasts. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so other components can poll
 * progress through readStatus, isBusy and related helpers. The current playlist lives in a static
 * field: LOAD sets it, EXPAND reads and replaces it, and SAVE writes it out. CANCEL is caught in
 * onStartCommand on the calling thread, so it can reach a loader or expander that is already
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

import com.mivorio.dev665279.app975260.Playlist.PlaylistBuilder;
import com.mivorio.dev665279.app975260.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Each intent is handled one at a time on the IntentService worker thread, in arrival order.
 */
public class Radio257876_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD = "com.mivorio.dev665279.app975260.Radio257876.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev665279.app975260.Radio257876.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev665279.app975260.Radio257876.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev665279.app975260.Radio257876.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers in this process get
     * them.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev665279.app975260.Radio257876.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev665279.app975260.Radio257876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev665279.app975260.Radio257876.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev665279.app975260.Radio257876.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = "com.mivorio.dev665279.app975260.Radio257876.PlaylistManager.broadcast.ERROR";

    /**
     * The preference file name, plus a dot, is also returned by getPackagePrefix.
     */
    private static final String PREFS_NAME = "com.mivorio.dev665279.app975260.Radio257876.PlaylistManager";
    private static final String PREF_PLAYLIST_STATUS = "STATUS";

    /**
     * Static, so the playlist outlives a single service instance and other classes can read or
     * replace it through the accessors below.
     */
    private static Playlist loadedPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist built from this
     * intent loads whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Radio257876_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE, 0L);
        return result;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored name that does not match a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_PLAYLIST_STATUS)) {
            String statusName = settings.getString(PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }

        return result;
    }

    public Radio257876_PlaylistManager() {
        super("Radio257876_PlaylistManager");
    }

    public static String getPackagePrefix() {
        return PREFS_NAME + '.';
    }

    /**
     * Returns null on any outcome except a fresh load, and records why through setStatus (STALE,
     * NOT_FOUND or ERROR_LOADING). It also stores the loader in the field so that a cancel can
     * reach it while it runs.
     */
    private Playlist loadPlaylist(String uriString, long maxAge) {
        Playlist result = null;
        boolean updateNeeded = false;
        loader = new PlaylistLoader();

        if (loader != null) {
            try {
                // The time is read before loading, so age is measured from when the request began.
                long currentMillis = System.currentTimeMillis();
                loader.load(this, uriString);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // A playlist older than maxAge is stale and is not loaded.
                    long playlistAge = currentMillis - loader.timestamp;
                    // A negative age (timestamp in the future) also counts as stale. For example,
                    // with maxAge 86400000 and a timestamp two days old, the age is 172800000 and
                    // the status becomes STALE.
                    if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
                        updateNeeded = true;
                        setStatus(PlaylistStatus.STALE);
                    }

                    if (!updateNeeded) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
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

        return result;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Radio257876_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Marks success before the attempt, so the only ways to fail are invalid arguments (null
     * playlist, or null or empty filename) and an IOException from save. Both lead to ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            success = true;
            // The loader field is replaced here, which lets onDestroy check the status and leave
            // an active save running.
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);

                } catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                }
            }
        }

        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Uses commit rather than apply, so the status is on disk before the next step. That is
     * acceptable because callers run on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so callers set the status first to tell
     * receivers which failure occurred.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * These helpers read the persisted status, not the field, so they work from any context
     * without a running service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return result;
    }

    /**
     * Treats saving and expanding as busy, but not loading.
     */
    static boolean isBusy(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so the file write can finish. A loader in any
        // other state is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD with no max-age extra uses 86400000 ms, which is 24 hours.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a cancelled request reports
                    // CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {
                        // The audio service is told before the static playlist and the broadcast
                        // are updated.
                        AudioService.onPlaylistLoaded(playlist);

                        if (playlist != null) {
                            Intent loadIntent = new Intent();
                            loadIntent.setAction(ACTION_PLAYLIST_LOADED);
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            loadIntent.putExtra(EXTRA_FILENAME, filename);
                            loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadIntent);
                        }

                    } else {
                        // Covers stale, missing and unreadable files. The status extra carries the
                        // reason set inside loadPlaylist, for example STALE.
                        Intent loadIntent = new Intent();
                        loadIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadIntent.putExtra(EXTRA_STATUS, status.name());
                        loadIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(loadIntent);

                    }
                } else {
                    // A null or empty filename fails before any loading is tried.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND works on whatever playlist the last LOAD or EXPAND left in the static
                // field.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist srcPlaylist = loadedPlaylist;
                if (srcPlaylist != null) {
                    String srcId = srcPlaylist.id;
                    // Each resource-id extra defaults to 0 when absent, so callers must supply
                    // valid string-array ids for getStringArray to succeed.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null, not empty, so the save still runs when the flag
                    // is set, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist resultPlaylist = null;

                    // Checks for a cancel that arrived before expansion began, and returns without
                    // building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylist.id);
                        return;

                    } else if (srcPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new playlist keeps the source playlist's id and title, and the
                            // author, image, description and category are copied over below.
                            expander = new PlaylistBuilder(srcPlaylist.id, srcPlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] trackTypes = res.getStringArray(trackTypesId);
                                expander.author = srcPlaylist.author;
                                expander.imageUrl = srcPlaylist.imageUrl;
                                expander.description = srcPlaylist.description;
                                expander.category = srcPlaylist.category;
                                // The four arrays are passed together to addTracks and then built
                                // into a new playlist.
                                resultPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel during building takes priority over any result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcId);

                    } else if (resultPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // This receives the expanded playlist, and it runs before loadedPlaylist is
                        // replaced with the result.
                        AudioService.onPlaylistExpanded(resultPlaylist);
                        if (resultPlaylist != null) {
                            Intent expandIntent = new Intent();
                            expandIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Receivers of the expanded broadcast can fetch the new playlist
                            // through getLoadedPlaylist, because it is stored before the broadcast
                            // is sent.
                            loadedPlaylist = resultPlaylist;
                            expandIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
                            broadcastManager.sendBroadcast(expandIntent);
                        }
                        // Saving runs on the same worker call, so the status moves from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(resultPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, srcId);
                    }
                } else {
                    // There was no loaded playlist to expand, so the error carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist. A null loaded playlist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = loadedPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {

                // Cancellation is handled in onStartCommand.

            }
        }
    }

    /**
     * Runs on the main thread when each intent arrives, before it is queued, so a cancel can
     * interrupt work already in progress on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Marking the loader cancelled and calling cancel on the expander stops the
                // in-flight operation. The cancelled flag covers an EXPAND that has not started
                // its work yet.
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still passed on to the queue, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
