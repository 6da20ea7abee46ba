/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file, EXPAND builds a full track list from string-array resources around the current
 * playlist, and SAVE writes the current playlist to a file. Results go out as local broadcasts,
 * and AudioService is told of each loaded or expanded playlist. Each status change is kept in a
 * volatile field and also written to private SharedPreferences, so the static checks can read it
 * from any ContextWrapper without a service instance. The static current playlist carries state
 * between requests: LOAD or setCurrentPlaylist fills it, and EXPAND and SAVE read it. CANCEL is
 * acted on in onStartCommand on the main thread, so it can reach a loader or builder that is
 * already running.
 */
package com.mivorio.dev665279.app975260;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio257954_PlaylistManager extends IntentService {	
	/**
	 * Static, so it is shared by every instance and outlives a destroyed service within the
	 * process; EXPAND and SAVE work on whatever it holds.
	 */
	static private Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
	 * broadcastError copies its name into the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Kept in fields so onStartCommand and onDestroy, on the main thread, can cancel the job the
	 * worker is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;

	/**
	 * Set only by a CANCEL in onStartCommand and never cleared, so it stays true for the rest of
	 * this instance.
	 */
	private volatile boolean cancelled = false;

	public Radio257954_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio257954_PlaylistManager");
	}

	static Intent buildLoadIntent(Context context, String filename) {
		Intent result = new Intent("com.mivorio.dev665279.app975260.Radio257954.PlaylistManager.action.LOAD", null, context, Radio257954_PlaylistManager.class);
		result.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
		/*	a max age of zero means the playlist file never goes stale	*/
		result.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS * 0);
		return result;
	}
	
	/**
	 * Reads the playlist file and returns the Playlist it holds
	 * @param filename	file to load the playlist from
	 * @param maxAgeMillis	stale if file older than this (millisec), no limit if not positive
	 * @return	the Playlist read from the playlist file, null if stale, not found or on error
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load so the time spent reading does not count towards the file's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled open returns null without changing the status, which then stays
				// LOADING. A failed open sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAge = now - loader.timestamp;
					// Example with the default limit of 86,400,000 ms: a file stamped two days ago
					// gives fileAge 172,800,000, above the limit, so STALE and a null result; a
					// timestamp in the future makes fileAge negative and also counts as stale.
					// With maxAgeMillis 0 neither test applies.
					if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ie) {
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return result;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored; otherwise maps back the name() string that
	 * setStatus wrote, so both must keep using the same preferences file and key.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev665279.app975260.Radio257954.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusString);
			}
		}
		return result;
	}

	/**
	 * Matches the start of the action and broadcast names, but not the extra keys, which lack the
	 * Radio257954 part.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev665279.app975260.Radio257954.PlaylistManager.";
	}

	/**
	 * Sets the current playlist
	 * @param pl	the new current playlist
	 */
	static /*package*/ void setCurrentPlaylist(Playlist pl) {
		// Replaces the shared playlist that EXPAND and SAVE will use; onHandleIntent also replaces
		// it after each successful load or expand.
		currentPlaylist = pl;
	}
	
	/**
	 * Both failure paths set ERROR_SAVING before broadcastError so the broadcast carries that
	 * status; a null filename is left out of the error intent.
	 */
	private void savePlaylistFile(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Held in the loader field, so onDestroy sees status SAVING and leaves it alone, while
			// a CANCEL still sets its state to CANCELLED.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent res = new Intent();
					res.setAction("com.mivorio.dev665279.app975260.Radio257954.PlaylistManager.broadcast.PLAYLIST_SAVED");
					res.addCategory(Intent.CATEGORY_DEFAULT);
					res.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(res);
				} catch (IOException ie) {
					ie.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Updates the field first and then commits synchronously, so a static status check made right
	 * after this returns already sees the new value; each broadcastError call relies on this
	 * having run first.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		//persist the status so that it can be queried through the static status checks
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev665279.app975260.Radio257954.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status comes from the field, so callers run setStatus before this; filename and playlist
	 * id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent res = new Intent();
		res.setAction("com.mivorio.dev665279.app975260.Radio257954.PlaylistManager.broadcast.ERROR");
		res.addCategory(Intent.CATEGORY_DEFAULT);
		res.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) res.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) res.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(res);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus storedStatus = getStoredStatus(cw);
		return storedStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * These read the persisted status, so they answer from any context, even with no service
	 * running, and report the last status written.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus storedStatus = getStoredStatus(cw);
		return (storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus storedStatus = getStoredStatus(cw);
		return (storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// cancel loader if it's running			
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					// The loader is cancelled by setting its state field directly, the same way
					// onStartCommand does.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (builder != null) {
			if (builder.isPending() || builder.isRunning()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev665279.app975260.Radio257954.PlaylistManager.action.LOAD".equals(action)) {
				// Set first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME");
				// An absent extra means a one-day limit; buildLoadIntent always puts 0, which
				// turns the limit off.
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylistFile(filename, maxAgeMillis);
					// A builder left over from an earlier EXPAND in this instance also counts; any
					// cancellation ends as CANCELLED_LOADING even if a playlist was read.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (builder == null || !builder.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								// The status is already FRESH here, set by loadPlaylistFile.
								AudioService.onPlaylistLoaded(playlist);
								// announce the loaded playlist
								Intent activityIntent = new Intent();
								activityIntent.setAction("com.mivorio.dev665279.app975260.Radio257954.PlaylistManager.broadcast.PLAYLIST_LOADED");
								activityIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before the broadcast is sent so receivers that call
								// getCurrentPlaylist get this playlist.
								currentPlaylist = playlist;
								activityIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
								activityIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(activityIntent);
							}
						} else {
							// announce that no playlist was loaded
							Intent activityIntent = new Intent();
							activityIntent.setAction("com.mivorio.dev665279.app975260.Radio257954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							activityIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The reason here is STALE, NOT_FOUND or ERROR_LOADING.
							activityIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS", status.name());
							activityIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(activityIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if ("com.mivorio.dev665279.app975260.Radio257954.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND needs a playlist already in place from a LOAD or setCurrentPlaylist; with
				// none it ends at ERROR_EXPANDING and an error broadcast without an id.
				Playlist outline = currentPlaylist;
				String id = "";
				if (outline != null) {
					id = outline.id;
					// A missing extra gives 0, which is not a valid resource ID, so getStringArray
					// would throw; callers must pass all four array IDs.
					int filesResId = intent.getIntExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String savePlaylistFilename = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME");
					// Needs the SAVE_AFTER_EXPANDING flag and a filename other than empty; a null
					// filename still passes here, and savePlaylistFile then ends in ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(savePlaylistFilename) && intent.getBooleanExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					boolean playlistExpanded = false;
					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, outline.id);
						return;
					} else if (outline != null) {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field before building so a CANCEL arriving mid-build
							// can reach it.
							builder = new Playlist.PlaylistBuilder(outline.id, outline.title);
							if (builder != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								builder.author = outline.author;
								builder.imageUrl = outline.imageUrl;
								builder.title = outline.title;
								builder.category = outline.category;
								// The outline's metadata is copied onto the builder first, then
								// the tracks from the four arrays are added and the playlist
								// built.
								expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();

								if (expanded != null) {
									playlistExpanded = true;
								}
							}
						}
					}
					// Cancellation wins over a finished build, so a playlist built after a CANCEL
					// is dropped and the current playlist is kept.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlistExpanded) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent activityIntent = new Intent();
							activityIntent.setAction("com.mivorio.dev665279.app975260.Radio257954.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							activityIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							activityIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							broadcastManager.sendBroadcast(activityIntent);
						}
						// Saving moves the status to SAVING and then SAVED or ERROR_SAVING, so
						// after a save the stored status is no longer EXPANDED.
						if (saveAfterExpanding) {
							savePlaylistFile(expanded, savePlaylistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev665279.app975260.Radio257954.PlaylistManager.action.SAVE".equals(action)) {
				// Set before the filename is checked, so a missing name goes SAVING and then
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME");	
				savePlaylistFile(currentPlaylist, filename);
			} else if ("com.mivorio.dev665279.app975260.Radio257954.PlaylistManager.action.CANCEL".equals(action)) {	
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent,int flags,int startId) {
		// onStartCommand runs on the main thread as each intent arrives, before it waits in the
		// queue, so a CANCEL reaches a job that onHandleIntent is still running.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev665279.app975260.Radio257954.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				// The CANCEL intent is still passed on to the queue below, where onHandleIntent
				// does nothing with it.
				stopSelf();
			}
		}
		//queues the intent for onHandleIntent
		return super.onStartCommand(intent, flags, startId);
	}

}
