/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and stores progress as a status string in private
 * shared preferences, so static helpers can query it from any ContextWrapper. A load reads a
 * stored playlist and accepts it only if its timestamp is within the maximum age, then publishes
 * it as the process-wide loaded playlist. An expand builds a new playlist from that playlist's
 * metadata plus four string-array resources and can save it afterwards; a save writes the loaded
 * playlist to a path. Cancellation arrives through onStartCommand on the main thread, which flags
 * the shared volatile loader and builder that the worker checks.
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

public class Radio257910_PlaylistManager extends IntentService {
    /**
     * Actions and extra keys are built from these prefixes; BROADCAST_EXTRA_FILENAME is also the
     * request extra that carries the path for load, expand and save.
     */
    static final String ACTION_PREFIX = "com.mivorio.dev665279.app975260.Radio257910.PlaylistManager.";
    static final String NEW_ACTION_PREFIX = ACTION_PREFIX + "action.";
    static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    static final String EXTRA_PREFIX = "com.mivorio.dev665279.app975260.PlaylistManager.extra.";
    /**
     * Names the preferences file holding the single "STATUS" key that setStatus writes and
     * getStatus reads.
     */
    static final String PREFS_NAME = "com.mivorio.dev665279.app975260.Radio257910.PlaylistManager";

    static final String ACTION_CANCEL = NEW_ACTION_PREFIX + "CANCEL";
    static final String ACTION_LOAD = NEW_ACTION_PREFIX + "LOAD";
    static final String ACTION_SAVE = NEW_ACTION_PREFIX + "SAVE";
    static final String ACTION_EXPAND = NEW_ACTION_PREFIX + "EXPAND";

    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX  + "ERROR";

    static final String BROADCAST_EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String BROADCAST_EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String BROADCAST_EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // one day
    static final long DEFAULT_MAX_AGE_MILLIS = 86400000L;

    /**
     * Assigned in onCreate and used by every broadcast sent from this class.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * These are written on the worker thread and read by onStartCommand and onDestroy on the main
     * thread. Once set, cancelled stays true for the life of this service instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader playlistStore;
    private volatile PlaylistBuilder playlistExpander;
    private volatile boolean cancelled;

    /**
     * Static, so it outlives the service instance and is shared process-wide; replaced only after
     * a successful load or expand, or through setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;

    public Radio257910_PlaylistManager() {
        super("Radio257910_PlaylistManager");
    }

    /**
     * Max age 0 makes loadPlaylist accept the stored playlist however old it is; the result comes
     * back as a broadcast, not a return value.
     */
    static Intent createLoadIntent(Context context, String path) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio257910_PlaylistManager.class);
        intent.putExtra(BROADCAST_EXTRA_FILENAME, path);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }


    /**
     * Returns non-null only on the FRESH path. If the reader reports cancelled without throwing,
     * no status is set here and it stays LOADING; if it reports failed, ERROR_LOADING is set.
     */
    private Playlist loadPlaylist(String path, long maxAgeMillis) {
        Playlist playlist = null;

        // A new loader per call replaces the shared field, so onStartCommand and onDestroy cancel
        // the one now running.
        playlistStore = new PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Taken before reading, so time spent in load does not add to the computed age.
                long now = System.currentTimeMillis();

                playlistStore.load(this, path);

                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // Example: timestamp 5,000 ms before now gives age 5,000, fresh with the
                    // one-day default. A timestamp after now gives a negative age, which counts as
                    // stale unless maxAgeMillis <= 0.
                    long age = now - playlistStore.timestamp;

                    //if maxAgeMillis <= 0 then any age of playlist is accepted
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = playlistStore.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // The data was read but is discarded; the caller then sends
                        // PLAYLIST_NOT_LOADED carrying STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is its subclass; a
                // missing file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the
     * stored text is not a constant name. The value persists in preferences, so a run stopped
     * mid-load leaves LOADING behind.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null)
            if (preferences.contains("STATUS"))
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Installs a playlist without loading it; the next expand or save works on it.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty path, skips writing and goes straight to ERROR_SAVING
     * with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String path) {
        boolean success = false;

        if ((playlist != null) && (path != null) && (!"".equals(path))) {
            setStatus(PlaylistStatus.SAVING);
            // Assigned to the shared field, but onDestroy leaves it alone while status is SAVING,
            // so shutdown does not cut a write short.
            playlistStore = new PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, path);
                    setStatus(PlaylistStatus.SAVED);
                    success = true;
                } catch (IOException e) {
                    // The exception leaves success false, which leads to ERROR_SAVING below.
                    e.printStackTrace();
                }
            }
        }
        if (success) {
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra(BROADCAST_EXTRA_FILENAME, path);
            broadcastManager.sendBroadcast(localIntent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(path, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        SharedPreferences.Editor editor;

        // The field is updated first because broadcastError reads it. commit writes synchronously,
        // so a getStatus call made right after sees the new value.
        this.status = status;

        //save status in shared preferences
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status name, which is how receivers tell one failure from
     * another; path and id are added only when non-null.
     */
    private void broadcastError(String path, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
        if (path != null)
            localIntent.putExtra(BROADCAST_EXTRA_FILENAME, path);
        if (playlistId != null) {
            localIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Unlike isLoadingOrExpanding, this counts SAVING and EXPANDING but not LOADING.
     */
    static boolean isBusy(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //get a local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An unfinished loader is cancelled unless a save is in progress; a pending or running
        // expander is always cancelled.
        if ((status != PlaylistStatus.SAVING) && (playlistStore != null)) {
            if (playlistStore.isPending() || playlistStore.isRunning())
                playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called on the worker thread, one queued intent at a time, so these branches never
        // overlap each other.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the path is checked, so getStatus reports the load as
                // under way immediately.
                setStatus(PlaylistStatus.LOADING);

                final String path = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLIS);

                if ((path == null) || ("".equals(path))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(path, null);
                } else {
                    Playlist newplaylist = loadPlaylist(path, maxAgeMillis);

                    // Checked after loading and overrides whatever loadPlaylist set. For example,
                    // a reader that stopped on cancel left LOADING, which becomes
                    // CANCELLED_LOADING here. The expander check also covers a builder left over
                    // from an earlier expand.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(path, null);
                    } else {
                        if (newplaylist != null) {
                            // Runs before loadedPlaylist is replaced below.
                            AudioService.onPlaylistLoaded(newplaylist);

                            if (newplaylist != null) {
                                Intent localIntent = new Intent();
                                localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Replaced only on success; after a failed or stale load the
                                // previous playlist stays in place.
                                loadedPlaylist = newplaylist;
                                localIntent.putExtra(Radio257910_PlaylistManager.BROADCAST_EXTRA_FILENAME, path);

                                localIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, newplaylist.id);

                                broadcastManager.sendBroadcast(localIntent);
                            }
                        } else {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                            localIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
                            localIntent.putExtra(BROADCAST_EXTRA_FILENAME, path);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The static field is read once, so a concurrent setLoadedPlaylist cannot change
                // the playlist partway through the build.
                final Playlist loadedPlaylistCopy = loadedPlaylist;

                if (loadedPlaylistCopy == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = loadedPlaylistCopy.id;

                    Playlist newPlaylist = null;

                    // Each id defaults to 0, and getStringArray throws Resources.NotFoundException
                    // for an id that does not exist, so callers must supply all four.
                    final int filesResId = intent.getIntExtra(Radio257910_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Radio257910_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descrsResId = intent.getIntExtra(Radio257910_PlaylistManager.EXTRA_DESCRS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Radio257910_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String path = intent.getStringExtra(Radio257910_PlaylistManager.BROADCAST_EXTRA_FILENAME);
                    // A null path passes this test because "".equals(null) is false; savePlaylist
                    // then rejects it and reports ERROR_SAVING.
                    final boolean save = (!"".equals(path)) && intent.getBooleanExtra(Radio257910_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before the build starts ends the request here, without
                    // building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistCopy.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the shared field so that onStartCommand or onDestroy can
                            // cancel the build while it runs.
                            playlistExpander = new PlaylistBuilder(loadedPlaylistCopy.id, loadedPlaylistCopy.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descrs = resources.getStringArray(descrsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                playlistExpander.title = loadedPlaylistCopy.title;
                                playlistExpander.author = loadedPlaylistCopy.author;
                                playlistExpander.description = loadedPlaylistCopy.description;
                                playlistExpander.imageUrl = loadedPlaylistCopy.imageUrl;
                                // Tracks come from the four parallel resource arrays; the id,
                                // title, author, description and image URL carry over from the
                                // loaded playlist.
                                newPlaylist = playlistExpander.addTracks(files, titles, descrs, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during the build wins even if build returned a playlist, which is
                    // then dropped.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    } else {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            //notify services that the playlist is being replaced
                            AudioService.onPlaylistExpanded(newPlaylist);

                            if (newPlaylist != null) {
                                Intent localIntent = new Intent();
                                localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The static playlist changes only after AudioService has been
                                // told about the new one.
                                loadedPlaylist = newPlaylist;
                                localIntent.putExtra(Radio257910_PlaylistManager.BROADCAST_EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(localIntent);
                            }

                            // Runs after the expanded broadcast, so status moves EXPANDED, then
                            // SAVING, then SAVED or ERROR_SAVING.
                            if (save) {
                                savePlaylist(newPlaylist, path);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);

                            broadcastError(null, playlistId);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is loaded; if none is, savePlaylist reports
                // ERROR_SAVING.
                final Playlist loadedPlaylistCopy = loadedPlaylist;
                String path = intent.getStringExtra(Radio257910_PlaylistManager.BROADCAST_EXTRA_FILENAME);

                savePlaylist(loadedPlaylistCopy, path);
            } else if (ACTION_CANCEL.equals(action)) {
                //do nothing or wait which ever action is running to notice that we have been cancelled
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect now
        // instead of waiting behind the job in progress.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistStore != null)
                playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;

            if (playlistExpander != null)
                playlistExpander.cancel();

            // Stopping the service leads to onDestroy, which cancels any unfinished loader or
            // builder once more.
            stopSelf();
        }
        // The cancel intent is still queued here; onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

}
