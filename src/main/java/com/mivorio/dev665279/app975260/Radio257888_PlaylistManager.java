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
 * Each action runs one at a time on the IntentService worker thread. Status is also written to
 * preferences so other components can read it while no instance is running.
 */
public class Radio257888_PlaylistManager extends IntentService
{
	// BROADCASTS
	
	// Notification of errors while loading, expanding, saving
	private static final String BROADCAST_PLAYLIST_ERROR = 
			getActionPrefix() + "broadcast.ERROR";	
	// Playlist successfully loaded from file
	private static final String BROADCAST_PLAYLIST_LOADED = 
			getActionPrefix() +  "broadcast.PLAYLIST_LOADED";
	// Playlist could not be loaded from file
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	// Playlist successfully created by expanding the app's resources
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
			getActionPrefix() +  "broadcast.PLAYLIST_EXPANDED";
	// Playlist was successfully saved to file
	private static final String BROADCAST_PLAYLIST_SAVED = 
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	// INTENT ACTIONS
	
	// Load a playlist from a file
    private static final String ACTION_LOAD = 
        getActionPrefix() + "action.LOAD";
    // Cancel loading, expanding or saving
    private static final String ACTION_CANCEL = 
        getActionPrefix() + "action.CANCEL";
    // Create a playlist from app's arrays of tracks (files, titles, descriptions, etc.)
	private static final String ACTION_EXPAND = 
        getActionPrefix() + "action.EXPAND";
    // Save the playlist in memory to a file
    private static final String ACTION_SAVE = 
        getActionPrefix() + "action.SAVE";

	
	// EXTRAS
    
	// Name of file to save or load playlist
    private static final String EXTRA_FILENAME = 
            "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME";
    
    // Set to true to save a playlist to a file right after expanding
    private static final String EXTRA_SAVE_AFTER_EXPANDING = 
    		"com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // Maximum number of milliseconds since last modified time of the file.
    // If a file is older than this, it is considered stale and not loaded.
    // Default is 1 day.
    private static final String EXTRA_MAX_AGE_MILLISECS = 
    		"com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    // For broadcasts. After an attempt to load, expand, or save,
    // contains the status to be reported back
    private static final String EXTRA_STATUS = 
    		"com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS";
    
    // For broadcasts. Contains the id of the playlist that was loaded or attempted to load
    private static final String EXTRA_PLAYLIST_ID =
    		"com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Resource ids of the string arrays that ACTION_EXPAND reads; each defaults to 0 when the
     * extra is absent.
     */
    private static final String EXTRA_FILES_RES_ID = 
    		"com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID";
    
    private static final String EXTRA_TITLES_RES_ID =
    		"com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID";
    
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
    		"com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    private static final String EXTRA_TRACK_TYPES_RES_ID =
    		"com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    // Status
    
    // Name of the preferences file holding the status
    private static final String PREF_NAME = 
    		"com.mivorio.dev665279.app975260.Radio257888.PlaylistManager";
    
    // For PREF_NAME preferences, holds the status name of the most recently completed PlaylistManager action.
    private static final String PREF_KEY_STATUS = "STATUS"; 
    
    // INSTANCE MEMBERS
    
    // The playlist that's currently in use.
    private static Playlist loadedPlaylist = null;
    
	/**
	 * Assigned in onCreate(), so it is set before any intent is handled.
	 */
	private LocalBroadcastManager broadcastManager;
	
	// builds a playlist from the app's resource arrays
	private volatile Playlist.PlaylistBuilder playlistExpander;
	// reads or writes a playlist file
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	// set when a cancel action arrives
	private volatile boolean cancelled;	
	
	/**
	 * Most recent status set by setStatus(); broadcastError() and the NOT_LOADED broadcast report
	 * this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    public Radio257888_PlaylistManager() 
    {
        super("Radio257888_PlaylistManager");
    }

    /**
     * Creates an intent that loads a playlist from a file.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, 
        		context, Radio257888_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns the age check off, because loadPlaylist() accepts any age when the limit is <=
        // 0. Without this extra, onHandleIntent() would apply its one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l); // no age limit
        return intent;
    }
	
    /**
     * Returns a playlist only when the file was read, not cancelled or failed, and fresh;
     * otherwise null. Example: with a limit of 86,400,000 and a file modified 2 h ago, age is
     * 7,200,000 and the file is accepted. A future modification time gives a negative age and is
     * rejected when a limit is set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs)
    {
    	Playlist playlist = null;
    	
    	// Kept in a field so onStartCommand() and onDestroy() can mark it cancelled mid-read.
    	playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader != null)
    	{
    		try
    		{
    			// Taken before reading, so the time spent reading does not count toward the file's
    			// age.
    			long now = System.currentTimeMillis();
    			
				playlistLoader.load(this, filename); // sets playlist and timestamp
				
				// A cancelled read sets no status here, so status stays as the caller left it; a
				// failed one sets ERROR_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					long lastModified = playlistLoader.timestamp;
	    			long age = now - lastModified;
	    			
	    			if ((maxAgeInMillisecs <= 0) || ((age >= 0) && (age <= maxAgeInMillisecs)))
	    			{
	    				playlist = playlistLoader.getPlaylist(this);
	    				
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
    		catch (FileNotFoundException e)
    		{
    			setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch (IOException e)
    		{
    			e.printStackTrace();
    			
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	
    	return playlist;
    }

    /**
     * Works without a running service. The stored name must match a PlaylistStatus constant, or
     * valueOf() throws IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN; // default if no status previously saved
    	SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    	if (prefs != null)
    	{
    		if (prefs.contains(PREF_KEY_STATUS))
    		{
    			String statusName = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
    			status = PlaylistStatus.valueOf(statusName);	
    		}
    	}
    	return status;
    }
    
    /**
     * Prefix for every action and broadcast name; senders and receivers must build names from
     * these constants to match.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev665279.app975260" + ".Radio257888." + "PlaylistManager.";
    }

	/**
	 * Static, so the playlist outlives this service instance and is shared with other classes.
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
    /**
     * Saves the passed playlist to a file and broadcasts the result.
     */
	private void savePlaylist(Playlist listToSave, String filename)
	{	
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
		// broadcast.
		if ((listToSave != null) && (filename != null) && !("".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			
			playlistLoader = new Playlist.PlaylistLoader(listToSave);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
		    				
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
					
					// Returning here skips the error path below.
					return;
				}
				catch (IOException e)
				{
	    			e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
    
    /**
     * commit() writes synchronously, so a status query made right after this call sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status; // for broadcastError()
    	// Set preference too, since status could be queried when PlaylistManager not running
    	SharedPreferences prefs = this.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    	if (prefs != null)
    	{
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null)
    		{
    			editor.putString(PREF_KEY_STATUS, status.name());
    			editor.commit();
    		}
    	}  
    }
    
    /**
     * EXTRA_STATUS comes from the last setStatus() call, so set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId)
    {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
    }
    
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Expanding counts as loading too.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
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
		// A save in progress is left to finish; other reads or writes and a pending or running
		// expansion are cancelled.
		if ((this.status != PlaylistStatus.SAVING) &&
				(playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();	
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{	
		// IntentService can deliver a null intent; it is ignored.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
	        	setStatus(PlaylistStatus.LOADING);
	        	
				String filename = intent.getStringExtra(EXTRA_FILENAME);	
				// Default limit is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
				long maxMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					1000l * 60l * 60l * 24l);
				
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist loadedPlaylist = loadPlaylist(filename, maxMillis); 
							
					// If the file was stale or could not be read, loadPlaylist() returns null
					if (cancelled || playlistLoader != null && playlistLoader.isCancelled() ||
							(playlistExpander != null && playlistExpander.isCancelled()))
					{
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(filename, null);
					}
					else 
					{
						if (loadedPlaylist != null)
						{
							// AudioService is told only about fresh playlists that were not
							// cancelled, never stale ones.
							AudioService.onPlaylistLoaded(loadedPlaylist);
							
							if (loadedPlaylist != null)
							{
								Intent i = new Intent();
				    	        i.setAction(BROADCAST_PLAYLIST_LOADED);
				    	        i.addCategory(Intent.CATEGORY_DEFAULT);
				    	        // Stored before broadcasting so receivers calling
				    	        // getLoadedPlaylist() get the new playlist.
				    	        setLoadedPlaylist(loadedPlaylist);
				    	        i.putExtra(EXTRA_FILENAME, filename);
				    	        i.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
				    	        broadcastManager.sendBroadcast(i);
							}
						}
						else
						{
							Intent i = new Intent();
			    	        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			    	        i.addCategory(Intent.CATEGORY_DEFAULT);
			    	        // Holds whatever loadPlaylist() set: NOT_FOUND, STALE or ERROR_LOADING.
			    	        i.putExtra(EXTRA_STATUS, status.name());
			    	        i.putExtra(EXTRA_FILENAME, filename);
			    	        broadcastManager.sendBroadcast(i);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
	        	setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion needs a loaded playlist; its id, title and URLs carry over to the
				// expanded one.
				Playlist loadedPlaylist = getLoadedPlaylist();
				if (loadedPlaylist != null)
				{	
					String loadedPlaylistId = loadedPlaylist.id;
					
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty name disables saving here; a null name still reaches
					// savePlaylist(), which then reports ERROR_SAVING.
					boolean saveAfterExpansion = !("".equals(filename)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;
						
					if (cancelled)
					{
						// user already ordered cancel
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);	
						return;
					}
					else if (loadedPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							playlistExpander = new Playlist.PlaylistBuilder(loadedPlaylist.id,
									loadedPlaylist.title);
							if (playlistExpander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								Playlist.PlaylistBuilder expander = playlistExpander;
								expander.nowPlayingUrl = loadedPlaylist.nowPlayingUrl;
								expander.nowPlayingUrlType = loadedPlaylist.nowPlayingUrlType;
								expander.link = loadedPlaylist.link;
								expander.websiteUrlType = loadedPlaylist.websiteUrlType;
								expandedPlaylist = expander
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}	
					
					// Cancellation wins over any result built before it was noticed.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);	
						return;
					}	
					else if (expandedPlaylist != null)
					{	
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null)
	    				{
	    					Intent i = new Intent();
	    			        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    			        i.addCategory(Intent.CATEGORY_DEFAULT);
	    			        // Replaces the loaded playlist before the broadcast, so receivers see
	    			        // the expanded one.
	    			        setLoadedPlaylist(expandedPlaylist);
	    			        i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	    			        broadcastManager.sendBroadcast(i);
	    				}	

						if (saveAfterExpansion)
	    				{        				
	    					// Runs after the EXPANDED broadcast; the save sends its own SAVED or
	    					// error broadcast.
	    					savePlaylist(expandedPlaylist, filename);
	    				}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				broadcastError(null, loadedPlaylistId);		
					}
				}
				else
				{
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
				}
			}
	        else if (ACTION_SAVE.equals(action))
	        {	        	
	        	setStatus(PlaylistStatus.SAVING);
	        	
	        	Playlist playlist = getLoadedPlaylist();
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);

	        	savePlaylist(playlist, filename);
	        }
	        else if (ACTION_CANCEL.equals(action))
	        {
	        	// cancelling is handled in onStartCommand()
	        }
		}
	}
	   
	/**
	 * Runs on the main thread as each intent arrives, so a cancel takes effect while the worker is
	 * busy with earlier work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
			{
				// Never reset, so later loads or expands in this same instance report
				// cancellation.
				cancelled = true;
				if (playlistLoader != null)
	        	{
	        		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        	if (playlistExpander != null)
	        	{
	        		playlistExpander.cancel();
	        	}
				
	        	// stopSelf() without an id stops the service even with intents still queued;
	        	// onDestroy() then cancels any remaining work.
	        	stopSelf();
			}
		}	
		return super.onStartCommand(intent, flags, startId);
	}
}
