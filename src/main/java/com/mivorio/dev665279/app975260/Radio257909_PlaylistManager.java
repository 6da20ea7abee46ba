/*
 * Runs playlist jobs in the background, one intent at a time on the IntentService worker thread:
 * loading a playlist from a file, expanding the last playlist with tracks from string-array
 * resources, and saving it. Each step records a PlaylistStatus in the volatile field and in shared
 * preferences, so the static readStatus helpers can query progress without binding to the service.
 * Results go out as local broadcasts, and each successful playlist is kept in the static
 * lastPlaylist. Expand and save read lastPlaylist, so a load or setLastPlaylist must come first.
 * Cancel intents reach onStartCommand on the main thread and flag whatever loader or builder is in
 * flight.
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

public class Radio257909_PlaylistManager extends IntentService 
{
	public Radio257909_PlaylistManager() 
	{
		super ( "Radio257909_PlaylistManager" );
	}
	public static String getPrefix ()
	{
		// The trailing dot is stripped in setStatus, so the preferences file written there has the
		// same name as the one readStatus opens.
		return "com.mivorio.dev665279.app975260.Radio257909.PlaylistManager.";
	}
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Static, so it outlives each service instance for as long as the process lives, and it links
	 * a load to a later expand or save.
	 */
	private static Playlist lastPlaylist;
	
	static PlaylistStatus readStatus ( final ContextWrapper ctx )
	{
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences pref = ctx.getSharedPreferences ( "com.mivorio.dev665279.app975260.Radio257909.PlaylistManager", Context.MODE_PRIVATE );
		// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
		return ( pref != null && pref.contains ( "STATUS" ) )
				? PlaylistStatus.valueOf ( pref.getString ( "STATUS", PlaylistStatus.UNKNOWN.name() ) ) : defaultStatus;
	}
		
	static final String kPlaylistManager_Action_Load = "com.mivorio.dev665279.app975260.Radio257909.PlaylistManager.action.LOAD";
	static Intent createLoadIntent ( final Context ctx, final String filename )
	{
		final Intent intent = new Intent ( kPlaylistManager_Action_Load, null, ctx, Radio257909_PlaylistManager.class );
		intent.putExtra ( "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename );
		// A max age of 0 turns off the staleness check in loadPlaylist; an intent without this
		// extra gets 86400000 ms at the read in onHandleIntent.
		intent.putExtra ( "com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );
		return intent;
	}
	
	static final String kPlaylistManager_Action_Expand = "com.mivorio.dev665279.app975260.Radio257909.PlaylistManager.action.EXPAND";
	static final String kPlaylistManager_Action_Save = "com.mivorio.dev665279.app975260.Radio257909.PlaylistManager.action.SAVE";
	static final String kPlaylistManager_Action_Cancel = "com.mivorio.dev665279.app975260.Radio257909.PlaylistManager.action.CANCEL";

	static boolean isExpanding ( final ContextWrapper ctx )
	{
		if ( readStatus ( ctx ) == PlaylistStatus.EXPANDING )
			return true;
		return false;
	}
	static boolean isLoadingOrExpanding ( final ContextWrapper ctx )
	{
		final PlaylistStatus status = readStatus ( ctx );
		return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
	}	
	static boolean isSavingOrExpanding ( final ContextWrapper ctx )
	{
		final PlaylistStatus status = readStatus ( ctx );
		return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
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
		// While status is SAVING the loader is left alone, because savePlaylist reuses the loader
		// field for the save.
		if ( status != PlaylistStatus.SAVING && loader != null && ( loader.isLoading() || loader.isRunning() ) )
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ( builder != null && ( builder.isPending() || builder.isRunning() ) )
			builder.cancel();
		super.onDestroy();
	}
	@Override
	public int onStartCommand ( final Intent intent, final int flags, final int startId ) 
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel can
		// reach a job that the worker is running now; the volatile fields make the flags visible
		// there. The cancel intent still goes to super and is queued like any other.
		if ( intent != null && kPlaylistManager_Action_Cancel.equals ( intent.getAction() ) )
		{
			cancelled = true;
			if ( loader != null )
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if ( builder != null )
				builder.cancel();
			stopSelf();
		}
		return super.onStartCommand ( intent, flags, startId );
	}
	
	@Override
	protected void onHandleIntent ( final Intent intent ) 
	{
		if ( intent != null )
		{
			final String action = intent.getAction();
			if ( kPlaylistManager_Action_Load.equals(action))
			{
				setStatus ( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra ( "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME" );
				final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );
				Playlist playlist = null;
				
				// check if we have valid playlist input arguments
				if ( filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
					return;
				}
				else
				{
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				}
				
				// Cancellation wins over the result: a playlist that loaded anyway is dropped and
				// CANCELLED_LOADING is reported.
				if ( cancelled || ( loader != null && loader.isCancelled() ) || ( ( builder != null) && (builder.isCancelled())))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename,null);
					return;
				}	

				if ( playlist != null )
				{
					AudioService.onPlaylistLoaded(playlist);
					if ( playlist != null )
					{	
						final Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction ( "com.mivorio.dev665279.app975260.Radio257909.PlaylistManager.broadcast.PLAYLIST_LOADED" );
						playlistLoadedIntent.addCategory ( Intent.CATEGORY_DEFAULT );
						// lastPlaylist is set before the broadcast, so a receiver that calls
						// getLastPlaylist sees the new playlist.
						Radio257909_PlaylistManager.lastPlaylist = playlist;
						playlistLoadedIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename );
						playlistLoadedIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
						broadcastManager.sendBroadcast(playlistLoadedIntent);
					}
				}
				else
				{
					// loadPlaylist has already set the status, so the STATUS extra tells receivers
					// why nothing loaded, for example STALE, NOT_FOUND or ERROR_LOADING.
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction("com.mivorio.dev665279.app975260.Radio257909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS",status.name());
					notLoadedIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			}
			else if ( kPlaylistManager_Action_Expand.equals(action))
			{
				setStatus ( PlaylistStatus.EXPANDING );
				final Playlist sourcePlaylist = Radio257909_PlaylistManager.lastPlaylist;
				String sourceId = null;
				
				if ( sourcePlaylist != null )
				{
					sourceId = sourcePlaylist.id;
					Playlist playlist = null;
					boolean save_after_expanding = false;
					// All four ids are needed: a missing extra leaves 0, which names no resource,
					// and getStringArray then throws Resources.NotFoundException.
					int files_res_id = intent.getIntExtra ( "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID", 0 );
					int titles_res_id = intent.getIntExtra ( "com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID", 0 );
					int descriptions_res_id = intent.getIntExtra ( "com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
					int types_res_id = intent.getIntExtra ( "com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
					
					final String targetFile = intent.getStringExtra ( "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME");
					// A null filename still passes this test, so a save can be requested and
					// savePlaylist reports ERROR_SAVING; only an empty string skips the save.
					if ( !"".equals(targetFile) )
						save_after_expanding = intent.getBooleanExtra ( "com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
					
					// check if we have valid playlist input arguments
					if ( cancelled )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError ( null, sourcePlaylist.id );
						return;
					}
					else if ( sourcePlaylist != null )
					{			
						final Resources resources = getResources();
						if ( resources != null )
						{
							// The new builder takes the source playlist's id and title and
							// replaces the builder field, so a cancel intent now reaches this
							// build.
							builder = new Playlist.PlaylistBuilder ( sourcePlaylist.id, sourcePlaylist.title );
							if ( builder != null )
							{
								final String[] audioIds = resources.getStringArray (files_res_id );
								final String[] audioTitles = resources.getStringArray (titles_res_id );
								final String[]audioDescriptions = resources.getStringArray (descriptions_res_id );
								final String[] audioTypes = resources.getStringArray (types_res_id );
								builder.title = sourcePlaylist.title;
								builder.description = sourcePlaylist.description;
								builder.author = sourcePlaylist.author;
								builder.imageUrl = sourcePlaylist.imageUrl;
								playlist = builder.addTracks(audioIds, audioTitles, audioDescriptions, audioTypes).build();
							}
						}
					}
					
					// Catches a cancel from onStartCommand that arrived during build.
					if ((builder != null) && (builder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError ( null, sourceId );
						return;
					}
					
					if ( playlist != null )
					{			
						// The status goes to EXPANDED before the broadcast. A save after that
						// moves it to SAVING and then to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if ( playlist != null )
						{
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.mivorio.dev665279.app975260.Radio257909.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Radio257909_PlaylistManager.lastPlaylist = playlist;
							expandedIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID",playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						if ( save_after_expanding )
							savePlaylist(playlist, targetFile );
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError ( null, sourceId );
					}
				}
				else 
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError ( null, null );
				}
			}
			else if ( kPlaylistManager_Action_Save.equals ( action ))
			{
				setStatus ( PlaylistStatus.SAVING );
				final String filename = intent.getStringExtra ( "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME");
				// With no loaded or expanded playlist, lastPlaylist is null and savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(Radio257909_PlaylistManager.lastPlaylist,filename);
			}
			else if ( kPlaylistManager_Action_Cancel.equals(action))
			{
	
			}
		}
	}
	
	/**
	 * Returns null when the load is stale, missing, failed or cancelled. A failed load sets
	 * ERROR_LOADING; a cancelled one leaves the status at whatever it already was.
	 */
	private Playlist loadPlaylist ( final String filename, final long maxAge )
	{
		Playlist playlist = null;
		PlaylistStatus new_status = PlaylistStatus.UNKNOWN;
		loader = new Playlist.PlaylistLoader();
		if ( loader != null )
		{
			try 
			{
				// The time is taken before loading, so the time the load itself takes does not
				// count toward the stored playlist's age.
				final long now = System.currentTimeMillis();
				loader.load(this,filename);
				if ( !loader.isCancelled() && !loader.hasFailed() )
				{
					final long storeTimestamp = loader.timestamp;
					final long age = now - storeTimestamp;
					// Example with maxAge 86400000: a timestamp 90000000 ms old gives age
					// 90000000, which is above maxAge, so the result is STALE. A timestamp in the
					// future gives a negative age and is also STALE. A maxAge of 0 skips the
					// check.
					if ( maxAge > 0L && ( age < 0L || age > maxAge ) )
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					return playlist;
				}
				if ( loader.hasFailed() )
					setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			catch ( final FileNotFoundException ex )
			{
				// This catch must come before the IOException one, since FileNotFoundException is
				// a subclass and would otherwise be caught as a general error.
				new_status = PlaylistStatus.NOT_FOUND;
			}
			catch ( final IOException ex )
			{
				ex.printStackTrace();
				new_status = PlaylistStatus.ERROR_LOADING;
			}
			setStatus ( new_status );
		}
		return playlist;		
	}
	
	/**
	 * Lets other components set the playlist that EXPAND and SAVE work on; access is not
	 * synchronized.
	 */
	static void setLastPlaylist ( final Playlist playlist )
	{
		lastPlaylist = playlist;
	}
	
	static Playlist getLastPlaylist ()
	{
		return lastPlaylist;
	}
	
	/**
	 * Sets SAVED or ERROR_SAVING and broadcasts either way; the saving loader replaces the loader
	 * field.
	 */
	private void savePlaylist ( Playlist pl, final String filename )
	{
		if ( pl==null || filename==null || "".equals(filename))
		{
			setStatus ( PlaylistStatus.ERROR_SAVING );
			broadcastError ( filename, null );
		}
		else
		{
			setStatus ( PlaylistStatus.SAVING );
			loader = new Playlist.PlaylistLoader ( pl );
			if ( loader != null )
			{
				try
				{
					loader.save ( this, filename );
					setStatus ( PlaylistStatus.SAVED );
					final Intent savedIntent = new Intent();
					savedIntent.setAction("com.mivorio.dev665279.app975260.Radio257909.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",filename);
					broadcastManager.sendBroadcast(savedIntent);
				}
				catch ( final IOException ex )
				{
					ex.printStackTrace();
					setStatus ( PlaylistStatus.ERROR_SAVING );
					broadcastError ( filename, null );
				}
			}
		}
	}

	
	private void setStatus ( final PlaylistStatus s )
	{
		status = s;
		final SharedPreferences prefs;
		// Example: the prefix minus its last character is the same name readStatus opens. commit
		// writes synchronously, so the new status is in preferences before any broadcast that
		// follows.
		prefs = getSharedPreferences ( getPrefix().substring(0,getPrefix().length()-1), Context.MODE_PRIVATE );
		if ( prefs != null )
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString ( "STATUS", s.name() );
				editor.commit();
			}
		}
	}
	/**
	 * Sends the current status name, so callers set the error or cancel status first. The FILENAME
	 * and PLAYLIST_ID extras are added only when they are non-null.
	 */
	private void broadcastError ( String filename, String playlistId )
	{
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev665279.app975260.Radio257909.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS",status.name());
		if ( filename != null ) intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",filename);
		if ( playlistId != null ) intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID",playlistId);
		broadcastManager.sendBroadcast(intent);
	}
}
