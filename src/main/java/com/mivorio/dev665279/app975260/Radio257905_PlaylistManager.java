/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one queued intent at a
 * time. It reports progress as a status name kept in private SharedPreferences and results as
 * local broadcasts. A CANCEL intent is handled earlier in onStartCommand on the main thread, so it
 * can cancel the loader or builder the worker is using. The loaded or expanded playlist lives in a
 * static field shared with other code. EXPAND and SAVE both act on that field, so a LOAD or
 * setCurrentPlaylist must come first. AudioService is told of each loaded or expanded playlist
 * before its broadcast is sent.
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

public class Radio257905_PlaylistManager extends IntentService
{
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy to
     * cancel it, hence volatile. The same field holds the loader for a load and, later, the one
     * wrapping a playlist for a save.
     */
    private volatile Playlist.PlaylistLoader     loader;
    /**
     * Set only by EXPAND and kept afterwards, so the cancel checks after a later LOAD still look
     * at the last builder.
     */
    private volatile Playlist.PlaylistBuilder    builder;

    private LocalBroadcastManager       broadcastManager;
    /**
     * Copy of the last value passed to setStatus, sent as EXTRA_STATUS. It belongs to this
     * instance only; getStatus reads the persisted copy instead.
     */
    private volatile PlaylistStatus     status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by CANCEL, then checked by the worker after a load returns and before
     * an expansion starts.
     */
    private volatile boolean            cancelled;
    /**
     * Static, so the playlist outlives any one service instance and can be read and replaced
     * through the static accessors.
     */
    private static Playlist             currentPlaylist;

    /**
     * Name of the private preferences file that holds the status under PREF_STATUS.
     */
    private static final String PREFS_NAME                                = "com.mivorio.dev665279.app975260.Radio257905.PlaylistManager";

    private static final String ACTION_PREFIX                             = "com.mivorio.dev665279.app975260.Radio257905.PlaylistManager.";
    private static final String BROADCAST_PREFIX                          = ACTION_PREFIX + "broadcast.";

    private static final String ACTION_LOAD                               = ACTION_PREFIX + "action.LOAD";
    private static final String BROADCAST_PLAYLIST_LOADED                 = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_ERROR                           = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED             = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String ACTION_EXPAND                             = ACTION_PREFIX + "action.EXPAND";
    private static final String BROADCAST_PLAYLIST_EXPANDED               = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String ACTION_SAVE                               = ACTION_PREFIX + "action.SAVE";
    private static final String BROADCAST_PLAYLIST_SAVED                  = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String ACTION_CANCEL                             = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extras use their own prefix, separate from the action prefix; receivers must read them
     * through these same constants.
     */
    private static final String EXTRA_PREFIX                              = "com.mivorio.dev665279.app975260.PlaylistManager.extra.";
    private static final String EXTRA_STATUS                              = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILENAME                            = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID                         = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID                        = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID                       = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID                 = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID                  = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING                = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS                   = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    
    private static final String PREF_STATUS                               = "STATUS";

    /**
     * 86,400,000 ms is 24 hours. It applies only when a LOAD intent carries no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long   DEFAULT_PLAYLIST_MAX_AGE_MILLISECS        = 86400000L;
    
    public Radio257905_PlaylistManager()
    {
        super("Radio257905_PlaylistManager");
    }
    
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
    
    /**
     * Sets a max age of 0, and loadPlaylist checks age only when it is positive, so a load from
     * this intent accepts a saved playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(Radio257905_PlaylistManager.ACTION_LOAD, null, context, Radio257905_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
        Radio257905_PlaylistManager.currentPlaylist = playlist;
    }
    
    /**
     * Reads the persisted status, so any context can query it even when no service instance
     * exists. It gives UNKNOWN when nothing is stored; a stored name that matches no enum constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return result;
    }
    
    /**
     * Based on the persisted status, which stays as last written until the next setStatus, even
     * across service instances.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every branch of onHandleIntent broadcasts, and onCreate runs before any intent is
        // handled, so the manager is ready by then.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // Stop any unfinished load, but let a save run to completion
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // Unlike the loader, the builder is cancelled whatever the current status is.
        if (this.builder != null && (this.builder.isPending() || this.builder.isRunning()))
            this.builder.cancel();
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, which is why CANCEL can reach work
        // already running on the worker thread.
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                this.cancelled = true;
                if (this.loader != null)
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (this.builder != null)
                    this.builder.cancel();
                // Stopping the service leads to onDestroy, which cancels anything still pending or
                // running.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still handed to super and queued, so CANCEL later
        // reaches onHandleIntent, where it is ignored.
        return super.onStartCommand(intent, flags, startId);
        
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action))
            {
                // Persisted first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
                // A null or empty filename gives ERROR_LOADING. broadcastError then leaves out the
                // filename extra when it is null.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis); // Loads and creates the playlist
                    // Checked after the load returns. A builder cancelled during an earlier EXPAND
                    // in this instance also makes the load report CANCELLED_LOADING.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.builder != null && this.builder.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        // AudioService hears of the playlist before currentPlaylist is replaced
                        // inside broadcastPlaylistLoaded.
                        AudioService.onPlaylistLoaded(playlist);
                        broadcastPlaylistLoaded(playlist, filename);
                    }
                    else
                    {
                        // loadPlaylist has already set the reason (STALE, NOT_FOUND,
                        // ERROR_LOADING, or FRESH if the loader returned no playlist), and
                        // receivers tell these apart by EXTRA_STATUS.
                        Intent bcIntent = new Intent();
                        bcIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bcIntent.putExtra(EXTRA_STATUS, this.status.name());
                        bcIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(bcIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Local copy, so a setCurrentPlaylist during the expansion cannot swap the
                // playlist being expanded.
                Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    String origPlaylistId = playlist.id;
                    // A missing extra leaves the id at 0, and getStringArray then throws
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then rejects it, giving
                    // ERROR_SAVING and an error broadcast after the expansion succeeds.
                    boolean alsoSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (this.cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The new builder reuses the current id and title, so the expanded
                            // playlist keeps the same id that receivers already know.
                            this.builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (this.builder != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Carries the shuffle and repeat modes across, so expanding does
                                // not reset them.
                                this.builder.shuffleMode = playlist.shuffleMode;
                                this.builder.repeatMode = playlist.repeatMode;
                                Playlist.PlaylistBuilder tmp = this.builder.addTracks(files, titles, descriptions, trackTypes);
                                expandedPlaylist = tmp.build();
                            }
                        }
                    }
                    
                    // Checked after build, because the main thread may cancel the builder while
                    // tracks are being added.
                    if (this.builder != null && this.builder.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        // EXPANDED is persisted before AudioService is told, then currentPlaylist
                        // is replaced and the new id is broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null)
                        {
                            Intent bcIntent = new Intent();
                            bcIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            bcIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(bcIntent);
                        }
                        if (alsoSave)
                        {
                            // Saving overwrites the status with SAVING and then SAVED or
                            // ERROR_SAVING, so EXPANDED stays in the preferences only briefly.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    }
                }
                else
                {
                    // No current playlist to expand, so there is no id to include in the
                    // broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // A null current playlist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Ignore since already handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the load succeeded, was not cancelled and, if maxAgeMillis is
     * positive, is fresh enough. On each failure it sets a status and returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null)
        {
            try
            {
                // Captured before the load, so the age is measured against the time the request
                // started.
                long now = System.currentTimeMillis();
                
                this.loader.load(this, filename);
                if (this.loader.isCancelled() || this.loader.hasFailed())
                {
                    if (this.loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    // On cancellation the status stays LOADING here; onHandleIntent then sets
                    // CANCELLED_LOADING.
                    return playlist;
                }
                
                // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now,
                // the age 90,000,000 exceeds the limit, giving STALE. A timestamp later than now
                // gives a negative age, also STALE.
                long ageMillis = now - this.loader.timestamp;
                if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis))
                {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                
                playlist = this.loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            }
            catch (FileNotFoundException e)
            {
                // Caught before IOException, which it extends, so a missing file reads as
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Updates the field and commits to the preferences synchronously, so getStatus sees the new
     * value once this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    private void broadcastPlaylistLoaded(Playlist playlist, String filename)
    {
        Intent bcIntent = new Intent();
        bcIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // A successful LOAD replaces the shared current playlist here, before the broadcast is
        // sent.
        currentPlaylist = playlist;
        bcIntent.putExtra(EXTRA_FILENAME, filename);
        bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(bcIntent);
    }
    
    /**
     * Replaces the loader with one wrapping the playlist. onDestroy leaves it running while the
     * status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null)
            {
                
            }
            else
            {
                try
                {
                    this.loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent bcIntent = new Intent();
                    bcIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(bcIntent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * The status name is always included; the filename and playlist id only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent bcIntent = new Intent();
        bcIntent.setAction(Radio257905_PlaylistManager.BROADCAST_ERROR);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            bcIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        this.broadcastManager.sendBroadcast(bcIntent);
    }
}
