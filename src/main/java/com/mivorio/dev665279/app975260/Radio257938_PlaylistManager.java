/*
 * Loads, expands and saves playlists on the IntentService worker thread, driven by LOAD, EXPAND,
 * SAVE and CANCEL intents whose actions start with getActionPrefix(). The static currentPlaylist
 * links the steps: a successful LOAD stores the loaded playlist, EXPAND rebuilds it with tracks
 * from resource arrays and replaces it, and SAVE writes it to a file. Every status change goes to
 * the volatile field and to shared preferences, so the static readStatus helpers can report
 * progress to other components. Results are sent as local broadcasts, and cancellation reaches the
 * running work through onStartCommand on the main thread.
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

public class Radio257938_PlaylistManager extends IntentService {

	// Status of most recent playlist operation
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Most recently loaded/expanded playlist, if any
	private static Playlist currentPlaylist = null;
	// Loads and saves playlist files
	private volatile Playlist.PlaylistLoader loader = null;
	// Builds (parses/expands) playlists
	private volatile Playlist.PlaylistBuilder expander = null;
	// True if the user has requested that current loading or expanding operation be cancelled
	private volatile boolean cancelled = false;
	// Broadcast manager
	private LocalBroadcastManager broadcastManager;

	/*
	 * PlaylistManager actions
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Max age 0 switches off the staleness check in loadPlaylist, because that check runs only
		// when maxAgeMillis > 0.
		Intent intent = new Intent(getActionPrefix() + "action.LOAD",
				null,
				context, Radio257938_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}


	/*
	 * Status of the current playlist operation, as persisted in shared preferences
	 */

	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// With no STATUS key the result stays UNKNOWN; valueOf throws IllegalArgumentException for
		// a stored string that is not a constant name.
		SharedPreferences sharedPreferences = wrapper.getSharedPreferences("com.mivorio.dev665279.app975260.Radio257938.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
			result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		// These helpers read the persisted status, not the instance field, so any component can
		// call them without a service instance.
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist newActive) {
		// Replaces the playlist that later EXPAND and SAVE requests act on.
		currentPlaylist = newActive;
	}

	public Radio257938_PlaylistManager() {
		super("Radio257938_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader field also holds the saving loader, so during SAVING it is left alone and the
		// save can finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME");
				// The 24-hour default (86,400,000 ms) applies only when the extra is absent;
				// createLoadIntent always sets 0.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 3600 * 1000);
				Playlist playlist = null;
				boolean loaded_playlist = false;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked before the result, so a cancelled request reports
				// CANCELLED_LOADING even if a playlist came back.
				if (this.cancelled || ((this.loader != null && this.loader.isCancelled())
						|| this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(filename, null);
					return;
				} else if (playlist != null) {
					loaded_playlist = true;
				} else {
					// STATUS carries whatever loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING.
					Intent notLoadedBroadcast = new Intent();
					notLoadedBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedBroadcast.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS", this.status.name());
					notLoadedBroadcast.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(notLoadedBroadcast);
					return;
				}
				if (loaded_playlist && playlist != null) {
					// Update AudioService with most recently loaded playlist
					AudioService.onPlaylistLoaded(playlist);
					Intent loadedBroadcast = new Intent();
					loadedBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					loadedBroadcast.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
					loadedBroadcast.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);
					broadcastManager.sendBroadcast(loadedBroadcast);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist_in, playlist_out;
				boolean expanded_playlist = false;
				// Takes a snapshot of the shared field so that later reassignments do not change
				// the playlist this request expands.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					// Read input parameters
					playlist_in = playlist;
					final String myPlaylistId = playlist.id;
					// An absent resource-id extra yields 0.
					final int files_res_id = intent.getIntExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titles_res_id = intent.getIntExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptions_res_id = intent.getIntExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int track_types_res_id = intent.getIntExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME");
					// A null filename gets past the empty-string test, so with the flag set
					// savePlaylist later reports ERROR_SAVING.
					final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Resources res = null;
					if (this.cancelled) {
						playlist_out = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlist.id);
						return;
					} else if (playlist_in != null && (res = getResources()) != null
							&& (this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title)) != null) {
						String[] files = res.getStringArray(files_res_id);
						String[] titles = res.getStringArray(titles_res_id);
						String[] descriptions = res.getStringArray(descriptions_res_id);
						String[] trackTypes = res.getStringArray(track_types_res_id);
						// Link, description and shuffle mode are copied so that the expanded
						// playlist keeps them; only the tracks come from the four arrays.
						this.expander.link = playlist.link;
						this.expander.description = playlist.description;
						this.expander.shuffleMode = playlist.shuffleMode;
						playlist_out = this.expander
								.addTracks(files, titles, descriptions, trackTypes)
								.build();
					} else {
						playlist_out = null;
					}
					// Cancellation wins over a built result, as in LOAD.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, myPlaylistId);
						return;
					} else if (playlist_out != null) {
						setStatus(PlaylistStatus.EXPANDED);
						expanded_playlist = true;
						// Hand the playlist to AudioService
						AudioService.onPlaylistExpanded(playlist_out);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, myPlaylistId);
						return;
					}
					if (expanded_playlist && playlist_out != null) {
						Intent performExpandBroadcast = new Intent();
						performExpandBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						performExpandBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast, so receivers calling
						// getCurrentPlaylist see the expanded playlist; the save runs afterwards
						// and moves status to SAVING and then SAVED or ERROR_SAVING.
						currentPlaylist = playlist_out;
						performExpandBroadcast.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);
						broadcastManager.sendBroadcast(performExpandBroadcast);
						if (saveAfterExpanding) {
							savePlaylist(playlist_out, filename);
						}
					}
				} else {
					// With no current playlist the error broadcast carries neither filename nor
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}

			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME");
				// A null currentPlaylist or filename ends in ERROR_SAVING plus an error broadcast.
				savePlaylist(currentPlaylist, filename);

			}else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread while onHandleIntent may be busy, so CANCEL must
		// act here to reach the running loader or builder. The cancelled flag is only ever set to
		// true, so later LOAD or EXPAND requests handled by the same instance report cancellation.
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
		{
			this.cancelled = true;
			if (this.loader != null)
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (this.expander != null)
				this.expander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent then ignores it.
		return super.onStartCommand(intent,flags,startId);
	}

	/*
	 * Utility methods
	 */

	public static String getActionPrefix() {
		// Every action and broadcast string is built on this prefix, so senders and receivers must
		// use the same one.
		return "com.mivorio.dev665279.app975260.Radio257938.PlaylistManager.";
	}

	/**
	 * Returns the playlist with status FRESH, or null with status STALE, NOT_FOUND or
	 * ERROR_LOADING; a cancelled load returns null and leaves the status as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist_out = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The time is taken before loading, so the load's own duration does not count
				// toward the age.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					if (this.loader.hasFailed()) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				long ageMillis = (now - this.loader.timestamp);
				// Example: with maxAgeMillis 86,400,000 and a timestamp 25 hours old, the age is
				// 90,000,000, which is too old and gives STALE; a timestamp in the future gives a
				// negative age and is also treated as stale.
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
				{ // The playlist we just loaded is too old to be useful
					this.setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist_out = this.loader.getPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist_out;
	}

	/**
	 * Wraps the playlist in a new loader and writes it. On success it sets SAVED and broadcasts
	 * the filename; null or empty input, or an IOException, falls through to ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist activePlaylist, String filename) {
		if (activePlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(activePlaylist);
			if (this.loader == null)
			{
				return;
			}
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first because sendError reads it.
		this.status = newStatus;
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev665279.app975260.Radio257938.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so readStatus in other components sees the new
				// value once this returns.
				editor.commit();
			}
		}
	}

	private void sendError(final String filename, final String playlist_id) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// STATUS comes from the current field, so callers must call setStatus before sendError.
		errorIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
			errorIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
		if (playlist_id != null)
			errorIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		// Null until a LOAD or EXPAND succeeds or setCurrentPlaylist assigns a playlist.
		return Radio257938_PlaylistManager.currentPlaylist;
	}

}
