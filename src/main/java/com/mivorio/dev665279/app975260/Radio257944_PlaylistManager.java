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
 * Background service to manage playlist storage, expansion etc.
 */
public class Radio257944_PlaylistManager extends IntentService {
	
	/** Use to create load intent */
	static Intent createLoadIntent(Context aContext, String aFilePath) {
		Intent intent = new Intent(LOAD_PLAYLIST_FROM_FILE_ACTION, null, aContext, Radio257944_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, aFilePath);
		// Zero overrides the 24-hour default read in onHandleIntent, because loadPlaylist accepts
		// a playlist of any age when the limit is zero or less.
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return intent;
	}

	/** This function attempts to load the playlist identified by the file name passed in on the 
	 * intent that started the service.
	 * @param savedPlaylistFilePath the file in which the playlist was saved
	 * @param maxAgeInMillisecs The age, in milliseconds, that a cached playlist can be. If the playlist is older than that, then it
	 * will not be loaded and null returned. Also, the playlist will not be loaded if a future timestamp is recorded in it.
	 * A value of zero or less accepts any age.
	 * @return the playlist, if load successful and its age satisfies the passed max age in millisecs. Otherwise returns null.  
	 */
    private Playlist loadPlaylist(String savedPlaylistFilePath, long maxAgeInMillisecs) {
		Playlist playlist = null;

    	// Kept in a field rather than a local so onStartCommand and onDestroy, running on the main
    	// thread, can cancel this loader while it reads.
    	storage = new Playlist.PlaylistLoader();
    	if (storage != null) {
    		try {
    			// The clock is read before loading, so time spent reading the file is not counted
    			// in the playlist's age.
    			long now = System.currentTimeMillis();
    			storage.load(this, savedPlaylistFilePath);
    			// A cancelled load that throws nothing sets no status here. When called from
    			// onHandleIntent it stays LOADING and null is returned. A failed one sets
    			// ERROR_LOADING.
    			if (!storage.isCancelled() && !storage.hasFailed()) {
    				// Example: saved 1,000 ms ago gives freshness 1,000, accepted under the
    				// 86,400,000 ms default. A timestamp in the future gives a negative value,
    				// which is rejected unless the limit is zero or less.
    				long freshness = now - storage.timestamp;
    				if (maxAgeInMillisecs <= 0L || (freshness >= 0L && freshness <= maxAgeInMillisecs)) {
    					// Create playlist from saved representation
    					playlist = storage.getPlaylist(this);
    					setStatus(PlaylistStatus.FRESH);
    				} else setStatus(PlaylistStatus.STALE);
    			} else if (storage.hasFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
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

	/** Reads the manager's shared preferences to remember status between calls */
	static PlaylistStatus readStatus(ContextWrapper aContext) {
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This file name must match the one in setStatus, or status written there is never read
		// here.
		SharedPreferences preferences = aContext.getSharedPreferences("com.mivorio.dev665279.app975260.Radio257944.PlaylistManager", Context.MODE_PRIVATE); 
		if (preferences != null && preferences.contains(STATUS_PARAM)) {
			// The stored string must still name a PlaylistStatus constant, since Enum.valueOf
			// throws IllegalArgumentException for any other name.
			status = PlaylistStatus.valueOf(preferences.getString(STATUS_PARAM, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/* Used to build up the action constants below */
	private static final String PREFIX = "com.mivorio.dev665279.app975260.Radio257944.PlaylistManager.";
	/* Used to build up the extra parameter names below */
	private static final String EXTRA_PREFIX = "com.mivorio.dev665279.app975260.PlaylistManager.";
	/** Prefix shared by the action and broadcast names */
	public static String getActionPrefix() {
		return PREFIX;
	}
	/**
	 * Key inside the preferences file; it is not the same string as STATUS_EXTRA, which names the
	 * broadcast parameter.
	 */
	private static final String STATUS_PARAM = "STATUS";
	/** Action to load the playlist. 
	 * Extra parameters required:
	 * <ul>
	 * <li>{@link #FILENAME_EXTRA} identifying the file in which the playlist is saved</li>
	 * <li>?[ {@link #MAX_AGE_MILLISECS_EXTRA} the age of cached playlist data, in milliseconds]</li></ul> 
	 * Broadcasts {@link #PLAYLIST_LOADED_BROADCAST_ACTION} if load was successful,
	 * {@link #PLAYLIST_NOT_LOADED_BROADCAST_ACTION} if no playlist could be loaded
	 * or {@link #ERROR_BROADCAST_ACTION} otherwise */ 
	public static final String LOAD_PLAYLIST_FROM_FILE_ACTION = PREFIX + "action.LOAD";
	/** Action to save the current playlist. 
	 * Extra parameters required:
	 * <ul>
	 * <li>{@link #FILENAME_EXTRA} identifying the file in which to save the playlist</li></ul>
	 * Broadcasts {@link #PLAYLIST_SAVED_BROADCAST_ACTION} if save was successful
	 * or {@link #ERROR_BROADCAST_ACTION} otherwise */
	public static final String SAVE_PLAYLIST_ACTION = PREFIX + "action.SAVE";
	/** Action to expand the current playlist. 
	 * Extra parameters required:
	 * <ul>
	 * <li>{@link #TRACKS_RES_ID_EXTRA}, {@link #TITLES_RES_ID_EXTRA}, {@link #DESCRIPTIONS_RES_ID_EXTRA} and {@link #TRACKTYPES_RES_ID_EXTRA}
	 *     identifying the resources in which to find the template data</li>
	 * <li>{@link #FILENAME_EXTRA} identifying the save file for the expanded playlist</li> 
	 * <li>? [{@link #SAVE_AFTER_EXPANDING_EXTRA}] - whether to save the playlist after expanding it</li></ul> 
	 * Broadcasts {@link #PLAYLIST_EXPANDED_BROADCAST_ACTION} if expansion was successful
	 * or {@link #ERROR_BROADCAST_ACTION} otherwise */
	public static final String EXPAND_PLAYLIST_ACTION = PREFIX + "action.EXPAND";
	/** Action to cancel the current playlist task, if any. 
	 * Broadcasts {@link #ERROR_BROADCAST_ACTION} if the task had to be cancelled. */
	public static final String CANCEL_PLAYLIST_TASK_ACTION = PREFIX + "action.CANCEL";
	/** Parameter name for an int representing the id of a String array in Resources which holds entries for each track, replaced
	 * into the playlist template provided.*/ 
	public static final String TRACKS_RES_ID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
	/** Parameter name for an int representing the id of a String array in Resources which holds entries for the title of each
	 * track, replaced into the playlist template provided.*/ 
	public static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	/** Parameter name for an int representing the id of a String array in Resources which holds entries for the description
	 * of each track, replaced into the playlist template provided.*/ 
	public static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	/** Parameter name for an int representing the id of a String array in Resources which holds entries for the type of 
	 * each track, replaced into the playlist template provided.*/ 
	public static final String TRACKTYPES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/** Parameter name for the name of the file to/from which to save/load/overwrite a playlist*/ 
	public static final String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
	/** Parameter name for the boolean flag indicating whether to save the playlist after expanding it.*/ 
	public static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/** Parameter name for the String indicating the status of the manager*/ 
	public static final String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";
	/** Parameter name for the String indicating the id of the playlist involved in the action*/ 
	public static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/** Parameter name for the long int indicating the maximum acceptable age of a cached playlist, in milliseconds. Default is
	 * 24 hours. */ 
	public static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * Broadcast names also start with PREFIX, so getActionPrefix matches them; extra names use
	 * EXTRA_PREFIX and do not.
	 */
	private static final String BROADCAST_PREFIX = PREFIX +"broadcast.";
	/** Broadcast action to indicate that the playlist has been loaded.
	 * Parameters include:
	 * <ul>
	 * <li>{@link #FILENAME_EXTRA} the file used to load the playlist</li>
	 * <li>{@link #PLAYLIST_ID_EXTRA} the id of the playlist in case it's needed.</li>
	 * </ul> */
	public static final String PLAYLIST_LOADED_BROADCAST_ACTION = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	/** Broadcast action to indicate that the playlist has been saved.
	 * Parameters include:
	 * <ul>
	 * <li>{@link #FILENAME_EXTRA} the file used to save the playlist</li>
	 * </ul> */
	public static final String PLAYLIST_SAVED_BROADCAST_ACTION = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	/** Broadcast action to indicate that the playlist has been expanded.
	 * Parameters include:
	 * <ul>
	 * <li>{@link #PLAYLIST_ID_EXTRA} the id of the playlist in case it's needed.</li>
	 * </ul> */
	public static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	/** Broadcast action to indicate that the playlist could not be loaded.
	 * Parameters include:
	 * <ul>
	 * <li>{@link #FILENAME_EXTRA} the file used to load the playlist</li>
	 * <li>{@link #STATUS_EXTRA} to detail the status of the loader in case it's needed.</li>
	 * </ul> */
	public static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	/** Broadcast action to indicate that a playlist task failed or was cancelled.
	 * Parameters include:
	 * <ul>
	 * <li>{@link #FILENAME_EXTRA} the file used to load or save the playlist</li>
	 * <li>{@link #PLAYLIST_ID_EXTRA} the id of the playlist in case it's needed.</li>
	 * <li>{@link #STATUS_EXTRA} to detail the status of the loader in case it's needed.</li>
	 * </ul> */
	public static final String ERROR_BROADCAST_ACTION = BROADCAST_PREFIX + "ERROR";

	/**
	 * Static, so it outlives each service instance. Successful loads and expansions replace it,
	 * and saves read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onHandleIntent runs on the IntentService worker thread, while
	 * onStartCommand and onDestroy run on the main thread.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set only by a cancel intent in onStartCommand.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist aPlaylist) {
		currentPlaylist = aPlaylist;
	}
	/**
	 * Goes by the persisted status, so it can be asked without a running service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper aContext) {
		boolean isWorking = false;
		PlaylistStatus status = readStatus(aContext);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) isWorking = true;
		return isWorking;
	}
	static boolean isExpanding(ContextWrapper aContext) {
		return readStatus(aContext) == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper aContext) {
		boolean isWorking = false;
		PlaylistStatus status = readStatus(aContext);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) isWorking = true;
		return isWorking;
	}

	public Radio257944_PlaylistManager() {
		// The name given to IntentService is used for its worker thread.
		super("Radio257944_PlaylistManager");
	}

	@Override
	public void onCreate() { 
		super.onCreate();
		// Init broadcasting as local as it's only consumed internally.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}   

	@Override
	public void onDestroy() { 
		// Stop any unfinished storage work, but do not interfere with saving if at all possible!
		if (status != PlaylistStatus.SAVING) {
			if (storage != null && (storage.isLoading() || storage.isRunning())) 
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// The expander is cancelled whatever the status, including while saving.
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	/** Carries out the load, expand or save action requested by the intent. */
	@Override 
	protected void onHandleIntent(Intent wantedAction) {
		if (wantedAction != null) {
			String action = wantedAction.getAction();
			// Saved playlist load requested
			if (LOAD_PLAYLIST_FROM_FILE_ACTION.equals(action)) {
				// Persisted before the extras are read, so isLoadingOrExpanding reports true for
				// the whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = wantedAction.getStringExtra(FILENAME_EXTRA);
				// When the extra is absent the limit is 24 hours, that is 86,400,000 ms.
				long maxAgeInMilliSecs = wantedAction.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 
						24L * 60L * 60L * 1000L /* 24 hours */); 
				// A null or empty name ends in ERROR_LOADING without creating a loader.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);
					// Cancellation arrives from another thread while loading, so it is checked
					// after the load returns. A playlist loaded meanwhile is then discarded and
					// currentPlaylist stays as it was.
					if (cancelled || (storage != null && storage.isCancelled())
							|| (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								// AudioService hears of the new playlist before it is broadcast.
								AudioService.onPlaylistLoaded(playlist);
								Intent notificationIntent = new Intent();
								notificationIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
								notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist changes only on a load that finished uncancelled
								// with a fresh playlist.
								currentPlaylist = playlist;
								notificationIntent.putExtra(FILENAME_EXTRA, filename);
								notificationIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
								broadcaster.sendBroadcast(notificationIntent);
							} 
						} else { 
							// Loading of saved playlist was not successful
							Intent notificationIntent = new Intent();
							notificationIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
							notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here status is STALE, NOT_FOUND or ERROR_LOADING.
							notificationIntent.putExtra(STATUS_EXTRA, status.name());
							notificationIntent.putExtra(FILENAME_EXTRA, filename);
							broadcaster.sendBroadcast(notificationIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} // Playlist expansion requested
			else if (EXPAND_PLAYLIST_ACTION.equals(action)) { 
				boolean saveAfterExpanding = false;
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion always starts from currentPlaylist; with none set, ERROR_EXPANDING is
				// broadcast with no playlist id.
				Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist != null) {
					String playlistId = originalPlaylist.id;

					// Check that the template data has been supplied
					int tracksResId = wantedAction.getIntExtra(TRACKS_RES_ID_EXTRA, 0);
					int titlesResId = wantedAction.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descriptionsResId = wantedAction.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResId = wantedAction.getIntExtra(TRACKTYPES_RES_ID_EXTRA, 0);

					String filename = wantedAction.getStringExtra(FILENAME_EXTRA);
					// A null filename also passes this test; savePlaylist later rejects it with
					// ERROR_SAVING.
					if (!"".equals(filename)) 
						saveAfterExpanding = wantedAction.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

					Playlist expandedPlaylist = null;
					// A cancel that arrived before this point skips building altogether.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else if (originalPlaylist != null) {
						// All four resource ids default to 0 when their extra is missing, and
						// getStringArray throws Resources.NotFoundException for an id that names
						// no array.
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so a cancel can reach it. The builder receives
							// only id and title, so author, description, link and imageUrl are copied
							// across before expanding.
							this.expander = new Playlist.PlaylistBuilder(originalPlaylist.id,
									originalPlaylist.title);
							if (this.expander != null) {
								// Extract the template elements into separate String arrays
								String[] tracks = resources.getStringArray(tracksResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Build the list
								expander.author = originalPlaylist.author;
								expander.description = originalPlaylist.description;
								expander.link = originalPlaylist.link;
								expander.imageUrl = originalPlaylist.imageUrl;
								expandedPlaylist = expander.addTracks(tracks, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expansion takes precedence over a built playlist, which is
					// then dropped.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) { 
						// Record that expansion completed with success
						setStatus(PlaylistStatus.EXPANDED);
						// Inform audioservice that the current playlist has been replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						// Listeners hear of the expansion before the optional save, so
						// PLAYLIST_EXPANDED precedes PLAYLIST_SAVED or the error broadcast.
						if (expandedPlaylist != null) { // And inform our listeners.
							Intent notificationIntent = new Intent();
							notificationIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
							notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							notificationIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
							broadcaster.sendBroadcast(notificationIntent);
						}

						// Save the playlist if required
						if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE_PLAYLIST_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist is now; when it is null the result is
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, wantedAction.getStringExtra(FILENAME_EXTRA));
			} else if (CANCEL_PLAYLIST_TASK_ACTION.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Writes aPlaylist to saveFileName and broadcasts either PLAYLIST_SAVED or ERROR with status
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist aPlaylist, String saveFileName) {
		boolean saved = false;
		if (aPlaylist != null) {
			if (saveFileName != null && !"".equals(saveFileName)) {
				try {
					setStatus(PlaylistStatus.SAVING);
					// Kept in the field so onDestroy sees a loader, though it skips cancelling
					// while status is SAVING.
					storage = new Playlist.PlaylistLoader(aPlaylist);
					if (storage != null) {
						storage.save(this, saveFileName);
						// SAVED is recorded only after save returns without throwing.
						setStatus(PlaylistStatus.SAVED);
						Intent notificationIntent = new Intent();
						notificationIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
						notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notificationIntent.putExtra(FILENAME_EXTRA, saveFileName);
						broadcaster.sendBroadcast(notificationIntent);
						saved = true;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}	
			}
		}
		// A null playlist, a null or empty name, or an IOException all end here.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFileName, null);
		}
	}

	/** Companion to setStatus() */
	private void broadcastError(String aFileName, String aPlaylistId) {
		Intent notificationIntent = new Intent();
		notificationIntent.setAction(ERROR_BROADCAST_ACTION);
		notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read when broadcasting, so callers must call setStatus before
		// broadcastError.
		notificationIntent.putExtra(STATUS_EXTRA, status.name());
		if (aFileName != null)
			notificationIntent.putExtra(FILENAME_EXTRA, aFileName);
		if (aPlaylistId != null)
			notificationIntent.putExtra(PLAYLIST_ID_EXTRA, aPlaylistId);
		broadcaster.sendBroadcast(notificationIntent);		
	}

	/**
	 * The field is updated first so broadcasts read the new value. The persisted copy is what the
	 * static status queries see.
	 */
	private void setStatus(PlaylistStatus aStatus) {
		this.status = aStatus;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev665279.app975260.Radio257944.PlaylistManager", Context.MODE_PRIVATE); 
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS_PARAM, aStatus.name());
				// commit writes synchronously, so readStatus on another thread sees the new value
				// once this returns.
				editor.commit();
			}
		}
	}

	/* Handles the cancel intent as soon as it arrives instead of queueing it
	 * behind the running task, then stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		// Runs on the main thread, so a cancel takes effect while an earlier intent is still being
		// handled on the worker thread.
		if (intent != null) {
			String action = intent.getAction();
			if (CANCEL_PLAYLIST_TASK_ACTION.equals(action)) {
				cancelled = true;
				if (storage != null) storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				// Stopping the service leads to onDestroy, which repeats the cancellation of the
				// expander.
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass; it then reaches an empty branch in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
