/*
 * Loads a saved playlist from a file, builds an expanded copy of the current playlist from
 * string-array resources, and saves a playlist to a file, one intent at a time on the
 * IntentService worker thread. Each step records a PlaylistStatus in a field and in
 * SharedPreferences, so other components can query it through the static getStatus helpers.
 * Results go out as local broadcasts carrying the filename, playlist id or status name. Expanding
 * and saving act on the static currentPlaylist, so a load or setCurrentPlaylist must come first.
 * ACTION_CANCEL is handled on the main thread in onStartCommand, where it flags the loader and
 * expander that the worker is using.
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

public class Radio257895_PlaylistManager extends IntentService {
	// Preference file for saving status
	private static final String PREF_FILE =
			"com.mivorio.dev665279.app975260.Radio257895.PlaylistManager";
	/**
	 * Shared by the broadcast and service action names; getActionPrefix exposes it to other
	 * classes.
	 */
	private static final String PREFIX =
			"com.mivorio.dev665279.app975260.Radio257895.PlaylistManager.";

	// Keys for preferences
	private static final String PREF_KEY_STATUS = "STATUS";

	// Default age in millis above which a saved playlist is considered stale (24 hours)
	private static final long DEFAULT_MAX_AGE_MILLISEC = 1000L * 60L * 60L * 24L;

	// Broadcast actions
	private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
	public static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String ERROR = BROADCAST_PREFIX + "ERROR";

	// Actions for the intent service to perform
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	// To cancel current operation
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	// Reference to the current playlist
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark these objects
	 * cancelled while onHandleIntent uses them on the worker thread; playlistLoader is reused by
	 * both loading and saving.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Only ever set to true, never cleared, so it holds for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the last status; broadcasts read their STATUS extra from here, while
	 * setStatus also persists it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio257895_PlaylistManager() {
		super("Radio257895_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Make it clear loading or expanding has stopped
		if (status != PlaylistStatus.SAVING) {
			// Cancel loading only if not saving
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Cancel is handled here rather than in onHandleIntent, because queued intents run one
			// after another and a queued cancel would only arrive after the work it should stop.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				// Stop loading
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// Stop expanding
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}

		// The cancel intent is still passed on and queued, but onHandleIntent matches no branch
		// for it and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
					"com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME");
				// A missing extra means a 24-hour limit; createLoadIntent passes 0, which turns
				// the age check off in loadPlaylist.
				final long maxAgeMillisec = intent.getLongExtra(
					"com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS",
					DEFAULT_MAX_AGE_MILLISEC);
				// Do nothing if no filename is provided
				if (filename != null && !"".equals(filename)) {
					// loadPlaylist leaves the status at FRESH, STALE, NOT_FOUND or ERROR_LOADING,
					// or at LOADING if the loader was cancelled.
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
					// Any of three signals discards the result: the cancel flag, a cancelled
					// loader, or a cancelled expander.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) &&
							(playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							// AudioService is told first; currentPlaylist is replaced and the
							// broadcast is sent afterwards.
							AudioService.onPlaylistLoaded(playlist);
							if (playlist != null) {
								// Broadcast the loaded playlist
								Intent completedIntent = new Intent();
								completedIntent.setAction(PLAYLIST_LOADED);
								completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								completedIntent.putExtra(
									"com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",
									filename);
								completedIntent.putExtra(
									"com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
								broadcastManager.sendBroadcast(completedIntent);
							}
						} else {
							// The playlist object was not loaded
							Intent completedIntent = new Intent();
							// The STATUS extra tells receivers why nothing was loaded, for example
							// STALE for an old file or NOT_FOUND for a missing one.
							completedIntent.setAction(PLAYLIST_NOT_LOADED);
							completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							completedIntent.putExtra(
								"com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS",
								status.name());
							completedIntent.putExtra(
								"com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",
								filename);
							broadcastManager.sendBroadcast(completedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A null or empty filename; with null the FILENAME extra is left out of the
					// error broadcast.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				//We care about the current playlist only
				setStatus(PlaylistStatus.EXPANDING);
				// These defaults are what the error broadcasts carry when no playlist is
				// available.
				String filename = null;
				String playlistId = null;
				boolean saveAfterExpanding = false;
				Playlist playlist = null;
				// A local copy, so a concurrent setCurrentPlaylist call doesn't change which
				// playlist is expanded.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					playlistId = oldPlaylist.id;
					// Get the expanded playlist and save it if requested
					int audioFileResId = intent.getIntExtra(
						"com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID", 0);
					int titleResId = intent.getIntExtra(
						"com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descripResId = intent.getIntExtra(
						"com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackResId = intent.getIntExtra(
						"com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra(
						"com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME");
					// True only if the extra asks for it and the filename isn't empty; a missing
					// (null) filename still passes here and savePlaylist then reports
					// ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
						"com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						false);
					// A cancel that arrived before building reports CANCELLED_EXPANDING with the
					// old playlist's id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else {
						if (oldPlaylist != null) {
							// Build the expanded playlist from the resource arrays
							final Resources res = this.getResources();
							if (res != null) {
								// Stored in the field so that onStartCommand or onDestroy can
								// cancel it while addTracks and build run.
								playlistExpander =
										new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
								if (playlistExpander != null) {
									// Each of the four arrays is read from the resource id given
									// in its extra, and the four go to addTracks together.
									String[] files = res.getStringArray(audioFileResId);
									String[] titles = res.getStringArray(titleResId);
									String[] descriptions = res.getStringArray(descripResId);
									String[] trackTypes = res.getStringArray(trackResId);
									playlistExpander.author = oldPlaylist.author;
									playlistExpander.description = oldPlaylist.description;
									playlistExpander.imageUrl = oldPlaylist.imageUrl;
									playlistExpander.link = oldPlaylist.link;
									playlist = playlistExpander
											.addTracks(files, titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}

					// Was the operation cancelled?
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// Checked after build, so a playlist built after a cancel is discarded
						// rather than published.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist. currentPlaylist is replaced only after
						// this call.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							// Broadcast the expanded playlist
							Intent completedIntent = new Intent();
							completedIntent.setAction(PLAYLIST_EXPANDED);
							completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							completedIntent.putExtra(
								"com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
							broadcastManager.sendBroadcast(completedIntent);
						}
						// savePlaylist moves the status on from EXPANDED to SAVING and then SAVED
						// or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						// The playlist object was not expanded
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No current playlist to expand, so the error broadcast carries neither
					// filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				//We care about the current playlist only
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(
					"com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME");
				// A null currentPlaylist or an empty filename makes savePlaylist report
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	/**
	 * Builds an explicit load intent for this service; the 0 max age makes any saved file
	 * acceptable, whatever its age.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio257895_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
		// No max-age constraint
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/*
	 * Load a saved playlist if it's new enough, and return it
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisec) {
		Playlist playlist;
		// Replaces any earlier loader in the field so that a cancel reaches this one.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return null;
		}
		try {
			// Taken before reading, so the time spent reading doesn't count toward the file's age.
			long now = System.currentTimeMillis();
			// Read the saved file
			playlistLoader.load(this, filename);
			// Was the operation cancelled? (or another error)
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				// A cancelled load keeps the status at LOADING; onHandleIntent then sets
				// CANCELLED_LOADING.
				if (!playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			//now check the time
			long age = now - playlistLoader.timestamp;
			// A max age of 0 or less skips the check. With 86,400,000 ms and a timestamp 25 hours
			// old, age is 90,000,000 and the file is STALE; a timestamp in the future gives a
			// negative age and is stale too.
			if (maxAgeMillisec > 0 && (age < 0 || age > maxAgeMillisec)) {
				//the file is not new enough
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			playlist = playlistLoader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			return playlist;
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// report NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	/*
	 * Gets the status of loading or expanding a playlist
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		// Reads the persisted value, so it reflects the last status written by any instance; it is
		// UNKNOWN if none was ever written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings =
				contextWrapper.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_KEY_STATUS)) {
			status =
					PlaylistStatus.valueOf(settings.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/*
	 * Sets the status of loading or expanding a playlist
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		// The field is set first so the broadcasts that follow report the new status; commit()
		// writes synchronously, so getStatus sees the value before any broadcast goes out.
		status = newStatus;

		SharedPreferences settings =
				this.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The filename and playlist id are added only when non-null; the status always comes from the
	 * current field.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static public String getActionPrefix() {
		return PREFIX;
	}

	// Set the current playlist, in case it was expanded elsewhere
	static void setCurrentPlaylist(final Playlist playlist) {
		// Lets a later ACTION_EXPAND or ACTION_SAVE work on a playlist that was loaded or built
		// outside this service.
		currentPlaylist = playlist;
	}

	/*
	 * Save the current playlist to the specified filename
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// cancelled doesn't apply
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Set here as well as in onHandleIntent because the expand path calls this method
			// directly; it also makes onDestroy leave the loader running.
			setStatus(PlaylistStatus.SAVING);
			// The loader wraps the playlist being saved and replaces the loader from any earlier
			// load in the field.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
				// Returning here keeps a successful save out of the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException while saving.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, so they can be called from outside the service
	 * without a reference to it.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
}
