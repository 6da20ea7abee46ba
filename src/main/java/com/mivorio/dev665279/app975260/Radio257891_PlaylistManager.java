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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio257891_PlaylistManager extends IntentService {
	// The use of a volatile current status recording stops
	// the possibility of the current status value being read from a
	// different thread's cache than the one it was written into
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Stop a playlist load in progress
	private volatile boolean cancelled;

	// Object to perform playlist loading
	private volatile Playlist.PlaylistLoader loader;

	// Object to perform playlist expansion
	private volatile Playlist.PlaylistBuilder expander;

	// Playlist that has been loaded most recently
	private static Playlist loadedPlaylist;

	// Object for broadcasting local messages
	private LocalBroadcastManager broadcastManager;

	// Constants for action names
	private static final String ACTION_LOAD = "com.mivorio.dev665279.app975260.Radio257891.PlaylistManager.action.LOAD";
	/**
	 * The action and broadcast names all begin with the string returned by getActionPrefix().
	 */
	private static final String ACTION_EXPAND = "com.mivorio.dev665279.app975260.Radio257891.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev665279.app975260.Radio257891.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE = "com.mivorio.dev665279.app975260.Radio257891.PlaylistManager.action.SAVE";
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev665279.app975260.Radio257891.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev665279.app975260.Radio257891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev665279.app975260.Radio257891.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev665279.app975260.Radio257891.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.mivorio.dev665279.app975260.Radio257891.PlaylistManager.broadcast.ERROR";

	// Constants to identify names of extra data fields in intents
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS";


    public Radio257891_PlaylistManager() {
        // The name labels the worker thread that IntentService creates for onHandleIntent.
        super("Radio257891_PlaylistManager");
    }

    /**
	 * Creates an intent that starts this service to perform loading of a
	 * playlist. If the service is already performing a task this action will
	 * be queued.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {

		// The explicit class means only this service receives the intent. The action picks the
		// branch taken in onHandleIntent.
		Intent result = new Intent(ACTION_LOAD, null, context, Radio257891_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// 0 turns off the age check in loadPlaylist. Without this extra, onHandleIntent would fall
		// back to a 24 hour limit.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// 0 = allow any age

		return result;
	}

	/**
	 * Loads a playlist file. If successful the status is set to FRESH;
	 * otherwise the status is set to STALE if the playlist is older than
	 * maxAgeMillisecs, or to NOT_FOUND or ERROR_LOADING as appropriate. This
	 * must only be called from a worker thread.
	 * 
	 * @param filename
	 *            Name of file to load playlist from.
	 * @param maxAgeMillisecs
	 *            If age of the playlist is more than this number of
	 *            milliseconds old then STALE status will be set. A value of 0
	 *            will disable age checking.
	 * 
	 * @return The loaded Playlist object or null if it was not loaded (details
	 *         of the error are obtained from current status).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist result = null;

		// Read playlist file and build a playlist object
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Current time, used to work out the age of the playlist
				long start = System.currentTimeMillis();
				// load blocks on file access. start is taken before it, so age is measured from
				// when loading began.
				this.loader.load(this, filename);

				// If loading was cancelled or aborted just return nothing
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					// A failed load is reported as ERROR_LOADING. After a cancel, handleActionLoad
					// checks the cancel flags afterwards and reports CANCELLED_LOADING.
					if (!this.loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}

				// Calculate how old the playlist is
				long age = start - this.loader.timestamp;
				if (maxAgeMillisecs > 0
						&& (age < 0 || age > maxAgeMillisecs)) {
					// Playlist is too old to use
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// Playlist is good: use it.
				result = this.loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

			} catch (FileNotFoundException e) {
				// Playlist cannot be found
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				// Failed to load playlist
				e.printStackTrace();
				// FileNotFoundException is a subclass of IOException, so its catch must come first
				// or NOT_FOUND would never be set.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Reads the current status from storage. This is intended for use by
	 * activities that wish to determine the current playlist status but don't
	 * want to deal with the intents that are broadcast.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {

		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// The file name and the "STATUS" key must match those written in setStatus.
		SharedPreferences preferences = wrapper.getSharedPreferences(
				"com.mivorio.dev665279.app975260.Radio257891.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
			// constant. Renaming a constant therefore breaks reading a previously stored status.
			result = PlaylistStatus.valueOf(preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * Returns a string that may be used as the name of an action prefix for a
	 * local broadcast manager, to ensure that actions are uniquely identified
	 * against an application. This is public so that it can be used by separate
	 * activities, UI helpers, etc. to register intent receivers to the
	 * {@link LocalBroadcastManager}.
	 */
	public static String getActionPrefix() {
		// Must stay equal to the leading part of the ACTION_ constants above, or action names
		// built from it will not match the broadcasts.
		return "com.mivorio.dev665279.app975260.Radio257891.PlaylistManager.";
	}

	/**
	 * Sets the current loaded playlist.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		// Static, so the playlist is shared by every instance and outlives a stopped service.
		loadedPlaylist = playlist;
	}

	/**
	 * Saves a playlist to a file and notifies listeners of the result.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Save the playlist
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);

				// Playlist has now been saved: notify listeners
				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				// Returning skips the error status and broadcast below.
				return;	// success
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Playlist could not be saved
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
}
															
	/**
	 * Sets the current status of the service and writes the latest status
	 * values to shared preferences. This must only be called from the worker
	 * thread.
	 * 
	 * @param newStatus
	 *            New status to assign to this object.
	 */
	private void setStatus(PlaylistStatus newStatus) {

		// The field is set first because onDestroy reads it. commit() writes synchronously on the
		// calling thread, which is why this belongs on the worker thread.
		this.status = newStatus;

		// Save values in shared preferences
		SharedPreferences preferences = this
				.getSharedPreferences("com.mivorio.dev665279.app975260.Radio257891.PlaylistManager",
						Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error notification to listeners. This must only be called
	 * from the worker thread.
	 * 
	 * @param filename
	 *            Name of the file that an error occurred about, if relevant. If
	 *            not relevant then null should be passed in.
	 * @param playlistId
	 *            ID of playlist that error relates to, if relevant. If not
	 *            relevant then null should be passed in.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast an error notification including the relevant filename,
		// if appropriate
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries the last status set, so callers must call setStatus before this.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);

	}

	/**
	 * Returns the most recently-loaded playlist.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Indicates if the playlist manager is expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		// Reads the persisted status, so it reflects the last status written, not necessarily work
		// still running.
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Indicates if the playlist manager is loading a playlist. Expanding also
	 * counts as loading.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Indicates if the playlist manager is saving a playlist. Expanding also
	 * counts as saving.
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

    @Override
    public void onCreate() {
        super.onCreate();

		// Obtain manager for broadcasting status notifications
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// Ensure that any incomplete processing is brought to a halt
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null
					&& (this.loader.isLoading() || this.loader.isPending())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null) {
			if (this.expander.isRunning() || this.expander.isPending()) {
				this.expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * This is the main entry point for the playlist manager service. It
	 * processes intents that are sent to the service and performs all actions
	 * requested by them. This must only be called on a worker thread because it
	 * may cause blocking of access to file storage.
	 */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so readers see it
				// immediately.
				this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms. It applies only when the
				// extra is absent; createLoadIntent always passes 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                handleActionLoad(filename, maxAge);

            } else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);

                // A missing resource ID defaults to 0, which getStringArray rejects with
                // Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test because !"".equals(null) is true. savePlaylist
                // then rejects it with ERROR_SAVING.
                final boolean savePlaylist = (!"".equals(expandedFilename) && 
                		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                handleActionExpand(filesResId, titlesResId, 
                		descriptionsResId, trackTypesResId,
                		expandedFilename, savePlaylist);

            } else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                handleActionSave(filename);

            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Loads a playlist from a file and stores the result.
     *<p/>
     * This must only be called from the worker thread.
     */
    private void handleActionLoad(String filename, long maxAge) {

		// A file name is needed to load anything
		if (filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_LOADING);
			this.broadcastError(filename, null);
			return;
		}

		// Load and store the playlist
		Playlist playlist = loadPlaylist(filename, maxAge);

		// If the loading process was cancelled, report the cancellation
		if (this.cancelled) {
			this.setStatus(PlaylistStatus.CANCELLED_LOADING);
			this.broadcastError(filename, null);
			return;
		}
		if ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
			this.setStatus(PlaylistStatus.CANCELLED_LOADING);
			this.broadcastError(filename, null);
			return;
		}

		// Broadcast a notification that the operation has completed
		if (playlist != null) {
			// Let audio service know that this is now the current playlist
			AudioService.onPlaylistLoaded(playlist);

			if (playlist != null) {
				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_LOADED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// loadedPlaylist is assigned before the broadcast, so a receiver calling
				// getLoadedPlaylist gets the new playlist.
				Radio257891_PlaylistManager.loadedPlaylist = playlist;
				intent.putExtra(EXTRA_FILENAME, filename);
				intent.putExtra(EXTRA_PLAYLIST_ID,
						playlist.id);
				broadcastManager.sendBroadcast(intent);
			}

		} else {

			// Playlist could not be loaded: include the current status
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, this.status.name());
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		}
    }

    /**
     * Expands the current loaded playlist and stores the result.
     * <p/>
     * This must only be called from the worker thread.
     * 
     * @param filesResId
     *            Resource ID of string array containing file names for tracks.
     * @param titlesResId
     *            Resource ID of string array containing titles for tracks.
     * @param descriptionsResId
     *            Resource ID of string array containing descriptions for
     *            tracks.
     * @param trackTypesResId
     *            Resource ID of string array containing track types for tracks.
     * @param expandedFilename
     *            Name to save expanded playlist into.
     * @param savePlaylist
     *            True if the expanded playlist should be saved; False otherwise
     *            (only used if expandedFilename is not "").
     */
    private void handleActionExpand(int filesResId, int titlesResId, 
    		int descriptionsResId, int trackTypesResId,
    		String expandedFilename, boolean savePlaylist) {

		// Expand the playlist
    	Playlist playlist = null;
    	// Expansion starts from the static loaded playlist, so a LOAD must have succeeded first.
    	Playlist basePlaylist = Radio257891_PlaylistManager.loadedPlaylist;
    	if (basePlaylist == null) {
    		// Nothing has been loaded that could be expanded
    		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
    		this.broadcastError(null, null);
    		return;
    	}
    	// The ID is kept for the error broadcasts after the build.
    	String basePlaylistId = basePlaylist.id;
		if (this.cancelled) {
			// Indicate that expanding was cancelled
			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			this.broadcastError(null, basePlaylist.id);
			return;
		} else {
    	if (basePlaylist != null) {
    		Resources resources = this.getResources();
    		if (resources != null) {
    			this.expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
    			if (this.expander != null) {
    				// The four arrays are passed to addTracks side by side.
    				String[] files = resources.getStringArray(filesResId);
    				String[] titles = resources.getStringArray(titlesResId);
    				String[] descriptions = resources.getStringArray(descriptionsResId);
    				String[] trackTypes = resources.getStringArray(trackTypesResId);
    				this.expander.title = basePlaylist.title;
    				this.expander.description = basePlaylist.description;
    				this.expander.author = basePlaylist.author;
    				this.expander.imageUrl = basePlaylist.imageUrl;
    				playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();

    			}
    		}
    	}
		}

		// If the expander was cancelled, report the cancellation
		if (this.expander != null && this.expander.isCancelled()) {
			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			this.broadcastError(null, basePlaylistId);
			return;
		}

		if (playlist != null) {
			// Expanded playlist has now replaced the loaded one
			this.setStatus(PlaylistStatus.EXPANDED);

			// Let audio service know about the expanded playlist
			AudioService.onPlaylistExpanded(playlist);

			if (playlist != null) {
				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_EXPANDED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// Assigned before the broadcast so receivers see the expanded playlist.
				Radio257891_PlaylistManager.loadedPlaylist = playlist;
				intent.putExtra(EXTRA_PLAYLIST_ID,
						playlist.id);
				broadcastManager.sendBroadcast(intent);
			}

			// Save the expanded playlist if required
			if (savePlaylist) {
				// Saving follows the EXPANDED broadcast. Status then moves to SAVING, and on to
				// SAVED or ERROR_SAVING.
				this.savePlaylist(playlist, expandedFilename);
			}
		} else {
			// Indicate that expand action failed
			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
			this.broadcastError(null, basePlaylistId);
		}
	}

    /**
     * Saves the currently loaded playlist to a file.
     * <p/>
     * This must only be called from the worker thread.
     */
    private void handleActionSave(String filename) {

		// Saves whatever loadedPlaylist holds when this runs. If it is null, the result is
		// ERROR_SAVING.
		this.savePlaylist(Radio257891_PlaylistManager.loadedPlaylist, filename);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued. This lets a
			// cancel reach a task the worker is already running.
			if (ACTION_CANCEL.equals(action)) {
				// The flag is never reset in this instance, so LOAD or EXPAND requests already
				// queued will also report cancellation.
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		// The CANCEL intent is still queued by super, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
