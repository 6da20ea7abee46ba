/*
 * Runs playlist jobs on the IntentService worker thread: it loads a playlist file, expands the
 * loaded playlist with tracks from string-array resources, and saves it, with the intent action
 * choosing the job. Each step writes a PlaylistStatus into private SharedPreferences, so other
 * components can check progress through the static readStatus helpers without binding to the
 * service. Results go out as local broadcasts. The loaded or expanded playlist is kept in a static
 * field and handed to AudioService. Cancel intents are caught in onStartCommand on the main
 * thread, which flags the running loader or builder, because onHandleIntent handles queued intents
 * one at a time.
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

public class Radio257931_PlaylistManager extends IntentService {

	/**
	 * These are action suffixes: every intent action and broadcast action is getActionPrefix()
	 * plus one of them, so receivers must match the full prefixed string.
	 */
	private static final String ACTION_LOAD = "action.LOAD";
	private static final String ACTION_EXPAND = "action.EXPAND";
	private static final String ACTION_SAVE = "action.SAVE";
	private static final String ACTION_CANCEL = "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.mivorio.dev665279.app975260.Radio257931.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";
	/**
	 * This default max age applies when a load intent lacks EXTRA_MAX_AGE_MILLISECS; 86400000 ms
	 * is 24 hours. createLoadIntent always puts 0, which turns the age check off.
	 */
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * The field is static, so the result of a load outlives a single intent and the service
	 * instance. EXPAND and SAVE read it, and getLoadedPlaylist exposes it to other classes.
	 */
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * These volatile fields are written by onStartCommand on the main thread and read by
	 * onHandleIntent on the worker thread. status mirrors the last value that setStatus persisted.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistBuilder expandTask;
	private volatile boolean cancelled;

	public Radio257931_PlaylistManager() {
		super("Radio257931_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev665279.app975260.Radio257931.PlaylistManager.";
	}

	/**
	 * Builds a LOAD intent aimed at this service. A max age of 0 makes loadPlaylist accept the
	 * file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent result = new Intent(getActionPrefix() + Radio257931_PlaylistManager.ACTION_LOAD, null,
				context, Radio257931_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Returns the playlist only when the loader finished without being cancelled or failing and
	 * the file is fresh enough. Otherwise it returns null, and the reason is recorded in status
	 * where the code sets one.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist result = null;
		fileTask = new Playlist.PlaylistLoader();
		if (fileTask != null) {
			PlaylistStatus newStatus;
			try {
				// now is taken before the load starts, so the file's age is measured from when the
				// request began.
				final long now = System.currentTimeMillis();
				fileTask.load(this, filename);
				if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
					final long fileAgeMilliSecs = now - fileTask.timestamp;
					// Example: with a max of 86400000 and a file written 90000000 ms earlier, the
					// age exceeds the max, the status becomes STALE and null is returned. A
					// negative age, meaning a timestamp in the future, is also refused unless
					// maxAgeMilliSecs is 0 or less.
					if (maxAgeMilliSecs <= 0 || (fileAgeMilliSecs >= 0 && fileAgeMilliSecs <= maxAgeMilliSecs)) {
						result = fileTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (fileTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// A cancelled loader returns null and leaves the status as the caller set it; a
				// failed one returns null with ERROR_LOADING.
				return result;
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, NOT_FOUND, rather than ERROR_LOADING, so
				// receivers of PLAYLIST_NOT_LOADED can tell the two cases apart.
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
		}
		return result;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, is reported as ERROR_SAVING with an error
	 * broadcast. Otherwise the playlist is written through a loader that wraps it, and success is
	 * announced with PLAYLIST_SAVED, which carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Assigning fileTask lets onDestroy see this save, and onDestroy leaves the loader
			// unflagged while the status is SAVING.
			fileTask = new Playlist.PlaylistLoader(playlist);
			if (fileTask == null) {
				return;
			}
			try {
				fileTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent messageIntent = new Intent();
				messageIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
				messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
				messageIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(messageIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}	
	}

	/**
	 * Each status change is committed synchronously, so a later readStatus from another component
	 * reads the new value; commit blocks the worker thread until the write completes.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF, status.name());
				editor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored text is not the name of a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF)) {
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * The broadcast carries the current status name, so setStatus must run before this call for
	 * receivers to see the right reason.
	 */
	private void broadcastError(String filename, String playlistID) {
		final Intent messageIntent = new Intent();
		messageIntent.setAction(getActionPrefix() + BROADCAST_ERROR);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			messageIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(messageIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone, so this marks only a load as
		// cancelled; an expansion still running is always cancelled.
		if (status != PlaylistStatus.SAVING
				&& fileTask != null && (fileTask.isRunning() || fileTask.isPending())) {
			fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOAD sets LOADING first. A missing or empty filename then gives ERROR_LOADING and an
			// error broadcast; otherwise the file is loaded and the result broadcast.
			if ((getActionPrefix() + ACTION_LOAD).equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist resultPlaylist =
							loadPlaylist(filename, maxAgeMilliSecs);
					// Any cancel flag set from onStartCommand turns the outcome into
					// CANCELLED_LOADING and an error broadcast, even when a playlist was read.
					if (!cancelled && (fileTask == null || !fileTask.isCancelled())
							&& (expandTask == null || !expandTask.isCancelled())) {
						if (resultPlaylist != null) {
							if (resultPlaylist != null) {
								// AudioService is told first; the static field and the
								// PLAYLIST_LOADED broadcast, which carries the filename and
								// playlist id, are updated after it.
								AudioService.onPlaylistLoaded(resultPlaylist);
								final Intent messageIntent = new Intent();
								messageIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
								messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = resultPlaylist;
								messageIntent.putExtra(EXTRA_FILENAME, filename);
								messageIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
								broadcastManager.sendBroadcast(messageIntent);
							}
						} else {
							final Intent messageIntent = new Intent();
							messageIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
							messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING.
							messageIntent.putExtra(EXTRA_STATUS, status.name());
							messageIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(messageIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if ((getActionPrefix() + ACTION_EXPAND).equals(action)) {
				// EXPAND builds a new playlist from the loaded playlist's metadata plus four
				// parallel string arrays, whose resource IDs come from the intent extras.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist sourcePlaylist = loadedPlaylist;
				String playlistID;
				if (sourcePlaylist != null) {
					playlistID = sourcePlaylist.id;
					// A missing ID extra defaults to 0, and getStringArray throws
					// Resources.NotFoundException for an ID that does not exist.
					final int namesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expanding needs the extra set to true. A null filename still
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean savePlaylist = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist resultPlaylist = null;
					// Once this instance has received a cancel, an expand request ends here with
					// CANCELLED_EXPANDING before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null){
						final Resources resources = this.getResources();
						if (resources != null) {
							expandTask = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
							if (expandTask != null) {
								final String[] files = resources.getStringArray(namesResID);
								final String[] titles = resources.getStringArray(titlesResID);
								final String[] descriptions = resources.getStringArray(descriptionsResID);
								final String[] trackTypes = resources.getStringArray(trackTypesResID);
								expandTask.link = sourcePlaylist.link;
								expandTask.author = sourcePlaylist.author;
								expandTask.sourceType = sourcePlaylist.sourceType;
								expandTask.title = sourcePlaylist.title;
								resultPlaylist = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A builder cancelled from onStartCommand during addTracks takes precedence
					// over a result it may already have built.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (resultPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(resultPlaylist);
						if (resultPlaylist != null) {
							final Intent messageIntent = new Intent();
							messageIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
							messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later SAVE
							// writes the expanded version.
							loadedPlaylist = resultPlaylist;
							messageIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
							broadcastManager.sendBroadcast(messageIntent);
						}
						if (savePlaylist) {
							savePlaylist(resultPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + ACTION_SAVE).equals(action)) {
				// SAVE writes whatever playlist is in the static field. savePlaylist sets SAVING
				// again, or ERROR_SAVING when there is nothing to write.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
				cancelled = true;
				if (fileTask != null) {
					fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
