/*
 * A background IntentService that loads, expands, saves and cancels playlists on request, handling
 * one queued intent at a time on its worker thread and reporting each outcome through local
 * broadcasts. Every step records a PlaylistStatus in a field and in a private preferences file
 * under "STATUS", so the static helpers can report progress without a service instance. A
 * successful load or expansion becomes the static current playlist, which EXPAND and SAVE then
 * read, so those requests depend on an earlier load or a call to setCurrentPlaylist. CANCEL is
 * caught in onStartCommand on the main thread, where it can flag the loader or builder that the
 * worker thread is still using.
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

public class Radio257885_PlaylistManager extends IntentService
{
    /**
     * Extra keys share this prefix, and any intent sent to this service must use these exact keys,
     * as loadIntent does for the file name and maximum age.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev665279.app975260.PlaylistManager.extra.";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Request actions and broadcast actions both start with this prefix; getActionPrefix returns
     * it to other classes.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev665279.app975260.Radio257885.PlaylistManager.";
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * 86,400,000 ms, which fits in an int. It is the maximum age used only when a LOAD intent has
     * no max-age extra; loadIntent always sets 0, so its loads accept a file of any age.
     */
    private static final int ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000;

    static public String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Builds an explicit LOAD request for this service. The maximum age of 0 makes loadPlaylist
     * accept the saved file however old it is, instead of the one-day default.
     */
    static Intent loadIntent(final Context CONTEXT, final String PLAYLIST_NAME)
    {
        Intent intent = new Intent(Radio257885_PlaylistManager.ACTION_LOAD, null, CONTEXT, Radio257885_PlaylistManager.class);
        intent.putExtra(Radio257885_PlaylistManager.EXTRA_FILENAME, PLAYLIST_NAME);
        intent.putExtra(Radio257885_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status last committed by setStatus, from any instance, and returns UNKNOWN when
     * none has been stored yet.
     */
    static PlaylistStatus getStatus(final ContextWrapper CONTEXT_WRAPPER)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Must match the file name used in setStatus, or this method would only ever see UNKNOWN.
        final String PREFERENCES_FILENAME = "com.mivorio.dev665279.app975260.Radio257885.PlaylistManager";

        SharedPreferences preferences = CONTEXT_WRAPPER.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);

        if(preferences != null && preferences.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * These checks read the stored status, not the instance field, so other components can call
     * them while the service runs or after it has stopped.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper CONTEXT_WRAPPER)
    {
        final PlaylistStatus STATUS = getStatus(CONTEXT_WRAPPER);

        return STATUS == PlaylistStatus.LOADING || STATUS == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper CONTEXT_WRAPPER)
    {
        final PlaylistStatus STATUS = getStatus(CONTEXT_WRAPPER);

        return STATUS == PlaylistStatus.SAVING || STATUS == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper CONTEXT_WRAPPER)
    {
        return getStatus(CONTEXT_WRAPPER) == PlaylistStatus.EXPANDING;
    }

    /**
     * Created in onCreate; every broadcast method depends on it being set before any intent is
     * handled.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it is shared by all instances and outlives a destroyed service while the process
     * lives. Written by setCurrentPlaylist and by the loaded and expanded broadcasts, read by
     * EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * The loader, the builder and the cancel flag are volatile because onStartCommand and
     * onDestroy run on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistBuilder expander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL request in onStartCommand and read while LOAD and EXPAND requests are
     * handled.
     */
    private volatile boolean cancelled;

    public Radio257885_PlaylistManager()
    {
        // The name passed to IntentService names its worker thread.
        super("Radio257885_PlaylistManager");
    }

    /**
     * Error broadcasts carry the current status name so receivers can tell which step failed; file
     * name and playlist id are added only when non-null, so receivers must treat both as optional.
     */
    private void broadcastError(final String FILENAME, final String PLAYLIST_ID)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if(FILENAME != null)
        {
            intent.putExtra(EXTRA_FILENAME, FILENAME);
        }

        if(PLAYLIST_ID != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, PLAYLIST_ID);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns null when the read is cancelled, fails, is stale, finds no file or throws. On cancel
     * no status is set here, so LOADING from the caller stays in place; a failure sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String FILENAME, final long MAX_AGE_MILLISECS)
    {
        Playlist playlist = null;

        // A new loader is stored in the field for each load, so a CANCEL that arrives during
        // load() can set this loader's state.
        loader = new Playlist.PlaylistLoader();

        if(loader == null)
        {
            return playlist;
        }

        try
        {
            long currentDate = System.currentTimeMillis();

            loader.load(this, FILENAME);

            if(!loader.isCancelled())
            {
                if(!loader.hasFailed())
                {
                    // Example: with the one-day maximum and a file timestamp one hour old, age is
                    // 3,600,000, which is within 86,400,000, so the result is FRESH. A timestamp
                    // later than currentDate gives a negative age, which is STALE unless the
                    // maximum is non-positive.
                    long age = currentDate - loader.timestamp;

                    // A non-positive maximum age accepts a saved playlist of any age.
                    if(MAX_AGE_MILLISECS <= 0 || age >= 0 && age <= MAX_AGE_MILLISECS)
                    {
                        playlist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        // STALE leaves playlist null, so the caller broadcasts PLAYLIST_NOT_LOADED
                        // with status STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        }
        catch(FileNotFoundException e)
        {
            // FileNotFoundException is a subclass of IOException and must be caught first, or a
            // missing file would report ERROR_LOADING instead of NOT_FOUND.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Saving reuses the loader field with a loader wrapping the playlist; onDestroy skips
     * cancelling it while the status is SAVING. A null playlist or a null or empty name ends in
     * ERROR_SAVING and an error broadcast carrying the name as given.
     */
    private void savePlaylist(final Playlist PLAYLIST, final String FILENAME)
    {
        if(PLAYLIST != null && FILENAME != null && !"".equals(FILENAME))
        {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(PLAYLIST);

            if(loader != null)
            {
                Intent intent;

                try
                {
                    loader.save(this, FILENAME);

                    // SAVED is stored before the broadcast, so a receiver that calls getStatus
                    // already sees it.
                    setStatus(PlaylistStatus.SAVED);

                    intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, FILENAME);
                    broadcaster.sendBroadcast(intent);
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);

                    broadcastError(FILENAME, null);
                }
            }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(FILENAME, null);
        }
    }

    /**
     * The field feeds this instance's broadcasts; commit writes the preferences synchronously, so
     * a getStatus call made right after returns the new value.
     */
    private void setStatus(final PlaylistStatus STATUS)
    {
        this.status = STATUS;

        final String PREFERENCES_FILENAME = "com.mivorio.dev665279.app975260.Radio257885.PlaylistManager";
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);

        if(preferences != null)
        {
            final SharedPreferences.Editor EDITOR = preferences.edit();

            if(EDITOR != null)
            {
                EDITOR.putString("STATUS", STATUS.name());
                EDITOR.commit();
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While a save runs the loader is left alone; loads and expansions still pending or
        // running are flagged as cancelled before the service ends.
        if(status != PlaylistStatus.SAVING)
        {
            if(loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if(expander != null)
        {
            if(expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the worker thread, one intent at a time in arrival order, so a SAVE or EXPAND
        // queued behind a LOAD sees the playlist that load made current.
        if(intent != null)
        {
            final String ACTION = intent.getAction();

            if(ACTION_LOAD.equals(ACTION))
            {
                // LOADING is stored before any check, so isLoadingOrExpanding is true for the
                // whole request, including the invalid-name case.
                setStatus(PlaylistStatus.LOADING);

                final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
                final long MAX_AGE_MILLISECS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);

                if(FILENAME != null && !"".equals(FILENAME))
                {
                    Playlist playlist = loadPlaylist(FILENAME, MAX_AGE_MILLISECS);

                    // Checked after loadPlaylist returns, so a cancel replaces whatever status it
                    // set with CANCELLED_LOADING. A builder cancelled during an earlier expansion
                    // also counts here.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(FILENAME, null);
                    }
                    else if(playlist != null)
                    {
                        // AudioService receives the playlist first; it becomes current only inside
                        // broadcastPlaylistLoaded.
                        AudioService.onPlaylistLoaded(playlist);
                        broadcastPlaylistLoaded(FILENAME, playlist);
                    }
                    else
                    {
                        // The broadcast carries the status loadPlaylist set, such as STALE or
                        // NOT_FOUND.
                        broadcastPlaylistNotLoaded(FILENAME);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(FILENAME, null);
                }
            }
            else if(ACTION_EXPAND.equals(ACTION))
            {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist CURRENT_PLAYLIST = getCurrentPlaylist();

                if(CURRENT_PLAYLIST != null)
                {
                    Playlist playlist = null;

                    String playlistId = CURRENT_PLAYLIST.id;
                    // All four array ids must be in the intent: with the default 0, getStringArray
                    // below cannot find a resource and throws Resources.NotFoundException.
                    final int FILES_RES_ID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int TITLES_RES_ID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int DESCRIPTIONS_RES_ID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int TRACK_TYPES_RES_ID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String SAVE_FILENAME = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: with the flag true and no file name extra, SAVE_FILENAME is null,
                    // which passes this check, and savePlaylist then ends in ERROR_SAVING. An
                    // empty name turns saving off.
                    final boolean SAVE_AFTER_EXPANDING = !"".equals(SAVE_FILENAME) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel seen before any work returns at once, without creating a builder.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, CURRENT_PLAYLIST.id);
                        return;
                    }
                    else if(CURRENT_PLAYLIST != null)
                    {
                        Resources resources = getResources();

                        if(resources != null)
                        {
                            // Stored in the field before building, so onStartCommand can cancel
                            // this builder while tracks are being added.
                            expander = new Playlist.PlaylistBuilder(CURRENT_PLAYLIST.id, CURRENT_PLAYLIST.title);

                            if(expander != null)
                            {
                                final String[] FILES = resources.getStringArray(FILES_RES_ID);
                                final String[] TITLES = resources.getStringArray(TITLES_RES_ID);
                                final String[] DESCRIPTIONS = resources.getStringArray(DESCRIPTIONS_RES_ID);
                                final String[] TRACK_TYPES = resources.getStringArray(TRACK_TYPES_RES_ID);

                                final Playlist.PlaylistBuilder BUILDER = expander;
                                // The expanded playlist keeps the current one's id, title, author,
                                // link, description and image; only the tracks come from the
                                // resource arrays.
                                BUILDER.author = CURRENT_PLAYLIST.author;
                                BUILDER.link = CURRENT_PLAYLIST.link;
                                BUILDER.description = CURRENT_PLAYLIST.description;
                                BUILDER.imageUrl = CURRENT_PLAYLIST.imageUrl;

                                playlist = BUILDER.addTracks(FILES, TITLES, DESCRIPTIONS, TRACK_TYPES).build();
                            }
                        }
                    }

                    // expander stays null when resources were unavailable. In that case it may
                    // still hold the builder from an earlier request.
                    if(expander != null)
                    {
                        // Checked after build, so a cancel during building wins over a built
                        // playlist.
                        if(expander.isCancelled())
                        {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                            broadcastError(null, playlistId);
                        }
                        else if(playlist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded playlist. The expanded
                            // one becomes current only inside broadcastPlaylistExpanded.
                            AudioService.onPlaylistExpanded(playlist);

                            broadcastPlaylistExpanded(playlist);

                            // Saving happens after the expanded broadcast, so receivers see
                            // EXPANDED first, then SAVED or an error, with the status moving
                            // through SAVING.
                            if(SAVE_AFTER_EXPANDING)
                            {
                                savePlaylist(playlist, SAVE_FILENAME);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if(ACTION_SAVE.equals(ACTION))
            {
                // SAVING is also set inside savePlaylist; with no current playlist the request
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(getCurrentPlaylist(), FILENAME);
            }
            else if(ACTION_CANCEL.equals(ACTION))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * The playlist becomes current before the broadcast is sent, so a receiver calling
     * getCurrentPlaylist sees it. A null playlist sends nothing.
     */
    private void broadcastPlaylistExpanded(final Playlist PLAYLIST)
    {
        if(PLAYLIST != null)
        {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(PLAYLIST);
            intent.putExtra(EXTRA_PLAYLIST_ID, PLAYLIST.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * As for expansion, the loaded playlist becomes current before receivers are told; a null
     * playlist sends nothing.
     */
    private void broadcastPlaylistLoaded(final String FILENAME, final Playlist PLAYLIST)
    {
        if(PLAYLIST != null)
        {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(PLAYLIST);
            intent.putExtra(EXTRA_FILENAME, FILENAME);
            intent.putExtra(EXTRA_PLAYLIST_ID, PLAYLIST.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Leaves the current playlist unchanged, so receivers keep whatever was current before.
     */
    private void broadcastPlaylistNotLoaded(final String FILENAME)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, FILENAME);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Runs on the main thread as each start request arrives, so a CANCEL takes effect at once
     * instead of waiting behind the intent being handled. The intent still goes to super, which
     * queues it for onHandleIntent, where CANCEL does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;

            if(loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if(expander != null)
            {
                expander.cancel();
            }

            // stopSelf requests the stop that leads to onDestroy, which also flags any pending or
            // running loader or builder.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
