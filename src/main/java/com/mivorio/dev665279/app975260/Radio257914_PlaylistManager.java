/*
 * Runs playlist jobs on the IntentService worker thread: loading a playlist from a file with an
 * optional age limit, expanding the current playlist with tracks taken from string-array
 * resources, and saving a playlist to a file. Each job moves a status through steps such as
 * LOADING, FRESH or EXPANDED and stores it in private shared preferences, so static helpers can
 * query it from any context. Results go out as local broadcasts carrying the filename, playlist id
 * or status name. EXPAND and SAVE read the static current playlist, which a successful LOAD or
 * EXPAND (or setCurrentPlaylist) must have set first. CANCEL is handled on the main thread in
 * onStartCommand, which marks the running loader or builder cancelled, and onHandleIntent checks
 * those flags after each step.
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
 * An {@link IntentService} subclass that loads, expands, saves and cancels playlists on a background thread.
 */
public class Radio257914_PlaylistManager extends IntentService {
	// Actions
	public static final String ACTION_PREFIX = "com.mivorio.dev665279.app975260.Radio257914.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	// Intent extras
	public static final String EXTRA_PREFIX = "com.mivorio.dev665279.app975260.PlaylistManager.extra.";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Carries PlaylistStatus.name() in NOT_LOADED and ERROR broadcasts, so receivers can rebuild
	 * the enum with valueOf.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	// Broadcasts
	public static final String BROADCAST_PREFIX = "com.mivorio.dev665279.app975260.Radio257914.PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	// Preferences xml file
	public static final String PREFERENCES_NAME = "com.mivorio.dev665279.app975260.Radio257914.PlaylistManager";
	/**
	 * Key under which setStatus stores the status name; readStatus treats its absence as UNKNOWN.
	 */
	public static final String PREFERENCES_STATUS = "STATUS";

	// The current playlist, set when a playlist has been loaded or expanded.
	private static Playlist currentPlaylist = null;

	// The current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// The utility class used by this instance to LOAD/SAVE playlists
	private volatile Playlist.PlaylistLoader store;

	// The utility class used by this instance to EXPAND playlists
	private volatile Playlist.PlaylistBuilder expander;

	// The broadcast manager for sending App level broadcast notifications
	private LocalBroadcastManager broadcastManager;

	// Flag which indicates if the current action is being canceled
	private volatile boolean cancelled;

	public Radio257914_PlaylistManager() {
		super("Radio257914_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent for this service with a max age of 0, which turns off the
	 * staleness check in loadPlaylist, so any readable file is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio257914_PlaylistManager.ACTION_LOAD, null, context, Radio257914_PlaylistManager.class);
		intent.putExtra(Radio257914_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio257914_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns only the action prefix; the extra and broadcast prefixes are different strings.
	 */
	public static String getPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the status a service instance last committed, which lets callers without a service
	 * reference, such as the is... helpers below, check progress.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(PREFERENCES_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name.
			result = PlaylistStatus.valueOf(sharedPreferences.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Updates the internal status value and stores it in the instance's preferences.
	 *
	 * @param status The status to set.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field keeps the value for this instance's broadcasts and onDestroy, and the
		// preference copy is what readStatus sees.
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PREFERENCES_STATUS, status.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Loads the playlist from storage.
	 *
	 * @param filename    The filename used to locate the playlist.
	 * @param maxAgeMilli The maximum age of the playlist in milliseconds. If a value greater than 0 is provided, and the playlist has not been modified recently, null is returned.
	 * @return A valid playlist object, null if the filename was not found, or if the playlist was not modified within the maxAgeMilli threshold.
	 * @see Playlist.PlaylistLoader
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilli) {
		// Stays null on every path except a fresh load, so any failure, stale file or cancel
		// returns null.
		Playlist defaultPlaylist = null;
		// Assigned to the field so that a CANCEL arriving in onStartCommand or onDestroy can mark
		// this loader cancelled while load runs.
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			PlaylistStatus failureStatus = null;
			try {
				// The time is taken before loading, so the age is measured from when the request
				// began rather than from when reading ended.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled() && !store.hasFailed()) {
					long ageMilli = now - store.timestamp;
					// A positive limit turns the check on. Example: limit 86,400,000 (one day) and
					// a file stamped two days ago gives age 172,800,000, which is over the limit,
					// so STALE. A negative age, meaning a timestamp in the future, also counts as
					// stale.
					if (maxAgeMilli > 0 && (ageMilli < 0 || ageMilli > maxAgeMilli)) {
						setStatus(PlaylistStatus.STALE);
						return defaultPlaylist;
					} else {
						defaultPlaylist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						return defaultPlaylist;
					}
				} else if (store.hasFailed()) {
					failureStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException e) {
				failureStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				failureStatus = PlaylistStatus.ERROR_LOADING;
				e.printStackTrace();
			}
			// If the loader reports cancel without throwing, no status is set here and LOADING
			// remains.
			if (failureStatus != null) {
				setStatus(failureStatus);
			}
		}

		return defaultPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created once per service instance and used by every broadcast below, so it must exist
		// before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a CANCEL takes effect while
		// an earlier intent is still running on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Nothing in this class clears the flag, so intents handled later by the same
				// instance also see it as cancelled.
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while SAVING, so a save in progress is left to finish.
		if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename check, so the status is LOADING only briefly when the
				// extra is missing.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// passes 0 to disable the age check.
				final long maxAgeMilli = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAgeMilli);

				// Checks all three cancel sources, because a CANCEL may have hit the service flag,
				// the loader or a builder left from an earlier EXPAND. This takes precedence over
				// any result loadPlaylist returned.
				if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					// The audio service is told first, then the static current playlist is set, so
					// later EXPAND or SAVE intents work on this playlist.
					AudioService.onPlaylistLoaded(playlist);
					if (null != playlist) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Resources resources;
				// Expanding always starts from the static current playlist rather than from
				// anything in the intent.
				Playlist playlist = currentPlaylist;
				Playlist expandedList = null;
				String[] filenames;
				String[] titles;
				String[] descriptions;
				String[] trackTypes;

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String id = playlist.id;
				// Each of these four extras must name a string-array resource; the default 0 names
				// none.
				int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				// Does the user want to save the playlist when done?
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Example: a filename of "" disables saving here, while a null filename passes
				// this test and then makes savePlaylist report ERROR_SAVING.
				boolean doSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}

				if (playlist != null) {
					if ((resources = getResources()) != null) {
						// Assigned to the field before building so onStartCommand can cancel it
						// during addTracks or build.
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						if (expander != null) {
							filenames = resources.getStringArray(filesRes);
							titles = resources.getStringArray(titlesRes);
							descriptions = resources.getStringArray(descriptionsRes);
							trackTypes = resources.getStringArray(trackTypesRes);

							// Carry the current playlist's settings over to the expanded playlist.
							expander.shuffleMode = playlist.shuffleMode;
							expander.repeatMode = playlist.repeatMode;

							// The four arrays are passed in the same order the extras were read:
							// files, titles, descriptions, track types.
							expandedList = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked before the result, so a build cancelled midway reports
				// CANCELLED_EXPANDING even if a list was returned.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}

				if (expandedList != null) {
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(expandedList);

					if (null != expandedList) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						// Replaces the current playlist, so a later SAVE without an EXPAND writes
						// the expanded list.
						setCurrentPlaylist(expandedList);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (doSave) {
						// Runs after the EXPANDED broadcast, so receivers see EXPANDED and then
						// SAVED or an ERROR broadcast with ERROR_SAVING.
						savePlaylist(expandedList, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever the static current playlist is; if none has been set,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Kept in the field so onStartCommand can reach this loader, while onDestroy leaves it
		// alone because the status is SAVING.
		store = new Playlist.PlaylistLoader(playlist);
		if (store != null) {
			try {
				store.save(this, filename);
				// Set only after save returns without throwing; an IOException falls through to
				// the ERROR_SAVING step below.
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// The status is read when the broadcast is built, so each caller must call setStatus
		// before broadcastError for receivers to get the right reason.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		// Null arguments are left out instead of being sent as null extras, so receivers can check
		// hasExtra.
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
