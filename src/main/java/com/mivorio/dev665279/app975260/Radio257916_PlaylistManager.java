/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action in onHandleIntent. Each step records its progress through
 * setStatus, which updates the volatile field and also commits the status name to private shared
 * preferences, so the static readStatus helpers can report it to other components. Results go out
 * as local broadcasts, and loaded or expanded playlists are handed to AudioService. The static
 * lastPlaylist is the source for expand and save requests. A cancel intent is handled in
 * onStartCommand on the main thread, where it flags the current loader and expander instead of
 * waiting its turn in the queue.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Radio257916_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy read and change this state on the main thread
	 * while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Each loadPlaylist and savePlaylist call replaces this, so cancel and onDestroy always act on
	 * the most recent loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a cancel intent and never reset, so later load and expand requests handled by this
	 * instance report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives the service instance; expand copies it and save writes it out.
	 */
	private static Playlist lastPlaylist;
	/**
	 * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
	 */
	private LocalBroadcastManager broadcasts;

	public Radio257916_PlaylistManager() {
		super("Radio257916_PlaylistManager");
	}

	/**
	 * Creates an intent that loads the specified playlist file. Call
	 * {@link Context#startService(android.content.Intent)} on the returned
	 * intent to start the service.
	 *
	 * @param context
	 *            the context in which to load the intent
	 * @param filename
	 *            the name of the playlist file
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257916.PlaylistManager.action.LOAD", null,
				context, Radio257916_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // i.e.
																		// no
																		// aging
		return intent;
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev665279.app975260.Radio257916.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME");
				// A missing extra defaults to 86400000 ms, which is one day; createLoadIntent
				// sends 0, which loadPlaylist treats as no age limit.
				final long maxAge = intent.getLongExtra(
						"com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				// A null or empty filename gives ERROR_LOADING; with null, the error broadcast
				// carries no filename extra.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading: a cancelled loader returns null, and
					// this branch reports CANCELLED_LOADING instead of the not-loaded broadcast.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							// AudioService gets the playlist before it becomes lastPlaylist and
							// before any listener hears of it.
							AudioService.onPlaylistLoaded(playlist);
							lastPlaylist = playlist;
							if (null != playlist) {
								final Intent broadcast = new Intent();
								broadcast.setAction("com.mivorio.dev665279.app975260.Radio257916.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								broadcast.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",
										filename);
								broadcast.putExtra(
										"com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
								broadcasts.sendBroadcast(broadcast);
							}
						} else {
							// broadcast 'not loaded' event
							final Intent broadcast = new Intent();
							// status holds the reason loadPlaylist set, such as STALE, NOT_FOUND
							// or ERROR_LOADING.
							broadcast.setAction("com.mivorio.dev665279.app975260.Radio257916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS",
									status.name());
							broadcast.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
							broadcasts.sendBroadcast(broadcast);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev665279.app975260.Radio257916.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Without a last playlist there is nothing to expand, so the request fails with an
				// error broadcast carrying neither filename nor id.
				final Playlist old = lastPlaylist;
				if (old != null) {
					final String oldPlaylistId = old.id;
					// Each resource id names a string array; the four arrays are read below in the
					// order files, titles, descriptions, track types.
					final int filesResId = intent
							.getIntExtra(
									"com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID",
									0);
					final int titlesResId = intent
							.getIntExtra(
									"com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID",
									0);
					final int descriptionsResId = intent
							.getIntExtra(
									"com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					final int trackTypesResId = intent
							.getIntExtra(
									"com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					final String filename = intent
							.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME");
					// Saving also needs the SAVE_AFTER_EXPANDING flag; a missing filename passes
					// this test, but savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean savePlaylist = !"".equals(filename)
							&& intent
									.getBooleanExtra(
											"com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);
					Playlist playlist = null;
					// A cancel that arrived before this point ends the request early with
					// CANCELLED_EXPANDING.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, old.id);
						return;
					} else if (old != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder keeps the old id and title, so listeners can match the
							// expanded playlist to the one they requested.
							expander = new Playlist.PlaylistBuilder(old.id, old.title);
							if (expander != null) {
								final String[] files = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								// Description, author, link and image address are copied from the
								// old playlist; only the tracks come from the resource arrays.
								final Playlist.PlaylistBuilder builder = expander;
								builder.description = old.description;
								builder.author = old.author;
								builder.link = old.link;
								builder.imageUrl = old.imageUrl;
								playlist = builder
										.addTracks(files, titles, descriptions,
												trackTypes).build();
							}
						}
					}
					// The builder can be cancelled from onStartCommand while addTracks runs, so
					// its flag is checked before the result is used.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist, before lastPlaylist is replaced
						// below.
						AudioService.onPlaylistExpanded(playlist);
						if (null != playlist) {
							final Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev665279.app975260.Radio257916.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing lastPlaylist here makes a later save action write the
							// expanded playlist.
							lastPlaylist = playlist;
							broadcast.putExtra(
									"com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcasts.sendBroadcast(broadcast);
						}
						if (savePlaylist) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev665279.app975260.Radio257916.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again and reports ERROR_SAVING when lastPlaylist or the
				// filename is missing.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						lastPlaylist,
						intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev665279.app975260.Radio257916.PlaylistManager.action.CANCEL".equals(action)) {
				// nothing to do here, see onStartCommand()
			}
		}
	}

	/**
	 * Returns null on cancel, failure, staleness, a missing file or an I/O error. In those cases
	 * status records the reason, except on cancel, which leaves LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (loader != null) {
			try {
				// now is taken before loading, so age compares the stored timestamp with the time
				// this request started.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// leave playlist == null
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					final long age = now - loader.timestamp;
					// With maxAge 86400000 and a timestamp 90000000 ms before now, age exceeds
					// maxAge and the result is STALE; a timestamp in the future gives a negative
					// age, also STALE; maxAge 0 skips both tests.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException x) {
				// Caught before IOException because FileNotFoundException is a subclass, so a
				// missing file reports NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException x) {
				x.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Wraps the playlist in a new loader and writes it; a null playlist, a missing filename or an
	 * IOException all end in a single ERROR_SAVING broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean wasSaved = false;
		if (null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// Reached only when save returns without throwing, so SAVED and the broadcast
					// mean the write completed.
					setStatus(PlaylistStatus.SAVED);
					wasSaved = true;
					final Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev665279.app975260.Radio257916.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
					broadcasts.sendBroadcast(broadcast);
				} catch (IOException x) {
					x.printStackTrace();
				}
			}
		}
		if (!wasSaved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Carries the current status name so receivers can tell which step failed; the filename and id
	 * extras are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev665279.app975260.Radio257916.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) {
			broadcast.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistId) {
			broadcast.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcasts.sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcasts = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running load is marked cancelled unless the status is SAVING, so a save in progress is
		// left alone; a running or pending expander is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isLoading() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (null != intent) {
			// This runs on the main thread before the intent is queued, so a cancel reaches a
			// request already in onHandleIntent; the cancel intent itself later arrives there and
			// does nothing.
			if ("com.mivorio.dev665279.app975260.Radio257916.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf(); // don't wait for onHandleIntent()
			}
		}
		// The superclass queues every intent, including the cancel, for the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences pref = wrapper
				.getSharedPreferences(
						"com.mivorio.dev665279.app975260.Radio257916.PlaylistManager",
						MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains("STATUS")) {
				final String statusName = pref.getString(
						"STATUS",
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static void setLastPlaylist(final Playlist playlist) {
		lastPlaylist = playlist;
	}

	static boolean isExpanding(final ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * commit writes synchronously, so the stored status is current before the worker continues or
	 * sends any broadcast that follows.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences pref = getSharedPreferences(
				"com.mivorio.dev665279.app975260.Radio257916.PlaylistManager", MODE_PRIVATE);
		if (pref != null) {
			final SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Matches the start of the action and broadcast names, not the extra keys.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev665279.app975260.Radio257916.PlaylistManager.";
	}
}
