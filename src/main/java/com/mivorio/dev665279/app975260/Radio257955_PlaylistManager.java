/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, reporting each
 * outcome as a local broadcast and recording a PlaylistStatus in shared preferences that the
 * static helpers read back. onHandleIntent dispatches by action: LOAD reads a file through
 * Playlist.PlaylistLoader, EXPAND rebuilds the current playlist with extra tracks from
 * string-array resources through Playlist.PlaylistBuilder, and SAVE writes the current playlist to
 * a file. A successful load or expand first notifies AudioService, then replaces the static
 * currentPlaylist, then broadcasts, so EXPAND needs a prior load or setCurrentPlaylist. CANCEL is
 * acted on in onStartCommand, so it can flag work already running instead of waiting in the queue
 * behind it.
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

public class Radio257955_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.mivorio.dev665279.app975260.Radio257955.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.mivorio.dev665279.app975260.Radio257955.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.mivorio.dev665279.app975260.Radio257955.PlaylistManager.action.EXPAND";
	private static final String BROADCAST_ERROR = "com.mivorio.dev665279.app975260.Radio257955.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_LOADED = "com.mivorio.dev665279.app975260.Radio257955.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = "com.mivorio.dev665279.app975260.Radio257955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED = "com.mivorio.dev665279.app975260.Radio257955.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED = "com.mivorio.dev665279.app975260.Radio257955.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String EXTRA_FILENAME = "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS";
	private static final String ACTION_SAVE = "com.mivorio.dev665279.app975260.Radio257955.PlaylistManager.action.SAVE";

	/**
	 * Static, so it outlives each service instance and is shared with the static accessors; it is
	 * replaced only by a successful load or expand, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set by a CANCEL intent it is never cleared, so later intents handled by the same
	 * instance also see it as true.
	 */
	private volatile boolean cancelled;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when maxAge
	 * is above 0; without this extra the handler falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Radio257955_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * The prefix ends with a dot; the shared-preferences file name is this prefix minus that last
	 * character.
	 */
	public static String getPreferencePrefix() {
		return "com.mivorio.dev665279.app975260.Radio257955.PlaylistManager.";
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws if the stored text is not the
	 * name of a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(getPreferencePrefix().substring(0, getPreferencePrefix().length()-1), Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Radio257955_PlaylistManager() {
		super("Radio257955_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	/**
	 * Returns null when the read is cancelled or fails, when the file is stale, or on an I/O
	 * error. Cancelled reads leave the status untouched, so the caller decides what to report; a
	 * failed read sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the load
				// began. For example, with maxAge 86400000 and a timestamp 90000000 ms before now,
				// the age exceeds maxAge and the result is STALE with null returned.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if ((!playlistLoader.isCancelled()) && (!playlistLoader.hasFailed())) {
					result = null;
					long age = now - playlistLoader.timestamp;
					// A negative age, meaning a timestamp in the future, is also treated as stale.
					if ((maxAge > 0) &&  ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
		// the loader.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(BROADCAST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so the status is stored before the following broadcast and
		// is visible to getStatus callers on other threads.
		SharedPreferences prefs = getSharedPreferences(getPreferencePrefix().substring(0, getPreferencePrefix().length()-1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The extra uses the current status field, so every caller sets the status before calling
		// this.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a pending or running load is flagged
		// cancelled, by setting its state directly.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if ((playlistLoader.isPending() || playlistLoader.isRunning())) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if ((playlistExpander.isPending() || playlistExpander.isRunning())) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL can flag the loader
		// and builder that are busy on the worker thread. The intent is still passed to super,
		// which queues it; onHandleIntent then ignores it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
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

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist result = null;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of one day applies only when the extra is absent; createLoadIntent
				// always supplies 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					result = loadPlaylist(filename, maxAge);
					// Cancellation is checked after the load returns; a builder cancelled by an
					// earlier expand in this same instance also counts.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (result != null) {
						if (result != null) {
							AudioService.onPlaylistLoaded(result);
							Intent i = new Intent();
							i.setAction(BROADCAST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(i);
						}
					} else {
						// The status extra carries whatever loadPlaylist recorded, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent i = new Intent();
						i.setAction(BROADCAST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist originPlaylist = currentPlaylist;
				if (originPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					Resources resources = null;
					String[] files = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] trackTypes = null;
					boolean saveAfterExpanding = false;
					String filename = null;
					String playlistId = originPlaylist.id;
					// A missing extra leaves an id of 0, which is not a valid resource id.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, so the save still runs and savePlaylist
					// rejects it with ERROR_SAVING.
					saveAfterExpanding = (!("".equals(filename))) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// This early check avoids reading resources and building when a cancel arrived
					// before expansion began.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originPlaylist.id);
						return;
					} else {
						resources = this.getResources();
						if (resources != null) {
							// The new playlist keeps the original id, title and metadata; the four
							// arrays are treated as parallel, one entry per added track.
							playlistExpander =new Playlist.PlaylistBuilder(originPlaylist.id, originPlaylist.title);
							if (playlistExpander != null) {
								files = resources.getStringArray(filesId);
								titles = resources.getStringArray(titlesId);
								descriptions = resources.getStringArray(descriptionsId);
								trackTypes = resources.getStringArray(trackTypesId);

								playlistExpander.description = originPlaylist.description;
								playlistExpander.author = originPlaylist.author ;

								playlistExpander.category = originPlaylist.category;
								playlistExpander.imageUrl = originPlaylist.imageUrl;

								result = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A build cancelled through onStartCommand or onDestroy leaves currentPlaylist
					// unchanged.
					if ((playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (result != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist, before currentPlaylist
							// is replaced.
							AudioService.onPlaylistExpanded(result);
							if (result != null) {
								Intent i = new Intent();
								i.setAction(BROADCAST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = result;
								i.putExtra(EXTRA_PLAYLIST_ID, result.id);
								broadcastManager.sendBroadcast(i);
							}
							// The save runs after the EXPANDED broadcast, so listeners see
							// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(result, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here as well as in savePlaylist; while it holds, onDestroy does
				// not cancel the loader.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * These helpers read the stored status rather than the field, so they work without a running
	 * service; nothing resets the status when the service stops, so a load cut short can leave
	 * LOADING behind.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == getStatus(context);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status) ;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);
	}
}
