/*
 * Runs playlist work on the background thread of an IntentService: loading a playlist from a file,
 * expanding the current playlist with tracks from string-array resources, and saving it back to a
 * file. Each step records its progress as a PlaylistStatus, both in a field and in
 * SharedPreferences, so other components can query it through the static is… helpers. Results go
 * out as local broadcasts, and AudioService is told directly about loaded or expanded playlists.
 * The static currentPlaylist links the actions: a load or an expansion replaces it, and expand and
 * save read it. A cancel intent is handled on the main thread in onStartCommand and sets volatile
 * flags that the worker thread checks after loading or building.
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
import com.mivorio.dev665279.app975260.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio257884_PlaylistManager extends IntentService {
    /**
     * With its trailing dot removed, this prefix is also the SharedPreferences file name that
     * readStatus and setStatus share, so both must keep deriving it the same way.
     */
    static final String ACTION_PREFIX = "com.mivorio.dev665279.app975260.Radio257884.PlaylistManager.";
    public static String getActionPrefix() { return ACTION_PREFIX; }

    // Extras use a prefix without the "Radio257884." part
    static final String EXTRA_PREFIX = "com.mivorio.dev665279.app975260.PlaylistManager.";

    /**
     * The action.* values select a branch in onHandleIntent. The broadcast.* values are actions of
     * local broadcasts sent with CATEGORY_DEFAULT.
     */
    static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_CANCEL_LOADING_OR_EXPANDING = ACTION_PREFIX + "action.CANCEL";
    static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * These fields are volatile because onStartCommand and onDestroy change them on the main
     * thread while onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder expander;
    /**
     * Set to true by the cancel intent. The load branch checks it after loading and the expand
     * branch checks it before building.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives a single service instance. It is set by a successful load
     * or expansion, or by setCurrentPlaylist, and is read by the expand and save branches.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the last value passed to setStatus. broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast send its name so receivers can tell failures apart.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio257884_PlaylistManager() {
        super("Radio257884_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age. An intent without this extra
     * falls back to the 24-hour default in onHandleIntent.
     */
    static Intent createLoadIntent(final Context context,
                                              final String fileName) {
        final Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST, null,
                context, com.mivorio.dev665279.app975260.Radio257884_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        loadIntent.putExtra(EXTRA_MAX_AGE, 0L);
        return loadIntent;
    }

    /**
     * Returns the playlist only when it is loaded and fresh; in every other case it returns null
     * and sets the status. For example, with a max age of 86,400,000 and a timestamp 90,000,000 ms
     * before now, the age is over the limit, so the status becomes STALE. A timestamp in the
     * future gives a negative age, which is also STALE when the max age is positive.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before load, so the age is measured from the moment the load
                // started.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null and leaves the status at LOADING; the caller then
                // checks for cancellation. A failed load gives ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long ageMillisecs = now - loader.timestamp;
                    if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                ioe.printStackTrace();
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        // When no STATUS key exists, the result is UNKNOWN. Enum valueOf throws
        // IllegalArgumentException for a stored name that is not a PlaylistStatus constant.
        if (prefs != null && prefs.contains("STATUS")) {
            final String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as both loading and saving (see isSavingOrExpanding), because an expansion may be
        // followed by a save.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * SAVING is set by savePlaylist and by the save branch of onHandleIntent.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * A null playlist, a null filename or an empty filename skips saving and goes straight to
     * ERROR_SAVING and an error broadcast. A successful save sets SAVED and broadcasts the
     * filename. An IOException ends the same way as a missing argument.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean error = false;
        if (playlist == null || filename == null || "".equals(filename)) {
            error = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, so while the save runs, onDestroy finds this loader
            // but leaves it alone because the status is SAVING.
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(localIntent);
            } catch (final IOException ioe) {
                error = true;
                ioe.printStackTrace();
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * commit() writes synchronously, so by the time this returns, readStatus from any component in
     * the process sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString("STATUS", status.name());

                prefsEd.commit();
            }
        }
    }

    /**
     * The status extra carries the failure kind, such as ERROR_SAVING or CANCELLED_LOADING. The
     * filename and id extras are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This must be set before onHandleIntent runs, because every result is sent through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not interrupted. A pending or running load is marked cancelled and
        // an expansion is cancelled, so their branches report CANCELLED_* instead of a result.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent i) {
        if (i != null) {
            // IntentService calls this on its worker thread, one queued intent at a time.
            final String action = i.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is stored before the filename is validated, so isLoadingOrExpanding is
                // true from the start of the request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = i.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs =
                        i.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Cancellation is checked after the load and takes precedence over a loaded
                // playlist. The expander check also catches a cancel that reached an expander from
                // an earlier expand request.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    // AudioService gets the playlist before currentPlaylist is replaced and the
                    // broadcast goes out.
                    AudioService.onPlaylistLoaded(playlist);
                    if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                    return;
                }
                // Reached with a status of STALE, NOT_FOUND or ERROR_LOADING. That status travels
                // in the broadcast.
                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                localIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(localIntent);
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Expansion only works on the playlist left in currentPlaylist by an earlier load
                // or expansion; with none, the outer else reports ERROR_EXPANDING without an id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // All four ids default to 0 when absent. They name parallel string arrays that
                    // are passed together to addTracks.
                    int filesResId = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = i.getStringExtra(EXTRA_FILENAME);
                    // Only an explicit empty filename turns saving off. A null filename with the
                    // flag set still reaches savePlaylist, which then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expanded playlist keeps the id, title and metadata of the
                                // current one and gets its tracks from four parallel string
                                // arrays.
                                expander = new PlaylistBuilder(playlist.id, playlist.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descs = resources.getStringArray(descsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.title = playlist.title;
                                    expander.description = playlist.description;
                                    expander.subtitle = playlist.subtitle;
                                    expander.imageUrl = playlist.imageUrl;
                                    expandedPlaylist = expander.addTracks(files, titles, descs, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel can arrive while build runs. In that case the cancellation is
                    // reported even if an expanded playlist was produced, and currentPlaylist is
                    // left unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        // EXPANDED is stored, then AudioService is told, then currentPlaylist is
                        // replaced and the broadcast is sent.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers see that
                        // broadcast before PLAYLIST_SAVED or the save error.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again when its arguments are valid. With a null
                // playlist or filename, the status moves straight on to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = i.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL_LOADING_OR_EXPANDING.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(final Intent i, int flags, final int startId) {
        // This runs on the main thread when the intent arrives, before it is queued for
        // onHandleIntent. That lets a cancel reach a load or expansion that is already running.
        if (i != null) {
            // If we got the cancel intent, set the 'cancelled' flag, along
            // with the flag on the loader and expander objects (if we have
            // any), then stop the service. onHandleIntent() for this service
            // does not handle the cancel action itself.
            if (ACTION_CANCEL_LOADING_OR_EXPANDING.equals(i.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // that is still pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still passed on to the queue, where onHandleIntent takes no action
        // for it.
        return super.onStartCommand(i, flags, startId);
    }
}
