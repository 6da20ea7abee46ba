/*
 * Runs playlist work on IntentService's single worker thread: loading a playlist file, expanding
 * the current playlist with tracks taken from string-array resources, and saving a playlist to a
 * file. Each step records its progress in SharedPreferences through setStatus, so other components
 * can poll it with readStatus and its helpers, and reports its outcome as a local broadcast. The
 * static loadedPlaylist links the steps: LOAD and EXPAND replace it, while EXPAND and SAVE read
 * it, so they need an earlier LOAD, EXPAND or setLoadedPlaylist. CANCEL acts at once in
 * onStartCommand on the main thread by setting volatile fields that the running worker checks.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio257882_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names are built from this prefix, but extra keys use a separate literal
	 * prefix without the Radio257882 part, so receivers must match those literals exactly.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev665279.app975260.Radio257882.PlaylistManager.";
	}

	public Radio257882_PlaylistManager()
	{
		super("Radio257882_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getPrefix() + "action.LOAD", null, context, Radio257882_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, so a load started from
		// this intent never ends as STALE.
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	// Objects available to building the playlists
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * Both loader and builder fields are volatile because onStartCommand and onDestroy read them
	 * on the main thread while onHandleIntent assigns them on the worker thread. playlistFile is
	 * reused for both loading and saving.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	// iff true, then initiate a cancellation
	private volatile boolean cancelled;

	// Status of playlist load, expand or save
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Obtained in onCreate, which runs before any intent is handled, so every broadcast helper can
	 * rely on it being set.
	 */
	private LocalBroadcastManager broadcastManager;

	// Last loaded or expanded playlist
	private static Playlist loadedPlaylist;

	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored name that matches no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
                "com.mivorio.dev665279.app975260.Radio257882.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
            if (preferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(
                        preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel the loader unless a save is in progress
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * @param intent
	 *            the incoming intent.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		final String action;
		final String filename;
		// These four strings must match getPrefix() plus the suffixes used by createLoadIntent and
		// onStartCommand, otherwise an intent falls through every branch and does nothing.
		final String LOAD = getPrefix() + "action.LOAD";
		final String EXPAND = getPrefix() + "action.EXPAND";
		final String SAVE = getPrefix() + "action.SAVE";
		final String CANCEL = getPrefix() + "action.CANCEL";

		if (intent != null)
		{
			action = intent.getAction();
			if (LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME");
				// Without the extra, the limit defaults to 86,400,000 ms, which is 24 hours;
				// createLoadIntent always supplies 0 instead.
				final long maxAgeMillisecs = intent.getLongExtra(
						"com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

					// A CANCEL received during loadPlaylist sets cancelled and the loader's state
					// from the main thread, so any playlist that was returned is discarded and
					// CANCELLED_LOADING is reported instead.
					if (!cancelled
							&& (playlistFile == null || !playlistFile.isCancelled())
							&& (expander == null || !expander.isCancelled())
							) {

						// Playlist loaded successfully
						if (loadedPlaylist != null)
						{
							// The status stays FRESH, as set by loadPlaylist. AudioService is told
							// about the playlist before the static field is updated.
							AudioService.onPlaylistLoaded(loadedPlaylist);

							if (loadedPlaylist != null) {
								// And broadcast a message
								Intent successIntent = new Intent();
								successIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
								successIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The local variable loadedPlaylist hides the static field, so the
								// class name is required here; without it the assignment would
								// only change the local.
								Radio257882_PlaylistManager.loadedPlaylist = loadedPlaylist;
								successIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
								successIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
								broadcastManager.sendBroadcast(successIntent);
							}
						}
						else
						{
							// Else broadcast an error message
							Intent errorIntent = new Intent();
							errorIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Holds the status loadPlaylist set (NOT_FOUND, STALE or
							// ERROR_LOADING).
							errorIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS", status.name());
							errorIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(errorIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if (EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// The base is the static playlist left by the last LOAD or EXPAND. If there is
				// none, the request fails with ERROR_EXPANDING and broadcasts neither an id nor a
				// filename.
				final Playlist basePlaylist = loadedPlaylist;
				Playlist expandedPlaylist = null;

				if (basePlaylist != null)
				{
					final String id = basePlaylist.id;
					final int filesResId = intent.getIntExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String newFilename = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off regardless of the flag. A missing
					// filename leaves the choice to the flag, and savePlaylist then reports
					// ERROR_SAVING for the null name.
					final boolean saveAfterExpanding = !"".equals(newFilename) && intent.getBooleanExtra(
							"com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// This checks for cancellation before any resource arrays are read, so a
					// CANCEL that arrived earlier skips the work entirely.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					}
					else {
						if (basePlaylist != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
								if (expander != null)
								{
									// The caller must pass all four ids, and each must name a
									// string-array resource. The extras default to 0, and
									// getStringArray throws Resources.NotFoundException for an id
									// that does not exist.
									String[] resourceFiles = resources.getStringArray(filesResId);
									String[] resourceTitles = resources.getStringArray(titlesResId);
									final String[] resourceDescriptions = resources.getStringArray(descriptionsResId);
									final String[] resourceTrackTypes = resources.getStringArray(trackTypesResId);

									// Copy the playlist attributes from the base playlist
									expander.description = basePlaylist.description;
									expander.imageUrl = basePlaylist.imageUrl;
									expander.author = basePlaylist.author;
									expander.category = basePlaylist.category;

									expandedPlaylist = expander.addTracks(resourceFiles, resourceTitles,
											resourceDescriptions, resourceTrackTypes).build();
								}
							}
						}
					}

					// Playlist had been aborted
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told about the expanded playlist.
							AudioService.onPlaylistExpanded(expandedPlaylist);

							// Broadcast success
							if (expandedPlaylist != null) {
								// And broadcast a message
								Intent successIntent = new Intent();
								successIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
								successIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Radio257882_PlaylistManager.loadedPlaylist = expandedPlaylist;
								successIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								broadcastManager.sendBroadcast(successIntent);
							}

							// savePlaylist sets SAVING and then SAVED, overwriting EXPANDED. A
							// failed save broadcasts ERROR even though the expansion already
							// succeeded.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, newFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}

				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (SAVE.equals(action))
			{
				// Setting SAVING here, before savePlaylist runs, makes onDestroy leave the loader
				// running while the save is in progress.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist,
						intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME"));
            } else if (CANCEL.equals(action)) {
                /*
                 * processing done in onStartCommand
				*/
            }
        }
	}

	/**
	 * All intents are sent to onStartCommand, which is always called for
	 * Intentservice.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
		// work that is already in progress. The intent is still passed on to super and later
		// reaches the empty CANCEL branch.
		if (intent != null)
		{
			if ((getPrefix() + "action.CANCEL").equals(intent.getAction()))
			{
				cancelled = true;

				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	// Set the status (used for activity UI/notifications)
	private void setStatus(PlaylistStatus s) {
		// The field is set before the preference is written because broadcastError reads status
		// for its STATUS extra. commit() writes synchronously, so readStatus in another component
		// sees the new value as soon as this returns.
		status = s;
		
		SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev665279.app975260.Radio257882.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", s.name());
                editor.commit();
            }
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                final long now = System.currentTimeMillis();
                // Load the playlist
                playlistFile.load(this, filename);

                // Playlist loaded successfully
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {

                    // Check for staleness
                    final long age = now
                            - playlistFile.timestamp;
                    // A limit of 0 or less accepts any file. Otherwise the age must be between 0
                    // and the limit: with a limit of 86,400,000 and a file written 3,600,000 ms
                    // ago, the age is 3,600,000 and the status is FRESH, while a timestamp in the
                    // future gives a negative age and STALE.
                    if (maxAgeMillisecs <= 0
                            || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename all skip the save and fall through
		// to the ERROR_SAVING broadcast below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// And broadcast a message
					final Intent successIntent = new Intent();
					successIntent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
					successIntent.addCategory(Intent.CATEGORY_DEFAULT);
					successIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(successIntent);
                    // Returning here is what keeps a successful save from reaching the error
                    // status and broadcast at the end.
                    return;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sends one ERROR action for every failure kind, and receivers tell the cases apart by the
	 * STATUS extra. Callers must therefore call setStatus first, and they pass null to leave out
	 * the filename or playlist id.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent errorIntent = new Intent();
		errorIntent.setAction(getPrefix() + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(errorIntent);
	}
}
