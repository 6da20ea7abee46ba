/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: load a
 * playlist file, expand the current playlist from string-array resources, or save it to a file.
 * Each result goes out as a local broadcast. Progress is recorded by setStatus both in a volatile
 * field and in private SharedPreferences, so the static helpers can read it without a service
 * instance. The static currentPlaylist links the actions: a successful load or expand stores its
 * result there, and expand and save both work on it, so they need an earlier load. A cancel intent
 * acts in onStartCommand, on the main thread, so it can reach work already running on the worker
 * thread.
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

public class Radio257953_PlaylistManager extends IntentService {
	/**
	 * setStatus writes this on the worker thread and onDestroy reads it on the main thread;
	 * volatile makes the newest value visible there.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The status is also persisted in this preferences file, so getStatus and the is... helpers
	 * see the last value even after this service instance is gone.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev665279.app975260.Radio257953.PlaylistManager";
	private static final String PLAYLIST_STATUS_PREF = "STATUS";
	/**
	 * Every action and broadcast name below starts with this prefix; the extra keys use a shorter
	 * one and do not.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev665279.app975260.Radio257953.PlaylistManager.";
	private static final String ACTION_LOAD = "com.mivorio.dev665279.app975260.Radio257953.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev665279.app975260.Radio257953.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev665279.app975260.Radio257953.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev665279.app975260.Radio257953.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev665279.app975260.Radio257953.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev665279.app975260.Radio257953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev665279.app975260.Radio257953.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev665279.app975260.Radio257953.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev665279.app975260.Radio257953.PlaylistManager.broadcast.ERROR";
	private static final String FILENAME_EXTRA = "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE_EXTRA = "com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String STATUS_EXTRA = "com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID";
	private static final String FILES_RES_ID_EXTRA = "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set only in onStartCommand and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled; 
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it is shared by every instance of the service and by setCurrentPlaylist callers,
	 * and it outlives a destroyed service.
	 */
	private static Playlist currentPlaylist;
	
	public Radio257953_PlaylistManager() {
		super("Radio257953_PlaylistManager");
	}
	
	/**
	 * Builds an explicit intent for this service; the max age of 0 makes loadPlaylist skip the age
	 * check.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null,
				context, Radio257953_PlaylistManager.class);
		loadIntent.putExtra(FILENAME_EXTRA, playlistFilename);
		loadIntent.putExtra(MAX_AGE_EXTRA, (long) 0);
		//note: we pass in a max age of 0 which means to always load the playlist
		return loadIntent;
	}
	
	/**
	 * Returns the playlist only when the load succeeds and the file is fresh enough; in every
	 * other case it returns null and records why in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist loadedPlaylist = null;
		try {
			this.playlistLoader = new Playlist.PlaylistLoader();
			if (playlistLoader != null) {
				// get the age of the cached playlist file
				long now = System.currentTimeMillis();
				// now is read before load, so the time spent loading does not count toward the
				// age.
				playlistLoader.load(this, filename);
				if (playlistLoader.hasFailed())
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				// A cancelled load returns null without changing the status, so it stays LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
					return loadedPlaylist;
				long age = (now - playlistLoader.timestamp);
				// Example: max age 86400000 and a timestamp two hours back gives age 7200000, so
				// FRESH; 25 hours back gives STALE and null. A timestamp in the future gives a
				// negative age, which is STALE unless the max age is 0 or less.
				if (maxAgeInMillisecs <= 0 || (age >= 0 &&  age <= maxAgeInMillisecs)) {
					loadedPlaylist = playlistLoader.getPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
				}
				else {
					this.setStatus(PlaylistStatus.STALE);
				}
			}
		}
		catch (FileNotFoundException fileNotFound) {
			// FileNotFoundException is an IOException, so this catch must come before the general
			// one for NOT_FOUND to be reported instead of ERROR_LOADING.
			this.setStatus(PlaylistStatus.NOT_FOUND);
		} catch(IOException exception) {
			exception.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return loadedPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored; a stored string that is not a PlaylistStatus
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context
				.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_STATUS_PREF))
			status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_PREF,
					PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These checks read the persisted status, not the field, so they reflect the last setStatus of
	 * any instance, including one that has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	    // onHandleIntent and broadcastError send through this, so it must be set before any intent
	    // is handled, which onCreate ensures.
	    broadcastManager = LocalBroadcastManager.getInstance(this);		
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not interrupted. The loader is only moved to CANCELLED when the
		// status is not SAVING.
		if (status != PlaylistStatus.SAVING && this.playlistLoader != null &&
				(this.playlistLoader.isLoading() || this.playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// Unlike the loader, the expander is cancelled whatever the status is.
		if (this.playlistExpander != null &&
				(this.playlistExpander.isPending() || this.playlistExpander.isRunning()))
			this.playlistExpander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// check arguments
		if (intent == null) 
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			//start loading the playlist
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(FILENAME_EXTRA);
			// The default of 86400000 ms (24 hours) applies only when the extra is absent;
			// createLoadIntent always sets 0.
			final long maxAgeInMilliseconds = intent.getLongExtra(MAX_AGE_EXTRA,
					86400000L);
			//validate that the filename is not null
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else {
				Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
				// A cancel flag on the service, the loader or a leftover expander turns the whole
				// load into CANCELLED_LOADING, even if a playlist was returned.
				if (!cancelled && (this.playlistLoader == null || !this.playlistLoader.isCancelled()) &&
						(this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
					//if the playlist was loaded then send back a loaded broadcast message
					if (playlist != null) {
						if (playlist != null) {
							// AudioService is notified before the playlist is stored as
							// currentPlaylist.
							AudioService.onPlaylistLoaded(playlist);
							Intent outIntent = new Intent();
							outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
							//keep the loaded playlist as the current playlist
							currentPlaylist = playlist;
							//only the filename and the playlist id are sent, not the playlist itself
							outIntent.putExtra(FILENAME_EXTRA, filename);
							// Receivers get the playlist itself from getCurrentPlaylist, which is
							// set just above.
							outIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							broadcastManager.sendBroadcast(outIntent);
						}
					}
					else {
						//send the playlist not loaded broadcast message
						Intent outIntent = new Intent();
						// status is whatever loadPlaylist last set, such as NOT_FOUND, STALE or
						// ERROR_LOADING.
						outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						//include the status/reason why the playlist could not be loaded
						//and the filename that was tried
						outIntent.putExtra(STATUS_EXTRA, status.name());
						outIntent.putExtra(FILENAME_EXTRA, filename);
						broadcastManager.sendBroadcast(outIntent);
					}
				}
				else {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			// Expansion always starts from the static currentPlaylist, not from a playlist passed
			// in the intent.
			setStatus(PlaylistStatus.EXPANDING);
			//assume we will create an expander to expand the current playlist
			Playlist playlistToExpand = currentPlaylist;
			if (playlistToExpand != null) {
				Playlist playlist;
				String playlistId = playlistToExpand.id;
				boolean savePlaylist = false;
				//Rebuild the playlist entries to include the expanded entries
				//get the resource identifiers
				int filesResourceId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
				// All four resource ids must be given; a missing one defaults to 0, and
				// getStringArray cannot resolve 0, so it throws Resources.NotFoundException.
				int titlesResourceId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
				int descriptionsResourceId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
				int trackTypesResourceId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
				//get the filename for the expanded playlist (if any)
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// A null filename still passes this test, since "" does not equal null;
				// savePlaylist then rejects it and reports ERROR_SAVING.
				savePlaylist = (!"".equals(filename) &&
						intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));
				// A cancel that came before the build leaves currentPlaylist unchanged and ends
				// the intent here.
				if (cancelled) {
					playlist = null;
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				}
				else if (playlistToExpand != null) {
					//we will use the the resources to build an expanded playlist
					Resources resources = getResources();
					if (resources != null) {
						// The builder takes the id and title, and the copies below take the
						// remaining metadata, so the expanded playlist keeps the original's
						// identity.
						this.playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id,
								playlistToExpand.title);
						if (this.playlistExpander != null) {
							final String[] files = resources.getStringArray(filesResourceId);
							final String[] titles = resources.getStringArray(titlesResourceId);
							final String[] descriptions = resources.getStringArray(descriptionsResourceId);
							final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
							this.playlistExpander.description = playlistToExpand.description;
							this.playlistExpander.imageUrl = playlistToExpand.imageUrl;
							this.playlistExpander.author = playlistToExpand.author;
							this.playlistExpander.link = playlistToExpand.link;
							//add the playlist entries and then build the expanded playlist
							playlist = 
									this.playlistExpander
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
						else {
							playlist = null;
						}
					}
					else {
						playlist = null;
					}
				}
				else {
					playlist = null;
				}
				// A cancel during the build wins even if build returned a playlist, and
				// currentPlaylist is then left unchanged.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}					
				else if (playlist != null) {
					// Order: status EXPANDED, then AudioService, then currentPlaylist and the
					// broadcast; an optional save afterwards moves the status on to SAVING and
					// then SAVED or ERROR_SAVING.
					this.setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent outIntent = new Intent();
						outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						//keep the expanded playlist as the current playlist
						currentPlaylist = playlist;
						//only the playlist id is sent, not the playlist itself
						outIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
						broadcastManager.sendBroadcast(outIntent);
					}
					//save the expanded playlist to disk if they asked
					if (savePlaylist) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else {
				// With no loaded playlist there is nothing to expand, so both extras in the error
				// broadcast are left out.
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}	
		else if (ACTION_SAVE.equals(action)) {
			// With no current playlist, savePlaylist reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			//save the current playlist to disk (must have been loaded or expanded first)
			String filename = intent.getStringExtra(FILENAME_EXTRA);
			savePlaylist(currentPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			//cancelling is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches work already
		// running on the worker thread; the queued cancel intent itself does nothing in
		// onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				//cancel any playlist processing that is going on
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;			
				if (playlistExpander != null)
					playlistExpander.cancel();
				// stopSelf leads to onDestroy, which cancels whatever is still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Needs a non-null playlist and a non-empty filename; otherwise it goes straight to
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		//now save the playlist to disk
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, and because the status is SAVING, onDestroy leaves
			// this save running.
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader == null)
				return;
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				//send the playlist saved message
				Intent outIntent = new Intent();
				outIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				outIntent.addCategory(Intent.CATEGORY_DEFAULT);
				outIntent.putExtra(FILENAME_EXTRA, filename);
				broadcastManager.sendBroadcast(outIntent);
				return;
			}
			catch (IOException exception) {
				exception.printStackTrace();
			}
		} 
		// Reached for invalid arguments or an IOException from save; the SAVED path returns before
		// this.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously on the worker thread, so a getStatus call made right after
	 * already sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, 
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_STATUS_PREF, status.name());
				editor.commit();
			}
		}	
	}	

	/**
	 * The broadcast carries the current status field, so callers set the status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		//send the error message
		Intent outIntent = new Intent();
		outIntent.setAction(BROADCAST_ERROR);
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		//include the current status
		outIntent.putExtra(STATUS_EXTRA, status.name());  
		//include the filename and the playlist id if any
		if (filename != null)
			outIntent.putExtra(FILENAME_EXTRA, filename);
		if (playlistId != null)
			outIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		broadcastManager.sendBroadcast(outIntent);
	}

}
