/*
 * Runs playlist load, expand and save commands one at a time on the IntentService worker thread,
 * with each command arriving as an intent action. Progress is kept in a status field and mirrored
 * into SharedPreferences, so the static query helpers can read it without a service instance. The
 * loaded or expanded playlist is held in a static field that later expand and save commands read.
 * Results go out as local broadcasts that carry the filename, the playlist id or the status name.
 * A cancel command is acted on in onStartCommand on the main thread, through the volatile loader,
 * builder and cancelled fields that the worker thread checks.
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
 * An {@link IntentService} subclass for loading, expanding and saving a {@link Playlist}.
 */
public class Radio257911_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance. LOAD and EXPAND replace it, EXPAND and SAVE
     * read it, and setCurrentPlaylist can replace it from outside.
     */
    private static Playlist currentPlaylist;
    /**
     * The last status this instance set. broadcastError and the NOT_LOADED broadcast read its
     * name, and onDestroy reads it to avoid cancelling a save. It is volatile because onDestroy
     * reads it on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the most recent loader, whether for loading or saving. It is assigned before the work
     * starts, so a cancel on the main thread can reach a load that is still running.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Assigned before tracks are added, so a cancel arriving during the build can call cancel() on
     * it.
     */
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set only by a CANCEL command in onStartCommand. LOAD checks it after loading, and EXPAND
     * checks it before building.
     */
    private volatile boolean cancelled;

    /**
     * Obtained in onCreate. Every broadcast in this class goes through it.
     */
    private LocalBroadcastManager localBroadcastManager;

    public Radio257911_PlaylistManager() {
        super("Radio257911_PlaylistManager");
    }

    /**
     * Name of the preferences file that holds the persisted status under PREF_STATUS.
     */
    private static final String PREFS_NAME = "com.mivorio.dev665279.app975260.Radio257911.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_PREFIX = "com.mivorio.dev665279.app975260.Radio257911.PlaylistManager.action.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev665279.app975260.Radio257911.PlaylistManager.broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * These extras are public so that broadcast receivers can read the filename, playlist id and
     * status.
     */
    public static final String EXTRA_PREFIX = "com.mivorio.dev665279.app975260.PlaylistManager.extra.";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * These resource ids and the save flag are read by EXPAND; a missing id arrives as 0.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * A LOAD intent without this extra gets 86400000 ms (24 hours) in onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Puts a max age of 0 in the intent, so loadPlaylist skips the staleness check and accepts a
     * file of any age.
     */
    static Intent createLoadIntent(Context ctx, String playlistFile) {
        Intent i = new Intent(ACTION_LOAD, null, ctx, Radio257911_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, playlistFile);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader has failed
     * or is cancelled. A failed loader sets ERROR_LOADING; a cancelled one leaves the status as
     * the caller set it. A max age of
     * zero or less accepts any age; otherwise the age must lie in [0, mas]. For example, with mas
     * 86400000 a file modified 25 hours ago has an age of 90000000 and is STALE. A modification
     * time in the future gives a negative age, which is also STALE.
     */
    private Playlist loadPlaylist(String playlistFile, long mas) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load(), so the time spent loading does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFile);
                if (!loader.hasFailed() && !loader.isCancelled()) {
                    long lastModified = loader.timestamp;
                    long age = now - lastModified;
                    if (mas <= 0 || (age >= 0 && age <= mas)) {
                        // The playlist is built only on the fresh path; every other path returns
                        // null.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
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
        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus from any instance. It returns
     * UNKNOWN when nothing has been stored. Enum valueOf throws IllegalArgumentException for a
     * stored string that is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * The preferences file name followed by a dot, for building keys that share this namespace.
     */
    public static String getPrefix() {
        return PREFS_NAME + ".";
    }

    /**
     * Replaces the playlist that a later EXPAND expands and a later SAVE writes.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio257911_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, yields ERROR_SAVING and an error broadcast
     * without touching the loader. Otherwise the status is SAVING while the playlist is written
     * through a loader that wraps it. Success sets SAVED and sends PLAYLIST_SAVED with the
     * filename. An IOException falls through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Stored in the shared field, so onDestroy sees it but skips cancelling it, because the
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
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
            localBroadcastManager.sendBroadcast(localIntent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes both the field and the preferences. commit() is synchronous, so a static helper
     * called right after this returns already sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers set the error status first, as every
     * caller here does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the preferences, not an instance field, so any ContextWrapper can call
     * them whether or not the service is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus progress = getStatus(context);
        return progress == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus progress = getStatus(context);
        return progress == PlaylistStatus.LOADING || progress == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus progress = getStatus(context);
        return progress == PlaylistStatus.SAVING || progress == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Stop loading or expanding if it is in progress.
     */
    @Override
    public void onDestroy() {
        // A save in progress is left alone so that the file write is not cut short. A load or
        // build that is running or pending is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * @param intent the Intent supplied to {@link android.content.Context#startService}, as given.  This
     * may be null if the service is being restarted after its process has gone away, and it had
     * previously returned anything except {@link android.app.Service#START_STICKY_COMPATIBILITY}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return; // There is nothing to do in this case
        }

        final String action = intent.getAction();
        Intent localIntent;

        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before validation, so an empty filename briefly shows LOADING
            // before ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
            // Intents from createLoadIntent carry 0 here, which accepts any age.
            long mas = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (playlistFile == null || "".equals(playlistFile)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFile, null);
                return;
            }
            // loadPlaylist stores FRESH, STALE, NOT_FOUND or ERROR_LOADING; a cancelled loader
            // leaves the status at LOADING.
            Playlist playlist = loadPlaylist(playlistFile, mas);
            // A CANCEL command, a cancelled loader, or a cancelled builder all end as
            // CANCELLED_LOADING, even if a playlist was built.
            if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (builder != null && builder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFile, null);
                return;
            }
            // Covers STALE, NOT_FOUND and ERROR_LOADING; the status extra lets receivers tell
            // them apart.
            if (playlist == null) {
                localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_STATUS, status.name());
                localIntent.putExtra(EXTRA_FILENAME, playlistFile);
                localBroadcastManager.sendBroadcast(localIntent);
                return;
            }
            if (playlist != null) {
                // AudioService is told first. currentPlaylist is then replaced before
                // PLAYLIST_LOADED goes out, so receivers that call getCurrentPlaylist see the new
                // one.
                AudioService.onPlaylistLoaded(playlist);
                localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                localIntent.putExtra(EXTRA_FILENAME, playlistFile);
                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                localBroadcastManager.sendBroadcast(localIntent);
                return;
            }
        }

        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // The static field is read once. The rest of the expansion uses this copy, even if
            // setCurrentPlaylist changes the field meanwhile.
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist != null) {
                String playlistId = sourcePlaylist.id;

                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null filename passes this test, because "".equals(null) is false. With the
                // save flag set, savePlaylist then reports ERROR_SAVING after the expansion
                // succeeds.
                boolean toSave = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // A CANCEL received earlier stops the expansion before any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                }
                else {
                    if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expanded playlist keeps the source playlist's id, so EXPANDED
                            // broadcasts and errors both carry the same id.
                            builder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                            if (builder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // carry the source playlist's properties over to the expanded one
                                builder.author = sourcePlaylist.author;
                                builder.title = sourcePlaylist.title;
                                builder.imageUrl = sourcePlaylist.imageUrl;
                                builder.category = sourcePlaylist.category;
                                playlist = builder
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                }

                // Covers a cancel that reached the builder while tracks were being added. That
                // outcome wins over a built playlist.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (playlist != null) {
                    // EXPANDED is stored before any save. When the playlist is saved, the status
                    // then moves on to SAVING and then to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, before currentPlaylist is
                    // replaced.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent localIntent2 = new Intent();
                        localIntent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        localIntent2.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        localIntent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(localIntent2);
                    }
                    if (toSave) {
                        savePlaylist(playlist, filename);
                    }
                    return;
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            }
            // Reached only when there is no current playlist to expand, so the error carries
            // neither a filename nor an id.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        
        if (ACTION_SAVE.equals(action)) {
            // savePlaylist reaches ERROR_SAVING when no playlist has been loaded or set, because
            // currentPlaylist is then null.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            return;
        }
        
        if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    }

    /*
     * Cancel loading or expanding when the ACTION_CANCEL command is received.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
        // earlier command is still running on the worker thread. The intent is still passed to
        // super and queued, and onHandleIntent does nothing with it.
        final String action;

        if (intent == null) {
            action = null;
        }
        else {
            action = intent.getAction();
        }

        if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            // Stopping the service leads to onDestroy, which repeats the cancellation for any
            // loader or builder that is still running or pending.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
