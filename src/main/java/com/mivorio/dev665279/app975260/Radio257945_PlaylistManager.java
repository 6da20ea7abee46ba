/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome to in-app receivers through local broadcasts. Callers send LOAD, EXPAND,
 * SAVE or CANCEL intents. LOAD stores the loaded playlist in the static currentPlaylist, EXPAND
 * uses it as its source and replaces it with the expanded one, and SAVE writes whatever it holds,
 * so EXPAND and SAVE need a successful LOAD or a setCurrentPlaylist call first. Each step records
 * a PlaylistStatus both in a volatile field and in private shared preferences, so the static query
 * methods can report progress without a service instance. CANCEL is acted on in onStartCommand on
 * the main thread, which flags the loader and builder the worker thread is using.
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

public class Radio257945_PlaylistManager extends IntentService {

	/**
	 * Builds a LOAD request with a max age of 0. loadPlaylist compares ages only when maxAgeMillis
	 * is above zero, so with this request any saved copy counts as fresh.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Radio257945_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; each load and each save replaces loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set by a CANCEL intent and never cleared in this class, so each LOAD or EXPAND later handled
	 * by the same instance also ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirror of the persisted status. broadcastError and the not-loaded broadcast read this field,
	 * so it must be set before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Extras naming string-array resources used by EXPAND; an absent id reads as 0.
	 */
	private static final String EXTRA_FILES_RES_ID 
					= "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID 
					= "com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID 
					= "com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID
					= "com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING
					= "com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILENAME 
					= "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS 
						= "com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS 
					= "com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID 
					= "com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID";

	private static final String ACTION_LOAD = "com.mivorio.dev665279.app975260.Radio257945.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev665279.app975260.Radio257945.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev665279.app975260.Radio257945.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev665279.app975260.Radio257945.PlaylistManager.action.CANCEL";
	
	/**
	 * Outcome actions sent through LocalBroadcastManager, so they reach only receivers registered
	 * in this app's process.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev665279.app975260.Radio257945.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev665279.app975260.Radio257945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev665279.app975260.Radio257945.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev665279.app975260.Radio257945.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.mivorio.dev665279.app975260.Radio257945.PlaylistManager.broadcast.ERROR";

	private static final String PREFS_NAME = "com.mivorio.dev665279.app975260.Radio257945.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * These checks read the persisted status, so they work from any component and report whatever
	 * status the last run left, even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// A missing key gives UNKNOWN; valueOf throws IllegalArgumentException if the stored
		// string matches no constant.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_KEY_STATUS)) {
				String name = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(name);
			}
		}
		return result;
	}
	
	/**
	 * Static, so it outlives service instances; LOAD and EXPAND store their results here, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public static String getPrefix() {
		return PREFS_NAME + ".";
	}
	
	public Radio257945_PlaylistManager() {
        super("Radio257945_PlaylistManager");
    }

    @Override
	public void onCreate() {
		super.onCreate();
		// Obtained before any intent is handled, since every outcome path sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	private LocalBroadcastManager broadcastManager;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so it reaches a
			// load or expand the worker thread is still running. The CANCEL intent is then queued
			// like any other and handled as a no-op.
			if (ACTION_CANCEL.equals(action)) {
				// immediately cancel all currently executing loading/expanding
				// so we don't have to wait until they finish
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				
				// Stopping the service leads to onDestroy, which again cancels pending or running
				// loader and builder work.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader present while SAVING is the save loader, so it is left to finish; builder work
		// is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (builder != null) {
			if (builder.isPending() || builder.isRunning()) {
				builder.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	/**
	 * Loads, expands or saves the playlist and broadcasts the outcome.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the limit is 86400000 ms, one day; buildLoadIntent passes 0
			// instead.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAge);
			
			// On cancel, loadPlaylist leaves the status at LOADING, so the cancelled status is set
			// here.
			if (cancelled
					|| (loader != null && loader.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// builder can be left over from an earlier EXPAND in this instance; if that one was
			// cancelled, this load also ends as cancelled.
			if (builder != null && builder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist != null) {
				// AudioService is told about the playlist before the loaded broadcast.
				AudioService.onPlaylistLoaded(playlist);
		        if (playlist != null) {
		        	Intent broadcastIntent = new Intent();
		    		broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
		    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		// Stored before the broadcast is sent, so receivers that call
		    		// getCurrentPlaylist see the new playlist.
		    		currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    		broadcastManager.sendBroadcast(broadcastIntent);
		        }
			}
			else {
				// Carries the status left by loadPlaylist: NOT_FOUND, STALE or ERROR_LOADING.
				Intent broadcastIntent = new Intent();
	    		broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
	    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    		broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist source = Radio257945_PlaylistManager.currentPlaylist;
			
			String sourceId = null;
			if (source != null) {
				sourceId = source.id;
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			final int filesResId = intent.getIntExtra(
					EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(
					EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(
					EXTRA_FILENAME);
			// A null filename passes the empty-string test. With the save extra set, savePlaylist
			// then gets null and reports ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	        
			Playlist result = null;
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourceId);
				return;
			} else if (source != null) {
				Resources resources = getResources();
		        if (resources != null) {
		        	// Copies the source's id, title, author, image, description and link, then
		        	// appends tracks from four parallel string arrays. Each id must name a
		        	// string-array resource, or getStringArray throws Resources.NotFoundException.
		        	builder = new Playlist.PlaylistBuilder(
        					source.id,
        					source.title);
		        	
		        	if (builder == null) {
		        		result = null;
		        	}
		        	else {
		        		builder.author = source.author;
		        		builder.imageUrl = source.imageUrl;
		        		builder.description = source.description;
		        		builder.link = source.link;
			        	result = builder.
							        		addTracks(resources.getStringArray(filesResId),
							        		  resources.getStringArray(titlesResId),
							        		  resources.getStringArray(descriptionsResId),
							        		  resources.getStringArray(trackTypesResId)
							        		).build();
		        	}
		        }
			}
			
			// Checked after build, so a CANCEL that arrives while tracks are being added outweighs
			// a built result.
			if (builder != null && builder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourceId);
				return;
			}
			
			if (result != null) {
				setStatus(PlaylistStatus.EXPANDED);
		    	AudioService.onPlaylistExpanded(result);

				if (result != null) {
		        	Intent broadcastIntent = new Intent();
		    		broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
		    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		// Replaces the source playlist, so a later SAVE writes the expanded version.
		    		currentPlaylist = result;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
		    		broadcastManager.sendBroadcast(broadcastIntent);
		        }
				
				// The save runs on the same worker thread after the expanded broadcast, so
				// receivers get EXPANDED before SAVED or the saving error.
				if (saveAfterExpanding) {
					savePlaylist(result, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourceId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever currentPlaylist holds; with no playlist or no filename the outcome is
			// ERROR_SAVING.
			savePlaylist(Radio257945_PlaylistManager.currentPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// cancelling is already done in onStartCommand,
			// so the running operation stops without waiting for this call
		}
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREFS_KEY_STATUS, newStatus.name());
				prefsEditor.commit();
			}
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Replaces the loader field, so a CANCEL during the save marks this loader;
				// onDestroy leaves it alone because the status is SAVING.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null) {
					try {
						loader.save(Radio257945_PlaylistManager.this, filename);
						setStatus(PlaylistStatus.SAVED);
			    		Intent broadcastIntent = new Intent();
			    		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
			    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			    		broadcastManager.sendBroadcast(broadcastIntent);
			    		// The return skips the shared error path below. Every other branch,
			    		// including a caught IOException, falls through to it.
			    		return;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The status extra is taken from the field, so callers set the failing status first; filename
	 * and source id are added only when non-null.
	 */
	private void broadcastError(String filename, String sourceId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (sourceId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, sourceId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Returns null on cancel, failure, stale data, a missing file or an I/O error. A cancel
	 * leaves the status unchanged; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// this could be a lengthy operation
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (loader.isCancelled() || loader.hasFailed()) {
					// load cancelled or failed:
					// we don't care about the playlist
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				
				// now was read before the load, so age counts from the start of the request. For
				// example, a max age of 86400000 and a timestamp 90000000 ms before now give an
				// age above the limit, so the status is STALE. A negative age, from a timestamp
				// later than now, is also STALE.
				final long age = (now - loader.timestamp);
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					// the loaded playlist was too old
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				// FRESH is set only after getPlaylist returns; if getPlaylist throws, the catch
				// blocks below set the status instead.
				result = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				return result;
			} catch (FileNotFoundException e) {
		    	// Caught before IOException because it is a subclass; the status becomes NOT_FOUND
		    	// and null is returned.
		    	setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
		    	setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		// Reached only after a caught exception, so result is still null.
		return result;
	}
	
}
