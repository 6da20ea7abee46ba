/*
 * Runs playlist work as a queued background service: loading a saved playlist, expanding the
 * current playlist from string-array resources, and saving it to a file. Each request arrives as
 * an intent whose action is the shared prefix plus LOAD, EXPAND, SAVE or CANCEL. onHandleIntent
 * handles one request at a time on a worker thread, while onStartCommand handles CANCEL at once by
 * flagging the active loader or builder. Every step records a status both in a volatile field and
 * in private SharedPreferences, which the static query methods read back. The static current
 * playlist carries a loaded or expanded result over to later EXPAND and SAVE requests, and
 * outcomes are reported through local broadcasts.
 */
package com.mivorio.dev665279.app975260;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio257915_PlaylistManager extends IntentService
{
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and flag this loader
     * while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    /**
     * Last status set by setStatus; broadcastError and the not-loaded broadcast send this value,
     * so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so it is shared by every instance in the process: LOAD and EXPAND write it, while
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;

    public Radio257915_PlaylistManager()
	{
        super("Radio257915_PlaylistManager");
    }

    /**
     * Returns null on cancel, failure, stale data or any exception, and the status set on the way
     * tells these cases apart. A maxAgeInMilliseconds of zero or less skips the age check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds)
	{
    	Playlist playlist = null;
		
    	loader = new Playlist.PlaylistLoader();
    	if (null == loader)
    		return null;

    	try
		{
    		long start = System.currentTimeMillis();
    		loader.load(this, filename);
    		// A cancel leaves the status unchanged; a failure sets ERROR_LOADING.
    		if (loader.hasFailed())
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		if (loader.isCancelled() || loader.hasFailed())
    			return playlist;
    		
			// Age of the stored playlist when loading began. With a max age of DAY_IN_MILLIS
			// (86400000) and a timestamp two days before start, duration is 172800000 and the
			// playlist is STALE. A negative duration, meaning a timestamp later than start, is
			// also treated as STALE.
			long duration = start - loader.timestamp;

			// If a max age was specified then ensure the playlist is no older
			if (maxAgeInMilliseconds > 0 && (0 > duration || duration > maxAgeInMilliseconds))
			{
				setStatus(PlaylistStatus.STALE);
				return null;
			}
    		
    		// FRESH is set only after a successful load that passed the age check.
    		playlist = loader.getPlaylist(this);
    		setStatus(PlaylistStatus.FRESH);
    		
		} 
    	catch (FileNotFoundException fnfe)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

    /**
     * Sets the max age to 0L, which turns off the staleness check. An intent without this extra
     * falls back to DAY_IN_MILLIS in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename)
	{
    	Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio257915_PlaylistManager.class);
    	intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
    	intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

    @Override
    public void onCreate() 
	{
    	super.onCreate();
    	
    	// Create broadcaster
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
	public void onDestroy()
	{
		// While saving, the loader is left unflagged so that a save still in progress is not
		// marked cancelled.
		if (PlaylistStatus.SAVING != this.status)
		{
			if (null != this.loader)
			{
				if (this.loader.isRunning() || this.loader.isPending())
				{
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (null != this.expander)
		{
			if (this.expander.isRunning() || this.expander.isPending())
			{
				this.expander.cancel();
			}
		}

		super.onDestroy();
	}

    /**
     * Lets other components read the worker's progress without a service instance. Returns UNKNOWN
     * if nothing was stored yet. valueOf throws IllegalArgumentException if the stored text is not
     * the name of an enum constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
		SharedPreferences settings = contextWrapper.getSharedPreferences("com.mivorio.dev665279.app975260.Radio257915.PlaylistManager", Context.MODE_PRIVATE);
		if (null != settings)
		{
			if (settings.contains("STATUS"))
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

    static public String getActionPrefix()
	{
		return "com.mivorio.dev665279.app975260.Radio257915.PlaylistManager.";
	}

    private void setStatus(PlaylistStatus newStatus)
	{
    	this.status = newStatus;
    	SharedPreferences settings = this.getSharedPreferences("com.mivorio.dev665279.app975260.Radio257915.PlaylistManager", Context.MODE_PRIVATE);
		if (null != settings)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (null != editor)
			{
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio257915_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * All three checks read the persisted status, not the instance field, so each one reflects
	 * only the last status stored.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		
		return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		
		return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		
		return (PlaylistStatus.EXPANDING == status);
	}
	
	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		// A null playlist, or a null or empty filename, skips the save and falls through to
		// ERROR_SAVING, as does an IOException.
		if (null != playlistToSave && null != filename && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Ensure we have a playlist loader		
			this.loader = new Playlist.PlaylistLoader(playlistToSave);
			if (null == this.loader)
				return;
			
			// Save the playlist to create the new file
			try
			{
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(intent);
				// Returning here keeps the success path from reaching the error status and
				// broadcast below.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

    @Override
    protected void onHandleIntent(Intent intent) 
	{
		if (null != intent)
		{
			String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				// Set before the filename check so that isLoadingOrExpanding reports true while
				// this request runs.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME");
				final long maxAgeInMilliseconds = intent.getLongExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				if (null == filename || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist;
				
				playlist = loadPlaylist(filename, maxAgeInMilliseconds);

				// Test if this task was cancelled while running the previous long operation
				if (this.cancelled || (null != this.loader && this.loader.isCancelled()) || (null != this.expander && this.expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (null == playlist)
				{
					Intent launchIntent = new Intent();
					launchIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					launchIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status extra tells receivers why no playlist came back: STALE,
					// NOT_FOUND or ERROR_LOADING.
					launchIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS", status.name());
					launchIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(launchIntent);
				}
				else
				{
					// The loaded playlist goes to AudioService before any broadcast, and it
					// becomes the shared current playlist only here on success.
					AudioService.onPlaylistLoaded(playlist);
					if (null != playlist)
					{
						// Notify listeners of the newly loaded playlist
						Intent launchIntent = new Intent();
						launchIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						launchIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						launchIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
						launchIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(launchIntent);
					}
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlistToExpand = currentPlaylist;
		       	if (null == playlistToExpand)
		       	{
		       		// No playlist has been loaded to expand
		       		setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
		       	}
		       	else
		       	{
		       		final String playlistId = playlistToExpand.id;

		       		// Each id must name a string-array resource, because all four are passed to
		       		// getStringArray below. The default of 0 does not name one.
		       		final int filesResourceId =  intent.getIntExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID", 0);
		       		final int titlesResourceId =  intent.getIntExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID", 0);
		       		final int descriptionsResourceId =  intent.getIntExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		       		final int trackTypesResourceId =  intent.getIntExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		       		final String filename =  intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME");
		       		// Only an empty filename turns saving off. A null filename still reads the
		       		// flag, and savePlaylist then rejects it with ERROR_SAVING.
		       		final boolean saveAfterExpanding = (!"".equals(filename) ? intent.getBooleanExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false); 
		       		
		       		Playlist playlist = null;
		       		
					// Test if this task was cancelled before starting the expansion
					if (this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if (null == playlistToExpand)
					{
						// No playlist has been loaded to expand
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
					else
					{
						Resources resources = this.getResources();
						if (null != resources)
						{
							// Ensure we have a playlist builder and then read the playlist items and other properties from the app resources
				        	this.expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
				        	if (null != this.expander)
							{
				        		final String files[] = resources.getStringArray(filesResourceId);
				        		final String titles[] = resources.getStringArray(titlesResourceId);
				        		final String descriptions[] = resources.getStringArray(descriptionsResourceId);
				        		final String trackTypes[] = resources.getStringArray(trackTypesResourceId);
				        		
								// Now expand the  actual playlist
								this.expander.description = playlistToExpand.description;
								this.expander.imageUrl = playlistToExpand.imageUrl;
								this.expander.author = playlistToExpand.author;
								this.expander.link = playlistToExpand.link;

								// The builder starts from the loaded playlist's id and title.
								// Description, image, author and link are copied over, and the
								// tracks come from the four resource arrays.
								playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
							
					// Test if this task was cancelled while running the previous long operation
					if (this.expander != null && this.expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (null != playlist)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(playlist);
						
						if (null != playlist)
						{
							// Notify listeners of the expanded playlist
							Intent launchIntent = new Intent();
							launchIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							launchIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later SAVE or
							// EXPAND request works on it.
							currentPlaylist = playlist;
							launchIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(launchIntent);
						}
						
						// Save the expanded playlist if requested
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
		       	}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action))
			{
				// savePlaylist sets SAVING again itself, or moves straight to ERROR_SAVING if
				// there is no current playlist or no filename.
				setStatus(PlaylistStatus.SAVING);
				
				// Now save the playlist
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME"));
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * The filename and playlist id extras are added only when they are non-null, so receivers must
	 * allow for them being absent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS", status.name());
		
		if (null != filename)
			intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
		
		if (null != playlistId)
			intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches a load or expansion
	 * already running instead of waiting behind it. The CANCEL intent is still queued by super and
	 * then ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (null != intent)
		{
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// Cancel any running loader or expander tasks and stop the service
	        	this.cancelled = true;
	        	if (null != loader)
	        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	if (null != expander)
	        		expander.cancel();
	        	stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
