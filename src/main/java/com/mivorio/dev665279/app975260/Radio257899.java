/*
 * Shows a fixed or expandable radio playlist in a RecyclerView and drives playback through a bound
 * AudioService, per-track downloads through a bound AudioCacheService, and playlist load, expand
 * and save through Radio257899_PlaylistManager. Controls, menus and context-menu entries send
 * intents or direct calls to those services. Results come back as local broadcasts to three
 * receivers that update the title, elapsed time, buttons and list. onStart binds both services and
 * registers the receivers, and onStop undoes all of it. A requested autoplay waits until the audio
 * service connection arrives. Track info is fetched by a background task started from the progress
 * dialog's prepare step, then shown in a second dialog whose fields survive recreation through the
 * saved-state bundle.
 */
package com.mivorio.dev665279.app975260;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio257899 extends MivorioActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.TrackMenuListener
{
	/**
	 * These three codes serve as the pendingType values, as the request codes given to
	 * ActivityCompat.requestPermissions, and as the case labels in onRequestPermissionsResult, so
	 * they must stay distinct from each other and from the codes handled by the superclass.
	 */
	private static final int REQUEST_AS_RINGTONE = 1;
	private static final int REQUEST_AS_NOTIFICATION = 2;
	private static final int REQUEST_AS_ALARM = 3;
	/**
	 * Request code for the system write-settings screen opened by requestWriteSettings;
	 * onActivityResult matches on it to resume the pending sound request.
	 */
	private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

	/**
	 * Context-menu group ids pick the action, while each item id carries the track position (see
	 * onCreateTrackMenu), so one handler serves every row.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;

	/**
	 * onContextItemSelected also treats MENU_GROUP_PLAY + 1, which is 15, as play, so 15 must not
	 * be given to another group.
	 */
	private static final int MENU_GROUP_PRECACHE = 11;
	private static final int MENU_GROUP_PRECACHE_ADD = 12;
	private static final int MENU_GROUP_PRECACHE_CANCEL = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;

	private static final int MENU_GROUP_RESET = 18;
	private static final int MENU_GROUP_DELETE_CACHE = 19;

	/**
	 * Dialog ids for showDialog: one dialog displays the collected info and the other is the
	 * indeterminate progress dialog shown while it is fetched.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GET_TRACK_INFO_DIALOG = 3;

	private static boolean flagEnabled = true;

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Radio257899_activity_title );
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Reachability of the parent is delegated to the shared static parentChecker with the key
		// "material".
		return parentChecker.isReachable( this, "material" );
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode,
									 Intent data )
	{
		// Only the write-settings result is handled here; every result, this one included, is
		// still passed to the superclass below.
		if( requestCode == REQUEST_MANAGE_WRITE_SETTINGS )
		{
			if( canWriteSettings() )
			{
				// Permission was granted on the system screen, so the request saved by
				// requestWriteSettings resumes with its sound type and track position.
				if( pendingType != -1 && pendingPosition != -1 )
					setAsSound( pendingType, pendingPosition );
			}
			else
			{
				// Without the permission, the pending request is dropped so a later result cannot
				// act on a stale position.
				pendingType = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick( View view )
	{
		Intent intent;
		if( view != null )
		{
			int id = view.getId();
			// Play hands this playlist to the service before starting it, so the PLAY intent's
			// track index refers to this list; with no playlist the index sent is 0.
			if( id == R.id.play )
			{
				if( audioService != null )
				{
					audioService.setPlaylist( playlist );
					audioService.playerType = 3;
					intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
					intent.putExtra( "com.mivorio.dev665279.app975260.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0 );
					intent.putExtra( "com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3 );
					startService( intent );
					buildEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if( id == R.id.pause )
			{
				if( audioService != null )
				{
					intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
					startService( intent );
				}
			}
			else if( id == R.id.stop )
			{
				if( audioService != null )
				{
					intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( intent );
				}
			}
			else if( id == R.id.prev )
			{
				// While the service plays this playlist, the service moves to the previous track
				// itself; otherwise only the local current index moves and the list is redrawn so
				// the highlighted row follows.
				if( isPlayingThisPlaylist() )
				{
					intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
					startService( intent );
				}
				else if( playlist != null )
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if( adapter != null )
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText( this, R.string.error_no_playlist,
							Toast.LENGTH_LONG ).show();
			}
			else if( id == R.id.next )
			{
				// Same split as previous: the service advances when it owns this playlist,
				// otherwise the local index advances with reason MANUAL.
				if( isPlayingThisPlaylist() )
				{
					intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
					startService( intent );
				}
				else if( playlist != null )
				{
					playlist.next( Playlist.AdvanceReason.MANUAL );
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if( adapter != null )
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText( this, R.string.error_no_playlist,
							Toast.LENGTH_LONG ).show();
			}
			else if( id == R.id.indicator_shuffle )
			{
				// The current mode comes from getShuffleMode, which prefers the saved preference,
				// so the toggle flips whatever was last stored.
				if( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
				{
					setShuffleMode( Playlist.ShuffleMode.SHUFFLE,
							getString( R.string.audio_shuffle_is_on ) );
				}
				else
				{
					setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL,
							getString( R.string.audio_shuffle_is_off ) );
				}
			}
			else if( id == R.id.indicator_repeat )
			{
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
				// or null mode counts as OFF, so the first tap then selects ONE_TRACK.
				Playlist.RepeatMode mode = ( playlist != null && playlist.repeatMode != null
						? playlist.repeatMode : Playlist.RepeatMode.OFF );
				switch( mode )
				{
					case OFF:
						setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
								getString( R.string.repeating_current_song ) );
						break;
					case ONE_TRACK:
						setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
								getString( R.string.repeating_all_songs ) );
						break;
					case ALL_TRACKS:
						setRepeatMode( Playlist.RepeatMode.OFF,
								getString( R.string.repeat_is_off ) );
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		Intent intent;

		// The item id is the track position set by onCreateTrackMenu; -1 marks an item that did
		// not come from that menu and is left to the superclass.
		int index = item.getItemId();
		if( index == -1 )
			return super.onContextItemSelected( item );
		switch( item.getGroupId() )
		{
			case MENU_GROUP_PLAY:
			case MENU_GROUP_PLAY + 1:
				playTrack( index );
				buildEventName();
				getActivityTitleForAnalytics();
				return true;
			case MENU_GROUP_PAUSE:
				// Pause and stop act only when the service's queue is this playlist and the chosen
				// row is its current track; otherwise the tap is consumed and nothing happens.
				if( audioService != null && playlist != null &&
						playlist.isSameAs( audioService.getPlaylist() ) &&
						playlist.isCurrentIndex( index ) )
				{
					audioService.playerType = 3;
					audioService.setAutoPlay( false );
					intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
					startService( intent );
				}
				return true;
			case MENU_GROUP_STOP:
				if( audioService != null && playlist != null &&
						playlist.isSameAs( audioService.getPlaylist() ) &&
						playlist.isCurrentIndex( index ) )
				{
					audioService.playerType = 3;
					audioService.setAutoPlay( false );
					intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( intent );
				}
				return true;
			// Reset rewinds the player only for the track currently loaded in the service; for any
			// other row it only zeroes the stored cache progress, and neither path runs without a
			// bound cache service except the rewind.
			case MENU_GROUP_RESET:
				if( audioService != null && playlist != null )
				{
					boolean forceUpdateProgress = false;
					if( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) )
					{
						audioService.playerType = 3;
						audioService.setAutoPlay( false );
						audioService.resetPosition();
						if( audioCacheService != null )
							audioCacheService.setItemProgress( playlist.getUri( index ), 0 );
						forceUpdateProgress = true;
					}
					else if( audioCacheService != null )
					{
						audioCacheService.setItemProgress( playlist.getUri( index ), 0 );
						forceUpdateProgress = true;
					}
					// The list is redrawn only when a progress value was actually reset, so the
					// row's progress display matches the new zero.
					if( forceUpdateProgress )
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if( adapter != null )
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;
			case MENU_GROUP_RINGTONE:
				// Setting a sound needs write-settings access from API 23 on; without it the type
				// and position are saved and the user is sent to the system screen, and
				// onActivityResult resumes the request. A disallowed entry breaks out of the
				// switch and the method still returns true.
				if( ringtoneAllowed )
				{
					if( canWriteSettings() )
						setAsSound( REQUEST_AS_RINGTONE, index );
					else
						requestWriteSettings( REQUEST_AS_RINGTONE, index );
					return true;
				}
				break;
			case MENU_GROUP_NOTIFICATION_SOUND:
				if( notificationAllowed )
				{
					if( canWriteSettings() )
						setAsSound( REQUEST_AS_NOTIFICATION, index );
					else
						requestWriteSettings( REQUEST_AS_NOTIFICATION, index );
					return true;
				}
				break;
			case MENU_GROUP_ALARM_SOUND:
				if( alarmAllowed )
				{
					if( canWriteSettings() )
						setAsSound( REQUEST_AS_ALARM, index );
					else
						requestWriteSettings( REQUEST_AS_ALARM, index );
					return true;
				}
				break;
			case MENU_GROUP_SHARE:
				// Share text is built from the selected row's metadata; on a missing row or
				// playlist an error toast is shown and no share sheet opens.
				if( shareAllowed )
				{
					int errorResId = 0;
					intent = null;
					if( playlist != null )
					{
						AudioItem trackItem = playlist.getItem( index );
						if( trackItem != null )
						{
							String nowPlaying = getNowPlayingText( trackItem );
							if( nowPlaying.length() == 0 )
							{
								nowPlaying = getString( R.string.listening_to,
										AppInfo.getAppName( this, appNameId ) );
							}
							intent = new Intent( Intent.ACTION_SEND );
							intent.setType( "text/plain" );
							intent.putExtra( Intent.EXTRA_TEXT, nowPlaying );
						}
						else
							errorResId = R.string.error_could_not_get_selected_item;
					}
					else
						errorResId = R.string.error_no_playlist;
					if( errorResId != 0 )
					{
						Toast.makeText( this, errorResId,
								Toast.LENGTH_LONG ).show();
					}
					if( intent != null )
					{
						startActivity( intent );
						return true;
					}
				}
				break;
			// Pre-caching builds a PendingIntent that will start AudioService playing this row
			// from this playlist, and hands it to the cache service so playback can begin once the
			// download finishes. Live streams and items that are not downloadable are skipped.
			case MENU_GROUP_PRECACHE:
			{
				if( playlist != null )
				{
					AudioItem trackItem = playlist.getItem( index );
					if( trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream() )
					{
						// Each PendingIntent takes its own code from RequestCodes.next, since the
						// platform reuses a PendingIntent whose request code and intent match an
						// existing one.
						int requestCode = RequestCodes.next();
						Playlist queue = playlist;
						String title = trackItem.title;
						intent = new Intent( "com.mivorio.dev665279.app975260.audio.action.PLAY", null,
								this, AudioService.class );
						intent.putExtra( "com.mivorio.dev665279.app975260.extra.TRACK_INDEX", index );
						intent.putExtra( "com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3 );
						if( queue != null )
							intent.putExtra( "com.mivorio.dev665279.app975260.extra.PLAYLIST_ID", queue.id );
						intent.putExtra( "com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX",
								Radio257899_PlaylistManager.getPrefix() );
						if( title != null && !title.isEmpty() )
							intent.putExtra( "com.mivorio.dev665279.app975260.extra.TITLE", title );
						// A fixed list is saved here, as the load intent reads its file.
						if( !playlistExpandable )
							savePlaylist();
						// The load intent names the same JSON file that loadPlaylist and
						// savePlaylist use, so the service can rebuild this playlist from disk.
						Intent loadPlaylist = Radio257899_PlaylistManager.createLoadIntent(
								this, "Radio257899_playlist.json" );
						intent.putExtra( "com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(
										this, RequestCodes.next(), loadPlaylist, 0 ) );
						PendingIntent playIntent = PendingIntent.getService( this,
								requestCode, intent, 0 );
						// If no PendingIntent could be made, an error toast is shown and no
						// download is requested.
						if( playIntent == null )
						{
							Toast.makeText( this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG ).show();
							return true;
						}
						// A bound cache service gets the download directly; otherwise the cache
						// service is started with a DOWNLOAD intent that carries the same URI and
						// autoplay PendingIntent.
						if( audioCacheService != null )
						{
							audioCacheService.enqueueDownload( trackItem.uri, false, true,
									playIntent );
						}
						else
						{
							intent = new Intent( "com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class );
							intent.putExtra( "com.mivorio.dev665279.app975260.extra.FROM_URI",
									trackItem.uri );
							intent.putExtra( "com.mivorio.dev665279.app975260.extra.AUTOPLAY", true );
							intent.putExtra( "com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT",
									playIntent );
							startService( intent );
						}
						buildEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				return true;
			}
			// Adds the track to the cache without autoplay, again skipping live streams and
			// non-downloadable items.
			case MENU_GROUP_PRECACHE_ADD:
			{
				if( playlist != null )
				{
					AudioItem trackItem = playlist.getItem( index );
					if( trackItem != null )
					{
						if( !trackItem.isDownloadable() || trackItem.type.isLiveStream() )
							return true;
						if( audioCacheService != null )
						{
							audioCacheService.downloadFile( trackItem.uri );
							return true;
						}
						intent = new Intent( "com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class );
						intent.putExtra( "com.mivorio.dev665279.app975260.extra.FROM_URI", trackItem.uri );
						intent.putExtra( "com.mivorio.dev665279.app975260.extra.AUTOPLAY", false );
						startService( intent );
						return true;
					}
				}
				return true;
			}
			// Cancelling needs the bound cache service; without it the selection is consumed and
			// nothing is cancelled.
			case MENU_GROUP_PRECACHE_CANCEL:
			{
				if( playlist != null )
				{
					if( audioCacheService != null )
					{
						AudioItem trackItem = playlist.getItem( index );
						if( trackItem != null )
						{
							audioCacheService.cancelDownload( trackItem.uri );
							return true;
						}
					}
				}
				return true;
			}
			// Deletion goes through the bound service when present, otherwise through a DELETE
			// intent to the cache service.
			case MENU_GROUP_DELETE_CACHE:
			{
				if( playlist != null )
				{
					AudioItem trackItem = playlist.getItem( index );
					if( trackItem != null )
					{
						if( audioCacheService != null )
							audioCacheService.deleteCachedFile( trackItem.uri );
						else
						{
							intent = new Intent( "com.mivorio.dev665279.app975260.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class );
							intent.putExtra( "com.mivorio.dev665279.app975260.extra.FROM_URI", trackItem.uri );
							startService( intent );
						}
						return true;
					}
				}
				return true;
			}
			case MENU_GROUP_TRACK_INFO:
			{
				if( playlist != null )
				{
					AudioItem trackItem = playlist.getItem( index );
					if( trackItem != null )
					{
						trackItem.type.isLiveStream();
						// The chosen item is stored before showing the progress dialog, because
						// onPrepareDialog reads trackInfoItem to start the fetch.
						trackInfoItem = trackItem;
						showDialog( GET_TRACK_INFO_DIALOG );
					}
				}
				return true;
			}
			default:
				return super.onContextItemSelected( item );
		}
		return true;
	}

	@Override
	public void onCreate( Bundle bundle )
	{
		super.onCreate( bundle );
		localBroadcastManager = LocalBroadcastManager.getInstance( this );
		setToolbarTitle( R.string.Radio257899_activity_title );
		// The controls live in a ViewStub; when present it is pointed at radio_controls and
		// inflated before the buttons below are looked up.
		ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
		if( stub != null )
		{
			// The layout resource must be set before inflating the ViewStub.
			stub.setLayoutResource( R.layout.radio_controls );
			// With NO_ID the inflated radio_controls root keeps the id from its own layout
			// instead of receiving a new one.
			stub.setInflatedId( View.NO_ID );
			View view = stub.inflate();
			// If inflation yields no view, the stub is hidden so the controls area takes no space.
			if( view == null )
			{
				stub.setVisibility( View.GONE );
			}
		}
		playButton = (ImageButton) findViewById( R.id.play );
		if( playButton != null )
			playButton.setOnClickListener( this );
		pauseButton = (ImageButton) findViewById( R.id.pause );
		if( pauseButton != null )
			pauseButton.setOnClickListener( this );
		stopButton = (ImageButton) findViewById( R.id.stop );
		if( stopButton != null )
			stopButton.setOnClickListener( this );
		recyclerView = (RecyclerView) findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );
		// appNameId keeps its -1 default until resolved here once; share texts use it for the app
		// name fallback.
		if( appNameId == -1 )
			appNameId = AppInfo.getAppNameId( this );
		boolean gettingTrackInfo = false;
		// A non-null bundle means recreation; these keys mirror onSaveInstanceState, restoring
		// track-info fields, the status text and the refresh-menu flags.
		if( bundle != null )
		{
			showingTrackInfo = bundle.getBoolean( "ShowingTrackInfo" );
			lastBadHtml = bundle.getString( "LastBad7Html" );
			trackInfoItem = bundle.getParcelable( "GettingTrackInfo" );
			// A saved trackInfoItem means a fetch was in progress when the activity was saved;
			// that forces a zero maximum age when the playlist is loaded below.
			if( trackInfoItem != null )
				gettingTrackInfo = true;
			trackInfoTitle = bundle.getString( "TrackInfoTitle" );
			trackInfoAlbum = bundle.getString( "TrackInfoAlbum" );
			trackInfoArtist = bundle.getString( "TrackInfoArtist" );
			trackInfoYear = bundle.getString( "TrackInfoYear" );
			trackInfoShoutcast = bundle.getString( "TrackInfoShoutcast" );
			trackInfoDescription = bundle.getString( "TrackInfoDescription" );
			trackInfoScrollY = bundle.getInt( "TrackInfoScrollY", 0 );
			statusText = bundle.getString( "StatusText" );
			if( statusText != null )
				setTitleText( statusText );
			startProgressWhenActionReady = bundle.getBoolean(
					"StartProgressWhenActionReady" );
			needRefreshAction = bundle.getBoolean( "NeedRefreshAction" );
			playlistExpandable = bundle.getBoolean( "PlaylistIsExpandable" );
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if( intent != null )
		{
			// The AutoPlayTrack extra is honoured only on a fresh start, so recreation does not
			// restart a track; -1 means no track was requested.
			autoPlayTrack = ( bundle == null ? intent.getIntExtra( "AutoPlayTrack", -1 ) : -1 );
			fromNotification = intent.getBooleanExtra( "fromNotification", false );
		}
		// Autoplay of the first track is wanted only on a fresh launch that did not come from a
		// notification; updateList or the service connection consumes it.
		autoPlayPending = ( bundle == null && !fromNotification );
		// When the playlist manager is idle, the activity decides here between an expandable
		// playlist loaded by the manager and a fixed one built from resource arrays.
		if( !Radio257899_PlaylistManager.isLoadingOrExpanding( this ) )
		{
			playlistExpandable = Playlist.isExpandable( this,
					R.array.Radio257899_track_types, R.array.Radio257899_track_files );
			if( playlistExpandable )
			{
				needRefreshAction = true;
				// The maximum age is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day; it drops to 0
				// while track info is shown or being fetched.
				long maxAge = showingTrackInfo || gettingTrackInfo ? 0 : 1000L * 60L * 60L * 24L;
				loadPlaylist( maxAge );
			}
			else
			{
				// A fixed playlist is built in place from the file, title, description and type
				// arrays, with repeat OFF, the saved shuffle mode and the class name as its id.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
				builder.path = "Radio257899/radio_playlist_975260_665279_257899";
				builder = builder.fromResources( this,
						R.array.Radio257899_track_files,
						R.array.Radio257899_track_titles,
						R.array.Radio257899_track_descriptions,
						R.array.Radio257899_track_types );
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();
				playlist = builder.build();
				updateList();
			}
		}
		else
		{
			// While the manager is busy, no new load starts; its result arrives through
			// PlaylistManagerReceiver. On a fresh start expandability is computed here, while on
			// recreation the restored flag stands.
			if( bundle == null )
			{
				playlistExpandable = Playlist.isExpandable( this,
						R.array.Radio257899_track_types, R.array.Radio257899_track_files );
				needRefreshAction = playlistExpandable;
			}
			// An expansion already under way shows the refresh indicator; if the menu item does
			// not exist yet, startRefreshIndicator defers it to onCreateOptionsMenu.
			if( Radio257899_PlaylistManager.isExpanding( this ) )
				startRefreshIndicator();
		}
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		AdManager.loadBanner( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

		Display display = ( (WindowManager) getSystemService( WINDOW_SERVICE ) ).getDefaultDisplay();
		if( display != null )
			lastRotation = display.getRotation();
		// -1 asks applyToolbarColor to take the text color from the toolbar theme rather than from
		// an image swatch.
		applyToolbarColor( -1 );
	}

	@Override
	protected Dialog onCreateDialog( int id )
	{
		switch( id )
		{
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll offset.
			case TRACK_INFO_DIALOG:
			{
				LayoutInflater inflater = LayoutInflater.from( this );
				trackInfoView = inflater.inflate(
						R.layout.audio_track_info, null );
				return new android.support.v7.app.AlertDialog.Builder( this )
						.setTitle( R.string.track_info_dialog_title )
						.setView( trackInfoView )
						.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick( DialogInterface dialogInterface, int i )
							{
								// Both dismissal paths clear showingTrackInfo, so a recreated
								// activity does not save or refill a closed dialog.
								showingTrackInfo = false;
							}
						} )
						.setOnCancelListener( new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel( DialogInterface dialog )
							{
								showingTrackInfo = false;
							}
						} )
						.create();
			}
			case GET_TRACK_INFO_DIALOG:
			{
				// Cancelling the progress dialog stops the running fetch and removes the dialog,
				// so the next showDialog builds a fresh one; it does this only when a task is
				// recorded.
				ProgressDialog dialog = new ProgressDialog( this );
				dialog.setMessage( getString( R.string.getting_track_info ) );
				dialog.setIndeterminate( true );
				dialog.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel( DialogInterface dialog )
							{
								if( trackInfoTask != null )
								{
									trackInfoTask.cancel( true );
									trackInfoTask = null;
									trackInfoItem = null;
									removeDialog( GET_TRACK_INFO_DIALOG );
								}
							}
						} );
				return dialog;
			}
			default:
				return super.onCreateDialog( id );
		}
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.radio_list_options_menu, menu );

		// The share item is pinned to the toolbar with an icon when shareMenuVisible is set,
		// otherwise it is removed from the menu.
		if( shareMenuVisible )
		{
			MenuItem shareItem = menu.findItem( R.id.share );
			if( shareItem != null )
			{
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if( shareItem != null )
				{
					shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareItem.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
			menu.removeItem( R.id.share );

		// The refresh item exists only for an expandable playlist; a refresh started before the
		// menu existed is shown now through startProgressWhenActionReady.
		if( needRefreshAction )
		{
			refreshItem = menu.findItem( R.id.refresh );
			if( startProgressWhenActionReady )
				startRefreshIndicator();
		}
		else
		{
			refreshItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( inflater, menu, false );
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
	}

	@Override
	protected void onDestroy()
	{
		// The fetch is cancelled and references to the item and service are dropped before the
		// superclass tears down; the blink timer is stopped so it stops touching the views.
		if( trackInfoTask != null )
		{
			trackInfoTask.cancel( true );
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean handled = false;
		switch( item.getItemId() )
		{
			// This menu entry only shows a toast; it does not move the list.
			case R.id.goto_current_track:
				Toast.makeText( this, R.string.no_current_track,
						Toast.LENGTH_LONG ).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before the playlist is rebuilt so updateList can
				// restore it afterwards.
				savePosition();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					handled = true;
				}
				break;
			// Share text prefers the service's now-playing title, skipping the no_track
			// placeholder, with the stream URI appended for remote items. For a title "Song" on a
			// remote item it becomes the listening_to text for "Song", then a space and the URI.
			case R.id.share:
			{
				String nowPlaying = "";
				Intent sendIntent;
				if( audioService != null && audioService.hasTrack() )
				{
					String title = audioService.getNowPlayingText();
					if( title != null && title.length() > 0 &&
							!title.equals( getString( R.string.no_track ) ) )
					{
						nowPlaying = getString( R.string.listening_to, title );
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if( currentItem != null && currentItem.isRemote() )
					{
						if( nowPlaying.length() > 0 )
							nowPlaying += " ";
						nowPlaying += currentItem.uri;
					}
				}
				else if( playlist != null && playlist.getCurrentIndex() != -1 )
				{
					nowPlaying = getNowPlayingText( playlist.getCurrentItem() );
				}
				if( nowPlaying.length() == 0 )
				{
					nowPlaying = getString( R.string.listening_to,
							AppInfo.getAppName( this, appNameId ) );
				}
				sendIntent = new Intent( Intent.ACTION_SEND );
				sendIntent.setType( "text/plain" );
				sendIntent.putExtra( Intent.EXTRA_TEXT, nowPlaying );
				startActivity( sendIntent );
				handled = true;
				break;
			}
			// The shuffle entries leave handled false, so the superclass also receives them after
			// the mode is set.
			case R.id.shuffle_mode_off:
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
				break;
			case R.id.stop:
				if( audioService != null )
				{
					Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( intent );
				}
				handled = true;
				break;
		}
		// An item not handled in the switch goes to the superclass; a handled one returns true at
		// once.
		if( !handled )
		{
			if( super.onOptionsItemSelected( item ) )
				return true;
		}
		else
			return true;

		return false;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Scroll position and playback state are written on every pause so updateList can restore
		// them.
		savePosition();
		// Cleared here and set by onRetainCustomNonConfigurationInstance, so it is true only
		// between a configuration-change retain and the next pause.
		retainedInstance = false;
	}

	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );
		// Runs each time a dialog is shown. For the info dialog each optional section, with its
		// heading and divider, is shown only when its text is non-empty; otherwise all three views
		// are GONE.
		if( id == TRACK_INFO_DIALOG )
		{
			if( showingTrackInfo && trackInfoView != null )
			{
				TextView textView;

				textView = (TextView) trackInfoView.findViewById( R.id.title_text );
				if( textView != null )
				{
					String titleText = trackInfoTitle;
					if( titleText == null || titleText.length() == 0 )
					{
						// An empty or missing title falls back to a fixed placeholder string.
						titleText = getString( R.string.track_has_no_title );
					}
					textView.setText( titleText );
				}

				View artistHeading, artistLine;
				artistHeading = trackInfoView.findViewById( R.id.artist_heading );
				artistLine = trackInfoView.findViewById( R.id.artist_line );
				textView = (TextView) trackInfoView.findViewById( R.id.artist_text );
				if( trackInfoArtist != null && trackInfoArtist.length() > 0 )
				{
					if( artistHeading != null )
					{
						artistHeading.setVisibility( View.VISIBLE );
					}
					if( artistLine != null )
					{
						artistLine.setVisibility( View.VISIBLE );
					}
					if( textView != null )
					{
						textView.setText( trackInfoArtist );
						textView.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if( artistHeading != null )
					{
						artistHeading.setVisibility( View.GONE );
					}
					if( artistLine != null )
					{
						artistLine.setVisibility( View.GONE );
					}
					if( textView != null )
					{
						textView.setVisibility( View.GONE );
					}
				}

				View albumHeading, albumLine;
				albumHeading = trackInfoView.findViewById( R.id.album_heading );
				albumLine = trackInfoView.findViewById( R.id.album_line );
				textView = (TextView) trackInfoView.findViewById( R.id.album_text );
				if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
				{
					if( albumHeading != null )
					{
						albumHeading.setVisibility( View.VISIBLE );
					}
					if( albumLine != null )
					{
						albumLine.setVisibility( View.VISIBLE );
					}
					if( textView != null )
					{
						textView.setText( trackInfoAlbum );
						textView.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if( albumHeading != null )
					{
						albumHeading.setVisibility( View.GONE );
					}
					if( albumLine != null )
					{
						albumLine.setVisibility( View.GONE );
					}
					if( textView != null )
					{
						textView.setVisibility( View.GONE );
					}
				}

				View yearHeading, yearLine;
				yearHeading = trackInfoView.findViewById( R.id.year_heading );
				yearLine = trackInfoView.findViewById( R.id.year_line );
				textView = (TextView) trackInfoView.findViewById( R.id.year_text );
				if( trackInfoYear != null && trackInfoYear.length() > 0 )
				{
					if( yearHeading != null )
					{
						yearHeading.setVisibility( View.VISIBLE );
					}
					if( yearLine != null )
					{
						yearLine.setVisibility( View.VISIBLE );
					}
					if( textView != null )
					{
						textView.setText( trackInfoYear );
						textView.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if( yearHeading != null )
					{
						yearHeading.setVisibility( View.GONE );
					}
					if( yearLine != null )
					{
						yearLine.setVisibility( View.GONE );
					}
					if( textView != null )
					{
						textView.setVisibility( View.GONE );
					}
				}

				View shoutcastHeading, shoutcastLine;
				shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
				shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
				textView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
				if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
				{
					if( shoutcastHeading != null )
					{
						shoutcastHeading.setVisibility( View.VISIBLE );
					}
					if( shoutcastLine != null )
					{
						shoutcastLine.setVisibility( View.VISIBLE );
					}
					if( textView != null )
					{
						textView.setText( trackInfoShoutcast );
						textView.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if( shoutcastHeading != null )
					{
						shoutcastHeading.setVisibility( View.GONE );
					}
					if( shoutcastLine != null )
					{
						shoutcastLine.setVisibility( View.GONE );
					}
					if( textView != null )
					{
						textView.setVisibility( View.GONE );
					}
				}

				View descriptionHeading, descriptionLine;
				descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
				descriptionLine = trackInfoView.findViewById( R.id.description_line );
				textView = (TextView) trackInfoView.findViewById( R.id.description_text );
				if( trackInfoDescription != null && trackInfoDescription.length() > 0 )
				{
					if( descriptionHeading != null )
						descriptionHeading.setVisibility( View.VISIBLE );
					if( descriptionLine != null )
						descriptionLine.setVisibility( View.VISIBLE );
					if( textView != null )
					{
						textView.setText( trackInfoDescription );
						textView.setVisibility( View.VISIBLE );
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
						if( scrollView != null )
						{
							// The scroll is posted so it runs after layout; before layout the text
							// has no height and scrollTo would have nothing to move into.
							scrollView.post( new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo( 0, trackInfoScrollY );
								}
							} );
						}
					}
				}
				else
				{
					if( descriptionHeading != null )
					{
						descriptionHeading.setVisibility( View.GONE );
					}
					if( descriptionLine != null )
					{
						descriptionLine.setVisibility( View.GONE );
					}
					if( textView != null )
					{
						textView.setVisibility( View.GONE );
					}
				}
			}
		}
		else if( id == GET_TRACK_INFO_DIALOG )
		{
			AudioItem item = trackInfoItem;
			if( item != null )
			{
				if( item.type.isLiveStream() )
				{
					// A live stream whose URL equals lastBadHtml is not fetched again; empty info
					// is shown at once.
					if( !isNewHtml( item.uri ) )
						showTrackInfo( item, StreamInfo.empty() );
					else
					{
						trackInfoItem = item;
						StreamInfoCallback callback = new StreamInfoCallback( this, item );
						StreamInfoTask task = new StreamInfoTask( callback );
						trackInfoTask = task;
						task.execute( new String[] { item.uri } );
					}
				}
				else
				{
					trackInfoItem = item;
					MetadataCallback callback = new MetadataCallback( this, item );
					// Asset tracks are opened from the assets with the playlist folder as a
					// prefix; for folder "music" and URI "a.mp3" the file opened is "music/a.mp3".
					if( item.isAsset() )
					{
						MetadataTask task = new MetadataTask( callback );
						trackInfoTask = task;
						try
						{
							String filename = item.uri;
							String folder = ( playlist != null ? playlist.folder : null );
							if( folder != null && !"".equals( folder ) )
								filename = folder + '/' + filename;
							task.execute( new AssetFileDescriptor[] {
									getAssets().openFd( filename ) } );
						}
						catch( IOException ex )
						{
							ex.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if( handler != null )
								handler.post( new TrackInfoFailure( this, item ) );
						}
					}
					else
					{
						// Any other non-live item is read remotely from its URI.
						RemoteInfoTask task = new RemoteInfoTask( callback );
						trackInfoTask = task;
						task.execute( new String[] { item.uri } );
					}
				}
			}
			else // If not started from context menu tree, this will be null
			{
				if( handler != null )
					handler.post( new TrackInfoClear( this ) );
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions,
											int[] grantResults )
	{
		// Note: if request is cancelled, the results are empty
		switch( requestCode )
		{
			case REQUEST_AS_RINGTONE:
				// Each code grants the request made by setAsSound for the matching sound type; an
				// empty result array means the request was cancelled and nothing is set.
				if( grantResults.length > 0
						&& grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtone( pendingPosition, RingtoneManager.TYPE_RINGTONE );
				}
				break;
			case REQUEST_AS_NOTIFICATION:
				if( grantResults.length > 0
						&& grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtone( pendingPosition,
							RingtoneManager.TYPE_NOTIFICATION );
				}
				break;
			case REQUEST_AS_ALARM:
				if( grantResults.length > 0
						&& grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtone( pendingPosition, RingtoneManager.TYPE_ALARM );
				}
				break;
			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
		}

		// Pending state is cleared after any result, granted or not, so each request is acted on
		// at most once.
		pendingType = -1;
		pendingPosition = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only an expandable playlist is refreshed on restart: an EXPANDED status triggers a new
		// expansion and SAVED reloads the file with the one-day maximum age.
		if( playlistExpandable )
		{
			AdManager.refresh();
			PlaylistStatus status = Radio257899_PlaylistManager.readStatus( this );
			if( status == PlaylistStatus.EXPANDED )
				expandPlaylist();
			else if( status == PlaylistStatus.SAVED )
				loadPlaylist( 1000L * 60L * 60L * 24L );
		}
	}

	@Override
	protected void onRestoreInstanceState( Bundle bundle )
	{
		super.onRestoreInstanceState( bundle );
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being retained for a configuration change; onPause clears it
		// again.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState( Bundle bundle )
	{
		super.onSaveInstanceState( bundle );

		// The item is saved only while a fetch is pending; onCreate uses its presence to know a
		// fetch was interrupted.
		if( trackInfoItem != null )
			bundle.putParcelable( "GettingTrackInfo", trackInfoItem );
		bundle.putString( "LastBad7Html", lastBadHtml );
		bundle.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		// The scroll offset is read from the live dialog view only while it is shown; otherwise
		// the last stored value is saved.
		if( showingTrackInfo && trackInfoView != null )
		{
			View view = trackInfoView.findViewById( R.id.scrollview );
			if( view != null )
			{
				trackInfoScrollY = view.getScrollY();
				bundle.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
		bundle.putString( "TrackInfoTitle", trackInfoTitle );
		bundle.putString( "TrackInfoAlbum", trackInfoAlbum );
		bundle.putString( "TrackInfoArtist", trackInfoArtist );
		bundle.putString( "TrackInfoYear", trackInfoYear );
		bundle.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		bundle.putString( "TrackInfoDescription", trackInfoDescription );
		bundle.putBoolean( "StartProgressWhenActionReady", startProgressWhenActionReady );
		bundle.putBoolean( "NeedRefreshAction", needRefreshAction );
		bundle.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		bundle.putString( "StatusText", statusText );
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType( this );
		// bindRequested keeps a second bind from starting before onServiceConnected sets
		// serviceBound; both are reset in onStop.
		if( !serviceBound && !bindRequested )
		{
			bindRequested = true;
			// The binding intent carries the START action and player type 3, the same type every
			// other path in this class gives the service.
			Intent intent = new Intent( "com.mivorio.dev665279.app975260.audio.action.START", null, this,
					AudioService.class );
			intent.putExtra( "com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3 );
			bindService( intent, audioConnection, BIND_AUTO_CREATE );
		}
		if( !cacheBound )
		{
			bindService( new Intent( this, AudioCacheService.class ), cacheConnection, BIND_AUTO_CREATE );
		}

		// Each receiver is registered only if it is null, and onStop unregisters and nulls it, so
		// one registration exists per start.
		if( audioServiceReceiver == null )
		{
			IntentFilter audioServiceFilter = new IntentFilter(
					"com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED" );
			audioServiceFilter.addAction( "com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			audioServiceFilter.addAction( "com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED" );
			audioServiceFilter.addAction( "com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED" );
			audioServiceFilter.addAction( "com.mivorio.dev665279.app975260.broadcast.ERROR" );
			audioServiceFilter.addCategory( Intent.CATEGORY_DEFAULT );

			audioServiceReceiver = new AudioServiceReceiver();
			if( audioServiceReceiver != null )
				localBroadcastManager.registerReceiver( audioServiceReceiver, audioServiceFilter );
		}

		if( setRingtoneReceiver == null )
		{
			IntentFilter setRingtoneFilter = new IntentFilter(
					"com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET" );
			setRingtoneFilter.addAction( "com.mivorio.dev665279.app975260.SetRingtoneService.ERROR" );
			setRingtoneFilter.addCategory( Intent.CATEGORY_DEFAULT );

			setRingtoneReceiver = new SetRingtoneReceiver();
			if( setRingtoneReceiver != null )
				localBroadcastManager.registerReceiver( setRingtoneReceiver, setRingtoneFilter );
		}

		if( playlistManagerReceiver == null )
		{
			IntentFilter playlistManagerFilter = new IntentFilter(
					"com.mivorio.dev665279.app975260.Radio257899.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			playlistManagerFilter.addAction( "com.mivorio.dev665279.app975260.Radio257899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			playlistManagerFilter.addAction( "com.mivorio.dev665279.app975260.Radio257899.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			playlistManagerFilter.addAction( "com.mivorio.dev665279.app975260.Radio257899.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			playlistManagerFilter.addAction( "com.mivorio.dev665279.app975260.Radio257899.PlaylistManager.broadcast.ERROR" );
			playlistManagerFilter.addCategory( Intent.CATEGORY_DEFAULT );

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if( playlistManagerReceiver != null )
				localBroadcastManager.registerReceiver( playlistManagerReceiver, playlistManagerFilter );
		}

		// Refreshes title, time and buttons from the service right away, for the case where the
		// service reference is already set.
		updateProgress();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding it.
		if( playlistExpandable && !Radio257899_PlaylistManager.isSavingOrExpanding( this ) )
			savePlaylist();
		// The cache check is cancelled because the cache binding it reads is released just below.
		if( cacheSyncTask != null )
		{
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}
		if( serviceBound )
		{
			unbindService( audioConnection );
			serviceBound = false;
			bindRequested = false;
		}
		if( cacheBound )
		{
			unbindService( cacheConnection );
			cacheBound = false;
		}
		if( audioServiceReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}
		if( setRingtoneReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver = null;
		}
		if( playlistManagerReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}
		// The pending one-second tick is removed so it does not keep reposting while stopped.
		if( timeCurrent != null )
			timeCurrent.removeCallbacks( progressRunnable );
		// Nulling the cached views makes setTitleText and the Stopped handler look them up again,
		// and lets updateProgress rewrite the title on the next start.
		trackTitle = null;
		seekBar = null;
		stopRefreshIndicator();
	}

	@Override
	protected void onToolbarSwatchReady( int mutedColor, int vibrantColor )
	{
		// -1 means no muted color was found; otherwise it becomes the background of the controls
		// bar.
		if( mutedColor != -1 )
		{
			swatchColor = mutedColor;
			LinearLayout lin = (LinearLayout) findViewById( R.id.music_controls );
			if( lin != null )
				lin.setBackgroundColor( swatchColor );
		}
		applyToolbarColor( vibrantColor );
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}

	/**
	 * Builds "title (album, artist, year)", skipping missing parts, and appends the URI for remote
	 * items. For title "Song", artist "Band" and year "1999" it gives "Song (Band, 1999)". With no
	 * title only the URI is used, and the result is always wrapped in the listening_to string.
	 */
	private String getNowPlayingText( AudioItem item )
	{
		String nowPlaying = "";
		if( item != null && item.title != null && item.title.length() > 0 )
		{
			String album, artist, year;
			nowPlaying = item.title;
			album = item.album;
			artist = item.artist;
			year = item.year;
			boolean hasAlbum, hasArtist, hasYear;
			hasAlbum = ( album != null && album.length() > 0 );
			hasArtist = ( artist != null && artist.length() > 0 );
			hasYear = ( year != null && year.length() > 0 );
			if( hasAlbum || hasArtist || hasYear )
			{
				nowPlaying += " (";
				if( hasAlbum )
				{
					nowPlaying += album;
					if( hasArtist )
						nowPlaying += ", " + artist;
					if( hasYear )
						nowPlaying += ", " + year;
				}
				else if( hasArtist )
				{
					nowPlaying += artist;
					if( hasYear )
						nowPlaying += ", " + year;
				}
				else
				{
					if( hasYear )
						nowPlaying += year;
				}
				nowPlaying += ")";
			}
			if( item.isRemote() )
			{
				if( nowPlaying.length() > 0 )
					nowPlaying += " ";
				nowPlaying += item.uri;
			}
		}
		else if( item != null )
		{
			String uri = item.uri;
			if( uri != null && uri.length() > 0 )
				nowPlaying = item.uri;
		}
		nowPlaying = getString( R.string.listening_to, nowPlaying );
		return nowPlaying;
	}

	/**
	 * Saves type and position, then either asks for storage permission with the type as the
	 * request code, or, already granted, maps the type to a RingtoneManager type and sets the
	 * sound at once.
	 */
	private void setAsSound( int type, int position )
	{
		pendingType = type;
		pendingPosition = position;
		if( ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE )
				!= PackageManager.PERMISSION_GRANTED )
		{
			boolean shouldExplain =
					ActivityCompat.shouldShowRequestPermissionRationale(
							this, Manifest.permission.WRITE_EXTERNAL_STORAGE );
			// When the platform wants a rationale, a confirm dialog explains the request first; OK
			// asks for the permission, and cancel or back clears the pending state.
			if( shouldExplain )
			{
				showConfirmDialog( getString(
						R.string.file_save_permission_request ),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(
									DialogInterface dialogInterface, int which )
							{
								String[] permissions;
								switch( which )
								{
									case DialogInterface.BUTTON_POSITIVE:
										permissions = new String[]
												{ Manifest.permission.WRITE_EXTERNAL_STORAGE };
										ActivityCompat.requestPermissions( Radio257899.this,
												permissions, pendingType );
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingType = -1;
										pendingPosition = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel( DialogInterface dialogInterface )
							{
								pendingType = -1;
								pendingPosition = -1;
							}
						} );
			}
			else
			{
				String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
				ActivityCompat.requestPermissions( Radio257899.this,
						permissions, type );
			}
		}
		else
		{
			switch( type )
			{
				case REQUEST_AS_RINGTONE:
					setRingtone( position, RingtoneManager.TYPE_RINGTONE );
					break;
				case REQUEST_AS_NOTIFICATION:
					setRingtone( position, RingtoneManager.TYPE_NOTIFICATION );
					break;
				case REQUEST_AS_ALARM:
					setRingtone( position, RingtoneManager.TYPE_ALARM );
					break;
			}
			pendingType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the JSON file if it is no older than maxAgeMilliSecs; the
	 * answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
	 */
	private void loadPlaylist( long maxAgeMilliSecs )
	{
		Intent intent = new Intent(
				"com.mivorio.dev665279.app975260.Radio257899.PlaylistManager.action.LOAD", null, this,
				Radio257899_PlaylistManager.class );
		intent.putExtra( "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",
				"Radio257899_playlist.json" );
		intent.putExtra( "com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliSecs );
		startService( intent );
	}

	/**
	 * Background pass that reconciles each playlist item's cache record with the files on disk and
	 * with the service's playback state. It reads the activity's fields through radio, which
	 * startCacheSync sets before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Object, String, Object>
	{
		Radio257899 radio;

		@Override
		protected final Object doInBackground( Object[] params )
		{
			Playlist queue = radio.playlist;
			boolean changed = false;
			if( queue != null && radio.audioCacheService != null )
			{
				// Read once per pass, so every item in this pass uses the same network decision.
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if( radio.audioService != null )
				{
					boolean playingThisPlaylist = radio.playlist.isSameAs(
							radio.audioService.getPlaylist() );
					// When the service plays another playlist, AudioItem.empty() stands as the
					// current item, so no row counts as current.
					AudioItem currentItem = ( playingThisPlaylist
							? radio.audioService.getCurrentItem() : AudioItem.empty() );
					int n = radio.playlist.size();
					for( int i = 0; i < n; i++ )
					{
						// Checked on each item so a cancel from startCacheSync or onStop ends the
						// loop early.
						if( isCancelled() ) break;
						AudioItem item = radio.playlist.getItem( i );
						if( item != null )
						{
							String uri = item.uri;
							boolean isCurrent = item.isSameAs( currentItem );
							if( radio.audioCacheService.isTracked( uri ) )
							{
								CacheItem cacheItem = radio.audioCacheService.getItem( uri );
								if( cacheItem.saved )
								{
									// A saved entry loses its saved flag when the cached file is
									// gone.
									if( !radio.isCachedFilePresent( cacheItem.fileName ) )
									{
										radio.audioCacheService.setItemSaved( uri, false );
										changed = true;
									}
								}
								else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
								{
									// A finished download becomes saved only with its file
									// present. Otherwise its status drops back to NONE.
									if( radio.isCachedFilePresent( cacheItem.fileName ) )
									{
										radio.audioCacheService.setItemSaved( uri, true );
									}
									else
										radio.audioCacheService.setItemStatus( uri,
												CacheItem.CacheState.NONE );
									changed = true;
								}
								// cacheState is the state read at the top of this item, before the
								// updates above, so an item just set back to NONE is judged by its
								// earlier state here.
								CacheItem.CacheState cacheState = cacheItem.state;
								// When downloads are allowed, queued entries are downloaded right
								// away if the item is cacheable and not a live stream.
								if( downloadAllowed && cacheState == CacheItem.CacheState.QUEUED )
								{
									if( item.isDownloadable() && !item.type.isLiveStream() )
										radio.audioCacheService.downloadFile( item.uri );
								}
								else if( cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING )
								{
									if( !playingThisPlaylist || !isCurrent )
									{
										radio.audioCacheService.setItemStatus( uri,
												CacheItem.CacheState.STOPPED );
										changed = true;
									}
								}
							}
							// The current track's record follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while paused, and unchanged otherwise.
							if( playingThisPlaylist && isCurrent )
							{
								if( radio.audioService.isPlaying() )
								{
									if( radio.audioService.isStreaming() )
										radio.audioCacheService.setItemStatus( uri,
												CacheItem.CacheState.STREAMING );
									else
										radio.audioCacheService.setItemStatus( uri,
												CacheItem.CacheState.PLAYING );
									changed = true;
								}
								else if( radio.audioService.isPaused() )
								{
									radio.audioCacheService.setItemStatus( uri,
											CacheItem.CacheState.PAUSED );
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					int n = radio.playlist.size();
					for( int i = 0; i < n; i++ )
					{
						if( isCancelled() ) break;
						AudioItem item = radio.playlist.getItem( i );
						if( item != null )
						{
							String uri = item.uri;
							if( radio.audioCacheService.isTracked( uri ) )
							{
								CacheItem cacheItem = radio.audioCacheService.getItem( uri );
								// Without a service, only the saved and downloaded flags are
								// checked and no status is set from playback.
								if( cacheItem.saved )
								{
									// Without a player, only the saved and downloaded flags are
									// reconciled. A saved entry is kept only with its file
									// present.
									if( radio.isCachedFilePresent( cacheItem.fileName ) )
										continue;
									radio.audioCacheService.setItemSaved( uri, false );
									changed = true;
								}
								else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
								{
									if( radio.isCachedFilePresent( cacheItem.fileName ) )
									{
										radio.audioCacheService.setItemSaved( uri, true );
									}
									else
										radio.audioCacheService.setItemStatus( uri,
												CacheItem.CacheState.NONE );
									changed = true;
								}
							}
						}
					}
				}
			}
			else if( radio.playlist != null )
			{
				AudioCacheService audioCacheService = radio.audioCacheService;
			}
			// The Boolean tells onPostExecute whether any record changed, so the list is redrawn
			// only then.
			return new Boolean( changed );
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute( Object result )
		{
			Boolean changed = (Boolean) result;
			// A cancelled pass never redraws, even if it changed records before stopping.
			if( !isCancelled() && changed )
			{
				if( radio.recyclerView != null )
				{
					RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
					if( adapter != null )
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent(
				"com.mivorio.dev665279.app975260.Radio257899.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio257899_PlaylistManager.class );
		// The manager is seeded with a playlist built without tracks but carrying this activity's
		// path, modes and id; the resource array ids tell it where to read the tracks.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
		builder.path = "Radio257899/radio_playlist_975260_665279_257899";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio257899_PlaylistManager.setCurrentPlaylist( builder.build() );
		intent.putExtra( "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio257899_track_files );
		intent.putExtra( "com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio257899_track_titles );
		intent.putExtra( "com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio257899_track_descriptions );
		intent.putExtra( "com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio257899_track_types );
		intent.putExtra( "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",
				"Radio257899_playlist.json" );
		// The manager saves after expanding, which is why the EXPANDED handler, unlike LOADED,
		// does not call savePlaylist.
		intent.putExtra( "com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( intent );
		// The indicator stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it, or
		// onStop does.
		startRefreshIndicator();
	}

	private void savePlaylist()
	{
		Intent intent = new Intent(
				"com.mivorio.dev665279.app975260.Radio257899.PlaylistManager.action.SAVE", null, this,
				Radio257899_PlaylistManager.class );
		intent.putExtra( "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",
				"Radio257899_playlist.json" );
		// The playlist is handed to the manager before the SAVE intent is sent.
		Radio257899_PlaylistManager.setCurrentPlaylist( playlist );
		startService( intent );
	}

	private void updateList()
	{
		if( recyclerView == null )
			return;
		// The adapter is created once; later calls only swap its playlist, which keeps the list's
		// scroll state.
		if( recyclerView.getAdapter() == null )
		{
			recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist,
					R.layout.audio_list_row_radio257899 ) );
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if( adapter != null )
				adapter.setPlaylist( playlist );
		}
		SharedPreferences prefs = getPreferences( MODE_PRIVATE );
		if( prefs != null )
		{
			// Restores the first visible row saved by savePosition; 0 when nothing was saved.
			int index = prefs.getInt( "listIndex", 0 );
			if( layoutManager != null )
				layoutManager.scrollToPosition( index );
		}
		// Autoplay needs both a playlist and a bound service; if either is missing, the request
		// stays pending for onServiceConnected.
		if( playlist != null && audioService != null )
		{
			if( autoPlayTrack >= 0 )
			{
				boolean sameQueue = playlist.isSameAs( audioService.getPlaylist() );
				// && binds tighter than ||, so this reads stopped, or paused on a different queue;
				// a paused service on this same queue is left alone.
				if( audioService.isStopped() || audioService.isPaused() && !sameQueue )
					playTrack( autoPlayTrack );
				autoPlayTrack = -1;
			}
			else
			{
				// Without a pending autoplay nothing more is done.
				if( !autoPlayPending )
					return;
				boolean sameQueue = playlist.isSameAs( audioService.getPlaylist() );
				if( audioService.isStopped() || audioService.isPaused() && !sameQueue )
					playTrack( 0 );
			}
			autoPlayPending = false;
		}
	}

	// Keeps the current track of the service's queue when the reloaded playlist replaces it
	private void syncServicePlaylist( Playlist newPlaylist )
	{
		// When the service queue has other contents but is the same playlist, the current index is
		// carried into newPlaylist. A queue that is a different playlist makes the method return
		// and the service keeps it.
		if( audioService != null && newPlaylist != null )
		{
			Playlist queue = audioService.getPlaylist();
			if( queue != null )
			{
				Playlist.ensureInitialized();
				if( !queue.matches( playlist ) )
				{
					if( !queue.isSameAs( newPlaylist ) )
						return;
					// The queue's own index is trusted only if it still points at the service's
					// current item; otherwise newPlaylist is searched for that item, then for its
					// URI, and -1 leaves the index unchanged.
					int index = queue.getCurrentIndex();
					if( index == -1 ||
							!AudioItem.areSame( queue.getItem( index ),
									audioService.getCurrentItem() ) )
					{
						AudioItem item = audioService.getCurrentItem();
						if( item != null )
						{
							index = newPlaylist.indexOf( item );
							if( index == -1 )
								index = newPlaylist.indexOfUri( item.uri );
						}
						else
							index = -1;
					}
					if( newPlaylist.isValidIndex( index ) )
						newPlaylist.setCurrentIndex( index );
				}
				// The new playlist takes the service's playback state before it becomes the
				// service's queue.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist( newPlaylist );
			audioService.playerType = 3;
		}
	}

	private boolean isCachedFilePresent( String fileName )
	{
		// False without a cache binding or with a null or empty file name, so a record with no
		// file name counts as missing.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File( audioCacheService.getCachePath( fileName ) ).exists();
	}

	// Checks the cache records of the playlist's items against the files on disk, in place of a
	// check that is still running
	private void startCacheSync()
	{
		// An AsyncTask runs only once, so each sync creates a new task after cancelling any
		// earlier one.
		if( cacheSyncTask != null )
		{
			cacheSyncTask.cancel( true );
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.radio = this;
		cacheSyncTask.execute();
	}

	private void startRefreshIndicator()
	{
		boolean needAction = false;
		// Expands the refresh item's action view as the progress indicator; if the menu item does
		// not exist yet, the flag makes onCreateOptionsMenu start it later.
		if( refreshItem != null )
			android.support.v4.view.MenuItemCompat.expandActionView( refreshItem );
		else
			needAction = true;
		startProgressWhenActionReady = needAction;
	}

	private void stopRefreshIndicator()
	{
		if( refreshItem != null )
			android.support.v4.view.MenuItemCompat.collapseActionView( refreshItem );
		startProgressWhenActionReady = false;
	}

	private void updateProgress()
	{
		// Runs only when the service's queue is this playlist; a position of -1 is shown as 0:00.
		if( audioService != null && isPlayingThisPlaylist() )
		{
			if( audioService.hasTrack() )
			{
				if( trackTitle == null )
					setTitleText( audioService.getNowPlayingText() );
				int seek = audioService.getPosition();
				String position = ( seek != -1 ? TimeFormatter.format( seek )
						: "0:00" );
				setTimeText( position );

				// While playing, one tick is queued one second ahead; the earlier one is removed
				// first so only one chain runs.
				if( audioService.isPlaying() )
				{
					if( timeCurrent != null )
					{
						timeCurrent.removeCallbacks( progressRunnable );
						timeCurrent.postDelayed( progressRunnable, 1000 );
					}
				}
			}
			else
				setTimeText( "0:00" );

			updatePlayPauseButtons( audioService.isPlaying() );
		}
	}

	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(
				"com.mivorio.dev665279.app975260.AudioActivity", MODE_PRIVATE );
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// The saved PLAYLIST_MODE preference wins; without it the mode comes from the playlist,
		// then from the service, then SEQUENTIAL. A stored name that is not a ShuffleMode makes
		// valueOf throw.
		String saved = getPrefs().getString( "PLAYLIST_MODE", null );
		Playlist.ShuffleMode mode = ( saved != null ? Playlist.ShuffleMode.valueOf( saved ) : null );
		if( mode == null )
		{
			if( playlist != null )
				mode = playlist.shuffleMode;
			else if( audioService != null )
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private void savePosition()
	{
		if( layoutManager != null )
		{
			// The first fully visible row is saved; NO_POSITION, such as with an empty list, is
			// stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if( index == RecyclerView.NO_POSITION )
				index = 0;
			SharedPreferences prefs = getPreferences( MODE_PRIVATE );
			if( prefs != null )
			{
				SharedPreferences.Editor editor = prefs.edit();
				if( editor != null )
				{
					editor.putInt( "listIndex", index );
					// Playback state and current track are saved only when a playlist exists;
					// commit writes synchronously.
					if( playlist != null )
					{
						editor.putString( "playerState", playlist.playbackState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}
					editor.commit();
				}
			}
		}
	}

	private void setShuffleMode( Playlist.ShuffleMode mode,
								 String toastText )
	{
		// The mode goes onto both the local playlist and the service queue, which can be the same
		// object, and is persisted so getShuffleMode returns it later.
		Playlist queue = ( playlist != null ? playlist : null );
		if( queue != null )
			queue.shuffleMode = mode;
		queue = ( audioService != null ? audioService.getPlaylist() : null );
		if( queue != null )
			queue.shuffleMode = mode;
		SharedPreferences prefs = getPrefs();
		if( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null )
			{
				editor.putString( "PLAYLIST_MODE", mode.name() );
				editor.commit();
			}
		}
		if( toastText != null && toastText.length() > 0 )
			showToast( toastText );
	}

	private void setRepeatMode( Playlist.RepeatMode mode,
								String toastText )
	{
		// The service gets the mode through its setter and the local playlist directly; the mode
		// is also persisted under REPEAT_MODE.
		if( audioService != null )
			audioService.setRepeatMode( mode );
		if( playlist != null )
			playlist.repeatMode = mode;

		SharedPreferences prefs = getPrefs();
		if( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null )
			{
				editor.putString( "REPEAT_MODE", mode.name() );
				editor.commit();
			}
		}
		if( toastText != null && toastText.length() > 0 )
			showToast( toastText );
	}

	private void showToast( String text )
	{
		if( text != null && text.length() > 0 )
		{
			// One Toast is reused, so rapid toggles replace its text instead of queueing separate
			// toasts.
			if( toast == null )
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			if( toast != null )
			{
				toast.setText( text );
				toast.show();
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// True when the service's queue is this playlist, whether or not audio is actually
		// playing.
		return ( audioService != null && playlist != null
				&& playlist.isSameAs( audioService.getPlaylist() ) );
	}

	private void playTrack( int newIndex )
	{
		// The local index moves first; if there is no adapter item or no service, that is the only
		// effect.
		if( playlist != null )
			playlist.setCurrentIndex( newIndex );

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = ( adapter != null ? adapter.getItem( newIndex )
			: null );
		if( item != null && audioService != null )
		{
			// The service gets this playlist and the PLAY intent with the index; if the service is
			// not bound, the same intent is used to bind it.
			audioService.setPlaylist( playlist );
			audioService.playerType = 3;
			audioService.setAutoPlay( false );
			Intent intent = new Intent( audioService.getPlayAction(), null, this,
					audioService.getClass() );
			intent.putExtra( "com.mivorio.dev665279.app975260.extra.TRACK_INDEX", newIndex );
			startService( intent );
			// Nulling the cached title view makes updateProgress set the new track's title.
			trackTitle = null;
			if( !serviceBound )
			{
				bindRequested = true;
				bindService( intent, audioConnection, BIND_AUTO_CREATE );
			}
			else
				updateProgress();
		}
	}

	private void setTitleText( String text )
	{
		// statusText is kept so the title survives recreation through onSaveInstanceState.
		statusText = text;
		if( trackTitle == null )
			trackTitle = (TextView) findViewById( R.id.track_title );
		if( trackTitle != null )
			trackTitle.setText( text );
	}

	private void updatePlayPauseButtons( boolean playing )
	{
		// Pause shows instead of play only while this playlist is the one playing; buttons are
		// looked up if the cached references are null.
		boolean playButtonHidden = ( playing && isPlayingThisPlaylist() );
		if( playButton == null )
			playButton = (ImageButton) findViewById( R.id.play );
		if( playButton != null )
			playButton.setVisibility(
					playButtonHidden ? View.GONE : View.VISIBLE );
		if( pauseButton == null )
			pauseButton = (ImageButton) findViewById( R.id.pause );
		if( pauseButton != null )
			pauseButton.setVisibility(
					playButtonHidden ? View.VISIBLE : View.GONE );
	}

	private void setTimeText( String text )
	{
		if( timeCurrent == null )
			timeCurrent = (TextView) findViewById( R.id.time_current );
		if( timeCurrent != null )
			timeCurrent.setText( text );
	}

	private boolean canWriteSettings()
	{
		// Below API 23 writing system settings needs no runtime grant, so true is returned.
		boolean writeEnabled = true;
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
			writeEnabled = Settings.System.canWrite( this );
		return writeEnabled;
	}

	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService( TELEPHONY_SERVICE );
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE blocks a
		// ringtone.
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private String getSoundTypeName( int type )
	{
		int resId;
		switch( type )
		{
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			default:
				// Only the three RingtoneManager types are accepted; callers in this class pass
				// nothing else.
				throw new IllegalArgumentException( "Invalid type: " + type );
		}
		return getString( resId );
	}

	private void setRingtone( int position, int type )
	{
		// Checks run in order: external storage mounted, playlist present, valid index, not a live
		// stream, and phone service for a ringtone; each failure shows a toast and sends nothing.
		if( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
		{
			if( playlist != null )
			{
				AudioItem item = ( playlist.isValidIndex( position )
						? playlist.getItem( position ) : null );
				if( item != null )
				{
					if( item.type.isLiveStream() )
					{
						Toast.makeText( this,
								getString( R.string.unable_to_set_live_stream, getSoundTypeName( type ) ),
								Toast.LENGTH_LONG ).show();
						return;
					}
					if( !hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE )
					{
						Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG ).show();
						return;
					}
					// SetRingtoneService receives the item, the playlist folder and the sound
					// type; its outcome comes back to SetRingtoneReceiver.
					Intent intent = new Intent( this, SetRingtoneService.class );
					intent.putExtra( "com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM", item );
					intent.putExtra( "com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder );
					intent.putExtra( "com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE", type );
					startService( intent );
				}
				else
					Toast.makeText( this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG ).show();
			}
			else
				Toast.makeText( this, R.string.error_no_playlist,
						Toast.LENGTH_LONG ).show();
		}
		else
			Toast.makeText( this,
					getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( type ) ),
					Toast.LENGTH_LONG ).show();
	}

	private void requestWriteSettings( int type, int position )
	{
		// The request is saved before asking, because the answer comes later through
		// onActivityResult with REQUEST_MANAGE_WRITE_SETTINGS.
		pendingType = type;
		pendingPosition = position;
		showConfirmDialog( getString(
				R.string.write_settings_permission_request ),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialogInterface, int which )
					{
						switch( which )
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS );
								intent.setData( Uri.parse(
										"package:com.mivorio.dev665279.app975260" ) );
								startActivityForResult( intent,
										REQUEST_MANAGE_WRITE_SETTINGS );
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingPosition = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialogInterface )
					{
						pendingType = -1;
						pendingPosition = -1;
					}
				} );
	}

	private void showConfirmDialog( String message,
									DialogInterface.OnClickListener onClickListener,
									DialogInterface.OnCancelListener onCancelListener )
	{
		// Both buttons share one listener, which tells them apart by the which argument; back goes
		// to the cancel listener.
		new android.support.v7.app.AlertDialog
				.Builder( this ).setMessage( message )
				.setPositiveButton( android.R.string.ok, onClickListener ).setNegativeButton( android.R.string.cancel, onClickListener )
				.setOnCancelListener( onCancelListener )
				.create()
				.show();
	}

	private static String buildEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	private boolean isNewHtml( String url )
	{
		// True only for a non-null URL that differs from lastBadHtml; a null URL gives false.
		boolean newHtml = false;
		if( url != null )
		{
			if( !url.equals( lastBadHtml ) )
				newHtml = true;
		}
		return newHtml;
	}

	@Override
	public void onItemClick( int position )
	{
		// Negative positions are ignored; other positions go straight to playTrack.
		if( position < 0 )
			return;

		playTrack( position );
		buildEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackMenu( ContextMenu menu, int position )
	{
		// Every entry uses its group as the action and the row position as its item id, which
		// onContextItemSelected reads back. Only info, ringtone, notification, alarm and share
		// entries are added here.
		if( playlist != null && playlist.isValidIndex( position ) )
		{
			AudioItem item = playlist.getItem( position );
			if( item != null )
			{
				menu.setHeaderTitle( item.title );
				menu.add( MENU_GROUP_TRACK_INFO, position, 0,
						R.string.audio_context_menu_track_info );
			}
			else
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			// The ringtone entry is offered only when hasPhoneService is true, matching the check in
			// setRingtone.
			if( ringtoneAllowed && hasPhoneService() )
			{
				menu.add( MENU_GROUP_RINGTONE, position, 0,
						R.string.audio_context_menu_ringtone );
			}
			if( notificationAllowed )
			{
				menu.add( MENU_GROUP_NOTIFICATION_SOUND, position, 0,
						R.string.audio_context_menu_notification_sound );
			}
			if( alarmAllowed )
			{
				menu.add( MENU_GROUP_ALARM_SOUND, position, 0,
						R.string.audio_context_menu_alarm_sound );
			}
			if( shareAllowed )
			{
				menu.add( MENU_GROUP_SHARE, position, 0,
						R.string.audio_context_menu_share );
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			// Broadcasts are ignored unless the service's queue is this playlist, so another
			// list's playback never changes this screen.
			if( !isPlayingThisPlaylist() )
				return;

			if( "com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals( action ) )
			{
				String stateString = intent.getStringExtra(
						"com.mivorio.dev665279.app975260.extra.STATE" );
				intent.getIntExtra( "com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0 );
				// The state name must match a PlaybackState constant; valueOf throws on null or an
				// unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
						stateString );
				switch( state )
				{
					// Preparing shows the title and pause button, stops blinking and resets the
					// seek bar and time to zero.
					case Preparing:
						if( audioService != null )
							setTitleText( audioService.getNowPlayingText() );
						updatePlayPauseButtons( true );
						if( blinkTimer != null && timeCurrent != null )
						{
							blinkTimer.stop();
							timeCurrent.setVisibility(
									View.VISIBLE );
						}
						if( seekBar != null )
							seekBar.setProgress( 0 );
						setTimeText( "0:00" );
						break;
					// Paused starts the blink timer, which toggles the time view's visibility.
					case Paused:
						updatePlayPauseButtons( false );
						if( blinkTimer != null )
						{
							blinkTimer.start();
						}
						break;
					case Playing:
						updateProgress();
						updatePlayPauseButtons( true );
						if( blinkTimer != null && timeCurrent != null )
						{
							blinkTimer.stop();
							timeCurrent.setVisibility( View.VISIBLE );
						}
						break;
					// Stopped clears the title unless it already shows the no_track text.
					case Stopped:
						if( seekBar == null )
							seekBar = (SeekBar) findViewById( R.id.seekbar );
						if( seekBar != null )
							seekBar.setProgress( 0 );
						setTimeText( "0:00" );
						updatePlayPauseButtons( false );
						if( blinkTimer != null && timeCurrent != null )
						{
							blinkTimer.stop();
							timeCurrent.setVisibility( View.VISIBLE );
						}
						if( statusText != null && !statusText.equals(
								getString( R.string.no_track ) ) )
						{
							setTitleText( "" );
						}
						break;
				}
				// Every state change redraws the list so row indicators match the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if( adapter != null )
					adapter.notifyDataSetChanged();
			}
			else if( "com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals( action ) )
			{
				// The seek position in the extra is applied to the seek bar when one is cached,
				// and always to the time text.
				if( seekBar != null )
				{
					int seek = intent.getIntExtra(
							"com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( seek );
					setTimeText( TimeFormatter.format( seek ) );
				}
				else
				{
					int seek = intent.getIntExtra(
							"com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0 );
					setTimeText( TimeFormatter.format( seek ) );
				}
			}
			else if( "com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				String nowPlaying = intent.getStringExtra(
						"com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT" );
				// An empty text becomes the no_track string; while the service is stopped, a new
				// title is blanked unless the title already shows no_track.
				if( nowPlaying == null || nowPlaying.length() == 0 )
					nowPlaying = getString( R.string.no_track );
				else if( audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals( getString( R.string.no_track ) ) )
				{
					nowPlaying = "";
				}
				setTitleText( nowPlaying );
			}
			else if( "com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED".equals( action ) )
			{
				// Nothing to do here
			}
			else if( "com.mivorio.dev665279.app975260.broadcast.ERROR".equals( action ) )
			{
				String errorMessage = intent.getStringExtra(
						"com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE" );
				// An error message replaces the title; a missing message changes nothing.
				if( errorMessage != null )
				{
					setTitleText( errorMessage );
				}
			}
		}
	}

	/**
	 * Holds the activity and item, and forwards fetched metadata, or empty info on an error, to
	 * showTrackInfo.
	 */
	final class MetadataCallback implements TrackInfoCallback
	{
		/**
		 * Both fields are set once in the constructor and passed back unchanged to showTrackInfo.
		 */
		Radio257899 parent;
		AudioItem item;

		public MetadataCallback( Radio257899 parent, AudioItem item )
		{
			this.parent = parent;
			this.item = item;
		}

		public void onInfoReady( StreamInfo info )
		{
			if( parent != null )
				parent.showTrackInfo( item, info );
		}

		public void onError( String error )
		{
			if( parent != null )
				parent.showTrackInfo( item, StreamInfo.empty() );
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if( "com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
				// Nothing to do here.
			}
			else if( "com.mivorio.dev665279.app975260.SetRingtoneService.ERROR".equals( action ) )
			{
				// Nothing to do here.
			}
		}
	}

	/**
	 * Removes the progress dialog when it is prepared without an item to fetch.
	 */
	public class TrackInfoClear implements Runnable
	{
		Radio257899 parent;

		public TrackInfoClear( Radio257899 parent )
		{
			this.parent = parent;
		}

		public void run()
		{
			if( parent != null )
				parent.removeDialog( GET_TRACK_INFO_DIALOG );
		}
	}

	/**
	 * Updates time and seek bar from the service and reposts itself every 1000 ms while playing,
	 * on the seek bar when present and on the time view otherwise; it stops once playback stops.
	 */
	private Runnable progressRunnable =
			new Runnable()
			{
				@Override
				public void run()
				{
					if( audioService != null )
					{
						if( seekBar != null )
						{
							int seek = audioService.getPosition();
							String position = null;
							if( seek != -1 )
							{
								position = TimeFormatter.format( seek );
							}
							else
							{
								position = "0:00";
							}
							seekBar.setProgress( seek );
							setTimeText( position );

							if( audioService.isPlaying() )
							{
								seekBar.postDelayed( progressRunnable, 1000 );
							}
						}
						else
						{
							int seek = audioService.getPosition();
							String position = null;
							if( seek != -1 )
							{
								position = TimeFormatter.format( seek );
							}
							else
							{
								position = "0:00";
							}
							setTimeText( position );

							if( audioService.isPlaying() )
							{
								timeCurrent.postDelayed( progressRunnable, 1000 );
							}
						}
					}
				}
			};

	/**
	 * Holds the activity and item, and forwards fetched stream details, or empty info on an error, to
	 * showTrackInfo.
	 */
	class StreamInfoCallback implements TrackInfoCallback
	{
		Radio257899 parent;
		AudioItem item;

		public StreamInfoCallback( Radio257899 parent, AudioItem item )
		{
			this.parent = parent;
			this.item = item;
		}

		public void onInfoReady( StreamInfo info )
		{
			if( parent != null )
			{
				parent.showTrackInfo( item, info );
			}
		}

		public void onError( String error )
		{
			if( parent != null )
			{
				parent.showTrackInfo( item, StreamInfo.empty() );
			}
		}
	}

	/**
	 * Posted when an asset cannot be opened; it only removes the progress dialog, so no info
	 * dialog appears.
	 */
	public class TrackInfoFailure implements Runnable
	{
		Radio257899 parent;
		AudioItem item;

		public TrackInfoFailure( Radio257899 parent, AudioItem item )
		{
			this.parent = parent;
			this.item = item;
		}

		public void run()
		{
			if( parent != null )
				parent.removeDialog( GET_TRACK_INFO_DIALOG );
		}
	}

	private void showTrackInfo( final AudioItem item,
								final StreamInfo info )
	{
		// The task and item are cleared first, so a save after this point does not restart the
		// fetch.
		trackInfoTask = null;
		trackInfoItem = null;
		// Work is posted to handler, created with the activity, so dialog and field updates run on
		// the UI thread.
		if( handler != null )
		{
			handler.post( new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog( GET_TRACK_INFO_DIALOG );
					// Only a live stream with real info gets the extended view: the title plus
					// song title after two line separators, and a block of status, listener, peak,
					// maximum and bitrate lines. Other cases show just the item title.
					if( info != null && info != StreamInfo.empty() && item.type.isLiveStream() )
					{
						String separator = System.getProperty( "line.separator" );
						trackInfoTitle = ( info.getSongTitle().length() > 0 ?
								item.title + separator + separator + info.getSongTitle() : item.title );
						trackInfoShoutcast = getString( info.status != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline )
								+ separator +
								getString( R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners )
								+ separator +
								getString( R.string.metadata_peak_listeners, info.peakListeners )
								+ separator +
								getString( R.string.metadata_max_listeners, info.maxListeners )
								+ separator +
								getString( R.string.metadata_bitrate, info.bitrate );
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = info != null ? info.artist : "";
					trackInfoAlbum = info != null ? info.album : "";
					trackInfoYear = info != null ? info.year : "";
					trackInfoDescription = item.description;
					// The scroll offset resets so a new info dialog opens at the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( TRACK_INFO_DIALOG );

					isNewHtml( item.uri );
				}
			} );
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if( "com.mivorio.dev665279.app975260.Radio257899.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// Computed before playlist is replaced: true when the service has no queue or its
				// queue is this playlist.
				boolean wasPlayingQueue = ( audioService != null &&
						( audioService.getPlaylist() == null || ( audioService.getPlaylist().isSameAs( playlist ) ) ) );
				// A loaded playlist always restarts with repeat OFF and the saved shuffle mode.
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist loaded = Radio257899_PlaylistManager.getCurrentPlaylist();
				if( loaded != null )
				{
					playlist = loaded;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist( playlist );
					updateList();
					// Cache records are checked against the new rows only when the cache service
					// is bound; otherwise cacheConnection starts the check on connect.
					if( cacheBound )
					{
						startCacheSync();
					}
					savePlaylist();
					if( wasPlayingQueue )
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
					}
					updateProgress();
					// If the service is paused on this playlist, the blink timer starts so the
					// paused display matches onServiceConnected.
					if( audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused )
					{
						if( blinkTimer != null )
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if( "com.mivorio.dev665279.app975260.Radio257899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				// No saved playlist was usable, so it is rebuilt from the resources.
				expandPlaylist();
			}
			else if( "com.mivorio.dev665279.app975260.Radio257899.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				boolean wasPlayingQueue = ( audioService != null &&
						( audioService.getPlaylist() == null || ( audioService.getPlaylist().isSameAs( playlist ) ) ) );
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist expanded = Radio257899_PlaylistManager.getCurrentPlaylist();
				if( expanded != null )
				{
					playlist = expanded;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist( playlist );
					updateList();
					if( wasPlayingQueue )
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
					}
				}
				// The indicator stops even when no expanded playlist is available.
				stopRefreshIndicator();
			}
			else if( "com.mivorio.dev665279.app975260.Radio257899.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
			{
				// Nothing to do here.
			}
			else if( "com.mivorio.dev665279.app975260.Radio257899.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				String statusString = intent.getStringExtra(
						"com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS" );
				if( statusString != null )
				{
					// Only ERROR_EXPANDING needs action, stopping the refresh indicator started by
					// expandPlaylist.
					PlaylistStatus status = PlaylistStatus.valueOf( statusString );
					switch( status )
					{
						case ERROR_SAVING:
							// Nothing to do here.
							break;
						case ERROR_LOADING:
							// Nothing to do here.
							break;
						case ERROR_EXPANDING:
							stopRefreshIndicator();
							break;
					}
				}
			}
		}
	}

	private SetRingtoneReceiver setRingtoneReceiver;

	private int swatchColor;
	private String statusText;

	private void applyToolbarColor( int vibrantColor )
	{
		// -1 takes the text color from the toolbar theme; any other value is the swatch color and
		// becomes the text color directly.
		if( vibrantColor == -1 )
		{
			int theme = ThemeUtils.resolveAttribute( this, R.attr.toolbar_theme );
			if( theme != 0 )
			{
				Context context = ThemeUtils.getThemedContext( this, theme );
				vibrantColor = ThemeUtils.getTextColor( context );
				textColor = vibrantColor;
			}
		}
		else
			textColor = vibrantColor;

		// The accent comes from the themed context with the text color as fallback; with no
		// toolbar theme the accent equals the text color.
		vibrantColor = textColor;
		int theme = ThemeUtils.resolveAttribute( this, R.attr.toolbar_theme );
		if( theme != 0 )
		{
			Context context = ThemeUtils.getThemedContext( this, theme );
			vibrantColor = ThemeUtils.getAccentColor( context, textColor );
		}
		accentColor = vibrantColor;

		// The play, pause and stop icons are tinted with SRC_IN and the title and time use the
		// text color.
		ImageView control = (ImageView) findViewById( R.id.play );
		if( control != null )
			control.setColorFilter( textColor, PorterDuff.Mode.SRC_IN );
		control = (ImageView) findViewById( R.id.pause );
		if( control != null )
			control.setColorFilter( textColor, PorterDuff.Mode.SRC_IN );
		TextView label = (TextView) findViewById( R.id.track_title );
		if( label != null )
			label.setTextColor( textColor );
		label = (TextView) findViewById( R.id.time_current );
		if( label != null )
			label.setTextColor( textColor );
		control = (ImageView) findViewById( R.id.stop );
		if( control != null )
			control.setColorFilter( textColor, PorterDuff.Mode.SRC_IN );
	}

	private static MivorioActivity.ActivityHelper parentChecker =
			new MivorioActivity.ActivityHelper();
	/**
	 * -1 is the initial value; onCreate fills it from AppInfo.
	 */
	int appNameId = -1;
	/**
	 * -1 in either field means no sound request is pending; setAsSound and requestWriteSettings
	 * set them and every outcome path resets them.
	 */
	private int pendingType = -1, pendingPosition = -1;
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Read by isNewHtml and saved across recreation under its bundle key.
	 */
	volatile String lastBadHtml;
	private int textColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;

	/**
	 * serviceBound is set in onServiceConnected; bindRequested is set as soon as a bind is
	 * requested, so onStart does not bind twice before the callback.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags gate both the context-menu entries and their handlers; only sharing is on by
	 * default.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainedInstance;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	private MenuItem refreshItem;
	private boolean startProgressWhenActionReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private int autoPlayTrack = -1;
	private Playlist playlist;

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected( ComponentName name,
											  IBinder service )
		{
			// The service instance comes from the binder's serviceRef; updateProgress then
			// refreshes the controls at once.
			audioService = (AudioService) ( (ServiceBinder) service ).serviceRef.get();
			serviceBound = true;
			updateProgress();
			if( audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused )
			{
				if( blinkTimer != null )
				{
					blinkTimer.start();
				}
			}

			if( playlist != null && audioService != null )
			{
				Playlist queue = audioService.getPlaylist();
				// An empty service takes this playlist without autoplay; a service already on this
				// same playlist is adopted instead, so activity and service share one object.
				if( queue == null || queue.size() == 0 )
				{
					audioService.setPlaylist( playlist );
					audioService.playerType = 3;
					audioService.setAutoPlay( false );
				}
				else
				{
					if( playlist.isSameAs( queue ) )
					{
						playlist = queue;
						audioService.playerType = 3;
						audioService.setAutoPlay( false );

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if( adapter != null )
						{
							adapter.setPlaylist( queue );
						}
					}
				}

				// Runs a pending autoplay that updateList could not start because the service was
				// not yet bound. As there, it starts only when the service is stopped, or paused
				// on a different queue.
				boolean canAutoPlay = audioService.isStopped()
						|| audioService.isPaused() && !playlist.isSameAs( audioService.getPlaylist() );
				// A requested track wins over the first-track autoplay; either way the request is
				// consumed, even when the service state blocks playback.
				if( autoPlayTrack >= 0 )
				{
					if( canAutoPlay )
						playTrack( autoPlayTrack );
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if( autoPlayPending )
				{
					if( canAutoPlay )
						playTrack( 0 );
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected( ComponentName name )
		{
			// Only the bound flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheLoader cacheLoader;

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected( ComponentName name,
											  IBinder service )
		{
			audioCacheService =
					(AudioCacheService) ( (ServiceBinder) service ).serviceRef.get();
			// After binding, the cache service is pointed at its data files and a sync of this
			// playlist's records starts.
			cacheBound = true;
			audioCacheService.switchFile( "audio_cache.dat" );
			audioCacheService.requestLoad( "Radio257899_cache.dat" );
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected( ComponentName name )
		{
			// The disconnect clears the bound flag and cacheLoader; audioCacheService keeps its
			// last value.
			cacheBound = false;
			cacheLoader = null;
		}
	};

	private TextView timeCurrent;
	private TextView trackTitle;
	private SeekBar seekBar;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	// Toggles the visibility of the elapsed time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer( new Runnable()
	{
		@Override
		public void run()
		{
			if( timeCurrent != null )
			{
				// The flag flips on each run and starts false, so the first tick hides the time
				// and the next one shows it again.
				if( timeBlinkVisible )
					timeCurrent.setVisibility( View.VISIBLE );
				else
					timeCurrent.setVisibility( View.INVISIBLE );
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	} );

	private boolean timeBlinkVisible = false;

	/**
	 * Created on the thread that builds the activity, so runnables posted here run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * -1 until onCreate reads the display's rotation.
	 */
	private int lastRotation = -1;
}
