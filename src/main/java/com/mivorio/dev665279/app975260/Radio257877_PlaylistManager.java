/*
 * Runs playlist loading, expansion and saving as queued background jobs and reports each outcome
 * through local broadcasts. Each job records its progress as a PlaylistStatus kept both in a field
 * and in a private preferences file, so static helpers such as readStatus can check progress from
 * any ContextWrapper. The last loaded or expanded playlist is held in a static field: expand
 * builds from it, and save writes it out. Cancel intents are handled in onStartCommand on the main
 * thread, which marks the running loader or builder cancelled; the worker thread checks this after
 * each step.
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
 * Handles loading, expanding and saving of playlists on a background thread.
 */
public class Radio257877_PlaylistManager extends IntentService {

	/**
	 * Prefix for every action and broadcast name; getActionPrefix exposes it so receivers can
	 * match on it.
	 */
	private static final String BASE = "com.mivorio.dev665279.app975260.Radio257877.PlaylistManager.";

	// Extras use a prefix without the "Radio257877." part
	private static final String EXTRA_BASE = "com.mivorio.dev665279.app975260.PlaylistManager.extra.";

	/**
	 * Key under which setStatus stores the enum name and readStatus reads it back.
	 */
	public static final String STATUS_KEY = "STATUS";

	static final String ACTION_LOAD = BASE + "action.LOAD";
	static final String ACTION_EXPAND = BASE + "action.EXPAND";
	static final String ACTION_SAVE = BASE + "action.SAVE";
	static final String ACTION_CANCEL = BASE + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = BASE + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BASE + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BASE + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BASE + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BASE + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	/**
	 * Name of the preferences file holding only the status entry.
	 */
	public static final String PREFS = "com.mivorio.dev665279.app975260.Radio257877.PlaylistManager";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread in
	 * onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Most recently loaded or expanded playlist.
	private static Playlist currentPlaylist;

	/**
	 * Replaced by each load or save job, and reached from onStartCommand and onDestroy on another
	 * thread to mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Replaced by each expand job, and cancelled from other threads in the same way as loader.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	public Radio257877_PlaylistManager() {
		super("Radio257877_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the expiry check in loadPlaylist, unlike the 24-hour default used
	 * when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio257877_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is missing, stale, unreadable, cancelled or in error. If the
	 * loader was cancelled, no status is set here and the status stays LOADING; an error the
	 * loader reports gives ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {

		Playlist loadedPlaylist = null;

		PlaylistStatus loadingStatus = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The start time is taken before loading, so age runs from the request to the
				// saved timestamp.
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = start - loader.timestamp;
					boolean checkExpired = maxAgeMilliseconds > 0;
					// With maxAge 1000, start 5000 and timestamp 3500, age is 1500, so the file is
					// STALE; a timestamp of 6000 gives age -1000, which is also STALE.
					if (checkExpired && (age < 0 || age > maxAgeMilliseconds)) {
						loadingStatus = PlaylistStatus.STALE;
					}
					else {
						// FRESH is set here directly; every other outcome is stored through
						// loadingStatus below.
						loadedPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed()) {
					loadingStatus = PlaylistStatus.ERROR_LOADING;
				}
			}
			catch (FileNotFoundException e) {
				loadingStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				loadingStatus = PlaylistStatus.ERROR_LOADING;
			}
		}

		if (loadingStatus != null) {
			setStatus(loadingStatus);
		}

		return loadedPlaylist;
	}

	/**
	 * Falls back to UNKNOWN when nothing is stored yet; Enum.valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS, MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return BASE;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio257877_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast carrying the same filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				// Returning here keeps the error path below for invalid input and IOException
				// only.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call made right after this sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers must call setStatus before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as busy for both loading and saving checks.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here and also as saving in isSavingOrExpanding, because an expand may
		// be followed by a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader that is saving is left running, so a save in progress is not cut short when the
	 * service is destroyed.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * IntentService calls this on its worker thread, one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the default of 86400000 ms is 24 hours.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				Playlist loadedPlaylist;

				if (filename != null && !"".equals(filename)) {
					loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Cancellation wins over any result: a playlist loaded just before cancel is
				// dropped and reported as CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (loadedPlaylist == null) {
					// Here status is normally STALE, NOT_FOUND or ERROR_LOADING, as set by
					// loadPlaylist.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				} else {
					// Hand the loaded playlist over to the AudioService
					AudioService.onPlaylistLoaded(loadedPlaylist);

					if (loadedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The static current playlist changes only after AudioService has received
						// the new one.
						currentPlaylist = loadedPlaylist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}

				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;
				// Snapshot of the shared static field, so the rest of the job works on one
				// playlist even if the field is replaced meanwhile.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {

					String oldPlaylistId = oldPlaylist.id;

					// All four resource ids are required; the default of 0 is not a valid resource
					// id, and getStringArray throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so with the flag set, savePlaylist later
					// rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// This check runs before any work, so a cancel that arrived earlier skips the
					// resource reads.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {

						Resources resources = getResources();
						if (resources != null) {

							// The builder starts with only the old id and title, plus the two
							// modes copied below; its tracks come from the resource arrays.
							expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
							if (expander != null) {

								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Repeat mode and shuffle mode are copied over, so they carry
								// across the expansion.
								expander.repeatMode = oldPlaylist.repeatMode;
								expander.shuffleMode = oldPlaylist.shuffleMode;

								Playlist.PlaylistBuilder expandedPlaylistBuilder = expander.addTracks(files, titles, descriptions, trackTypes);
								expandedPlaylist = expandedPlaylistBuilder.build();
							}

						}
					}

					// This second check catches a cancel that arrived while tracks were being
					// added.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving runs after the expanded broadcast, so status moves from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}

				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// This saves whatever the static current playlist holds when the job runs, and
				// reports ERROR_SAVING if it is null.
				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel can reach a job already
	 * running on the worker thread; the super call still queues the cancel intent, which
	 * onHandleIntent ignores.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {

				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// Asks the service to stop; onDestroy then cancels any loader or builder that is
				// still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
