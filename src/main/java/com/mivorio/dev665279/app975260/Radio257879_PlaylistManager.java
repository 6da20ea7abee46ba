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
 * 
 */
public class Radio257879_PlaylistManager extends IntentService
{
	private static final String EXTRA_PREFIX = "com.mivorio.dev665279.app975260.PlaylistManager.extra.";

	/**
	 * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
	 * worker thread. The same applies to loader, expander and cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives this service instance and is shared with getCurrentPlaylist
	 * callers for as long as the process lives.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates the service and names its worker thread.
	 */
	@SuppressWarnings("unused")
	public Radio257879_PlaylistManager()
	{
		super("Radio257879_PlaylistManager");
	}

	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
				context, Radio257879_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a load started here
		// accepts a saved file of any age. Without this extra the handler uses one day.
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public static String getActionPrefix()
	{
		return "com.mivorio.dev665279.app975260.Radio257879.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * STATUS carries whatever status was set last. The filename and playlist ID are added only
	 * when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistID)
	{
		final Intent notification = new Intent();
		notification.setAction(getActionPrefix() + "broadcast.ERROR");
		notification.addCategory(Intent.CATEGORY_DEFAULT);
		notification.putExtra(EXTRA_PREFIX + "STATUS", status.name());

		if(filename != null)
		{
			notification.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		}

		if(playlistID != null)
		{
			notification.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistID);
		}

		// Broadcasts the Intent to receivers in this app.
		broadcastManager.sendBroadcast(notification);
	}

	/**
	 * Keeps the status in memory for broadcasts and persists it with a synchronous commit, so
	 * getStatus in another component sees it once this returns. The write blocks the worker
	 * thread.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;

		final SharedPreferences preferences = this.getSharedPreferences(
				"com.mivorio.dev665279.app975260.Radio257879.PlaylistManager",
				Context.MODE_PRIVATE);

		if(preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should
	 * not call {@link #stopSelf}.
	 * 
	 * @param intent
	 *            The value passed to
	 *            {@link android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();

			if((getActionPrefix() + "action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_PREFIX
						+ "FILENAME");

				// Defaults to one day.
				final long maxAgeMS = intent.getLongExtra(EXTRA_PREFIX
				  		+ "MAX_AGE_MILLISECS", 86400000L);

				// A missing or empty filename fails straight to ERROR_LOADING without creating a
				// loader.
				if((filename != null) && !("".equals(filename)))
				{
					// Null here means stale, not found, unreadable, invalid or cancelled.
					// loadPlaylist has already set the matching status, which the not-loaded
					// broadcast carries.
					final Playlist playlist = loadPlaylist(filename, maxAgeMS);

					// We may have been cancelled while decoding, which
					// would cause playlist to be null; in which case, we
					// don't want to broadcast loaded notification.
					if(cancelled
							|| ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander
									.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						// Post an error notification.
						broadcastError(filename, null);
					}
					else
					{
						if(playlist != null)
						{
							AudioService.onPlaylistLoaded(playlist);

							// Send a broadcast with a custom action String in the Intent and
							// add the category DEFAULT to the Intent.

							if(playlist != null)
							{
								final Intent notification = new Intent();
								notification.setAction(getActionPrefix()
										+ "broadcast.PLAYLIST_LOADED");
								notification
										.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before broadcasting so receivers that call
								// getCurrentPlaylist get this playlist.
								currentPlaylist = playlist;
								notification.putExtra(EXTRA_PREFIX + "FILENAME",
										filename);
								notification.putExtra(EXTRA_PREFIX
										+ "PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(notification);
							}
						}
						else
						{
							// Unable to load the playlist - broadcast an error.
							final Intent notification = new Intent();
							notification.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							notification.addCategory(Intent.CATEGORY_DEFAULT);
							notification.putExtra(EXTRA_PREFIX + "STATUS", status.name());
							notification.putExtra(EXTRA_PREFIX + "FILENAME", filename);
							broadcastManager.sendBroadcast(notification);

						}
					}
				}
				else
				{
					// Unable to load the playlist - broadcast an error.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if((getActionPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;

				final Playlist playlist = getCurrentPlaylist();
				if(playlist != null)
				{
					final String id = playlist.id;

					// All four array IDs must be supplied. The default 0 is never a valid resource
					// ID, so getStringArray would throw.
					final int filesID = intent.getIntExtra(EXTRA_PREFIX
							+ "FILES_RES_ID", 0);
					final int titlesID = intent.getIntExtra(EXTRA_PREFIX
							+ "TITLES_RES_ID", 0);
					final int descriptionsID = intent.getIntExtra(
							EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
					final int trackTypesID = intent.getIntExtra(EXTRA_PREFIX
							+ "TRACK_TYPES_RES_ID", 0);

					final String filename = intent.getStringExtra(EXTRA_PREFIX
							+ "FILENAME");

					// A null filename still passes this test. savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					final boolean saveFile = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_PREFIX
									+ "SAVE_AFTER_EXPANDING", false);

					// Checked before building, so a cancel that arrived earlier skips the
					// expansion entirely.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, (playlist != null) ? playlist.id
								: null);
						return;
					}
					else if(playlist != null)
					{
						final Resources resources = getResources();
						if(resources != null)
						{
							expander = new Playlist.PlaylistBuilder(
									playlist.id, playlist.title);
							if(expander != null)
							{
								final String[] files = resources
										.getStringArray(filesID);
								final String[] titles = resources
										.getStringArray(titlesID);
								final String[] descriptions = resources
										.getStringArray(descriptionsID);
								final String[] trackTypes = resources
										.getStringArray(trackTypesID);
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.title = playlist.title;
								expander.description = playlist.description;
								expandedPlaylist = expander.addTracks(files, titles, descriptions,
										trackTypes).build();
							}
						}
					}

					// We may have been cancelled while decoding, which
					// would cause playlist to be null; in which case, we
					// don't want to broadcast expanded notification.
					if((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else
					{
						if(expandedPlaylist != null)
						{
							// When saveFile is set, the status moves on to SAVING and then SAVED
							// or ERROR_SAVING, so EXPANDED is not the last persisted status.
							setStatus(PlaylistStatus.EXPANDED);

							// Consider that we have an extended playlist now... even if it's not saved
							AudioService.onPlaylistExpanded(expandedPlaylist);
							// Send a broadcast with a custom action String in the Intent and
							// add the category DEFAULT to the Intent.

							if(expandedPlaylist != null)
							{
								final Intent notification = new Intent();
								notification
										.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
								notification.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before broadcasting so receivers that call
								// getCurrentPlaylist get the expanded playlist.
								currentPlaylist = expandedPlaylist;
								notification.putExtra(EXTRA_PREFIX
										+ "PLAYLIST_ID", expandedPlaylist.id);
								broadcastManager.sendBroadcast(notification);
							}

							if(saveFile)
							{
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
				}
				else
				{
					// Unable to expand the playlist - broadcast an error.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if((getActionPrefix() + "action.SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_PREFIX
						+ "FILENAME");

				// With no current playlist or no filename this ends in an ERROR_SAVING broadcast.
				savePlaylist(currentPlaylist, filename);
			}
			else if((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMS)
	{
		this.loader = new Playlist.PlaylistLoader();
		Playlist result = null;
		if(this.loader != null)
		{
			try
			{
				final long currentTime = System.currentTimeMillis();

				this.loader.load(this, filename);

				if(!loader.isCancelled() && !loader.hasFailed())
				{

					// Check the age of the saved playlist
					final long savedTimestamp = loader.timestamp;

					// Example: a file saved 90,000,000 ms ago, checked against the one-day default
					// of 86,400,000 ms, is stale.
					final long savedAge = currentTime - savedTimestamp;

					// A maxAgeMS of 0 or less disables the check. A negative age means the saved
					// timestamp lies in the future, which also counts as stale.
					final boolean tooOld = (maxAgeMS > 0L) && (savedAge < 0L ||  savedAge > maxAgeMS);

					// If we have something over the current date or it's too old then we need to bail
					if(tooOld) {

						// Set the status to stale and finish
						setStatus(PlaylistStatus.STALE);
					} else {
						result = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if(!loader.isCancelled())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(final FileNotFoundException e)
			{
				// Unable to find suitable file - error loading.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(final IOException e)
			{
				// Unable to read the file - error loading.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		boolean success = false;

		if((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);

			// The write goes through the loader field, so a CANCEL can mark it cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null)
			{
				try
				{
					loader.save(this, filename);

					success = true;
					setStatus(PlaylistStatus.SAVED);

					// Let all receivers know that the playlist was saved successfully.
					final Intent notification = new Intent();
					notification
							.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					notification.addCategory(Intent.CATEGORY_DEFAULT);
					notification.putExtra(EXTRA_PREFIX + "FILENAME", filename);
					broadcastManager.sendBroadcast(notification);
				}
				catch(final IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		// Any rejected argument or IOException ends here. The error broadcast omits the filename
		// when it is null.
		if(!success)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status, so this works from any component without a service instance. It
	 * returns UNKNOWN when nothing was ever stored.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences = context
				.getSharedPreferences(
						"com.mivorio.dev665279.app975260.Radio257879.PlaylistManager",
						Context.MODE_PRIVATE);

		if((preferences != null) && (preferences.contains("STATUS")))
		{
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			result = PlaylistStatus.valueOf(preferences.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The loader is left alone while the status is SAVING, so a write in progress is not
		// marked cancelled when the service is destroyed.
		if((status != PlaylistStatus.SAVING)
				&& ((loader != null) && (loader.isPending() || loader.isRunning())))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if((expander != null) && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId)
	{
		// This runs on the main thread before the intent is queued, so a cancel reaches work
		// already running on the worker thread instead of waiting behind it.
		if(intent != null)
		{
			final String action = intent.getAction();
			if((getActionPrefix() + "action.CANCEL").equals(action))
			{
				cancelled = true;

				if(loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if(expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}

		// The cancel intent is still queued here, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
