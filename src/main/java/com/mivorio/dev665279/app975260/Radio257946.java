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

/**
 * The activity is its own click listener for the transport buttons and its own row-click and
 * row-menu listener for PlaylistAdapter, so those callbacks all land in onClick, onItemClick and
 * onCreateTrackMenu below.
 */
public class Radio257946 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
	private static boolean enabled = true;
	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable asks
	 * it whether the parent can be reached.
	 */
	private static ActivityHelper parentChecker = new ActivityHelper();
	
	/////////////////////////////////////////////////////////////////////////////
	// Construction

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		// Must be set here because onStart registers every receiver through this manager and
		// onStop unregisters through it.
		_localBroadcastManager = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Radio257946_activity_title );
		
		// Replace the dummy audio controls with the real controls
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		// findViewById returns null for the stub once it has been replaced, so this block only
		// runs while the placeholder is still in the layout.
		if( viewStub != null )
		{
			viewStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps whatever id the radio_controls layout gives it
			// instead of being renamed.
			viewStub.setInflatedId( View.NO_ID );
			View view = viewStub.inflate();
			// If nothing was inflated the stub is hidden so the dummy controls do not take up
			// space.
			if( view == null ) viewStub.setVisibility( View.GONE );
		}

		// The buttons are looked up lazily and cached; updateControls repeats the same lookup, so
		// either place can be the first to find them.
		if( _playButton == null )
		{
			_playButton = (ImageButton)findViewById( R.id.play );
		}
		
		if( _playButton != null )
		{
			// Clicks on play, pause and stop all go to onClick, which tells them apart by view id.
			_playButton.setOnClickListener( this );
		}
		
		if( _pauseButton == null )
		{
			_pauseButton = (ImageButton)findViewById( R.id.pause );
		}
		
		if( _pauseButton != null )
		{
			_pauseButton.setOnClickListener( this );
		}

		if( _stopButton == null )
		{
			_stopButton = (ImageButton)findViewById( R.id.stop );
		}

		if( _stopButton != null )
		{
			_stopButton.setOnClickListener( this );
		}
		
		_recycler = (RecyclerView)findViewById( R.id.recycler );
		// Tells the RecyclerView that item changes never change its own size, so
		// notifyDataSetChanged calls below do not force a relayout of the parent.
		_recycler.setHasFixedSize( true );
		_layoutManager = new LinearLayoutManager( this );
		_recycler.setLayoutManager( _layoutManager );
		
		// -1 means the id has not been looked up yet; the share actions pass it to
		// AppInfo.getAppName for the fallback share text.
		if( _appNameId == -1 )
		{
			_appNameId = AppInfo.getAppNameId( this );
		}
		
		boolean getTrackInfo;
		// A non-null bundle means the activity is being recreated, so the track info and status
		// line are restored from the keys written in onSaveInstanceState.
		if( savedInstanceState != null )
		{
			// We were in the middle of doing something
			getTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// getTrackInfo ends up true when the info dialog was open or a fetch was still
			// pending, and it later forces a fresh playlist load.
			_showingTrackInfo = getTrackInfo;
			// Remember the last Title7 page we got an error on
			_lastBadTitle7Page = savedInstanceState.getString("LastBad7Html");
			// we were loading info on a track
			_track = savedInstanceState.getParcelable( "GettingTrackInfo" );
			// A saved track means the progress dialog was waiting for that track's info;
			// onPrepareDialog picks it up again when the managed dialog is re-shown.
			if( _track != null )
			{
				getTrackInfo = true;
			}
			// Get the track info, if any
			_trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			_trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum" );
			_trackInfoArtist = savedInstanceState.getString("TrackInfoArtist" );
			_trackInfoYear = savedInstanceState.getString("TrackInfoYear" );
			_trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast" );
			_trackInfoDescription = savedInstanceState.getString("TrackInfoDescription" );
			// Get the track info scroll position
			_trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0 );
			// Remember the status line
			_statusText = savedInstanceState.getString( "StatusText" );
			// Puts the header status line back at once rather than waiting for the next broadcast
			// from the service.
			if( _statusText != null ) {
				// Restore it
				setTrackTitle( _statusText );
			}

			// Restore the refresh menu status
			_startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady" );
			// Both flags feed onCreateOptionsMenu, which decides from them whether to keep the
			// refresh item and start its progress view.
			_needRefreshMenu = savedInstanceState.getBoolean("NeedRefreshAction" );

			// Restore the playlist expandable status
			_playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable" );
		}
		else
		{
			getTrackInfo = false;
		}
		
		Intent intent = getIntent();
		boolean fromNotification;
		// Intent extras are read only on a fresh start, so a recreated activity keeps
		// _autoPlayTrack at -1 and never replays the track it was launched with.
		if( intent != null && savedInstanceState == null )
		{
			// Index of a track to play once the service connects; -1 means none.
			_autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
			fromNotification = intent.getBooleanExtra( "fromNotification", false );
		}
		else
		{
			fromNotification = false;
		}

		// Start playing automatically on a first run that was not started from the notification
		_autoStart = savedInstanceState == null && !fromNotification;

		// Are we currently loading or expanding the playlist?
		if( !Radio257946_PlaylistManager.isLoadingOrExpanding( this ) )
		{
			// Not running; see if the playlist is expandable
			_playlistIsExpandable = Playlist.isExpandable(
					this,
					R.array.Radio257946_track_types,
					R.array.Radio257946_track_files
				);

			// An expandable playlist comes from the saved JSON file through the manager, and the
			// refresh menu item is kept so the user can expand it again.
			if( _playlistIsExpandable )
			{
				// Refresh is needed; load the saved playlist first
				_needRefreshMenu = true;
				// 24*60*60*1000 = 86,400,000 ms, one day, handed to the LOAD request as the
				// largest age of saved playlist to accept.
				long maxAgeMillis = 24*60*60*1000;
				// When track info was being shown or fetched the age limit passed is 0 instead of
				// one day.
				if( _showingTrackInfo || getTrackInfo ) maxAgeMillis = 0;
				// The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
				// handled in PlaylistManagerReceiver; the second one starts expandPlaylist.
				requestPlaylistLoad( maxAgeMillis );
			}
			else
			{
				// Create the playlist using the static data
				Playlist.PlaylistBuilder p = new Playlist.PlaylistBuilder( this );
				// This path must match the one in expandPlaylist, so both builds name the same
				// playlist.
				p.path = "Radio257946/radio_playlist_975260_665279_257946";
				// fromResources returns a builder, so the result is reassigned before the
				// remaining fields are set on it.
				p = p.fromResources(
					this,
					R.array.Radio257946_track_files,
					R.array.Radio257946_track_titles,
					R.array.Radio257946_track_descriptions,
					R.array.Radio257946_track_types
				);
				// The shuffle mode comes from preferences through currentShuffleMode, while repeat
				// always starts OFF.
				p.source = Playlist.PlaylistSource.AUTOMATIC;
				p.shuffleMode = currentShuffleMode();
				p.repeatMode = Playlist.RepeatMode.OFF;
				// The class name is the playlist id; the download-then-play menu action sends this
				// id to the service.
				p.id = this.getClass().getName();
				_playlist = p.build();
				
				// On a fresh create the service is not bound yet (binding happens in onStart), so
				// this only creates the adapter and scrolls; auto-play waits for
				// onServiceConnected.
				refreshAdapter();
			}
		}
		else
		{
			// Yes; don't do it again
			if( savedInstanceState == null )
			{
				// See if the playlist is expandable
				_needRefreshMenu = _playlistIsExpandable = Playlist.isExpandable(
						this,
						R.array.Radio257946_track_types,
						R.array.Radio257946_track_files
					);
			}
			// The menu does not exist yet at this point, so updateRefreshMenu only sets
			// _startProgressWhenReady and onCreateOptionsMenu shows the progress later.
			if( Radio257946_PlaylistManager.isExpanding( this ) )
			{
				// Update the UI
				updateRefreshMenu();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		// Load the ad
        AdManager.loadBanner( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // _rotation stays -1 if no display is available.
        if(display != null) _rotation = display.getRotation();
		
		// -1 asks applyThemeColor to resolve the text color from the toolbar theme attribute.
		applyThemeColor( -1 );
	}
	
	/////////////////////////////////////////////////////////////////////////////
	// Class methods

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Radio257946_activity_title );
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		// Fixed type string reported with this screen, alongside the title string above.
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
		// Parent activity class names come from a string array resource rather than from code.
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
		// Delegates to the shared static helper with the "material" key.
		return parentChecker.isReachable( this, "material" );
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		// audio_main holds the music_controls stub that onCreate replaces with radio_controls.
		setContentView(R.layout.audio_main);
	}

	/////////////////////////////////////////////////////////////////////////////
	// Member variables
	
	int _appNameId = -1;

	// For TrackInfo
	int _trackInfoScrollY;
	
	/**
	 * Created and registered in onStart and set back to null in onStop, so a non-null value means
	 * it is currently registered.
	 */
	private PlaylistManagerReceiver _playlistManagerReceiver;

	private Playlist _playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheLoader _activeLoader;
	
	/**
	 * Chooses between the saved-playlist path and the resource-built one; onStop uses it to
	 * request a save and onRestart to reload or expand.
	 */
	private boolean _playlistIsExpandable;
	/**
	 * One-shot: consumed and cleared by onServiceConnected or refreshAdapter the first time either
	 * can start playback.
	 */
	private boolean _autoStart;
	/**
	 * Set true when the activity is being retained across a configuration change and back to false
	 * in onPause.
	 */
	private boolean _retainedForConfigChange;

	protected RecyclerView _recycler;
	protected LinearLayoutManager _layoutManager;

	/**
	 * Null whenever the current menu has no refresh item, which updateRefreshMenu and
	 * hideRefreshMenu check before touching it.
	 */
	private MenuItem _refreshItem;
	/**
	 * Remembers a request to show refresh progress that came before the menu item existed.
	 */
	private boolean _startProgressWhenReady;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item is kept or removed.
	 */
	private boolean _needRefreshMenu;

	/**
	 * True while the track info dialog is meant to be on screen; onPrepareDialog only fills the
	 * dialog when it is set.
	 */
	boolean _showingTrackInfo;

	private LocalBroadcastManager _localBroadcastManager;

	/////////////////////////////////////////////////////////////////////////////
	//Audio Playback

    private int _pendingType = -1;
    /**
     * With _pendingType above, holds the action (1 ringtone, 2 notification, 3 alarm) and track
     * index waiting on a permission or settings result; -1 in either means nothing is pending.
     */
    private int _pendingIndex = -1;

	/**
	 * Replaced in onStart with the value from PodcastPreferences.
	 */
	private PlayerType _playerType = PlayerType.STREAM;
	
	/**
	 * Registered in onStart for both the RINGTONE_SET and ERROR actions of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			// Nothing is done for either result
			if( !"com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
				"com.mivorio.dev665279.app975260.SetRingtoneService.ERROR".equals( action );
			}
		}
	}
	/**
	 * Kept so onStop can unregister the same instance it registered.
	 */
	private SetRingtoneReceiver _setRingtoneReceiver;
	
	/**
	 * Records the request first, because the result can arrive later in
	 * onRequestPermissionsResult; the action type doubles as the permission request code. Example:
	 * action 2 for track 5 without permission requests with code 2, and a grant then calls
	 * setAudioAs(5, TYPE_NOTIFICATION).
	 */
	private void performAudioAction(int actionType, int trackIndex)
	{
        // Save for the callback
        _pendingType = actionType;
        _pendingIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The negative button shares this listener, so every button other than
                            // OK counts as a refusal and clears the pending request.
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Try again
                                    ActivityCompat.requestPermissions(
                                            Radio257946.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            _pendingType);
                                    break;
                                default:
                                    // user chose "no thanks"
                                    _pendingType = -1;
                                    _pendingIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        // Dismissing with back or outside touch clears the request just like the
                        // negative button.
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            _pendingType = -1;
                            _pendingIndex = -1;
                        }
                    }
                );
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        actionType);
            }
        }
        else
        {
            // Permission granted
            switch( actionType )
            {
                // These codes match the context menu group ids 1 to 3 used in onCreateTrackMenu
                // and onContextItemSelected.
                case 1:
                    setAudioAs( trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Clear the request
            _pendingType = -1;
            _pendingIndex = -1;
        }
    }

	/**
	 * Maps a RingtoneManager type to its display label for error toasts; setAudioAs only passes
	 * the three types below, and any other value throws.
	 */
	private String getTypeLabel( int type )
	{
		int resId;
		switch( type )
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException( "Invalid type: " + type );
		}
		return getString( resId );
	}

    /**
     * Both buttons report to the same click listener, which tells them apart by the which
     * argument; the cancel listener covers dismissal without a button.
     */
    private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener)
	{
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder( this );
        builder.setMessage(message);

        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        builder.create().show();
    }

	/**
	 * One Toast is reused, so a new message replaces the text of the one on screen instead of
	 * queuing another; null or empty messages show nothing.
	 */
	private void showToast(String message)
	{
		if( message != null && message.length() > 0 )
		{
			if( _toast == null )
			{
				// Made once with empty text; the real message is set on every call just below.
				_toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			if( _toast != null )
			{
				_toast.setText( message );
				_toast.show();
			}
		}
	}
	private Toast _toast = null;

    /**
     * Restored from the "LastBad7Html" bundle key and written back there; isNewPage treats a track
     * whose uri equals it as not new.
     */
    volatile String _lastBadTitle7Page;
    /**
     * Used when the app may not change system settings; OK opens the system screen for this
     * package and the answer arrives in onActivityResult under request code 50, which then re-runs
     * performAudioAction.
     */
    private void requestWriteSettings(int actionType, int trackIndex)
    {
        // Save for the callback
        _pendingType = actionType;
        _pendingIndex = trackIndex;

        // The user must change settings
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch( which )
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Allow permission to write settings
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: URI points the settings screen at this app's own entry.
                            intent.setData(Uri.parse("package:com.mivorio.dev665279.app975260"));
                            // 50 is the request code onActivityResult checks for.
                            startActivityForResult( intent, 50 );
                            break;
                        default:
                            // user chose "no thanks"
                            _pendingType = -1;
                            _pendingIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    _pendingType = -1;
                    _pendingIndex = -1;
                }
            }
        );
    }

    private boolean canWriteSettings()
    {
        // From API 23 the write-settings right must be checked at run time; on older releases the
        // method reports true.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite( this );
        }
        // Assume we're allowed
        return true;
    }

    private boolean isPhoneCapable()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Only a manager that reports PHONE_TYPE_NONE makes this false; a missing manager counts
        // as phone capable.
        if( manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE )
        {
            return false;
        }
        return true;
    }

	/**
	 * Checks run in order, each ending in a toast and return: storage mounted, playlist present,
	 * index valid, not a live stream, and for ringtones a phone-capable device. Only when all pass
	 * is SetRingtoneService started with the item, the playlist folder and the sound type.
	 */
	private void setAudioAs(int trackIndex, int typeToSet)
	{
		// Check to see if the storage media is missing
		boolean mediaMounted = android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState());
		// External storage must be mounted before any sound can be set, whatever the type.
		if( !mediaMounted )
		{
			// Storage is missing; try again later
            Toast.makeText(
                    this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getTypeLabel(typeToSet)
					),
					Toast.LENGTH_LONG
            ).show();
			return;
		}

		if( _playlist != null )
		{
			AudioItem item = null;
			// The isValidIndex check means an index the playlist does not hold, such as a cleared -1,
			// ends in the could-not-get-item toast.
			if (_playlist.isValidIndex(trackIndex))
			{
				item = _playlist.getItem(trackIndex);
			}
			if(item != null)
			{
				// Is the track a live stream?
				if( item.type.isLiveStream() )
				{
					// Yes; can't set a ringtone from a live stream
					Toast.makeText(
							this,
							getString(
									R.string.unable_to_set_live_stream,
									getTypeLabel(typeToSet)
							),
							Toast.LENGTH_LONG
					).show();
					return;
				}

                // Only the ringtone type needs telephony; notification and alarm sounds are still
                // allowed on devices without it.
                if( !isPhoneCapable() && typeToSet == RingtoneManager.TYPE_RINGTONE)
                {
                    // Do not allow setting ringtone on WiFi-only device
                    Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                    return;
                }

				// Use SetRingtoneService to set the ringtone
				Intent intent = new Intent( this, SetRingtoneService.class );
				intent.putExtra( "com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM", item );
				intent.putExtra( "com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER", _playlist.folder );
				intent.putExtra( "com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE", typeToSet );
				startService( intent );
			}
			else
			{
				Toast.makeText(
						this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG
				).show();
			}
		}
		else
		{
			Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG
			).show();
		}
	}

	/**
	 * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState, which takes
	 * the scroll position from it.
	 */
	private View _trackInfoView;
	/**
	 * These six strings are filled by fillTrackInfo, saved and restored across recreation, and
	 * read by onPrepareDialog to build the info dialog.
	 */
	String _trackInfoTitle;
	String _trackInfoAlbum;
	String _trackInfoArtist;
	String _trackInfoYear;
	String _trackInfoShoutcast;
	String _trackInfoDescription;
	/**
	 * The track whose info is being fetched; set from the context menu and cleared by
	 * showTrackInfo, so it is non-null only while a fetch is pending.
	 */
	AudioItem _track;
	/**
	 * Held so the fetch can be cancelled from the progress dialog's cancel listener or from
	 * onDestroy.
	 */
	TrackInfoTask _trackInfoTask;
	
	/**
	 * True for a non-null path that differs from the last bad page; a null path gives false.
	 * Example: with _lastBadTitle7Page "a", path "a" gives false and onPrepareDialog skips the
	 * stream fetch.
	 */
	private boolean isNewPage( String path )
	{
		if( path != null && !path.equals( _lastBadTitle7Page ) )
		{
			return true;
		}
		return false;
	}
	
    /**
     * May be called from a task callback, so the task and track references are dropped at once and
     * all dialog work is posted to the main-thread handler.
     */
    private void showTrackInfo( final AudioItem newTrack, final StreamInfo info )
    {
        _trackInfoTask = null;
        _track = null;
        if( _handler != null )
        {
            // The handler was created with the activity, so the Runnable runs on the main thread
            // where dialogs may be touched.
            _handler.post(
                new Runnable()
                {
                    public void run() {
                        // Close the get track info progress dialog	
                        removeDialog( DIALOG_GETTING_TRACK_INFO );
						
                        // The fields must be filled before showDialog, because onPrepareDialog
                        // reads them while preparing the dialog.
                        fillTrackInfo( newTrack, info );
                        // Reset the scroll position
                        _trackInfoScrollY = 0;
                        // Update needs to be done in onPrepareDialog()
                        _showingTrackInfo = true;
                        // Show the dialog
                        showDialog(DIALOG_TRACK_INFO);
						
                        isNewPage( newTrack.uri );
                    }
                }
            );
        }
    }
	
	/**
	 * Static entry point that forwards to the instance method, for code that holds an activity
	 * reference.
	 */
	static void fillTrackInfo( Radio257946 activity, AudioItem t, StreamInfo info )
	{
		activity.fillTrackInfo( t, info );
	}

	/**
	 * With no info, with the StreamInfo.empty() instance (compared by identity), or for a track that
	 * is not a live stream, the title and description come from the track and the shoutcast text is
	 * empty. Artist, album and year come from the info, and are cleared without one.
	 */
	void fillTrackInfo( AudioItem t, StreamInfo info )
	{
		String shoutcast = "";
		// StreamInfo.empty() is compared by reference, so only that exact shared instance counts
		// as no info.
		if(info != null && info != StreamInfo.empty() && t.type.isLiveStream())
		{
			// Put the title in the title block
			String newLine = System.getProperty("line.separator");
			// A song title is appended after a blank line. Example: track "Station" and song
			// "Tune" give "Station", two line separators, then "Tune".
			if( info.getSongTitle().length() > 0 )
			{
				_trackInfoTitle = t.title + newLine + newLine + info.getSongTitle();
			}
			else
			{
				_trackInfoTitle = t.title;
			}
			// Get the rest of the info
			shoutcast =
				(info.status == 0 ? getString(R.string.metadata_status_offline) : getString(R.string.metadata_status_online)) + newLine +
				getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
				getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
				getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
				getString(R.string.metadata_bitrate, info.bitrate);
		}
		else
		{
			// Use the title
			_trackInfoTitle = t.title;
		}
		// For a live stream with info this holds five lines: status (0 reads offline, any other
		// value online), current and unique listeners, peak, maximum and bitrate.
		_trackInfoShoutcast = shoutcast;
		_trackInfoArtist = info != null ? info.artist : "";
		_trackInfoAlbum = info != null ? info.album : "";
		_trackInfoYear = info != null ? info.year : "";
		// The description always comes from the track, never from the stream info.
		_trackInfoDescription = t.description;
	}
	
	/////////////////////////////////////////////////////////////////////////////
	//Show/hide controls
	    
	private void updateControls(boolean playing)
	{
		// The pause button only shows when the service is playing this activity's playlist.
		// Example: if the service is playing another playlist, play is shown even though audio is
		// running.
		boolean showPauseButton = false;
		if(playing && isPlayingCurrent())
		{
			showPauseButton = true;
		}
		
		// Looked up lazily because onCreate may have found nothing if the controls were not
		// inflated yet.
		if( _playButton == null )
		{
			_playButton = (ImageButton)findViewById( R.id.play );
		}
		
		if( _playButton != null )
		{
			// Exactly one of play and pause is visible once both buttons are found.
			if (showPauseButton)
			{
				_playButton.setVisibility( View.GONE );
			}
			else
			{
				_playButton.setVisibility( View.VISIBLE );
			}
		}
		
		if( _pauseButton == null )
		{
			_pauseButton = (ImageButton)findViewById( R.id.pause );
		}
		
		if( _pauseButton != null )
		{
			if (showPauseButton)
			{
				_pauseButton.setVisibility( View.VISIBLE );
			}
			else
			{
				_pauseButton.setVisibility( View.GONE );
			}
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////
	
	// _statusText is the header status line
	private String _statusText;
	
	// highlight/text colors
	private int _toolbarColor;
	private int _textColor = -536870913;
	private int _highlightColor = -536870913;
	/**
	 * Flipped on every blink tick to alternate the time display between visible and invisible.
	 */
	private boolean _blinkVisible = false;

	private ImageButton _playButton;
	private ImageButton _pauseButton;
	private ImageButton _stopButton;

	/**
	 * False when the service is unbound or there is no playlist; the broadcast receiver and the
	 * button states both depend on it.
	 */
	private boolean isPlayingCurrent()
    {
		// Is the displayed playlist the one in the AudioService?
		return _audioService != null && _playlist != null && _playlist.isSameAs( _audioService.getPlaylist() );
    }

	// BEGIN AudioService Control

	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Managed dialog ids: onCreateDialog runs once per id until removeDialog drops the cached
	 * dialog, while onPrepareDialog runs before every showDialog.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Filled from the "AutoPlayTrack" extra on a fresh start and consumed once.
	 */
	private int _autoPlayTrack = -1;
	private AudioService _audioService;
    /**
     * _audioServiceBound is set on connection, while _bindingRequested stops onStart from binding
     * twice while a connection is still pending; onStop resets both.
     */
    private boolean _audioServiceBound = false;
    private boolean _bindingRequested = false;

    /**
     * These flags gate which context menu items are added and which menu picks are acted on; as
     * set here only sharing is on.
     */
    private boolean _allowRingtone = false;
	private boolean _allowNotification = false;
	private boolean _allowAlarm = false;
	private boolean _allowShare = true;
	
	/**
	 * Read by onCreateOptionsMenu to keep or remove the share action.
	 */
	private boolean _showShareAction = true;
	
	/**
	 * Each tick of the timer runs this Runnable, which shows or hides the time text in turn.
	 */
	private BlinkTimer _blinkTimer = new BlinkTimer(
		new Runnable()
		{
			@Override
			public void run()
			{
				if( _timeCurrent != null )
				{
					if( _blinkVisible )
					{
						_timeCurrent.setVisibility( View.VISIBLE );
					}
					else
					{
						_timeCurrent.setVisibility( View.INVISIBLE );
					}
					_blinkVisible = !_blinkVisible;
				}
			}
		}
	);

	/**
	 * Created on the main thread with the activity, so Runnables posted from background callbacks
	 * run on the main thread.
	 */
	private final Handler _handler = new Handler();

    // Start blinking the time display
    private void startBlink()
    {
		if( _blinkTimer != null )
		{
            _blinkTimer.start();
        }
    }
	
    // Stop blinking and leave the time display visible
    private void stopBlink()
    {
		// Leaves the time text visible so a stop in the middle of a blink never leaves it hidden;
		// nothing happens before the time view is found.
		if( _blinkTimer != null && _timeCurrent != null )
        {
            _blinkTimer.stop();
            _timeCurrent.setVisibility( View.VISIBLE );
        }
    }

	/**
	 * Only acts when the service is playing or holding this activity's playlist. Shows the
	 * position through TimeFormatter, with -1 shown as "0:00", schedules _progressUpdater one
	 * second later while playing, and sets the button states.
	 */
	private void updateProgress()
    {
		if( _audioService != null )
		{
			if( isPlayingCurrent() )
			{
				if( _audioService.isActive() )
				{
					// Set the title
					if( _trackTitle == null )
					{
						// _trackTitle is null after onStop or playTrack, which makes this call
						// refresh the header with the now-playing text.
						setTrackTitle( _audioService.getNowPlayingText() );
					}

					int newPos = _audioService.getPosition();
					if (newPos != -1 )
					{
						String pos = TimeFormatter.format(newPos);
						setTimeText( pos );
					}
					else
					{
						setTimeText( "0:00" );
					}
					if( _audioService.isPlaying() )
					{
						// 1 second = 1000 milliseconds
						if( _timeCurrent != null )
						{
                            // Removing first means repeated calls leave one pending update rather
                            // than several running at once.
                            _timeCurrent.removeCallbacks(_progressUpdater);
                            _timeCurrent.postDelayed(_progressUpdater, 1000);
						}
					}
				}
				else
				{
					// No track loaded/playing
					setTimeText( "0:00" );
				}
				// Runs even when the service is inactive, so the buttons always match the service
				// state after this call.
				updateControls(_audioService.isPlaying());
			}
		}
    }

	private void setTrackTitle( String newTitle )
	{
		// Stored even when the view is missing, so onSaveInstanceState can still save the status
		// line.
		_statusText = newTitle;
		if( _trackTitle == null )
		{
			_trackTitle = (TextView)findViewById(R.id.track_title);
		}
		if( _trackTitle != null )
		{
			_trackTitle.setText( newTitle );
		}
	}

	private TextView _trackTitle;

	private void setTimeText( String newText )
	{
		if( _timeCurrent == null )
		{
			_timeCurrent = (TextView)findViewById(R.id.time_current );
		}
		if( _timeCurrent != null )
		{
			_timeCurrent.setText( newText );
		}
	}

	private TextView _timeCurrent;
	/**
	 * Looked up only in resetProgress and dropped in onStop, so the updater and receiver check it
	 * for null before use.
	 */
	private SeekBar _seekBar;
	/**
	 * Reposts itself every 1000 ms while the service is playing and stops rescheduling as soon as
	 * it is not; onStop removes any pending run.
	 */
	private Runnable _progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if( _audioService != null )
			{
				if( _seekBar != null )
				{
					int newPos = _audioService.getPosition();
					if (newPos != -1 )
					{
						_seekBar.setProgress( newPos );
						String pos = TimeFormatter.format(newPos);
						setTimeText( pos );
					}
					else
					{
						_seekBar.setProgress( newPos );
						setTimeText( "0:00" );
					}
					if( _audioService.isPlaying() )
					{
						// 1 second = 1000 milliseconds
						_seekBar.postDelayed( this, 1000 );
					}
				}
				else
				{
					int newPos = _audioService.getPosition();
					if (newPos != -1 )
					{
						String pos = TimeFormatter.format(newPos);
						setTimeText( pos );
					}
					else
					{
						setTimeText( "0:00" );
					}
					if( _audioService.isPlaying() )
					{
						// 1 second = 1000 milliseconds
						_timeCurrent.postDelayed( this, 1000 );
					}
				}
			}
		}
	};

	/**
	 * Runs after bindService in onStart or playTrack and reconciles the two playlists: a non-empty
	 * service playlist equal to ours replaces our instance, an empty one receives ours, and a
	 * different one is left alone. It then starts any pending auto-play.
	 */
	private ServiceConnection _audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service, read through serviceRef.
            _audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            _audioServiceBound = true;
			
			// Enable/disable the play and stop controls based on playback state
			updateProgress();
			
			// A service already paused on our playlist resumes the blinking time display.
			if( _audioService != null && isPlayingCurrent() &&
				_audioService.getState() == AudioService.PlaybackState.Paused )
			{
				startBlink();
			}
			
			if( _playlist != null && _audioService != null )
			{
				Playlist p = _audioService.getPlaylist();
				if( p != null && p.size() != 0 )
				{
					// A different non-empty playlist in the service is left playing and ours is
					// not pushed.
					if( _playlist.isSameAs( p ) )
					{
						// Adopting the service's instance keeps its current index and state in the
						// list display.
						_playlist = p;
                        _audioService.playerType = 3;
						_audioService.setAutoPlay( false );
							
						// Update the adapter
						PlaylistAdapter adapter = (PlaylistAdapter)_recycler.getAdapter();
						if( adapter != null )
						{
							adapter.setPlaylist( p );
						}
					}
				}
				else
				{
					// Give AudioService our playlist
					_audioService.setPlaylist( _playlist );
                    _audioService.playerType = 3;
					_audioService.setAutoPlay( false );
				}
				
				// Auto-play is allowed when the service is stopped, or paused on another playlist.
				// Example: paused on our playlist gives false, so resuming is left to the user.
				boolean canAutoPlay = _audioService.isStopped() ||
					(_audioService.isPaused() && !_playlist.isSameAs( _audioService.getPlaylist() ));
				// An explicit track from the launching intent wins over _autoStart, and both are
				// cleared whether or not playback started.
				if( _autoPlayTrack >= 0 )
				{
					if( canAutoPlay )
					{
						playTrack( _autoPlayTrack );
					}
					_autoPlayTrack = -1;
					_autoStart = false;
				}
				else if( _autoStart )
				{
					if( canAutoPlay )
					{
						playTrack( 0 );
					}
					_autoStart = false;
				}
			}
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared; the service reference stays until onDestroy.
            _audioServiceBound = false;
        }
    };
	
	private ServiceConnection _cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName className, IBinder service )
		{
			// Same binder pattern as the audio service connection.
			_audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			_cacheBound = true;

			// The cache file is switched before the load request, and the sync starts after both
			// so it works on the loaded records.
			_audioCacheService.switchFile( "audio_cache.dat" );
			_audioCacheService.requestLoad( "Radio257946_cache.dat" );
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected( ComponentName className )
		{
			_cacheBound = false;
			// The loader reference is dropped along with the binding.
			_activeLoader = null;
		}
	};
	// END AudioService Control

	private AudioServiceReceiver _audioServiceReceiver;
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String actiontaken = intent.getAction();
			// Broadcasts about a playlist other than the one on screen are ignored entirely.
			if( !isPlayingCurrent() ) return;
			
			if( "com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals( actiontaken ) )
			{
				// The current playback status of the AudioService has changed
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( intent.getStringExtra( "com.mivorio.dev665279.app975260.extra.STATE" ) );
				intent.getIntExtra( "com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0 );
				switch( state )
				{
                    // Stopped: progress reset, play button shown, blinking stopped, and the header
                    // cleared unless it already shows the no-track text.
                    case Stopped:
						
                        // Clear the seekbar and time
                        resetProgress();
						
                        // and enable Play and disable Stop buttons.
                        updateControls(false);

                        stopBlink();

						// The no-track text is kept so a stop does not wipe that message.
						if( _statusText != null && !Radio257946.this._statusText.equals( getString( R.string.no_track ) ) )
						{
							setTrackTitle( "" );
						}
                        break;

                    case Preparing:

                        // Set the status line
                        if( _audioService != null )
                        {
                            // The header shows what the service is about to play.
                            setTrackTitle(_audioService.getNowPlayingText());
                        }
						
                        // Preparing counts as playing for the buttons, so pause shows before audio
                        // starts.
                        updateControls(true);

                        stopBlink();

                        // Clear the seekbar
						if( _seekBar != null )
						{
							_seekBar.setProgress(0);
						}
                        setTimeText( "0:00" );
                        break;

                    // Playing: updateProgress begins the once-per-second position updates.
                    case Playing:

                        // PLAYING. Start updating the time,
                        updateProgress();

                        // and enable Pause button & disable Play buttion.
                        updateControls(true);

                        stopBlink();
                        break;
						
					// Paused: play is shown again and the time display blinks until the next state
					// change.
					case Paused:

						// PAUSED. Enable Play and disable Stop buttons.
						updateControls(false);

						// Start blinking
						startBlink();
						break;

					default:
						break;
				}
				
				// Update the Adapter display
				RecyclerView.Adapter adapter = _recycler.getAdapter();
				// Rows are redrawn after every state change so each row reflects the current
				// playback state.
				if( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			
			else if( "com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals( actiontaken ) )
			{
				// The current position of the AudioService has changed
				if( _seekBar != null )
				{
					// The seek bar and time text follow the position from the broadcast; a missing
					// extra reads as 0.
					int pos = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
					_seekBar.setProgress( pos );
					setTimeText( TimeFormatter.format( pos ) );
				}
				else
				{
					int pos = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
					setTimeText( TimeFormatter.format( pos ) );
				}
			}
			
			else if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actiontaken))
			{
                // The current metadata of the AudioService has been changed
                String metadata = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");

                // Update the status line
                if( metadata == null || metadata.length() == 0 )
                {
                    // Missing or empty metadata shows the no-track string.
                    metadata = getString(R.string.no_track);
                }
				else
				{
					if( _audioService != null )
					{
						// Metadata that arrives while the service is stopped clears the header
						// unless it shows the no-track text. Example: stopped with header "Old
						// Song" and metadata "New" gives an empty header.
						if(_audioService.getState() == AudioService.PlaybackState.Stopped && _statusText != null &&
							!_statusText.equals(getString(R.string.no_track))
						)
						{
							metadata = "";
						}
					}
				}
				setTrackTitle(metadata);
			}

			else if( "com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED".equals( actiontaken ) )
			{
				// Nothing to do when the track changes
			}

			else if( "com.mivorio.dev665279.app975260.broadcast.ERROR".equals( actiontaken ) )
			{
				String errorMessage = intent.getStringExtra( "com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE" );
				if( errorMessage != null )
				{
					// A null error message leaves the header as it is.
					setTrackTitle( errorMessage );
				}
			}
		}
	}

	/////////////////////////////////////////////////////////////////////////////
	// Cache handling
		
	private AudioCacheService _audioCacheService;
    /**
     * Set when the cache service connects and cleared on disconnect or in onStop;
     * PlaylistManagerReceiver only starts a sync while it is true.
     */
    private boolean _cacheBound;

	// Checks the cache records of the playlist's items against the files on disk, in place of a
	// check that is still running
	private void startCacheSync()
	{
		// Any running sync is cancelled and replaced; cancel(true) also interrupts its thread.
		if( _cacheSyncTask != null )
		{
			_cacheSyncTask.cancel( true );
		}
		_cacheSyncTask = new CacheSyncTask();
		// The task works on the activity through this back reference rather than through an inner
		// class link.
		_cacheSyncTask._p = this;
		_cacheSyncTask.execute();
	}

	/**
	 * False when the cache service is unbound or the name is null or empty; otherwise checks the
	 * service's path for that name on disk.
	 */
	private boolean cacheFileExists( String filename )
	{
		return _audioCacheService != null && filename != null && filename.length() > 0 &&
			new File( _audioCacheService.getCachePath( filename ) ).exists();
	}
	
	private CacheSyncTask _cacheSyncTask;
	/**
	 * Runs on a background thread and returns a Boolean that says whether the list must be
	 * redrawn. With the audio service bound it also starts queued downloads when downloads are
	 * allowed, marks stale playing rows stopped, and sets the current track's state; without it,
	 * only the saved and downloaded records are checked against disk.
	 */
	final class CacheSyncTask extends android.os.AsyncTask
	{
		Radio257946 _p;
		
		@Override
		protected final Object doInBackground( Object... items )
		{
			boolean needsAdapterRefresh = false;
			
			// With no playlist or no cache service nothing is checked and the result is false.
			if( _p._playlist != null && _p._audioCacheService != null )
			{
				// Read once per run so every queued track in this pass sees the same answer.
				final boolean isOnline = NetworkState.isDownloadAllowed();

				if( _p._audioService != null )
				{
					// Is the current track the same as the playlist currently displayed?
					boolean currentPlaylistIsActive = _p._playlist.isSameAs(_p._audioService.getPlaylist());
					// Get the current track if we're playing
					AudioItem currentTrack = currentPlaylistIsActive ? _p._audioService.getCurrentItem() : AudioItem.empty();
					// Walk the displayed tracks so we can check what their status should be
					final int itemCount = _p._playlist.size();
					// The loop checks isCancelled on every item so a replaced task stops early.
					for( int i = 0; i < itemCount && !isCancelled(); i++ )
					{
						AudioItem item = _p._playlist.getItem( i );
						if( item != null )
						{
							final String itemPath = item.uri;
							// Compared with AudioItem.empty() when our playlist is not the
							// service's, so no row counts as current then.
							boolean isCurrentTrack = item.isSameAs(currentTrack);
							if( _p._audioCacheService.isTracked( itemPath ) )
							{
								CacheItem trackStatus = _p._audioCacheService.getItem( itemPath );
								// A saved record whose file is gone loses its saved mark.
								if( trackStatus.saved )
								{
									// Marked saved; make sure the file exists
									if( !_p.cacheFileExists( trackStatus.fileName ) )
									{
                                        _p._audioCacheService.setItemSaved(itemPath, false);
										needsAdapterRefresh = true;
									}
								}
								else if( trackStatus.state == CacheItem.CacheState.DOWNLOADED )
								{
									// Marked downloaded; set saved if the file exists
									if( _p.cacheFileExists( trackStatus.fileName ) )
									{
										// A downloaded record becomes saved if its file exists and
										// drops to NONE if not; either way the list is redrawn.
										_p._audioCacheService.setItemSaved(itemPath, true);
									}
									else
									{
										_p._audioCacheService.setItemStatus(itemPath, CacheItem.CacheState.NONE);
									}
									needsAdapterRefresh = true;
								}
								CacheItem.CacheState state = trackStatus.state;
								// Queued tracks are only downloaded while downloads are allowed;
								// live streams and non-downloadable tracks stay queued.
								if( isOnline && state == CacheItem.CacheState.QUEUED )
								{
									// It is queued for download
									if( item.isDownloadable() && !item.type.isLiveStream() )
									{
										_p._audioCacheService.downloadFile( item.uri );
									}
								}
								else if( (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
											(!currentPlaylistIsActive || !isCurrentTrack)
								)
								{
									// Marked as playing, but this track is not playing
									_p._audioCacheService.setItemStatus(itemPath, CacheItem.CacheState.STOPPED);
									needsAdapterRefresh = true;
								}
							}
							
							// If we're active, update the current track
							if( currentPlaylistIsActive && isCurrentTrack )
							{
								// The current track's row follows the service: STREAMING or
								// PLAYING while playing, PAUSED while paused, and left unchanged
								// when stopped.
								if (_p._audioService.isPlaying()) {
									if (_p._audioService.isStreaming()) {
										_p._audioCacheService.setItemStatus(itemPath, CacheItem.CacheState.STREAMING);
									} else {
										_p._audioCacheService.setItemStatus(itemPath, CacheItem.CacheState.PLAYING);
									}
									needsAdapterRefresh = true;
								} else if (_p._audioService.isPaused()) {
									_p._audioCacheService.setItemStatus(itemPath, CacheItem.CacheState.PAUSED);
									needsAdapterRefresh = true;
								}
							}
						}
					}
				}
				else
				{
					// Walk the displayed tracks so we can check what their status should be
					final int itemCount = _p._playlist.size();
					// Without the audio service only the saved and downloaded checks run, and play
					// states are not touched.
					for( int i = 0; i < itemCount && !isCancelled(); i++ )
					{
						AudioItem item = _p._playlist.getItem( i );
						if( item != null )
						{
							final String itemPath = item.uri;
							if( _p._audioCacheService.isTracked( itemPath ) )
							{
								CacheItem trackStatus = _p._audioCacheService.getItem( itemPath );
								if( trackStatus.saved )
								{
									// Marked saved; make sure the file exists
									if( _p.cacheFileExists( trackStatus.fileName ) )
									{
										// continue skips the refresh flag, so a record already
										// matching disk causes no redraw.
										continue;
									}
									_p._audioCacheService.setItemSaved(itemPath, false);
								}
								else
								{
									if( trackStatus.state != CacheItem.CacheState.DOWNLOADED )
									{
										continue;
									}
									// Marked downloaded; set saved if the file exists
									if( _p.cacheFileExists( trackStatus.fileName ) )
									{
										_p._audioCacheService.setItemSaved(itemPath, true);
									}
									else
									{
										_p._audioCacheService.setItemStatus(itemPath, CacheItem.CacheState.NONE);
									}
								}
								// Reached only when a record was changed above.
								needsAdapterRefresh = true;
							}
						}
					}
				}
			}
			else if( _p._playlist != null )
			{
				AudioCacheService service = _p._audioCacheService;
			}
			// Boxed so onPostExecute can read the result through the Object signature.
			return new Boolean( needsAdapterRefresh );
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute( Object result )
		{
			Boolean refresh = (Boolean)result;
			// onPostExecute runs on the main thread, and a cancelled task never redraws.
			if( !isCancelled() && refresh && _p._recycler != null )
			{
				RecyclerView.Adapter adapter = _p._recycler.getAdapter();
				if( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
        {
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////
	//Playlist

	private Playlist.ShuffleMode currentShuffleMode()
	{
		// Order of preference: the "PLAYLIST_MODE" preference, then the current playlist, then the
		// service, then SEQUENTIAL. Example: no saved value, no playlist and no service gives
		// SEQUENTIAL.
		Playlist.ShuffleMode m = null;
		String savedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
		if( savedMode != null )
		{
			m = Playlist.ShuffleMode.valueOf( savedMode );
		}
		if( m == null )
		{
			// Get the mode from one of the instances we have
			if( _playlist != null )
			{
				return _playlist.shuffleMode;
			}
			if( _audioService != null )
			{
				return _audioService.getShuffleMode();
			}
			m = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return m;
	}

	private SharedPreferences getAudioPrefs() {
		// Private preference file that holds PLAYLIST_MODE and REPEAT_MODE, written by
		// setShuffleMode and setRepeatMode.
		return getSharedPreferences("com.mivorio.dev665279.app975260.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Handles the manager's answers: LOADED and EXPANDED both adopt the manager's playlist, push
	 * it to the service and redraw the list; NOT_LOADED starts an expansion; EXPANDED and
	 * expansion errors end the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
            boolean activeService = false;
            String playlistSaveStatus = null;

            String action = intent.getAction();
			if("com.mivorio.dev665279.app975260.Radio257946.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Is the playlist in the AudioService missing or the same as ours?
				if( _audioService != null &&
					(_audioService.getPlaylist() == null || _audioService.getPlaylist().isSameAs( _playlist )) )
				{
					activeService = true;
				}
				
				// Get repeat/shuffle modes
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Shuffle follows the saved preference while repeat is reset to OFF on every load.
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();

				// Save the active playlist and get it's status
				Playlist playlist = Radio257946_PlaylistManager.getCurrentPlaylist();
                // The manager hands the playlist over through its static getter rather than
                // through the broadcast.
                if(playlist != null)
                {
                    _playlist = playlist;

					// Set repeat/shuffle modes
					_playlist.repeatMode = repeatMode;
					_playlist.shuffleMode = shuffleMode;

                    // Set the AudioService to the new Playlist
					// (Will preserve current track if necessary)
					syncPlaylist(_playlist);
					
					// Refresh the playlist display
					refreshAdapter();
					// Without a binding the sync waits; the cache connection starts one when it
					// connects.
					if( _cacheBound )
					{
						startCacheSync();
					}
					
					// Start the save process
					requestPlaylistSave();

					// If we are the active service, set the AudioService to the new Playlist
					if(activeService)
                    {
                        // Only done when the service had no playlist or had the one that was on
                        // screen.
                        _audioService.setPlaylist( _playlist );
                        _audioService.playerType = 3;
                    }
					
					// Brings the header, time and buttons in line with the new playlist.
					updateProgress();
					if( _audioService != null && isPlayingCurrent() &&
						_audioService.getState() == AudioService.PlaybackState.Paused )
					{
						startBlink();
					}
				}
				
				// Returns so none of the other branches run after a load.
				return;
			}
			else if( "com.mivorio.dev665279.app975260.Radio257946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				// We need to expand the file
				expandPlaylist();
				// Expansion answers later with PLAYLIST_EXPANDED or ERROR.
				return;
			}
			else if( "com.mivorio.dev665279.app975260.Radio257946.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				// Is the playlist in the AudioService missing or the same as ours?
				if( _audioService != null &&
					(_audioService.getPlaylist() == null || _audioService.getPlaylist().isSameAs( _playlist )) )
				{
					activeService = true;
				}
				
				// Get repeat/shuffle modes
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();

				// Save the active playlist and get it's status
				Playlist playlist = Radio257946_PlaylistManager.getCurrentPlaylist();
				if(playlist != null)
				{
					_playlist = playlist;

					// Set repeat/shuffle modes
					_playlist.repeatMode = repeatMode;
					_playlist.shuffleMode = shuffleMode;

					// Set the AudioService to the new Playlist
					// (Will preserve current track if necessary)
					syncPlaylist(_playlist);
					
					// Refresh the playlist display
					refreshAdapter();
					
					// If we are the active service, set the AudioService to the new Playlist
					if(activeService)
                    {
                        _audioService.setPlaylist( _playlist );
                        _audioService.playerType = 3;
                    }
				}
				// Runs even when no playlist came back, so the progress view always ends here.
				hideRefreshMenu();
			}
			else if( "com.mivorio.dev665279.app975260.Radio257946.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
			{
				// The current playlist was saved
			}
			else if ("com.mivorio.dev665279.app975260.Radio257946.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// See what we can do about the error
				playlistSaveStatus = intent.getStringExtra( "com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS" );
                if( playlistSaveStatus != null )
                {
                    // The status extra holds a PlaylistStatus enum name.
                    PlaylistStatus status = PlaylistStatus.valueOf( playlistSaveStatus );
                    switch( status )
                    {
                        // Save and load errors change nothing on screen; only an expansion error
                        // ends the progress view.
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
							hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
			}
		}
	}
	
	private void refreshAdapter()
	{
		// Does nothing before onCreate has set up the list.
		if(_recycler == null ) return;

		if( _recycler.getAdapter() == null )
		{
			// The first call creates the adapter with the activity as its listeners; later calls
			// only hand it the new playlist.
			_recycler.setAdapter( new PlaylistAdapter(
					this,
					this,
					this,
					_playlist,
					R.layout.audio_list_row_radio257946
			));
		}
		else
		{
			// Update the adapter
			PlaylistAdapter adapter = (PlaylistAdapter)_recycler.getAdapter();
			if( adapter != null )
			{
				adapter.setPlaylist( _playlist );
			}
		}
		
		SharedPreferences prefs = getPreferences( MODE_PRIVATE );
		if( prefs != null )
		{
			// The row saved by savePosition, or 0 when none was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			// Scroll the list to the new position
			if( _layoutManager != null ) {
				_layoutManager.scrollToPosition( listIndex );
			}
		}
		
		// Are we playing or trying to play?
		boolean playingCurrentPlaylist;
		if( _playlist != null && _audioService != null )
		{
			if( _autoPlayTrack >= 0 )
			{
				playingCurrentPlaylist = _playlist.isSameAs( _audioService.getPlaylist() );
				// Same rule as in onServiceConnected: play when the service is stopped, or paused
				// on another playlist.
				if( _audioService.isStopped() || (_audioService.isPaused() && !playingCurrentPlaylist) )
				{
					// Either not paused, or paused but not the same playlist
					playTrack( _autoPlayTrack );
				}
				_autoPlayTrack = -1;
			}
			else if( _autoStart )
			{
				playingCurrentPlaylist = _playlist.isSameAs( _audioService.getPlaylist() );
				if( _audioService.isStopped() || (_audioService.isPaused() && !playingCurrentPlaylist) )
				{
					// Either not paused, or paused but not the same playlist
					playTrack( 0 );
				}
			}
			else
			{
				// With nothing pending the method ends here and _autoStart is left as it is.
				return;
			}

			// Reached after either auto-play case, so both one-shot requests are used up.
			_autoStart = false;
		}
	}
	
    /**
     * The playlist goes through the manager's static setter before the service starts; the intent
     * only names the file. The same file name is used by load and expand, so all three work on one
     * file.
     */
    private void requestPlaylistSave()
    {
		Intent service = new Intent( "com.mivorio.dev665279.app975260.Radio257946.PlaylistManager.action.SAVE", null, this, Radio257946_PlaylistManager.class );
		service.putExtra( "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257946_playlist.json" );
		// Put the data in the service data bucket
		Radio257946_PlaylistManager.setCurrentPlaylist( _playlist );
		// Start the service
		startService( service );
    }
	
    /**
     * maxAge is in milliseconds; onCreate passes one day or 0 and onRestart one day.
     */
    private void requestPlaylistLoad( long maxAge )
    {
		Intent service = new Intent( "com.mivorio.dev665279.app975260.Radio257946.PlaylistManager.action.LOAD", null, this, Radio257946_PlaylistManager.class );
		service.putExtra( "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257946_playlist.json" );
		service.putExtra( "com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
		// Start the service
		startService( service );
    }
	
    /**
     * The builder carries the same path and modes as the static playlist built in onCreate, so
     * both name the same playlist. The track data goes in as resource ids, and the manager is
     * asked to save once expansion is done.
     */
    private void expandPlaylist()
	{
		// Started from the application context rather than the activity.
		Intent service = new Intent( "com.mivorio.dev665279.app975260.Radio257946.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257946_PlaylistManager.class );

		// Store data in service data bucket
		Playlist.PlaylistBuilder p = new Playlist.PlaylistBuilder( this );
		p.path = "Radio257946/radio_playlist_975260_665279_257946";
		p.source = Playlist.PlaylistSource.AUTOMATIC;
		p.shuffleMode = currentShuffleMode();
		p.repeatMode = Playlist.RepeatMode.OFF;
		p.id = this.getClass().getName();
		// The playlist set here has no tracks; the manager builds them from the resource ids sent
		// below.
		Radio257946_PlaylistManager.setCurrentPlaylist( p.build() );

		// Add extra data
		service.putExtra( "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257946_track_files );
		service.putExtra( "com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257946_track_titles );
		service.putExtra( "com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257946_track_descriptions );
		service.putExtra( "com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257946_track_types );
		service.putExtra( "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257946_playlist.json" );
		service.putExtra( "com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

		// Start the service
		startService(service);

		// Show the progress icon
		updateRefreshMenu();
    }

	/**
	 * A textColor of -1 is resolved from the toolbar theme; if the theme attribute is missing (0)
	 * _textColor keeps its previous value. The highlight is the theme's accent color, falling back
	 * to the text color.
	 */
	private void applyThemeColor( int textColor )
	{
		if( textColor == -1 )
		{
			int resId = ThemeUtils.resolveAttribute( this, R.attr.toolbar_theme );
			if( resId != 0 )
			{
				textColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, resId ) );
				_textColor = textColor;
			}
		}
		else
		{
			_textColor = textColor;
		}
		
		_highlightColor = _textColor;
		int resId = ThemeUtils.resolveAttribute( this, R.attr.toolbar_theme );
		if( resId != 0 )
		{
			_highlightColor = ThemeUtils.getAccentColor( ThemeUtils.getThemedContext( this, resId ), _textColor );
		}
		
		ImageView imageButton;

		imageButton = (ImageView)findViewById( R.id.play );
		// SRC_IN paints each icon in the text color while keeping its own shape.
		if( imageButton != null ) imageButton.setColorFilter( _textColor, PorterDuff.Mode.SRC_IN );

		imageButton = (ImageView)findViewById( R.id.pause );
		if( imageButton != null ) imageButton.setColorFilter( _textColor, PorterDuff.Mode.SRC_IN );

		TextView textView;

		textView = (TextView)findViewById( R.id.track_title );
		if( textView != null ) textView.setTextColor( _textColor );

		textView = (TextView)findViewById( R.id.time_current );
		if(textView != null ) textView.setTextColor( _textColor );

		imageButton = (ImageView)findViewById( R.id.stop );
		if( imageButton != null ) imageButton.setColorFilter( _textColor, PorterDuff.Mode.SRC_IN );
	}

	/**
	 * Pushes p to the service, carrying the current track over when the service holds an older
	 * copy of the same playlist. The old index is kept if it still points at the service's current
	 * item; otherwise the item is looked up in p, then its uri. Example: the service at index 3 on
	 * an item that moved to 5 in p gets index 5.
	 */
	private void syncPlaylist(Playlist p)
	{
		if( _audioService != null && p != null )
		{
			// Get the current playlist in AudioService
			Playlist oldPlaylist = _audioService.getPlaylist();
			if( oldPlaylist != null )
			{
				Playlist.ensureInitialized();
				// Callers assign p to _playlist first, so this compares the service's playlist
				// with p itself.
				if( !oldPlaylist.matches( _playlist ) )
				{
					if( !oldPlaylist.isSameAs( p ) )
					{
						// A service playlist that is a different playlist is left untouched, and p
						// is not pushed at all.
						return;
					}
					// Find the current track in the new playlist
					int trackIndex = oldPlaylist.getCurrentIndex();
					if( trackIndex == -1 || !AudioItem.areSame( oldPlaylist.getItem( trackIndex ), _audioService.getCurrentItem() ) )
					{
						AudioItem currentTrack = _audioService.getCurrentItem();
						if( currentTrack != null )
						{
							trackIndex = p.indexOf( currentTrack );
							if( trackIndex == -1 )
							{
								// Try to match the track's path
								trackIndex = p.indexOfUri( currentTrack.uri );
							}
						}
						else
						{
							trackIndex = -1;
						}
					}
					// An index that is not valid, such as -1 when the track was not found, leaves
					// p's current index as it is.
					if( p.isValidIndex( trackIndex ) )
					{
						p.setCurrentIndex( trackIndex );
					}
				}
				// Keep the previous playback state
				p.playbackState = _audioService.getState();
			}
			// Set AudioService to the playlist we received
			_audioService.setPlaylist( p );
			// Reached whenever the service is bound and p is not null, except for the early return
			// above.
			_audioService.playerType = 3;
		}
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		// The share and refresh items are removed from the inflated menu when they are not wanted.
		inflater.inflate( R.menu.radio_list_options_menu, menu );
		
		if( _showShareAction ) {
			// Set the Share menu item
			MenuItem item;
			item = menu.findItem( R.id.share );
			if( item != null ) {
				item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if( item != null )
				{
					item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					item.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else {
			menu.removeItem( R.id.share );
		}
		if( _needRefreshMenu ) {
			// Use the refresh icon
			_refreshItem = menu.findItem(R.id.refresh);
			// Starts the progress that was asked for before the menu existed.
			if (_startProgressWhenReady) {
				updateRefreshMenu();
			}
		}
		else
		{
			// Null keeps updateRefreshMenu and hideRefreshMenu from using an item that is no
			// longer in the menu.
			_refreshItem = null;
			menu.removeItem( R.id.refresh );
		}
        return super.onCreateOptionsMenu( inflater, menu, false );
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		boolean selected = false;
		// selected stays false for the shuffle items and for unknown ids, which then go on to the
		// superclass.
		switch (item.getItemId())
		{
			case R.id.refresh:
				// The scroll row is saved first so the redraw after PLAYLIST_EXPANDED scrolls back
				// to the same place.
				savePosition();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				selected = true;
				break;
			case R.id.goto_current_track:
				// This screen shows a no-current-track message for this item whatever is playing.
				Toast.makeText(Radio257946.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				selected = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                selected = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                selected = false;
                break;
			case R.id.repeat_mode_off:
				// The repeat items are handled here only when a playlist exists; otherwise they
				// fall through to the superclass.
				if( _playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					selected = true;
				}
				break;
			case R.id.repeat_mode_single:
				if( _playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					selected = true;
				}
				break;
			case R.id.repeat_mode_all:
				if( _playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					selected = true;
				}
				break;
			case R.id.stop:
				if( _audioService != null )
				{
					// Stop is sent as a service intent using the service's own stop action.
					Intent intent = new Intent( _audioService.getStopAction(), null, this, _audioService.getClass() );
					startService( intent );
				}
				selected = true;
				break;
			case R.id.share:
				{
					// Create the share text to use with the Intent
					String shareText = "";

					// Share text preference order: the service's now-playing title plus a remote
					// track's uri, then the selected track's description, then the app name.
					// Example: title "Tune" with a remote uri gives the listening_to text for
					// "Tune", a space, then the uri.
					if (_audioService != null && _audioService.isActive())
					{
						// Share the currently active track
						String trackTitle = _audioService.getNowPlayingText();
						// The no-track string is not shared as a title.
						if (trackTitle != null && trackTitle.length() > 0 &&
								!trackTitle.equals( this.getString(R.string.no_track) )
						)
						{
							// Start with the track title
							shareText = this.getString(R.string.listening_to, trackTitle);
						}
						// Get the track
						AudioItem track = _audioService.getCurrentItem();
						if (track != null && track.isRemote())
						{
							// Add the URL
							if (shareText.length() > 0)
							{
								shareText += " ";
							}
							shareText += track.uri;
						}
					}
					else if (_playlist != null && _playlist.getCurrentIndex() != -1)
					{
						// Share the currently selected track
						shareText = describeTrack( _playlist.getCurrentItem() );
					}

					if (shareText.length() == 0)
					{
						// Fallback when nothing produced text.
						shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, _appNameId));
					}

					// Create the intent and start it
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, shareText);
					startActivity(intent);
				}
				selected = true;
				break;
			default:
				break;
		}

		if( !selected )
		{
			selected = super.onOptionsItemSelected( item );
		}

		return selected;
    }
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/////////////////////////////////////////////////////////////////////////////
	//Playlist methods
    
	private void savePosition()
	{
		// Get the position of the first visible row in the list
		if( _layoutManager != null )
		{
			// -1 means no row is fully visible, which is saved as row 0.
			int listIndex = _layoutManager.findFirstCompletelyVisibleItemPosition();
			if( listIndex == -1 ) listIndex = 0;
			
			SharedPreferences prefs = getPreferences( MODE_PRIVATE );
			if( prefs != null )
			{
				SharedPreferences.Editor editor = prefs.edit();
				if( editor != null )
				{
					editor.putInt("listIndex", listIndex );
					// The playback state and current index are saved only when a playlist exists;
					// commit writes them before returning.
					if( _playlist != null )
					{
						// Remember the current track
						editor.putString("playerState", _playlist.playbackState.name() );
						editor.putInt("currentTrack", _playlist.getCurrentIndex() );
					}
					editor.commit();
				}
			}
		}
	}
	
	@Override
	public void onSaveInstanceState( Bundle bundle )
	{
		// The keys written here are the ones onCreate reads back on recreation.
		super.onSaveInstanceState( bundle );

		// Written only while a fetch is pending, so onCreate's null check tells the two cases
		// apart.
		if( _track != null )
		{
			bundle.putParcelable( "GettingTrackInfo", _track );
		}

		bundle.putString("LastBad7Html", _lastBadTitle7Page);
		bundle.putBoolean("ShowingTrackInfo", _showingTrackInfo);

		// The scroll offset is saved only while the info dialog is showing; otherwise the key is
		// absent and onCreate reads 0.
		if( _showingTrackInfo && _trackInfoView != null )
		{
			View scrollView = _trackInfoView.findViewById(R.id.scrollview);
			if( scrollView != null )
			{
				_trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", _trackInfoScrollY);
			}
		}

		bundle.putString( "TrackInfoTitle", _trackInfoTitle );
		bundle.putString( "TrackInfoAlbum", _trackInfoAlbum );
		bundle.putString( "TrackInfoArtist", _trackInfoArtist );
		bundle.putString( "TrackInfoYear", _trackInfoYear );
		bundle.putString( "TrackInfoShoutcast", _trackInfoShoutcast );
		bundle.putString( "TrackInfoDescription", _trackInfoDescription );

		bundle.putBoolean( "StartProgressWhenActionReady", _startProgressWhenReady );
		bundle.putBoolean( "NeedRefreshAction", _needRefreshMenu );
		bundle.putBoolean( "PlaylistIsExpandable", _playlistIsExpandable );

		bundle.putString( "StatusText", _statusText );
	}
	
	@Override
	protected void onStart()
    {
        super.onStart();

		// Refreshed on every start so a change made elsewhere is picked up.
		_playerType = PodcastPreferences.getPlayerType( this );
		
		// Guards against a second bind while a connection is pending or already made.
		if( !_audioServiceBound && !_bindingRequested )
		{
			// Bind to the Audio Service
			_bindingRequested = true;
			// The START action and player type extra go with the bind so the service sees them
			// when it is created.
			Intent service = new Intent( "com.mivorio.dev665279.app975260.audio.action.START", null, this, AudioService.class );
            service.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3 );
			bindService( service, _audioServiceConnection, Context.BIND_AUTO_CREATE );
		}
		if( !_cacheBound )
		{
			// Binds every start while unbound; the connection then loads the cache and starts a
			// sync.
			bindService( new Intent( this, AudioCacheService.class ), _cacheServiceConnection, Context.BIND_AUTO_CREATE );
		}
		// Each receiver is registered once per start and set to null in onStop, so the null checks
		// keep them from being registered twice.
		if( _audioServiceReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.ERROR");
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

			_audioServiceReceiver = new AudioServiceReceiver();
			if( _audioServiceReceiver != null )
			{
				_localBroadcastManager.registerReceiver( _audioServiceReceiver, intentFilter );
			}
		}
		if( _setRingtoneReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR");
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

			_setRingtoneReceiver = new SetRingtoneReceiver();
			if( _setRingtoneReceiver != null )
			{
				_localBroadcastManager.registerReceiver( _setRingtoneReceiver, intentFilter );
			}
		}
		if( _playlistManagerReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev665279.app975260.Radio257946.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev665279.app975260.Radio257946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev665279.app975260.Radio257946.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev665279.app975260.Radio257946.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev665279.app975260.Radio257946.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

			_playlistManagerReceiver = new PlaylistManagerReceiver();
			if( _playlistManagerReceiver != null )
			{
				_localBroadcastManager.registerReceiver( _playlistManagerReceiver, intentFilter );
			}
		}

		// Updates the screen at once if the service was already bound from an earlier start.
		updateProgress();
    }

	@Override
	protected void onStop()
	{
		super.onStop();

		// A save is only requested when the manager is not already saving or expanding, so two
		// writes of the file do not overlap.
		if( _playlistIsExpandable && !Radio257946_PlaylistManager.isSavingOrExpanding( this ) )
		{
			// Start the save process
			requestPlaylistSave();
		}
		
		// The sync task works on this activity, so it is stopped before the services it uses are
		// unbound.
		if( _cacheSyncTask != null )
		{
			_cacheSyncTask.cancel( true );
			_cacheSyncTask = null;
		}
		if( _audioServiceBound )
        {
            // Unbind from the Audio Service
			unbindService( _audioServiceConnection );
            // Set back to default
            _audioServiceBound = false;
            // Reset so the next onStart binds again.
            _bindingRequested = false;
		}
		if( _cacheBound )
		{
			unbindService( _cacheServiceConnection );
			_cacheBound = false;
		}
		if( _audioServiceReceiver != null )
		{
			// Unregister the Receiver so it won't process broadcasts
			_localBroadcastManager.unregisterReceiver( _audioServiceReceiver );
			_audioServiceReceiver = null;
		}
		if( _setRingtoneReceiver != null )
		{
			_localBroadcastManager.unregisterReceiver( _setRingtoneReceiver );
			_setRingtoneReceiver = null;
		}
		if( _playlistManagerReceiver != null )
		{
			_localBroadcastManager.unregisterReceiver( _playlistManagerReceiver );
			_playlistManagerReceiver = null;
		}

		if( _timeCurrent != null )
		{
			// Stops the once-per-second updater that updateProgress scheduled.
			_timeCurrent.removeCallbacks( _progressUpdater );
		}

		// Dont keep references from the dead UI to use elsewhere when the UI is active again
		_trackTitle = null;
		// Dropped with _trackTitle so the next start looks both views up again.
		_seekBar = null;
		
		// Any refresh progress ends when the activity stops.
		hideRefreshMenu();
	}
	
	@Override
    protected void onPause()
    {
        super.onPause();

		// Saves the scroll row and current track every time the activity leaves the foreground.
		savePosition();

		_retainedForConfigChange = false;
	}

	////////////////////////////////////////////////////////////////
	// Callback when the user returns to the app
	//
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only the expandable playlist is reconsidered when the user returns.
		if( _playlistIsExpandable )
		{
			// Update ads
			AdManager.refresh();

			PlaylistStatus status = Radio257946_PlaylistManager.getStatus( this );
			// An EXPANDED status expands again and returns, so a load is never also requested.
			if( status == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
				return;
			}
			if( status == PlaylistStatus.SAVED )
			{
				// A SAVED status reloads with a one-day age limit: 24*60*60*1000 = 86,400,000 ms.
				requestPlaylistLoad( 24*60*60*1000 );
			}
		}
	}

	private static String getAnalyticsEvent()
	{
		// Gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}
	
	/**
	 * Builds "title (album, artist, year)" with missing parts left out, then adds the uri for
	 * remote tracks; an untitled track uses only its uri. Example: title "Song", no album, artist
	 * "A", year "1999" gives "Song (A, 1999)", and the result is wrapped in the listening_to
	 * string.
	 */
	private String describeTrack( AudioItem i )
	{
		String describedTrack = "";
		if( i != null )
		{
			if( i.title != null && i.title.length() > 0 )
			{
				boolean haveAlbum = (i.album != null && i.album.length() > 0) ? true : false;
				boolean haveArtist = (i.artist != null && i.artist.length() > 0) ? true : false;
				boolean haveYear = (i.year != null && i.year.length() > 0) ? true : false;

				describedTrack = i.title;
				if( haveAlbum || haveArtist || haveYear )
				{
					describedTrack += " (";
					// With an album present the artist and year follow it after commas; without
					// one, the comma only goes between artist and year.
					if( haveAlbum )
					{
						describedTrack += i.album;
						if( haveArtist )
						{
							describedTrack += ", " + i.artist;
						}
						if( haveYear )
						{
							describedTrack += ", " + i.year;
						}
					}
					else
					{
						if( haveArtist )
						{
							describedTrack += i.artist;
						}
						if( haveYear )
						{
							if( haveArtist )
							{
								describedTrack += ", ";
							}
							describedTrack += i.year;
						}
					}
					describedTrack += ")";
				}

				// If the track has a file, add its path
				if (i.isRemote())
				{
					if( describedTrack.length() > 0 )
					{
						describedTrack += " ";
					}
					describedTrack += i.uri;
				}

			}
			else
			{
				if(i.uri != null && i.uri.length() > 0)
				{
					describedTrack = i.uri;
				}
			}
		}
		return this.getString( R.string.listening_to, describedTrack );
	}

	@Override
	protected void onDestroy() {
		// A pending fetch is cancelled so its callback does not run after the activity is gone.
		if (_trackInfoTask != null)
		{
			_trackInfoTask.cancel(true);
			_trackInfoTask = null;
		}
		_track = null;
		_audioService = null;
		// Stops the blink timer before the activity is torn down.
		_blinkTimer.stop();

		super.onDestroy();
	}

	private void resetProgress() {
		// The seek bar is looked up lazily because onStop drops the cached reference.
		if( _seekBar == null )
		{
			_seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if( _seekBar != null )
		{
			_seekBar.setProgress(0);
		}
		setTimeText( "0:00" );
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int _rotation = -1;

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being retained for a configuration change.
		_retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState( savedState );
	}

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch( id ) {

            case DIALOG_TRACK_INFO:
				// Inflated without a parent because the dialog supplies its own container.
				_trackInfoView = LayoutInflater.from(Radio257946.this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(Radio257946.this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(_trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								// OK and cancel both clear the flag, so onSaveInstanceState stops
								// saving the dialog as open.
								_showingTrackInfo = false;
							}
						}
					)
					.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								_showingTrackInfo = false;
							}
						}
					)
					.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // This progress dialog is removed when the track info is ready
                ProgressDialog progressDialog = new ProgressDialog(Radio257946.this);
                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Need to tell the background task to stop
							if( _trackInfoTask != null )
							{
								// Cancelling the progress dialog stops the task, forgets the track
								// and removes the dialog, so the next request builds a new one and
								// onPrepareDialog starts a new fetch.
								_trackInfoTask.cancel( true );
								_trackInfoTask = null;
								_track = null;
								removeDialog( DIALOG_GETTING_TRACK_INFO );
							}
						}
					}
                );
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;

	}

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs before every showDialog, so the text is refreshed each time the cached dialog is
        // shown.
        super.onPrepareDialog( id, dialog );
        switch( id ) {
            case DIALOG_TRACK_INFO:
			// Only filled while _showingTrackInfo is set, which showTrackInfo sets before it shows
			// the dialog.
			if( _showingTrackInfo && _trackInfoView != null )
			{
                TextView tv;
                View heading;
				View line;
                
				tv = (TextView) _trackInfoView.findViewById(R.id.title_text);
				if( tv != null )
				{
					// An empty title shows the no-title string instead of a blank line.
					tv.setText(_trackInfoTitle != null && _trackInfoTitle.length() > 0 ?
						_trackInfoTitle : getString(R.string.track_has_no_title));
				}

				heading = _trackInfoView.findViewById( R.id.artist_heading );
				line = _trackInfoView.findViewById( R.id.artist_line );
                tv = (TextView) _trackInfoView.findViewById(R.id.artist_text);
                // Each section shows its heading, divider line and text together, or hides all
                // three when its value is null or empty.
                if( _trackInfoArtist != null && _trackInfoArtist.length() > 0 )
                {
					if( heading != null ) heading.setVisibility(View.VISIBLE );
					if( line != null ) line.setVisibility(View.VISIBLE );
                    if( tv != null )
                    {
                        tv.setText( _trackInfoArtist );
                        tv.setVisibility(View.VISIBLE );
                    }
                }
                else
                {
					if( heading != null ) heading.setVisibility(View.GONE );
					if( line != null ) line.setVisibility(View.GONE );
                    if( tv != null )
                    {
                        tv.setVisibility(View.GONE );
                    }
                }
                
				heading = _trackInfoView.findViewById( R.id.album_heading );
				line = _trackInfoView.findViewById( R.id.album_line );
                tv = (TextView) _trackInfoView.findViewById(R.id.album_text);
                if( _trackInfoAlbum != null && _trackInfoAlbum.length() > 0 )
                {
					if( heading != null ) heading.setVisibility(View.VISIBLE );
					if( line != null ) line.setVisibility(View.VISIBLE );
                    if( tv != null )
                    {
                        tv.setText( _trackInfoAlbum );
                        tv.setVisibility(View.VISIBLE );
                    }
                }
                else
                {
					if( heading != null ) heading.setVisibility(View.GONE );
					if( line != null ) line.setVisibility(View.GONE );
                    if( tv != null )
                    {
                        tv.setVisibility(View.GONE );
                    }
                }
                
				heading = _trackInfoView.findViewById( R.id.year_heading );
				line = _trackInfoView.findViewById( R.id.year_line );
                tv = (TextView) _trackInfoView.findViewById(R.id.year_text);
                if( _trackInfoYear != null && _trackInfoYear.length() > 0 )
                {
					if( heading != null ) heading.setVisibility(View.VISIBLE );
					if( line != null ) line.setVisibility(View.VISIBLE );
                    if( tv != null )
                    {
                        tv.setText( _trackInfoYear );
                        tv.setVisibility(View.VISIBLE );
                    }
                }
                else
                {
					if( heading != null ) heading.setVisibility(View.GONE );
					if( line != null ) line.setVisibility(View.GONE );
                    if( tv != null )
                    {
                        tv.setVisibility(View.GONE );
                    }
                }

				heading = _trackInfoView.findViewById( R.id.shoutcast_heading );
				line = _trackInfoView.findViewById( R.id.shoutcast_line );
                tv = (TextView) _trackInfoView.findViewById(R.id.shoutcast_text);
                if( _trackInfoShoutcast != null && _trackInfoShoutcast.length() > 0 )
                {
					if( heading != null ) heading.setVisibility(View.VISIBLE );
					if( line != null ) line.setVisibility(View.VISIBLE );
                    if( tv != null )
                    {
                        tv.setText( _trackInfoShoutcast );
                        tv.setVisibility(View.VISIBLE );
                    }
                }
                else
                {
					if( heading != null ) heading.setVisibility(View.GONE );
					if( line != null ) line.setVisibility(View.GONE );
                    if( tv != null )
                    {
                        tv.setVisibility(View.GONE );
                    }
                }
                
				heading = _trackInfoView.findViewById( R.id.description_heading );
				line = _trackInfoView.findViewById( R.id.description_line );
                tv = (TextView) _trackInfoView.findViewById(R.id.description_text);
                if( _trackInfoDescription != null && _trackInfoDescription.length() > 0 )
                {
					if( heading != null ) heading.setVisibility(View.VISIBLE );
					if( line != null ) line.setVisibility(View.VISIBLE );
                    if( tv != null )
                    {
						tv.setText( _trackInfoDescription );
                        tv.setVisibility(View.VISIBLE );
                        // Scroll to the saved position
                        final ScrollView scrollView = (ScrollView)_trackInfoView.findViewById(R.id.scrollview);
                        if( scrollView != null )
                        {
                            // Posted so the scroll happens after layout; before layout the view
                            // has no scroll range and the offset would be lost.
                            scrollView.post(
                                new Runnable()
                                {
                                    public void run()
                                    {
                                        scrollView.scrollTo( 0, _trackInfoScrollY );
                                    }
                                }
                            );
                        }
                    }
                }
                else
                {
					if( heading != null ) heading.setVisibility(View.GONE );
					if( line != null ) line.setVisibility(View.GONE );
                    if( tv != null )
                    {
                        tv.setVisibility(View.GONE );
                    }
                }
			}
				break;
			case DIALOG_GETTING_TRACK_INFO:
                // A final copy that the callbacks below can use even after _track is cleared.
                final AudioItem track = _track;
                if( track != null )
				{
					String pageName = track.uri;
					// Live streams go to StreamInfoTask, asset tracks to MetadataTask and all
					// other tracks to RemoteInfoTask.
					if( track.type.isLiveStream() )
					{
						// A stream whose uri is not a new page skips the network fetch and the
						// dialog opens with empty info.
						if( isNewPage( track.uri ) )
						{
							_track = track;
							// Attempt to get the stream's metadata
							StreamInfoTask task = new StreamInfoTask(
							new TrackInfoCallback()
							{
								@Override
								public void onInfoReady( StreamInfo newInfo )
								{
									showTrackInfo( track, newInfo );
								}

								@Override
								public void onError( String error )
								{
									// Every error is turned into empty info, so the dialog still
									// opens with the track's own title and description.
									onInfoReady( StreamInfo.empty() );
								}
							});
							_trackInfoTask = task;
							task.execute( track.uri );
						}
						else
						{
							// Skip trying to get the metadata
							showTrackInfo( track, StreamInfo.empty() );
						}
					}
					else
					{
						_track = track;
						TrackInfoCallback newListener = new TrackInfoCallback()
						{
							@Override
							public void onInfoReady(StreamInfo newInfo)
							{
								showTrackInfo( track, newInfo );
							}

							@Override
							public void onError(String error)
							{
								onInfoReady( StreamInfo.empty() );
							}
						};
						// Asset tracks are read from the app's assets through a file descriptor.
						if (track.isAsset())
						{
							// Asset track
							AssetFileDescriptor descriptor = null;
							MetadataTask task = new MetadataTask( newListener );
							_trackInfoTask = task;
							try
							{
								// The playlist folder is put in front of the uri. Example: folder
								// "radio" and uri "one.mp3" open "radio/one.mp3".
								String filename = pageName;
								String folder = _playlist != null ? _playlist.folder : null;
								if( folder != null && !"".equals( folder ) )
								{
									filename = folder + "/" + filename;
								}
								// openFd throws IOException when no such asset exists, which the
								// catch below handles.
								descriptor = getAssets().openFd( filename );
								task.execute( descriptor );
							}
							catch (IOException e)
							{
								e.printStackTrace();
								// On failure the task is dropped and the dialog opens with empty
								// info.
								_trackInfoTask = null;
								_track = null;
                                if( _handler != null )
                                {
                                    _handler.post(
                                        new Runnable()
                                        {
                                            public void run()
                                            {
                                                // Close the get track info progress dialog
                                                removeDialog( DIALOG_GETTING_TRACK_INFO );
                                                // Show a dialog with what info we have
                                                showTrackInfo( track, StreamInfo.empty() );
											}
										}
									);
								}
							}
						}
						else
						{
							// Attempt to get the remote file's metadata
							RemoteInfoTask task = new RemoteInfoTask(
								newListener
							);
							_trackInfoTask = task;
							task.execute( track.uri );
						}
					}
				}
				else
				{
					// Show a dialog with what info we have
                    if( _handler != null )
                    {
                        // With no track recorded, the posted Runnable closes the progress dialog.
                        _handler.post(
                            new Runnable()
							{
								public void run()
                                {
                                    // Close the get track info progress dialog
									removeDialog( DIALOG_GETTING_TRACK_INFO );
                                    // Show a dialog with what info we have
									showTrackInfo( _track, StreamInfo.empty() );
								}
							}
						);
					}
				}
				break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the action types from performAudioAction; a cancelled request gives an
        // empty result array and nothing is set.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted
                    setAudioAs(_pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAs(_pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAs(_pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Other codes go to the superclass, and the pending request is still cleared after
                // the switch.
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }

        // Clear the request
        _pendingType = -1;
        _pendingIndex = -1;
    }

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		// 50 is the code requestWriteSettings used when it opened the settings screen.
		if( requestCode == 50 )
        {
			// The answer is checked again because the settings screen returns no granted result of
			// its own.
			if( canWriteSettings() )
            {
                // Do the pending action
				if( _pendingType != -1 && _pendingIndex != -1 )
                {
                    // Continues into the storage permission check with the saved action and track.
                    performAudioAction(_pendingType, _pendingIndex);
                }
            }
            else
            {
                _pendingType = -1;
                _pendingIndex = -1;
			}
		}
        super.onActivityResult( requestCode, resultCode, data );
	}

	private void setShuffleMode( Playlist.ShuffleMode mode, final String messageWhenDone )
    {
		// The mode is set on both our playlist and the service's and saved to preferences, so the
		// next currentShuffleMode call returns it.
		if( _playlist != null ) _playlist.shuffleMode = mode;
		Playlist p = null;
		if( _audioService != null ) p = _audioService.getPlaylist();
		if( p != null ) p.shuffleMode = mode;
		// Save to the shared prefs
		SharedPreferences prefs = getAudioPrefs();
		if( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null )
			{
				editor.putString( "PLAYLIST_MODE", mode.name() );
				editor.commit();
			}
		}
        // The indicator click passes a message while the menu items pass null, so only the click
        // shows a toast.
        if ( messageWhenDone != null && messageWhenDone.length() > 0 )
        {
            showToast(messageWhenDone);
        }
    }

	private void setRepeatMode( Playlist.RepeatMode mode, final String messageWhenDone )
    {
        // The service, our playlist and the REPEAT_MODE preference are all updated together.
        if (_audioService != null)
        {
            _audioService.setRepeatMode(mode);
        }
        if (_playlist != null )
        {
            _playlist.repeatMode = mode;
        }
		// Save to the shared prefs
		SharedPreferences prefs = getAudioPrefs();
		if( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null )
			{
				editor.putString( "REPEAT_MODE", mode.name() );
				editor.commit();
			}
		}
		if( messageWhenDone != null && messageWhenDone.length() > 0 )
        {
            showToast( messageWhenDone );
        }
    }

	private void updateRefreshMenu()
	{	
		// Expanding the item's action view shows progress in place of the refresh icon.
		if( _refreshItem != null ) {
			// Show progress indication in place of the refresh icon
			android.support.v4.view.MenuItemCompat.expandActionView(_refreshItem);
			_startProgressWhenReady = false;
		}
		else
		{
			// No item yet, so the request is kept for onCreateOptionsMenu.
			_startProgressWhenReady = true;
		}
	}

	private void hideRefreshMenu()
	{
		// Also clears any request still waiting for the menu.
		if( _refreshItem != null ) android.support.v4.view.MenuItemCompat.collapseActionView(_refreshItem);
		_startProgressWhenReady = false;
	}

    @Override
    protected void onToolbarSwatchReady( int toolbarColor, int primaryTextColor )
    {
		// -1 means no toolbar color, and the controls keep their background.
		if( toolbarColor != -1 )
        {
			// Apply it to other controls
			_toolbarColor = toolbarColor;
			LinearLayout audioControls = (LinearLayout)findViewById( R.id.music_controls );
			if( audioControls != null )
			{
				audioControls.setBackgroundColor( _toolbarColor );
			}
		}
		// A primaryTextColor of -1 makes applyThemeColor fall back to the theme's text color.
		applyThemeColor( primaryTextColor );
	}

    @Override
    protected void onResume()
    {
        super.onResume();
    }

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int index)
	{
		// An index outside the playlist leaves the context menu empty.
		if( _playlist != null && _playlist.isValidIndex( index ) )
		{
			// Get the AudioItem for the specified index
			AudioItem item = _playlist.getItem( index );
			if( item != null )
			{
				// Set context menu title and menu items
				menu.setHeaderTitle( item.title );
				// Each item's id is the track index and its group id is the action, which
				// onContextItemSelected reads back; group 6 is track info.
				menu.add(6, index, 0, R.string.audio_context_menu_track_info );
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

            // Set menu id to the track index
            if (_allowRingtone && isPhoneCapable())
            {
                // The ringtone item also needs a phone-capable device, as setAudioAs requires.
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (_allowNotification)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (_allowAlarm)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (_allowShare)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
		}
	}

	@Override
	public void onItemClick( int id )
	{
		// Negative ids are ignored; other ids are playlist indexes.
		if( id < 0 ) return;

		// This should start the track and make it visible
		playTrack( id );
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	////////////////////////////////////////////////////////////////
	//
	// Context menu Track and Play/Pause/Stop controls
	//
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Playlist playlist;
		AudioItem track;
		int index = item.getItemId();
		// An id of -1 marks an item that did not come from the track menu, and it goes to the
		// superclass.
		if( index == -1 )
		{
			return super.onContextItemSelected( item );
		}
		int groupId = item.getGroupId();
		// Group ids are the action codes: 6 info, 1 to 3 sound types, 4 share, 11 to 19 download,
		// playback and cache actions.
		switch (groupId)
		{
			case 6:
				// Get info for this track
				playlist = _playlist;
				if( playlist != null )
				{
					track = playlist.getItem( index );
					if( track != null )
					{
						track.type.isLiveStream();
						_track = track;
						// The progress dialog's onPrepareDialog reads _track and starts the fetch.
						showDialog( DIALOG_GETTING_TRACK_INFO );
					}
				}
				break;

			case 1:
                if (_allowRingtone)
				{
                    // Write-settings access is checked first; the storage permission is checked
                    // inside performAudioAction.
                    if (canWriteSettings())
                    {
                        performAudioAction(1, index);
                    }
                    else
                    {
                        requestWriteSettings(1, index);
                    }
                }
				break;

			case 2:
                if (_allowNotification)
				{
                    if (canWriteSettings())
                    {
                        performAudioAction(2, index);
                    }
                    else
                    {
                        requestWriteSettings(2, index);
                    }
                }
				break;

			case 3:
                if (_allowAlarm)
				{
                    if (canWriteSettings())
                    {
                        performAudioAction(3, index);
                    }
                    else
                    {
                        requestWriteSettings(3, index);
                    }
                }
				break;

			case 4:
				// Share this track
				if (_allowShare)
				{
					// Stays null on every error path, so no share sheet opens then.
					Intent shareIntent = null;
					if( _playlist != null )
					{
						track = _playlist.getItem( index );
						if( track != null )
						{
							String shareText = describeTrack( track );
							if( shareText.length() == 0 )
							{
								shareText = getString( R.string.listening_to, AppInfo.getAppName( this, _appNameId ) );
							}
							shareIntent = new Intent( Intent.ACTION_SEND );
							shareIntent.setType( "text/plain" );
							shareIntent.putExtra( Intent.EXTRA_TEXT, shareText );
						}
						else
						{
							Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
						}
					}
					else
					{
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
					if( shareIntent != null )
					{
						startActivity( shareIntent );
					}
				}
				break;

			case 11:
				// Save the track and play it when it is ready
				playlist = _playlist;
				if( playlist != null )
				{
					track = playlist.getItem( index );
					// Live streams can't be cached
					if( track != null && track.isDownloadable() && !track.type.isLiveStream() )
					{
						// Taken first so the play intent and the nested load intent get two
						// different request codes.
						int nextId = RequestCodes.next();
						Intent intent = new Intent("com.mivorio.dev665279.app975260.audio.action.PLAY",
							null, this, AudioService.class);
						// The playlist position to start playing
						intent.putExtra( "com.mivorio.dev665279.app975260.extra.TRACK_INDEX", index );
						// The audio player to use
						intent.putExtra( "com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3 );
						if( playlist != null )
						{
							intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_ID",
								playlist.id);
						}
						intent.putExtra( "com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX",
							Radio257946_PlaylistManager.getActionPrefix() );
						String title = track.title;
						if (title != null && !title.isEmpty())
						{
							intent.putExtra("com.mivorio.dev665279.app975260.extra.TITLE", title);
						}
						// The PlaylistManager's LOAD intent
						Intent plmLoad = Radio257946_PlaylistManager.createLoadIntent(
									this,
									"Radio257946_playlist.json"
								);
						// Each PendingIntent gets its own request code from RequestCodes.
						// PendingIntents are matched on request code and Intent but not on extras,
						// so a shared code could return an earlier one carrying stale extras.
						intent.putExtra( "com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(
								this,
								RequestCodes.next(),
								plmLoad,
								0
							) );
						// The download service fires this PendingIntent to start playback once the
						// file is ready.
						PendingIntent piTask = PendingIntent.getService(
							this,
							nextId,
							intent,
							0
						);
						if( piTask == null )
						{
							// Report the error to the user
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG
							).show();
							// The error has been reported, so the item still counts as handled.
							return true;
						}
						if( _audioCacheService != null )
						{
							_audioCacheService.enqueueDownload(
								track.uri,
								false,
								true,
								piTask
							);
						}
						else
						{
							// Cache service not bound; send an Intent to start the download
							Intent enqueueIntent = new Intent(
									"com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class
							);
							// The unbound path sends the same uri and play intent to the cache
							// service through a DOWNLOAD intent.
							enqueueIntent.putExtra(
									"com.mivorio.dev665279.app975260.extra.FROM_URI",
									track.uri
							);
							enqueueIntent.putExtra(
									"com.mivorio.dev665279.app975260.extra.AUTOPLAY",
									true
							);
							enqueueIntent.putExtra(
									"com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT",
									piTask
							);
							startService( enqueueIntent );
						}
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
					}
				}
				break;

			case 12:
				// Start the item caching process
				playlist = _playlist;
				if( playlist != null )
				{
					track = playlist.getItem( index );
					// Live streams can't be cached
					if( track != null && track.isDownloadable() && !track.type.isLiveStream() )
					{
						// Caching without playing; the unbound path sends AUTOPLAY false instead.
						if( _audioCacheService != null )
						{
							_audioCacheService.downloadFile( track.uri );
						}
						else
						{
							// Cache service not bound; send an Intent to start the download
							Intent enqueueIntent = new Intent(
								"com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
							enqueueIntent.putExtra(
                                    "com.mivorio.dev665279.app975260.extra.FROM_URI",
                                    track.uri
                            );
							enqueueIntent.putExtra(
									"com.mivorio.dev665279.app975260.extra.AUTOPLAY",
									false
							);
							startService( enqueueIntent );
						}
					}
				}
				break;

			case 13:
				// Cancel the download
				playlist = _playlist;
				// Cancelling needs the bound cache service; there is no intent fallback as the
				// other cache actions have.
				if( playlist != null && _audioCacheService != null )
				{
					track = playlist.getItem( index );
					if( track != null ) {
						_audioCacheService.cancelDownload(track.uri);
					}
				}
				break;

			// Both groups start playback of the chosen track.
			case 14:
			case 15:
				// Start the track
				playTrack( index );
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// Pause acts only when that index is the current track of the playlist the service
				// holds.
				if( _audioService != null && _playlist != null &&
					_playlist.isSameAs( _audioService.getPlaylist() ) && _playlist.isCurrentIndex( index ) )
				{
					_audioService.playerType = 3;
					_audioService.setAutoPlay( false );

					Intent intent = new Intent( _audioService.getPauseAction(), null, this, _audioService.getClass() );
					startService( intent );
				}
				break;

			case 17:
				if( _audioService != null && _playlist != null &&
					_playlist.isSameAs( _audioService.getPlaylist() ) && _playlist.isCurrentIndex( index ) )
				{
					_audioService.playerType = 3;
					_audioService.setAutoPlay( false );

					Intent intent = new Intent( _audioService.getStopAction(), null, this, _audioService.getClass() );
					startService( intent );
				}
				break;

			case 18:
				// Reset the track's progress
				if( _audioService != null && _playlist != null )
				{
					boolean hasSaved = false;
					// For the current track the service's position is reset as well as the cached
					// progress; for others only the cache record, and only with the cache service
					// bound.
					if( _playlist.isSameAs( _audioService.getPlaylist() ) && _playlist.isCurrentIndex( index ) )
					{
						_audioService.playerType = 3;
						_audioService.setAutoPlay( false );
						_audioService.resetPosition();
						if( _audioCacheService != null )
						{
							_audioCacheService.setItemProgress( _playlist.getUri( index ), 0 );
						}
						hasSaved = true;
					}
					else if( _audioCacheService != null )
					{
						_audioCacheService.setItemProgress( _playlist.getUri( index ), 0 );
						hasSaved = true;
					}
					// The list is redrawn only when a position was actually reset.
					if( hasSaved )
					{
						// Refresh the adapter
						RecyclerView.Adapter adapter = _recycler.getAdapter();
						if( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				// Delete this track from the cache and reset its status
				playlist = _playlist;
				if( playlist != null )
				{
					track = playlist.getItem( index );
					if( track != null )
					{
						// Deletes directly when bound, or through a DELETE intent to the cache
						// service otherwise.
						if( _audioCacheService != null )
						{
							_audioCacheService.deleteCachedFile( track.uri );
						}
						else
						{
							// File cache not bound; send an Intent to delete the track
							Intent deleteIntent = new Intent(
								"com.mivorio.dev665279.app975260.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class
							);
							deleteIntent.putExtra(
                                    "com.mivorio.dev665279.app975260.extra.FROM_URI",
                                    track.uri
                            );
							startService( deleteIntent );
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group reports true so the menu system stops looking.
		return true;
	}

	////////////////////////////////////////////////////////////////
	//
	// onClick listeners for Track and Play/Pause/Stop controls
	//
	@Override
	public void onClick( View view )
    {
		// Buttons are told apart by view id below.
		if( view == null ) return;

		final int id = view.getId();
		if (id == R.id.play)
		{
			// Play
			if( _audioService != null )
			{
				// Play pushes this playlist to the service before the play intent, so the service
				// starts from our current index.
				_audioService.setPlaylist( _playlist );
                _audioService.playerType = 3;
				// Start new service to do the work
				Intent intent = new Intent( _audioService.getPlayAction(), null, this, _audioService.getClass() );
				// Uses the playlist's current index, or 0 when there is no playlist.
				intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", (_playlist != null) ? _playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
				startService(intent);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		}

		else if (id == R.id.pause)
        {
			// Pause
            if (_audioService != null)
            {
                Intent intent = new Intent(_audioService.getPauseAction(), null, this, _audioService.getClass());
				startService(intent);
            }
		}

		else if (id == R.id.next)
		{
			// If the current track is the one displayed...
			if( isPlayingCurrent() )
			{
				// Let the service do the work
				Intent intent = new Intent( _audioService.getNextAction(), null, this, _audioService.getClass() );
				// When the service plays our playlist it moves to the next track itself.
				startService( intent );
			}
			else
			{
				// Let the view do the work
				if( _playlist != null )
				{
					// Otherwise only the selection in the list moves, and nothing starts playing.
					_playlist.next( Playlist.AdvanceReason.MANUAL );
					RecyclerView.Adapter listAdapter = _recycler.getAdapter();
					if( listAdapter != null )
					{
						listAdapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
			}
		}

		else if (id == R.id.prev)
		{
			// If the current track is the one displayed...
			if( isPlayingCurrent() )
			{
				// Let the service do the work
				Intent intent = new Intent( _audioService.getPreviousAction(), null, this, _audioService.getClass() );
				// Same split as next: the service handles it when it plays our playlist, otherwise
				// only the selection moves.
				startService( intent );
			}
			else
			{
				// Let the view do the work
				if( _playlist != null )
				{
					_playlist.previous();
					RecyclerView.Adapter listAdapter = _recycler.getAdapter();
					if( listAdapter != null )
					{
						listAdapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
			}
		}
		
		else if (id == R.id.stop)
		{
			// Stop
            if (_audioService != null)
            {
                Intent intent = new Intent(_audioService.getStopAction(), null, this, _audioService.getClass());
                startService(intent);
            }
		}
		
		else if (id == R.id.indicator_shuffle)
		{
            // Toggles between SEQUENTIAL and SHUFFLE and shows which one is now on.
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Example: ONE_TRACK becomes
			// ALL_TRACKS with the repeating-all message.
			Playlist.RepeatMode repeatMode = _playlist != null && _playlist.repeatMode != null ? _playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch( repeatMode )
			{
				case OFF:
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
					break;
				case ONE_TRACK:
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
					break;
				case ALL_TRACKS:
					setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
					break;
				default:
					break;
			}
		}

	}

	private void playTrack( int currentTrack )
	{
		// Set the playlist's current index so we can return to it
		if( _playlist != null )
		{
			// The index is stored on the playlist first so it survives even if nothing is started
			// below.
			_playlist.setCurrentIndex( currentTrack );
		}

		// Check for a null adapter
		PlaylistAdapter adapter = (PlaylistAdapter)_recycler.getAdapter();
		AudioItem t = null;
		if( adapter != null )
		{
			t = adapter.getItem(currentTrack);
		}
		if( t != null && _audioService != null )
		{
			// Every track start pushes this playlist to the service and turns the service's
			// auto-play off before the play intent is sent.
			_audioService.setPlaylist( _playlist );
            _audioService.playerType = 3;
			_audioService.setAutoPlay( false );
			// Start new service to do the work
			Intent intent = new Intent( _audioService.getPlayAction(), null, this, _audioService.getClass() );
			intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", currentTrack );
			startService( intent );

			// Make sure we get updates
			_trackTitle = null;
			// Nulling _trackTitle makes the next updateProgress refresh the header with the
			// now-playing text.
			if( !_audioServiceBound )
			{
				_bindingRequested = true;
				// Binds with the play intent when unbound; onServiceConnected then updates the
				// screen, so the method returns here.
				bindService( intent, _audioServiceConnection, Context.BIND_AUTO_CREATE );
				return;
			}
			// Already bound, so the screen is updated straight away.
			updateProgress();
		}
	}

}
