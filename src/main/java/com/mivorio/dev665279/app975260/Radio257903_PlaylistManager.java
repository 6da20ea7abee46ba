/*
 * Runs load, expand and save playlist jobs one at a time on an IntentService worker thread,
 * reporting each outcome as a local broadcast whose action is the prefix plus "broadcast." plus an
 * event name. The last loaded or expanded playlist is kept in a static field, so an expand needs a
 * prior load or a setCurrentPlaylist call, and a save writes whatever that field holds. Every
 * status change is stored in SharedPreferences, so the static helpers can answer status queries
 * without a service instance. Cancel intents are handled in onStartCommand on the main thread,
 * which sets a flag and cancels the in-flight loader or builder while the worker is still busy.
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

/* This is the Playlist Manager service, used to load, expand and save playlists */
public class Radio257903_PlaylistManager extends IntentService {
    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio257903_PlaylistManager() {
        super("Radio257903_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so every broadcast sent from the worker
        // finds this manager already set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, and no status is written.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any work, so isLoadingOrExpanding reports true to other
                // components while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A maxAge of zero or less, as createLoadIntent sends, turns off the age check in
                // loadPlaylist. The default 86400000 is 24 × 60 × 60 × 1000 ms.
                if (filename != null && !"".equals(filename)) {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load because a cancel intent can arrive on
                    // the main thread while load runs. A cancelled load is reported as an error
                    // even if a playlist came back.
                    if (cancelled ||
                            (playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        // loaded playlist ok - broadcast it :), and also save as "current" playlist
                        if (loadedPlaylist != null) {
                            // notify audio service that playlist has been loaded
                            AudioService.onPlaylistLoaded(loadedPlaylist);
                            Intent loadedIntent = new Intent();
                            // The action is prefix + "broadcast." + event, e.g.
                            // "com.mivorio.dev665279.app975260.Radio257903.PlaylistManager.broadcast.PLAYLIST_LOADED".
                            loadedIntent.setAction(getActionPrefix() + ACTION_BROADCAST + "PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so a receiver that
                            // calls getCurrentPlaylist sees the new playlist.
                            currentPlaylist = loadedPlaylist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // couldn't load playlist
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(getActionPrefix() + ACTION_BROADCAST + "PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is the status loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS,status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    // null or empty filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is copied once, so a setCurrentPlaylist on another thread
                // cannot change which playlist this run expands.
                final Playlist cp = currentPlaylist;
                if (cp != null) {
                    final String playlistId = cp.id;
                    // Each absent resource-id extra reads as 0, so callers must supply all four
                    // array ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, cp.id);
                        return;
                    } else if (cp != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder is kept in a field so onStartCommand or onDestroy can
                            // cancel it while addTracks runs. It starts from the current
                            // playlist's id and title, and the rest of the metadata is copied
                            // below.
                            playlistExpander = new Playlist.PlaylistBuilder(cp.id, cp.title);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = cp.description;
                                playlistExpander.title = cp.title;
                                playlistExpander.author = cp.author;
                                playlistExpander.imageUrl = cp.imageUrl;
                                expandedPlaylist = playlistExpander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Checked after build because a cancel can land during addTracks. playlistId
                    // was captured before the work so the error still names the playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            // AudioService is passed the expanded playlist.
                            setStatus(PlaylistStatus.EXPANDED);
                            // notify audio service
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            // broadcast expanded playlist for anyone interested
                            if (expandedPlaylist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(getActionPrefix() + ACTION_BROADCAST + "PLAYLIST_EXPANDED");
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the current one, so a later SAVE
                                // action writes the expanded version.
                                currentPlaylist = expandedPlaylist;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }
                            // The save runs after the EXPANDED broadcast, and savePlaylist moves
                            // the stored status on to SAVING and then SAVED or ERROR_SAVING.
                            if (save) {
                                // if we were asked to save playlist after expanding, do it
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // no current playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No playlist exists here, so the error carries neither a filename nor an id.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // save current loaded playlist to disk
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Whatever currentPlaylist holds is saved. A null playlist or filename produces
                // ERROR_SAVING and an error broadcast.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelled in onStartCommand - do nothing here
            }
        }
    }

    @Override
    public void onDestroy() {
        // The status field holds the last setStatus value. During SAVING, playlistStore wraps the
        // playlist being written rather than a load.
        if (status != PlaylistStatus.SAVING &&  // don't cancel saving playlist!
                playlistStore != null &&
                    (playlistStore.isPending() || playlistStore.isRunning())) {
            // The loader is cancelled by setting its state directly, while the builder is
            // cancelled through its own cancel method.
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // check for a cancel action
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // onStartCommand runs on the main thread before the intent is queued, so this takes
            // effect while the worker is mid-job. The volatile fields make these writes visible to
            // the worker.
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // super still queues the cancel intent, and onHandleIntent then does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only if the loader neither failed nor was cancelled and its timestamp
     * is within maxAge. Otherwise it returns null with status NOT_FOUND, STALE or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Stored in the field before load starts so a cancel from the main thread can reach it.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // now is taken before load, so age counts from the start of loading. For example,
                // timestamp 1,000 with now 90,000,000 gives age 89,999,000, which exceeds
                // 86,400,000 and yields STALE.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() &&
                        !playlistStore.hasFailed()) {  // playlist loaded
                    long age = now - playlistStore.timestamp;
                    // A timestamp later than now gives a negative age, which counts as stale
                    // unless maxAge is zero or less.
                    if (maxAge <= 0 ||  // no max age defined
                            (age >= 0 &&
                                    age <= maxAge)) {  // playlist not too old
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {  // playlist too old
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader now wraps the playlist being written. That is why onDestroy skips
            // cancelling it while status is SAVING.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    // Any IOException from the write leads to ERROR_SAVING and an error broadcast
                    // naming the file.
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(getActionPrefix() + ACTION_BROADCAST + "PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(savedIntent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastError(String filename, String oldPlaylistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(getActionPrefix() + ACTION_BROADCAST + "ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra comes from the field, so callers set the status first, as every call in
        // this class does.
        errorIntent.putExtra(EXTRA_STATUS,status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        // add the id of the affected playlist, if known
        if (oldPlaylistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, oldPlaylistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    // read the last status saved by this service
    static PlaylistStatus getStatus(ContextWrapper activity) {
        // setStatus stores only enum names, so valueOf can parse the stored value back. UNKNOWN is
        // returned when nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // check the shared preferences for the current status
        SharedPreferences sp = activity.getSharedPreferences(SHARED_PREF_FILENAME, MODE_PRIVATE);
        if (sp != null && sp.contains(SHARED_PREF_STATUS)) {
            String statusVal = sp.getString(SHARED_PREF_STATUS,PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusVal);
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper activity) {
        boolean isLoadingOrExpanding = false;
        // These helpers read the persisted status rather than the field, so any component with a
        // ContextWrapper can call them without a service instance.
        PlaylistStatus status = getStatus(activity);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            isLoadingOrExpanding = true;
        }
        return isLoadingOrExpanding;
    }

    static boolean isExpanding(ContextWrapper activity) {
        boolean isExpanding = false;
        PlaylistStatus status = getStatus(activity);
        if (status == PlaylistStatus.EXPANDING) {
            isExpanding = true;
        }
        return isExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper activity) {
        boolean isSavingOrExpanding = false;
        PlaylistStatus status = getStatus(activity);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            isSavingOrExpanding = true;
        }
        return isSavingOrExpanding;
    }

    /**
     * Static, so the playlist outlives each service instance within the process. It is set by
     * load, expand or setCurrentPlaylist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // save to shared prefs
        SharedPreferences sp = getSharedPreferences(SHARED_PREF_FILENAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(SHARED_PREF_STATUS,newStatus.name());
                // commit writes synchronously on the worker thread, so getStatus sees the new
                // value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    static Intent createLoadIntent(Context context, String filename) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio257903_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the age check, so a saved playlist loads however old it is.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    // prefix of the actions handled and broadcast by this service
    public static String getActionPrefix() {
        // Broadcast actions are built from this prefix too, e.g. the error event ends in
        // "PlaylistManager.broadcast.ERROR". Receivers must register for the same strings.
        return "com.mivorio.dev665279.app975260.Radio257903.PlaylistManager.";
    }

    /**
     * Static fields initialize in text order, and every action below depends on this one being set
     * first.
     */
    private final static String ACTION_PREFIX = getActionPrefix();
    private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * This is only a segment. Full broadcast actions are the prefix plus this plus an event name.
     */
    private final static String ACTION_BROADCAST = "broadcast.";
    // extras
    private static final String EXTRA_PREFIX = "com.mivorio.dev665279.app975260.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    // preference values stored as SharedPreferences
    private static final String SHARED_PREF_FILENAME = "com.mivorio.dev665279.app975260.Radio257903.PlaylistManager";
    private static final String SHARED_PREF_STATUS = "STATUS";

    /**
     * The volatile fields are written on the main thread in onStartCommand and onDestroy and read
     * on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set when a cancel intent arrives, and checked by both the load and the expand paths.
     */
    private volatile boolean cancelled;
    private static Playlist currentPlaylist;
}
