/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, with the
 * intent's action string choosing the job. Each job records its progress as a PlaylistStatus in a
 * volatile field and in private shared preferences, so other components can poll it through the
 * static readStatus helpers. Outcomes go out as local broadcasts carrying filename, playlist id or
 * status extras. The playlist that was loaded or expanded is kept in a static field and handed to
 * AudioService. Cancel intents are caught in onStartCommand on the main thread, which flags the
 * running loader or builder and stops the service.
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

public class Radio257920_PlaylistManager extends IntentService
{
	/**
	 * Every action and broadcast string below begins with this prefix, so receivers can match all
	 * of them through getActionPrefix. The extra keys do not share it.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev665279.app975260.Radio257920.PlaylistManager.";
	/**
	 * Name of the private preferences file; STATUS_PREF in it holds the name of a PlaylistStatus
	 * constant.
	 */
	private static final String PLAYLIST_PREFS = "com.mivorio.dev665279.app975260.Radio257920.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";

	private static final String LOAD_ACTION = "com.mivorio.dev665279.app975260.Radio257920.PlaylistManager.action.LOAD";
	private static final String EXPAND_ACTION = "com.mivorio.dev665279.app975260.Radio257920.PlaylistManager.action.EXPAND";
	private static final String SAVE_ACTION = "com.mivorio.dev665279.app975260.Radio257920.PlaylistManager.action.SAVE";
	private static final String CANCEL_ACTION = "com.mivorio.dev665279.app975260.Radio257920.PlaylistManager.action.CANCEL";

	private static final String PLAYLIST_LOADED_ACTION = "com.mivorio.dev665279.app975260.Radio257920.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_ACTION = "com.mivorio.dev665279.app975260.Radio257920.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_ACTION = "com.mivorio.dev665279.app975260.Radio257920.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_ACTION = "com.mivorio.dev665279.app975260.Radio257920.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR_ACTION = "com.mivorio.dev665279.app975260.Radio257920.PlaylistManager.broadcast.ERROR";

	private static final String FILENAME_EXTRA = "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE_MILLISECONDS_EXTRA = "com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String STATUS_EXTRA = "com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID";
	private static final String FILES_EXTRA = "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_EXTRA = "com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_EXTRA = "com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_EXTRA = "com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives any one service instance and can be read by other classes through
	 * getCurrentPlaylist. A successful load or expand replaces it, and expand and save read from
	 * it.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder expander;

	private LocalBroadcastManager broadcaster;


	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent in onStartCommand and read by the worker thread; once true it
	 * stays true for this instance.
	 */
	private volatile boolean cancelled;



	public Radio257920_PlaylistManager()
	{
		// The name is used for the worker thread.
		super(Radio257920_PlaylistManager.class.getSimpleName());
	}


	static Intent createLoadIntent(Context context, final String filename)
	{
		Intent in = new Intent(LOAD_ACTION, null, context,
								Radio257920_PlaylistManager.class);
		in.putExtra(FILENAME_EXTRA, filename);
		// A max age of 0 means no age limit in loadPlaylist; without this extra the handler would
		// default to one day.
		in.putExtra(MAX_AGE_MILLISECONDS_EXTRA, 0L);
		return in;
	}

	/**
	 * Returns null when the playlist is stale, not found, unreadable, cancelled or failed. For a
	 * cancelled read the status stays as the caller set it; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String fileName, long maxAge)
	{
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore!=null)
		{
			try
			{
				// The time is taken before reading, so time spent loading does not add to the
				// playlist's age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, fileName);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
				{
					long ageOfPlaylist = now - playlistStore.timestamp;
					// Only a positive maxAge is checked. With maxAge 3600000 and a timestamp two
					// hours old, age is 7200000 > maxAge, giving STALE and null. A future
					// timestamp gives a negative age and is also treated as stale.
					if (maxAge>0 && (ageOfPlaylist<0 || ageOfPlaylist>maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						Playlist loaded = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						return loaded;
					}
				}
				else if (playlistStore.hasFailed())
				{
					// A cancelled load falls through both branches and leaves the status
					// unchanged.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnf)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = cw.getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
		// With no stored value the result is UNKNOWN; valueOf throws IllegalArgumentException if
		// the stored name matches no constant.
		if (settings!=null && settings.contains(STATUS_PREF)==true)
		{
			String statusName = settings.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}


	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}


	static void setCurrentPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	private void savePlaylist(final Playlist pl, final String fileName)
	{
		// A null playlist or a null or empty filename skips the save and reports ERROR_SAVING
		// through the error broadcast below.
		if (pl!=null && fileName!=null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(pl);
			if (playlistStore==null)
			{
				return;
			}
			try
			{
				playlistStore.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(PLAYLIST_SAVED_ACTION);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(FILENAME_EXTRA, fileName);
				// Returning here skips the error path that a thrown IOException falls through to.
				broadcaster.sendBroadcast(intent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}


	private void setStatus(PlaylistStatus status)
	{
		// commit writes synchronously, so the new status is on disk before the next step and
		// readStatus in other components sees it at once.
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
		if (settings!=null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor!=null)
			{
				editor.putString(STATUS_PREF, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(final String fileName, final String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so each caller sets the failure status before
		// broadcasting.
		intent.putExtra(STATUS_EXTRA, status.name());
		if (fileName!=null)
			intent.putExtra(FILENAME_EXTRA, fileName);

		if (playlistId!=null)
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);

		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * These helpers read the persisted status, not the field, so they work from any context
	 * without a service instance.
	 */
	static boolean isExpanding(ContextWrapper ctx)
	{
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return (   (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set here so it exists before any intent reaches onHandleIntent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// a running save is left to finish
		if (status!=PlaylistStatus.SAVING)
		{
			// The loader is cancelled by setting its state directly. The builder is cancelled
			// whatever the status.
			if (playlistStore!=null && (playlistStore.isPending()==true
					|| playlistStore.isRunning()==true))
			{
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander!=null && (expander.isPending()==true
				|| expander.isRunning()==true))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent workIntent)
	{
		if (workIntent!=null)
		{
			String action = workIntent.getAction();

			if (LOAD_ACTION.equals(action)==true)
			{
				Playlist playlist = null;
				setStatus(PlaylistStatus.LOADING);

				String fileName = workIntent.getStringExtra(FILENAME_EXTRA);
				// Defaults to one day when the extra is absent; createLoadIntent always sends 0.
				long maxAge = workIntent.getLongExtra(MAX_AGE_MILLISECONDS_EXTRA, 24L*60L*60L*1000L);

				if (fileName!=null && "".equals(fileName)==false)
				{
					playlist = loadPlaylist(fileName, maxAge);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				// Covers a cancel intent that arrived during the load as well as a loader or
				// builder that reports itself cancelled.
				if (cancelled==true
						|| ( (playlistStore!=null && playlistStore.isCancelled()==true)
								|| (expander!=null && expander.isCancelled()==true)))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
				else if (playlist!=null)
				{
					// AudioService is told first; the static field is updated and the broadcast
					// sent afterwards.
					AudioService.onPlaylistLoaded(playlist);
					if (playlist!=null)
					{
						Intent intent = new Intent();
						intent.setAction(PLAYLIST_LOADED_ACTION);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						intent.putExtra(FILENAME_EXTRA, fileName);
						intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
						broadcaster.sendBroadcast(intent);
					}
				}
				else
				{
					Intent intent = new Intent();
					intent.setAction(PLAYLIST_NOT_LOADED_ACTION);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status extra says why: STALE, NOT_FOUND or ERROR_LOADING, as set by
					// loadPlaylist.
					intent.putExtra(STATUS_EXTRA, status.name());
					intent.putExtra(FILENAME_EXTRA, fileName);
					broadcaster.sendBroadcast(intent);
				}
			}
			else if (EXPAND_ACTION.equals(action)==true)
			{
				// This local shadows the static field of the same name, which is why the class
				// name qualifies the write further down.
				Playlist loadedPlaylist;
				Playlist expandedPlaylist = null;

				setStatus(PlaylistStatus.EXPANDING);
				loadedPlaylist = getCurrentPlaylist();
				if (loadedPlaylist!=null)
				{
					String plId = loadedPlaylist.id;
					// Each of these four extras is the resource id of a string array used to build
					// the tracks.
					int filesResourceId = workIntent.getIntExtra(FILES_EXTRA, 0);
					int titlesResourceId = workIntent.getIntExtra(TITLES_EXTRA, 0);
					int descriptionsResourceId = workIntent.getIntExtra(DESCRIPTIONS_EXTRA, 0);
					int trackTypesResourceId = workIntent.getIntExtra(TRACK_TYPES_EXTRA, 0);
					String fileName = workIntent.getStringExtra(FILENAME_EXTRA);
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean save = !"".equals(fileName)
							&& workIntent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

					if (cancelled==true)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else
					{
						if (loadedPlaylist!=null)
						{
							Resources resources = getResources();
							if (resources!=null)
							{
								// The builder starts from the current playlist's id and title and
								// copies its other metadata before the resource tracks are added.
								expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
								if (expander!=null)
								{
									String[] files = resources.getStringArray(filesResourceId);
									String[] titles = resources.getStringArray(titlesResourceId);
									String[] descriptions = resources.getStringArray(descriptionsResourceId);
									String[] typeNames = resources.getStringArray(trackTypesResourceId);

									expander.description = loadedPlaylist.description;
									expander.title = loadedPlaylist.title;
									expander.author = loadedPlaylist.author;
									expander.imageUrl = loadedPlaylist.imageUrl;

									expandedPlaylist = expander.addTracks(files, titles, descriptions,
											typeNames).build();
								}
							}
						}
					}

					// The builder reports cancelled when onStartCommand cancelled it during the
					// build.
					if (    (expander!=null && expander.isCancelled()==true))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plId);
					}
					else if (expandedPlaylist!=null)
					{
						// EXPANDED is set before saving; a save then moves the status on to SAVING
						// and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist!=null)
						{
							Intent intent = new Intent();
							intent.setAction(PLAYLIST_EXPANDED_ACTION);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							Radio257920_PlaylistManager.loadedPlaylist = expandedPlaylist;
							intent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
							broadcaster.sendBroadcast(intent);
						}

						if (save==true)
						{
							savePlaylist(expandedPlaylist, fileName);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (SAVE_ACTION.equals(action)==true)
			{
				// savePlaylist sets SAVING again, or ERROR_SAVING if the playlist or filename is
				// missing.
				setStatus(PlaylistStatus.SAVING);
				Playlist pl = getCurrentPlaylist();
				String fileName = workIntent.getStringExtra(FILENAME_EXTRA);
				savePlaylist(pl, fileName);
			}
			else if (CANCEL_ACTION.equals(action)==true)
			{
				// cancelling is done in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent!=null)
		{
			if (CANCEL_ACTION.equals(intent.getAction())==true)
			{
				cancelled = true;

				if (playlistStore!=null)
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (expander!=null)
					expander.cancel();

				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
