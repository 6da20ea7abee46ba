/*
 * Runs playlist work on the IntentService's single worker thread. LOAD reads a playlist file,
 * EXPAND rebuilds the current playlist from four string-array resources, and SAVE writes the
 * current playlist to a file. Each phase goes through setStatus, which sets the volatile field and
 * also stores the name in shared preferences, so other components can poll it through readStatus
 * and the is...Expanding helpers. Results go out as local broadcasts, and successful loads and
 * expansions become the shared static current playlist and are passed to AudioService. CANCEL is
 * handled in onStartCommand on the main thread, where it flags the running loader or builder.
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

public class Radio257919_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Shared by every instance and by static callers. It holds the last successfully loaded or
	 * expanded playlist and is the input for EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy read them on the main thread
	 * while onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a CANCEL intent; onHandleIntent checks it after loading and before expanding.
	 */
	private volatile boolean cancelled;

	public Radio257919_PlaylistManager() {
		super("Radio257919_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev665279.app975260.Radio257919.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Uses a maximum age of 0, which turns off the staleness check in loadPlaylist, so any
	 * readable file is accepted; leaving the extra out would instead give the one-day default in
	 * onHandleIntent.
	 */
	static Intent createLoadIntent(Context context,
			String filenameWithExtension) {
		Intent msg = new Intent(
				"com.mivorio.dev665279.app975260.Radio257919.PlaylistManager.action.LOAD",
				null, context, Radio257919_PlaylistManager.class);
		msg.putExtra(
				"com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",
				filenameWithExtension);
		msg.putExtra(
				"com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return msg;
	}

	/**
	 * Returns the playlist only when the load finishes uncancelled and fresh. Otherwise it returns
	 * null and leaves the reason in status (STALE, ERROR_LOADING or NOT_FOUND), or leaves LOADING
	 * in place after a cancel, which the caller detects on its own.
	 */
	private Playlist loadPlaylist(String filename,
			long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from the start of the load, so time spent reading the file does
				// not count toward it.
				long loadStartMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with maxAgeMillis 86400000 and a file stamped two days before the
					// load began, ageMillis is 172800000, which is above the limit, so the status
					// is STALE and the result is null.
					long ageMillis = loadStartMillis - loader.timestamp;
					// A positive maximum age rejects playlists that are too old or dated in the future.
					if (maxAgeMillis > 0
							&& (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if ("com.mivorio.dev665279.app975260.Radio257919.PlaylistManager.action.LOAD"
				.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent
					.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME");
			// Defaults to 86400000 ms (24 × 60 × 60 × 1000, one day) when the sender gave no
			// maximum age.
			long maxAgeMillis = intent
					.getLongExtra(
							"com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS",
							86400000L);
			// An absent or empty name fails at once with an ERROR broadcast that carries no
			// filename.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked before the null result, so a cancelled load reports
			// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
			boolean loadCancelled = this.cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled());
			if (loadCancelled) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// The status extra tells receivers why nothing was loaded, for example STALE or
			// NOT_FOUND.
			if (loadedPlaylist == null) {
				Intent i = new Intent();
				i.setAction("com.mivorio.dev665279.app975260.Radio257919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(
						"com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS",
						status.name());
				i.putExtra(
						"com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",
						filename);
				broadcastManager.sendBroadcast(i);
				return;
			}
			if (loadedPlaylist != null) {
				// AudioService is told before the static current playlist is replaced and the
				// broadcast is sent.
				AudioService.onPlaylistLoaded(loadedPlaylist);
				Intent i = new Intent();
				i.setAction("com.mivorio.dev665279.app975260.Radio257919.PlaylistManager.broadcast.PLAYLIST_LOADED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				setCurrentPlaylist(loadedPlaylist);
				i.putExtra(
						"com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",
						filename);
				i.putExtra(
						"com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID",
						loadedPlaylist.id);
				broadcastManager.sendBroadcast(i);
			}
		} else if ("com.mivorio.dev665279.app975260.Radio257919.PlaylistManager.action.EXPAND"
				.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist expandPlaylist = Radio257919_PlaylistManager
					.getCurrentPlaylist();
			if (expandPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Kept so that later error broadcasts can name the playlist.
			String playlistId = expandPlaylist.id;

			// Each of the four ids is expected to name a string-array resource, since each is
			// passed to getStringArray below.
			int filesResId = intent
					.getIntExtra(
							"com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID",
							0);
			int titlesResId = intent
					.getIntExtra(
							"com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID",
							0);
			int descriptionsResId = intent
					.getIntExtra(
							"com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
			int trackTypesResId = intent
					.getIntExtra(
							"com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
			String filename = intent
					.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME");
			// Saving needs a non-empty filename and the SAVE_AFTER_EXPANDING flag. A null filename
			// passes this test, but savePlaylist then rejects it and reports ERROR_SAVING.
			boolean saveAfterExpanding = !("".equals(filename))
					&& intent
							.getBooleanExtra(
									"com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);

			Playlist expandedPlaylist = null;
			if (!cancelled) {
				if (expandPlaylist != null) {
					Resources resources = this.getResources();
					if (resources != null) {
						// The builder starts from the current playlist's id and title, and the
						// metadata copied below keeps the rest; only the tracks come from the
						// resource arrays.
						expander = new Playlist.PlaylistBuilder(expandPlaylist.id,
								expandPlaylist.title);
						if (expander != null) {
							String[] files = resources
									.getStringArray(filesResId);
							String[] titles = resources
									.getStringArray(titlesResId);
							String[] descriptions = resources
									.getStringArray(descriptionsResId);
							String[] trackTypes = resources
									.getStringArray(trackTypesResId);
							expander.description = expandPlaylist.description;
							expander.imageUrl = expandPlaylist.imageUrl;
							expander.author = expandPlaylist.author;
							expander.link = expandPlaylist.link;
							expandedPlaylist = expander.addTracks(files, titles,
									descriptions, trackTypes).build();
						}
					}
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, expandPlaylist.id);
				return;
			}
			// A CANCEL that arrives while the builder runs marks it cancelled, so a finished build
			// is dropped here instead of being published.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			// On success the expanded playlist replaces the current one, so a later SAVE writes
			// the expanded version.
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent i = new Intent();
					i.setAction("com.mivorio.dev665279.app975260.Radio257919.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(expandedPlaylist);
					i.putExtra(
							"com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID",
							expandedPlaylist.id);
					broadcastManager.sendBroadcast(i);
				}
				// The save runs after the EXPANDED broadcast, so receivers can see the expansion
				// before the file is written; a failed save sends its own ERROR broadcast.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if ("com.mivorio.dev665279.app975260.Radio257919.PlaylistManager.action.SAVE"
				.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// SAVE always writes the static current playlist; a null playlist or filename ends as
			// ERROR_SAVING.
			Playlist playlistToSave = getCurrentPlaylist();
			String filename = intent
					.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME");
			savePlaylist(playlistToSave, filename);
		} else if ("com.mivorio.dev665279.app975260.Radio257919.PlaylistManager.action.CANCEL"
				.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	/**
	 * Wraps the playlist in a PlaylistLoader to write it. Success sets SAVED and broadcasts
	 * PLAYLIST_SAVED with the filename, while bad input or an IOException falls through to
	 * ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		boolean saveSuccessful = false;
		if (playlistToSave != null && filename != null && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so a later CANCEL or onDestroy acts on this save
			// loader.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				saveSuccessful = true;
				setStatus(PlaylistStatus.SAVED);

				Intent i = new Intent();
				i.setAction("com.mivorio.dev665279.app975260.Radio257919.PlaylistManager.broadcast.PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(
						"com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",
						filename);
				broadcastManager.sendBroadcast(i);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		if (saveSuccessful) {
			return;
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev665279.app975260.Radio257919.PlaylistManager.action.CANCEL"
					.equals(action)) {
				this.cancelled = true;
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
	 * commit writes synchronously, so the stored status is in place before any broadcast that
	 * follows, and readStatus in another component sees it.
	 */
	private void setStatus(PlaylistStatus val) {
		status = val;
		SharedPreferences pref = this.getSharedPreferences(
				"com.mivorio.dev665279.app975260.Radio257919.PlaylistManager",
				MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor e = pref.edit();
			if (e != null) {
				e.putString("STATUS", val.name());
				e.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(
				"com.mivorio.dev665279.app975260.Radio257919.PlaylistManager",
				Context.MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains("STATUS")) {
				ret = PlaylistStatus.valueOf(pref.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return ret;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Pending or running work is cancelled on destroy, except that the loader is left
		// untouched while status is SAVING.
		boolean wasLoading = false;
		boolean wasExpanding = false;
		if (status != PlaylistStatus.SAVING) {
			wasLoading = loader != null && (loader.isPending() || loader.isRunning());
			if (wasLoading) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			wasExpanding = expander.isRunning() || expander.isPending();
			if (wasExpanding) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * All error paths end here. Receivers read the status extra for the cause, and the filename
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev665279.app975260.Radio257919.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(
				"com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			i.putExtra(
					"com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			i.putExtra(
					"com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * These helpers read the stored status rather than the field, so they work from any context
	 * without a service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
}
