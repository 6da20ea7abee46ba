/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file through
 * PlaylistLoader. EXPAND rebuilds the shared playlist with tracks taken from string-array
 * resources through PlaylistBuilder. SAVE writes the shared playlist to a file. Each outcome is
 * recorded by setStatus, both in the status field and in private SharedPreferences, so the static
 * is...() helpers can read it from any Context; it is also announced as a LocalBroadcastManager
 * broadcast. The static sharedPlaylist carries the last loaded or expanded playlist over to later
 * EXPAND and SAVE requests, and CANCEL is acted on in onStartCommand, before the request is
 * queued.
 */
package com.mivorio.dev665279.app975260;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev665279.app975260.Playlist.PlaylistBuilder;
import com.mivorio.dev665279.app975260.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio257950_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance. It is written by a successful LOAD or EXPAND
	 * and by setSharedPlaylist, and it is read by EXPAND and SAVE.
	 */
	private static Playlist sharedPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy touch this field from the main thread while
	 * onHandleIntent uses it on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistBuilder builder;
	/**
	 * Mirrors the last setStatus call; broadcastError and the PLAYLIST_NOT_LOADED broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, by CANCEL. After that, each LOAD or EXPAND later handled by this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	public Radio257950_PlaylistManager() {
		// The name is passed to IntentService, which uses it for its worker thread.
		super("Radio257950_PlaylistManager");
	}

	/**
	 * Passes a max age of 0, which makes loadPlaylist skip the staleness check. Without that
	 * extra, onHandleIntent falls back to 86400000 ms.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257950.PlaylistManager.action.LOAD", null, context, Radio257950_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the file is cancelled, errored, stale, missing or unreadable. On cancel the
	 * status is left as the caller set it; a loader error sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = null;
		Playlist playlist = null;

		// Stored in the field before load runs, so a CANCEL or onDestroy arriving mid-load can
		// flag this loader.
		loader = new PlaylistLoader();
		if (loader != null) {
			PlaylistStatus newStatus = null;
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel the status stays LOADING, as set by onHandleIntent; only a failure
				// overwrites it.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// With maxAge 86400000, a timestamp 90000000 ms before now gives an age of
				// 90000000 > maxAge, so STALE. A timestamp later than now gives a negative age,
				// which is also STALE.
				long age = now - loader.timestamp;
				// A maxAge of zero or less turns the staleness check off.
				if (maxAge > 0) {
					if (age < 0 || age > maxAge) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
			catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is its subclass, so a
				// missing file becomes NOT_FOUND rather than ERROR_LOADING.
				newStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
			    newStatus = PlaylistStatus.ERROR_LOADING;
			}
			// newStatus is set only in the catch blocks; the other paths have already called
			// setStatus.
			if (newStatus != null) {
				setStatus(newStatus);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status rather than the field, so it reflects whichever instance wrote
	 * last. It is UNKNOWN before any write, and valueOf throws IllegalArgumentException if the
	 * stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev665279.app975260.Radio257950.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Matches the start of every action and broadcast name used here, but not the extra keys,
	 * which use a shorter prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev665279.app975260.Radio257950.PlaylistManager.";
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING. Success sets
	 * SAVED, broadcasts PLAYLIST_SAVED and returns. An IOException falls through to the error
	 * path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field for writing, which is why onDestroy leaves the loader alone
			// while the status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent saveDoneIntent = new Intent();
					saveDoneIntent.setAction("com.mivorio.dev665279.app975260.Radio257950.PlaylistManager.broadcast.PLAYLIST_SAVED");
					saveDoneIntent.addCategory(Intent.CATEGORY_DEFAULT);
					saveDoneIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(saveDoneIntent);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Save status into shared preferences
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev665279.app975260.Radio257950.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEd = prefs.edit();
			if (prefsEd != null) {
				prefsEd.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the static status helpers already see the new
				// value when the next broadcast goes out.
				prefsEd.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers must call setStatus first, as every caller in
	 * this class does.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev665279.app975260.Radio257950.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * These helpers read SharedPreferences only, so they work from any Context without a reference
	 * to the running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	// Called when IntentService created
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast depends on this manager, and onCreate runs before any intent reaches
		// onStartCommand.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	// Called when IntentService destroyed
	@Override
	public void onDestroy() {
		// Loading is flagged only when not saving, since during SAVE the loader field holds the
		// writer.
		if (status != PlaylistStatus.SAVING && loader != null) {
			// Cancel loading playlist
			if (loader.isPending() || loader.isRunning()) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (builder != null) {
			// Cancel expanding playlist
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
			if ("com.mivorio.dev665279.app975260.Radio257950.PlaylistManager.action.LOAD".equals(action)) {
				// Persisted before the extras are read, so isLoadingOrExpanding is true for the
				// whole load, including failed validation.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// The result counts only if nothing was cancelled: the service flag, the
					// loader, or a builder left over from an earlier EXPAND in this instance.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (builder == null || !builder.isCancelled())) {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								// AudioService is told first; sharedPlaylist is replaced only
								// afterwards.
								AudioService.onPlaylistLoaded(loadedPlaylist);
								Intent loadDoneIntent = new Intent();
								loadDoneIntent.setAction("com.mivorio.dev665279.app975260.Radio257950.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadDoneIntent.addCategory(Intent.CATEGORY_DEFAULT);
								sharedPlaylist = loadedPlaylist;
								loadDoneIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
								loadDoneIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
								broadcastManager.sendBroadcast(loadDoneIntent);
							}
						}
						else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction("com.mivorio.dev665279.app975260.Radio257950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status here is STALE, NOT_FOUND or ERROR_LOADING.
							notLoadedIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS", status.name());
							notLoadedIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if ("com.mivorio.dev665279.app975260.Radio257950.PlaylistManager.action.EXPAND".equals(action)) {
				// The parent is read once from sharedPlaylist, so a setSharedPlaylist call during
				// the build does not change what is being expanded.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				Playlist parentPlaylist = sharedPlaylist;
				String parentPlaylistId = null;
				if (parentPlaylist != null) {
					parentPlaylistId = parentPlaylist.id;
					final int filesResId = intent.getIntExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descsResId = intent.getIntExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME");
					boolean save = false;
					// Saving is considered unless the filename is empty. A null filename passes
					// this test, and savePlaylist then rejects it with ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					// Check if cancelled before starting expansion
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, parentPlaylist.id);
						return;
					}
					else if (parentPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// Stored in the field so that a CANCEL arriving during addTracks or
							// build can reach it through builder.cancel().
							builder = new PlaylistBuilder(parentPlaylist.id, parentPlaylist.title);
							if (builder != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expanded playlist keeps the parent's id, title and metadata;
								// only the tracks come from the four resource arrays.
								builder.author = parentPlaylist.author;
								builder.link = parentPlaylist.link;
								builder.description = parentPlaylist.description;
								builder.imageUrl = parentPlaylist.imageUrl;
								expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Check if cancelled after finishing expansion
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, parentPlaylistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, before sharedPlaylist is
						// replaced by it.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent expandDoneIntent = new Intent();
							expandDoneIntent.setAction("com.mivorio.dev665279.app975260.Radio257950.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandDoneIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = expandedPlaylist;
							expandDoneIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandDoneIntent);
						}
						// Saving runs after the EXPANDED broadcast and moves the status to SAVING,
						// then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, parentPlaylistId);
					}
				}
				else {
					// With no shared playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev665279.app975260.Radio257950.PlaylistManager.action.SAVE".equals(action)) {
				// The shared playlist is read before the status changes; a null playlist ends in
				// ERROR_SAVING inside savePlaylist.
				final Playlist playlist = sharedPlaylist;
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if ("com.mivorio.dev665279.app975260.Radio257950.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancel requests are handled in onStartCommand
			}
		}
	}

	// Called when startService called; cancel requests are handled here right away
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs before super queues the intent, so a CANCEL reaches a loader or builder that
		// onHandleIntent is still working with.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev665279.app975260.Radio257950.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		// super also queues CANCEL intents, which then reach onHandleIntent and do nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
}
