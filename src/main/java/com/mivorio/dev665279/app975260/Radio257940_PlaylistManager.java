/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome to the app through LocalBroadcastManager broadcasts. Each step records
 * a PlaylistStatus both in a field and in private SharedPreferences, so the static query helpers
 * let other components see what the service is doing without binding to it. The latest loaded or
 * expanded playlist is kept in a static field that expand and save read as their input, so an
 * expand needs a prior load or setCurrentPlaylist call. A cancel intent is acted on in
 * onStartCommand, on the main thread, by flagging and stopping the running loader or builder.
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

public class Radio257940_PlaylistManager extends IntentService {
    /**
     * The nine ACTION_ strings share the prefix returned by getActionPrefix; the first four are
     * requests handled here, and the last five are results sent to local receivers.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev665279.app975260.Radio257940.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev665279.app975260.Radio257940.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev665279.app975260.Radio257940.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL_EXPANDING = "com.mivorio.dev665279.app975260.Radio257940.PlaylistManager.action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev665279.app975260.Radio257940.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev665279.app975260.Radio257940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev665279.app975260.Radio257940.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev665279.app975260.Radio257940.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev665279.app975260.Radio257940.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys use a shorter prefix than the actions, without the Radio257940 segment, so they
     * cannot be built from getActionPrefix.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS";
    private static final String EXTRA_INPUT_PLAYLIST_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Names the private SharedPreferences file that holds the status; it is the action prefix
     * without its trailing dot.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCE_KEY = "com.mivorio.dev665279.app975260.Radio257940.PlaylistManager";
    private static final String STATUS_PERSISTENT_KEY = "STATUS";

    /**
     * Holds the last status written by setStatus; the static query methods read the persisted
     * copy, not this field. It is volatile because onDestroy reads it on the main thread while the
     * worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * loader and expander are written by the worker thread and read from onStartCommand and
     * onDestroy on the main thread, hence volatile; each new load or save replaces loader, so a
     * cancel reaches only the most recent one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel intent and never cleared here, so after one cancel every later load or
     * expand handled by this instance takes its cancelled branch.
     */
    private volatile boolean cancelled;
    // playlist this playlist manager last loaded/expanded/saved
    private static Playlist currentPlaylist;


    public Radio257940_PlaylistManager() {
        // The name passed to IntentService labels its worker thread.
        super("Radio257940_PlaylistManager");
    }

    /**
     * Builds a load request for filename; with a max age of 0, loadPlaylist accepts the stored
     * playlist however old it is, unlike an intent lacking the extra, which onHandleIntent gives a
     * 24 hour limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(context, Radio257940_PlaylistManager.class);
        intent.setAction(ACTION_LOAD_PLAYLIST);
        intent.putExtra(EXTRA_FILENAME, filename);
        // default to 0 max age		
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the load neither failed nor was cancelled and the stored copy
     * is within maxAgeMillis; otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
            try {
                // The time is taken before the load, so age is measured from the start of this
                // call.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A loader cancelled without failing sets no status here, so status stays as the
                // caller left it and null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Example: with a max age of 86,400,000 and a timestamp two hours earlier, age
                    // is 7,200,000, which passes, so status becomes FRESH; a timestamp later than
                    // now gives a negative age, which counts as STALE unless maxAgeMillis is 0 or
                    // less.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                // A missing file maps to NOT_FOUND and any other IOException to ERROR_LOADING;
                // both fall through to setStatus and return null.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus from any component's context, giving UNKNOWN when
     * nothing is stored; valueOf throws IllegalArgumentException for text that is not a
     * PlaylistStatus name, which setStatus never writes since it stores name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PLAYLIST_MANAGER_PREFERENCE_KEY, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PERSISTENT_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(
                    STATUS_PERSISTENT_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the prefix shared by all nine ACTION_ strings, so receivers can recognise this
     * service's broadcasts by it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev665279.app975260.Radio257940.PlaylistManager.";
    }

    /**
     * Lets other components supply the input playlist for later expand and save requests.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes playlist to filename through a loader wrapping it and broadcasts PLAYLIST_SAVED with
     * the filename on success; a null playlist, a null or empty filename, or an IOException ends
     * in ERROR_SAVING and an error broadcast carrying the filename, which may be null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before the loader field is replaced, so onDestroy, which checks this
            // status, leaves the save running rather than cancelling it.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // extras
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    // Returning here skips the shared failure path below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and commits synchronously, so a readStatus call from another component
     * sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(
                PLAYLIST_MANAGER_PREFERENCE_KEY, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PERSISTENT_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ACTION_ERROR with the current status name, which tells receivers whether a cancel or a
     * failure occurred and in which step; filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String inputPlaylistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (inputPlaylistId != null) {
            broadcast.putExtra(EXTRA_INPUT_PLAYLIST_ID, inputPlaylistId);
        }
        // lastly, broadcast intent to local receiver
        broadcaster.sendBroadcast(broadcast);
    }

    //////////////////////////////////////////////////////////////////////
    // Static methods to determine status, callable from other components.
    //////////////////////////////////////////////////////////////////////

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three checks read the persisted status, and since onDestroy writes none, a status such
     * as LOADING or EXPANDING stays stored after the service stops.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    //////////////////////////////////////////////////////////////////////
    // Overriden Methods
    //////////////////////////////////////////////////////////////////////	


    /**
     * Called when service is created. In this implementation, the LocalBroadcastManager
     * is obtained for future use.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // broadcaster is set only here, so every send in this class relies on onCreate having run,
        // which Android does before any intent reaches the service.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when service is destroyed.  If a load or expand is in progress,
     * it is cancelled. Note that saves are allowed to proceed to completion.
     */
    @Override
    public void onDestroy() {
        // Only the loader is guarded by the SAVING check, because savePlaylist reuses the loader
        // field; the builder is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                // The loader is stopped by writing its state directly, as in onStartCommand.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * When an intent is handled by calling onStartCommand(), this method
     * is executed on a background thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread one intent at a time, so a load, an expand and a save never
        // overlap; only onStartCommand and onDestroy touch loader, expander and cancelled at the
        // same time.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOAD ACTION
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default to a max age of 24 hours.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // if playlist not due to cancellation, broadcast intent that we DID NOT load new file
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Broadcast intent with PLAYLIST_LOADED status
                        if (playlist != null) {
                            // AudioService is told first, then currentPlaylist is replaced before
                            // the broadcast, so receivers that call getCurrentPlaylist get this
                            // playlist; status stays FRESH from loadPlaylist.
                            AudioService.onPlaylistLoaded(playlist);
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_INPUT_PLAYLIST_ID, playlist.id);
                            // lastly, broadcast intent to local receiver
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        // Broadcast intent with PLAYLIST_NOT_LOADED status
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        // lastly, broadcast intent to local receiver
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Expands the static currentPlaylist by adding tracks named by four string-array
                // resource ids from the intent; with no current playlist it reports
                // ERROR_EXPANDING with a null id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist inputPlaylist = currentPlaylist;
                String inputPlaylistId = null;
                if (inputPlaylist != null) {
                    inputPlaylistId = inputPlaylist.id;
                    // Each id defaults to 0 when absent, and getStringArray throws
                    // Resources.NotFoundException for an id that is not a string-array resource,
                    // so callers must supply all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename yields null, which still passes the empty check. Example:
                    // SAVE_AFTER_EXPANDING true with no filename extra gives EXPANDED, then
                    // ERROR_SAVING and an error broadcast without a filename.
                    final boolean autoSave = (!"".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // if expansion cancelled prior to even getting resources, bail out now.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    } else if (inputPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder keeps the input id, so the EXPANDED broadcast carries
                            // the same id as the input; title, author, description and imageUrl
                            // are copied over below.
                            expander = new Playlist.PlaylistBuilder(inputPlaylist.id,
                                    inputPlaylist.title);
                            if (expander != null) {
                                String[] filenames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descrResId);
                                String[] trackTypeStrings = res.getStringArray(trackTypeResId);
                                expander.title = inputPlaylist.title;
                                expander.author = inputPlaylist.author;
                                expander.description = inputPlaylist.description;
                                expander.imageUrl = inputPlaylist.imageUrl;
                                // the next step may take awhile and can be interrupted
                                playlist = expander
                                        .addTracks(filenames, titles, descriptions, trackTypeStrings)
                                        .build();
                            }
                        }
                    }
                    // if expansion cancelled, broadcast intent indicating that the input playlist
                    // has not changed
                    if (expander != null && expander.isCancelled()) {
                        // The cancelled check comes before the result, so a built playlist is
                        // dropped when the builder was cancelled, and currentPlaylist stays
                        // unchanged.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                    } else if (playlist != null) {
                        // EXPANDED is set before AudioService and receivers learn of the playlist;
                        // an autoSave then moves status on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            final String id = playlist.id;
                            broadcast.putExtra(EXTRA_INPUT_PLAYLIST_ID, id);
                            // lastly, broadcast intent to local receiver
                            broadcaster.sendBroadcast(broadcast);
                        }
                        // save if flag set
                        if (autoSave) {
                            savePlaylist(playlist, filename);
                        }
                        // Broadcast error
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, inputPlaylistId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again; the playlist saved is whatever currentPlaylist
                // holds from the last load, expand or setCurrentPlaylist, and a null one is
                // reported as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL_EXPANDING.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Called when the service is started explicitly by using Context.startService(). If
     * the given intent contains an ACTION_CANCEL_EXPANDING action, this method
     * cancels the loading or expanding already in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, which is how a cancel reaches a
        // load or expand the worker thread is still busy with; a cancel waiting in the queue
        // behind that work would arrive too late.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_EXPANDING.equals(action)) {
                // flag cancellation
                cancelled = true;
                // stop loader and expander (if avail)
                if (loader != null) {
                    // isCancelled reads this state in the load branch; because savePlaylist also
                    // uses this field, a cancel that arrives during a save marks the save's loader
                    // instead.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // might as well remove service altogether
                this.stopSelf();
            }
        }
        // The cancel intent is still passed on to IntentService and queued, where onHandleIntent
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
