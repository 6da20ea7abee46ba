/*
 * An IntentService that loads, expands and saves playlists on its worker thread, handling one
 * intent at a time and reporting each outcome as a local broadcast. LOAD reads a saved file and
 * keeps it only if it is young enough. EXPAND rebuilds the current playlist with tracks from four
 * string-array resources and can then save it, and SAVE writes the current playlist. Each step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, which the
 * static query methods read from any context. The static currentPlaylist is shared by all jobs and
 * outside callers, and CANCEL is caught in onStartCommand so it can interrupt a job already
 * running.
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

public class Radio257896_PlaylistManager extends IntentService {

	/**
	 * Returns the prefix shared by the action strings; with the trailing dot removed it also names
	 * the SharedPreferences file that holds the status.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev665279.app975260.Radio257896.PlaylistManager.";
	}

	/**
	 * Shared by all instances and outside callers; LOAD and a successful EXPAND replace it, and
	 * SAVE writes whatever it holds when the intent is handled.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Set on the main thread by CANCEL in onStartCommand and read on the worker thread, hence
	 * volatile; once set, nothing in this instance clears it.
	 */
	private volatile boolean cancelled;
	/**
	 * Reads the status last written by setStatus in any instance, returning UNKNOWN when nothing
	 * is stored; the stored name must match a constant, since valueOf throws
	 * IllegalArgumentException otherwise.
	 */
	static PlaylistStatus getStatus(ContextWrapper packageContextWrapper) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = packageContextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			retval = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return retval;
	}

	static boolean isLoadingOrExpanding(ContextWrapper packageContextWrapper) {
		PlaylistStatus status = getStatus(packageContextWrapper);
		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper packageContextWrapper) {
		PlaylistStatus status = getStatus(packageContextWrapper);
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper packageContextWrapper) {
		return getStatus(packageContextWrapper) == PlaylistStatus.EXPANDING;
	}
	private LocalBroadcastManager broadcastManager;

	/**
	 * The filename is only packed here; the file is read later on the worker thread when the
	 * service handles the intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(context, Radio257896_PlaylistManager.class);
		intent.setAction("com.mivorio.dev665279.app975260.Radio257896.PlaylistManager.action.LOAD");
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
		// a max age of 0 accepts a saved playlist of any age
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return Radio257896_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio257896_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * The builder and loader of the current job are kept in fields so onStartCommand and onDestroy
	 * can cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Last status set by this instance; broadcastError and the PLAYLIST_NOT_LOADED broadcast copy
	 * its name into the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio257896_PlaylistManager() {
        super("Radio257896_PlaylistManager");
    }

	/**
	 * Sends an ERROR broadcast carrying the current status; the filename and playlist id extras
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev665279.app975260.Radio257896.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) broadcastIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) broadcastIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be ready before onHandleIntent runs, because every outcome is reported through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left alone; a pending or running load is marked cancelled and a
		// pending or running expansion is cancelled, so the job can see it was stopped.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
	 * Returns the playlist only when the read succeeded and its age fits maxAge, setting FRESH;
	 * otherwise returns null with STALE, NOT_FOUND or ERROR_LOADING, or with the status unchanged
	 * after a cancel. The loader sits in the field so a CANCEL can reach it during the read.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Time is taken before reading, so age is measured from the start of the load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled read returns null and leaves the status unchanged; a failed one sets
				// ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// Example: with maxAge 86,400,000 and a file saved two hours earlier, age is
					// 7,200,000 and the playlist is accepted; a timestamp ahead of now gives a
					// negative age and STALE.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge )) {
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

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.mivorio.dev665279.app975260.Radio257896.PlaylistManager.action.LOAD".equals(action)) {
				// Stored first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME");
				// Without the extra, a file older than 86,400,000 ms counts as stale;
				// createLoadIntent passes 0 to lift the limit.
				long maxAge = intent.getLongExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel from any of the three sources wins over a loaded playlist, which is
					// then dropped and reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// The audio service is told first, and currentPlaylist is set before
						// sending so receivers find the new playlist.
						AudioService.onPlaylistLoaded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev665279.app975260.Radio257896.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// With no playlist and no cancel, the broadcast carries whatever status
						// loadPlaylist left, such as STALE or NOT_FOUND.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev665279.app975260.Radio257896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// A missing or empty filename is reported as ERROR_LOADING without touching
					// storage.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev665279.app975260.Radio257896.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works from the static current playlist; with none loaded it fails with
				// ERROR_EXPANDING and no ids.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// Each of the four ids must name a string array resource; getStringArray
					// throws Resources.NotFoundException for the default 0.
					int filesResId = intent.getIntExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME");
					// Saving is requested only with the extra set and a filename that is not
					// empty; savePlaylist rejects a null filename with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false);
					Playlist expandedPlaylist;
					// A CANCEL that arrived before expansion starts ends the job here.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources resources = this.getResources();
							if (resources != null) {
								// Stored in the field before building so onStartCommand or
								// onDestroy can cancel it mid-build; metadata comes from the
								// current playlist and the resource tracks are appended.
								expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
								if (expander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.description = playlist.description;
									expander.title = playlist.title;
									expander.author = playlist.author;
									expander.category = playlist.category;
									expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								} else expandedPlaylist = null;
							} else expandedPlaylist = null;
						} else expandedPlaylist = null;
					}
					// A cancel during the build wins over any result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// The expanded playlist replaces currentPlaylist before its broadcast;
							// saving comes after, so the status then moves on to SAVED or
							// ERROR_SAVING.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev665279.app975260.Radio257896.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev665279.app975260.Radio257896.PlaylistManager.action.SAVE".equals(action)) {
				// Writes whatever currentPlaylist holds; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev665279.app975260.Radio257896.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.mivorio.dev665279.app975260.Radio257896.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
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
	 * Writes through a new loader kept in the field, so onDestroy sees SAVING and leaves it alone;
	 * success broadcasts PLAYLIST_SAVED, while a null playlist, null or empty filename or
	 * IOException gives ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev665279.app975260.Radio257896.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field and the preferences file read by getStatus; commit writes synchronously,
	 * so the new status is stored before the next step reports it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
}
