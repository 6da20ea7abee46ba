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

/**
 * Asynchronous loading, expanding and saving of Playlists, reporting
 * results through local broadcasts.
 */
public class Radio257898_PlaylistManager extends IntentService {
	private static final String PACKAGE_PREFIX = "com.mivorio.dev665279.app975260.";
	private static final String PRODUCT_PREFIX = "Radio257898.";
	private static final String SERVICE_PREFIX = "PlaylistManager.";

	private static final String INTENT_ACTION_PREFIX = PACKAGE_PREFIX + PRODUCT_PREFIX +
			SERVICE_PREFIX + "action.";

	/** Action constant for a message loading a playlist and the audio items 
	 * it references from a local file.
	 */
	public static final String ACTION_LOAD = INTENT_ACTION_PREFIX + "LOAD";

	/** Action constant for a message expanding a playlist -- a 
	 * PlaylistBuilder rebuilds the audio items of the playlist 
	 * from the specified resource arrays.
	 */
	public static final String ACTION_EXPAND = INTENT_ACTION_PREFIX + "EXPAND";

	/** Action constant for a message saving a playlist to a local file */
	public static final String ACTION_SAVE = INTENT_ACTION_PREFIX + "SAVE";

	/** Action constant for a message cancelling work on a playlist */
	public static final String ACTION_CANCEL = INTENT_ACTION_PREFIX + "CANCEL";

	/**
	 * Unlike the action and broadcast prefixes, extras omit PRODUCT_PREFIX. Senders must use these
	 * constants rather than build the names themselves.
	 */
	private static final String INTENT_EXTRA_PREFIX = PACKAGE_PREFIX + SERVICE_PREFIX +
			"extra.";

	/** Extras constant identifying the file of a playlist. */
	public static final String EXTRA_FILENAME = INTENT_EXTRA_PREFIX + "FILENAME";
	/** Extras constant for the ID of a playlist notified by an 
	 * {@link Radio257898_PlaylistManager}.
	 */
	public static final String EXTRA_PLAYLIST_ID = INTENT_EXTRA_PREFIX +
			"PLAYLIST_ID";

	public static final String EXTRA_MAX_AGE_MILLISECS = INTENT_EXTRA_PREFIX +
			"MAX_AGE_MILLISECS";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = INTENT_EXTRA_PREFIX +
			"SAVE_AFTER_EXPANDING";

	static public final String EXTRA_FILES_RES_ID = INTENT_EXTRA_PREFIX +
			"FILES_RES_ID";
	static public final String EXTRA_TITLES_RES_ID = INTENT_EXTRA_PREFIX +
			"TITLES_RES_ID";
	static public final String EXTRA_DESCRIPTIONS_RES_ID = INTENT_EXTRA_PREFIX +
			"DESCRIPTIONS_RES_ID";

	static public final String EXTRA_TRACK_TYPES_RES_ID = INTENT_EXTRA_PREFIX +
			"TRACK_TYPES_RES_ID";

	private static final String BROADCAST_PREFIX = PACKAGE_PREFIX + PRODUCT_PREFIX +
			SERVICE_PREFIX + "broadcast.";

	/** IntentFilter action constant for the result of loading a playlist */
	public static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

	/** IntentFilter action constant for a playlist that could not be loaded */
	public static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	/** IntentFilter action constant for the result of expanding a playlist */
	public static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	/** IntentFilter action constant for the result of saving a playlist */
	public static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	/** IntentFilter action constant for the result of a playlist error */
	public static final String ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Gives "com.mivorio.dev665279.app975260.Radio257898.PlaylistManager", which is SERVICE_PREFIX
	 * without its trailing dot.
	 */
	private static final String PLAYLIST_MANAGER_PREFS_NAME = 
		PACKAGE_PREFIX + PRODUCT_PREFIX + SERVICE_PREFIX.substring(0, SERVICE_PREFIX.length() - 1);
	private static final String STATUS = "STATUS";

	/**
	 * The fields marked volatile are written on the main thread (onStartCommand, onDestroy) and
	 * read on the IntentService worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Only ever set to true, so once a CANCEL arrives every later LOAD or EXPAND handled by this
	 * service instance reports itself as cancelled.
	 */
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistLoader fileLoader;

	private volatile Playlist.PlaylistBuilder expander;

	private LocalBroadcastManager broadcastManager;

	public Radio257898_PlaylistManager() {
		super("Radio257898_PlaylistManager");
	}

	public static String getActionPrefix() {
		return PACKAGE_PREFIX + PRODUCT_PREFIX + SERVICE_PREFIX;
	}

	/**
	 * Creates an intent loading the given playlist file regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(INTENT_ACTION_PREFIX + "LOAD",
				null, context, Radio257898_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(Radio257898_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
				0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistManagerPrefs = context.getSharedPreferences(
				PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if ((playlistManagerPrefs != null) &&
				playlistManagerPrefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(
					playlistManagerPrefs.getString(STATUS,
							PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	/**
	 * EXPANDING counts as loading here and as saving in isSavingOrExpanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || 
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || 
				(status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	private static Playlist currentPlaylist;
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancel is handled here, not in onHandleIntent, because IntentService queues intents and runs
	 * them one at a time on a worker thread. A CANCEL would otherwise wait until the running LOAD
	 * or EXPAND finished. It is still passed to super, so it is queued and reaches onHandleIntent
	 * as a no-op.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && 
				ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (fileLoader != null) {
				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
    	if (expander != null) {
    		expander.cancel();
    	}
    	stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}


/**
 * A save that is in progress is left to finish so the file is written completely. Loading and
 * expanding are cancelled.
 */
@Override
public void onDestroy() {
	// If actively saving, keep going
	if (status != PlaylistStatus.SAVING) {
		if ((fileLoader != null) &&
				(fileLoader.isLoading() || fileLoader.isRunning())) {
			fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
	}

	if ((expander != null) &&
			(expander.isPending() || expander.isRunning())) {
		expander.cancel();
	}
	super.onDestroy();
}

	/**
	 * Serially handle Intents describing what playlist to prepare or save.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// Load the specified file
				final String filename = 
						intent.getStringExtra(EXTRA_FILENAME);

				// When the extra is absent, a file up to one day old is accepted.
				final long maxAgeMillis = 
						intent.getLongExtra(
								EXTRA_MAX_AGE_MILLISECS,
								DateUtils.DAY_IN_MILLIS);

				Playlist playlist = null;
				// A null or empty filename fails at once with ERROR_LOADING and never reaches the
				// loader.
				if ((filename != null) && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// If cancelled, or cancel called while loading, do not 
				// update singleton or start audio service.
				if (cancelled || 
						((fileLoader != null) && fileLoader.isCancelled()) || 
						((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					// broadcast loading cancelled
					broadcastError(filename, null);
					return;
				} else if (playlist != null) {
					AudioService.onPlaylistLoaded(playlist);

					// Broadcast via local broadcast manager results of
					// load.
					final Intent loadedIntent = new Intent();
					if (playlist != null) {
						loadedIntent.setAction(PLAYLIST_LOADED);

						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);

						loadedIntent.putExtra(
								EXTRA_FILENAME,
								filename);
						loadedIntent.putExtra(
								Radio257898_PlaylistManager.EXTRA_PLAYLIST_ID, 
								playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					// Inform of failure
					final Intent loadedIntent = new Intent();
					loadedIntent.setAction(PLAYLIST_NOT_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status set by loadPlaylist, for example NOT_FOUND, STALE or
					// ERROR_LOADING, so receivers can tell why the load failed.
					loadedIntent.putExtra(EXTRA_STATUS, 
							status.name());
					loadedIntent.putExtra(
							EXTRA_FILENAME,
							filename);

					broadcastManager.sendBroadcast(loadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expand the specified 
				// full audio items in the singleton playlist
				Playlist playlistBase = Radio257898_PlaylistManager.getCurrentPlaylist();

				Playlist expandedPlaylist = null;
				String filename = null;
				String playlistId = null;
				boolean saveAfterExpanding = false;
				// Expanding needs a playlist loaded earlier. Without one, ERROR_EXPANDING is
				// broadcast with no id.
				if (playlistBase != null) {
					playlistId = playlistBase.id;
					// get the specified resources
					final int filesResId = 
							intent.getIntExtra(
									EXTRA_FILES_RES_ID, 0);
					final int titlesResId = 
							intent.getIntExtra(
									EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = 
							intent.getIntExtra(
									EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = 
							intent.getIntExtra(
									EXTRA_TRACK_TYPES_RES_ID, 0);

					filename = 
							intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename keeps the flag, and
					// savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = "".equals(filename) ?
							false :
							intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistBase.id);
						expandedPlaylist = null;
						return;
					} else if (playlistBase != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(
									playlistBase.id,
									playlistBase.title);

							if (expander != null) {
								final String[] files = 
										resources.getStringArray(
												filesResId);
								final String[] titles = 
										resources.getStringArray(
												titlesResId);
								final String[] descriptions = 
										resources.
										getStringArray(
												descriptionsResId);
								
								final String[] trackTypes = 
										resources.
										getStringArray(
												trackTypesResId);

								// The builder is seeded only with the id and title, so the
								// remaining metadata is copied over here.
								expander.description = playlistBase.description;
								expander.imageUrl = playlistBase.imageUrl;
								expander.author = playlistBase.author;
								expander.link = playlistBase.link;

								expandedPlaylist = expander.
										addTracks(files, 
										titles,
										descriptions, 
										trackTypes).build();
							}
						}

					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// If cancelled, or cancel called while expanding, do not 
				// update singleton or start audio service.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// broadcast expanding cancelled
					broadcastError(null, playlistId);
					return;
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService is notified with the expanded playlist before it replaces the
					// current playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					// Broadcast via local broadcast manager results of
					// expanding.
					Intent expandedIntent = new Intent();
					if (expandedPlaylist != null) {
						expandedIntent.setAction(PLAYLIST_EXPANDED);

						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);

						expandedIntent.putExtra(
								Radio257898_PlaylistManager.EXTRA_PLAYLIST_ID, 
								expandedPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}

					// Save the expanded playlist if required
					if (saveAfterExpanding) {
						// Saving runs after the EXPANDED broadcast, so the status then moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// broadcast expanding error
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Save the specified 
				// full audio items in the singleton playlist
				Playlist playlistToSave =
						Radio257898_PlaylistManager.getCurrentPlaylist();
				final String filename = 
						intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		// SharedPreferences to hold PlaylistManager status
		status = newStatus;
		SharedPreferences playlistManagerPrefs = this.getSharedPreferences(
				PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if (playlistManagerPrefs != null) {
			SharedPreferences.Editor editor = playlistManagerPrefs.edit();
			if (editor != null) {
				editor.putString(STATUS, newStatus.name());
				// commit writes synchronously, so readStatus called from other components sees the
				// new status at once.
				editor.commit();
			}
		}
	}

	private static final String EXTRA_STATUS = INTENT_EXTRA_PREFIX + "STATUS";

	private void broadcastError(String filename, String playlistId) {
		// broadcast error
		final Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR);

		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Reads the current status field, so callers must call setStatus before broadcasting an
		// error.
		errorIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, 
					filename);
		}

		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, 
					playlistId);
		}

		broadcastManager.sendBroadcast(errorIntent);
	}

	private void savePlaylist(Playlist playlistToSave, String filename) {
		if ((playlistToSave != null) && 
				(filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Allow loader to be cancelled during saving
			fileLoader = new Playlist.PlaylistLoader(playlistToSave);
			if (fileLoader != null) {
				try {
					fileLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Broadcast via local broadcast manager results of
					// save.
					final Intent savedIntent = new Intent();
					savedIntent.setAction(PLAYLIST_SAVED);

					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					savedIntent.putExtra(
							EXTRA_FILENAME,
							filename);

					broadcastManager.sendBroadcast(savedIntent);
					return;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Reached on a null playlist, an empty or null filename, or any IOException while writing.
		setStatus(PlaylistStatus.ERROR_SAVING);
		// broadcast saving error
		broadcastError(filename, null);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;

		// Allow loader to be cancelled during loading
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null) {
			try {
				// The time is taken before reading, so age is measured from the start of the load.
				long now = System.currentTimeMillis();

				fileLoader.load(this, filename);

				if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
					long age = now - fileLoader.timestamp;
					// A maxAgeMillis of zero or less accepts a file of any age, and
					// createLoadIntent relies on this. Otherwise the age must lie within
					// 0..maxAgeMillis. With the default of one day, a file written 25 hours ago is
					// STALE and gives null. A timestamp in the future makes age negative, so it is
					// also STALE.
					if ((maxAgeMillis <= 0) ||
							((age >= 0) && (age <= maxAgeMillis))) {
						result = fileLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (fileLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

}
