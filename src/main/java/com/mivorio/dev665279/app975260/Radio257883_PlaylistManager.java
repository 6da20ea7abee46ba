/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each request moves a status through
 * setStatus, which also commits it to private SharedPreferences so the static readStatus helpers
 * can query it from any context. A successful load or expand replaces the static currentPlaylist
 * and notifies AudioService. Expand builds on whatever currentPlaylist holds and save writes it
 * out, so a load or expand must come first. Cancel requests are caught in onStartCommand on the
 * main thread, which sets a flag and cancels the live loader or expander that the worker checks
 * after each step.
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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio257883_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.mivorio.dev665279.app975260.Radio257883.PlaylistManager.";
    private static final String PREFS_NAME = "com.mivorio.dev665279.app975260.Radio257883.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.mivorio.dev665279.app975260.PlaylistManager.extra.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Used when a load intent carries no max-age extra: 86,400,000 ms is 24 hours.
     * createLoadIntent always sends 0 instead, which disables the age check.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    public static String getActionPrefix() { return ACTION_PREFIX; }

    private LocalBroadcastManager broadcastManager;

    private static final String STATUS_KEY = "STATUS";
    /**
     * Mirrors the last value passed to setStatus; broadcastError reads it, so it must be set
     * before an error is broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread in
     * onHandleIntent, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the most recent load or save, so onStartCommand and onDestroy can cancel
     * it from the main thread.
     */
    private volatile PlaylistLoader loader;
    /**
     * Holds the builder of the most recent expand so a cancel on the main thread can reach it
     * while the worker is building.
     */
    private volatile PlaylistBuilder expander;

    /**
     * Static so it outlives service instances, which IntentService stops once its queue is empty;
     * read by EXPAND and SAVE and reachable through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Radio257883_PlaylistManager() {
        super("Radio257883_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // During SAVING the loader belongs to a save in progress, so only a load is cancelled
        // here; setting state marks it for the worker's isCancelled check.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isRunning())) {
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
            int filesResId, titlesResId, descriptionsResId, trackTypesResId;
            String filename;

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);

                // A missing extra gives the 24-hour default; a value of 0 or less turns the
                // staleness check off.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // loadPlaylist returns null on cancellation without setting a status, so this
                    // check reports CANCELLED_LOADING instead of a NOT_LOADED broadcast. A
                    // cancelled expander left from an earlier expand also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // The status sent here was set by loadPlaylist: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    if (playlist == null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedIntent.putExtra(EXTRA_STATUS, status.name());
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(loadedIntent);
                        return;
                    }

                    if (playlist != null) {
                        // AudioService is told first, and currentPlaylist is assigned before
                        // sendBroadcast so a receiver calling getCurrentPlaylist gets the new
                        // playlist.
                        AudioService.onPlaylistLoaded(playlist);
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                    return;
                } else {
                    // A null or empty filename is reported as ERROR_LOADING with no load
                    // attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                boolean save = false;

                setStatus(PlaylistStatus.EXPANDING);

                // The template is whatever the last successful load or expand left; without one
                // the request falls through to ERROR_EXPANDING with neither filename nor id.
                Playlist template = currentPlaylist;
                String templateId = null;

                if (template != null) {
                    templateId = template.id;
                    // A missing extra defaults to 0, which getStringArray rejects with
                    // Resources.NotFoundException, so callers must supply all four array ids.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check; savePlaylist then rejects it and reports
                    // ERROR_SAVING after the expanded broadcast.
                    boolean safeAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template.id);
                        return;
                    } else if (template != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Only id and title go into the constructor; the other template fields
                            // are copied below, and the tracks come from the four resource arrays.
                            this.expander = new PlaylistBuilder(template.id, template.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.imageUrl = template.imageUrl;
                                expander.category = template.category;
                                expander.color = template.color;
                                expander.shuffleMode = template.shuffleMode;

                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The cancelled flag was checked only before building, so a cancel that
                    // arrives during the build is seen here through the expander.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templateId);
                        return;
                    }

                    save = safeAfterExpanding;

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving comes after the EXPANDED broadcast and moves the status on to
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, templateId);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever currentPlaylist holds; if that is null or the filename is empty,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // IntentService queues intents and handles them one by one, so a cancel is acted on
            // here, on the main thread, where it takes effect while a load or expand is still
            // running on the worker.
            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                expander.cancel();
                }

                // Stopping leads to onDestroy, which repeats the cancel checks; the intent is
                // still passed to super and queued, and onHandleIntent does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null or empty filename, or an IOException from save all end in the
        // ERROR_SAVING broadcast at the bottom.
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Stored in the shared loader field, which is why onDestroy checks for SAVING before
            // cancelling it.
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    return;
                } catch (IOException e) {
                    // Only IOException is caught here, and control falls through to the error
                    // broadcast below.
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        loader = new PlaylistLoader();
        if (loader != null) {
            PlaylistStatus loadingResult;
            try {
                // The time is sampled before load, so the time spent loading does not add to the
                // computed age.
                long currentTimeMilliSecs = System.currentTimeMillis();
                loader.load(this, filename);
                // Returns null without setting a status; the caller detects the cancellation
                // itself.
                if (loader.isCancelled()) {
                    return playlist;
                }
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                // Example: with maxAgeMilliSecs 86,400,000 and a file stamped 90,000,000 ms before
                // the sample, the age exceeds the limit and the result is STALE. A negative age,
                // from a timestamp later than the sample, is also stale.
                long fileAgeMilliSecs = currentTimeMilliSecs - loader.timestamp;

                // Testing maxAgeMilliSecs > 0 first lets a value of 0 accept a file of any age.
                if (maxAgeMilliSecs > 0 && (fileAgeMilliSecs < 0 || fileAgeMilliSecs > maxAgeMilliSecs)) {
                    loadingResult = PlaylistStatus.STALE;
                    setStatus(loadingResult);
                    return null;
                }

                playlist = loader.getPlaylist(this);
                loadingResult = PlaylistStatus.FRESH;
                setStatus(loadingResult);
                return playlist;
            } catch (FileNotFoundException e) {
                loadingResult = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                loadingResult = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(loadingResult);
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(Radio257883_PlaylistManager.STATUS_KEY)) {
            // valueOf turns the name() written by setStatus back into the constant; any other
            // stored string would throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString(Radio257883_PlaylistManager.STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                // commit writes synchronously, so a readStatus call from another component right
                // afterwards sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field at send time, which is why each caller sets it first;
        // receivers tell kinds of failure apart by this extra.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Reads the persisted status rather than the field, so it works without a running service
     * instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and also as saving in isSavingOrExpanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio257883_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check, so a load started this way accepts the file
        // whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

}
