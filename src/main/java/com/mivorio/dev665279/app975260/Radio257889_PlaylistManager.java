/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action. Each step records a PlaylistStatus in the status field
 * and in private SharedPreferences, so the static helpers can read progress from any context. Each
 * outcome is announced through a LocalBroadcastManager broadcast carrying the filename, playlist
 * id or status name. A successful load or expand also notifies AudioService and replaces the
 * static current playlist, which SAVE and EXPAND then use as their input. A CANCEL intent is acted
 * on in onStartCommand, on the main thread, by flagging the loader and builder that the worker
 * checks between steps.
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

public class Radio257889_PlaylistManager extends IntentService {

  private static final String ACTION_CANCEL = "com.mivorio.dev665279.app975260.Radio257889.PlaylistManager.action.CANCEL";
  private static final String ACTION_EXPAND = "com.mivorio.dev665279.app975260.Radio257889.PlaylistManager.action.EXPAND";

  private static final String ACTION_LOAD = "com.mivorio.dev665279.app975260.Radio257889.PlaylistManager.action.LOAD";

  private static final String ACTION_SAVE = "com.mivorio.dev665279.app975260.Radio257889.PlaylistManager.action.SAVE";

  /**
   * Broadcast actions sent locally; each one is sent with CATEGORY_DEFAULT added.
   */
  private static final String BROADCAST_ERROR = "com.mivorio.dev665279.app975260.Radio257889.PlaylistManager.broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev665279.app975260.Radio257889.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev665279.app975260.Radio257889.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev665279.app975260.Radio257889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev665279.app975260.Radio257889.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_FILENAME = "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID";
  
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = "com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * The preferences file holds one key, SHARED_PREFS_STATUS, whose value is the name of a
   * PlaylistStatus constant.
   */
  private static final String SHARED_PREFS = "com.mivorio.dev665279.app975260.Radio257889.PlaylistManager";
  private static final String SHARED_PREFS_STATUS = "STATUS";
  /**
   * Shared by every instance of the service and by callers through getCurrentPlaylist and
   * setCurrentPlaylist; LOAD and EXPAND replace it on success, and SAVE and EXPAND read it.
   */
  private static Playlist currentPlaylist;
  /**
   * A max age of 0 makes loadPlaylist accept a file of any age; an intent without this extra would
   * instead get a one-day limit in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent i = new Intent(ACTION_LOAD, null, context, Radio257889_PlaylistManager.class);
    i.putExtra(EXTRA_FILENAME, filename);
    i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return i;
  }

  /**
   * Reads the persisted status instead of a service instance's field, so it works while no service
   * is running, and returns UNKNOWN when nothing is stored. The stored text must be a
   * PlaylistStatus constant name, since valueOf rejects anything else.
   */
  static PlaylistStatus readStatus(ContextWrapper ctx) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences pref = ctx.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
    if (pref != null) {
      if (pref.contains(SHARED_PREFS_STATUS)) {
        String sVal = pref.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
        status = PlaylistStatus.valueOf(sVal);
      }
    }
    return status;
  }

  /**
   * The shared leading part of the action and broadcast strings above; the extra keys do not start
   * with it.
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev665279.app975260.Radio257889.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    Radio257889_PlaylistManager.currentPlaylist = playlist;
  }
  /**
   * These are volatile because onStartCommand and onDestroy run on the main thread and read or
   * cancel them while onHandleIntent runs on the worker thread.
   */
  private volatile Playlist.PlaylistBuilder builder;

  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader loader;

  private LocalBroadcastManager broadcastManager;

  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Radio257889_PlaylistManager() {
    super("Radio257889_PlaylistManager");
  }

  /**
   * Returns null on cancel, failure, stale file or I/O error. On cancel after open, the status
   * stays as the caller set it; a failure sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long expirationMillis) {
    loader = new Playlist.PlaylistLoader();
    if (loader == null) {
      return null;
    }
    try {
      Playlist playlist;
      // start is taken before the load, so the age compares the stored timestamp with the moment
      // loading began.
      long start = System.currentTimeMillis();
      loader.load(this, filename);
      if (loader.isCancelled() || loader.hasFailed()) {
        if (!loader.isCancelled()) {
          updateStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
      }
      // Any age passes when expirationMillis is 0 or less; otherwise the age must lie in
      // 0..expirationMillis. With a one-day limit, a timestamp 1000 ms before start gives age 1000
      // and is accepted, while a timestamp later than start gives a negative age and STALE.
      long age = start - loader.timestamp;
      if (expirationMillis <= 0 || age >= 0 && age <= expirationMillis) {
        playlist = loader.getPlaylist(this);
      } else {
        updateStatus(PlaylistStatus.STALE);
        return null;
      }
      updateStatus(PlaylistStatus.FRESH);
      return playlist;
    } catch (FileNotFoundException e) {
      updateStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      updateStatus(PlaylistStatus.ERROR_LOADING);
    }
    return null;
  }

  /**
   * Writes the playlist through a PlaylistLoader that wraps it, then reports SAVED with a
   * PLAYLIST_SAVED broadcast, or ERROR_SAVING with an error broadcast when an argument is missing
   * or the write throws. The new loader lands in the loader field, but onDestroy leaves it running
   * while the status is SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      updateStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    updateStatus(PlaylistStatus.SAVING);
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null) {
      return;
    }
    try {
      loader.save(this, filename);
      updateStatus(PlaylistStatus.SAVED);
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(intent);
      return;
    } catch (IOException e) {
      e.printStackTrace();
      // Falls through to broadcast below.
    }
    updateStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit writes synchronously, so the stored status is in place before the broadcast that
   * usually follows, and readStatus elsewhere sees the same value.
   */
  private void updateStatus(PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences pref = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
    if (pref != null) {
      SharedPreferences.Editor editor = pref.edit();
      if (editor != null) {
        editor.putString(SHARED_PREFS_STATUS, newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * The status extra is taken from the status field, so callers set the failure status with
   * updateStatus before calling this.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * These checks read the persisted status, so they report the last step any instance recorded,
   * even after the service has stopped.
   */
  static boolean isExpanding(ContextWrapper ctx) {
    return readStatus(ctx) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = readStatus(ctx);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = readStatus(ctx);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A running or pending loader is marked CANCELLED, which makes loadPlaylist return null,
    // unless the status is SAVING; in that case the loader belongs to a save and is left alone.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (builder != null && (builder.isRunning() || builder.isPending())) {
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
    Playlist playlist;
    Playlist newPlaylist = null;
    if (ACTION_LOAD.equals(action)) {
      updateStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Without the extra the limit is one day in milliseconds; createLoadIntent always passes 0,
      // meaning no limit.
      long expirationMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
      if (filename == null || "".equals(filename)) {
        updateStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      playlist = loadPlaylist(filename, expirationMillis);
      // Checked after the load, so a cancel that arrived meanwhile turns any outcome, even a
      // loaded playlist, into CANCELLED_LOADING.
      if (cancelled || loader != null && loader.isCancelled() || builder != null && builder.isCancelled()) {
        updateStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }

      if (playlist != null) {
        // AudioService is told before currentPlaylist changes and before the LOADED broadcast goes
        // out.
        AudioService.onPlaylistLoaded(playlist);
        if (playlist != null) {
          Intent intentDone = new Intent();
          intentDone.setAction(BROADCAST_PLAYLIST_LOADED);
          intentDone.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = playlist;
          intentDone.putExtra(EXTRA_FILENAME, filename);
          intentDone.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(intentDone);
        }
        return;
      }
      // Reached when loadPlaylist returned null; the status extra tells receivers why, for example
      // STALE, NOT_FOUND or ERROR_LOADING.
      Intent intentDone = new Intent();
      intentDone.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
      intentDone.addCategory(Intent.CATEGORY_DEFAULT);
      intentDone.putExtra(EXTRA_STATUS, status.name());
      intentDone.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(intentDone);
      return;
    } else if (ACTION_EXPAND.equals(action)) {
      updateStatus(PlaylistStatus.EXPANDING);
      // EXPAND works on currentPlaylist, so a LOAD must have succeeded or setCurrentPlaylist must
      // have been called first.
      playlist = currentPlaylist;
      if (playlist == null) {
        updateStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = playlist.id;
      // Each resource id defaults to 0 when its extra is absent; the four ids are read as string
      // arrays and passed to addTracks together.
      final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
      boolean saveAfterExpanding = false;
      // Only an empty-string filename forces saving off; otherwise the extra decides, and
      // savePlaylist rejects a null or empty name with ERROR_SAVING.
      if (!"".equals(saveFilename)) {
        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      }

      // A cancel that came in before building starts skips the resource reads entirely.
      if (cancelled) {
        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        return;
      } else {
        if (playlist != null) {
          Resources resources = getResources();
          if (resources != null) {
            // The new playlist keeps the old id, title, image, author and category, and takes its
            // tracks from the resource arrays.
            builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
            if (builder != null) {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              builder.imageUrl = playlist.imageUrl;
              builder.author = playlist.author;
              builder.title = playlist.title;
              builder.category = playlist.category;
              newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }
      }

      // A cancel during the build overrides any result the builder produced.
      if (builder != null && builder.isCancelled()) {
        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }

      if (newPlaylist != null) {
        // The status becomes EXPANDED and the broadcast goes out before any save, which then moves
        // the status on to SAVING and then SAVED or ERROR_SAVING.
        updateStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(newPlaylist);

        if (newPlaylist != null) {
          Intent intentDone = new Intent();
          intentDone.setAction(BROADCAST_PLAYLIST_EXPANDED);
          intentDone.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = newPlaylist;
          intentDone.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
          broadcastManager.sendBroadcast(intentDone);
        }
        if (saveAfterExpanding) {
          savePlaylist(newPlaylist, saveFilename);
        }
      } else {
        updateStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      return;
    } else if (ACTION_SAVE.equals(action)) {
      updateStatus(PlaylistStatus.SAVING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(currentPlaylist, filename);
      return;
    } else if (ACTION_CANCEL.equals(action)) {
      // Cancellation is handled in onStartCommand.
    }

  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches a
      // load or expand already in progress instead of waiting behind it. The CANCEL intent is
      // still queued afterwards and does nothing in onHandleIntent.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null) {
          builder.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
