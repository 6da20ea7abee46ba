/*
 * Runs playlist loading, expansion and saving on a background worker, one queued intent at a time,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus in a
 * volatile field and in private shared preferences, so other components can poll progress through
 * readStatus and the is… helpers. A loaded or expanded playlist becomes the static current
 * playlist and is passed to AudioService; expand and save act on that current playlist, so a load
 * normally comes first. Cancel intents are handled in onStartCommand on the main thread, which
 * sets flags and cancels the loader and builder while the worker is busy.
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

public class Radio257933_PlaylistManager extends IntentService {
	
	
	/**
	 * Receivers can match this prefix against incoming broadcast actions, because the action
	 * constants themselves are private.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	private static final String ACTION_PREFIX = "com.mivorio.dev665279.app975260.Radio257933.PlaylistManager.";
	/**
	 * Name of the shared-preferences file that holds the persisted status under PREF_STATUS.
	 */
	private static final String PREF_NAME = "com.mivorio.dev665279.app975260.Radio257933.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.mivorio.dev665279.app975260.PlaylistManager.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Mirrors the last value written by setStatus; volatile because onDestroy reads it on the main
	 * thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status;

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static, so the playlist outlives this service instance and stays readable through
	 * getCurrentPlaylist after the service stops.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Held in fields so onStartCommand and onDestroy, on the main thread, can cancel whatever the
	 * worker is currently running.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * Only ever set to true in this class, so once a cancel arrives it applies to every later
	 * intent handled by this instance.
	 */
	private volatile boolean cancelRequested;

	/**
	 * A max age of 0 disables the staleness check in loadPlaylist, unlike the one-day default used
	 * when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent loaderIntent = new Intent(ACTION_LOAD,
				null, context, Radio257933_PlaylistManager.class); 
			loaderIntent.putExtra(Radio257933_PlaylistManager.EXTRA_FILENAME, filename);
			loaderIntent.putExtra(Radio257933_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
			return loaderIntent;
	}

	/**
	 * The name labels the IntentService worker thread; the initial UNKNOWN is held in memory only
	 * and is not written to preferences.
	 */
	public Radio257933_PlaylistManager() {
		super("Radio257933_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Returns null on cancel, failure, stale data, a missing file or an I/O error. Each case
	 * except cancel also sets a matching status; a cancel leaves the status at LOADING for the
	 * caller to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;

		// Stored before loading starts so a cancel arriving mid-load can mark this loader
		// CANCELLED.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return p;
		}

		try {
			// Captured before the load, so the time spent loading does not count toward the
			// playlist's age.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);

			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return p;
			}

			long age = now - playlistLoader.timestamp;
			// Example: maxAgeMillis 86400000 and a timestamp two days old give an age of
			// 172800000, which is STALE. A timestamp in the future makes the age negative and is
			// also STALE. A max age of 0 or less accepts any age.
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return p;
			}

			p = playlistLoader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return p;
	}

	/**
	 * Reads the persisted value, so it reflects the worker's progress from any component. A
	 * missing key yields UNKNOWN; valueOf throws IllegalArgumentException if the stored string is
	 * not an enum name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
		
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before onHandleIntent runs, since every result and error is sent through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left running so the file write is not cut off; the expander
		// is cancelled in every status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isRunning() || playlistLoader.isPending()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Persisted first, so isLoadingOrExpanding reports true for the whole load.
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				
				// Any cancellation takes priority over a loaded result, including an expander
				// cancelled during an earlier expand.
				if (cancelRequested || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						AudioService.onPlaylistLoaded(loadedPlaylist);
						Intent activityIntent = new Intent();
						activityIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						activityIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Set before broadcasting, so receivers that call getCurrentPlaylist see
						// the new playlist.
						setCurrentPlaylist(loadedPlaylist);
						activityIntent.putExtra(EXTRA_FILENAME, filename);
						activityIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						localBroadcastManager.sendBroadcast(activityIntent);
					}

				} else {
					Intent activityIntent = new Intent();
					activityIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					activityIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// The status explains the miss: STALE, NOT_FOUND or ERROR_LOADING.
					activityIntent.putExtra(EXTRA_STATUS, status.name());
					activityIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(activityIntent);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// Snapshot of the static field, so the expansion works on one playlist even if the
			// field is replaced meanwhile.
			Playlist prevPlaylist = currentPlaylist;
			if (prevPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist expandedPlaylist = null;
			String prevId = prevPlaylist.id;
			
			// Each id must name a string-array resource, because all four are passed to
			// getStringArray below.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Example: a filename of "" disables saving. A null filename passes this test, but
			// savePlaylist then rejects it with ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// A cancel that arrives before any work is done reports the previous playlist id and
			// stops without building anything.
			if (cancelRequested) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, prevPlaylist.id);
				return;
			} else {
				Resources resources = this.getResources();

				if (resources != null) {
					// The builder reuses the previous id and title, and the lines below copy its
					// metadata, so the expanded playlist replaces it under the same id.
					playlistExpander = new Playlist.PlaylistBuilder(prevPlaylist.id, prevPlaylist.title);

					if (playlistExpander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						playlistExpander.createdDate = prevPlaylist.createdDate;
						playlistExpander.episode = prevPlaylist.episode;
						playlistExpander.encoder = prevPlaylist.encoder;
						expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Checked after the build, so a cancel during addTracks or build discards the result.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, prevId);
			} else if (expandedPlaylist != null) {
				// When saving follows, savePlaylist overwrites EXPANDED with SAVING and then SAVED
				// or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				
				if (expandedPlaylist != null) {
					Intent activityIntent = new Intent();
					activityIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					activityIntent.addCategory(Intent.CATEGORY_DEFAULT);

					setCurrentPlaylist(expandedPlaylist);
					activityIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					localBroadcastManager.sendBroadcast(activityIntent);
					
				}
				
				// The expanded playlist is broadcast before it is saved, so receivers get it even
				// if the save fails.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, prevId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever the current playlist is at this moment; a null playlist ends in
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			/*
			 * Ignored here; handled in onStartCommand
			 */
		} 
	}

	/**
	 * Wraps the playlist in a loader to write it. Success sets SAVED and broadcasts the filename;
	 * an IOException sets ERROR_SAVING and broadcasts an error.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		
		// Replaces any earlier loader in the field, so a cancel now targets this save.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}

		try {
			playlistLoader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);
			Intent activityIntent = new Intent();
			activityIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			activityIntent.addCategory(Intent.CATEGORY_DEFAULT);
			activityIntent.putExtra(EXTRA_FILENAME, filename);
			
			localBroadcastManager.sendBroadcast(activityIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field read by the broadcasts and the persisted copy read by readStatus. commit
	 * writes synchronously, so the stored value is current before the next step begins.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREF_STATUS, status.name());
				edit.commit();
			}
		}
	}


	/**
	 * Sends whatever status was last set, so callers set the failing status before calling this.
	 */
	private void broadcastError(String filename, String id) {
		Intent activityIntent = new Intent();
		activityIntent.setAction(BROADCAST_ERROR);
		activityIntent.addCategory(Intent.CATEGORY_DEFAULT);
		activityIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			activityIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (id != null) {
			activityIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}

		localBroadcastManager.sendBroadcast(activityIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				cancelRequested = true;

				// Cancel the current task
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service triggers onDestroy, which cancels any loader or expander
				// still pending.
				stopSelf();
			}
		}
		// The cancel intent is still queued, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
