/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread and reports
 * outcomes through local broadcasts. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so other components can poll it through the static readers. LOAD
 * reads a file with Playlist.PlaylistLoader, rejects it if too old, and publishes it into the
 * static currentPlaylist. EXPAND rebuilds currentPlaylist with tracks from four string-array
 * resources and can then save it, while SAVE writes currentPlaylist to a file. CANCEL is handled
 * in onStartCommand on the main thread, which flags the live loader and expander that the worker
 * thread is using.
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

public class Radio257913_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.mivorio.dev665279.app975260.Radio257913" + ".PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev665279.app975260.PlaylistManager.";

	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";	
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";	
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";	
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";	
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";	
	
	private static final String SETTING_PREFS_NAME = "com.mivorio.dev665279.app975260.Radio257913.PlaylistManager";	
	private static final String SETTING_PREFS_STATUS = "STATUS";	

	/**
	 * One day in milliseconds (24*60*60*1000 = 86,400,000), used when a LOAD intent carries no
	 * EXTRA_MAX_AGE.
	 */
	private static final long DEFAULT_MAX_AGE = 24*60*60*1000;
	
	/**
	 * Static, so it outlives this service instance; EXPAND and SAVE read it as their input, and
	 * successful LOAD and EXPAND replace it.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;	
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL and never reset, so any later LOAD or EXPAND handled by this same
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored value must be the name of a
	 * PlaylistStatus constant, since valueOf throws for any other string.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(SETTING_PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(SETTING_PREFS_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(SETTING_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static boolean isExpanding(ContextWrapper cw)
	{
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);		
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);		
	}
	
	/**
	 * The field is set first for broadcastError, then the name is persisted with commit, which
	 * writes synchronously, so a readStatus call made right after sees the new value.
	 */
	private void updateStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences(SETTING_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString(SETTING_PREFS_STATUS, newStatus.name());
				
				edit.commit();
			}
		}
	}

	public Radio257913_PlaylistManager()
	{
		super("Radio257913_PlaylistManager");
	}

	static Intent createLoadIntent(Context c, String fileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, c, Radio257913_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, fileName);
	    // A max age of 0 turns off the staleness check, because loadPlaylist only compares ages
	    // when maxAge is above zero.
	    intent.putExtra(EXTRA_MAX_AGE, 0l);	// Never stale
	    return intent;
	}

	/**
	 * Returns null on cancellation, failure, staleness, a missing file or an I/O error; the status
	 * set here tells them apart, except a plain cancellation, which the caller detects.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Time is taken before the load, so the time the load takes is not counted as age.
				long currentTime = System.currentTimeMillis();		
				loader.load(this, fileName);				
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// With maxAge 86,400,000 and a timestamp 90,000,000 ms old, checkAge exceeds
					// maxAge, so the status is STALE and null is returned; a timestamp in the
					// future gives a negative age and is also stale.
					long checkAge = currentTime - loader.timestamp;
					if ((maxAge > 0) && ((checkAge < 0) || (checkAge > maxAge)))
					{
						updateStatus(PlaylistStatus.STALE);
					}
					else
					{					
						playlist = loader.getPlaylist(this);
										
						updateStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed())
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				updateStatus(PlaylistStatus.NOT_FOUND);										
			}
			catch (IOException e)
			{
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);					
			}				
		}
		
		return playlist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Replaces the loader field, so onDestroy sees this saving loader and, while the status is
	 * SAVING, leaves it running.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if ((playlist != null) && (fileName != null) && !"".equals(fileName))
		{
			updateStatus(PlaylistStatus.SAVING);
						
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, fileName);

				updateStatus(PlaylistStatus.SAVED);					
				
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, fileName);					
														
				broadcastManager.sendBroadcast(intent);
				
				// Returning here skips the error status and error broadcast below, which are
				// reached only by bad input or an IOException.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * The current status name goes into every error broadcast so receivers can tell which failure
	 * happened; file name and id are added only when known.
	 */
	private void broadcastError(String fileName, String id)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
		{
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (id != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}

		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Set before any intent is handled, because every result path broadcasts through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A loader that is writing a file is left to finish, while a pending or running load is
		// marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();	
			}
		}	

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored before the file name check, so isLoadingOrExpanding reports
				// true for the whole request.
				updateStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the one-day default applies, unlike createLoadIntent, which
				// passes 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
				Playlist playlist = null;
				if ((filename != null) && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAge);
					// A CANCEL that arrived during the load may have flagged the loader, the
					// expander or the service itself, so all three are checked.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}					
				}
				else
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
		        if (playlist != null)
		        {
					// AudioService is told about the playlist before currentPlaylist is replaced
					// and the LOADED broadcast is sent.
					AudioService.onPlaylistLoaded(playlist);

		    		if (playlist != null)
		    		{
						Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						resultIntent.putExtra(EXTRA_FILENAME, filename);					
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						broadcastManager.sendBroadcast(resultIntent);
		    		}
		        }		        	
		        else
		        {
	    			Intent resultIntent = new Intent();
	    			resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    			resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			// Here the status is usually STALE, NOT_FOUND or ERROR_LOADING, and receivers
	    			// read it to learn why nothing loaded.
	    			resultIntent.putExtra(EXTRA_STATUS, status.name());
	    			resultIntent.putExtra(EXTRA_FILENAME, filename);
	    			broadcastManager.sendBroadcast(resultIntent);
		        }
			}
			else if (ACTION_EXPAND.equals(action))
			{
				updateStatus(PlaylistStatus.EXPANDING);
				
				// A local copy is taken so that a concurrent setCurrentPlaylist cannot change the
				// source midway through the build.
				final Playlist source = currentPlaylist;
				if (source != null)
				{
					final String id = source.id;
					Playlist playlist = null;
					
					// Ids default to 0 when absent, so callers need to supply all four as real
					// string-array resources for getStringArray to succeed.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);							
					// An empty file name turns saving off; a missing one leaves it on, and
					// savePlaylist then fails with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled)
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					else if (source != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// The builder takes the source id and title, and the metadata copied
							// below, so the expanded playlist keeps the same identity.
							expander = new Playlist.PlaylistBuilder(source.id, source.title);
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
	
								expander.imageUrl = source.imageUrl;
								expander.author = source.author;
								expander.title = source.title;
								expander.category = source.category;
								playlist = expander.addTracks(
										files,
										titles,
										descriptions,
										trackTypes)
										.build();
							}
						}
					}
					
					// onStartCommand or onDestroy may cancel the builder while it is building.
					if ((expander != null) && expander.isCancelled())
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}
					
			        if (playlist != null)
			        {
			        	// After EXPANDED, a requested save moves the status on to SAVING and then
			        	// SAVED or ERROR_SAVING.
			        	updateStatus(PlaylistStatus.EXPANDED);
			        	
						AudioService.onPlaylistExpanded(playlist);

			    		if (playlist != null)
			    		{
							Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(resultIntent);
			    		}

			    		if (saveAfterExpanding)
			    		{
			    			savePlaylist(playlist, fileName);
			    		}			    		
			        }
			        else
			        {
			        	updateStatus(PlaylistStatus.ERROR_EXPANDING);
			        	broadcastError(null, id);
			        }
				}
				else
				{
		        	// Reached when no current playlist exists to expand.
		        	updateStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again for valid input, but for a null playlist or file
				// name it goes straight to ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);

				final Playlist source = currentPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(source, fileName);				
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Do nothing
			}			
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				if (loader != null)
				{
					// The state is set directly, and loadPlaylist and onHandleIntent see it
					// through isCancelled.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();	
				}
				stopSelf();
			}
		}
					
		// The CANCEL intent is still queued through the superclass; onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
