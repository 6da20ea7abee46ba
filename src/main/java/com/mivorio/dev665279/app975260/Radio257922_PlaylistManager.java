/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each outcome through local broadcasts and a status string kept in private shared
 * preferences. A load reads a stored playlist through a PlaylistLoader, checks its age, and on
 * success hands it to AudioService and publishes it as the static current playlist. An expand
 * builds a new playlist from four string-array resources plus the current playlist's metadata, and
 * can save the result straight away. A cancel request arrives through onStartCommand on the main
 * thread and flags the live loader and builder so the worker stops early. Other components poll
 * progress through the static status helpers and read the result through getCurrentPlaylist.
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

// Background service that loads, expands and saves the playlist and keeps
// its current status in shared preferences.
public class Radio257922_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives service instances and is shared with callers of getCurrentPlaylist;
	 * it is set just before the loaded or expanded broadcast goes out.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read from onDestroy and onStartCommand on the main thread,
	 * which is why this and the next three fields are volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;

	// Creates an intent that loads the given playlist file whatever its age.
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context, Radio257922_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		// A maximum age of 0 turns the expiry check in loadPlaylist off, so a file of any age is
		// accepted.
		intent.putExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// Status will be UNKNOWN if no status has been stored yet.
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = cw.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				// valueOf throws IllegalArgumentException for a string that names no constant;
				// setStatus only stores name() values, so its own writes read back cleanly.
				status = PlaylistStatus.valueOf(
						settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// The playlist that was last loaded or expanded.
	static Playlist getCurrentPlaylist() {
		return Radio257922_PlaylistManager.currentPlaylist;
	}

	// Replaces the current playlist.
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio257922_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	// Prefix of this manager's actions and broadcasts: the shared preferences name followed by a
	// dot
	public static String getActionPrefix() {
		return MY_PREFS_NAME + ".";
	}

	public Radio257922_PlaylistManager() {
		super("Radio257922_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the store is left alone, so a save in progress is not marked cancelled
		// when the service is torn down.
		if (this.status != PlaylistStatus.SAVING && this.store != null &&
				(this.store.isPending() || this.store.isRunning())) {
			this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // Abort disk or network activity
		}
		if (this.expander != null &&
				(this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel(); // Abort the expansion
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because onStartCommand runs on the main thread at once, while
		// onHandleIntent would only see a queued cancel intent after the current job had finished.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_PLAYLIST_CANCEL.equals(action)) {
				// This flag is never reset, so within this service instance every later load or
				// expand also reports itself cancelled.
				this.cancelled = true;
				if (this.store != null) {
					this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // Abort disk or network activity
				}
				if (this.expander != null) {
					this.expander.cancel(); // Abort the expansion
				}
				stopSelf();
			}
		}
		// The super call still queues the intent, so a cancel also reaches onHandleIntent, where
		// it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_PLAYLIST_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// One day is 24*60*60*1000 = 86,400,000 ms; createLoadIntent passes 0 explicitly,
				// which overrides this default.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 
						24*60*60*1000); // Default maximum age: one day
				// A null or empty filename skips the loader entirely and ends in ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result so that a playlist read before the
					// cancel arrived is discarded.
					if (this.cancelled || (this.store != null && this.store.isCancelled()) || 
							(this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null && loadedPlaylist != null) {	
						// Update the playlist in the audio service
						AudioService.onPlaylistLoaded(loadedPlaylist);
						broadcastLoaded(filename, loadedPlaylist);
					} else {
						// Reached for a stale, missing or unreadable file; the broadcast carries
						// the status loadPlaylist set, such as STALE or NOT_FOUND.
						broadcastNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so a concurrent setCurrentPlaylist cannot change which
				// playlist is expanded halfway through.
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				Playlist builtPlaylist = null;
				if (playlist != null) {
					playlistId = playlist.id;
					boolean saveAfterExpanding = false;
					String filename = null;
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (this.expander != null) {
								// Each resource-id extra must name a string-array resource; a
								// missing extra reads as 0, and getStringArray throws
								// Resources.NotFoundException for an id that does not exist.
								int filesResId = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RES_ID, 0);
								String[] files = res.getStringArray(filesResId);
								int titlesResId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RES_ID, 0);
								String[] titles = res.getStringArray(titlesResId);
								int descResId = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
								String[] descriptions = res.getStringArray(descResId);
								int typesResId = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);
								String[] types = res.getStringArray(typesResId);
								filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
								// A missing filename is null, not "", so this test passes;
								// savePlaylist then rejects the null name and reports
								// ERROR_SAVING.
								saveAfterExpanding = !"".equals(filename) &&
										intent.getBooleanExtra(EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING, false);
								this.expander.title = playlist.title;
								this.expander.author = playlist.author;
								this.expander.description = playlist.description;
								this.expander.imageUrl = playlist.imageUrl;
								// The builder's metadata is copied from the source playlist before
								// the tracks are added, so the built playlist keeps the original
								// title, author, description and image.
								builtPlaylist = this.expander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (builtPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Update the playlist in the audio service
						AudioService.onPlaylistExpanded(builtPlaylist);
						if (builtPlaylist != null) {
							broadcastExpanded(builtPlaylist.id, builtPlaylist);
						}
						if (saveAfterExpanding) {
							// Saving after the expanded broadcast means listeners first see
							// EXPANDED, then SAVING and SAVED or ERROR_SAVING, as separate status
							// changes.
							savePlaylist(builtPlaylist, filename);
						}	
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_PLAYLIST_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// Saves whatever playlist is current at the moment the intent is handled, which
				// may be null if nothing has been loaded or expanded yet.
				savePlaylist(currentPlaylist, fileName);	
			} else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	private void broadcastExpanded(String newPlaylistId, Playlist newPlaylist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The intent carries only the id, so currentPlaylist is set before sending; receivers
		// fetch the playlist itself through getCurrentPlaylist.
		currentPlaylist = newPlaylist;
		intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylistId);
		this.broadcaster.sendBroadcast(intent);
	}

	private void broadcastLoaded(String filename, Playlist loadedPlaylist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = loadedPlaylist;
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
		this.broadcaster.sendBroadcast(intent);
	}

	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver learns why the load produced nothing from this status name.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		this.broadcaster.sendBroadcast(intent);

	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Filename and playlist id are added only when known: load errors carry the filename,
		// expand errors carry the playlist id.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(intent);
	}

	// Intent extras
	private static final String EXTRA_STATUS = 
			"com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS";

	private static final String MY_PREFS_NAME = 
			"com.mivorio.dev665279.app975260.Radio257922.PlaylistManager";

	private static final String MY_PACKAGE_NAME = 
			"com.mivorio.dev665279.app975260.Radio257922";

	// Outgoing broadcasts

	public static final String BROADCAST_PLAYLIST_LOADED = MY_PACKAGE_NAME
			+ ".PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = MY_PACKAGE_NAME
			+ ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = MY_PACKAGE_NAME
			+ ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED = MY_PACKAGE_NAME
			+ ".PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_PLAYLIST_ERROR = MY_PACKAGE_NAME
			+ ".PlaylistManager.broadcast.ERROR";

	// Incoming actions
	public static final String ACTION_PLAYLIST_LOAD = MY_PACKAGE_NAME
			+ ".PlaylistManager.action.LOAD";

	public static final String ACTION_PLAYLIST_EXPAND = MY_PACKAGE_NAME
			+ ".PlaylistManager.action.EXPAND";

	public static final String ACTION_PLAYLIST_SAVE = MY_PACKAGE_NAME
			+ ".PlaylistManager.action.SAVE";

	public static final String ACTION_PLAYLIST_CANCEL = MY_PACKAGE_NAME
			+ ".PlaylistManager.action.CANCEL";

	public static final String EXTRA_PLAYLIST_FILENAME =
			"com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS =
			"com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_PLAYLIST_FILES_RES_ID =
			"com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_PLAYLIST_TITLES_RES_ID =
			"com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID =
			"com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	// @param filename Path of the playlist file
	// @param maxAgeMillis Maximum age of the stored playlist in milliseconds; 0 or less means any age
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		PlaylistStatus status;
		this.store = new Playlist.PlaylistLoader();
		if (this.store != null) {
			try {
				// Taken before load so that load time counts toward the age. For example, with the
				// one-day default and a file stamped two days earlier, elapsedTime is 172,800,000
				// ms, larger than 86,400,000, so the playlist is STALE and null is returned.
				long now = System.currentTimeMillis();
				this.store.load(this, filename);
				if (!this.store.isCancelled() && !this.store.hasFailed()) {
					long fileTime = this.store.timestamp;
					long elapsedTime = now - fileTime;
					// A timestamp later than now gives a negative elapsed time and also counts as
					// expired when an age limit is set.
					boolean expired = maxAgeMillis > 0 && (elapsedTime < 0 || 
							elapsedTime > maxAgeMillis);
					if (!expired) {
						loadedPlaylist = this.store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}	
				} else if (this.store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// Cancelled, so just quit and leave the status as it is
				}
				// Returning here skips the setStatus after the catch blocks, which only runs when
				// an exception left status assigned.
				return loadedPlaylist;
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(status);
		}
		return loadedPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing store with a saving loader makes onDestroy and cancel act on this save
			// rather than an earlier load; onDestroy still leaves it running because status is
			// SAVING.
			this.store = new Playlist.PlaylistLoader(playlist);
			if (this.store == null) {
				return;
			}
			try {
				this.store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
				// Sent only after save returns without an IOException; any other exception
				// propagates without a status change.
				this.broadcaster.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

}
