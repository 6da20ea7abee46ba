/*
 * Runs playlist load, expand and save commands one at a time on the IntentService worker thread
 * and reports each result through LocalBroadcastManager. Every step records a PlaylistStatus both
 * in the volatile field and in a private SharedPreferences file, so the static helpers can read
 * progress from any component. A successful load or expansion stores the playlist in the static
 * loadedPlaylist, passes it to AudioService and broadcasts its id. Later EXPAND and SAVE commands
 * work on that stored playlist, so a load has to come first. A CANCEL intent is handled in
 * onStartCommand on the main thread, where it sets the flag and cancels the current loader and
 * builder while the worker may still be using them.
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

public class Radio257878_PlaylistManager extends IntentService {
	//volatile because accessed from multiple threads
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcaster;
	/**
	 * One field serves both loading and saving; savePlaylist replaces it with a loader that wraps
	 * the playlist being written.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set on the main thread by a CANCEL intent and checked by the worker after a load and before
	 * an expansion.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives any one service instance and is what EXPAND expands and SAVE writes.
	 */
	private static Playlist loadedPlaylist = null;
	
    public Radio257878_PlaylistManager() {
        super("Radio257878_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the expiry check in loadPlaylist. An intent without this extra gets
     * the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String fileName){
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio257878_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, fileName);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
	/**
	 * Returns null on cancel, loader failure, expiry, missing file or IO error. Cancel leaves the
	 * status unchanged, so it is still LOADING from the caller; failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis){
    	//load the playlist file; returns null if it has expired or could not be loaded
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader == null){
			return playlist;
		}
		
		try {
			// The age is measured from when loading began, not from when the read finished.
			long now = System.currentTimeMillis();
			loader.load(this, filename);  //load the raw playlist file
			if (loader.isCancelled() || loader.hasFailed()){
				if (!loader.isCancelled()){
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			long age = now - loader.timestamp;
			// With a max age of 86,400,000 ms and a file timestamp 90,000,000 ms before now, age >
			// max gives STALE. A timestamp in the future gives a negative age and is also STALE. A
			// max age of 0 or less skips this check.
			if (maxAgeInMillis > 0 && (age < 0 || age > maxAgeInMillis)){
				//expired
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			return playlist;
		}
		catch (FileNotFoundException e){
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e){
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
    }
    
	static private final String PREFS_FILE_NAME = "com.mivorio.dev665279.app975260.Radio257878.PlaylistManager";
	static private final String PREF_STATUS = "STATUS";
	
	/**
	 * Returns UNKNOWN when there are no prefs or no stored key. valueOf throws
	 * IllegalArgumentException for a stored string that is not an enum name, but setStatus only
	 * ever stores name() values.
	 */
	static PlaylistStatus getStatus(ContextWrapper context){
    	PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains(PREF_STATUS)){
    		playlistStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return playlistStatus;
	}
	
	private static final String ACTION_PREFIX = "com.mivorio.dev665279.app975260.Radio257878.PlaylistManager."; 
    public static String getActionPrefix(){
    	return ACTION_PREFIX;
    }

    //Actions can be sent to the service (startService(Intent intent) ): 
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Each command runs on the worker thread in arrival order, except CANCEL, which acts in
	 * onStartCommand.
	 */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
    //Broadcasts from the service to the interested activity or activities:
	public static final String BCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Only PLAYLIST_NOT_LOADED and ERROR carry EXTRA_STATUS. LOADED and EXPANDED carry
     * EXTRA_PLAYLIST_ID, and SAVED carries only the file name.
     */
    public static final String BCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
    //for both service command intents & broadcast intents
    private static final String EXTRA_PREFIX = "com.mivorio.dev665279.app975260.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    
    //for LOAD and EXPAND command intents
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
        
	static Playlist getLoadedPlaylist(){
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist){
		loadedPlaylist = playlist;
	}
	
	/**
	 * These helpers read the persisted status, so they work from an activity without a reference
	 * to the running service.
	 */
	static boolean isExpanding(ContextWrapper context){
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context){
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context){
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
    public void onCreate(){
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy(){
		// While saving, the loader holds the playlist being written, so it is left to finish. A
		// load is stopped by setting the loader state directly.
		if (status != PlaylistStatus.SAVING){
			//stop a load in progress, but not while saving
			if (loader != null){
				if (loader.isPending() || loader.isRunning()){
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())){
			expander.cancel();
		}
		super.onDestroy();
	}
	
	private void savePlaylist(Playlist playlist, String fileName){
		// A null or empty name, or no playlist, fails at once with ERROR_SAVING and an error
		// broadcast, without touching the loader field.
		if (playlist == null || fileName == null || "".equals(fileName) ){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}	
		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null){
			return;
		}
		
		try {
			loader.save(this, fileName);
			// The status is committed as SAVED before listeners get the broadcast, so a receiver
			// that calls getStatus sees SAVED.
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, fileName);
			broadcaster.sendBroadcast(intent);
			return;
		}
		catch (IOException e){
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void setStatus(PlaylistStatus status){
		this.status = status;
    	// commit() writes synchronously, so the new status is on disk before the caller's next
    	// broadcast goes out.
    	SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
    	if (prefs != null){
        	SharedPreferences.Editor edtr = prefs.edit();
        	if (edtr != null){
        		edtr.putString(PREF_STATUS, status.name());
        		edtr.commit();
        	}
    	}
	}
	
	private void broadcastError(String fileName, String playlistId){
		Intent intent = new Intent();
		intent.setAction(BCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers set the failing status first; every call
		// here follows a setStatus.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcaster.sendBroadcast(intent);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)){
        	//load the playlist from file
        	setStatus(PlaylistStatus.LOADING);
        	final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        	// The default is 1000 * 3600 * 24 = 86,400,000 ms, one day. It applies only when the
        	// extra is absent.
        	final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 3600 * 24 );
        	
        	if (fileName == null || "".equals(fileName)){
        		//no file name supplied, set status and post error message back to listener(s)
        		setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(fileName, null);
        		return;
        	}
        	
        	//load the playlist
        	Playlist playlist = loadPlaylist(fileName, maxAgeInMillis);
        	
    		//check if loading was cancelled
    		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
    			setStatus(PlaylistStatus.CANCELLED_LOADING);  
    			broadcastError(fileName, null);
    			return;
    		}
        	
        	// The playlist goes to AudioService first, then becomes loadedPlaylist just before the
        	// LOADED broadcast, so receivers can fetch it with getLoadedPlaylist.
        	if (playlist != null){
        		//Notify the audio service that it has a new playlist
        		AudioService.onPlaylistLoaded(playlist);

        		//notify subscribers of successful load
				if (playlist != null){
					Intent intent2 = new Intent();
					intent2.setAction(BCAST_PLAYLIST_LOADED);
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = playlist;
					intent2.putExtra(EXTRA_FILENAME, fileName);
					intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
					broadcaster.sendBroadcast(intent2);
				}
				return;
        	}
        	else {
        		//load failed, post fail message back to listener(s)
            	Intent intent2 = new Intent();
            	intent2.setAction(BCAST_PLAYLIST_NOT_LOADED);
            	intent2.addCategory(Intent.CATEGORY_DEFAULT);
            	// The status tells the reason: STALE, NOT_FOUND or ERROR_LOADING.
            	intent2.putExtra(EXTRA_STATUS, status.name());
            	intent2.putExtra(EXTRA_FILENAME, fileName);
            	broadcaster.sendBroadcast(intent2);
				return;
        	}
        } else if (ACTION_EXPAND.equals(action)) {
        	//expand the loaded playlist with the tracks from the given resource arrays
        	setStatus(PlaylistStatus.EXPANDING);        	
    		String playlistId = null;
            // EXPAND needs a playlist from an earlier LOAD or EXPAND. Without one it reports
            // ERROR_EXPANDING with no id.
            Playlist pl = Radio257878_PlaylistManager.getLoadedPlaylist();
            if (pl != null){
            	playlistId = pl.id;
            } else {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, playlistId);
            	return;            	
            }

        	// An absent extra gives 0, so callers must supply all four array resource ids for
        	// getStringArray to find them.
        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        	String fileName = intent.getStringExtra(EXTRA_FILENAME);
        	// Saving requires the flag and a name other than "". A null name passes this test, but
        	// savePlaylist then rejects it with ERROR_SAVING.
        	boolean saveAfterExpanding = "".equals(fileName) == false && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        	Playlist expandedPl = null;
			//check if expanding was cancelled
			if (cancelled){
	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);        	
	    		broadcastError(null, pl.id);
	    		return;
			}
			else if (pl != null){
				Resources resources = getResources();
            	if (resources != null){
    				// The builder keeps the loaded playlist's id and title. The next lines copy
    				// the remaining metadata before the tracks are added.
    				expander = new Playlist.PlaylistBuilder(pl.id, pl.title);
    				if (expander != null){
    	            	String[] files = resources.getStringArray(filesResId);
    	            	String[] titles = resources.getStringArray(titlesResId);
    	            	String[] descriptions = resources.getStringArray(descriptionsResId);
    	            	String[] trackTypes = resources.getStringArray(trackTypesResId);
    					expander.author = pl.author;
    					expander.imageUrl = pl.imageUrl;
    					expander.description = pl.description;
    					expander.link = pl.link;
    	            	expandedPl = expander
    	            			.addTracks(files, titles, descriptions, trackTypes)
    	            			.build();
    				}
            	}
			}
            // A CANCEL arriving on the main thread during addTracks or build marks the builder
            // cancelled, so the result is dropped even if it was built.
            if (expander != null && expander.isCancelled()){
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);        	
        		broadcastError(null, playlistId);
    			return;            	
            }
            
            if (expandedPl != null){
        		setStatus(PlaylistStatus.EXPANDED);        	
				
        		//Tell the audio service that it has a new playlist
        		AudioService.onPlaylistExpanded(expandedPl);

        		//notify subscribers of successful expansion
				if (expandedPl != null){
					Intent intent2 = new Intent();
					intent2.setAction(BCAST_PLAYLIST_EXPANDED);
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces loadedPlaylist, so a later SAVE writes the
					// expanded version.
					loadedPlaylist = expandedPl;
					intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPl.id);
					broadcaster.sendBroadcast(intent2);
				}

	        	// The save runs on the same worker thread after the EXPANDED broadcast, moving the
	        	// status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
	        	if (saveAfterExpanding){
	        		savePlaylist(expandedPl, fileName);
	        	}
	        	return;
            } 
            else {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);        	
        		broadcastError(null, playlistId);
    			return;
            }            	
        } else if (ACTION_SAVE.equals(action)) {
        	//save the loaded playlist to the file named in the intent
        	setStatus(PlaylistStatus.SAVING);
        	
        	String fileName = intent.getStringExtra(EXTRA_FILENAME);
        	// With nothing loaded, loadedPlaylist is null and savePlaylist reports ERROR_SAVING.
        	savePlaylist(loadedPlaylist, fileName);
        } else if (ACTION_CANCEL.equals(action)) {
			//cancelling is handled in onStartCommand
        }
    }

	/**
	 * This runs on the main thread before the intent is queued for the worker. That lets CANCEL
	 * reach a loader or builder that is busy in onHandleIntent. The CANCEL intent is still queued
	 * afterwards.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		//get the command that started the service, with a null check just to be safe
		if (intent != null){
	        final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null){
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null){
					expander.cancel();
				}
				// Stopping the service also runs onDestroy, which cancels the same loader and
				// builder if they are still pending or running.
				stopSelf();
	        }
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	

}
