/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome by local broadcast and records progress as a status name in private
 * shared preferences, which views can poll. A load reads a file through a PlaylistLoader, rejects
 * it if it is too old, and on success hands it to AudioService and stores it in the static
 * currentPlaylist. An expand rebuilds that current playlist with tracks from four string-array
 * resources and may then save it, and a save writes currentPlaylist to a file. Cancel requests are
 * caught in onStartCommand on the main thread, so the volatile fields carry the cancel flag to the
 * busy worker.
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
 * An {@link IntentService} subclass for loading/expanding/saving {@link Playlist} objects within a separate worker
 * thread.
 */
public class Radio257946_PlaylistManager extends IntentService {

	/**
	 * Mirrors the last value written by setStatus; broadcasts read this field, not the
	 * preferences, for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on every load and every save, so after a save it holds the saving loader, not the
	 * last loading one.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only in onStartCommand and never cleared in this class, so once set, every later load or
	 * expand this instance handles reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives the service instance; expand and save both read it, and load
	 * and expand replace it on success.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Created in onCreate; every broadcast in this class goes through it.
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * getActionPrefix appends a dot to this; the three literal action strings further down begin
	 * with the same prefix.
	 */
	public static final String ACTION_BASE = "com.mivorio.dev665279.app975260.Radio257946.PlaylistManager";
	public static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";

	public static final String EXTRA_BASE = "com.mivorio.dev665279.app975260.PlaylistManager.extra";
	public static final String EXTRA_FILENAME = EXTRA_BASE + ".FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".MAX_AGE_MILLISECS";
	
	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".FILES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".SAVE_AFTER_EXPANDING";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_BASE + ".STATUS";

	public static final String ACTION_EXPAND = "com.mivorio.dev665279.app975260.Radio257946.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev665279.app975260.Radio257946.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE = "com.mivorio.dev665279.app975260.Radio257946.PlaylistManager.action.SAVE";

	public static final String BROADCAST_BASE = "com.mivorio.dev665279.app975260.Radio257946.PlaylistManager.broadcast";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + ".PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + ".PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = BROADCAST_BASE + ".ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + ".PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + ".PLAYLIST_SAVED";

	private static final String PREFS_NAME = "com.mivorio.dev665279.app975260.Radio257946.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	public Radio257946_PlaylistManager() {
		super("Radio257946_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so the file is accepted however old
	 * it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio257946_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 86400000 ms (24 hour) default applies only when the extra is absent;
				// createLoadIntent always sets 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
				    86400000L);
				Playlist playlist = null;
				// A null or empty name fails before any loader is created, so the error broadcast
				// carries no playlist id.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading returns, so even a successfully read
					// playlist is discarded and never published.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist == null) {
							Intent fail = new Intent();
							fail.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							fail.addCategory(Intent.CATEGORY_DEFAULT);
							// status here is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							fail.putExtra(EXTRA_STATUS, status.name());
							fail.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(fail);
						} else {
							if (playlist != null) {
								// Status stays FRESH as set by loadPlaylist; there is no separate
								// loaded status.
								AudioService.onPlaylistLoaded(playlist);
								Intent success = new Intent();
								success.setAction(BROADCAST_PLAYLIST_LOADED);
								success.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast is sent, so receivers calling
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								success.putExtra(EXTRA_FILENAME, filename);
								success.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(success);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever the last successful load or expand, or
				// setCurrentPlaylist, left here.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String currentPlaylistId = playlist.id;
					// A missing extra yields 0, which getStringArray cannot resolve, so callers
					// must supply all four resource ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty name blocks saving here; a null name passes, and savePlaylist
					// then sets ERROR_SAVING and broadcasts an error.
					final boolean saveAfterExpanding = !"".equals(filename)
					    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newPlaylist = null;
					// This early return leaves status as CANCELLED_EXPANDING and never builds
					// anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							// Stored in the field before building so a cancel arriving in
							// onStartCommand can reach this builder mid-build.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// Carries the old playlist's metadata over, so only the track list
								// differs in the result.
								expander.title = playlist.title;
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								newPlaylist = expander
								    .addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled builder wins over any playlist it produced, and the current
					// playlist is left unchanged.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent success = new Intent();
							success.setAction(BROADCAST_PLAYLIST_EXPANDED);
							success.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							success.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(success);
						}
						// Saving follows the expanded broadcast, so status moves EXPANDED, then
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							this.savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Writes the current playlist whatever it is; a null playlist or missing name ends
				// in ERROR_SAVING.
				savePlaylist(currentPlaylist,
				    intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, which lets a cancel take
		// effect while the worker is still busy.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which also cancels any loader or builder still
				// pending or running.
				this.stopSelf();
			}
		}
		// The cancel intent still goes through the queue and reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only when the load succeeds and the file is fresh enough; every other
	 * path returns null and sets the status. With maxAge 86400000 and a file stamped two hours
	 * ago, fileAge is 7200000, so the playlist counts as FRESH. A stamp in the future gives a
	 * negative age, which counts as STALE. A cancelled loader that did not fail leaves status at
	 * LOADING, and the caller detects the cancellation.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading so the time spent reading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAge = now - loader.timestamp;
					if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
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
	 * Rejects a null playlist or a null or empty name without touching the file system, and wraps
	 * the playlist in a fresh loader to write it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent saved = new Intent();
					saved.setAction(BROADCAST_PLAYLIST_SAVED);
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(saved);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Return the status of the playlist as cached in shared preferences.
	 * <p>
	 * <i>Note: This is used for simple synchronization between this service and the views
	 * displaying its data.</i>
	 * @param context
	 * @return The current / most recent playlist status for the running or most recently run PlaylistManager instance,
	 * or PlaylistStatus.UNKNOWN if a status has not yet been set.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Only setStatus writes this key, and it stores enum names, so valueOf receives a valid
		// constant.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(
		    PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS,
			    PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Save the current status of the running PlaylistManager to shared preferences (for use by this PlaylistManager's current caller or other clients).
	 * <p>
	 * <i>Note: This is used for simple synchronization between this service and the views
	 * displaying its data.</i>
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = this.getSharedPreferences(
		    PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows it.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Broadcast an error carrying the current status and, if given, the filename and playlist id.
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field, so callers set it before broadcasting.
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(error);
	}
	
	public static String getActionPrefix() {
		return ACTION_BASE + ".";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is delivered, so the broadcaster exists by the time
		// onHandleIntent needs it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Lets other code replace the playlist that later expand and save requests use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left alone, since it is the one writing the file; otherwise
		// a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
}
