package com.mivorio.dev665279.app975260;

import static com.mivorio.dev665279.app975260.PlaylistStatus.*;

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
 * An {@link IntentService} subclass for loading, expanding or saving a {@link Playlist} in background.
 * 
 * <p>Activities interact with this class by sending intents with one of the actions
 * <strong>LOAD</strong>, <strong>EXPAND</strong>, <strong>SAVE</strong> or <strong>CANCEL</strong>.
 * {@link #createLoadIntent(Context, String)} creates the {@link Intent} for LOAD.</p>
 * 
 * <p>The results are broadcast via {@link LocalBroadcastManager}:
 * <ul>
 * <li><p><strong>PLAYLIST_LOADED</strong> after a {@link Playlist} was loaded</p></li>
 * <li><p><strong>PLAYLIST_NOT_LOADED</strong> when no {@link Playlist} could be loaded</p></li>
 * <li><p><strong>PLAYLIST_EXPANDED</strong> after a {@link Playlist} was expanded</p></li>
 * <li><p><strong>PLAYLIST_SAVED</strong> after a {@link Playlist} was saved</p></li>
 * <li><p><strong>ERROR</strong> when an operation failed or was cancelled</p></li>
 * </ul>
 * The last status is also kept in the shared preferences.</p>
 */
public class Radio257930_PlaylistManager extends IntentService {
	
	private static final String PACKAGE_NAME = "com.mivorio.dev665279.app975260";

	/**
	 * BASE_NAME is part of the action prefix, the broadcast names and the shared preferences file
	 * name, so changing it changes all three.
	 */
	private static final String BASE_NAME = "Radio257930.PlaylistManager";
	
	/** Key of the status in the shared preferences. */
	private static final String STATUS = "STATUS";
	
	/*
	 * Services Action	
	 *	 
	 */
	protected static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	
	protected static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	
	protected static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	protected static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	
	/*
	 * Services Action Parameters	
	 *	 
	 */
	public static final String EXTRA_FILENAME = createExtra("FILENAME");
	
	/**
	 * Extras use a different prefix than actions, e.g.
	 * "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID".
	 */
	private static final String EXTRA_FILES_RES_ID = createExtra("FILES_RES_ID");
	
	private static final String EXTRA_TITLES_RES_ID = createExtra("TITLES_RES_ID");
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = createExtra("DESCRIPTIONS_RES_ID");
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = createExtra("TRACK_TYPES_RES_ID");	
	
	public static final String EXTRA_PLAYLIST_ID = createExtra("PLAYLIST_ID");
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = createExtra("SAVE_AFTER_EXPANDING");
	
	public static final String EXTRA_STATUS = createExtra("STATUS");
	
	/**
	 * A playlist is loaded only if it is younger than the value in milliseconds for this key.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = createExtra("MAX_AGE_MILLISECS");	
	
	/*
	 * Broadcasted Messages	
	 *	 
	 */
	public static final String PLAYLIST_LOADED = createBroadcast("PLAYLIST_LOADED");
	
	public static final String PLAYLIST_NOT_LOADED = createBroadcast("PLAYLIST_NOT_LOADED");
	
	public static final String PLAYLIST_EXPANDED = createBroadcast("PLAYLIST_EXPANDED");
	
	public static final String PLAYLIST_SAVED = createBroadcast("PLAYLIST_SAVED");
	
	public static final String ERROR = createBroadcast("ERROR");
	
	
	/**
	 * The current Playlist used by the service.
	 */
	private static Playlist currentPlaylist;
	
	private  LocalBroadcastManager broadcaster;
	
	/**
	 * Mirrors the value last written to the shared preferences; broadcastError reports it.
	 */
	private volatile PlaylistStatus status = UNKNOWN;
	
		
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * <p>The playlist being expanded</p>
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread. Never reset, so
	 * every later LOAD or EXPAND handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * This constructor is required, and calls the super 
	 * {@link IntentService#IntentService(String)} constructor with the name for a
	 * worker thread.
	 */
	public Radio257930_PlaylistManager() {
		super("Radio257930_PlaylistManager");
	}
	
	/**
	 * Yields "com.mivorio.dev665279.app975260.Radio257930.PlaylistManager.".
	 */
	public static String getActionPrefix() {
		return PACKAGE_NAME + "." + BASE_NAME + ".";		
	}
	
	private static String createExtra(String name) {
		return PACKAGE_NAME + ".PlaylistManager.extra." + name;
	}
	
	private static String createBroadcast(String name) {
		return getActionPrefix() + "broadcast." + name;
	}

	/**
	 * <p>Create an {@link Intent} to be sent to {@link #startService(Intent)}
	 * to load a {@link Playlist} in background, whatever its age.</p>
	 * 
	 * @param context {@link Context} used to create the Intent.
	 * @param filename filename of the playlist to load.
	 * 
	 * @return the Intent to send to {@link #startService(Intent)}
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio257930_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);		
		// A maxAge of 0 turns off the age check in loadPlaylist. Without this extra,
		// onHandleIntent uses one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		PlaylistStatus errorStatus = null;
				
		if(loader != null) {		
			try {				
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(loader.isCancelled() || loader.hasFailed()) {
					// A failed load sets ERROR_LOADING; a cancelled one sets no status here.
					if(loader.hasFailed()) {
						setStatus(ERROR_LOADING);
					}
					return playlist;
				}
				// A positive maxAge rejects playlists that are too old or dated in the future.
				long expirationAge = now - loader.timestamp;
				// With maxAge 86400000 (one day), a timestamp 25 hours old gives expirationAge
				// 90000000, which is over the limit, so the result is STALE.
				if(maxAge > 0 && (expirationAge < 0 || expirationAge > maxAge)) {
					setStatus(STALE);
					return null;
				}

				playlist = loader.getPlaylist(this);

				setStatus(FRESH);
			} catch(FileNotFoundException e) {
				errorStatus = NOT_FOUND;
			} catch(IOException e) {
				e.printStackTrace();
				errorStatus = ERROR_LOADING;				
			}
			// Only a caught exception sets an error status here. STALE and FRESH were already set
			// above.
			if(errorStatus != null) {
				setStatus(errorStatus);
			}
		}
		
		return playlist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = UNKNOWN;
		// This file name must match the one in setStatus.
		SharedPreferences prefs = wrapper.getSharedPreferences(PACKAGE_NAME + "." + BASE_NAME, Context.MODE_PRIVATE);
    	if(prefs != null && prefs.contains(STATUS)) {
    		// valueOf throws if the stored name is no longer a PlaylistStatus constant, so
    		// renaming a constant breaks reading a status saved earlier.
    		status = PlaylistStatus.valueOf(prefs.getString(STATUS, status.name()));
    	}
    	return status;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio257930_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		// A null or empty playlist or filename skips the save and ends in ERROR_SAVING with an
		// error broadcast.
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(SAVING);
			
			// Also stored in loader so a CANCEL in onStartCommand can reach the saver.
			Playlist.PlaylistLoader saver = loader = new Playlist.PlaylistLoader(playlist);	
			if(loader != null) {
				try {
					saver.save(this, filename);
					success = true;
					setStatus(SAVED);
					Intent intent = new Intent();
		        	intent.setAction(PLAYLIST_SAVED);
		        	intent.addCategory(Intent.CATEGORY_DEFAULT);  
		        	intent.putExtra(EXTRA_FILENAME, filename);
		        	broadcaster.sendBroadcast(intent);
				} catch(IOException e) {			
					e.printStackTrace();			
				}
			}					
		}
		if(!success) {
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}
	
	private void setStatus(PlaylistStatus status) {
		 this.status = status;
		 SharedPreferences prefs = getSharedPreferences(PACKAGE_NAME + "." + BASE_NAME, Context.MODE_PRIVATE);
	    	if(prefs != null) {
	    		SharedPreferences.Editor editor = prefs.edit();
	    		if(editor != null) {
	    			editor.putString(STATUS, status.name());
	    			// commit() writes synchronously, so the status is stored before any broadcast
	    			// that follows.
	    			editor.commit();
	    		}
	    	}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
    	intent.setAction(ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);    	
    	// Reports the current status field, so callers call setStatus first.
    	intent.putExtra(EXTRA_STATUS, status.name());    	
    	if(filename != null) {
    		intent.putExtra(EXTRA_FILENAME, filename);
    	}    	
    	if(playlistId != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}    	
    	broadcaster.sendBroadcast(intent);		
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == LOADING || status == EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == SAVING || status == EXPANDING;
	}	
	
	@Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);        
	}
	
	@Override
	public void onDestroy() {
		// A running save is not cancelled on destroy; only a load or an expansion is.
		if(status != SAVING) {
			if(loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}			
		}
		if(expander != null) {
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}			
		}		
		super.onDestroy();
	}
	
	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * 
	 * @param intent
	 *            The value passed to {@link #startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {	
				setStatus(LOADING);
		       	String filename = intent.getStringExtra(EXTRA_FILENAME);
		       	// Defaults to one day when the extra is absent.
		       	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
		       	if (filename == null || "".equals(filename)) {
		       		setStatus(ERROR_LOADING);
		       		broadcastError(filename, null);
		        	return;
		       	}	       	
		       	Playlist playlist = loadPlaylist(filename, maxAge);		       	    	       
		       	// Checked after the load returns, so a CANCEL that arrives during loading is
		       	// reported as CANCELLED_LOADING through ERROR, not as NOT_LOADED.
		       	if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {	
		       		setStatus(CANCELLED_LOADING);
		       		broadcastError(filename, null);
	    			return;
	    		}
		       	if(playlist == null) {		       		
		        	Intent broadcastIntent = new Intent();
		        	broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
		        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        	// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
		        	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		        	broadcaster.sendBroadcast(broadcastIntent);
		            return;
		        }    		   			
				if(playlist != null) {			        	
					AudioService.onPlaylistLoaded(playlist);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);   
					
					// Set before the broadcast so receivers calling getCurrentPlaylist() see the
					// new playlist.
					currentPlaylist = playlist;
					
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);			
					broadcaster.sendBroadcast(broadcastIntent);  
				}
			} else if(Radio257930_PlaylistManager.ACTION_EXPAND.equals(action)) {							
				setStatus(EXPANDING);
				
				Playlist playlist = null;
				// EXPAND works on the playlist left by an earlier LOAD or setCurrentPlaylist. With
				// none, it ends in ERROR_EXPANDING with no playlist id.
				Playlist playlistToExpand = currentPlaylist;
				String playlistId = null;
				int filesId = 0;
				int titlesId = 0;
				int descriptionsId = 0;			
				int trackTypesId = 0;	
				String filename = null;
				
				if(playlistToExpand != null) {
					playlistId = playlistToExpand.id;
					// The track data comes from string array resources.
					filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);				
					trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);	
					
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename (null) still allows save; savePlaylist then reports
					// ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);	
					
					if(cancelled) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if(playlistToExpand != null) {
						Resources resources = getResources();
						if(resources != null) {
							expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
							if(expander != null) {								
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);				
								String[] trackTypes = resources.getStringArray(trackTypesId);	
								
								expander.createdDate = playlistToExpand.createdDate;
					            expander.author = playlistToExpand.author;
								expander.title = playlistToExpand.title;
					            expander.shuffleMode = playlistToExpand.shuffleMode;
					            							            
					            // The expanded playlist keeps the id, title and metadata of the
					            // current one and takes its tracks from the four arrays.
					            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				
					if(expander != null && expander.isCancelled()) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if(playlist != null) {
						setStatus(EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if(playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);  

							// Replaced before the broadcast, as with LOAD.
							currentPlaylist = playlist;

							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);			
							broadcaster.sendBroadcast(broadcastIntent);  
						}
						// Saving runs after the EXPANDED broadcast, so the status goes EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING.
						if(save) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(ERROR_EXPANDING);
						broadcastError(null, playlistId);					
					}
				} else {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(Radio257930_PlaylistManager.ACTION_SAVE.equals(action)) {
				setStatus(SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This literal equals ACTION_CANCEL and must follow any change to PACKAGE_NAME or
		// BASE_NAME.
		boolean cancel = intent != null && "com.mivorio.dev665279.app975260.Radio257930.PlaylistManager.action.CANCEL".equals(intent.getAction());
		// onStartCommand runs on the main thread, so a CANCEL takes effect while the worker is
		// still busy instead of waiting in the queue.
		if(cancel) {
			cancelled = true;
    		if(loader != null) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		if(expander != null) {
    			expander.cancel();
    		}
    		stopSelf();
    	}
			
		// The CANCEL intent is still queued; onHandleIntent has no branch for it and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
