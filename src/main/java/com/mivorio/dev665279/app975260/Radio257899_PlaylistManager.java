/*
 * Runs playlist work on a background queue, one request at a time: loading a playlist file,
 * expanding the current playlist with tracks from string-array resources, and saving it to a file.
 * Each step writes a status name to shared preferences, so other components can poll it through
 * the static query helpers, and reports its outcome through local broadcasts. Load and expand
 * store their result in a static field that later expand and save requests read, so an expand or
 * save needs an earlier successful load or a call to setCurrentPlaylist. Cancel requests take
 * effect at once in onStartCommand rather than waiting in the queue.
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

public class Radio257899_PlaylistManager extends IntentService {
	private static final String PREFS_NAME = "com.mivorio.dev665279.app975260.Radio257899.PlaylistManager";
	private static final String STATUS = "STATUS";
	private static final String BROADCAST_NOT_LOADED = "com.mivorio.dev665279.app975260.Radio257899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_LOADED = "com.mivorio.dev665279.app975260.Radio257899.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_EXPANDED = "com.mivorio.dev665279.app975260.Radio257899.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED = "com.mivorio.dev665279.app975260.Radio257899.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev665279.app975260.Radio257899.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_LOAD = "com.mivorio.dev665279.app975260.Radio257899.PlaylistManager.action.LOAD";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILENAME = "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME";
	private static final String ACTION_EXPAND = "com.mivorio.dev665279.app975260.Radio257899.PlaylistManager.action.EXPAND";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_SAVE = "com.mivorio.dev665279.app975260.Radio257899.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev665279.app975260.Radio257899.PlaylistManager.action.CANCEL";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS";

	/**
	 * Sets the maximum age to 0, which turns off the staleness check in loadPlaylist because it
	 * only applies when maxAge is above 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Radio257899_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return result;
	}

	/**
	 * Kept in memory so broadcasts can report it; setStatus also saves it to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request on the main thread and read by the worker thread, hence
	 * volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the result of one request stays available to later requests and to other classes
	 * through the accessors, even after this service instance is destroyed, as long as the process
	 * lives.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Used for both loading and saving, because savePlaylist replaces it with a loader built
	 * around the playlist to write.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;

	public Radio257899_PlaylistManager() {
		super("Radio257899_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save is not cancelled, because during SAVING the loader field holds the one that is
		// writing the file.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 86400000 ms, which is 24 hours; createLoadIntent
				// always passes 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist result = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a load stopped halfway reports
					// CANCELLED_LOADING and not a plain failure.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// A null result covers STALE, NOT_FOUND and ERROR_LOADING, and also a loader
					// that was stopped; the status extra tells receivers which one it was.
					if (result == null) {
						final Intent loadFailedIntent = new Intent();
						loadFailedIntent.setAction(BROADCAST_NOT_LOADED);
						loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadFailedIntent.putExtra(EXTRA_STATUS, status.name());
						loadFailedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(loadFailedIntent);
					} else {
						if (result != null) {
							AudioService.onPlaylistLoaded(result);
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Saved before the broadcast goes out, so receivers that call
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = result;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
				} else {
					// An empty or missing filename counts as a load error, and the loader is never
					// created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Taken as a local copy, so a call to setCurrentPlaylist during expansion does not
				// change the playlist being expanded.
				final Playlist loadedPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = loadedPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename passes this check, but savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					final boolean saveAfterExpansion = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else if (loadedPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The builder starts from the loaded playlist's id and title and gets
							// its metadata below, so the expanded playlist keeps the same identity
							// and the tracks come from the four resource arrays.
							expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = loadedPlaylist.description;
								expander.link = loadedPlaylist.link;
								expander.imageUrl = loadedPlaylist.imageUrl;
								expander.author = loadedPlaylist.author;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A builder cancelled from onStartCommand or onDestroy while it was building
					// gives CANCELLED_EXPANDING, even if build returned a playlist.
					if (expander == null || !expander.isCancelled()) {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								final Intent expandedIntent = new Intent();
								expandedIntent.setAction(BROADCAST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaces the loaded playlist, so a later SAVE writes the
								// expanded version.
								currentPlaylist = expandedPlaylist;
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(expandedIntent);
							}
							if (saveAfterExpansion) {
								savePlaylist(expandedPlaylist, saveFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist was loaded or expanded last; if none exists,
				// savePlaylist reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					// Stops the loader and builder that are running now; stopSelf then ends the
					// service after the queued work.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the file is new
	 * enough; in every other case it returns null and leaves the reason in the status. A loader
	 * that was cancelled without failing leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so a slow read does not make the file look
				// older.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAge = now - loader.timestamp;
					// With maxAge 86400000 and a timestamp 90000000 ms before now, fileAge is
					// 90000000, which is more than the limit, so the status becomes STALE and null
					// is returned. A timestamp in the future gives a negative age and also counts
					// as stale.
					if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Sends SAVED after a successful write. A null playlist, an empty filename or an IOException
	 * all end in ERROR_SAVING and an error broadcast.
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
				final Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(savedIntent);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Reads the value written by setStatus, so any component of the app can check progress
		// without binding to the service.
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				// The stored text goes through valueOf, so it has to be the name of a
				// PlaylistStatus constant.
				result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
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
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	public static String getPrefix() {
		return PREFS_NAME + ".";
	}

	/**
	 * Must run before broadcastError, which puts the current status into the broadcast. commit
	 * writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Every failure and cancellation uses this single action; receivers tell them apart by the
	 * status extra, and the filename or playlist id extras appear only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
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

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
