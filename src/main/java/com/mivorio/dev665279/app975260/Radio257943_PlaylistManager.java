/*
 * Runs playlist work on the IntentService worker thread and records each phase as a
 * PlaylistStatus, both in a volatile field and in private SharedPreferences, so other components
 * can poll it through the static getStatus helpers. onHandleIntent dispatches on the action. LOAD
 * reads a file through a PlaylistLoader and rejects stale data. EXPAND rebuilds the current
 * playlist with tracks from four string-array resources and can then save it. SAVE writes the
 * current playlist. Outcomes go out as local broadcasts, and a loaded or expanded playlist becomes
 * the static currentPlaylist and is handed to AudioService; CANCEL is acted on in onStartCommand,
 * which reaches the loader and builder through the shared volatile fields.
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

public class Radio257943_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
     * cancel it on the main thread; savePlaylist reuses this same field for its saving loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set only by a CANCEL intent and never cleared here, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the last value written by setStatus; onDestroy reads it to leave a save in progress
     * alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;

    /**
     * Max age 0 switches off the staleness check in loadPlaylist, whereas a LOAD intent without
     * this extra gets a default of 86400000 ms (24 hours).
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio257943_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, loader error, stale data, missing file or IO failure. Status stays
     * LOADING on cancel; a loader error sets ERROR_LOADING. The loader goes in a field so
     * onStartCommand and onDestroy can cancel it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }

        Playlist pl;
        try {
            // Taken before loading starts, so age counts from this moment back to the loader's
            // timestamp.
            long loadTime = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled()) {
                return null;   // cancelled
            }
            if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            long age = loadTime - loader.timestamp;
            // Example: maxAgeMillis 86400000 and a timestamp 90000000 ms before loadTime gives age
            // 90000000 > 86400000, so STALE. A timestamp after loadTime makes age negative, which
            // is also STALE. A maxAgeMillis of 0 or less skips the check entirely.
            if (maxAgeMillis > 0 && (age < 0  ||  age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            pl = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            return pl;
        }
        catch (FileNotFoundException e) {
           setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Stores the status in the field and in preferences. commit() writes before returning, so a
     * getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREF_STATUS, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise it turns the stored enum name
     * back into a constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null  &&  prefs.contains(PREF_STATUS)) {
            String name = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(name);
        }
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus ps = getStatus(context);
        return (ps == PlaylistStatus.LOADING  ||  ps == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus ps = getStatus(context);
        return (ps == PlaylistStatus.SAVING  ||  ps == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }


    /**
     * Always carries the current status, so receivers can tell the failure kind. Filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String plid) {
        Intent msg = new Intent();
        msg.setAction(BCAST_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            msg.putExtra(EXTRA_FILENAME, filename);
        }
        if (plid != null) {
            msg.putExtra(EXTRA_PLAYLIST_ID, plid);
        }
        broadcaster.sendBroadcast(msg);
    }


    /**
     * Static, so it is shared across service instances and with outside callers of
     * getCurrentPlaylist and setCurrentPlaylist; a successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }


    static final String EXTRA_FILENAME = "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS = "com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String ACTION_LOAD = "com.mivorio.dev665279.app975260.Radio257943.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev665279.app975260.Radio257943.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev665279.app975260.Radio257943.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev665279.app975260.Radio257943.PlaylistManager.action.CANCEL";

    private static final String PREF_NAME = "com.mivorio.dev665279.app975260.Radio257943.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String BCAST_PLAYLIST_LOADED =
            "com.mivorio.dev665279.app975260.Radio257943.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev665279.app975260.Radio257943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev665279.app975260.Radio257943.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BCAST_PLAYLIST_SAVED =
            "com.mivorio.dev665279.app975260.Radio257943.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BCAST_ERROR =
            "com.mivorio.dev665279.app975260.Radio257943.PlaylistManager.broadcast.ERROR";

    /**
     * Every ACTION_ and BCAST_ constant starts with this prefix; the EXTRA_ constants do not.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev665279.app975260.Radio257943.PlaylistManager.";
    }

    public Radio257943_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio257943_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so every broadcast below can rely on
        // broadcaster being set.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // attempt to cancel anything that's happening
        if (status != PlaylistStatus.SAVING) {
            if (loader != null)
                if (loader.isLoading()  ||  loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
        }
        if (builder != null)
            if (builder.isPending()  ||  builder.isRunning()) {
                builder.cancel();
            }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {

            // Set before validation, so an empty filename still moves LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, data older than one day counts as stale; createLoadIntent passes
            // 0 to skip the check.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,  86400000L);       // ms
            if (filename == null  ||  "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist pl = loadPlaylist(filename, maxAge);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Covers a cancel that changed the loader or builder state without the loader
            // reporting it to loadPlaylist.
            if ((loader != null && loader.isCancelled())  ||  (builder != null && builder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // The status extra (STALE, NOT_FOUND or ERROR_LOADING) tells receivers why nothing
            // loaded.
            if (pl == null) {
                Intent msg = new Intent();
                msg.setAction(BCAST_PLAYLIST_NOT_LOADED);
                msg.addCategory(Intent.CATEGORY_DEFAULT);
                msg.putExtra(EXTRA_STATUS, status.name());
                msg.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(msg);
            }
            else {
                // AudioService gets the playlist first, and currentPlaylist is set before the
                // broadcast, so receivers calling getCurrentPlaylist see the new one.
                AudioService.onPlaylistLoaded(pl);
                Intent msg = new Intent();
                msg.setAction(BCAST_PLAYLIST_LOADED);
                msg.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = pl;
                msg.putExtra(EXTRA_FILENAME, filename);
                msg.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                broadcaster.sendBroadcast(msg);
            }

        } else if (ACTION_EXPAND.equals(action)) {

            // Expansion always starts from currentPlaylist; without one it fails with no filename
            // or id extras.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist pl = currentPlaylist;
            if (pl == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String currentPlId = pl.id;
            // Each id must name a string-array resource; a missing extra reads as 0.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
            // Needs the flag and a filename that is not empty. A null filename passes this test,
            // for example null with the flag true gives saveAfter true, and savePlaylist then
            // rejects it with ERROR_SAVING.
            boolean saveAfter =
                    (!"".equals(saveToFilename)  &&
                      intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            Playlist newPl;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, pl.id);
                return;
            }
            else if (pl != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The new playlist keeps the old id and title. The author, image, description
                    // and link are copied across before the tracks from the four arrays are added.
                    builder = new Playlist.PlaylistBuilder(pl.id, pl.title);
                    if (builder != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        builder.author = pl.author;
                        builder.imageUrl = pl.imageUrl;
                        builder.description = pl.description;
                        builder.link = pl.link;
                        newPl = builder
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();
                    }
                    else {
                        newPl = null;
                    }
                }
                else {
                    newPl = null;
                }
            }
            else {
                newPl = null;
            }

            // Checked before the null test, so a cancelled build reports CANCELLED_EXPANDING
            // rather than ERROR_EXPANDING.
            if ((builder != null  &&  builder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlId);
                return;
            }
            if (newPl == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, currentPlId);
                return;
            }
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist; currentPlaylist is
            // replaced only below.
            AudioService.onPlaylistExpanded(newPl);

            if (newPl != null) {
                Intent msg = new Intent();
                msg.setAction(BCAST_PLAYLIST_EXPANDED);
                msg.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced before the broadcast so receivers read the expanded playlist.
                currentPlaylist = newPl;
                msg.putExtra(EXTRA_PLAYLIST_ID, newPl.id);
                broadcaster.sendBroadcast(msg);
            }

            // Runs after the EXPANDED broadcast; status then moves from SAVING to SAVED or
            // ERROR_SAVING.
            if (saveAfter) {
                savePlaylist(newPl, saveToFilename);
            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds when this intent is handled, which can be the
            // result of an earlier EXPAND.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

        } else if (ACTION_CANCEL.equals(action)) {
            ;   // handled in onStartCommand
        }
    }

    private void savePlaylist(Playlist pl, String filename) {
        // A null playlist, or a null or empty filename, fails at once; the filename extra is added
        // only when it is non-null.
        if (pl == null  ||  filename == null  ||  "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Reusing the loader field means onStartCommand's CANCEL also marks this saving loader
        // cancelled; only onDestroy skips it while the status is SAVING.
        loader = new Playlist.PlaylistLoader(pl);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            // SAVED is set only when save returns normally; an IOException falls through to
            // ERROR_SAVING below.
            setStatus(PlaylistStatus.SAVED);
            Intent msg = new Intent();
            msg.setAction(BCAST_PLAYLIST_SAVED);
            msg.addCategory(Intent.CATEGORY_DEFAULT);
            msg.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(msg);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            // This runs on the main thread before the intent is queued, so CANCEL takes effect
            // while an earlier intent is still in onHandleIntent. The CANCEL intent itself is
            // queued later and does nothing there.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancellation.
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent; this includes CANCEL intents.
        return super.onStartCommand(intent, flags, startId);
    }
}
