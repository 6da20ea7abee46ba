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
 * IntentService that runs LOAD, EXPAND and SAVE requests one at a time on its worker thread and
 * reports each result as a local broadcast. The status is also persisted, so other components can
 * query it through the static is*() methods.
 */
public class Radio257890_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "com.mivorio.dev665279.app975260.Radio257890.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = ACTION_PREFIX +  "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;	// There are 86,400,000 milliseconds in a day.
	
	/**
	 * ACTION_PREFIX without its trailing dot, i.e.
	 * "com.mivorio.dev665279.app975260.Radio257890.PlaylistManager".
	 */
	private static final String PREFS = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so the loaded playlist outlives this service instance, which stops once its queue is
	 * empty. EXPAND and SAVE read their input from here.
	 */
	private static Playlist loadedPlaylist;
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand() and onDestroy() run on the main thread while
	 * onHandleIntent() runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	private volatile boolean cancelled;
	
	public Radio257890_PlaylistManager() {
		super("Radio257890_PlaylistManager");
	}
	
	/**
	 * Creates an intent with action ACTION_LOAD that can be passed to startService() to load the specified playlist
	 * file.  The maximum age is set to 0, so the age of the file is not checked.  Results of the load request
	 * are broadcast using LocalBroadcastManager.
	 *
	 * @param context The Context in which to create the starting Intent
	 * @param filename The filename (without directory) of the file in the app's internal storage to load.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio257890_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Loads a playlist file from internal storage.  If maxAge is positive and the file is older than maxAge
	 * milliseconds, the playlist is not loaded.
	 * 
	 * @param filename The filename (without directory) of the file containing the playlist.
	 * @param maxAge The number of milliseconds allowed since the file was written, or 0 for no limit.
	 * @return A Playlist object containing the loaded playlist, or null if the playlist was not loaded.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return null;
		}
		
		try {
			// Taken before reading, so the time spent loading doesn't count toward the file's age.
			long playlistReadTimestampMillisecs = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			
			// A cancelled load returns null and leaves the status the caller set; a failed one
			// sets ERROR_LOADING.
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
				if (maxAge > 0) {
					// Example: with maxAge 86,400,000 and a file written 25 hours earlier, the
					// difference is 90,000,000, so it is STALE. A negative difference means the
					// stored timestamp is later than the read time.
					if ((playlistReadTimestampMillisecs - playlistLoader.timestamp < 0) || (playlistReadTimestampMillisecs - playlistLoader.timestamp > maxAge)) {
						// Playlist file is older than maxAge milliseconds, or its timestamp lies in the future
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
			else if (playlistLoader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Gets the current playlist loading/expanding/saving status stored in the app's SharedPreferences.
	 * 
	 * @return A PlaylistStatus containing the current playlist loading/expanding/saving status.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS, MODE_PRIVATE);
		// A missing key yields UNKNOWN.
		if ((prefs != null) && prefs.contains(PREF_STATUS)) {
			// valueOf() throws if the stored string is not a current constant name, so renaming a
			// PlaylistStatus constant breaks status already stored under the old name.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Gets the prefix for playlist manager actions.
	 * 
	 * @return The prefix for playlist manager actions.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	
	/**
	 * Sets the currently loaded playlist to the specified Playlist object.
	 * 
	 * @param playlist The playlist to be set as the currently loaded playlist.
	 */
	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
	 * broadcast. Success broadcasts PLAYLIST_SAVED and returns early to skip that path.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);

			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			
			try {
				playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(Radio257890_PlaylistManager.EXTRA_FILENAME, fileName);
				
				broadcastManager.sendBroadcast(broadcastIntent);
				
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * The field is set first because broadcastError() reads it. commit() writes synchronously, so
	 * readStatus() sees the new value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences prefs = this.getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			android.content.SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * EXTRA_STATUS carries the current status, so setStatus() must be called before this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
		
		return;
	}
	
	/**
	 * Gets a reference to the currently loaded playlist, if any.
	 * 
	 * @return A reference to the currently loaded playlist, if any, otherwise null.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Checks if there is an expanding playlist in progress.
	 * 
	 * @return True if there is an expanding playlist in progress, otherwise false.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Checks if there is a loading playlist in progress.
	 * 
	 * @return True if there is a loading playlist in progress, otherwise false.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here, and also as saving in isSavingOrExpanding(), since an expand can
		// end with a save.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Checks if there is a saving playlist in progress.
	 * 
	 * @return True if there is a saving playlist in progress, otherwise false.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);		
	}
	
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {	// Let saves complete
			if ((playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, unlike the loader above.
		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			Intent broadcastIntent ;
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent() always puts 0, so the one-day default only applies to intents
				// built without this extra.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlistToLoad = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a cancel during loading is
					// reported as CANCELLED_LOADING even if a playlist was read.
					if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlistToLoad != null) {
						AudioService.onPlaylistLoaded(playlistToLoad);
						if (playlistToLoad != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sending, so receivers that call getLoadedPlaylist()
							// get the new playlist.
							setLoadedPlaylist(playlistToLoad);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistToLoad.id);
							
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToExpand = getLoadedPlaylist();
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					String playlistIdToExpand = playlistToExpand.id;
					// All four IDs default to 0, and getStringArray(0) throws
					// Resources.NotFoundException, so callers must supply every one.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saves only when the flag is true and the filename isn't empty. A null
					// filename passes this test, and savePlaylist() then rejects it with
					// ERROR_SAVING.
					boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPlaylist = null;
		
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
		
								playlistExpander.description = playlistToExpand.description;
								playlistExpander.imageUrl = playlistToExpand.imageUrl;
								playlistExpander.link = playlistToExpand.link;
								playlistExpander.author = playlistToExpand.author;
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked before the result, so a cancel during the build is reported as
					// CANCELLED_EXPANDING.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistIdToExpand);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setLoadedPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
												
						// Runs after the EXPANDED broadcast, so the status then moves on to SAVING
						// and SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistIdToExpand);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlistToSave = getLoadedPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlistToSave, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Runs on the main thread for every start before the intent is queued, so CANCEL takes effect
	 * while a job is still running. The CANCEL intent is still passed to super and later ignored
	 * by onHandleIntent().
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
