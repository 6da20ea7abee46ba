/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread,
 * reports each outcome as a local broadcast, and stores a status value in shared preferences that
 * the static helpers read back. A load reads a saved playlist file, checks its age, passes it to
 * AudioService and keeps it as the current playlist in a static field shared by every instance. An
 * expand builds a new playlist from the current one plus tracks taken from string-array resources,
 * and can then save it. A cancel is caught in onStartCommand on the main thread, which flags the
 * running loader or builder so the worker's checks see it.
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

public class Radio257907_PlaylistManager extends IntentService {
	/**
	 * Broadcast action names that receivers filter on; error and not-loaded broadcasts also carry
	 * the status name under EXTRA_STATUS.
	 */
	static final String BROADCAST_PLAYLISTS_BASE = "com.mivorio.dev665279.app975260.Radio257907.PlaylistManager.broadcast";
    public static final String PLAYLIST_ERROR = BROADCAST_PLAYLISTS_BASE + ".ERROR";
    public static final String PLAYLIST_LOADED = BROADCAST_PLAYLISTS_BASE + ".PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = BROADCAST_PLAYLISTS_BASE + ".PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = BROADCAST_PLAYLISTS_BASE + ".PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = BROADCAST_PLAYLISTS_BASE + ".PLAYLIST_SAVED";
	
    private static final String ACTION_BASE = "com.mivorio.dev665279.app975260.Radio257907.PlaylistManager";
    public static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";
    public static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";
    public static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";
    public static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";

    private static final String EXTRA_BASE = "com.mivorio.dev665279.app975260.PlaylistManager.extra";
    public static final String EXTRA_FILENAME = EXTRA_BASE + ".FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_BASE + ".STATUS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".SAVE_AFTER_EXPANDING";

	private static final String PREFS_BASE = "com.mivorio.dev665279.app975260.Radio257907.PlaylistManager";

	/**
	 * Static, so the playlist stays in memory when the service is destroyed after its queue
	 * empties, and a later instance's expand or save starts from it.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set on the main thread and read on the worker. It is never reset, so any load or expand that
	 * this instance handles after a cancel reports cancellation.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	
    public static String getActionPrefix() {
    	return ACTION_BASE + ".";
    }
    
	public Radio257907_PlaylistManager() {
		super("Radio257907_PlaylistManager");
	}
	
	/**
	 * Reads the persisted status, not the instance field, so callers need no service reference;
	 * the value is the last one any instance wrote, even if the service has since stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the saved file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio257907_PlaylistManager.ACTION_LOAD, null, context, Radio257907_PlaylistManager.class);
	    intent.putExtra(Radio257907_PlaylistManager.EXTRA_FILENAME, filename);
	    intent.putExtra(Radio257907_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
	    return intent;
	}
	
	/**
	 * A missing key gives UNKNOWN. valueOf throws IllegalArgumentException if the stored string
	 * names no enum constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		@SuppressWarnings("deprecation")
		SharedPreferences prefs = context.getSharedPreferences(PREFS_BASE, MODE_PRIVATE);
		return (prefs != null && prefs.contains("STATUS")
				   ? PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()))
				   : PlaylistStatus.UNKNOWN);
	}
	
	@Override
	public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
	}
 
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs before super queues the intent, so a cancel reaches a request that is
			// already running. The CANCEL intent itself is still queued and does nothing when it
			// reaches onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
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
	
	@Override
	public void onDestroy() {
    	// The loader is left alone during SAVING, because savePlaylist reuses this field for its
    	// save loader.
    	if (status != PlaylistStatus.SAVING && loader != null
    			&& (loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null
    			&& (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
		        // The default of 24 * 60 * 60 * 1000 = 86,400,000 ms (one day) applies only when
		        // the extra is absent; createLoadIntent always sends 0.
		        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
		        Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// All three cancel signals are checked after the load returns, because a
					// cancel can arrive while loading.
					if (!cancelled && (loader == null || !loader.isCancelled()) 
							&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							// AudioService gets the playlist before the broadcast is sent and
							// before currentPlaylist is replaced.
							AudioService.onPlaylistLoaded(playlist);
				            if (playlist != null) {
				            	Intent loadedIntent = new Intent();
				            	loadedIntent.setAction(PLAYLIST_LOADED);
				            	loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            	currentPlaylist = playlist;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				            	broadcaster.sendBroadcast(loadedIntent);
				            }
						}
				        else {
			            	// Status here is whatever loadPlaylist left: STALE, NOT_FOUND or
			            	// ERROR_LOADING.
			            	Intent loadedIntent = new Intent();
			            	loadedIntent.setAction(PLAYLIST_NOT_LOADED);
			            	loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedIntent.putExtra(EXTRA_STATUS, status.name());
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
			            	broadcaster.sendBroadcast(loadedIntent);
				        }
					}
					else {
						// Disregard this action.
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
	            		// Sent with status CANCELLED_LOADING and the filename.
	            		broadcastError(filename, null);
					}
				}
				else {
					// Reached when the filename extra is missing or empty.
					updateStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
		        // A local copy, so a setCurrentPlaylist call made during the build does not change
		        // the base being expanded.
		        final Playlist existing = Radio257907_PlaylistManager.currentPlaylist;
		        if (existing == null) {
		        	updateStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError(null, null);
		        	return;
		        }
		        final String playlistId = (existing != null ? existing.id : null);
				Playlist newPlaylist = null;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
		        // A null filename passes this test, but savePlaylist then rejects it and reports
		        // ERROR_SAVING.
		        final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				// A cancel that came before the build skips the resource reads.
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, (existing != null ? existing.id : null));
					return;
				}
				else {
					if (existing != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder gets the existing id, title and metadata, so the result
							// keeps the same identity with the resource tracks added.
							expander = new Playlist.PlaylistBuilder(existing.id, existing.title); 
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.category = existing.category;
								expander.description = existing.description;
								expander.imageUrl = existing.imageUrl;
								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build() ;
							}
						}
					}
				}
				// onStartCommand may have cancelled the builder during addTracks or build, so the
				// cancel is checked before the result is used.
				if (expander != null && expander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (newPlaylist != null) {
					updateStatus(PlaylistStatus.EXPANDED);
					// Receives the expanded playlist; currentPlaylist is replaced only below.
					AudioService.onPlaylistExpanded(newPlaylist);
		            if (newPlaylist != null) {
		            	Intent expandedIntent = new Intent();
		            	expandedIntent.setAction(PLAYLIST_EXPANDED);
		            	expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            	currentPlaylist = newPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcaster.sendBroadcast(expandedIntent);
		            }
		            // The save runs after the expanded broadcast, so the status moves from
		            // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
		            if (saveAfterExpanding) {
		            	savePlaylist(newPlaylist, filename);
		            }
				}
				else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// Saves the static current playlist; a null playlist or an empty filename ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * The field supplies the status for this instance's broadcasts; the preference copy serves
	 * readStatus. commit writes synchronously, so a readStatus right after this call sees the new
	 * value.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		@SuppressWarnings("deprecation")
		SharedPreferences prefs = getSharedPreferences(PREFS_BASE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", newStatus.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Returns null when the load is cancelled, fails, is stale or finds no file, and the status
	 * tells which. A cancelled loader that has not failed leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	try {
				// The time is taken before loading, so time spent in load is not counted in the
				// age.
				long timeNow = System.currentTimeMillis();
				loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
					// For example, with maxAge 86,400,000, a file saved 2 h ago has age 7,200,000
					// and is FRESH, while one saved 25 h ago is STALE. A timestamp in the future
					// gives a negative age, which is STALE unless maxAge <= 0.
					long age = timeNow - loader.timestamp;
					// A max age of zero or less accepts any saved playlist.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {	
	                    playlist = loader.getPlaylist(this);
	                    updateStatus(PlaylistStatus.FRESH);
					}
					else {
						updateStatus(PlaylistStatus.STALE);
					}
                }
                else if (loader.hasFailed()) {
                	updateStatus(PlaylistStatus.ERROR_LOADING);
                }
			}
        	catch (FileNotFoundException e) {
        		// FileNotFoundException extends IOException, so it must be caught first to be
        		// reported as NOT_FOUND.
        		updateStatus(PlaylistStatus.NOT_FOUND);
			} 
        	catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
        }        	
        return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Set here as well because the expand path calls this method directly.
			updateStatus(PlaylistStatus.SAVING);
			// Replaces the loader field so that onDestroy sees this save loader, which it does not
			// cancel while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist); 
	        if (loader == null) {
	        	return;
	        }
	        try {
				loader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(savedIntent);
				// Returning here skips the error report below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException during the
		// save.
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
	
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(PLAYLIST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the current status field, so callers set the status with updateStatus before
		// calling this.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}
	
}
