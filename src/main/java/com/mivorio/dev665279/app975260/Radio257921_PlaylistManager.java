/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, and reports each
 * outcome to the rest of the app through local broadcasts. Every step records a PlaylistStatus
 * with setStatus, which also writes it to SharedPreferences, so the static helpers such as
 * isLoadingOrExpanding can read it from other components. A load puts the playlist in the static
 * currentPlaylist. Expand builds a new playlist from resource string arrays, using the current
 * playlist's id and metadata, then replaces currentPlaylist and may save it. Save writes
 * currentPlaylist to a file. Cancel is acted on in onStartCommand by setting a flag and marking
 * the loader and expander cancelled.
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

public class Radio257921_PlaylistManager extends IntentService {

	public static final String				NAME					= "Radio257921_PlaylistManager";
	/**
	 * Last status set on this instance. broadcastError and onDestroy read this field, not the
	 * stored preference.
	 */
	private volatile PlaylistStatus			status					= PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives any one service instance and is shared with getCurrentPlaylist
	 * callers. Expand and save act on it, so both end in an error status until a load succeeds or
	 * setCurrentPlaylist is called.
	 */
	private static Playlist	                currentPlaylist			= null;
	/**
	 * These three are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader	loader;
	private volatile Playlist.PlaylistBuilder	expander;
	private volatile boolean				cancelled;
	private LocalBroadcastManager			broadcaster;

	public static final String				ACTION_LOAD				= "com.mivorio.dev665279.app975260.Radio257921.PlaylistManager.action.LOAD";
	public static final String				ACTION_EXPAND			= "com.mivorio.dev665279.app975260.Radio257921.PlaylistManager.action.EXPAND";
	public static final String				ACTION_SAVE				= "com.mivorio.dev665279.app975260.Radio257921.PlaylistManager.action.SAVE";
	public static final String				ACTION_CANCEL			= "com.mivorio.dev665279.app975260.Radio257921.PlaylistManager.action.CANCEL";

	public static final String				BCAST_PLAYLIST_LOADED		= "com.mivorio.dev665279.app975260.Radio257921.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String				BCAST_PLAYLIST_NOT_LOADED	= "com.mivorio.dev665279.app975260.Radio257921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String				BCAST_PLAYLIST_EXPANDED		= "com.mivorio.dev665279.app975260.Radio257921.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String				BCAST_PLAYLIST_SAVED		= "com.mivorio.dev665279.app975260.Radio257921.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String				BCAST_ERROR				= "com.mivorio.dev665279.app975260.Radio257921.PlaylistManager.broadcast.ERROR";

	public static final String				EXTRA_FILENAME			= "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME";
	public static final String				EXTRA_FILES_RES_ID		= "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID";
	public static final String				EXTRA_TITLES_RES_ID		= "com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID";
	public static final String				EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String				EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String				EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String				EXTRA_PLAYLIST_ID		= "com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID";
	public static final String				EXTRA_STATUS			= "com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS";
	public static final String				EXTRA_MAX_AGE_MILLISECS	= "com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String				PREFS_NAME				= "com.mivorio.dev665279.app975260.Radio257921.PlaylistManager";
	private static final String				PREFS_STATUS			= "STATUS";

	public Radio257921_PlaylistManager() {
		super(NAME);
	}

	/**
	 * Build an intent that tells the service to load a playlist from the given file.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(context, Radio257921_PlaylistManager.class);
		intent.setAction(Radio257921_PlaylistManager.ACTION_LOAD);
		intent.putExtra(Radio257921_PlaylistManager.EXTRA_FILENAME, filename);
		// Zero turns off the staleness check in loadPlaylist, which only applies when maxAge is
		// positive. Intents that lack this extra get one day from onHandleIntent instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Attempt to load Playlist from disk.
	 * 
	 * @param filename
	 *            the name of the file to load
	 * @param maxAge
	 *            if positive and playlist older than this (specified in millisecs) then report status STALE
	 * @return null if file not found or too old, or a Playlist object.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Stored in the field rather than a local so that a cancel arriving in onStartCommand can
		// mark this loader while load runs.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		try {
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// Returns null. A failure sets ERROR_LOADING; on a cancel the status the caller set
			// stays in place.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			// Example: with maxAge 86,400,000 and an age of 90,000,000 the playlist is reported
			// STALE and null is returned. A negative age, meaning a timestamp later than now, is
			// also treated as stale.
			long ageOfFile = now - loader.timestamp;
			if (maxAge > 0L && ((ageOfFile < 0) || (ageOfFile > maxAge))) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
		}
		catch (FileNotFoundException fne) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
	 * the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFS_STATUS)) {
			String statusName = preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			currentStatus = PlaylistStatus.valueOf(statusName);
		}
		return currentStatus;
	}

	/**
	 * 
	 * @return prefix to use with intent actions.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev665279.app975260.Radio257921.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
		// without creating a loader.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field with one wrapping this playlist. onDestroy skips cancelling
		// the loader while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Notify UI that it can refresh
			Intent notifier = new Intent();
			notifier.setAction(BCAST_PLAYLIST_SAVED);
			notifier.addCategory(Intent.CATEGORY_DEFAULT);
			notifier.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(notifier);
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Update global app status. A copy is kept in SharedPreferences so that it can be read by service and activity.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences == null) {
			return;
		}
		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) {
			return;
		}
		editor.putString(PREFS_STATUS, status.name());
		// commit writes synchronously, so a readStatus call made right after this returns sees the
		// new value.
		editor.commit();
	}

	/**
	 * Send a broadcast so that the UI can handle the error.
	 * 
	 * @param filename
	 *            name of file if loading, saving, or expanding
	 * @param playlistId
	 *            id of the playlist if expanding
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Takes the status field, so callers must call setStatus before this to send the matching
		// error status.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Lifecycle methods
	 */

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager.
		broadcaster = LocalBroadcastManager.getInstance(this);		
	}

	@Override
	public void onDestroy() {
		// Cancel loading or expanding process
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before the filename is checked, so a bad filename still moves the
			// status from LOADING to ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// This one-day default applies only when the extra is absent. buildLoadIntent always
			// passes 0, which turns off the age check.
			final long oneDay = 86400000L;
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, oneDay);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Checked after loading returns. Any cancel signal gives CANCELLED_LOADING, which
			// replaces the status loadPlaylist set, even when a playlist was read.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				// AudioService gets the playlist before currentPlaylist is replaced and before the
				// UI broadcast goes out.
				AudioService.onPlaylistLoaded(playlist);
				if (playlist != null) {
					// Notify UI that it can refresh
					Intent notifier = new Intent();
					notifier.setAction(BCAST_PLAYLIST_LOADED);
					notifier.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					notifier.putExtra(EXTRA_FILENAME, filename);
					notifier.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(notifier);
				}
			}
			else {
				// Playlist not loaded 
				Intent notifier = new Intent();
				notifier.setAction(BCAST_PLAYLIST_NOT_LOADED);
				notifier.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status loadPlaylist left behind (STALE, NOT_FOUND or ERROR_LOADING)
				// so receivers can tell why.
				notifier.putExtra(EXTRA_STATUS, status.name());
				notifier.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(notifier);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			// Callers must supply all four array ids. A missing extra defaults to 0, which
			// getStringArray cannot resolve.
			int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs the extra set to true and a filename other than the empty string. A
			// missing filename gets past this test, and savePlaylist then rejects it with
			// ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
			Playlist expansion = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// Create an expander that will handle the playlist expansion
					expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
					if (expander != null) {
						String[] files = resources.getStringArray(filesId);
						String[] titles = resources.getStringArray(titlesId);
						String[] descriptions = resources.getStringArray(descriptionsId);
						String[] trackTypes = resources.getStringArray(trackTypesId);
						expander.description = playlist.description;
						expander.author = playlist.author;
						expander.imageUrl = playlist.imageUrl;
						expander.link = playlist.link;
						// The four arrays are passed together to addTracks, and build produces the
						// expanded playlist.
						expansion = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Checked after build. A cancelled expander gives CANCELLED_EXPANDING even when an
			// expansion was produced.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expansion != null) {
				setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(expansion);

				// Broadcast ACTION_PLAYLIST_EXPANDED so that activities can use the playlist
				if (expansion != null) {
					// Notify UI that it can refresh
					Intent notifier = new Intent();
					notifier.setAction(BCAST_PLAYLIST_EXPANDED);
					notifier.addCategory(Intent.CATEGORY_DEFAULT);
					// From here on, a later ACTION_SAVE writes the expanded playlist, not the one
					// that was loaded.
					currentPlaylist = expansion;
					notifier.putExtra(EXTRA_PLAYLIST_ID, expansion.id);
					broadcaster.sendBroadcast(notifier);
				}

				if (saveAfterExpanding) {
					// savePlaylist moves the status on to SAVING, then to SAVED or ERROR_SAVING,
					// so EXPANDED does not stay stored.
					savePlaylist(expansion, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again, or ERROR_SAVING if its inputs are invalid.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {

		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs as soon as the intent arrives. onHandleIntent handles queued
			// intents one at a time, so a cancel handled there would only run after the work it
			// targets. The intent is still passed to super below, and its branch in onHandleIntent
			// does nothing.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();					
				}
				// Asks the service to stop, which leads to onDestroy cancelling any running loader
				// or expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
