/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls. Playback runs in a
 * bound AudioService, and download records come from a bound AudioCacheService. The playlist is
 * built straight from resource arrays, or, when those arrays make it expandable, loaded or
 * expanded by the Radio257906_PlaylistManager service, which answers through local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist field. onStart binds the services and
 * registers the receivers, and onStop undoes both. Commands reach the services as startService
 * intents, and state comes back through broadcasts and the bound service reference, which the
 * receivers, connections and CacheSyncTask all share with the activity.
 */
package com.mivorio.dev665279.app975260;

import android.Manifest;
import android.app.Activity;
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
import android.graphics.Color;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * An activity that implements an audio player for a radio playlist.
 */

public class Radio257906 extends MivorioActivity
	implements
			android.view.View.OnClickListener,
			PlaylistAdapter.ItemClickListener,
			PlaylistAdapter.TrackMenuListener 
{
	/**
	 * Ids passed to showDialog. Showing DIALOG_GETTING_TRACKINFO starts a lookup in
	 * onPrepareDialog, and the lookup's callbacks then remove it and show DIALOG_TRACKINFO with
	 * the results.
	 */
	private static final int DIALOG_TRACKINFO = 2;
	private static final int DIALOG_GETTING_TRACKINFO = 3;
	
	// Context menu group ids.
	private static final int SET_RINGTONE = 1;
	/**
	 * The three sound-setting ids are also used as permission request codes in
	 * setRingtoneWithPermission and onRequestPermissionsResult, so they must stay distinct from
	 * each other and from other request codes this activity receives.
	 */
	private static final int SET_NOTIFICATION_SOUND = 2;
	private static final int SET_ALARM_SOUND = 3;
	private static final int SHARE_SOUND = 4;
	private static final int TRACK_INFO = 6;
	private static final int AUDIO_QUEUE_DOWNLOAD = 11;
	private static final int CACHE_DOWNLOAD = 12;
	private static final int CACHE_CANCEL = 13;
	private static final int AUDIO_PLAY = 14;
	private static final int AUDIO_QUEUE = 15;
	private static final int AUDIO_PAUSE = 16;
	private static final int AUDIO_STOP = 17;
	private static final int CACHE_RESET = 18;
	private static final int CACHE_DELETE = 19;
	
	private static boolean enabled = true;
	
	/**
	 * Last text given to setTitleText, even when no title view was found. It is saved across
	 * recreation, and the Stopped and now-playing handlers compare it with the no_track string to
	 * decide whether to blank the title.
	 */
	private String statusText;
	
	/**
	 * The three receiver fields are non-null exactly while registered: onStart registers only when
	 * a field is null, and onStop unregisters and clears it, so a receiver is never registered
	 * twice.
	 */
	private LocalBroadcastManager  broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * Root of the track-info dialog, inflated once in onCreateDialog. onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * The info fields hold the text of the last lookup. They are written before DIALOG_TRACKINFO
	 * is shown and stored in the instance state, so a recreated dialog shows the same values.
	 */
	int trackInfoScrollY;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	AudioItem trackInfoItem;
	/**
	 * The running track-info lookup, or null. It is cancelled when the progress dialog is
	 * cancelled or the activity is destroyed, and cleared by every completion path.
	 */
	TrackInfoTask infoTask;
	/**
	 * isNewHtml refuses a stream URI equal to this value, and onPrepareDialog then shows empty
	 * stream info instead of starting a query. The value survives recreation through the instance
	 * state.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that the manager service must expand. It
	 * chooses the load or expand path in onCreate and onRestart, and whether onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only for a fresh launch that did not come from the notification. The first
	 * refreshPlaylistView or service connection that has both a playlist and a service uses it to
	 * try playing track 0, then clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * -1 means the app-name resource has not been looked up yet.
	 */
	int appNameId = -1;
	/**
	 * The ringtone action and playlist index kept across the permission prompts. Both are -1 when
	 * nothing is pending, and every path sets or clears them together.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	
	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
	/**
	 * The refresh menu item, or null before the menu is created or after refresh was removed from
	 * it. The spinner methods fall back to progressPending when it is null.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner start that was requested before refreshItem existed, so that
	 * onCreateOptionsMenu can start the spinner once the menu is built.
	 */
	private boolean progressPending;
	/**
	 * Whether the refresh option stays in the menu. It is set for expandable playlists and kept
	 * across recreation.
	 */
	private boolean needRefresh;
	/**
	 * True from the moment the info dialog is shown until OK or cancel clears it. onCreate uses it
	 * to load with a max age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * The playlist the list shows. Manager broadcasts replace it, and the service connection swaps
	 * in the service's own instance when the two are the same playlist.
	 */
	private Playlist playlist;
	
	/**
	 * Set when cacheConnection connects. Code that uses the service directly checks it for null,
	 * and otherwise falls back to a startService intent.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * cacheTask is the running CacheSyncTask, if any; startCacheSync and onStop cancel it before
	 * replacing or dropping it.
	 */
	private CacheLoader pendingTask;
    private CacheSyncTask cacheTask;
	/**
	 * Read from PodcastPreferences each time the activity starts.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so each new message updates that Toast rather than making
	 * another.
	 */
	private Toast toast = null;
	private SeekBar seekBar;
	private TextView timeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * 0xFFFFFFFF & 0xDFFFFFFF gives 0xDFFFFFFF, white with its alpha lowered to 0xDF.
	 * applyToolbarTheme replaces both colours.
	 */
	private int controlColor = Color.WHITE & 0xDFFFFFFF;
	private int accentColor = Color.WHITE & 0xDFFFFFFF;
	private int swatchColor;
	private AudioService audioService;
	/**
	 * serviceBound is set once the player connection is up. serviceBindRequested is set as soon as
	 * bindService is called, so onStart does not bind again while a connection is still pending.
	 * onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * With these initial values, only the share entry passes the checks in onCreateTrackMenu, and
	 * the sound-setting branches of onContextItemSelected do nothing.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuShown = true;
	/**
	 * Flipped on each blink tick.
	 */
	private boolean blinkOn = false;
	/**
	 * Created on the thread that builds the activity, so the runnables it receives from lookup
	 * callbacks run on that thread's looper.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the AutoPlayTrack extra on a fresh launch, or -1. refreshPlaylistView or
	 * the service connection uses it once and then resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private static ActivityHelper themeChecker = new ActivityHelper();
	
	/**
	 * Blinks the elapsed time while paused. Because a stop can leave the view invisible, every
	 * caller of stop() sets timeView back to VISIBLE.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		public void run() {
			if (timeView != null)
			{
				// Applies the current blinkOn value and then flips it, so successive ticks
				// alternate between visible and invisible.
				timeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	
	// Updates the seek bar and elapsed time once a second while playing.
	private Runnable progressUpdater = new Runnable() {
		// A position of -1 means the service has none, and the time shows 0:00. The runnable
		// re-posts itself only while the service reports playing, so a pause or stop ends the
		// chain.
		public void run() {
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					
					// The next tick is posted one second later, on the seek bar here and on the
					// time view in the branch below.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(Radio257906.this.progressUpdater, 1000L);
					}
					
					return;
				}
				
				// Without a seek bar, only the time text is updated.
				int position = audioService.getPosition();
				
				if (position != -1)
				{
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					setTimeText("0:00");
				}
				
				if (audioService.isPlaying())
				{
					timeView.postDelayed(Radio257906.this.progressUpdater, 1000L);
				}
			}
		}
	};
	
	/**
	 * Dispatches on the clicked view's id. Play, pause and stop go to the service. Prev and next
	 * go through the service only while it plays this playlist, and otherwise move the local
	 * selection. Shuffle and repeat cycle the stored modes.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// The playlist is handed to the service before the play intent so that the
					// TRACK_INDEX extra refers to it. The index is 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					
					Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					i.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX",
							(playlist != null ? playlist.getCurrentIndex() : 0));
					i.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
					startService(i);
					
					getEventKey();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
			}
			else if (id == R.id.prev)
			{
				// isPlayingPlaylist also guarantees that audioService is non-null here.
				if (isPlayingPlaylist())
				{
					Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(i);
				}
				else if (playlist != null)
				{
					// The service is not playing this playlist, so only the local current index
					// moves, and the list is redrawn to mark the new row.
					playlist.previous();
	    			
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(i);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
	    			
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// A null mode or a missing playlist counts as OFF. Each tap steps OFF to ONE_TRACK
				// to ALL_TRACKS and back to OFF, with a toast for each step.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null ?
						playlist.repeatMode : Playlist.RepeatMode.OFF);
				
				switch (repeatMode)
				{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
					
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
					
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
					
				default:
					break;
				}
			}
		}
	}

	/**
	 * Handle menu selections 
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the playlist index set in onCreateTrackMenu. -1 marks an item
		// that is not a track action.
		int playlistIndex = item.getItemId();
		
		if (playlistIndex == -1)
		{
			return super.onContextItemSelected(item);
		}
		
		// The group id picks the action. Each listed group returns true even when its action was
		// skipped, for example a disabled flag or no playlist, so the selection is always consumed
		// here.
		switch (item.getGroupId())
		{
		// trackInfoItem must be set before showDialog, because onPrepareDialog of the progress
		// dialog reads it to start the lookup.
		case TRACK_INFO:
			if (playlist != null)
			{
				AudioItem track = playlist.getItem(playlistIndex);
				
				if (track != null)
				{
					track.type.isLiveStream();
					trackInfoItem = track;
					showDialog(DIALOG_GETTING_TRACKINFO);
				}
			}
			return true;
			
		// When the app may write system settings, the flow goes on to the storage-permission step.
		// Otherwise the user is first asked to grant that setting, with the type and index kept in
		// the pending fields.
		case SET_RINGTONE:
			if (ringtoneEnabled)
			{
				if (canWriteSettings())
				{
					setRingtoneWithPermission(SET_RINGTONE, playlistIndex);
				}
				else
				{
					requestWriteSettingsPermission(SET_RINGTONE, playlistIndex);
				}
			}
			return true;
			
		case SET_NOTIFICATION_SOUND:
			if (notificationEnabled)
			{
				if (canWriteSettings())
				{
					setRingtoneWithPermission(SET_NOTIFICATION_SOUND, playlistIndex);
				}
				else
				{
					requestWriteSettingsPermission(SET_NOTIFICATION_SOUND, playlistIndex);
				}
			}
			return true;
			
		case SET_ALARM_SOUND:
			if (alarmEnabled)
			{
				if (canWriteSettings())
				{
					setRingtoneWithPermission(SET_ALARM_SOUND, playlistIndex);
				}
				else
				{
					requestWriteSettingsPermission(SET_ALARM_SOUND, playlistIndex);
				}
			}
			return true;
			
		// The share text comes from describeTrack. The app-name text is used only when that result
		// is empty.
		case SHARE_SOUND:
			if (shareEnabled)
			{
				Intent i = null;
				String text = "";
				
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(playlistIndex);
					
					if (track != null)
					{
						text = describeTrack(track);
						
						if (text.length() == 0)
						{
							text = getString(R.string.listening_to,
									AppInfo.getAppName(this, appNameId));
						}
						
						i = new Intent(Intent.ACTION_SEND);
						i.setType("text/plain");
						i.putExtra(Intent.EXTRA_TEXT, text);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				if (i != null)
				{
					startActivity(i);
				}
			}
			return true;
			
		// Builds a play intent for this track, carrying the index, player type, playlist id,
		// manager prefix, title, and a PendingIntent that reloads the saved playlist file. The
		// cache service receives it wrapped as a PendingIntent so that playback can start after
		// the download.
		case AUDIO_QUEUE_DOWNLOAD:
			if (playlist != null)
			{
				AudioItem track = playlist.getItem(playlistIndex);
				
				if (track != null && track.isDownloadable() &&
						!track.type.isLiveStream())
				{
					// Two separate RequestCodes.next() values keep the load PendingIntent and the
					// start PendingIntent from matching each other.
					int requestCode = RequestCodes.next();
					Playlist intent1Playlist = playlist;
					String intent1Title = track.title;
					Intent i = new Intent("com.mivorio.dev665279.app975260.audio.action.PLAY", null, this,
							AudioService.class);
					
					i.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", playlistIndex);
					i.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
					
					if (intent1Playlist != null)
					{
						i.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_ID", intent1Playlist.id);
					}
					
					i.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX",
							Radio257906_PlaylistManager.getActionPrefix());
					
					if (intent1Title != null && !intent1Title.isEmpty())
					{
						i.putExtra("com.mivorio.dev665279.app975260.extra.TITLE", intent1Title);
					}
					
					Intent loadIntent = Radio257906_PlaylistManager.createLoadIntent(this, "Radio257906_playlist.json");
					
					i.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					
					PendingIntent startAction = PendingIntent.getService(this, requestCode, i, 0);

					if (startAction != null)
					{
						// A bound cache service takes the request directly. Otherwise the same
						// request is sent as a DOWNLOAD intent with the URI, the autoplay flag and
						// the start action as extras.
						if (cacheService != null)
						{
							cacheService.enqueueDownload(track.uri,
									false,
									true, startAction);
						}
						else
						{
							Intent download = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							
							download.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", track.uri);
							download.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", true);
							download.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT", startAction);
							startService(download);
						}
						
						getEventKey();
						getActivityTitleForAnalytics();
					}
					else
					{
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			return true;
			
		// Same request without autoplay. Live streams and items that are not downloadable are
		// skipped.
		case CACHE_DOWNLOAD:
			if (playlist != null)
			{
				AudioItem track = playlist.getItem(playlistIndex);
				
				if (track != null && track.isDownloadable() && !track.type.isLiveStream())
				{
					if (cacheService != null)
					{
						cacheService.downloadFile(track.uri);
					}
					else
					{
						Intent i = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						
						i.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", track.uri);
						i.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", false);
						startService(i);
					}
				}
			}
			return true;
			
		// Cancelling needs the bound cache service and does nothing without it.
		case CACHE_CANCEL:
			if (playlist != null && cacheService != null)
			{
				AudioItem track = playlist.getItem(playlistIndex);
				
				if (track != null)
				{
					cacheService.cancelDownload(track.uri);
				}
			}
			return true;
			
		case AUDIO_PLAY:
		case AUDIO_QUEUE:
			playTrack(playlistIndex);
			getEventKey();
			getActivityTitleForAnalytics();
			return true;
			
		// Pause and stop act only when the chosen row is the current track of the playlist the
		// service is playing. Autoplay is switched off before the intent is sent.
		case AUDIO_PAUSE:
			if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(playlistIndex))
			{
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				
				Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(i);
			}
			return true;
			
		case AUDIO_STOP:
			if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(playlistIndex))
			{
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
			return true;
			
		// The cache progress record is set to 0 whenever the cache service is bound. If the row is
		// the track now playing, the service position is also reset. The list is redrawn only when
		// one of these happened.
		case CACHE_RESET:
			if (audioService != null && playlist != null)
			{
				boolean changed = false;
				
				if (playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(playlistIndex))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.resetPosition();
					
					if (cacheService != null)
					{
						cacheService.setItemProgress(playlist.getUri(playlistIndex), 0);
					}
					
					changed = true;
				}
				else if (cacheService != null)
				{
					cacheService.setItemProgress(playlist.getUri(playlistIndex), 0);
					changed = true;
				}
				
				if (changed)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
			
		// The cached file is deleted directly when the cache service is bound, or through a DELETE
		// intent otherwise.
		case CACHE_DELETE:
			if (playlist != null)
			{
				AudioItem track = playlist.getItem(playlistIndex);
				
				if (track != null)
				{
					if (cacheService != null)
					{
						cacheService.deleteCachedFile(track.uri);
					}
					else
					{
						Intent i = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						
						i.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", track.uri);
						startService(i);
					}
				}
			}
			return true;
			
		default:
			return super.onContextItemSelected(item);
		}
	}
	
	@Override
	protected boolean isParentReachable()
	{
		// Delegates the check to the shared ActivityHelper with the "material" key.
		return themeChecker.isReachable(this, "material");
	}

	/**
	 * Initialization of the Activity after it is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Builds the controls and the list, restores saved fields, decides auto-play, then obtains
		// the playlist by one of three paths: wait for a load already running, request a load, or
		// build from resources.
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio257906_activity_title);
		
		// The stub is replaced by the radio_controls layout. With NO_ID the inflated root keeps
		// whatever id its own layout gives it.
		ViewStub s = (ViewStub)findViewById(R.id.music_controls);
		
		if (s != null)
		{
			s.setLayoutResource(R.layout.radio_controls);
			s.setInflatedId(View.NO_ID);
			
			View controls = s.inflate();
			
			if (controls == null)
			{
				s.setVisibility(View.GONE);
			}
		}
		
		// Each button is looked up only if not already known, and gets this activity as its click
		// listener.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}
		
	    // The layout must contain R.id.recycler, because the view is used here without a null
	    // check.
	    recyclerView = (RecyclerView) findViewById(R.id.recycler);
	    recyclerView.setHasFixedSize(true);
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);
	    
		if (appNameId == -1)
		{
			appNameId = AppInfo.getAppNameId(this);
		}
		
		boolean startedFromNotification = false;
		boolean trackInfoPending = false;
		
		// The keys read here must match those written in onSaveInstanceState. trackInfoPending
		// becomes true when the dialog was open or a lookup was in progress.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			
			if (trackInfoItem != null)
			{
				trackInfoPending = true;
			}
			
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			
			if (statusText != null)
			{
				setTitleText(statusText);
			}
			
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		
		if (intent != null)
		{
			// The auto-play index is honoured only on a fresh launch, so recreating the activity
			// does not start the track again.
			autoPlayTrack = (savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1);
			startedFromNotification =
				intent.getBooleanExtra("fromNotification", false);
		}
		
		// A launch from the notification or a recreation never auto-plays track 0.
		autoPlayPending = (savedInstanceState == null && 
				!startedFromNotification); 
		
		// A load or expand already running is not requested again; its result arrives through
		// PlaylistManagerReceiver. On a fresh launch the refresh flag is still computed so the
		// menu shows refresh, and the spinner restarts if the run is an expansion.
		if (Radio257906_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				playlistExpandable =
					Playlist.isExpandable(this, R.array.Radio257906_track_types,
							R.array.Radio257906_track_files);
				
				needRefresh = playlistExpandable;
			}
			
			if (Radio257906_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}
		else
		{
			playlistExpandable =
				Playlist.isExpandable(this, R.array.Radio257906_track_types,
						R.array.Radio257906_track_files);
			
			if (playlistExpandable)
			{
				needRefresh = true;
				// The saved playlist is loaded with a max age of 86400000 ms, one day. The age is
				// 0 when the info dialog was open or pending.
				long maxAge = (!showingTrackInfo &&
						!trackInfoPending ? 86400000L : 0L);
				
				loadPlaylist(maxAge);
			}
			else
			{
				// A playlist that is not expandable is built synchronously from the four resource
				// arrays and shown at once.
				Playlist.PlaylistBuilder playlistBuilder =
					new Playlist.PlaylistBuilder(this);
				
				// The same path is used in expandPlaylist, so playlists built either way carry one
				// path.
				playlistBuilder.path = "Radio257906/radio_playlist_975260_665279_257906";
				Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this,
						R.array.Radio257906_track_files,
						R.array.Radio257906_track_titles, R.array.Radio257906_track_descriptions,
						R.array.Radio257906_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				// The same id and path are set in expandPlaylist, so both ways of building give
				// playlists with one id and path.
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				
			    refreshPlaylistView();
			}
		}
		
	    // Volume keys adjust the music stream while this activity is in front.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    
		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
		
	    // Display rotation recorded at creation.
	    Display display =
	    	((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    
	    if (display != null)
	    {
	    	lastRotation = display.getRotation();
	    }
	    
	    // -1 asks applyToolbarTheme to take the control colour from the toolbar theme.
	    applyToolbarTheme(-1);
	}
	
		
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context c, Intent i)
		{
		}
	}
	
	
	public class AudioServiceReceiver extends BroadcastReceiver {
	
		/**
		 * Handles playback broadcasts from AudioService. Every broadcast is ignored unless the
		 * service is playing this activity's playlist.
		 */
		@Override public void onReceive(Context c, Intent i) {
			String action = i.getAction();
			
			if (isPlayingPlaylist() == false)
			{
				return;
			}
			
			if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = i.getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
				i.getIntExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);
				
				// The STATE extra must name a PlaybackState constant: Enum.valueOf throws for an
				// unknown name and for null.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				
				switch (state)
				{
				// Preparing shows the service's now-playing text and the pause button, stops
				// blinking with the time visible, and resets progress to 0:00.
				case Preparing:
					if (audioService != null)
					{
						String description = audioService.getNowPlayingText();
						setTitleText(description);
					}

					updatePlayPauseButtons(true);
					
					if (blinkHelper != null && timeView != null)
					{
						blinkHelper.stop();
						timeView.setVisibility(View.VISIBLE);
					}
					
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					
					setTimeText("0:00");
					break;
					
				// Paused shows the play button and starts blinking the time.
				case Paused:
					updatePlayPauseButtons(false);
					
					if (blinkHelper != null)
					{
						blinkHelper.start();
					}
					break;
					
				case Playing:
					updateNowPlayingUi();
					updatePlayPauseButtons(true);
					
					if (blinkHelper != null && timeView != null)
					{
						blinkHelper.stop();
						timeView.setVisibility(View.VISIBLE);
					}
					break;
					
				// The seek bar is looked up here when it is not yet known. Stopping resets
				// progress and buttons, and blanks the title unless it already shows the no_track
				// text.
				case Stopped:
					if (seekBar == null)
					{
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					
					if (blinkHelper != null && timeView != null)
					{
						blinkHelper.stop();
						timeView.setVisibility(View.VISIBLE);
					}
					
					if (statusText != null && !statusText.equals(
							getString(R.string.no_track)))
					{
						setTitleText("");
					}
					
					break;
					
				default:
					break;
				}

				// The list is redrawn after every state change so rows reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(action))
			{
				// Moves the seek bar, when known, and the time text to the broadcast position.
				if (seekBar != null)
				{
					int seekPosition = i.getIntExtra(
							"com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
					
					seekBar.setProgress(seekPosition);
					
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					int seekPosition = i.getIntExtra(
							"com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
					
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text becomes the no_track string. Non-empty text is blanked when the
				// service is stopped and the title shows something other than no_track, which
				// matches the Stopped branch.
				String description = i.getStringExtra(
						"com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");
				
				if (description == null || description.length() == 0)
				{
					description = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null && audioService.getState() ==
							AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
					{
						description = "";
					}
				}
				
				setTitleText(description);
			}
			else if ("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED".equals(action))
			{
				;
			}
			else if ("com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action))
			{
				// A non-null error message replaces the title text.
				String errorMessage = i.getStringExtra(
						"com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");
				
				if (errorMessage != null)
				{
					setTitleText(errorMessage);
				}
			}
			else
			{
				;
			}
		}
	}
	
		
	public class SetRingtoneReceiver extends BroadcastReceiver {
	
		@Override
		public void onReceive(Context c, Intent i)
		{
			String action = i.getAction();
			
			if ("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				;
			}
			else if ("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR".equals(action))
			{
				;
			}
			else
			{
				;
			}
		}
	}
	
		
	public class PlaylistManagerReceiver extends BroadcastReceiver {
	
		@Override
		public void onReceive(Context c, Intent i)
		{
			// Applies the manager's results. Loaded and expanded playlists replace the field and
			// are synced with the service, a failed load falls back to expansion, and an expansion
			// error stops the spinner.
			String action = i.getAction();
			
			if ("com.mivorio.dev665279.app975260.Radio257906.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				
				// Whether to hand the new playlist to the service is decided against the old
				// playlist, so this must run before the field is replaced below. It is true when
				// the service has no playlist or the same one.
				Playlist pl = Radio257906.this.playlist;
				boolean restartPlayer;
				
				if (audioService != null)
				{
					Playlist currentPlaylist =
						audioService.getPlaylist();
					
					restartPlayer = (currentPlaylist == null ||
							currentPlaylist.isSameAs(pl));
				}
				else
				{
					restartPlayer = false;
				}
				
				// Every loaded playlist gets repeat OFF and the shuffle mode from preferences.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Radio257906.this.getPlaylistMode();
				pl = Radio257906_PlaylistManager.getCurrentPlaylist();
				
				if (pl != null)
				{
					Radio257906.this.playlist = pl;
					Radio257906.this.playlist.repeatMode = repeatMode;
					Radio257906.this.playlist.shuffleMode = shuffleMode;
					
					Radio257906.this.syncPlaylistWithService(Radio257906.this.playlist);
					
					Radio257906.this.refreshPlaylistView();
					// Cache records are checked against the new items only when the cache service
					// is bound.
					if (Radio257906.this.cacheBound)
					{
						Radio257906.this.startCacheSync();
					}
					// The adopted playlist is written back through the manager.
					Radio257906.this.savePlaylist();
					
					if (restartPlayer)
					{
						audioService.setPlaylist(
								Radio257906.this.playlist);
						
						audioService.playerType = 3;
					}

					updateNowPlayingUi();
					
					// updateNowPlayingUi does not start blinking, so a service already paused on
					// this playlist gets it started here.
					if (audioService != null &&
							isPlayingPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused &&
							blinkHelper != null)
					{
						blinkHelper.start();
					}
				}
			}
			else if ("com.mivorio.dev665279.app975260.Radio257906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be used, so it is rebuilt by expanding the resource
				// arrays.
				Radio257906.this.expandPlaylist();
			}
			else if ("com.mivorio.dev665279.app975260.Radio257906.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				
				// Same adoption as after a load, without the cache sync and save; expandPlaylist
				// asks the manager to save after expanding.
				Playlist pl = Radio257906.this.playlist;
				boolean restartPlayer;
				
				if (audioService != null)
				{
					Playlist currentPlaylist =
						audioService.getPlaylist();
					
					restartPlayer = (currentPlaylist == null ||
							currentPlaylist.isSameAs(pl));
				}
				else
				{
					restartPlayer = false;
				}
				
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Radio257906.this.getPlaylistMode();
				pl = Radio257906_PlaylistManager.getCurrentPlaylist();
				
				if (pl != null)
				{
					Radio257906.this.playlist = pl;
					Radio257906.this.playlist.repeatMode = repeatMode;
					Radio257906.this.playlist.shuffleMode = shuffleMode;
					
					Radio257906.this.syncPlaylistWithService(Radio257906.this.playlist);
					
					Radio257906.this.refreshPlaylistView();
					
					if (restartPlayer)
					{
						audioService.setPlaylist(
								Radio257906.this.playlist);
						
						audioService.playerType = 3;
					}
				}
				
				// The spinner stops even when the manager has no playlist to give.
				Radio257906.this.stopRefreshSpinner();
			}
			else if ("com.mivorio.dev665279.app975260.Radio257906.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				;
			}
			else if ("com.mivorio.dev665279.app975260.Radio257906.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra must name a PlaylistStatus constant. Only an expansion error
				// changes the UI, by stopping the spinner.
				String statusStr = i.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
				
				if (statusStr != null)
				{
					PlaylistStatus status =
						PlaylistStatus.valueOf(statusStr);
					
					switch (status)
					{
					case ERROR_EXPANDING:
						Radio257906.this.stopRefreshSpinner();
						break;
						
					case ERROR_LOADING:
						break;
						
					case ERROR_SAVING:
						break;
						
					default:
						break;
					}
				}
			}
			else
			{
				;
			}
		}
	}
	
	@Override public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		// The banner is loaded again once the delayed ad load fires.
		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}
	

	/**
	 * Install the content view for this Activity.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	
	/**
	 * Called before showing a dialog previously prepared with
	 * <code>onCreateDialog()</code>.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs before every display of a dialog. For the info dialog it copies the info fields
		// into the view. For the progress dialog it starts a new lookup each time the dialog is
		// shown.
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
		case DIALOG_TRACKINFO:
			// Nothing is filled when the dialog is not marked as showing or its view was never
			// inflated.
			if (showingTrackInfo == false || trackInfoView == null)
			{
				break;
			}
			
			TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
			
			if (tv != null)
			{
				// An empty or missing title shows the track_has_no_title text.
				String title = (infoTitle != null && infoTitle.length() > 0 ?
						infoTitle : getString(R.string.track_has_no_title));
				
				tv.setText(title);
			}
			
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
			
			// Each of the artist, album, year, stream and description sections shows its heading,
			// divider and text only when its string is non-empty, and hides all three otherwise.
			if (infoArtist != null && infoArtist.length() > 0)
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.VISIBLE);
				}
				
				if (artistLine != null)
				{
					artistLine.setVisibility(View.VISIBLE);
				}
				
				if (artistText != null)
				{
					artistText.setText(infoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.GONE);
				}
				
				if (artistLine != null)
				{
					artistLine.setVisibility(View.GONE);
				}
				
				if (artistText != null)
				{
					artistText.setVisibility(View.GONE);
				}
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
			
			if (infoAlbum != null && infoAlbum.length() > 0)
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.VISIBLE);
				}
				
				if (albumLine != null)
				{
					albumLine.setVisibility(View.VISIBLE);
				}
				
				if (albumText != null)
				{
					albumText.setText(infoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.GONE);
				}
				
				if (albumLine != null)
				{
					albumLine.setVisibility(View.GONE);
				}
				
				if (albumText != null)
				{
					albumText.setVisibility(View.GONE);
				}
			}
			
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
			
			if (infoYear != null && infoYear.length() > 0)
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.VISIBLE);
				}
				
				if (yearLine != null)
				{
					yearLine.setVisibility(View.VISIBLE);
				}
				
				if (yearText != null)
				{
					yearText.setText(infoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.GONE);
				}
				
				if (yearLine != null)
				{
					yearLine.setVisibility(View.GONE);
				}
				
				if (yearText != null)
				{
					yearText.setVisibility(View.GONE);
				}
			}
			
			View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView scText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			
			if (infoShoutcast != null && infoShoutcast.length() > 0)
			{
				if (scHeading != null)
				{
					scHeading.setVisibility(View.VISIBLE);
				}
				
				if (scLine != null)
				{
					scLine.setVisibility(View.VISIBLE);
				}
				
				if (scText != null)
				{
					scText.setText(infoShoutcast);
					scText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (scHeading != null)
				{
					scHeading.setVisibility(View.GONE);
				}
				
				if (scLine != null)
				{
					scLine.setVisibility(View.GONE);
				}
				
				if (scText != null)
				{
					scText.setVisibility(View.GONE);
				}
			}

			View descHeading = trackInfoView.findViewById(R.id.description_heading);
			View descLine = trackInfoView.findViewById(R.id.description_line);
			TextView descText = (TextView)trackInfoView.findViewById(R.id.description_text);
			
			if (infoDescription != null && infoDescription.length() > 0)
			{
				if (descHeading != null)
				{
					descHeading.setVisibility(View.VISIBLE);
				}
				
				if (descLine != null)
				{
					descLine.setVisibility(View.VISIBLE);
				}
				
				if (descText != null)
				{
					descText.setText(infoDescription);
					descText.setVisibility(View.VISIBLE);
					
					// Restore the saved scroll position of the dialog.
					ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					
					if (sv != null)
					{
						final ScrollView scrollView = sv;
						
						// The scroll is posted so it runs after the current layout pass, when the
						// text is in place.
						sv.post(new Runnable() {
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (descHeading != null)
				{
					descHeading.setVisibility(View.GONE);
				}
				
				if (descLine != null)
				{
					descLine.setVisibility(View.GONE);
				}
				
				if (descText != null)
				{
					descText.setVisibility(View.GONE);
				}
			}
			break;
			
		// Live streams get a stream-status query, unless the URI is the one isNewHtml rejects, in
		// which case empty info is shown at once. Other tracks read tag metadata, from an asset
		// file descriptor or from the remote URI.
		case DIALOG_GETTING_TRACKINFO:
			final AudioItem item = trackInfoItem;
			
			// A missing item only dismisses the progress dialog, posted through the handler.
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					if (isNewHtml(item.uri))
					{
						trackInfoItem = item;
						
						StreamInfoListener listener = 
							new StreamInfoListener(this, item);
						
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						infoTask = streamTask;
						String streamUrl = item.uri;
						streamTask.execute(streamUrl);
						break;
					}
					else
					{
						// StreamInfo.empty() makes showTrackInfo show just the station title and
						// description.
						showTrackInfo(item, StreamInfo.empty());
						break;
					}
				}
				
				trackInfoItem = item;
				
				MetadataListener listener = 
					new MetadataListener(this, item);
				
				// For an asset, the path gets the playlist folder as a prefix when one is set. For
				// example, folder "radio" and uri "a.mp3" give "radio/a.mp3".
				if (item.isAsset())
				{
					MetadataTask metadataTask = new MetadataTask(listener);
					infoTask = metadataTask;
					
					try
					{
						String href = item.uri;
						String assetFolder = (playlist != null ? playlist.folder : null);
						String assetPath = (assetFolder != null &&
								!"".equals(assetFolder) ? assetFolder + "/" + href : href);
						
						AssetFileDescriptor afd = getAssets().openFd(assetPath);
						metadataTask.execute(afd);
					}
					catch (IOException e)
					{
						// Opening the asset failed. The lookup state is cleared, and the dialog
						// removal and error toast are posted rather than run inside this prepare
						// call.
						e.printStackTrace();
						infoTask = null;
						trackInfoItem = null;
						
						if (handler != null)
						{
							handler.post(new AssetErrorRunnable(this, item));
						}
					}
				}
				else
				{
					// Remote tracks are queried by their URI string.
					RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
					infoTask = remoteTask;
					String urlString = item.uri;
					remoteTask.execute(urlString);
				}
			}
			else
			{
				if (handler != null)
				{
					handler.post(new NoTrackRunnable(this));
				}
			}
			break;
		}
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// The info dialog's view is kept in trackInfoView for onPrepareDialog and
		// onSaveInstanceState. OK and cancel both clear showingTrackInfo.
		switch (id)
		{
			case DIALOG_TRACKINFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				
				AlertDialog.Builder builder =
		    		new AlertDialog.Builder(this).setTitle(
		    				R.string.track_info_dialog_title).setView(trackInfoView);
			
				// Create and return the dialog box
				return builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			}
			
			case DIALOG_GETTING_TRACKINFO: {
				// An indeterminate progress dialog. Cancelling it cancels the running lookup and
				// removes the dialog so the next showDialog builds a fresh one; when no task is
				// running, the cancel changes nothing here.
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialogInterface)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACKINFO);
						}
					}
				});
				
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The share item is pinned to the action bar when sharing is shown. The refresh item is
		// kept only when needRefresh is set, and a spinner requested earlier starts now that the
		// item exists.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (shareMenuShown)
		{
			MenuItem share = menu.findItem(R.id.share);
			
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			
			if (progressPending)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Called when a menu item selection made. 
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Any case that sets handled returns true; other items go to the superclass.
		boolean handled = false;
		boolean result = false;
		
		switch (item.getItemId())
		{
			// Share prefers the service's now-playing text, plus the URI of a remote track.
			// Without a track it describes the playlist's current item. The app-name text is the
			// last fallback.
			case R.id.share:
				Intent i;
				String text = "";
				
				if (audioService != null && audioService.hasTrack())
				{
					String description = audioService.getNowPlayingText();
					
					if (description != null &&
							description.length() > 0 &&
							!description.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, description);
					}
					
					AudioItem track = audioService.getCurrentItem();
					
					if (track != null && track.isRemote())
					{
						if (text.length() > 0)
						{
							text += " ";
						}
						
						text += track.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = describeTrack(playlist.getCurrentItem());
				}
				
				if (text.length() == 0)
				{
					text = getString(R.string.listening_to,
							AppInfo.getAppName(this, appNameId));
				}
				
				i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, text);
				
				startActivity(i);
				handled = true;
				break;
				
			case R.id.refresh:
				// The scroll position is saved before the playlist is rebuilt through expansion.
				savePlaybackState();
				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				
				handled = true;
				break;
				
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
				
			// Only shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
				
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
				
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
				
			// The repeat items count as handled only when a playlist exists.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
				
			default:
				handled = false;
				break;
		}
		
		if (handled == false)
		{
			result = super.onOptionsItemSelected(item);
		}
		else
		{
			result = true;
		}
		
		return result;
	}

	/**
	 * Any final cleanup before an activity is destroyed.
	 */
	@Override
	protected void onDestroy()
	{
		// The lookup is cancelled and the service reference dropped before super.onDestroy, so
		// later callbacks find no task and no service.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		
		trackInfoItem = null;
		audioService = null;
		
		if (blinkHelper != null)
		{
			blinkHelper.stop();
		}
		
		super.onDestroy();
	}
	
	
	/**
	 * Any cleanup that needs to be done when the Activity loses the foreground.
	 */
	@Override
	protected void onPause()
	{
		// The list position and playback state are saved every time the activity leaves the
		// foreground.
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}
	
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	
	@Override
	protected void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
	}
	
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// For expandable playlists the ad is refreshed and the manager's status picks the next
		// step: an EXPANDED status expands again, and a SAVED one reloads with a one-day max age.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio257906_PlaylistManager.getStatus(this);
			
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}
	
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the mark.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	
	/**
	 * Save information about the current state of the Activity.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// The keys written here are the ones onCreate reads back.
		super.onSaveInstanceState(savedInstanceState);
		
		// The lookup item is stored only while a lookup is pending, and onCreate treats its
		// presence as a pending info request.
		if (trackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll position is captured only while the dialog is open; otherwise the last stored
		// value stays.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			
			if (scroller != null)
			{
				trackInfoScrollY = scroller.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		savedInstanceState.putString("TrackInfoTitle", infoTitle);
		savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
		savedInstanceState.putString("TrackInfoArtist", infoArtist);
		savedInstanceState.putString("TrackInfoYear", infoYear);
		savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", infoDescription);
		
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				progressPending);
		
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		savedInstanceState.putString("StatusText", statusText);
	}
	
	
	/** Any initialization needed when an Activity is started. */
	@Override
	protected void onStart()
	{
		// Binds the player service, unless it is bound or a bind is pending, and the cache
		// service. It then registers the three local receivers and refreshes the now-playing UI,
		// which has no effect until a service connects.
		super.onStart();
		playerMode = PodcastPreferences.getPlayerType(this);
		
		if (serviceBound == false && serviceBindRequested == false)
		{
			serviceBindRequested = true;
			
			Intent i = new Intent("com.mivorio.dev665279.app975260.audio.action.START", null, this,
					AudioService.class);
			i.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
			bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Bound with an explicit intent; cacheConnection sets cacheBound when the connection
		// arrives.
		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered with the local broadcast manager only if its field is null.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED");
			
			filter.addAction("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev665279.app975260.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver =
				new AudioServiceReceiver();
			
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(
							audioServiceReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET");
			
			filter.addAction("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver =
				new SetRingtoneReceiver();
			
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(
							ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev665279.app975260.Radio257906.PlaylistManager.broadcast.PLAYLIST_LOADED");
			
			filter.addAction("com.mivorio.dev665279.app975260.Radio257906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev665279.app975260.Radio257906.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev665279.app975260.Radio257906.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev665279.app975260.Radio257906.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver =
				new PlaylistManagerReceiver();
			
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(
							playlistReceiver, filter);
			}
		}
		
		updateNowPlayingUi();
	}
	
	
	/**
	 * When application goes completely of the screen. The last chance to save
	 * things.
	 */
	@Override
	protected void onStop()
	{
		// Saves the playlist unless the manager is already saving or expanding, cancels the cache
		// sync, unbinds both services, unregisters the receivers, stops the progress ticks and
		// drops the cached views.
		super.onStop();
		
		if (playlistExpandable &&
				Radio257906_PlaylistManager.isSavingOrExpanding(this) == false)
		{
			savePlaylist();
		}
		
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(
					audioServiceReceiver);
			
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(
					ringtoneReceiver);
			
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(
					playlistReceiver);
			
			playlistReceiver = null;
		}
		
		// Removes the progress ticks posted on the time view.
		if (timeView != null)
		{
			timeView.removeCallbacks(progressUpdater);
		}
		
		// Dropping these views makes setTitleText re-find the title view, and makes
		// updateNowPlayingUi set the title again. The seek bar is found again only by a Stopped
		// broadcast.
		titleView = null;
		seekBar = null;
		
		stopRefreshSpinner();
	}
	

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio257906_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   /**
    * Get the list of parent Activity class names.
    * 
    * @return The String array of parent class names for this Activity.
    */
   @Override
   public String[] getParentClassNamesArray()
   {
       return getResources().getStringArray(R.array.activity_000_classes);
   }

   
   @Override
   protected void onToolbarSwatchReady(int vibrantSwatchColor, int overrideToolbarTextColor) {
       // -1 means no swatch colour, in which case the control background is left alone. The theme
       // is reapplied with the override text colour either way.
       if (vibrantSwatchColor != -1) {
           swatchColor = vibrantSwatchColor;
           LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

           if (musicControls != null) {
               musicControls.setBackgroundColor(swatchColor);
           }
       }
       applyToolbarTheme(overrideToolbarTextColor);
   }

   
   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	/**
	 * Private preferences file for the shuffle and repeat modes. The list position and playback
	 * state go to getPreferences instead.
	 */
	private SharedPreferences getAudioPrefs()
	{
		return getSharedPreferences("com.mivorio.dev665279.app975260.AudioActivity", MODE_PRIVATE);
	}
	
	private boolean canWriteSettings()
	{
		boolean result;
		
		// Settings.System.canWrite is checked from API 23 (M); earlier versions have no such check
		// here, so the result is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		else
		{
			result = true;
		}
		
		return result;
	}
	
	private void startRefreshSpinner()
	{
		// Expands the refresh item's action view when the item exists. Otherwise the request is
		// remembered in progressPending for onCreateOptionsMenu.
		boolean startPending = true;
		
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			startPending = false;
		}
		
		progressPending = startPending;
	}
	
	private void stopRefreshSpinner()
	{
		// Collapses the action view when the item exists and drops any remembered start.
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		
		progressPending = false;
	}
	
	private boolean isPhoneAvailable()
	{
		// With no TelephonyManager the device counts as a phone. PHONE_TYPE_NONE, as on devices
		// without telephony, gives false.
		boolean result = true;
		TelephonyManager tm = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		
		if (tm != null)
		{
			result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		
		return result;
	}
	
	private boolean isNewHtml(String html)
	{
		// False for null or for a URI equal to lastBadHtml, true for anything else.
		boolean result = false;
		
		if (html != null)
		{
			if (html.equals(lastBadHtml) == false)
			{
				result = true;
			}
		}

		return result;
	}
	
	private boolean cacheFileExists(String fileName)
	{
		// False when the cache service is unbound or the name is empty. Otherwise it checks for
		// the file at the path the service builds for that name.
		return cacheService != null && fileName != null && fileName.length() > 0 &&
				new File(cacheService.getCachePath(fileName)).exists();
	}
	
	// Checks the cache records of the playlist's items against the files on disk, in place of a
	// check that is still running
	private void startCacheSync()
	{
		// A sync still running is cancelled, and the new task gets this activity so it can read
		// the playlist and both services.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}
	
	private void showToast(final String message)
	{
		if (message != null && message.length() > 0)
		{
			// Null or empty messages are ignored.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	private void requestWriteSettingsPermission(final int type,
			final int index)
	{
		// The action and index are kept so that onActivityResult can finish the request after the
		// settings screen returns.
		pendingRequestCode = type;
		pendingItemIndex = index;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					// OK opens the system write-settings screen for this package with request code
					// 50, which onActivityResult checks for. Cancel or the back key clear the
					// pending action.
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					
					intent.setData(Uri.parse("package:com.mivorio.dev665279.app975260"));
					startActivityForResult(intent, 50);
					break;
					
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}
	
	@Override protected void onActivityResult(int requestCode,
			int resultCode, Intent data)
	{
		// Back from the write-settings screen: when writing is now allowed, the pending action
		// continues to the storage-permission step; otherwise it is dropped. The result is passed
		// to the superclass in every case.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingItemIndex != -1)
				{
					setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void setRingtoneWithPermission(int type, int index)
	{
		// Also stored here, because the storage-permission result arrives later in
		// onRequestPermissionsResult.
		pendingRequestCode = type;
		pendingItemIndex = index;
		
		// Without storage permission, a rationale dialog is shown first when the system asks for
		// one, and the permission is then requested. The request code is the action type, so
		// onRequestPermissionsResult can map the answer back.
		if (ContextCompat.checkSelfPermission(this,
			    Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
		        PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio257906.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
							break;
							
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
				
				return;
			}
			
			ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
		            type);
		}
		else
		{
			// Permission already granted: the type is mapped to its RingtoneManager type and the
			// pending action is cleared.
			switch (type)
			{
			case SET_RINGTONE:
				setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
				
			case SET_NOTIFICATION_SOUND:
				setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
				
			case SET_ALARM_SOUND:
				setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}
	
	@Override public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults)
    {
        // The request code is the SET_* id given to requestPermissions. On a grant, the stored
        // pendingItemIndex is applied with the matching type. The pending fields are cleared
        // whatever the result and whatever the code.
        switch (requestCode)
        {
        case SET_RINGTONE:
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
            	setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
            
        case SET_NOTIFICATION_SOUND:
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
            	setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
            
        case SET_ALARM_SOUND:
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
            	setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
            
        default:
        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        	break;
        }
        
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }
	
	private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder =
		        new AlertDialog.Builder(this);
		// One listener serves both buttons, so listeners tell them apart by the which argument.
		AlertDialog b =
    			builder.setMessage(message)
    				.setPositiveButton(android.R.string.ok, listener)
    				.setNegativeButton(android.R.string.cancel, listener)
    				.setOnCancelListener(cancelListener)
    				.create();

		b.show();
	}
	
	
	private void setAsRingtone(int playlistIndex, int type)
	{
		// Needs mounted external storage, a valid index and a track that is not a live stream. A
		// ringtone also needs phone hardware. The item, the playlist folder and the type go to
		// SetRingtoneService.
		String state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				
				if (playlist.isValidIndex(playlistIndex))
				{
					item = playlist.getItem(playlistIndex);
				}
				
				if (item != null)
				{
					// getTypeLabel names the sound kind in the message, and throws for any type
					// other than the three RingtoneManager types used here.
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getTypeLabel(type)), Toast.LENGTH_LONG).show();
					}
					else
					{
						if (isPhoneAvailable() || type != RingtoneManager.TYPE_RINGTONE)
						{
							Intent actionIntent = new Intent(this, SetRingtoneService.class);
							actionIntent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM", item);
							actionIntent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							actionIntent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE", type);
							
							startService(actionIntent);
						}
						else
						{
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
							getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	
	private void updatePlayPauseButtons(boolean inUse)
	{
		// The pause button shows only when the caller says playback is active and the service is
		// playing this playlist; otherwise the play button shows. Exactly one of the two is
		// visible.
		boolean playlistIsPlaying = (inUse && isPlayingPlaylist());
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			if (playlistIsPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			if (playlistIsPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private String describeTrack(AudioItem track)
	{
		// Builds the "listening to" text from the title, then the non-empty album, artist and year
		// in brackets, then the URI for a remote track. For example, title "Song", album "A",
		// artist "B" and an empty year give "Song (A, B)", and a year of "1999" alone gives "Song
		// (1999)".
		String name = "";

		if (track != null)
		{
			String text = track.title;
			
			if (text != null && text.length() > 0)
			{
				String album = track.album;
				String artist = track.artist;
				String extra = track.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasExtra = (extra != null && extra.length() > 0);
				
				if (hasAlbum || hasArtist || hasExtra)
				{
					String extraInfo = text + " (";
					
					if (hasAlbum)
					{
						extraInfo += album;
						
						if (hasArtist)
						{
							extraInfo += ", " + artist;
						}
						
						if (hasExtra)
						{
							extraInfo += ", " + extra;
						}
					}
					else if (hasArtist)
					{
						extraInfo += artist;
						
						if (hasExtra)
						{
							extraInfo += ", " + extra;
						}
					}
					else if (hasExtra)
					{
						extraInfo += extra;
					}
					
					text = extraInfo + ")";
				}
				
				if (track.isRemote())
				{
					if (text.length() > 0)
					{
						text += " ";
					}
					
					text += track.uri;
				}
			
				name = text;
			}
			else
			{
				// Without a title, the URI is used, or an empty name when there is none.
				String url = track.uri;
				
				if (url != null && url.length() > 0)
				{
					name = track.uri;
				}
			}
		}
		
		// The result is wrapped in the listening_to string in every case, including an empty name.
		return getString(R.string.listening_to, name);
	}
	
	private void applyToolbarTheme(int toolbarTextColor)
	{
		// With -1 the control colour comes from the toolbar theme's text colour, and stays
		// unchanged when the attribute does not resolve.
		if (toolbarTextColor == -1)
		{
			int attrResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			
			if (attrResId != 0)
			{
				controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrResId));
			}
		}
		else
		{
			controlColor = toolbarTextColor;
		}
		
		// The accent starts equal to the control colour and is replaced by the theme's accent when
		// the attribute resolves.
		accentColor = controlColor;
		int attrResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		
		if (attrResId != 0)
		{
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attrResId), controlColor);
		}
		
		// Tints the play, pause and stop icons and colours the title and time text with the
		// control colour.
		ImageView iv = (ImageView)findViewById(R.id.play);
		
		if (iv != null)
		{
			iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		
		iv = (ImageView)findViewById(R.id.pause);
		
		if (iv != null)
		{
			iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView sv = (TextView)findViewById(R.id.track_title);
		
		if (sv != null)
		{
			sv.setTextColor(controlColor);
		}
		
		TextView tv = (TextView)findViewById(R.id.time_current);
		
		if (tv != null)
		{
			tv.setTextColor(controlColor);
		}
		
		iv = (ImageView)findViewById(R.id.stop);
		
		if (iv != null)
		{
			iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		// Applies the mode to both the local and the service playlist, then stores its name for
		// getPlaylistMode.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}
		
		SharedPreferences prefs = getAudioPrefs();
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a getPlaylistMode call straight after this reads
				// the new value.
				editor.commit();
		    }
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}	
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		// The service sets its own repeat mode. The local playlist and the stored preference are
		// updated as well.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		
		SharedPreferences prefs = getAudioPrefs();
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
		    }
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}	
	}
	
	private String getTypeLabel(int type)
	{
		int labelResId;
		
		// Maps RingtoneManager types to label strings and throws IllegalArgumentException for any
		// other value.
		switch (type)
		{
		case RingtoneManager.TYPE_ALARM:
			labelResId = R.string.alarm_sound;
			break;
			
		case RingtoneManager.TYPE_NOTIFICATION:
			labelResId = R.string.notification_sound;
			break;
			
		case RingtoneManager.TYPE_RINGTONE:
			labelResId = R.string.ringtone;
			break;
			
		default:
			String message = "Invalid type: " + type;
			throw new IllegalArgumentException(message);
		}
		
		return getString(labelResId);
	}
	
	private void setTitleText(String text)
	{
		// The text is recorded even when the view is missing, so it can be saved and restored
		// later.
		statusText = text;
		
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}
	
	private void setTimeText(String text)
	{
		// The time view is looked up the first time it is needed.
		if (timeView == null)
		{
			timeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (timeView != null)
		{
			timeView.setText(text);
		}
	}
	
	private void playTrack(final int playlistIndex)
	{
		// Marks the track as current, then takes the item from the adapter. Nothing is sent when
		// the adapter has no such item or the service is not connected.
		if (playlist != null)
		{
			playlist.setCurrentIndex(playlistIndex);
		}
		
		PlaylistAdapter adapter =
			(PlaylistAdapter)recyclerView .getAdapter();
		
		AudioItem trackItem = null;
		trackItem = 
			(adapter != null
				? adapter.getItem(playlistIndex)
				: null);
		
		// The service gets this playlist, auto-play off, and a play intent for the index.
		if (trackItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent i = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			i.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", playlistIndex);
			startService(i);
			
			// Clearing titleView makes updateNowPlayingUi set the title from the new track.
			titleView = null;
			
			// When the service is not bound, it is bound with the same play intent and the UI
			// updates on connection; otherwise the UI updates now.
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(i, playerConnection,
						Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateNowPlayingUi();
			}
		}
	}

	private void updateNowPlayingUi()
	{
		// Acts only while the service is playing this playlist.
		if (audioService != null && isPlayingPlaylist())
		{
			if (audioService.hasTrack())
			{
				// The title is set only when titleView is null, which happens after playTrack,
				// onStop or before the first lookup.
				if (titleView == null)
				{
					setTitleText(audioService.getNowPlayingText());
				}
				
				int position = audioService.getPosition();
				String timeString = (position != -1 ? TimeFormatter.format(position) : "0:00");
				setTimeText(timeString);
				
				if (audioService.isPlaying() && timeView != null)
				{	
					// Removing before posting keeps a single progress chain running even when this
					// is called repeatedly.
					timeView.removeCallbacks(progressUpdater);
					timeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}
			
			boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons(isPlaying);
		}
	}
	
	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		// Used by the stream lookup paths. The lookup state is cleared at once, and the dialog
		// work is posted to the handler.
		infoTask = null;
		trackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_TRACKINFO);
					String shoutcast = "";
					
					// Stream details are built only for info that is not null and is not the
					// StreamInfo.empty() instance. The dialog title becomes the item title, two
					// line breaks, then the song title when one is given.
					if (info != null && info != StreamInfo.empty())
					{
						String eol = System.getProperty("line.separator");
						
						if (info.getSongTitle().length() > 0)
						{
							infoTitle = item.title + eol + eol + info.getSongTitle();
						}
						else
						{
							infoTitle = item.title;
						}
						
						// Status reads online for any non-zero status. Then follow listener
						// counts, peak, maximum and bitrate, one per line.
						shoutcast = getString(
								(info.status != 0 ? R.string.metadata_status_online :
									R.string.metadata_status_offline)) + eol;
						shoutcast += getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners) + eol;
						shoutcast += getString(R.string.metadata_peak_listeners,
								info.peakListeners) + eol;
						shoutcast += getString(R.string.metadata_max_listeners,
								info.maxListeners) + eol;
						shoutcast += getString(R.string.metadata_bitrate,
								info.bitrate);
					}
					else
					{
						infoTitle = item.title;
					}
					
					infoShoutcast = shoutcast;
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACKINFO);
					isNewHtml(item.uri);
				}
			});
		}
	}
	
	private void syncPlaylistWithService(Playlist newPlaylist)
	{
		// Gives the new playlist to the service, first carrying over the service's current track
		// when the service holds the same playlist in a form that does not match. When the service
		// holds a different playlist, nothing is handed over.
		if (audioService != null && newPlaylist != null)
		{
			Playlist currentPlaylist = audioService.getPlaylist();
			
			if (currentPlaylist != null)
			{
				// Playlist.ensureInitialized runs before the matches comparison.
				Playlist.ensureInitialized();
				
				if (currentPlaylist.matches(playlist) == false)
				{
					if (currentPlaylist.isSameAs(newPlaylist) == false)
					{
						return;
					}
					
					// The service playlist's index is kept if it still points at the service's
					// current item. Otherwise the item is searched for in the new playlist, first
					// as an item and then by URI; an item found at 5 makes 5 the new current
					// index.
					int index = currentPlaylist.getCurrentIndex();
					
					if (index == -1 ||
							AudioItem.areSame(currentPlaylist.getItem(index),
									audioService.getCurrentItem()) == false)
					{
						AudioItem currentItem = audioService.getCurrentItem();
						
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					
					// An index of -1 or one outside the new list leaves the new list's current
					// index unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				
				// The new playlist takes the service's playback state whenever the service already
				// had a playlist.
				newPlaylist.playbackState = audioService.getState();
			}
			
			// Reached whenever the service's playlist is null, matches, or is the same playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	
	private void savePlaylist()
	{
		// Asks the manager to save the current playlist to the activity's JSON file.
		Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257906.PlaylistManager.action.SAVE", null, this,
				Radio257906_PlaylistManager.class);
		
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",
				"Radio257906_playlist.json");
		
		// The manager takes the playlist from this static slot, so it must be set before the
		// service starts.
		Radio257906_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	private void loadPlaylist(long maxAgeMillis)
	{
		// Asks the manager to load the JSON file. The answer arrives as PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257906.PlaylistManager.action.LOAD", null, this,
				Radio257906_PlaylistManager.class);
		
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",
				"Radio257906_playlist.json");
		
		// Passed as milliseconds, such as the one-day value used by onCreate and onRestart.
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		
		startService(intent);
	}
	
	
	private void expandPlaylist()
	{
		// Gives the manager an empty playlist with the path, source, modes and id used in
		// onCreate, plus the four resource-array ids to fill it from. It asks for a save after
		// expanding and starts the spinner.
		Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257906.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio257906_PlaylistManager.class);
		
		Playlist.PlaylistBuilder playlistBuilder =
			new Playlist.PlaylistBuilder(this);
		
		playlistBuilder.path = "Radio257906/radio_playlist_975260_665279_257906";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getPlaylistMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.id = getClass().getName();
		
		// The seed playlist goes through the same static slot that savePlaylist uses.
		Radio257906_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio257906_track_files);
		
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio257906_track_titles);
		
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio257906_track_descriptions);
		
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio257906_track_types);
		
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",
				"Radio257906_playlist.json");
		
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}
	
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		// The stored name comes first, and Enum.valueOf throws if it names no ShuffleMode. Without
		// a stored name, the local playlist's mode is used, then the service's, then SEQUENTIAL.
		String storedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
		
		if (storedMode != null)
		{
			mode = Playlist.ShuffleMode.valueOf(storedMode);
		}
		
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}
	
	private void savePlaybackState()
	{
		// Without a layout manager nothing is saved.
		if (layoutManager == null)
		{
		}
		else
		{
			// The first fully visible row is stored, and -1, for an empty or unlaid list, becomes
			// 0. refreshPlaylistView scrolls back to it.
			int listIndex =
				layoutManager.findFirstCompletelyVisibleItemPosition();
			
			if (listIndex == -1)
			{
				listIndex = 0;
			}
			
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					
					// The playback state name and current index are stored only when a playlist
					// exists.
					if (playlist != null)
					{
						editor.putString("playerState",
								playlist.playbackState.name());
						
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					
					editor.commit();
			    }
			}
		}
	}
	
	private boolean isPlayingPlaylist()
	{
		// True only when the service holds a playlist that isSameAs this activity's playlist.
		return (audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()));
	}
	
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}
		
		// Creates the adapter on the first call, with this activity as its click and menu
		// listener, and otherwise points the existing adapter at the current playlist.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist, R.layout.audio_list_row_radio257906));
		}
		else
		{
			PlaylistAdapter adapter =
				(PlaylistAdapter)recyclerView.getAdapter();
			
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		
		// Scrolls back to the row saved by savePlaybackState, 0 if none.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);
			
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		// Auto-play needs both a playlist and a connected service. Without them the pending flags
		// stay set for the service connection to use.
		if (playlist == null || audioService == null)
		{
			return;
		}
		else if (autoPlayTrack >= 0)
		{
			// An explicit track from the launch intent takes precedence over track 0. Either plays
			// only when the service is stopped, or paused on another playlist, so music already
			// playing is not interrupted.
			Playlist currentPlaylist =
				audioService.getPlaylist();
			
			boolean samePlaylist =
				playlist.isSameAs(currentPlaylist);
			
			if (audioService.isStopped() ||
					(audioService.isPaused() && !samePlaylist))
			{
				playTrack(autoPlayTrack);
			}
			
			// The explicit track is used once whether or not it played.
			autoPlayTrack = -1;
		}
		else if (autoPlayPending)
		{
			Playlist currentPlaylist =
				audioService.getPlaylist();
			
			boolean samePlaylist =
				playlist.isSameAs(currentPlaylist);
			
			if (audioService.isStopped() ||
					(audioService.isPaused() && !samePlaylist))
			{
				playTrack(0);
			}
		}
		
		// Cleared after any attempt that got past the check above.
		autoPlayPending = false;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder must be a ServiceBinder whose serviceRef yields an AudioService.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound =  true;
			// The UI refreshes as soon as the service is known, and blinking resumes if it is
			// paused on this playlist.
			updateNowPlayingUi();
			
			if (audioService != null && isPlayingPlaylist())
			{
				AudioService.PlaybackState state = audioService.getState();
				
				if (state == AudioService.PlaybackState.Paused &&
						blinkHelper != null)
				{
					blinkHelper.start();
				}
			}
			
			if (playlist == null || audioService == null)
			{
				;
			}
			else
			{
				Playlist currentPlaylist =
					audioService.getPlaylist();
				
				// A service with no playlist, or an empty one, takes this activity's playlist.
				// When both are the same playlist, the activity adopts the service's instance, so
				// both share one current index and state, and the adapter is repointed.
				if (currentPlaylist == null ||
						currentPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(currentPlaylist))
				{
					playlist = currentPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					
					PlaylistAdapter adapter = null;
					adapter =
						(PlaylistAdapter)recyclerView.getAdapter();
					
					if (adapter != null)
					{
						adapter.setPlaylist(currentPlaylist);
					}
				}
				
				// Like refreshPlaylistView, this path plays only when the service is stopped, or
				// paused on another playlist.
				boolean mayStart = (audioService.isStopped() ||
						(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())));
				
				// The explicit track is tried before track 0, and both pending flags are cleared
				// afterwards.
				if (autoPlayTrack >= 0)
				{
					if (mayStart)
					{
						playTrack(autoPlayTrack);
					}
					
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (mayStart)
					{
						playTrack(0);
					}
					
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};
	
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder must be a ServiceBinder whose serviceRef yields an AudioCacheService.
			cacheService =
				(AudioCacheService)((ServiceBinder)service).serviceRef.get();
			
			cacheBound = true;
			// Switches to the shared cache file, then asks for this activity's records before
			// checking them against the playlist.
			cacheService.switchFile("audio_cache.dat");
			
			String cacheFile = "Radio257906_cache.dat";
			cacheService.requestLoad(cacheFile);
			startCacheSync();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Clears the bound flag and any pending loader.
			cacheBound = false;
			pendingTask = null;
		}
	};
	

   /**
    * Callback for the metadata and remote lookups. onError reports through onInfoReady(null), so
    * every outcome ends in the info dialog.
    */
   class MetadataListener implements TrackInfoCallback
   {
      MetadataListener(final Activity activity, final AudioItem item)
      {
         this.activity = activity;
         this.item = item;
      }
      
	  public void onError(String error) {
		   infoTask = null;
		   trackInfoItem = null;
		   onInfoReady(null);
		}
		
		/**
		 * The work is posted to the handler, so the dialog calls run on the handler's looper
		 * whichever thread reports the result.
		 */
		public void onInfoReady(final StreamInfo metadata)
		{
			handler.post(new Runnable() {
				public void run()
				{
					infoTask = null;
		   			trackInfoItem = null;
				   	removeDialog(Radio257906.DIALOG_GETTING_TRACKINFO);
					String shoutcast = "";
					
					// Without metadata, the dialog shows the item's title and description, with a
					// stream note for live streams. With metadata, its title, artist, album and
					// year are shown.
					if (metadata == null)
					{
						if (item.type.isLiveStream())
						{
							shoutcast = getString(R.string.metadata_is_shoutcast);
						}
						
						infoTitle = item.title;
						infoArtist = "";
						infoAlbum = "";
						infoYear = "";
						infoShoutcast = shoutcast;
						infoDescription = item.description;
						trackInfoScrollY = 0;
						
						showingTrackInfo = true;
						showDialog(Radio257906.DIALOG_TRACKINFO);
					}
					else
					{
						infoTitle = metadata.title;
						infoArtist = metadata.artist;
						infoAlbum = metadata.album;
						infoYear = metadata.year;
						infoShoutcast = shoutcast;
						infoDescription = item.description;
						trackInfoScrollY = 0;
						
						showingTrackInfo = true;
						showDialog(Radio257906.DIALOG_TRACKINFO);
					}
				}
			});
		}
		
		private final Activity activity;
		private final AudioItem item;
    }
    
    
    /**
     * Callback for the stream-status lookup. Both outcomes go through showTrackInfo, and an error
     * passes null info so only the station title and description appear.
     */
    class StreamInfoListener implements TrackInfoCallback
    {
    	public void onError(String error) {
		    infoTask = null;
		    trackInfoItem = null;
		   	showTrackInfo(item, null);
		}
    	
    	public void onInfoReady(StreamInfo result)
    	{
    		showTrackInfo(item, result);
    	}
    	
        StreamInfoListener(final Activity activity, final AudioItem item)
        {
        	this.activity = activity;
        	this.item = item;
        }
    	private final Activity activity;
    	private final AudioItem item;
    }
    /**
     * Posted when there is no track to look up; it dismisses the progress dialog and clears the
     * lookup state.
     */
    class NoTrackRunnable implements Runnable
    {
        public void run()
        {
			removeDialog(Radio257906.DIALOG_GETTING_TRACKINFO);
			infoTask = null;
			trackInfoItem = null;
        }
        
        NoTrackRunnable(final Activity activity)
        {
        	this.activity = activity;
        }
        
        private final Activity activity;
    }

    /**
     * Posted when an asset cannot be opened. It dismisses the progress dialog, clears the lookup
     * state and shows a toast naming the asset URI.
     */
    class AssetErrorRunnable implements Runnable
    {
        public void run()
        {
			String errorString = getString(R.string.error_on_audio_asset,
					item.uri, "localhost",
					getString(R.string.unknown_error));
			
			removeDialog(Radio257906.DIALOG_GETTING_TRACKINFO);
			
			infoTask = null;
			trackInfoItem = null;
			showToast(errorString);
        }
        
        AssetErrorRunnable(final Activity activity, final AudioItem item)
        {
        	this.activity = activity;
        	this.item = item;
        }
        
    	final Activity activity;
    	private final AudioItem item;
    }

	
	/**
	 * Checks the cache records of the playlist's items against the files on disk and the service's
	 * playback state. It returns whether any record changed, so that onPostExecute knows whether
	 * to redraw.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
		
		Radio257906 activity;
		
		@Override
		protected final Boolean doInBackground(Object... params)
		{
			// The playlist and both services are read through the activity.
			Playlist playlist = activity.playlist;
			boolean changed = false;
			
			if (playlist != null && activity.cacheService != null)
			{
				// Whether queued downloads may start now is read once for the whole pass.
				boolean queuedAllowed = NetworkState.isDownloadAllowed();
				
				// With the player service connected, records are also checked for playback state.
				// Without it, only the saved and downloaded flags are checked against the files.
				if (activity.audioService != null)
				{
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// Only the service's current item counts as playing, and only when the service
					// plays this playlist.
					AudioItem currentItem = (isCurrentPlaylist ? activity.audioService.getCurrentItem() :
						AudioItem.empty());
					
					int playlistSize = activity.playlist.size();
					changed = false;
					
					// Every iteration checks for cancellation, so a cancelled sync stops between
					// items.
					for (int i = 0; i < playlistSize && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						
						if (item == null)
						{
							continue;
						}
						
						String key = item.uri;
						// When the service plays another playlist, currentItem is
						// AudioItem.empty(). The isCurrentPlaylist test below also keeps any item
						// from counting as playing.
						boolean isCurrentItem = item.isSameAs(currentItem);
						
						// Items the cache does not track skip the file checks but can still get a
						// playback state below.
						if (activity.cacheService.isTracked(key))
						{
							CacheItem cacheItem =
								activity.cacheService.getItem(key);
							
							// A saved item stays saved only while its file still exists.
							if (cacheItem.saved)
							{
								if (!activity.cacheFileExists(cacheItem.fileName))
								{
									activity.cacheService.setItemSaved(key, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A finished download is marked saved if its file exists.
								// Otherwise its record goes back to NONE.
								if (activity.cacheFileExists(cacheItem.fileName))
								{
									activity.cacheService.setItemSaved(key, true);
								}
								else
								{
									activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
								}
								
								changed = true;
							}

							// A QUEUED item starts downloading when downloads are allowed and the
							// item is downloadable and not a live stream.
							CacheItem.CacheState state = cacheItem.state;
							
							if (queuedAllowed &&
									state == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() &&
										!item.type.isLiveStream())
								{
									activity.cacheService.downloadFile(item.uri);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) &&
									(!isCurrentPlaylist || !isCurrentItem))
							{
								// A PLAYING or STREAMING record that is not the current item
								// becomes STOPPED.
								activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						
						// The current item's record follows the service: STREAMING or PLAYING
						// while it plays, PAUSED while paused. Any other state, such as stopped,
						// leaves the record alone.
						if (isCurrentPlaylist && isCurrentItem)
						{
							CacheItem.CacheState cacheState;
							
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									cacheState = CacheItem.CacheState.STREAMING;
								}
								else
								{
									cacheState = CacheItem.CacheState.PLAYING;
								}
							}
							else
							{
								if (!activity.audioService.isPaused())
								{
									continue;
								}
								
								cacheState = CacheItem.CacheState.PAUSED;
							}
							
							activity.cacheService.setItemStatus(key, cacheState);
							changed = true;
						}
					}
				}
				else
				{
					// Same saved and downloaded checks without the playback part. An item counts
					// as changed only when one of its flags was updated.
					int playlistSize = activity.playlist.size();
					changed = false;
					
					for (int i = 0; i < playlistSize && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						
						if (item == null)
						{
							continue;
						}
						
						String key = item.uri;
						
						if (!activity.cacheService.isTracked(key))
						{
							continue;
						}
						
						CacheItem cacheItem = activity.cacheService.getItem(key);
						
						if (cacheItem.saved)
						{
							if (activity.cacheFileExists(cacheItem.fileName))
							{
								continue;
							}
							
							activity.cacheService.setItemSaved(key, false);
						}
						else
						{
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
							{
								continue;
							}
							
							if (activity.cacheFileExists(cacheItem.fileName))
							{
								activity.cacheService.setItemSaved(key, true);
							}
							else
							{
								activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
							}
						}
						
						changed = true;
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}

			// Carries the changed flag to onPostExecute.
			return new Boolean(changed);
		}
		
		@Override
		protected final void onPostExecute(Boolean result)
		{
			// The list is redrawn only when the sync was not cancelled and changed something.
			if (!isCancelled() && result && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter =
					activity.recyclerView.getAdapter();
				
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * Lowercasing "Radio" and appending "_event" gives "radio_event".
	 */
	private static String getEventKey()
	{
		return "Radio".toLowerCase() + "_event";
	}
	
	/**
	 * Negative indices are ignored; any other row is played through playTrack.
	 */
	@Override
	public final void onItemClick(int index)
	{
		if (index < 0)
		{
			return;
		}
		
		playTrack(index);
		getEventKey();
		getActivityTitleForAnalytics();
	}
	

	/**
	 * Each entry uses the action as its group id and the playlist index as its item id, which
	 * onContextItemSelected reads back. Nothing is added without a playlist or for an invalid
	 * index.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int index)
	{
		if (playlist == null)
		{
			return;
		}
		else if (playlist.isValidIndex(index) == false)
		{
			return;
		}

		// With no item at the index, the header falls back to a generic title and the info entry
		// is left out.
		AudioItem track = playlist.getItem(index);
		
		if (track != null)
		{
			menu.setHeaderTitle(track.title);
			menu.add(TRACK_INFO, index, 0,
					R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		// The ringtone entry also needs phone hardware, the same condition setAsRingtone checks.
		if (ringtoneEnabled && isPhoneAvailable()) 
		{
			menu.add(SET_RINGTONE, index, 0,
					R.string.audio_context_menu_ringtone);
		}
		
		if (notificationEnabled)
		{
			menu.add(SET_NOTIFICATION_SOUND, index, 0,
					R.string.audio_context_menu_notification_sound);
		}
		
		if (alarmEnabled)
		{
			menu.add(SET_ALARM_SOUND, index, 0,
					R.string.audio_context_menu_alarm_sound);
		}
		
		if (shareEnabled)
		{
			menu.add(SHARE_SOUND, index, 0,
					R.string.audio_context_menu_share);
		}
	}
}
