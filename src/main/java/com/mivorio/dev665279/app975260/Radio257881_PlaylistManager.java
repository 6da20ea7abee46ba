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
public class Radio257881_PlaylistManager extends IntentService {
	/**
	 * Volatile fields are written on the worker thread and read on the main thread by
	 * onStartCommand and onDestroy.
	 */
	private LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader store;
	/**
	 * Flag indicating that the service has been cancelled
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Static, so it outlives each service instance. It is the only hand-off between LOAD, EXPAND
	 * and SAVE, which each read or replace it.
	 */
	private static Playlist lastPlaylist;

	public Radio257881_PlaylistManager() {
		super("Radio257881_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted. Intents without this extra fall back to one day.
	 */
	static Intent buildLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio257881_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE, 0l);
		return intent;
	}
	/**
	 * Broadcast actions are this prefix plus "broadcast." and an event name, and receivers must
	 * match the whole string.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev665279.app975260.Radio257881.PlaylistManager.";
	}
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	/**
	 * Checks shared preferences to determine the status of the build playlist task
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus state = PlaylistStatus.UNKNOWN;
		String name = PlaylistStatus.UNKNOWN.name();
		// This must match the preferences name used in setStatus, because status is shared only
		// through this file.
		SharedPreferences prefs = context.getSharedPreferences(PACKAGE_NAME_SUFFIX + "." + CLASS_TYPE + "." + MODULE_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			name = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			// The stored string must be a PlaylistStatus constant name, since valueOf throws
			// IllegalArgumentException for anything else.
			state = PlaylistStatus.valueOf(name);
		}
		return state;
	}

	/**
	 * Checks if the playlist is expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks if the playlist is loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	/**
	 * Checks if the playlist is saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	@Override public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Loads a playlist from the given file, rejecting it when older than maxAge
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		store = new Playlist.PlaylistLoader();
		if (store == null)
			return null;
		Playlist result = null;
		try {
			// The time is taken before loading, so the load duration does not count toward the
			// file's age.
			long now = System.currentTimeMillis();
			store.load(this, fileName);
			// Returns null without changing status on a cancel, and the caller then reports it
			// cancelled. A failure is an error loading.
			if (store.isCancelled())
				return result;
			if (store.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return result;
			}
			long loadAge = (now - store.timestamp);
			// A non-positive maxAge accepts any age. A modification time in the future gives a
			// negative age and counts as stale. For example, maxAge 86400000 and a file changed 25
			// hours ago give loadAge 90000000, so the result is STALE.
			if ((maxAge > 0l) && ((loadAge < 0) || (loadAge > maxAge))) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			result = store.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			return result;
		} catch (FileNotFoundException e1) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	@Override protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Status goes to shared preferences first, so callers of isLoadingOrExpanding see the
			// load before it starts.
			setStatus(PlaylistStatus.LOADING);
			// Retrieve playlist filename
			String path = intent.getStringExtra(EXTRA_FILENAME);
			// Retrieve playlist max age
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
			// Fail if not specified
			if (path == null || "".equals(path)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(path, null);
			} else {
				// Load playlist
				Playlist playlist = loadPlaylist(path, maxAge);
				// If cancelled
				if (cancelled || ((store != null) && store.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(path, null);
				} else if (playlist == null) {
					Intent currentIntent = new Intent();
					currentIntent.setAction(getActionPrefix()
							+ "broadcast.PLAYLIST_NOT_LOADED");
					currentIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status left by loadPlaylist, such as STALE or NOT_FOUND.
					currentIntent.putExtra(EXTRA_STATUS, status.name());
					currentIntent.putExtra(EXTRA_FILENAME, path);
					broadcaster.sendBroadcast(currentIntent);
				} else if (playlist != null) {
					AudioService.onPlaylistLoaded(playlist);
					// Broadcast playlist loaded event
					Intent currentIntent = new Intent();
					currentIntent.setAction(getActionPrefix()
							+ "broadcast.PLAYLIST_LOADED");
					currentIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before broadcasting, so receivers calling getLastPlaylist get this
					// playlist.
					lastPlaylist = playlist;
					currentIntent.putExtra(EXTRA_FILENAME, path);
					currentIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(currentIntent);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist expandedPlaylist = null;
			// Get template playlist
			Playlist template = lastPlaylist;
			if (template == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				String templateId = template.id;
				// Collect expansion data resource ids
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String path = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off saving. A null one does not, and savePlaylist then
				// reports ERROR_SAVING.
				boolean save = ("".equals(path)) ? false
						: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// If the service has been cancelled
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, template.id);
					return;
				} else if (template != null) {
					// Access the current resources
					Resources res = getResources();
					if (res != null) {
						// Get resource_id arrays
						expander = new Playlist.PlaylistBuilder(template.id, template.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// Copy playlist details
							expander.title = template.title;
							expander.description = template.description;
							expander.author = template.author;
							expander.version = template.version;
							// Expand template
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// If cancelled
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, templateId);
				} else if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, templateId);
				} else {
					// Template expanded
					setStatus(PlaylistStatus.EXPANDED);
					// Notify the audio service
					AudioService.onPlaylistExpanded(expandedPlaylist);
					// Broadcast playlist expanded event
					if (expandedPlaylist != null) {
						Intent currentIntent = new Intent();
						currentIntent.setAction(getActionPrefix()
								+ "broadcast.PLAYLIST_EXPANDED");
						currentIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaces the template, so a later SAVE writes the expanded playlist.
						lastPlaylist = expandedPlaylist;
						currentIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(currentIntent);
					}
					if (save) {
						// Save expanded playlist
						savePlaylist(expandedPlaylist, path);
					}
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Retrieve filename
			String path = intent.getStringExtra(EXTRA_FILENAME);
			// Get playlist
			Playlist current = lastPlaylist;
			// Save playlist
			savePlaylist(current, path);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	private void setStatus(PlaylistStatus status) {
		// The field is set before the preferences write because broadcastError reads it for
		// EXTRA_STATUS, so callers must set status before broadcasting.
		this.status = status;
		// Set playlist state
		SharedPreferences prefs = getSharedPreferences(PACKAGE_NAME_SUFFIX + "." + CLASS_TYPE + "." + MODULE_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				// commit() writes synchronously on this worker thread, so readStatus sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String path, String templateId) {
		// Broadcast playlist error
		Intent currentIntent = new Intent();
		currentIntent.setAction(getActionPrefix()
				+ "broadcast.ERROR");
		currentIntent.addCategory(Intent.CATEGORY_DEFAULT);
		currentIntent.putExtra(EXTRA_STATUS, status.name());
		// Path and template id are added only when non-null, while the action and status are
		// always sent.
		if (path != null)
			currentIntent.putExtra(EXTRA_FILENAME, path);
		if (templateId != null)
			currentIntent.putExtra(EXTRA_PLAYLIST_ID, templateId);
		broadcaster.sendBroadcast(currentIntent);
	}

	/**
	 * Saves a playlist to the given file
	 */
	private void savePlaylist(Playlist current, String path) {
		// With no playlist or a null or empty path, it fails without touching any file.
		if ((current == null) || (path == null || "".equals(path))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(path, null);
		} else {
			// Set again here because expansion calls this directly after setting EXPANDED.
			setStatus(PlaylistStatus.SAVING);
			// Allocate store for saving
			store = new Playlist.PlaylistLoader(current);
			if (store == null)
				return;
			try {
				store.save(this, path);
				setStatus(PlaylistStatus.SAVED);
				Intent currentIntent = new Intent();
				currentIntent.setAction(getActionPrefix()
						+ "broadcast.PLAYLIST_SAVED");
				currentIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentIntent.putExtra(EXTRA_FILENAME, path);
				broadcaster.sendBroadcast(currentIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(path, null);
			}
		}
	}

	@Override public void onDestroy() {
		// While saving, the loader is not marked cancelled, so a write in progress is left to run.
		if (status != PlaylistStatus.SAVING) {
			if (store != null) {
				if (store.isLoading() || store.isRunning())
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * IntentService runs intents one at a time on its worker thread, so a cancel queued there
	 * would wait behind the current task. The flags are set here on the main thread instead.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Set cancelled flag
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// Set cancelled flag also
				if (expander != null) {
					expander.cancel();
				}
				// The intent still goes to super and later reaches onHandleIntent, where CANCEL
				// does nothing.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Preference key under which setStatus stores and readStatus reads the status name.
	 */
	public final static String PREFS_STATUS = "STATUS";

	/**
	 * Action names include CLASS_TYPE and extra names do not, so senders must use these constants
	 * rather than rebuilding the strings.
	 */
	private static final String PACKAGE_NAME_SUFFIX = 
			"com.mivorio.dev665279.app975260";
	private static final String CLASS_TYPE = "Radio257881";
	private static final String MODULE_NAME = "PlaylistManager";

	/**
	 * Intent action constant for loading the playlist
	 */
	public static final String ACTION_LOAD = PACKAGE_NAME_SUFFIX + "." + CLASS_TYPE + "." + MODULE_NAME + ".action.LOAD";
	/**
	 * Intent extra constant for specifying the playlist filename
	 */
	public static final String EXTRA_FILENAME = PACKAGE_NAME_SUFFIX + "." + MODULE_NAME + ".extra.FILENAME";
	/**
	 * Intent extra constant indicating the maximum allowed playlist age
	 */
	public static final String EXTRA_MAX_AGE = PACKAGE_NAME_SUFFIX + "." + MODULE_NAME + ".extra.MAX_AGE_MILLISECS";
	/**
	 * Intent extra constant indicating the task status
	 */
	public static final String EXTRA_STATUS = PACKAGE_NAME_SUFFIX + "." + MODULE_NAME + ".extra.STATUS";
	/**
	 * Extra used to return the playlist id to callers
	 */
	public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME_SUFFIX + "." + MODULE_NAME + ".extra.PLAYLIST_ID";

	/**
	 * Intent action constant for expanding the playlist
	 */
	public static final String ACTION_EXPAND = PACKAGE_NAME_SUFFIX + "." + CLASS_TYPE + "." + MODULE_NAME + ".action.EXPAND";
	/**
	 * Intent action constant for saving the playlist
	 */
	public static final String ACTION_SAVE = PACKAGE_NAME_SUFFIX + "." + CLASS_TYPE + "." + MODULE_NAME + ".action.SAVE";
	/**
	 * Intent extra constant indicating that the playlist should be saved after expanding
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME_SUFFIX + "." + MODULE_NAME + ".extra.SAVE_AFTER_EXPANDING";
	/**
	 * Intent action constant for cancelling the background task
	 */
	public static final String ACTION_CANCEL = PACKAGE_NAME_SUFFIX + "." + CLASS_TYPE + "." + MODULE_NAME + ".action.CANCEL";

	/**
	 * Each extra carries a string-array resource id, and all four are read during EXPAND.
	 */
	public static final String EXTRA_FILES_RES_ID = PACKAGE_NAME_SUFFIX + "." + MODULE_NAME + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME_SUFFIX + "." + MODULE_NAME + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME_SUFFIX + "." + MODULE_NAME + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME_SUFFIX + "." + MODULE_NAME + ".extra.TRACK_TYPES_RES_ID";
}
