/*
 * Loads, expands and saves playlists on the IntentService worker thread, one intent at a time,
 * chosen by the LOAD, EXPAND, SAVE and CANCEL actions. Each step records a PlaylistStatus both in
 * a field and in private SharedPreferences, so activities can poll progress through readStatus and
 * the isXxx helpers without binding to the service. Results go out as local broadcasts carrying
 * the filename, playlist id or status. A loaded or expanded playlist is handed to AudioService and
 * kept in the static currentPlaylist, which EXPAND and SAVE then read, so those two need a prior
 * load or a setCurrentPlaylist call. CANCEL is acted on in onStartCommand, which sets flags that
 * the worker checks after each step.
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

public class Radio257901_PlaylistManager extends IntentService
{
	static final String EXTRA_FILENAME = "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME";
	static final String EXTRA_STATUS = "com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS";
	private static final String ACTION_LOAD = "com.mivorio.dev665279.app975260.Radio257901.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev665279.app975260.Radio257901.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev665279.app975260.Radio257901.PlaylistManager.action.SAVE";
	private static final String ACTION_BROADCAST_LOADED = "com.mivorio.dev665279.app975260.Radio257901.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_NOT_LOADED = "com.mivorio.dev665279.app975260.Radio257901.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_EXPANDED = "com.mivorio.dev665279.app975260.Radio257901.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_SAVED = "com.mivorio.dev665279.app975260.Radio257901.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev665279.app975260.Radio257901.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_CANCEL = "com.mivorio.dev665279.app975260.Radio257901.PlaylistManager.action.CANCEL";
	private static final String CLASSNAME = "Radio257901.PlaylistManager";
	private static final String STATUS_PREFS_NAME = "com.mivorio.dev665279.app975260." + CLASSNAME;
	private static final String PREFS_STATUS_KEY = "STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Static, so it is shared by every instance and by callers that never start the service. It is
	 * written on successful LOAD and EXPAND, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Read by broadcastError and by the NOT_LOADED broadcast for EXTRA_STATUS, so setStatus must
	 * run before either of them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and read the loader and
	 * expander while the worker thread replaces them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Only onStartCommand sets this flag, and nothing shown clears it. After a CANCEL, every later
	 * LOAD or EXPAND handled by the same instance reports cancellation.
	 */
	private volatile boolean cancelled;
    
    /**
     * A max age of 0 makes loadPlaylist accept a file of any age. An intent built without this
     * extra falls back to 86400000 ms (24 × 60 × 60 × 1000, one day) in onHandleIntent.
     */
    static Intent buildLoadIntent(Context context, String filename)
    {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio257901_PlaylistManager.class);
    	intent.putExtra(Radio257901_PlaylistManager.EXTRA_FILENAME, filename);
    	intent.putExtra(Radio257901_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException
     * for a stored string that is not an enum name, but names written by setStatus always
     * round-trip.
     */
    static PlaylistStatus readStatus(ContextWrapper activity)
    {
    	PlaylistStatus ret = PlaylistStatus.UNKNOWN;
    	
        // Reads the persisted value, not the instance field, so this works from any component in
        // the app whether or not the service is running.
        SharedPreferences prefs = activity.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
	        if (prefs.contains(PREFS_STATUS_KEY))
	        {
	        	ret = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
	        }
        }
        
        return ret;
    }

    public Radio257901_PlaylistManager()
    {
        super("Radio257901_PlaylistManager");
    }

//**************************************************************************
    // Broadcast actions and extras
    
    public static String getActionPrefix()
    {
    	// Gives "com.mivorio.dev665279.app975260.Radio257901.PlaylistManager.", the prefix shared
    	// by every ACTION_ constant, though not by the EXTRA_ keys.
    	return "com.mivorio.dev665279.app975260." + CLASSNAME + '.';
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
     * Each of these helpers reflects the last persisted status, which stays until another
     * setStatus call overwrites it.
     */
    static boolean isExpanding(ContextWrapper activity)
    {
    	PlaylistStatus status = readStatus(activity);
    	return (PlaylistStatus.EXPANDING == status);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper activity)
    {
    	PlaylistStatus status = readStatus(activity);
    	return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper activity)
    {
    	PlaylistStatus status = readStatus(activity);
    	return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
    }
    
//*****************************************************************************
    // Playlist actions

    private void savePlaylist(Playlist playlist, String filename)
    {
    	// A null playlist, or a null or empty filename, skips the save and falls through to
    	// ERROR_SAVING plus an error broadcast.
    	if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    	{
    		setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
        	if (playlistLoader != null)
        	{
        		try
        		{
        			// Success returns early, so the error lines below run only for bad arguments
        			// or after an IOException has been printed.
        			playlistLoader.save(this, filename);
        			setStatus(PlaylistStatus.SAVED);
	            	Intent broadcast = new Intent();
	            	broadcast.setAction(ACTION_BROADCAST_SAVED);
	            	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            	broadcast.putExtra(Radio257901_PlaylistManager.EXTRA_FILENAME, filename);
	            	broadcastManager.sendBroadcast(broadcast);
	            	return;
        		}
        		catch (IOException ie)
        		{
        			ie.printStackTrace();
        		}
        	}
        	else
        	{
        		return;
        	}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
//*****************************************************************************
    // Helpers
    
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
    	// Returns a playlist only when the status ends as FRESH. Otherwise it returns null and
    	// leaves the status as STALE, NOT_FOUND or ERROR_LOADING, or as set before the call if the
    	// loader was cancelled.
    	Playlist ret = null;
    	
    	// A fresh loader per call is what onStartCommand marks CANCELLED, so a cancel only affects
    	// the load currently running.
    	playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader != null)
    	{
    		try
    		{
        		// The time is taken before loading, so time spent reading the file does not count
        		// toward the age. For example, with a max age of 86400000 and a file timestamp
        		// 90000000 ms before now, age exceeds the limit, the status becomes STALE, and
        		// null is returned.
        		long now = System.currentTimeMillis();
        		playlistLoader.load(this, filename);
        		// A loader that is cancelled but not failed sets no status here, so the LOADING
        		// written by onHandleIntent remains.
        		if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
        		{
        			long age = now - playlistLoader.timestamp;
        			// A max age of zero or less means any age is accepted.
        			if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs)))
        			{
        				ret = playlistLoader.getPlaylist(this);
    	            	setStatus(PlaylistStatus.FRESH);
        			}
        			else
        			{
        				setStatus(PlaylistStatus.STALE);
        			}
        		}
        		else if (playlistLoader.hasFailed())
        		{
        			setStatus(PlaylistStatus.ERROR_LOADING);
        		}
    		}
    		catch (FileNotFoundException fnf)
    		{
    			setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch (IOException ie)
    		{
    			ie.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	
    	return ret;
    }

    /**
     * commit() writes synchronously, so once this returns, readStatus in another component of the
     * same process sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
    	
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
	        SharedPreferences.Editor ed = prefs.edit();
	        if (ed != null)
	        {
	            ed.putString(PREFS_STATUS_KEY, status.name());
	            ed.commit();
	        }
        }
    }

    /**
     * The extra takes the current status field, so callers set the error status first. Null
     * filename or id extras are left out.
     */
    private void broadcastError(String filename, String playlistId)
    {
    	Intent broadcast = new Intent();
    	broadcast.setAction(ACTION_BROADCAST_ERROR);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra(Radio257901_PlaylistManager.EXTRA_STATUS, status.name());
    	if (filename != null)
    	{
    		broadcast.putExtra(Radio257901_PlaylistManager.EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null)
    	{
    		broadcast.putExtra(Radio257901_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcastManager.sendBroadcast(broadcast);
    }
    
//*****************************************************************************
    // Lifecycle

	@Override
	public void onCreate()
	{
		super.onCreate();
	    // Every broadcast in the service goes through this manager, so it must be set before any
	    // intent is handled.
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Skipped while SAVING, so the loader that savePlaylist is using to write the file is not
		// marked cancelled mid-save.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()))
		{
			playlistExpander.cancel();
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
            	// Persisted first, so isLoadingOrExpanding reports true for the whole load.
            	setStatus(PlaylistStatus.LOADING);
	            final String filename = intent.getStringExtra(Radio257901_PlaylistManager.EXTRA_FILENAME);
	            // Falls back to one day when the extra is missing. buildLoadIntent always passes
	            // 0, which accepts any age.
	            final long maxAge = intent.getLongExtra(Radio257901_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
	            if ((filename != null) && (!"".equals(filename)))
	            {
	            	Playlist playlist = loadPlaylist(filename, maxAge);
	            	// Checks all three cancellation sources, including an expander cancelled
	            	// earlier in this instance. A cancelled load is always reported as
	            	// CANCELLED_LOADING, even if a playlist was returned.
	            	if (cancelled || ((playlistLoader != null) && (playlistLoader.isCancelled()))
	            			|| ((playlistExpander != null) && (playlistExpander.isCancelled())))
	            	{
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(filename, null);
	            	}
	            	else if (playlist != null)
	            	{
    	            	if (playlist != null)
    	            	{
    	            		// AudioService is told first, and currentPlaylist is set before the
    	            		// broadcast, so receivers of PLAYLIST_LOADED can read it through
    	            		// getCurrentPlaylist.
    	            		AudioService.onPlaylistLoaded(playlist);
    	                	Intent broadcast = new Intent();
    	                	broadcast.setAction(ACTION_BROADCAST_LOADED);
    	                	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	                	currentPlaylist = playlist;
    	                	broadcast.putExtra(Radio257901_PlaylistManager.EXTRA_FILENAME, filename);
    	                	broadcast.putExtra(Radio257901_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
    	                	broadcastManager.sendBroadcast(broadcast);
    	            	}
	            	}
	            	else
	            	{
	                	// Here the status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
	                	// if the loader was cancelled without failing. The EXTRA_STATUS tells
	                	// receivers which one.
	                	Intent broadcast = new Intent();
	                	broadcast.setAction(ACTION_BROADCAST_NOT_LOADED);
	                	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                	broadcast.putExtra(Radio257901_PlaylistManager.EXTRA_STATUS, status.name());
	                	broadcast.putExtra(Radio257901_PlaylistManager.EXTRA_FILENAME, filename);
	                	broadcastManager.sendBroadcast(broadcast);
	            	}
	            }
	            else
	            {
	            	// Reached when the filename extra is missing or empty.
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);
	            }
	        }
	        else if (ACTION_EXPAND.equals(action))
	        {
            	setStatus(PlaylistStatus.EXPANDING);
            	
	            // A snapshot of the static, so the expansion works on the playlist that was
	            // current when the intent was handled.
	            Playlist playlist = currentPlaylist;
	            String playlistId = null;
	            Playlist expanded = null;
    			
            	if (playlist != null)
            	{
	            	playlistId = playlist.id;
	            	
	            	// Expected extras
					int filesResId = intent.getIntExtra(Radio257901_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(Radio257901_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(Radio257901_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(Radio257901_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
	    			
					String filename = intent.getStringExtra(Radio257901_PlaylistManager.EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it and sets
					// ERROR_SAVING after the expansion has already succeeded.
					boolean saveAfterExpanding = intent.getBooleanExtra(Radio257901_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false)
							&& (!"".equals(filename));
	    			
					// Checked before any work starts, and reported with the id of the playlist
					// that was going to be expanded.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
		    			expanded = null;
		    			return;
					}
					else if (playlist != null)
					{
		    			Resources resources = getResources();
		    			if (resources != null)
		    			{
	        				// The builder takes the id and title from the source playlist, and the
	        				// lines below copy the rest of its metadata before the tracks from the
	        				// four resource arrays are added.
	        				playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
	        				if (playlistExpander != null)
	        				{
	    	    				String[] files = resources.getStringArray(filesResId);
	    	    				String[] titles = resources.getStringArray(titlesResId);
	    	    				String[] descriptions = resources.getStringArray(descriptionsResId);
	    	    				String[] trackTypes = resources.getStringArray(trackTypesResId);

	    	    				playlistExpander.description = playlist.description;
	    	    				playlistExpander.author = playlist.author;
	    	    				playlistExpander.category = playlist.category;
	    	    				playlistExpander.imageUrl = playlist.imageUrl;
	    	    				expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
	        				}
		    			}
					}

					// Checked after the build, so a cancel during expansion wins over a non-null
					// result.
					if ((playlistExpander != null) && (playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlistId);
	            		return;
					}
					// On success the order is: status, AudioService, currentPlaylist, broadcast,
					// then the optional save, which moves the status on to SAVING and then SAVED
					// or ERROR_SAVING.
					if (expanded != null)
					{
		    			// Dispatch a final broadcast with the expanded playlist.
		    			setStatus(PlaylistStatus.EXPANDED);
		    			AudioService.onPlaylistExpanded(expanded);

		            	Intent broadcast = new Intent();
		            	broadcast.setAction(ACTION_BROADCAST_EXPANDED);
		            	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		            	currentPlaylist = expanded;
		            	broadcast.putExtra(Radio257901_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id);
		            	broadcastManager.sendBroadcast(broadcast);
		            	
		    			if (saveAfterExpanding)
		    			{
		    				savePlaylist(expanded, filename);
		    			}
		            	return;
					}
            	}
            	
    			// Reached when there is no current playlist, when resources are null, or when the
    			// build returned null.
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, playlistId);
	        }
	        else if (ACTION_SAVE.equals(action))
	        {
            	// savePlaylist sets SAVING again. With a null playlist or filename, the status
            	// jumps straight to ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	Playlist playlist = currentPlaylist;
            	String filename = intent.getStringExtra(Radio257901_PlaylistManager.EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
	        }
	        else if (ACTION_CANCEL.equals(action))
	        {
	            // Cancellation is handled in onStartCommand.
	        }
		}
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the loader and expander while the worker is still busy with an earlier intent.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistLoader != null)
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			// stopSelf leads to onDestroy, which cancels any loader or expander that is still
			// pending or running.
			stopSelf();
		}
		
		// The CANCEL intent is still passed on and queued, where onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
