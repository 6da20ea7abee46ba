/*
 * An IntentService that loads, expands and saves a Playlist on a worker thread, picking the job
 * from the Intent action and reporting each outcome through LocalBroadcastManager. Every step
 * records a PlaylistStatus, both in a volatile field and in private SharedPreferences, so the
 * static helpers can query progress from other components without a reference to the service. The
 * list from a successful load or expansion is kept in a static field that expansion and saving
 * read, so a load or setLoadedPlaylist must come first. Cancellation arrives through
 * onStartCommand, which flags the loader and builder that onHandleIntent checks after each step.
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
 * Queued intents are handled one at a time by onHandleIntent on a background thread, while
 * onStartCommand and onDestroy run on the main thread, which is why the fields both sides touch
 * are volatile.
 */
public class Radio257894_PlaylistManager extends IntentService
{
	// constants for Intent actions executed by this service
	public static final String ACTION_LOAD 	= "com.mivorio.dev665279.app975260.Radio257894.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev665279.app975260.Radio257894.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE 	= "com.mivorio.dev665279.app975260.Radio257894.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL	= "com.mivorio.dev665279.app975260.Radio257894.PlaylistManager.action.CANCEL";

	// constants passed in extras via Intent to this service
	public static final String EXTRA_FILENAME 			= "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS 	= "com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID		= "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID		= "com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID	= "com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID	= "com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// constants used to send broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED	= "com.mivorio.dev665279.app975260.Radio257894.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED	= "com.mivorio.dev665279.app975260.Radio257894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev665279.app975260.Radio257894.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED	= "com.mivorio.dev665279.app975260.Radio257894.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR 			= "com.mivorio.dev665279.app975260.Radio257894.PlaylistManager.broadcast.ERROR";
	
	// constants used to send info in broadcasts
	public static final String EXTRA_STATUS 			= "com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID		= "com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Also the shared prefix of the action and broadcast names, without the trailing dot; the
	 * preference under PREF_STATUS holds a PlaylistStatus name.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev665279.app975260.Radio257894.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives any one service instance; it is replaced after a successful load or
	 * expansion and read by ACTION_EXPAND and ACTION_SAVE.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Mirrors the last value written by setStatus; onDestroy reads it to spare a running save, and
	 * broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by ACTION_CANCEL in onStartCommand; nothing in this class clears it, so it lasts
	 * for the life of this instance.
	 */
	private volatile boolean cancelled;
	
	public Radio257894_PlaylistManager()
	{
		super("Radio257894_PlaylistManager");
	}

	/**
	 * The max age of 0 overrides the one-day default in onHandleIntent, and loadPlaylist treats
	 * any value of 0 or less as no age limit.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio257894_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	};
	
	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the file is
	 * young enough; otherwise returns null after setting STALE, ERROR_LOADING or NOT_FOUND.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		// Kept in the field rather than a local so onStartCommand and onDestroy can cancel it
		// while load is running.
		this.fileStore = new Playlist.PlaylistLoader();
		if (this.fileStore != null)
		{
			try
			{
				// Taken before loading, so the time spent reading the file does not count towards
				// its age.
				long currentTimeMs = System.currentTimeMillis();
				this.fileStore.load(this, filename);
				// When the loader was cancelled without failing, no status is set here;
				// onHandleIntent detects the cancel by asking the loader afterwards.
				if ((! this.fileStore.isCancelled()) && (! this.fileStore.hasFailed()))
				{
					long ageOfFileInMilliseconds = (currentTimeMs - this.fileStore.timestamp);
					// Example: with the one-day limit of 86,400,000 ms, a file stamped two hours
					// ago has an age of 7,200,000 ms and is FRESH; a timestamp later than now
					// gives a negative age and counts as STALE.
					if ((maxAgeMilliseconds <= 0) || ((ageOfFileInMilliseconds >= 0) && (ageOfFileInMilliseconds <= maxAgeMilliseconds)))
					{
						playlist = this.fileStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (this.fileStore.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException because it is a subclass; in the other order the
				// general handler would report ERROR_LOADING instead.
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
	 * Reads the persisted value, so it works from any context even when the service is not
	 * running, and gives UNKNOWN when nothing has been stored yet; setStatus always writes
	 * status.name(), which valueOf maps back.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((settings != null) && settings.contains(PREF_STATUS))
        {
        	status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
	}
	
	/**
	 * Matches the start of every ACTION_ and BROADCAST_ name, but not the EXTRA_ names, which lack
	 * the Radio257894 segment.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev665279.app975260.Radio257894.PlaylistManager.";
	}

	/**
	 * Lets another component supply the list that a later ACTION_EXPAND or ACTION_SAVE works on.
	 */
	static void setLoadedPlaylist(Playlist loadedList)
	{
		loadedPlaylist = loadedList;
	}
	
	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast; saved becomes true only when save returns without an IOException.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		boolean saved = false;
		if ((playlist != null) && (filename != null) && (! "".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so ACTION_CANCEL can reach it, while onDestroy leaves it running
			// because status is SAVING.
			this.fileStore = new Playlist.PlaylistLoader(playlist);
			if (this.fileStore != null)
			{
				try
				{
					this.fileStore.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);

					// send a broadcast telling the world about our success
					Intent messageIntent = new Intent();
					messageIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
					messageIntent.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(messageIntent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		if (! saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);

			// send a broadcast to signal the error
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field is assigned before the preference is written, so a broadcastError call right after
	 * sees the new status; commit writes synchronously, so other components read the new value as
	 * soon as this returns.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null)
        {
        	SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
            	editor.putString(PREF_STATUS, status.name());
        		editor.commit();
            }
        }			
	}
	
	/**
	 * Broadcast the current status of this service, and optionally a filename or playlist id.
	 * This is used by listeners to receive notification of errors and status.
	 * @param filename name of playlist file
	 * @param playlistId playlist id
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent messageIntent = new Intent();
		messageIntent.setAction(BROADCAST_ERROR);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Listeners tell errors, cancellations and causes apart only by this name, which is why
		// every caller sets status before calling.
		messageIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			messageIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(messageIntent);
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	/**
	 * This and the two helpers below read the persisted status, so they report the last recorded
	 * step, not whether a worker is active right now.
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created here because onCreate runs before any intent is delivered, so every later send
		// can use it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// cancel any load or expansion still in progress
		if (this.status != PlaylistStatus.SAVING) // let the save finish if it's under way!
		{
			// A running save is left to finish, but a pending or running expansion is cancelled
			// regardless of status.
			if ((this.fileStore != null) && (this.fileStore.isPending() || this.fileStore.isRunning()))
			{
				this.fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null)
		{
			if (this.expander.isPending() || this.expander.isRunning())
			{
				this.expander.cancel();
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
		    	// record that we're currently loading
				setStatus(PlaylistStatus.LOADING);

				// default set to one day, i.e. regard any file over a day old as stale
				long maxAgeMilliseconds = (long)1 * 24 * 60 * 60 * 1000;
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms and applies only when the
				// extra is absent; createLoadIntent always passes 0.
				maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMilliseconds);
				
				// load the playlist from private file storage
				if ((filename != null) && (! "".equals(filename)))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is tested before the result, so a playlist read just before a
					// cancel is still dropped and reported as CANCELLED_LOADING.
					if (this.cancelled || 
						((this.fileStore != null) && this.fileStore.isCancelled()) ||
						((this.expander != null) && this.expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						// send a broadcast to signal the cancellation
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							// The player is told about the new list before it is broadcast.
							AudioService.onPlaylistLoaded(playlist);
							if (playlist != null)
							{
								// send a broadcast telling the world about our success
								Intent messageIntent = new Intent();
								messageIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before broadcasting so receivers calling
								// getLoadedPlaylist see the new list.
								loadedPlaylist = playlist;
								messageIntent.putExtra(EXTRA_FILENAME, filename);
								messageIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								this.broadcastManager.sendBroadcast(messageIntent);
							}						
						}
						else
						{
							// send a broadcast signalling that we couldn't load the playlist
							Intent messageIntent = new Intent();
							messageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason the load gave no list, such as STALE, NOT_FOUND
							// or ERROR_LOADING as set by loadPlaylist.
							messageIntent.putExtra(EXTRA_STATUS, status.name());
							messageIntent.putExtra(EXTRA_FILENAME, filename);
							this.broadcastManager.sendBroadcast(messageIntent);										
						}
					}
				}
				else
				{
					// Reached when the intent had no filename or an empty one.
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					// send a broadcast to signal the error
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
		    	// record that we are now expanding this playlist
		    	setStatus(PlaylistStatus.EXPANDING);

		    	String playlistId = null;
		    	Playlist expandedPlaylist = null;
		    	// Copied into a local so a concurrent setLoadedPlaylist cannot swap the list
		    	// partway through expansion.
		    	final Playlist loadedList = loadedPlaylist;
		    	if (loadedList != null)
		    	{
		    		playlistId = loadedList.id;
			    	// Each id must name a string-array resource, since all four are passed to
			    	// getStringArray; 0 is only the fallback for a missing extra.
			    	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			    	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			    	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			    	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			    	String filename = intent.getStringExtra(EXTRA_FILENAME);
			    	// Example: a null filename gives "".equals(null) false, so it passes this
			    	// test, and savePlaylist then rejects it with ERROR_SAVING.
			    	boolean saveAfterExpanding = (! "".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			    	
			        if (this.cancelled)
			        {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// send a broadcast to signal cancellation
	        			broadcastError(null, loadedList.id);
	        			// Returns before building, leaving status at CANCELLED_EXPANDING.
	        			return;
			        }
			        else
			        {
				    	// get the Resources
				    	final Resources res = this.getResources();
			    		if (res != null)
			    		{
			    			// create a Builder for the expanded list - this handles the expansion and list copying
							this.expander = new Playlist.PlaylistBuilder(loadedList.id, loadedList.title);
							if (expander != null)
							{
								// pull the data for the expanded list from the app's resource bundle
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// pass in the default values of the loaded playlist
								this.expander.author = loadedList.author;
								this.expander.year = loadedList.year;
								this.expander.title = loadedList.title;
								this.expander.imageUrl = loadedList.imageUrl;
								expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
			    		}
			        }
			        
					// A cancelled builder wins even when build returned a list, so a cancel is
					// never reported as EXPANDED.
					if ((this.expander != null) && this.expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						// send a broadcast to signal the cancellation
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// let the player know the loaded playlist has been expanded
						AudioService.onPlaylistExpanded(expandedPlaylist);
					
						// send a broadcast telling the world about our success
						if (expandedPlaylist != null)
						{
							Intent messageIntent = new Intent();
							messageIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the shared list before broadcasting, so receivers and a
							// later ACTION_SAVE work with the expanded list.
							loadedPlaylist = expandedPlaylist;
							messageIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(messageIntent);
						}
						if (saveAfterExpanding)
						{
							// Runs after the EXPANDED broadcast, moving status on to SAVING and
							// then SAVED or ERROR_SAVING, each with its own broadcast.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						// send a broadcast to signal the error
						broadcastError(null, playlistId);
					}
		    	}
		    	else
		    	{
					// No list had been loaded or set, so the error carries neither filename nor
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					// send a broadcast to signal the error
					broadcastError(null, null);
		    	}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
		    	// With no loaded list, savePlaylist goes straight to ERROR_SAVING.
		    	savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
	    if (intent != null)
	    {
	    	final String action = intent.getAction();
	        // Handled here on the main thread because onHandleIntent would only see the cancel
	        // after the current job finished.
	        if (ACTION_CANCEL.equals(action))
	        {
	        	this.cancelled = true;
	        	if (this.fileStore != null)
	        	{
	        		// Marks the current loader CANCELLED even while it is saving, unlike
	        		// onDestroy, which spares a save.
	        		this.fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        	if (this.expander != null)
	        	{
	        		this.expander.cancel();
	        	}
	            // Stopping the service triggers onDestroy, which repeats the cancel checks.
	            stopSelf();
	        }
	    }
	    // The cancel intent is still passed on, so it also reaches onHandleIntent, where it does
	    // nothing.
	    return super.onStartCommand(intent, flags, startId);
	}
	
}
