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
 * Runs load, expand and save requests one at a time on the IntentService worker thread and reports
 * results through local broadcasts. It also mirrors its status into shared preferences so other
 * components can query it with the static helpers.
 */
public class Radio257924_PlaylistManager extends IntentService {

	public Radio257924_PlaylistManager() {
		super("Radio257924_PlaylistManager");
	}
	
	/**
	 * Builds a load request that uses the saved file whatever its age, since a max age of 0 turns
	 * off the staleness check.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		final Intent mgrIntent = new Intent(ACTION_LOAD, null, c, 
				Radio257924_PlaylistManager.class);
		
		mgrIntent.putExtra(EXTRA_FILENAME, filename);
		mgrIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		
		return mgrIntent;
	}

	// Prefix shared by the actions and broadcasts
	public static String getActionPrefix() {
		// The action and broadcast names begin with this string; the extra names use a shorter
		// prefix without Radio257924.
		return "com.mivorio.dev665279.app975260.Radio257924.PlaylistManager.";
	}

	public static final String ACTION_LOAD
		= "com.mivorio.dev665279.app975260.Radio257924.PlaylistManager.action.LOAD";

	public static final String ACTION_EXPAND
		= "com.mivorio.dev665279.app975260.Radio257924.PlaylistManager.action.EXPAND";
	
	public static final String ACTION_SAVE
		= "com.mivorio.dev665279.app975260.Radio257924.PlaylistManager.action.SAVE";
	
	public static final String ACTION_CANCEL
		= "com.mivorio.dev665279.app975260.Radio257924.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME
		= "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME";
	
	public static final String EXTRA_MAX_AGE_MILLISECS
		= "com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String EXTRA_STATUS
		= "com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS";

	public static final String EXTRA_PLAYLIST_ID
		= "com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_FILES_RES_ID
		= "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID";
	
	public static final String EXTRA_TITLES_RES_ID
		= "com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID
		= "com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID
		= "com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING
		= "com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String BROADCAST_PLAYLIST_LOADED
		= "com.mivorio.dev665279.app975260.Radio257924.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED
		= "com.mivorio.dev665279.app975260.Radio257924.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED
		= "com.mivorio.dev665279.app975260.Radio257924.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED
		= "com.mivorio.dev665279.app975260.Radio257924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_ERROR
		= "com.mivorio.dev665279.app975260.Radio257924.PlaylistManager.broadcast.ERROR";
	
	static private final String SHARED_PREFS_NAME
		= "com.mivorio.dev665279.app975260.Radio257924.PlaylistManager";

	static private final String SHARED_PREFS_KEY_STATUS
		= "STATUS";

	private LocalBroadcastManager broadcastManager;
	
	// Keep track of what we're doing 
	private volatile boolean cancelled;
	/**
	 * These are written on the worker thread and read from onStartCommand and onDestroy on the
	 * main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistBuilder expander; 
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// The current playlist, shared by all instances
	private static Playlist currentPlaylist;
	/**
	 * Static so the playlist outlives each service instance, since an IntentService stops itself
	 * once its queue is empty.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Filename and id extras are left out when null, so receivers must treat them as optional.
	 */
	private void broadcastError(String filename, String id) {

		// EXTRA_STATUS carries the reason for the error

		// Generate the broadcast
		Intent errorIntent = new Intent();
		errorIntent.setAction(Radio257924_PlaylistManager.BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(Radio257924_PlaylistManager.EXTRA_STATUS, status.name());
		if(filename != null) {
			errorIntent.putExtra(Radio257924_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if(id != null) {
			errorIntent.putExtra(Radio257924_PlaylistManager.EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Reads the status last committed by setStatus, and UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {

		// If we can't read the status, report it as unknown
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs
			= ctxWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
			
		if(prefs != null) {
			if(prefs.contains(SHARED_PREFS_KEY_STATUS)) {
				readStatus = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_KEY_STATUS, 
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return readStatus;
	}

	static boolean isExpanding(ContextWrapper ctxWrapper) {
		boolean status = false;
		PlaylistStatus readStatus = readStatus(ctxWrapper);
		if( readStatus == PlaylistStatus.EXPANDING ) {
			status = true;
		}
		return status;
	}
	
	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
		boolean status = false;
		PlaylistStatus readStatus = readStatus(ctxWrapper);
		if( readStatus == PlaylistStatus.LOADING 
				|| readStatus == PlaylistStatus.EXPANDING ) {
			status = true;
		}
		return status;
	}
		
	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
		boolean status = false;
		PlaylistStatus readStatus = readStatus(ctxWrapper);
		if( readStatus == PlaylistStatus.SAVING 
				|| readStatus == PlaylistStatus.EXPANDING ) {
			status = true;
		}
		return status;
	}

	/**
	 * The loader is kept in a field so onStartCommand and onDestroy can cancel it mid-read.
	 * Returns null when the read is cancelled, unusable, stale, missing or failing. All but the
	 * first change the status, so a cancel leaves it at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		Playlist loadedPlaylist = null; 
		
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// Taken before reading so the time spent reading is not counted in the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(loader.isCancelled()) {
					// The data was cancelled before we finished loading it, so we can't use it
				}
				else if(loader.hasFailed() == false) {
					boolean tryToLoad = true;
					
					// A max age of 0 or less disables the staleness check
					long ageM = now - loader.timestamp;
					// Age is now minus the saved timestamp, e.g. 1,000,000 - 900,000 = 100,000 ms,
					// well within the one-day default of 86,400,000. A negative age, from a
					// timestamp in the future, is also treated as stale.
					if(maxAgeMs > 0 && (ageM < 0 || ageM > maxAgeMs)) {
						tryToLoad = false;
						setStatus(PlaylistStatus.STALE);						
					}
					
					if(tryToLoad) {
						loadedPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else {
					// The data isn't usable according to the loader, so don't use it. 
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioe) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				ioe.printStackTrace();
			}
		}
		
       	return loadedPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override 
	public void onDestroy() {
		// If someone winds up sending us another cancel while we're saving, we're not done yet.
		// But if they cancel while we're not even saving and the loader is still busy,
		// mark the loader as cancelled so we know it was cancelled
		// even if we're in the process of shutting down.
		if(status != PlaylistStatus.SAVING) {
			// A save in progress is left to finish; only a read or write started outside SAVING is
			// marked cancelled.
			if(loader != null) {
				if(loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		// Cancel the expander if it's still busy.
		if(expander != null) {
			if( expander.isPending() == true || expander.isRunning() == true ) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if(intent != null) {
			String action = intent.getAction();

			if(ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
		
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						86400000L);
		
				// An empty or missing filename fails before any file access.
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMs);
						
					// Checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
					if(cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist == null) 
				    {
						// No playlist loaded.  Signal error broadcast and quit.
						Intent errorIntent = new Intent();
					   	// EXTRA_STATUS here is STALE, NOT_FOUND or ERROR_LOADING.
					   	errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					   	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					   	errorIntent.putExtra(EXTRA_STATUS, status.name());
					   	errorIntent.putExtra(EXTRA_FILENAME, filename);
					   	broadcastManager.sendBroadcast(errorIntent);
				    }
					else {
	
						// Set before the broadcast so receivers can fetch the playlist with
						// getCurrentPlaylist.
						setCurrentPlaylist(playlist);
						AudioService.onPlaylistLoaded(playlist);
	
						Intent bcast = new Intent();
						bcast.setAction(BROADCAST_PLAYLIST_LOADED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						bcast.putExtra(EXTRA_FILENAME, filename);
						bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(bcast);
						
					}
				}
			}
			else if(ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the playlist from the last load or expand; without one it
				// fails with ERROR_EXPANDING.
				Playlist playlist = getCurrentPlaylist();
				if(playlist != null) {
					
					// Keep the id for the broadcasts below
					String id = playlist.id;
					
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);

					boolean saveAfterExpanding = false;
					// Only an empty filename forces this off. A null filename lets the flag
					// through, and savePlaylist then reports ERROR_SAVING.
					if(!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
								saveAfterExpanding);
					}
				
					Playlist expandedPlaylist = null;
					
					// If we were cancelled, don't even get the resources; just broadcast the error.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					
					else if(playlist != null) {
						Resources res = getResources();
						if(res != null) {
							// Stored in the field before the arrays are read, so a cancel arriving
							// meanwhile reaches this builder.
							expander = new Playlist.PlaylistBuilder(
									playlist.id, playlist.title);
							if(expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								Playlist.PlaylistBuilder builder = expander;
								builder.description = playlist.description;
								builder.imageUrl = playlist.imageUrl;
								builder.author = playlist.author;

								builder.link = playlist.link;
								
								expandedPlaylist = builder.addTracks(files, titles, descriptions, 
										trackTypes).build();
							}
						}
					}
					
					// A cancel during the build wins over a built playlist, so the result is
					// dropped and not made current.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if(expandedPlaylist != null) {
						
						final boolean emitBroadcast = true;
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if(emitBroadcast) {
							Intent bcast = new Intent();
							bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							bcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(bcast);
						}
						
						// Consider the playlist we just expanded the current playlist
						setCurrentPlaylist(expandedPlaylist);
						
						// Save after expanding if the caller requested it
						if(saveAfterExpanding == true ) {
							// This broadcasts an error internally if not successful
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
			
				// SAVING is set first so onDestroy leaves this save's loader alone.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
				
			} else if(ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// This runs on the main thread as each intent arrives, while onHandleIntent works through
		// them one at a time. Setting the flags here lets a cancel stop the request already
		// running instead of waiting in the queue behind it.
		if(intent != null) {
			if(ACTION_CANCEL.equals(intent.getAction())) {
				// Set a flag before we do anything else, in case we need it before this
				// method executes.  When we need it depends on when this method is executed
				// in relation to onHandleIntent(), which is documented as executing in a 
				// worker thread, so onStartCommand() may get called before
				// onHandleIntent(). 
				cancelled = true;
				if( loader != null ) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				// stopSelf ends the service, so onDestroy runs its own cancellation as well.
				stopSelf();
			}
		}
		
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String filename) {

		// A null playlist can't be saved.
		if(playlist != null) {
			
			if(filename == null || "".equals(filename)) {
				// If a null or empty filaneme is passed in, we can't safely save at all.
				// Always make the caller provide a filename.
				setStatus(PlaylistStatus.ERROR_SAVING);				
				broadcastError(filename, null);

			} else {			

				setStatus(PlaylistStatus.SAVING);

				// A new loader wrapping the playlist replaces the reading one, so onDestroy sees
				// isRunning while the file is written.
				loader = new Playlist.PlaylistLoader(playlist);
				if(loader != null) {

					// Save the playlist
					try {
						loader.save(this, filename);
						
						setStatus(PlaylistStatus.SAVED);

						Intent bcast = new Intent();
						bcast.setAction(BROADCAST_PLAYLIST_SAVED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						bcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(bcast);
					} catch (IOException e) {
						e.printStackTrace();
						setStatus(PlaylistStatus.ERROR_SAVING);
						broadcastError(filename, null);
					}
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field feeds EXTRA_STATUS in broadcasts; the preference lets readStatus see it from other
	 * components.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		SharedPreferences prefs
			= getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
			
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(SHARED_PREFS_KEY_STATUS, status.name());
				// commit writes synchronously before returning, unlike apply.
				editor.commit();
			}
		}
	}
}
