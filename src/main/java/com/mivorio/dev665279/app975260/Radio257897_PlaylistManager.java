/*
 * Runs playlist work on a background worker thread: each queued intent is handled in turn by
 * onHandleIntent, which loads a playlist file, expands the current playlist from string-array
 * resources, or saves it to a file. Progress is kept as a PlaylistStatus in a field and in private
 * SharedPreferences, so other components can read it through the static getStatus helpers without
 * binding to the service. Results are shared through the static currentPlaylist, handed to
 * AudioService and announced with local broadcasts; failures send BROADCAST_ERROR carrying the
 * status. A CANCEL intent is caught in onStartCommand on the main thread, which flags the running
 * loader or builder before that intent is queued.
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

public class Radio257897_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names are built from the package name at runtime, so senders and
     * receivers must use these constants rather than literal strings.
     */
    private static final String ACTION_PREFIX = Radio257897_PlaylistManager.class.getPackage().getName() + ".Radio257897.PlaylistManager.";
    private static final String EXTRA_PREFIX = Radio257897_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String BROADCAST_PREFIX = Radio257897_PlaylistManager.class.getPackage().getName() + ".Radio257897.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Name of the private preferences file that holds the status under PREFERENCES_STATUS; both
     * getStatus and setStatus open this same file.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES_KEY = Radio257897_PlaylistManager.class.getPackage().getName() + ".Radio257897.PlaylistManager";
    private static final String PREFERENCES_STATUS = "STATUS";

    /**
     * Shared by every instance and by callers of getCurrentPlaylist and setCurrentPlaylist; LOAD
     * and EXPAND replace it on success, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker; the same holds for cancelled, fileHandler and expander.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader fileHandler;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;

    public Radio257897_PlaylistManager() {
        super("Radio257897_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so a file of any age counts as
     * fresh.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio257897_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null unless the file opens, is neither cancelled nor failed, and is fresh. If the
     * loader ends cancelled without throwing, status stays LOADING; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        Playlist playlist = null;

        this.fileHandler = new Playlist.PlaylistLoader();
        if (this.fileHandler != null) {
            try {
                // Taken before load, so time spent reading does not add to the age. Example: now
                // 10,000, timestamp 4,000 and max age 5,000 give an age of 6,000, which is stale;
                // a timestamp later than now gives a negative age, also stale.
                final long now = System.currentTimeMillis();

                this.fileHandler.load(this, filename);
                if (!this.fileHandler.isCancelled()) {
                    if (!this.fileHandler.hasFailed()) {
                        final long ageInMillis = now - this.fileHandler.timestamp;
                        final boolean fresh = (maxAgeInMilliseconds <= 0)
                                || ((ageInMillis >= 0) && (ageInMillis <= maxAgeInMilliseconds));
                        if (fresh) {
                            playlist = this.fileHandler.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than as a load error;
                // onHandleIntent then sends BROADCAST_PLAYLIST_NOT_LOADED with that status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the stored status so callers outside the service can see it, and returns UNKNOWN when
     * nothing has been stored yet. A stored name that matches no PlaylistStatus constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_KEY, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(PREFERENCES_STATUS)) {
                String name = prefs.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(name);
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Updates the field before writing the preferences. commit writes synchronously on the calling
     * thread, so getStatus sees the new value once this returns. Callers must set the status
     * before broadcasting, because the broadcasts read this.status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFERENCES_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status, so callers call setStatus with the error state first; filename
     * and playlistId are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status rather than the field, so they work without a service
     * instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onHandleIntent and the broadcast helpers use it later from the
        // worker thread.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is not marked cancelled, so destroying the service
        // does not flag a save that is still in progress.
        if ((this.status != PlaylistStatus.SAVING) && (this.fileHandler != null)) {
            if (this.fileHandler.isPending() || this.fileHandler.isRunning()) {
                this.fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((this.expander != null)
                && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the single worker thread, one intent at a time, so LOAD, EXPAND and SAVE never
     * overlap. Each branch starts by setting its in-progress status so the static helpers can
     * report it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Radio257897_PlaylistManager.EXTRA_FILENAME);
                // When the extra is absent, the limit is 86,400,000 ms, which is 24 hours;
                // createLoadIntent always sets 0, which means no limit.
                final long maxAgeInMilliseconds = intent.getLongExtra(Radio257897_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);

                    // Checked after loadPlaylist returns, because a CANCEL handled in
                    // onStartCommand can arrive while the load is blocked. An expander still
                    // marked cancelled by an earlier EXPAND also lands in this branch.
                    if (this.cancelled
                            || ((this.fileHandler != null) && this.fileHandler.isCancelled())
                            || ((this.expander != null) && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // AudioService gets the playlist before currentPlaylist is replaced and
                        // before listeners hear of it; the status stays FRESH as loadPlaylist set
                        // it.
                        AudioService.onPlaylistLoaded(playlist);
                        Intent broadcast = null;

                        if (playlist != null) {
                            broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Reached when loadPlaylist returned null without any cancellation flag
                        // being set.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is STALE, NOT_FOUND or ERROR_LOADING, depending on how
                        // loadPlaylist ended.
                        broadcast.putExtra(EXTRA_STATUS, this.status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist that was already loaded or set; without one it fails
                // at once with ERROR_EXPANDING.
                Playlist template = Radio257897_PlaylistManager.currentPlaylist;
                if (template == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                  final String playlistId = template.id;
                  // Each id names a string-array resource read below; a missing extra defaults to
                  // 0.
                  final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                  final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                  final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                  final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                  final String filename = intent.getStringExtra(EXTRA_FILENAME);
                  // An empty filename gives false, so no save is tried. A null filename with the
                  // flag set still gives true; savePlaylist then rejects it with ERROR_SAVING and
                  // an error broadcast.
                  final boolean save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                  Playlist expanded = null;

                  // Catches a CANCEL that arrived before the expansion began.
                  if (this.cancelled) {
                      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                      broadcastError(null, template.id);
                      return;
                  } else if (template != null) {
                      final Resources res = getResources();

                      if (res != null) {
                          // The builder takes the template's id and title, so the expanded
                          // playlist keeps that id. It is kept in the field so that onStartCommand
                          // and onDestroy can cancel it.
                          this.expander = new Playlist.PlaylistBuilder(template.id, template.title);

                          if (this.expander != null) {
                              final String files[] = res.getStringArray(filesResId);
                              final String titles[] = res.getStringArray(titlesResId);
                              final String descriptions[] = res.getStringArray(descriptionsResId);
                              final String trackTypes[] = res.getStringArray(trackTypesResId);
                              // Repeat and shuffle modes are copied from the template, so the
                              // expanded playlist keeps them.
                              this.expander.repeatMode = template.repeatMode;
                              this.expander.shuffleMode = template.shuffleMode;
                              expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                          }
                      }
                  }

                  // Checked after build, so a cancel that arrives during addTracks or build takes
                  // priority over a result that was already built.
                  if ((this.expander != null) && this.expander.isCancelled()) {
                      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                      broadcastError(null, playlistId);
                  } else if (expanded != null) {
                      setStatus(PlaylistStatus.EXPANDED);
                      // AudioService receives the expanded playlist, which replaces
                      // currentPlaylist only below.
                      AudioService.onPlaylistExpanded(expanded);
                      if (expanded != null) {
                          Intent broadcast = new Intent();
                          broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                          currentPlaylist = expanded;
                          broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                          this.broadcastManager.sendBroadcast(broadcast);
                      }
                      // Saving comes after the broadcast, so after a successful expand with save
                      // the final status is SAVED or ERROR_SAVING, not EXPANDED.
                      if (save) {
                          savePlaylist(expanded, filename);
                      }
                  } else {
                      setStatus(PlaylistStatus.ERROR_EXPANDING);
                      broadcastError(null, playlistId);
                  }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment, which may come from the
                // last LOAD, EXPAND or setCurrentPlaylist; a null playlist ends in ERROR_SAVING.
                final Playlist playlist = Radio257897_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(Radio257897_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Used by SAVE and by EXPAND with save. On success the status goes from SAVING to SAVED, and
     * BROADCAST_PLAYLIST_SAVED carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces fileHandler with a loader that wraps the playlist. Because the status is
            // SAVING, onDestroy leaves this loader alone, but a CANCEL handled in onStartCommand
            // still marks it cancelled.
            this.fileHandler = new Playlist.PlaylistLoader(playlist);
            if (this.fileHandler != null) {
                try {
                    this.fileHandler.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches the work while the
     * worker is still busy with an earlier intent. It sets the flag, marks the current loader and
     * builder cancelled and stops the service. The intent is still passed to super, and
     * onHandleIntent later receives it and does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.fileHandler != null) {
                this.fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
