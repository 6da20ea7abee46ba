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

/* Expand intents may contain a SAVE_AFTER_EXPANDING boolean.
 */
public class Radio257925_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.mivorio.dev665279.app975260.Radio257925.PlaylistManager.";
	/**
	 * Extra keys use their own prefix, without the segment the action prefix has. Senders and
	 * receivers must both use these constants.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev665279.app975260.PlaylistManager.";

	/* Modes of operation */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/* Intent actions for broadcasts */
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/* Intent file/URI */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/* Return playlist id */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/* Return playlist status in case of error */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/* Intent maximum playlist age in milliseconds */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/* Intent data fields for expanding */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/* Name of shared preferences file */	
	private static final String sharedPrefsFilename = "com.mivorio.dev665279.app975260.Radio257925.PlaylistManager";
	
	/* Key values for preferences */
	private static final String SP_STATUS_KEY = "STATUS";
	
	/* Loaded playlist */
	private static Playlist loadedPlaylist = null;

	/* Broadcast manager for sending result data */
    private LocalBroadcastManager broadcastManager;
    
    /* Playlist load and save actions */
    private volatile Playlist.PlaylistLoader storage = null;

    /* Expansion actions */
    private volatile Playlist.PlaylistBuilder expander = null;

    /* Playlist operation status of this service */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /* Used to force cancel before storage/expander appear */
    private volatile boolean cancelled = false;

	/* Get loaded playlist */
	static Playlist getLoadedPlaylist() {
		// Static, so the playlist outlives each service instance for the life of the process; it
		// is null until a load or expand succeeds.
		return loadedPlaylist;
	}

	/* Return a load playlist intent */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Radio257925_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		/* No maximum age, so the playlist is loaded whatever its age */
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return result;
	}
	
	/* Return loaded playlist if it fits constraints, else null */
	private Playlist loadPlaylist(String filename, long maxAgePlaylistMillisecs) {
		// Runs synchronously. Returns null on cancel, loader failure, stale, missing file or read
		// error; no status is set for cancel here.
		Playlist result = null;
		/* If there's no playlist storage, there's nothing that can be done */
		storage = new Playlist.PlaylistLoader();
		if(storage == null) {
			return result;
		}
		/* Run in sequence on current thread (no AsyncTask) */
		try {							
			/* Try to load the file the playlist is saved in */
			long currentTimeMillisecs = System.currentTimeMillis();						
			storage.load(this, filename);
			/* Don't interfere with cancellation */
			if(storage.isCancelled() || storage.hasFailed()) {
				if(!storage.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return result;
			}				
			/* Validate date */
			long playlistAgeMillisect = currentTimeMillisecs - storage.timestamp;					
			// Age is measured from a time taken before loading. A negative age, meaning a
			// timestamp in the future, also counts as stale. For example, with a maximum of
			// 86,400,000 and an age of 90,000,000, the result is STALE and null is returned.
			if(maxAgePlaylistMillisecs > 0 && (playlistAgeMillisect < 0 || playlistAgeMillisect > maxAgePlaylistMillisecs)){					
				setStatus(PlaylistStatus.STALE);
			}
			else {							
				result = storage.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);		
			}
		}
		catch (FileNotFoundException exception) {	    			
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException exception) {
			exception.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);					
		}
		return result;	    		
	}
	
	/* Set playlist status */
	private void setStatus(PlaylistStatus newStatus) {
		// Status goes to both the field and preferences so the static readers see it without a
		// service instance. commit() writes synchronously, so a receiver that calls readStatus
		// after a broadcast sees the new value.
		status = newStatus;
		SharedPreferences sharedPrefs = this.getSharedPreferences(sharedPrefsFilename, Context.MODE_PRIVATE);
		if(sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if(editor != null) {
				editor.putString(SP_STATUS_KEY, newStatus.name());
				editor.commit();
			}
		}
	}

	
	/* Broadcast playlist status using an intent */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Taken from the field, so setStatus must run before every broadcastError call.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(localIntent);	
	}

	/* Read last saved playlist status */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(sharedPrefsFilename, Context.MODE_PRIVATE);
		if(sharedPrefs != null && sharedPrefs.contains(SP_STATUS_KEY)) {
			String statusTxt = sharedPrefs.getString(SP_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			// Stored as the enum name, so renaming a PlaylistStatus constant makes valueOf throw
			// for values written before the rename.
			result = PlaylistStatus.valueOf(statusTxt);
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// These read the persisted status, so they work from any context, even when no service
		// instance exists.
		return Radio257925_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Radio257925_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;		
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Radio257925_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;		
	}
	
	/* Set loaded playlist */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	////////////////////////////////////////////////////////////////////////
	// Service overrides
	////////////////////////////////////////////////////////////////////////
	
	public Radio257925_PlaylistManager() {
		// Intents are handled one at a time, in order, on a single worker thread, while
		// cancellation comes from the main thread; hence the volatile fields.
		super("Radio257925_PlaylistManager");
	}

	/* Get broadcast manager (needed to send intents to the gui) */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		/* Cancel any current action without either finishing or saving data */
		if(status != PlaylistStatus.SAVING) {
			// Loads are marked cancelled, but storage is not touched while SAVING so a write in
			// progress can finish.
			if(storage != null && (storage.isPending() || storage.isRunning())) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;					
			}
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}			
		super.onDestroy();	
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {									
				// Written before validation, so isLoadingOrExpanding is true for the whole time
				// this intent is handled.
				setStatus(PlaylistStatus.LOADING);
				/* Get data from intent */
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default when the extra is absent: 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
				// createLoadIntent always sends 0, which turns the age check off.
				long maxAgePlaylistMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				/* Validate filename */
				if(filename == null || "".equals(filename)) {	
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				/* Try to load the playlist from the file */
				Playlist playlist = loadPlaylist(filename, maxAgePlaylistMillisecs);
				/* Check cancellation */
				if(cancelled || storage != null && storage.isCancelled() || expander != null && expander.isCancelled()) {						
					// Cancellation wins even when a playlist was loaded; it is checked after
					// loading because the flag can be set mid-load.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;						
				}
				/* Otherwise send result if playlist is ok */
				if(playlist != null) {
					/* Pass loaded playlist to AudioService */
					AudioService.onPlaylistLoaded(playlist);
					if(playlist != null) {	    		
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers calling getLoadedPlaylist get this
						// playlist.
						loadedPlaylist = playlist;
						localIntent.putExtra(EXTRA_FILENAME, filename);
						localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(localIntent);								
					}	
				}
				/* Else send not loaded */					
				else {
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					/* Pass status for use by GUI */
					localIntent.putExtra(EXTRA_STATUS, status.name());											
					localIntent.putExtra(EXTRA_FILENAME, filename); 
					broadcastManager.sendBroadcast(localIntent);										
				}				
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is currently held; if none is held, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_EXPAND.equals(action)) {											
				setStatus(PlaylistStatus.EXPANDING);						
				Playlist playlist = null;
				/* Use loaded playlist if non-null  */
				Playlist loaded = loadedPlaylist;
				if(loaded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}								
				String playlistId = loaded.id;
				/* Get resource ids */
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				/* Filename to save to after expanding */
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				/* Save flag */
				boolean save = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				/* Check cancellation */
				if(cancelled) {							
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loaded.id);
					return;
				}
				/* Otherwise load expanded playlist if loaded was non-null and resources not null */
				else 
				if(loaded != null) {								
					Resources resources = getResources();
					if(resources != null) { 
						expander = new Playlist.PlaylistBuilder(loaded.id, loaded.title);
						if(expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);								
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							/* Carry the playlist dates over to the expander */
							expander.createdDate = loaded.createdDate;
							expander.expandedDate = loaded.expandedDate;
							expander.modifiedDate = loaded.modifiedDate;
							expander.savedDate = loaded.savedDate;
							playlist = expander
									.addTracks(files, titles, descriptions, trackTypes)
									.build();															
						}
					}	
				}				
				/* Check cancellation */
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else	
				/* Otherwise if playlist is non-null, load it */
				if(playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);	
					/* Pass the expanded playlist to AudioService */
					AudioService.onPlaylistExpanded(playlist);
	    			if(playlist != null) {    		    	
	    		    	Intent localIntent = new Intent();
	    		        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    		        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the loaded one before the broadcast, so a
						// later SAVE writes the expanded version.
						loadedPlaylist = playlist;
	    				localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    		        broadcastManager.sendBroadcast(localIntent);	
	    			}
	    			/* Save if required */
	    			if(save) {
	    				// Saves to the same EXTRA_FILENAME value that was checked for the save
	    				// flag.
	    				savePlaylist(playlist, filename);
	    			}
				}		
				/* Else send playlist not expanded */
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}						
			}	
			else if(ACTION_CANCEL.equals(action)) {						
						/* Do nothing (handled in onStartCommand) */
			}							
		}
	}

	/* Save playlist */
	private void savePlaylist(Playlist playlist, String filename) {
		// Null playlist, null filename and empty filename all end here without touching storage.
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;						
		}
		// Set again because the expand path calls this while the status is EXPANDED; SAVING also
		// keeps onDestroy from cancelling the write.
		setStatus(PlaylistStatus.SAVING);
		// Replaces storage, so a later cancel or onDestroy acts on this save, not on an earlier
		// load.
		storage = new Playlist.PlaylistLoader(playlist);
		if(storage == null) {
			return;
		}
		else {
			try {
				/* Overwrite the old file if any */
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent localIntent = new Intent();
				localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(localIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}				
	}

	/* On a CANCEL start command, flag cancellation so loading actions can be stopped */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL reaches a running load
		// or expand at once instead of waiting behind it. The cancelled flag is never reset, so it
		// holds for the rest of this service instance.
		boolean cancel = intent != null && ACTION_CANCEL.equals(intent.getAction());
		if(cancel) {
			cancelled = true;			
			if(storage != null) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued by the superclass; onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}	
	
}
