/*
 * Runs playlist jobs for LOAD, EXPAND and SAVE intents on the IntentService worker thread, and
 * handles CANCEL intents in onStartCommand. Each step records a PlaylistStatus both in the
 * volatile status field and in private SharedPreferences, so the static is… helpers can read it
 * from other components. Results go out as local broadcasts. A loaded or expanded playlist goes to
 * AudioService and into the static lastPlaylist, which EXPAND and SAVE take as their input, so one
 * of those must succeed first. CANCEL runs on the main thread while work runs on the worker; it
 * sets flags and loader or builder state that the worker checks before it reports results.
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

public class Radio257880_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a single service instance within the process; written after a
	 * successful load or expand, read by EXPAND and SAVE.
	 */
	private static Playlist lastPlaylist;

	/**
	 * Written on the worker thread by setStatus and read on the main thread by onDestroy, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * The loader and builder are created on the worker thread but cancelled from onStartCommand or
	 * onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;

	public Radio257880_PlaylistManager() {
		super("Radio257880_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent for this service; without the MAX_AGE extra, onHandleIntent
	 * would apply its 86400000 ms (24 hour) default.
	 */
	static Intent createLoadIntent( Context context, String filename) {
		Intent intent = new Intent( Radio257880_PlaylistManager.getActionPrefix()
				+ "action.LOAD", null, context, Radio257880_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
		// a max age of 0 disables the staleness check
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when stale, not found, on an IO error, or when the loader is cancelled or
	 * reports an error. On a cancel the status is left unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// A new loader for each call, kept in the field so a CANCEL can mark it cancelled while
		// load runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus tempStatus = PlaylistStatus.UNKNOWN;
			try {
				// Time is taken before loading, so age is measured from when the request started.
				long currentTime = System.currentTimeMillis();
				loader.load( this, filename);
				if (loader.isCancelled()) return playlist;
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				boolean stale = false;
				// Example: a timestamp 5000 ms before currentTime with a max of 86400000 gives age
				// 5000, which is fresh; a timestamp after currentTime gives a negative age, which
				// counts as stale.
				long age = currentTime - loader.timestamp;
				// A zero or negative max age skips the staleness test, so any successfully read
				// playlist is FRESH.
				if (maxAgeMillisecs > 0) {
					if (age < 0 || age > maxAgeMillisecs) {
						stale = true;
					}
				}
				if (stale) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				} else {
					playlist = loader.getPlaylist( this);
					setStatus(PlaylistStatus.FRESH);
					return playlist;
				}
			} catch (FileNotFoundException e) {
				tempStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				tempStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only from the catch blocks, because every path through the try returns.
			setStatus(tempStatus);
		}
		return playlist;
	}

	/**
	 * Reads the persisted value, not the field, so it works from any component with a Context. A
	 * missing key gives UNKNOWN; setStatus stores only enum names, so valueOf matches them.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences( "com.mivorio.dev665279.app975260.Radio257880.PlaylistManager",
				MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				// the status is stored as the name of the enum value
				status = PlaylistStatus.valueOf(preferences.getString(
						"STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Shared prefix for every action and broadcast name this service uses.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev665279.app975260.Radio257880.PlaylistManager.";
	}

	static void setLastPlaylist(Playlist playlist) {
		Radio257880_PlaylistManager.lastPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
	 * without touching storage. Otherwise the status goes SAVING, then SAVED, then PLAYLIST_SAVED
	 * is broadcast with the filename; an IOException gives ERROR_SAVING instead.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus( PlaylistStatus.SAVING);
			// Kept in the field like a load loader; onDestroy leaves it running while status is
			// SAVING.
			loader = new Playlist.PlaylistLoader( playlist);
			if (loader != null) {
				try {
					loader.save( this, filename);
					setStatus( PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction( Radio257880_PlaylistManager.getActionPrefix()
							+ "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(
							"com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus( PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The field is set first, then persisted with commit, which writes synchronously, so a
	 * getStatus call right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences( "com.mivorio.dev665279.app975260.Radio257880.PlaylistManager",
				MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// the status is stored as the name of the enum value
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is taken from the current field, so callers set the status first. The
	 * filename goes into the FILENAME extra.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction( Radio257880_PlaylistManager.getActionPrefix()
				+ "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra( "com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
			intent.putExtra( "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra( "com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast is sent through this, and onCreate runs before any intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// a busy loader is cancelled unless a save is in progress
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isLoading() || loader.isPending())) {
			// The state is set directly; the load or save already in progress observes it through
			// isCancelled.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// A null intent is ignored; otherwise the action picks one of four branches.
		if (intent != null) {
			String action = intent.getAction();
			if (( Radio257880_PlaylistManager.getActionPrefix()
					+ "action.LOAD").equals(action)) {
				// LOADING is persisted before the filename is checked, so is… callers see it at
				// once.
				setStatus( PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra( "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME");
				// Without the extra, playlists older than 86400000 ms (24 hours) are treated as
				// stale.
				long maxAgeMillisecs = intent
						.getLongExtra( "com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus( PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel from any source (flag, loader or builder) is reported as
					// CANCELLED_LOADING through the error broadcast. This overrides a FRESH
					// status, even when a playlist was read.
					if (cancelled || loader != null && loader.isCancelled()
							|| expander != null && expander.isCancelled()) {
						setStatus( PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							// AudioService gets the playlist before lastPlaylist is replaced and
							// the broadcast is sent.
							AudioService.onPlaylistLoaded(playlist);

							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction( Radio257880_PlaylistManager.getActionPrefix()
												+ "broadcast.PLAYLIST_LOADED");
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// Updated before the broadcast is sent, so getLastPlaylist already
								// returns this playlist.
								Radio257880_PlaylistManager.setLastPlaylist(playlist);
								broadcastIntent
										.putExtra( "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",
												filename);
								broadcastIntent
										.putExtra( "com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID",
												playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						} else {
							// Report that the playlist could not be loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction( Radio257880_PlaylistManager.getActionPrefix()
											+ "broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// This is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent
									.putExtra( "com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent
									.putExtra( "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (( Radio257880_PlaylistManager.getActionPrefix()
					+ "action.EXPAND").equals(action)) {
				// EXPAND builds a new playlist from lastPlaylist plus four string-array resources
				// named by id in the intent.
				setStatus( PlaylistStatus.EXPANDING);
				Playlist origPlaylist = Radio257880_PlaylistManager.getLastPlaylist();
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if (origPlaylist != null) {
					playlistId = origPlaylist.id;
					// Ids default to 0 when their extras are absent; each of the four must be
					// supplied for getStringArray to find a resource.
					int trackTypesResId = 0;
					int filesResId = intent
							.getIntExtra( "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent
							.getIntExtra( "com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent
							.getIntExtra( "com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent
							.getIntExtra( "com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent
							.getStringExtra( "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME");
					boolean expandAndSave = false;
					// Only an empty filename skips the save flag. A null filename still reads it,
					// and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						expandAndSave = intent
								.getBooleanExtra(
										"com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);
					}
					// A cancel that arrives before building starts ends the job with the original
					// playlist's id in the error broadcast.
					if (cancelled) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,
								origPlaylist.id);
						return;
					} else {
						if (origPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The builder is stored in the field so CANCEL or onDestroy can
								// cancel it while tracks are added.
								expander = new Playlist.PlaylistBuilder(
										origPlaylist.id,
										origPlaylist.title);
								if (expander != null) {
									String[] filesArray = resources
											.getStringArray(filesResId);
									String[] titlesArray = resources
											.getStringArray(titlesResId);
									String[] descriptionsArray = resources
											.getStringArray(descriptionsResId);
									String[] trackTypesArray = resources
											.getStringArray(trackTypesResId);
									// Id, title, metadata, properties, extras and settings come
									// from the original playlist, so only the tracks differ.
									expander
											.metadata = origPlaylist.metadata;
									expander
											.properties = origPlaylist.properties;
									expander
											.extras = origPlaylist.extras;
									expander
											.settings = origPlaylist.settings;
									// addTracks returns the builder, so the arrays are added and
									// the playlist is built in one chain.
									expandedPlaylist = expander
											.addTracks(filesArray,
													titlesArray,
													descriptionsArray,
													trackTypesArray)
											.build();
								}
							}
						}
					}
					// Checked after building, so a cancel that arrives mid-build gives
					// CANCELLED_EXPANDING even if a playlist was produced.
					if (expander != null && expander.isCancelled()) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,
								playlistId);
					} else {
						if (expandedPlaylist != null) {
							// EXPANDED is set before notifying; a following save moves the status
							// on to SAVING and then SAVED or ERROR_SAVING.
							setStatus( PlaylistStatus.EXPANDED);

							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null) {
								Intent expandedBroadcastIntent = new Intent();
								expandedBroadcastIntent
										.setAction( Radio257880_PlaylistManager.getActionPrefix()
												+ "broadcast.PLAYLIST_EXPANDED");
								expandedBroadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaces lastPlaylist, so a later SAVE or EXPAND works on the
								// expanded version.
								Radio257880_PlaylistManager.setLastPlaylist(expandedPlaylist);
								expandedBroadcastIntent
										.putExtra( "com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID",
												expandedPlaylist.id);
								broadcaster
										.sendBroadcast(expandedBroadcastIntent);
							}

							// The save sends its own PLAYLIST_SAVED or error broadcast after
							// PLAYLIST_EXPANDED.
							if (expandAndSave) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus( PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null,
									playlistId);
						}
					}
				} else {
					// No lastPlaylist is present, so the error broadcast carries a null playlist
					// id.
					setStatus( PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (( Radio257880_PlaylistManager.getActionPrefix()
					+ "action.SAVE").equals(action)) {
				// SAVE writes whatever lastPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus( PlaylistStatus.SAVING);
				Playlist playlist = Radio257880_PlaylistManager.getLastPlaylist();
				String filename = intent
						.getStringExtra( "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if (( Radio257880_PlaylistManager.getActionPrefix()
					+ "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread when the intent arrives, before it is queued, so CANCEL takes
		// effect while an earlier intent is still being handled.
		if (intent != null) {
			String action = intent.getAction();
			if (( Radio257880_PlaylistManager.getActionPrefix()
					+ "action.CANCEL").equals(action)) {
				// checked by onHandleIntent before reporting results
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the cancel checks for the
				// loader and builder.
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is passed to super, which queues it for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
