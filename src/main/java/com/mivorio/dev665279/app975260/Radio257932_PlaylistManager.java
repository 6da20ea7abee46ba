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
 * Runs one intent at a time on a worker thread. The status is also written to shared preferences
 * so that other components can read it through readStatus without binding to the service.
 */
public class Radio257932_PlaylistManager extends IntentService {
	
	// The most recently loaded or expanded playlist
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	/**
	 * Volatile because onStartCommand sets cancellation from the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

public Radio257932_PlaylistManager() {
    super("Radio257932_PlaylistManager");
}


	
    
	// Utility Methods
	public static String getActionPrefix() {
		return "com.mivorio.dev665279.app975260.Radio257932.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Updates the field and the stored copy together. commit() writes synchronously, so a
	 * readStatus call right after this sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev665279.app975260.Radio257932.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws if the stored name is not a
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev665279.app975260.Radio257932.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * EXPANDING counts as loading here, and isSavingOrExpanding also counts it as saving.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean result = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean result = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean result = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}
	
	
	
	/**
	 * A max age of 0 overrides the 24 hour default that onHandleIntent uses when the extra is
	 * absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = null;
		intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
				Radio257932_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
		
		// A max age of 0 accepts the saved playlist regardless of its age
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
	
	/**
	 * Returns null when the load is cancelled, failed, stale, not found or hit an I/O error. On
	 * cancel the status is left as it was, normally LOADING; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				
				// Capture the current time
				long nowTicks = System.currentTimeMillis();
								
				// Now load the playlist from the specified file
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
				
					// Determine the file age
					long ageMillis = nowTicks - loader.timestamp;
				
					// && binds tighter than ||. A max age of 0 or less accepts any age. Otherwise
					// the age must lie in [0, max]. With a max of 86,400,000 ms, a file 90,000,000
					// ms old is STALE, and a timestamp in the future is also STALE.
					if (maxAgeMillis <= 0 || ageMillis >= 0 && ageMillis <= maxAgeMillis) {
						result = loader.getPlaylist(this);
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
		
		return result;
	}
	
	/**
	 * Sends the current status field, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String uniqueId) {
		// Broadcast the result
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Add the status code
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS", status.name());
		
		// Add the filename, if provided
		if (filename != null) {
			intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
		}
		
		// Add the unique ID, if provided
		if (uniqueId != null) {
			intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID", uniqueId);
		}
		
		// Send it on its way
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips the save and ends as ERROR_SAVING with
	 * an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast the result
				Intent intent = new Intent();
				intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				
				// Add the filename
				intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
				
				// Send it on its way
				broadcastManager.sendBroadcast(intent);
				
				// Returning here keeps the error path below for failures only.
				return;
				
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
		// Something happened along the way!
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
		
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Create the local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * The loader is left running while SAVING, so a save in progress is not cut off. The expander
	 * is cancelled in every state.
	 */
	@Override
	public void onDestroy() {
		// Try to cancel any ongoing activity
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * LOADING or EXPANDING is stored before the extras are checked, so readers see the work as
	 * started even if it then fails.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// Retrieve the filename and age
				final String filename = intent.getStringExtra(
						"com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME");
				// Default 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in an int.
				final long maxAgeMillisecs = intent.getLongExtra(
						"com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS",
						24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					
					// Now load the specified playlist
					Playlist result = loadPlaylist(filename, maxAgeMillisecs);
					
					// If we were cancelled during the process,
					// we want to abort.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// A cancellation overrides any status that loadPlaylist set, even when a
						// playlist was read.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// currentPlaylist changes only after a successful, uncancelled load.
						if (result != null) {
							AudioService.onPlaylistLoaded(result);
							
							// Broadcast the result
							Intent intent2 = new Intent();
							intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Update our static reference
							currentPlaylist = result;
							
							// Add the filename
							intent2.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
							
							// Add the unique ID
							intent2.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID", result.id);
							
							// Send it on its way
							broadcastManager.sendBroadcast(intent2);
						} else {
							// Broadcast the result
							Intent intent2 = new Intent();
							// The status sent here tells a missing, stale or failed file apart.
							intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Add the status code
							intent2.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS", status.name());
							
							// Add the filename
							intent2.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);

							// Send it on its way
							broadcastManager.sendBroadcast(intent2);
						}
					}
				} else {
					// No filename!
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Retrieve the current playlist
				Playlist source = currentPlaylist;
				if (source != null) {
					Playlist result = null;
					String playlistFN = null;
					String[] filesArray = null;
					String[] descriptionsArray = null;
					String[] titlesArray = null;
					String[] typesArray = null;
					int filesInt = 0;
					int titlesInt = 0;
					int descriptionsInt = 0;
					int typesInt = 0;
					boolean save = false;
					
					// Capture the playlist identifier so it can be used later
					String originalId = source.id;
					
					// Retrieve all of the other parameters
					filesInt = intent.getIntExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesInt = intent.getIntExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsInt = intent.getIntExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					typesInt = intent.getIntExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					// A null filename passes this check, so the save flag is still read, and a
					// later save then ends as ERROR_SAVING.
					if (!"".equals(playlistFN = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME"))) {
						save = intent.getBooleanExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					
					// If we were cancelled before we started, we want to abort.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if (source != null) {

						// Retrieve the resource provider
						Resources resources = getResources();
						if (resources != null) {
							
							// Create the playlist builder
							expander = new Playlist.PlaylistBuilder(source.id, source.title);
							
							
							if (expander!= null) {
								
								// Retrieve the files, titles, descriptions, and track types from arrays
								filesArray = resources.getStringArray(filesInt);
								titlesArray = resources.getStringArray(titlesInt);
								descriptionsArray = resources.getStringArray(descriptionsInt);
								typesArray = resources.getStringArray(typesInt);
								
								
								expander.description = source.description;
								expander.imageUrl = source.imageUrl;
								expander.author = source.author;
								expander.category = source.category;
								
								// Now expand the playlist
								result = expander
									.addTracks(
											filesArray,
											titlesArray,
											descriptionsArray,
											typesArray).build();
							}
						}
					}
					
					
					// If we were cancelled during the process,
					// we want to abort.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalId);
					} else {
						if (result != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(result);
							
							// Broadcast the result
							Intent intent2 = new Intent();
							intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Update our static reference
							currentPlaylist = result;
							
							// Add the unique ID
							intent2.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID", result.id);
							
							// Send it on its way
							broadcastManager.sendBroadcast(intent2);
							
							// Should we save the file?
							if (save) {
								// Saving comes after the EXPANDED broadcast, so the status then
								// moves on to SAVING and SAVED or ERROR_SAVING.
								savePlaylist(result, playlistFN);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, originalId);
						}
					}
				} else {
					// There is no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist, this ends as ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME"));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * This runs on the main thread before the intent is queued, so CANCEL reaches a load or
	 * expansion already in progress. The cancelled flag is never cleared in this instance, so
	 * every later intent it handles also reports as cancelled. The CANCEL intent is still queued
	 * afterwards and is ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Are we being told to cancel the current activity?
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
