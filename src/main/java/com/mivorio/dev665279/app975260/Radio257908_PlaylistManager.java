/*
 * Runs playlist load, expand and save requests one after another on an IntentService worker
 * thread, choosing the work by the intent's action, and reports each outcome through local
 * broadcasts. Each request records a PlaylistStatus both in a volatile field and in a private
 * preferences file, so the static helpers can read progress from any context without binding to
 * the service. A loaded or expanded playlist is kept in a static field shared across service
 * instances. Expand reads that playlist and save writes it out, so a successful load or a
 * setCurrentPlaylist call must come first. Cancel requests are handled on the main thread in
 * onStartCommand, which sets flags that the worker checks after each stage.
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

/**
 * As an IntentService, onHandleIntent runs on one worker thread and handles queued intents in
 * arrival order. The volatile fields are written there and read on the main thread by
 * onStartCommand and onDestroy.
 */
public class Radio257908_PlaylistManager extends IntentService
{
    /**
     * Shared by the actions, the broadcasts and the preferences file name, and returned by
     * getActionPrefix.
     */
    private static final String ACTION_PREFIX =
            "com.mivorio.dev665279.app975260.Radio257908.PlaylistManager.";
    /**
     * Preferences file name is the prefix without its trailing dot, for example
     * "com.mivorio.dev665279.app975260.Radio257908.PlaylistManager".
     */
    private static final String PREF_NAME = ACTION_PREFIX.substring(0,
            ACTION_PREFIX.length() - 1); // trim the trailing .
    /**
     * setStatus stores the enum's name under this key, and getStatus turns it back into an enum
     * with valueOf.
     */
    private static final String PREF_NAME_STATUS = "STATUS";

    /* actions */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Checked only in onStartCommand, so it takes effect while another intent is still blocking
     * the worker thread.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /* broadcasts */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX +
            "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX +
            "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX +
            "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX +
            "broadcast.PLAYLIST_SAVED";
    /**
     * Carries EXTRA_STATUS, plus the filename or playlist id when the failing request had one.
     */
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * The extra keys use their own prefix, which lacks the Radio257908 segment of ACTION_PREFIX,
     * so they cannot be built from getActionPrefix.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME";
    /**
     * Zero or a negative value turns off the age check in loadPlaylist. When the extra is absent,
     * onHandleIntent uses one day (86400000 ms).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * These resource ids default to 0 when absent, and the value is passed to getStringArray as it
     * is.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when EXTRA_FILENAME is the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS";

    /**
     * Assigned in onCreate and used by every broadcast.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Holds the last status passed to setStatus. broadcastError and the not-loaded broadcast read
     * it, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives a single service instance and is visible to
     * getCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Reused for loads and saves. It is published before work starts so that a cancel on the main
     * thread can reach the loader that is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Never reset once set, so after a cancel every later intent on this instance takes its
     * cancelled branch.
     */
    private volatile boolean cancelled;

    public Radio257908_PlaylistManager()
    {
        // Names the worker thread that IntentService creates.
        super("Radio257908_PlaylistManager");
    }

    /**
     * Builds an intent that loads the given playlist file without any age limit.
     */
    static Intent loadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio257908_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 makes loadPlaylist skip the staleness test, so any readable file
        // counts as FRESH.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. Only a fresh
     * read sets FRESH. A cancelled open sets no status, so the caller's LOADING remains; a failed
     * one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        // Assigned to the field before load() so that onStartCommand can mark it CANCELLED while
        // load() is still running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before opening, so time spent in load() does not add to the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancel or failure is checked before the age, so a cancelled stale file never
                // reports STALE.
                if (loader.isCancelled() || loader.hasFailed())
                {
                    if (loader.hasFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // Example: timestamp 1000 and now 5000 give an age of 4000. With a maximum of 3000
                // that is STALE. A timestamp later than now gives a negative age, which is also
                // treated as STALE.
                long ageMillis = now - loader.timestamp;
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
                {
                    setStatus(PlaylistStatus.STALE);
                }
                else
                {
                    // Only this branch builds the Playlist, so a stale file is read but still
                    // returns null.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
            catch (FileNotFoundException e)
            {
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
     * Reads the stored value, so it also works when no service is running, and it returns UNKNOWN
     * if nothing was ever written. valueOf throws IllegalArgumentException for a stored string
     * that names no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_NAME_STATUS))
        {
            String s = prefs.getString(PREF_NAME_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(s);
        }
        return status;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the playlist that the next EXPAND or SAVE request will use.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
     * broadcast. SAVING is set here as well, so a save that follows an expand also passes through
     * SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field with a saving loader, and onDestroy leaves it alone while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // save successful, so broadcast 
                    Intent intentToBroadcast = new Intent();
                    intentToBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intentToBroadcast);

                    // Skips the failure tail below, which is reached only by invalid input or an
                    // IOException.
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // if we got here, save failed
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so the new status is stored before any broadcast that
     * follows, and receivers that call getStatus see it.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_NAME_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so the caller sets the failure status first. Null arguments are
     * simply left out of the intent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intentToBroadcast = new Intent();
        intentToBroadcast.setAction(BROADCAST_ERROR);
        intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentToBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intentToBroadcast);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status, so a process that ends in the middle of a load leaves
     * LOADING stored, and isLoadingOrExpanding keeps returning true.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // LocalBroadcastManager delivers only to receivers registered in this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // cancel a pending or running load, unless a save is in progress
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            // The loader is cancelled by setting its state directly, while the expander is
            // cancelled through cancel().
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before the filename is checked, so an empty filename moves the
                // status from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename != null && !"".equals(filename))
                {
                    // loadPlaylist() is run synchronously, blocking onHandleIntent() until it
                    // returns
                    Playlist playlist =
                            loadPlaylist(filename, maxAgeMillis);
                    // Checked after loadPlaylist returns, and the result overrides whatever status
                    // it set. The expander test can match an expander left over from an earlier
                    // EXPAND on this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            // AudioService is told before currentPlaylist changes and before the
                            // broadcast goes out.
                            AudioService.onPlaylistLoaded(playlist);

                            // loading successful, so broadcast BROADCAST_PLAYLIST_LOADED
                            if (playlist != null)
                            {
                                Intent intentToBroadcast = new Intent();
                                intentToBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before sending, so receivers that call getCurrentPlaylist
                                // get this playlist.
                                setCurrentPlaylist(playlist);
                                intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
                                intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(intentToBroadcast);
                            }
                        }
                        else
                        {
                            // loading failed, so broadcast BROADCAST_PLAYLIST_NOT_LOADED
                            Intent intentToBroadcast = new Intent();
                            intentToBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status says why nothing was loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            intentToBroadcast.putExtra(EXTRA_STATUS, status.name());
                            intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(intentToBroadcast);
                        }
                    }
                }
                else
                {
                    // loading failed, so broadcast ERROR
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // EXPANDING is stored even when there is no current playlist, and the else branch
                // then replaces it with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);

                // Copied to a local so that a concurrent setCurrentPlaylist cannot swap the input
                // halfway through.
                Playlist inputPlaylist = currentPlaylist;
                if (inputPlaylist != null)
                {
                    String inputPlaylistId = inputPlaylist.id;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // expand the playlist without saving it if an empty filename was given
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename is not equal to "", so a null filename with the save flag
                    // set still attempts a save, which savePlaylist then reports as ERROR_SAVING.
                    boolean save = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist outputPlaylist = null;

                    // The flag is checked only before building; a cancel during the build is
                    // caught below through expander.isCancelled().
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    }
                    else if (inputPlaylist != null)
                    {
                        // the track data comes from string-array resources
                        Resources res = getResources();
                        if (res != null)
                        {
                            // Stored in the field so that onStartCommand or onDestroy can cancel
                            // it during addTracks or build.
                            expander = new Playlist.PlaylistBuilder(inputPlaylist.id, inputPlaylist.title);
                            if (expander != null)
                            {
                                // The four arrays are handed to addTracks together.
                                String[] arrFiles = res.getStringArray(filesResId);
                                String[] arrTitles = res.getStringArray(titlesResId);
                                String[] arrDescriptions = res.getStringArray(descriptionsResId);
                                String[] arrTrackTypes = res.getStringArray(trackTypesResId);

                                // set up the expander with the previously loaded playlist's
                                // properties
                                expander.author = inputPlaylist.author;
                                expander.description = inputPlaylist.description;
                                expander.copyright = inputPlaylist.copyright;

                                outputPlaylist = expander
                                        .addTracks(arrFiles, arrTitles, arrDescriptions,
                                                arrTrackTypes).build();
                            }
                        }
                    }

                    // A cancel during the build wins even when build() returned a playlist, so
                    // nothing is published.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                    }
                    else
                    {
                        if (outputPlaylist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);

                            // notify the AudioService that the playlist has been expanded
                            AudioService.onPlaylistExpanded(outputPlaylist);

                            // expanding successful, so broadcast BROADCAST_PLAYLIST_EXPANDED
                            if (outputPlaylist != null)
                            {
                                Intent intentToBroadcast = new Intent();
                                intentToBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // As with a load, the shared playlist is replaced before the
                                // broadcast is sent.
                                setCurrentPlaylist(outputPlaylist);
                                intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.id);
                                broadcastManager.sendBroadcast(intentToBroadcast);
                            }

                            // The save runs after the EXPANDED broadcast, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (save)
                            {
                                savePlaylist(outputPlaylist, filename);
                            }
                        }
                        else
                        {
                            // expanding failed, so broadcast ERROR
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, inputPlaylistId);
                        }
                    }
                }
                else
                {
                    // expanding failed, so broadcast ERROR
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // A null currentPlaylist ends in ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the load or expand that is already running on the worker.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            // Stopping leads to onDestroy, which runs its own cancel checks on the same loader and
            // expander.
            stopSelf();
        }
        // The cancel intent is still queued through super, and onHandleIntent has no branch for
        // it, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

}
