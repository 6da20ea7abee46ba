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
 * An {@link IntentService} subclass for managing playlists.
 */
public class Radio257892_PlaylistManager extends IntentService {
	
	/**
	 * Returns the prefix of this manager's actions and broadcasts.
	 */
	public static String getActionPrefix() {
		// Actions and broadcasts use this prefix; extras use a separate prefix, so use the
		// constants.
		return "com.mivorio.dev665279.app975260.Radio257892.PlaylistManager.";
	}
	
    // Shared preferences to store status.
    private static final String PREFERENCES = "com.mivorio.dev665279.app975260.Radio257892.PlaylistManager";
    
    /**
     * The preference holds a PlaylistStatus name; readStatus parses it back with valueOf.
     */
    private static final String STATUS_PREF = "STATUS";
    
    // Broadcast receiver actions.  The suffix is determined by the action.
    private static final String BROADCAST = getActionPrefix()+"broadcast.";
    
    /**
     * Action to load a parsed playlist into memory.
     * Extras:
     * <ul>
     * <li>{@link #FILENAME}
     * <li>{@link #MAX_AGE_MILLISECS}
     * </ul>
     */
    private static final String ACTION_LOAD = getActionPrefix()+"action.LOAD";
    
    /**
     * Action to expand the current playlist.
     * Extras:
     * <ul>
     * <li>{@link #FILES_RES_ID}
     * <li>{@link #TITLES_RES_ID}
     * <li>{@link #DESCRIPTIONS_RES_ID}
     * <li>{@link #TRACK_TYPES_RES_ID}
     * <li>{@link #FILENAME}
     * <li>{@link #SAVE_AFTER_EXPANDING}
     * </ul>
     */
    private static final String ACTION_EXPAND = getActionPrefix()+"action.EXPAND";
    
    /**
     * Action to save the current playlist to a file.
     * Extras:
     * <ul>
     * <li>{@link #FILENAME}
     * </ul>
     */
    private static final String ACTION_SAVE = getActionPrefix()+"action.SAVE";
    
    /**
     * Action to cancel loading (or expanding).
     */
    private static final String ACTION_CANCEL = getActionPrefix()+"action.CANCEL";

    /**
     * Broadcast action to indicate that the playlist was loaded into memory.
     * Extras:
     * <ul>
     * <li>{@link #FILENAME}
     * <li>{@link #PLAYLIST_ID}
     * </ul>
     */
	static final String PLAYLIST_LOADED = BROADCAST+"PLAYLIST_LOADED";
	
	/**
	 * Broadcast action to indicate that the playlist was not loaded into memory.
	 * Extras:
	 * <ul>
	 * <li>{@link #STATUS}
	 * <li>{@link #FILENAME}
	 * </ul>
	 */
	static final String PLAYLIST_NOT_LOADED = BROADCAST+"PLAYLIST_NOT_LOADED";
	
	/**
	 * Broadcast action to indicate that the playlist was successfully expanded.
     * Extras:
     * <ul>
     * <li>{@link #PLAYLIST_ID}
     * </ul>
	 */
	static final String PLAYLIST_EXPANDED = BROADCAST+"PLAYLIST_EXPANDED";
	
	/**
	 * Broadcast action to indicate that the playlist was successfully saved to
	 * a file.
     * Extras:
     * <ul>
     * <li>{@link #FILENAME}
     * </ul>
	 */
	static final String PLAYLIST_SAVED = BROADCAST+"PLAYLIST_SAVED";
	
	/**
	 * Broadcast action to indicate that an error occurred during
	 * load/expansion/saving, or that loading/expanding was cancelled.
     * Extras:
     * <ul>
     * <li>{@link #STATUS}
     * <li>{@link #FILENAME} (optional)
     * <li>{@link #PLAYLIST_ID} (optional)
     * </ul>
	 */
	static final String ERROR = BROADCAST+"ERROR";
	
    // Action and broadcast extras.
	 private static final String EXTRA = "com.mivorio.dev665279.app975260.PlaylistManager.extra.";
	    
	/**
	 * Extra with id for arrays of file names.
	 */
    private static final String FILES_RES_ID = EXTRA+"FILES_RES_ID";
    
	/**
	 * Extra with id for arrays of titles.
	 */
    private static final String TITLES_RES_ID = EXTRA+"TITLES_RES_ID";
    
	/**
	 * Extra with id for arrays of descriptions.
	 */
    private static final String DESCRIPTIONS_RES_ID = EXTRA+"DESCRIPTIONS_RES_ID";
    
	/**
	 * Extra with id for arrays of track types.
	 */
    private static final String TRACK_TYPES_RES_ID = EXTRA+"TRACK_TYPES_RES_ID";
    
	/**
	 * Extra with file name.
	 */
	static final String FILENAME = EXTRA+"FILENAME";
    
	/**
	 * Extra with max age of playlist in milliseconds.
	 * A value of 0 means the age is not checked.
	 */
	static final String MAX_AGE_MILLISECS = EXTRA+"MAX_AGE_MILLISECS";
    
	/**
	 * Extra boolean to indicate whether to save after expanding.
	 */
	static final String SAVE_AFTER_EXPANDING = EXTRA+"SAVE_AFTER_EXPANDING";
    
	/**
	 * Extra with playlist id.
	 */
	static final String PLAYLIST_ID = EXTRA+"PLAYLIST_ID";
	
	/**
	 * Extra with status (name of {@link PlaylistStatus}).
	 */
	static final String STATUS = EXTRA+"STATUS";
	
	/**
	 * Playlist currently in memory.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Loader used when loading or saving the current playlist.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Expander used when expanding the current playlist.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Current status of playlist loading/expanding.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set to indicate that cancel has been called.
	 */
	private volatile boolean cancelled;
	/**
	 * The broadcast manager to use for sending broadcasts.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Creates a new playlist manager.
	 */
	public Radio257892_PlaylistManager() {
		// This names the IntentService worker thread.
		super("Radio257892_PlaylistManager");
	}
	
	/**
	 * Creates an {@link Intent} that can be used to start load action.
	 * @param context the context
	 * @param fileName the file name, not {@code null}
	 * @return the created {@link Intent}
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent pli = new Intent(ACTION_LOAD, null,
				context, Radio257892_PlaylistManager.class);
		pli.putExtra(FILENAME, fileName);
		// A value of 0 turns off the age check for loads started through this intent.
		pli.putExtra(MAX_AGE_MILLISECS, 0L);
		return pli;
	}
	
	/**
	 * Runs in the current thread, since its called from a background thread.
	 * @param fileName the file name
	 * @param maxModifiedTimeDifference how old the file is allowed to be
	 * @return the playlist that was loaded, or {@code null} if unable to load
	 */
	private Playlist loadPlaylist(String fileName,
			long maxModifiedTimeDifference) {
		PlaylistStatus errorStatus = null;
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader == null) {
			return null;
		}
		try {
			// The time is taken before loading, and the age is now minus the file's timestamp.
			// With a limit of 86400000 and a file modified 90000000 ms earlier, the difference
			// exceeds the limit and the playlist is STALE.
			long modifiedTime = System.currentTimeMillis();
			loader.load(this, fileName);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long modifiedTimeDifference = modifiedTime-loader.timestamp;
				// A limit of 0 or less skips the age check. With a positive limit, a timestamp
				// later than now (negative difference) also counts as stale.
				if (maxModifiedTimeDifference > 0
						&& (modifiedTimeDifference < 0
							||modifiedTimeDifference > maxModifiedTimeDifference)) {
					// Playlist was too old.
	    			setStatus(PlaylistStatus.STALE);
	    			// The method returns null with status STALE, so the caller sends
	    			// PLAYLIST_NOT_LOADED.
	    			return null;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			} else if (loader.hasFailed()) {
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException must be caught before IOException because it is a subclass.
			errorStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
		}
		if (errorStatus != null) {
			// There was an error loading the playlist.
			setStatus(errorStatus);
		}
		return playlist;
	}
	
	/**
	 * Gets the current status.
	 * @param context the context (used to retrieve preferences)
	 * @return the playlist status
	 */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	// This is returned when no status has ever been stored.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences sprefs = context.getSharedPreferences(PREFERENCES,
    			Context.MODE_PRIVATE);
		if (sprefs != null && sprefs.contains(STATUS_PREF)) {
    		// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
    		// constant name.
    		status = PlaylistStatus.valueOf(sprefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Sets the current playlist.
	 * @param thePlaylist the playlist, {@code null} ok
	 */
	static void setCurrentPlaylist(Playlist thePlaylist) {
		currentPlaylist = thePlaylist;
	}
	
	/**
	 * Saves a playlist to a file.
	 * @param aPlaylist the playlist
	 * @param fileName the playlist file name
	 */
    private void savePlaylist(Playlist aPlaylist, String fileName) {
    	// A null or empty file name, or no playlist, fails at once with ERROR_SAVING.
    	if (aPlaylist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
    		return;
    	}
		setStatus(PlaylistStatus.SAVING);
		// The loader is kept in the field so onDestroy and cancel can see it.
		loader = new Playlist.PlaylistLoader(aPlaylist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, fileName);
			// Sent saved message.
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(FILENAME, fileName);
			broadcastManager.sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
    }
		    
	/**
	 * Sends an error broadcast.
	 * @param fileName the file name (optional)
	 * @param playlistId the playlist id (optional)
	 */
	private void broadcastError(String fileName, String playlistId) {
		// Send error broadcast.
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling, since the broadcast reports the field as it
		// stands.
		broadcast.putExtra(STATUS, status.name());
		if (fileName != null) {
			broadcast.putExtra(FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Gets the current playlist.
	 * @return the current playlist, may be {@code null}
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns whether expanding is under way.
	 * @param context the context
	 * @return {@code true} if expanding is under way
	 */
	static boolean isExpanding(ContextWrapper context) {
		// The status is read from preferences, so it can be checked without a service instance.
		return (readStatus(context)==PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns whether loading is under way.
	 * @param context the context
	 * @return {@code true} if loading or expanding is under way
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns whether saving is under way.
	 * @param context the context
	 * @return {@code true} if saving or expanding is under way
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel any expander or loader that is under way.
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

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent the intent being executed
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// There is nothing to process for a null intent.
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			// Load playlist from file.
			String fileName = intent
					.getStringExtra(FILENAME);
			long maxTimeDiff = intent
					.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			Playlist aPlaylist = loadPlaylist(fileName, maxTimeDiff);
			// The cancelled flag or a cancelled loader or expander may have been set from
			// onStartCommand while loadPlaylist ran. Cancellation wins over any loaded result.
			if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			if (aPlaylist != null) {
				// The audio service is told before the playlist is stored as current.
				AudioService.onPlaylistLoaded(aPlaylist);
				if (aPlaylist != null) {
					// Send loaded message.
					Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is set before broadcasting, so receivers calling
					// getCurrentPlaylist see the new one.
					currentPlaylist = aPlaylist;
					broadcast.putExtra(FILENAME, fileName);
					broadcast.putExtra(PLAYLIST_ID, aPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else {
				// Send error broadcast.
				Intent broadcast = new Intent();
				broadcast.setAction(PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// This carries the status left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
				broadcast.putExtra(STATUS, status.name());
				broadcast.putExtra(FILENAME, fileName);
				broadcastManager.sendBroadcast(broadcast);
			}
    	}
    	else if (ACTION_EXPAND.equals(action)) {
    		setStatus(PlaylistStatus.EXPANDING);
    		Playlist playlist = currentPlaylist;
    		String id = null;
    		Playlist aPlaylist = null;
    		if (playlist != null) {
	    		id = playlist.id;
				int filesResId = intent
						.getIntExtra(FILES_RES_ID, 0);
				int namesResId = intent
						.getIntExtra(TITLES_RES_ID, 0);
				int descriptionsResId = intent
						.getIntExtra(DESCRIPTIONS_RES_ID, 0);
				int typesResId = intent
						.getIntExtra(TRACK_TYPES_RES_ID, 0);
				String fileName = intent
						.getStringExtra(FILENAME);
				// A null file name passes the first test; savePlaylist then reports ERROR_SAVING.
				boolean save = (!"".equals(fileName)) && intent
						.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
	    		if (cancelled) {
	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, playlist.id);
	    			return;
	    		} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						if (expander != null) {
							// An id extra that is absent defaults to 0, which getStringArray
							// rejects with Resources.NotFoundException.
							final String[] fileNames = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(namesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] types = resources.getStringArray(typesResId);
		    				// The metadata not taken by the builder constructor is copied from the
		    				// current playlist.
		    				expander.description = playlist.description;
		    				expander.link = playlist.link;
							expander.imageUrl = playlist.imageUrl;
							expander.version = playlist.version;
							aPlaylist = expander
									.addTracks(fileNames, titles, descriptions, types)
									.build();
						}
					}
	    		}
	    		// The expander may be cancelled from onStartCommand or onDestroy during addTracks
	    		// or build.
	    		if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
    				return;
    			}
	    		if (aPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Notify audio service.
					AudioService.onPlaylistExpanded(aPlaylist);
		    		if (aPlaylist != null) {
		    			// Send broadcast.
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before the broadcast, so receivers read
						// the expanded playlist.
						currentPlaylist = aPlaylist;
						broadcast.putExtra(PLAYLIST_ID, aPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
		    		}
	    			// The save runs only after the expanded broadcast. Status then goes SAVING,
	    			// then SAVED or ERROR_SAVING.
	    			if (save) {
	    				savePlaylist(aPlaylist, fileName);
	    			}
	    		} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			// Send error broadcast.
					broadcastError(null, id);
	    		}
    		} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
    			// Send error broadcast.
				broadcastError(null, null);
    		}
    	}
    	else if (ACTION_SAVE.equals(action)) {
    		setStatus(PlaylistStatus.SAVING);
    		Playlist aPlaylist = currentPlaylist;
			final String fileName = intent
					.getStringExtra(FILENAME);
    		savePlaylist(aPlaylist, fileName);
    	}
    	else if (ACTION_CANCEL.equals(action)) {
    		// Handled in onStartCommand.
    	}
    }
        
	/**
	 * Handles the cancel action as soon as the intent arrives, before it is
	 * queued for the worker thread.
	 * <p>
     * Sets the cancelled flag to {@code true} and stops the loader and
     * expander.
     * 
     * @param intent the service intent, may be {@code null}.
	 * @param flags additional data about this request
	 * @param startId a unique integer representing this specific request to
	 *            start
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
	    	final String action = intent.getAction();
	    	if (ACTION_CANCEL.equals(action)) {
	    		// Stop the service.
	    		cancelled = true;
	    		if (loader != null) {
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    		if (expander != null) {
	    			expander.cancel();
	    		}
	    		// Stopping lets onDestroy cancel the loader and expander as well.
	    		stopSelf();
	    	}
    	}
    	// The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
    	return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus playlistStatus) {
		// The field is kept alongside the preference because broadcastError reads the field.
		status = playlistStatus;
    	SharedPreferences sprefs = getSharedPreferences(PREFERENCES,
    			Context.MODE_PRIVATE);
		if (sprefs != null) {
			SharedPreferences.Editor editor = sprefs.edit();
			if (editor != null) {
	    		editor.putString(STATUS_PREF, playlistStatus.name());
	    		// commit writes synchronously, so readStatus elsewhere sees the new status once
	    		// this returns.
	    		editor.commit();
			}
		}
	}

}
