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
 * Service running on its own worker thread and handling playlist operations: it can load a playlist from a file, "expand" the currently loaded
 * playlist with the items listed in string array resources, and save a playlist to a file.<br>
 * The current status of the service is stored in a preference file, so that other components can query it with the static methods of this class.<br>
 * The results are reported through local broadcasts (PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR).<br>
 * A CANCEL action stops any running load or expansion. */
public class Radio257887_PlaylistManager extends IntentService
{
	// Private static constants ====================================================================
	/** Name of the worker thread */
	private static final String TAG = "Radio257887_PlaylistManager";

	/** Prefix of the actions and broadcasts of this service */
	private static final String ACTION_PREFIX = "com.mivorio.dev665279.app975260.Radio257887.PlaylistManager.";

	/** Prefix of the extras used by this service */
	private static final String EXTRA_PREFIX = "com.mivorio.dev665279.app975260.PlaylistManager.extra.";

	/** Action Intent, used to load a playlist file */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	/** Action Intent, used to save the currently loaded playlist to a playlist file */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/** Action Intent, used to expand the currently loaded playlist */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/** Action Intent, used to cancel any ongoing action */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/** Extra parameter giving the name of the (source or target) playlist file
	 * Expected value = string */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	/** Extra parameter used by a LOAD Intent, to pass the age (in milliseconds) above which the playlist file is considered stale. 0 disables the check.
	 * Expected value = long */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/** Extra parameter used by an EXPAND Intent, to pass the ID of the array resource containing the files of the items to add
	 * Expected value = int (resource id)*/
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	/** Extra parameter used by an EXPAND Intent, to pass the ID of the array resource containing the titles of the items to add
	 * Expected value = int (resource id)*/
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

	/** Extra parameter used by an EXPAND Intent, to pass the ID of the array resource containing the descriptions of the items to add
	 * Expected value = int (resource id)*/
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	/** Extra parameter used by an EXPAND Intent, to pass the ID of the array resource containing the track types of the items to add
	 * Expected value = int (resource id)*/
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/** Extra parameter (optional) used by an EXPAND intent, to instruct the service to save the newly expanded playlist to a file. If true, then it will save using the filename
	 * provided by the EXTRA_FILENAME parameter.
	 * Expected value = boolean. If not present 'false' is assumed */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/** Extra parameter of the broadcasts, giving the id of the concerned playlist
	 * Expected value = String (unique id of the playlist) */
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/** Extra parameter of the ERROR and PLAYLIST_NOT_LOADED broadcasts, giving the current status of the service
	 * Expected value = String (see PlaylistStatus.name()) */
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/** Preference file storing the status of this service */
	private static final String PREFERENCES_FILE = "com.mivorio.dev665279.app975260.Radio257887.PlaylistManager";
	
	/** Broadcast Intent, sent when a playlist was successfully loaded. Its EXTRA_FILENAME key gives the file name of the loaded playlist */
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	/** Broadcast Intent, sent when a playlist was successfully expanded. Its EXTRA_PLAYLIST_ID key gives the unique id of the expanded playlist */
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/** Broadcast Intent, sent when a playlist was successfully saved to a file. Its EXTRA_FILENAME key gives the file name of the saved playlist */
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/** Broadcast Intent, sent when a playlist could not be loaded. Its EXTRA_FILENAME key gives the file name of the playlist */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	/** Broadcast Intent, sent when an operation failed or was cancelled. Its EXTRA_STATUS key gives the status of the service */
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/** Default maximum age of a playlist file, when the LOAD intent gives none */
	private static final long MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	// Private static variables ====================================================================
	/** The Playlist currently loaded by this service. */
	private static Playlist currentPlaylist;

	// Private instance variables ==============================================================
	/** Loader used to read or write the playlist file */
	private volatile Playlist.PlaylistLoader loader;

	/** Builder used to expand the current playlist */
	private volatile Playlist.PlaylistBuilder expander;

	/** Used to broadcast Intents for other components of the app */
	private LocalBroadcastManager broadcaster;

	/** Set when the service receives a request to cancel the current task */
	private volatile boolean cancelled;

	/** The overall status of this service */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Public static methods =======================================================================
	/** Returns an intent used to load a playlist file
	 * @param context Context from which the intent is sent
	 * @param filename The name of the playlist file that the manager will load
	 * @return The LOAD intent */
	static Intent createLoadIntent(Context context, String filename)
	{
		// The explicit component makes this intent reach only this service; the action picks the
		// LOAD branch of onHandleIntent.
		Intent load = new Intent(ACTION_LOAD, null, context, Radio257887_PlaylistManager.class);
		load.putExtra(Radio257887_PlaylistManager.EXTRA_FILENAME, filename);
		
		// No age limit
		load.putExtra(Radio257887_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return load;
	}
	
	/** Returns the status of the service, as stored in its preference file
	 * @return The stored status ; or UNKNOWN if none is stored */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// Stays UNKNOWN when the preference file has no STATUS key yet, which is the case before
		// the service has ever run.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/** @return The prefix of the actions and broadcasts of this service */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/** Sets the currently loaded playlist.
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/** Returns whether the service is currently expanding the loaded playlist.
	 * @return if the current status is EXPANDING */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/** Returns whether the service is currently loading or expanding the playlist.
	 * @return if the current status is LOADING or EXPANDING */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/** Returns whether the service is currently saving or expanding the playlist.
	 * @return if the current status is SAVING or EXPANDING */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	// Private instance methods ====================================================================
	/** Saves the given playlist to a file.
	 * @param playlist The playlist to save. If NULL, this method fails.
	 * @param filename The name of the file to save the playlist to. If NULL or empty, this method fails. */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, skips the write and falls through to
		// ERROR_SAVING below.
		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so that onDestroy can tell a running save apart from a load.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null)
				return;
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast an Intent for receivers of the results
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
				return;
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		
		// Notify errors by status and broadcast
		setStatus(PlaylistStatus.ERROR_SAVING);
		// broadcastError reads the status field, so the status must be set before it is called.
		broadcastError(filename, null);
	}
	
	/** Stores the current status of the service in the preference file
	 * @param status The current status of the service */
	private void setStatus(PlaylistStatus status)
	{
		// The field feeds broadcastError and onDestroy. The preference copy serves getStatus in
		// other components.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null)
			{
				edit.putString("STATUS", status.name());
				// commit() writes synchronously, so the status is stored before the next step runs
				// or any broadcast goes out.
				edit.commit();
			}
		}
	}
	
	/** Sends an ERROR broadcast, with the current status, and the filename & playlist id when available
	 * @param filename The filename of the playlist ; or NULL
	 * @param playlistId The ID of the playlist ; or NULL */
	private void broadcastError(String filename, String playlistId)
	{
		// Broadcast an Intent to report the error
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcast);
	}
	
	/** @return The currently loaded Playlist */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	// Android lifecycle ===========================================================================
	/**
	 * Creates the service with its worker thread name.
	 */
	public Radio257887_PlaylistManager()
	{
		// TAG becomes the name of the IntentService worker thread.
		super(TAG);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set here, before any intent is handled, because every branch of onHandleIntent
		// broadcasts through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Stop the loader, unless it is saving
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		// Stop the expansion
		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	// Overrides ===================================================================================
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// If no intent, avoid doing anything else as well
		String action;
		// A null intent carries no action, so there is nothing to handle.
		if(intent == null)
			return;
		else
			action = intent.getAction();
		
		// LOAD a playlist file
		if(ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// An absent extra means a 1000 * 60 * 60 * 24 = 86,400,000 ms (24 h) limit.
			// createLoadIntent passes 0, which accepts any age.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
			
			if(fileName == null || "".equals(fileName))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				// Here the filename is null or empty. broadcastError adds it only when it is
				// non-null.
				broadcastError(fileName, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(fileName, maxAge);
			
			// A cancel can arrive three ways: the flag set by onStartCommand, the loader state, or
			// an expander cancelled during an earlier EXPAND. Any of them turns the result into
			// CANCELLED_LOADING.
			if(!cancelled && (loader == null || !loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled()))
			{
				if(playlist != null)
				{
					// AudioService is notified only after the status reads FRESH and no cancel
					// came in.
					AudioService.onPlaylistLoaded(playlist);
					
					// Broadcast an Intent with the newly loaded playlist
					if(playlist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast is sent, so receivers
						// calling getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcast);
					}
				} else {
					// Broadcast an Intent to report the failure
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// loadPlaylist leaves the reason in the status, for example STALE, NOT_FOUND
					// or ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(broadcast);
				}
					
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);

				broadcastError(fileName, null);
			}
		}
		
		// SAVE the current playlist to a playlist file
		else if(ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// A null currentPlaylist or a missing filename ends in ERROR_SAVING inside
			// savePlaylist.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			
		// EXPAND the current playlist with the items listed in the given array resources
		} else if(ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = currentPlaylist;
			// With no loaded playlist there is nothing to expand, so the error broadcast carries
			// neither filename nor id.
			if(playlist != null)
			{
				// The id is captured now because currentPlaylist is replaced further down.
				String playlistId = playlist.id;
				
				// Array resources listing the items to add
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				// Get the filename to save the expanded playlist to
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean savePlaylist;
				// "".equals(null) is false, so a missing filename still honours
				// SAVE_AFTER_EXPANDING, and the save then ends in ERROR_SAVING.
				if("".equals(filename))
					savePlaylist = false;
				else
					savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist newPlaylist;
				// A cancel received before this point skips building the expanded playlist.
				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				
					broadcastError(null, playlist.id);
					return;
				} else if(playlist != null) {
					Resources res = getResources();
					if(res != null)
					{
						// Kept in the field so that onStartCommand and onDestroy can cancel it
						// while addTracks runs.
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						if(expander != null)
						{
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
							// Copy parameters from the current playlist
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							expander.author = playlist.author;
							expander.link = playlist.link;
							
							newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						} else {
							newPlaylist = null;
						}
					} else {
						newPlaylist = null;
					}
				} else {
					newPlaylist = null;
				}
				
				// A cancel during the build wins over its result, and the built playlist is
				// dropped.
				if(expander != null && expander.isCancelled())
				{
					// The expansion was cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				
					broadcastError(null, playlistId);
					return;
				}
				
				if(newPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist.
					AudioService.onPlaylistExpanded(newPlaylist);
					
					// Broadcast an Intent with the newly expanded playlist
					if(newPlaylist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Swapped before sending, so receivers of PLAYLIST_EXPANDED read the
						// expanded playlist.
						currentPlaylist = newPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcaster.sendBroadcast(broadcast);
					}
					
					// Save expanded playlist to local file
					if(savePlaylist)
						savePlaylist(newPlaylist, filename);
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
				
					broadcastError(null, playlistId);
				}
				
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			
		} else if(ACTION_CANCEL.equals(action)) {
			// Cancelling is handled by onStartCommand()
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread. Handling CANCEL here lets it reach a task
		// already running on the worker thread. In onHandleIntent it would wait in the queue
		// behind that task.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if(loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if(expander != null)
				expander.cancel();
			
			stopSelf();

		}
		
		// The CANCEL intent is still queued, and it does nothing when it reaches onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	// Other methods ===============================================================================
	/** Loads a playlist from a local file
	 * @param fileName The name of the playlist file to load
	 * @param maxAge The age in milliseconds above which the file is considered stale ; 0 or less to accept any age
	 * @return The playlist built from the file ; or NULL if it couldn't be loaded
	 */
	private Playlist loadPlaylist(String fileName, long maxAge)
	{
		// Stored in the field before reading, so that a cancel from the main thread can reach this
		// loader.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if(loader != null)
		{
			PlaylistStatus result;
			try
			{
				long requestDate = System.currentTimeMillis();
				
				loader.load(this, fileName);
				// A cancelled read returns null without changing the status; a failed one sets
				// ERROR_LOADING.
				if(!loader.isCancelled() && !loader.hasFailed())
				{
					// Age counts from just before the read. For a 24 h limit, a file written 25 h
					// earlier has age 90,000,000 > 86,400,000 and is stale. A negative age (file
					// time in the future) is also rejected.
					long age = requestDate - loader.timestamp;
					
					// No point in loading a playlist if it's too old
					if(maxAge > 0 && (age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
						// Returning here keeps the STALE status, which onHandleIntent then reports
						// in PLAYLIST_NOT_LOADED.
						return null;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
				else if(loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			} catch(FileNotFoundException e) {
				// This catch must stay before IOException, since FileNotFoundException is a
				// subclass of it.
				result = PlaylistStatus.NOT_FOUND;
			} catch(IOException e) {
				e.printStackTrace();
				result = PlaylistStatus.ERROR_LOADING;
			}
			
			setStatus(result);
		}
		
		return playlist;
	}
}
