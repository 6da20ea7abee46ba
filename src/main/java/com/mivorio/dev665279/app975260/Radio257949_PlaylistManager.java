/*
 * Runs playlist work on a background queue: loading a saved playlist from a file, rebuilding the
 * current playlist from string-array resources, and saving it. Each step is recorded in a status
 * that lives both in a field and in shared preferences, so other components can query it through
 * the static helpers. Results reach listeners as local broadcasts. A loaded or expanded playlist
 * is also handed to AudioService and kept in a static field shared across the process. A cancel
 * request sets a flag and cancels the current loader and builder. Work queued after a cancel also
 * sees that flag.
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

public class Radio257949_PlaylistManager extends IntentService {
	
	private static final String APP_PREFIX = "com.mivorio.dev665279.app975260.";
	private static final String CLASS_NAME = "Radio257949.PlaylistManager";
	
	/**
	 * Action and broadcast names both begin with the string returned by getActionPrefix, so one
	 * prefix covers both.
	 */
	private static final String ACTION_PREFIX = APP_PREFIX + CLASS_NAME + ".action.";
	
	// Actions handled by this service
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD"; 
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND"; 
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	 
	// PlaylistManager broadcasts  
	private static final String BROADCAST_PREFIX = APP_PREFIX + CLASS_NAME + ".broadcast.";
	
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Unlike the action and broadcast prefixes, extra keys leave out the class name.
	 */
	private static final String EXTRA_PREFIX = APP_PREFIX + "PlaylistManager.extra.";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	

	/**
	 * Volatile because onHandleIntent writes these fields on the worker thread, while
	 * onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * the current playlist.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Once set, it stays true for the life of this service instance, so loads and expansions still
	 * queued after a cancel also end as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Radio257949_PlaylistManager() {
		super("Radio257949_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The fileLoader field also holds the saver during a save, so a save in progress is left
		// to finish rather than being marked cancelled.
		if (status != PlaylistStatus.SAVING &&
				fileLoader != null && 
				(fileLoader.isRunning() || fileLoader.isPending())) {
			fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null &&
				(expander.isRunning() || 
				 expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect at once instead of waiting behind the work it is meant to stop.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (fileLoader != null) {
				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();			
		}
		// The cancel intent is still queued here, and onHandleIntent ignores it when it arrives.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent baseIntent) {
		if (baseIntent != null) {
			final String action = baseIntent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = baseIntent.getStringExtra(EXTRA_FILENAME);
				// With no extra, a file older than one day counts as stale, while createLoadIntent
				// passes 0, which turns the age check off.
				long maxAgeInMillisecs = baseIntent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L); // 1 day
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(
							filename, 
							maxAgeInMillisecs);
					// A cancel may arrive during the load, so it is checked after loadPlaylist
					// returns and takes priority over any result.
					if (cancelled || 
							(fileLoader != null && fileLoader.isCancelled()) ||
							(expander != null && expander.isCancelled())
							) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							AudioService.onPlaylistLoaded(playlist);
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is set before the broadcast is sent, so
							// receivers calling getCurrentPlaylist see the new one.
							setCurrentPlaylist(playlist);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// This can be STALE, NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			} else
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion rebuilds the playlist held in the static field, so a load or an
				// earlier expansion must have set it.
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = currentPlaylist.id; 

					// Each id must name a string-array resource because getStringArray is called
					// on all four. The default of 0 names no resource.
					int filesResId = baseIntent.getIntExtra(
							EXTRA_PREFIX + "FILES_RES_ID",
							0);
					int titlesResId = baseIntent.getIntExtra(
							EXTRA_PREFIX + "TITLES_RES_ID",
							0);
					int descriptionsResId = baseIntent.getIntExtra(
							EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
							0);
					int trackTypesResId = baseIntent.getIntExtra(
							EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
							0);
					
					String filename = baseIntent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes the empty check, so with the flag set the save
					// goes ahead and savePlaylist reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) &&
							baseIntent.getBooleanExtra(
								EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
								false);
	
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						if (currentPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Shuffle and repeat are copied so the expanded playlist carries
								// on with the current modes.
								expander = new Playlist.PlaylistBuilder(
										currentPlaylist.id,
										currentPlaylist.title);
								if (expander != null) {
									expander.shuffleMode = currentPlaylist.shuffleMode;
									expander.repeatMode = currentPlaylist.repeatMode;
									// Files, titles, descriptions and track types come from four
									// parallel string arrays, and the builder combines them into
									// tracks.
									playlist = expander.addTracks(
											resources.getStringArray(filesResId),
											resources.getStringArray(titlesResId),
											resources.getStringArray(descriptionsResId),
											resources.getStringArray(trackTypesResId)
											).build();
								}
							}
						} 
					}
					// The builder can be cancelled from the main thread while addTracks or build
					// runs, and this check catches that case.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							// The save runs after the expanded broadcast, so listeners hear of
							// EXPANDED before SAVING and SAVED.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			} else
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// The playlist saved is whichever one the static field holds when this intent
				// reaches the front of the queue.
				savePlaylist(getCurrentPlaylist(), baseIntent.getStringExtra(EXTRA_FILENAME));
			} else
			if (ACTION_CANCEL.equals(action)) {
				// do nothing, see onStartCommand
			}
		}
	}

	/**
	 * @return the loaded Playlist, or null if the load failed or wasn't newer than maxAgeInMilliSecs
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist playlist = null;
		// The loader is stored in the field rather than a local, so onStartCommand and onDestroy
		// can cancel it.
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null) {
			try {
				long now = System.currentTimeMillis();
				fileLoader.load(this, filename);
				// If the loader was cancelled without failing, the status is left at LOADING and
				// the caller then sets CANCELLED_LOADING.
				if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
					// some sort of file load problem
					if (fileLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long lastModAge = now - fileLoader.timestamp;
					// For example, with a one-day limit of 86400000 and a file saved two days ago,
					// lastModAge is 172800000, so the result is STALE and null is returned. A
					// timestamp in the future gives a negative age and is also treated as stale.
					if (maxAgeInMillisecs > 0 && (lastModAge < 0 || lastModAge > maxAgeInMillisecs)) {
						// saved playlist is too old
						setStatus(PlaylistStatus.STALE);
					} else {
						// The playlist is built only once the file is known to be fresh enough, so
						// a stale file costs no parsing.
						playlist = fileLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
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
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Reusing the fileLoader field lets onStartCommand reach a running save, and it is why
			// onDestroy skips the loader while the status is SAVING.
			fileLoader = new Playlist.PlaylistLoader(playlist);
			if (fileLoader != null) {
				try {
					fileLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Remember the playlist status
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes synchronously, so readStatus called from another component right after
		// this sees the new value.
		SharedPreferences prefs = getSharedPreferences(APP_PREFIX + CLASS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status field is what gets reported, so callers must call setStatus before
		// broadcastError.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	public static String getActionPrefix() {
		// This string starts every action and broadcast name, so receivers can match the whole
		// family with it.
		return APP_PREFIX + CLASS_NAME + "."; 
	}
	
	/**
	 * Accessor for the current playlist.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	/**
	 * Accessor for the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Reads the last remembered playlist status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(APP_PREFIX + CLASS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// Only setStatus writes this key, and it stores an enum name, so valueOf maps it back
			// to the same constant.
			status = PlaylistStatus.valueOf(prefs.getString(
					"STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(
				Radio257949_PlaylistManager.ACTION_LOAD,
				null,
				context,
				Radio257949_PlaylistManager.class);
		loadIntent.putExtra(Radio257949_PlaylistManager.EXTRA_FILENAME, filename);
		// A maximum age of 0 makes loadPlaylist skip the staleness check, so any saved file that
		// loads is used.
		loadIntent.putExtra(
				Radio257949_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
				(long)0);
		return loadIntent;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// These checks read the stored status, so they work from any context, even when this
		// service is not running.
		return status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING;
	}
		
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING;
	}

}
