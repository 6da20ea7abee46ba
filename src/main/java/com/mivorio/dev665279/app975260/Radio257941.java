/*
 * Shows a radio playlist in a RecyclerView and controls playback by binding to AudioService and
 * sending it intents, while a bound AudioCacheService keeps per-track download and playback marks.
 * The playlist is built straight from string-array resources, or, when those resources are
 * expandable, it is loaded, expanded and saved in the background by Radio257941_PlaylistManager,
 * which answers through local broadcasts handled by PlaylistManagerReceiver. onStart binds both
 * services and registers three receivers, and onStop saves, unbinds and unregisters them, so every
 * start and stop pair rebuilds these connections. An auto-play request from the launch intent is
 * used once, by whichever of onServiceConnected or updatePlaylistView first sees both a playlist
 * and a connected service. Context-menu actions set ringtones through a permission chain, share
 * tracks, manage cached files and open a track-info dialog that background tasks fill in.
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

public class Radio257941 extends MivorioActivity
	implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener, View.OnClickListener
{
	/**
	 * -1 means the id has not been looked up yet; onCreate fills it once from AppInfo, and both
	 * share paths use it for their fallback text.
	 */
	int appNameId = -1;
	private static boolean enabled = true;
	protected RecyclerView recyclerView;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable is its only
     * caller here.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    protected LinearLayoutManager layoutManager;

	private Playlist playlist;
	/**
	 * onStart overwrites this with the player type from PodcastPreferences, so STREAM only holds
	 * before the first start.
	 */
	private PlayerType playbackSource = PlayerType.STREAM;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private int toolbarColor;
	/**
	 * The last text passed to setTrackTitle, kept even when the title view is absent; it is saved
	 * in the instance state and put back on the title line in onCreate, and the Stopped handling
	 * compares it to the no_track string.
	 */
	private String statusText;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private MenuItem refreshItem;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheLoader cacheSession;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
	 */
	private boolean configRetained;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is true
	 * whenever the playlist is expandable and survives recreation through the bundle.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when a refresh animation was asked for before the menu, and so refreshItem, existed;
	 * onCreateOptionsMenu replays the animation once it finds the item.
	 */
	private boolean startProgressWhenReady;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * At most one sync runs: startCacheSync cancels any previous task before starting a new one,
	 * and onStop cancels the current one.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * True only for a fresh launch that did not come from a notification; it is cleared after the
	 * first chance to start track 0, so a later rebind or playlist reload does not restart
	 * playback.
	 */
	private boolean startFromFirst;
	/**
	 * These two hold a ringtone request while permission dialogs or the system settings screen are
	 * open; -1 in either means no request is pending, and every outcome path resets both.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * The three ringtone request codes also serve as the permission request codes, which is why
	 * onRequestPermissionsResult switches on the same values.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;
	private static final int REQUEST_CHANGE_SETTINGS_PERMISSION = 50;
	/**
	 * Ids of the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Context-menu group ids pick the action in onContextItemSelected, while each item's id
	 * carries the playlist position it acts on; MENU_SHARE shares this numbering with the groups.
	 */
	private static final int MENU_GROUP_SET_RINGTONE = 1;
	private static final int MENU_GROUP_SET_NOTIFICATION = 2;
	private static final int MENU_GROUP_SET_ALARM = 3;
	private static final int MENU_GROUP_GET_TRACK_INFO = 6;
	private static final int MENU_GROUP_PLAY_WHEN_DOWNLOADED = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_CACHE_PLAY = 14;
	private static final int MENU_GROUP_STREAM_PLAY = 15;
	private static final int MENU_GROUP_CACHE_PAUSE = 16;
	private static final int MENU_GROUP_CACHE_STOP = 17;
	private static final int MENU_GROUP_CLEAR_CACHED_DATA = 18;
	private static final int MENU_GROUP_DELETE_CACHED_FILE = 19;
	private static final int MENU_SHARE = 4;
	/**
	 * Created on the first showToast call and reused, so each new message resets the text of one
	 * Toast object rather than making another.
	 */
	private Toast toast = null;
	private int accentColor = 0xDFFFFFFF;
	private int accentTintColor = 0xDFFFFFFF;
	/**
	 * serviceBound turns true only in onServiceConnected; bindRequested stops onStart and
	 * playTrack from issuing a second bind while one is pending, and onStop resets both after
	 * unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	private AudioService audioService;
	AudioItem selectedItem;
	TrackInfoTask trackInfoTask;
	private AudioCacheService cacheService;
	private boolean cacheBound;

	/**
	 * These flags decide both which context-menu entries onCreateTrackMenu adds and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	private View trackInfoView;
	/**
	 * True while the track-info dialog should show; onPrepareDialog fills the dialog only when it
	 * is set, and when it is restored as true onCreate loads the playlist with a zero age limit.
	 */
	boolean showingTrackInfo;
	/**
	 * The visibility the next blink tick will give the time label.
	 */
	private boolean blinkVisible = false;
	private BlinkTimer blinkTimer;

	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Filled by showTrackInfo or the fallback paths in onPrepareDialog, read when the info dialog
	 * is prepared, and saved in the instance state so a recreated dialog shows the same values.
	 */
	String trackAlbum;
	String trackArtist;
	String trackShoutcast;
	String trackTitle;
	String trackYear;
	String trackDescription;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, read only on a fresh creation; -1
	 * means no request.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied after
	 * layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * isNewHtml compares a live stream's uri with this value, and a stream info fetch starts only
	 * when they differ; it is kept across recreation.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resources need the playlist manager; it picks between building the list
	 * in place and loading it in the background, and gates saving and reloading in onStop and
	 * onRestart.
	 */
	private boolean playlistExpandable;

	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder exposes the service through serviceRef; the code that follows checks
			// audioService for null before using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// refreshPlaybackDisplay only acts when the service holds this activity's playlist, so
			// here it updates the controls for a session that was already running before binding.
			refreshPlaybackDisplay();
			// A session paused on this playlist gets the blinking time label right after binding,
			// the same as when a Paused state broadcast arrives.
			if(audioService != null && isPlayingCurrentPlaylist() &&
				(audioService.getState() == AudioService.PlaybackState.Paused))
			{
				if(blinkTimer != null)
				{
					blinkTimer.start();
				}
			}

			if(playlist != null && audioService != null)
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				// A service with no playlist or an empty one gets this activity's list, with
				// auto-play off so handing it over does not start sound.
				if(currentPlaylist == null || currentPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else
				{
					if(playlist.isSameAs(currentPlaylist))
					{
						// When the service already holds a playlist isSameAs this one, the activity
						// adopts the service's instance. Index and playback state then live in one
						// object, and the adapter is pointed at it too. A different, unrelated
						// service playlist is left untouched.
						playlist = currentPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}

				// A pending auto-play request runs once, then is cleared together with
				// startFromFirst. A later rebind in onStart then does not restart playback. As in
				// updatePlaylistView, it plays only if the service is stopped, or paused on a
				// different playlist.
				boolean mayPlay = audioService.isStopped() ||
					(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				if(autoPlayTrack >= 0)
				{
					if(mayPlay)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					startFromFirst = false;
				}
				else if(startFromFirst)
				{
					if(mayPlay)
					{
						playTrack(0);
					}
					startFromFirst = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; the audioService reference itself stays until onDestroy
			// sets it to null.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// The cache is pointed at its data file before this activity's records are loaded, and
			// only then does the sync start, because CacheSyncTask reads cacheService and does
			// nothing useful until it is set.
			cacheService.switchFile("audio_cache.dat");
			cacheService.requestLoad("Radio257941_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Dropping cacheBound makes the next onStart bind the cache service again.
			cacheBound = false;
			cacheSession = null;
		}
	};

	/**
	 * The blink timer is made once per activity instance; the Paused state starts it, the other
	 * states stop it, and onDestroy stops it for good.
	 */
	public Radio257941()
	{
		// Each tick flips the time label's visibility, so a paused track's time blinks.
		// start and stop decide when ticks happen.
		blinkTimer = new BlinkTimer(new Runnable()
		{
			@Override
			public void run()
			{
				if(timeCurrentView != null)
				{
					// The label takes the current flag and then the flag flips, so starting from
					// false the first tick hides the time, the second shows it, and so on.
					timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});
	}

	/**
	 * Sets the playlist's current index first, then starts playback only when the adapter has an
	 * item at that index and the service is connected; otherwise only the index moves.
	 */
	private void playTrack(int index)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
		if(item != null && audioService != null)
		{
			// The service gets this activity's playlist object, so index changes made here and by
			// the service are seen in one place.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", index);

			// Starting the service as well as binding keeps it running after the activity unbinds
			// in onStop.
			startService(intent);

			// Clearing the cached title view makes refreshPlaybackDisplay look it up again and set
			// the new now-playing text, since it only sets the title when this field is null.
			trackTitleView = null;

			// Without a live binding the same play intent is used to bind; onServiceConnected then
			// refreshes the display once the connection arrives.
			if(!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackDisplay();
			}
		}
	}

	/**
	 * Polls the service position and shows it in the seek bar and time label; it posts itself
	 * again after 1000 ms only while the service is playing, so the loop ends on its own at pause
	 * or stop.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService != null)
			{
				// seekBar is only looked up when a Stopped state arrives and is cleared in onStop,
				// so the branch without a seek bar is the usual one.
				if(seekBar != null)
				{
					int position = audioService.getPosition();
					// -1 means the service has no position, and the label then shows 0:00.
					if(position != -1)
					{
						seekBar.setProgress(position);

						String positionText = TimeFormatter.format(position);
						setTimeText(positionText);
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					int position = audioService.getPosition();
					if(position != -1)
					{
						String positionText = TimeFormatter.format(position);
						setTimeText(positionText);
					}
					else
					{
						setTimeText("0:00");
					}

					if(audioService.isPlaying())
					{
						// Reposts on timeCurrentView, which setTimeText has just looked up.
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the controls and list, restores state, then chooses how the playlist arrives: built
	 * in place from resources, requested from the playlist manager, or left to a manager job
	 * already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio257941_activity_title);

		// The controls layout is inflated into the stub; with View.NO_ID the inflated root keeps
		// the id it has in its own layout.
		ViewStub playerControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if(playerControlsStub != null)
		{
			playerControlsStub.setLayoutResource(R.layout.radio_controls);
			playerControlsStub.setInflatedId(View.NO_ID);

			View playerControlsView = playerControlsStub.inflate();
			if(playerControlsView == null)
			{
				playerControlsStub.setVisibility(View.GONE);
			}
		}

		// The three buttons are looked up only if not already set; updatePlayButtons uses the same
		// lazy lookup.
		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if(stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}

		if(stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(appNameId == -1)
		{
			appNameId = AppInfo.getAppNameId(this);
		}

		// True when a track-info fetch was in progress at recreation; that forces the playlist
		// load below to take a zero age limit.
		boolean startPlaylistLoadAfterRestore = false;
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			selectedItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(selectedItem != null)
			{
				startPlaylistLoadAfterRestore = true;
			}

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if(intent != null)
		{
			// The auto-play extra counts only on a fresh creation, so a rotation does not play the
			// track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		startFromFirst = savedInstanceState == null && !fromNotification;

		// When the manager is idle, an expandable list is requested with an age limit of 0 if an
		// info dialog or fetch is being restored, otherwise 86400000 ms, which is 24 × 60 × 60 ×
		// 1000, one day; the answer comes back through PlaylistManagerReceiver.
		if(!Radio257941_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio257941_track_types, R.array.Radio257941_track_files);
			boolean playlistLoadPending = false;
			if(playlistExpandable)
			{
				needRefreshAction = true;
				loadPlaylist((showingTrackInfo || startPlaylistLoadAfterRestore) ? 0L : 86400000L);

				playlistLoadPending = true;
			}

			// A fixed list is built at once from the four string arrays and shown right away.
			if(!playlistLoadPending)
			{
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.path = "Radio257941/radio_playlist_975260_665279_257941";
				Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.fromResources(this,
					R.array.Radio257941_track_files,
					R.array.Radio257941_track_titles,
					R.array.Radio257941_track_descriptions,
					R.array.Radio257941_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
	            tracksBuilder.shuffleMode = getPlaybackOrder();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.id = Radio257941.this.getClass().getName();
				playlist = tracksBuilder.build();

				updatePlaylistView();
			}
		}
		else
		{
			// While the manager is busy, the flags are worked out again only on a fresh creation,
			// because after recreation they come from the bundle.
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio257941_track_types, R.array.Radio257941_track_files);
				needRefreshAction = playlistExpandable;
			}

			// The menu does not exist yet at this point, so startRefreshAnimation only records the
			// request for onCreateOptionsMenu.
			if(Radio257941_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		if(display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to read the text color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Re-read on every start, so a change made in the preferences while the activity was
		// stopped takes effect.
		playbackSource = PodcastPreferences.getPlayerType(this);

		// The START action with player type 3 creates the service if needed; onServiceConnected
		// finishes the setup.
		if(!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent serviceIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.START",
				null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if(!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// nulls the field, so each visible period has exactly one registration per receiver.
		if(audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev665279.app975260.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if(ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if(playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.mivorio.dev665279.app975260.Radio257941.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev665279.app975260.Radio257941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev665279.app975260.Radio257941.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev665279.app975260.Radio257941.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev665279.app975260.Radio257941.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Covers the case where the service is already bound, because onServiceConnected will not
		// run again then.
		refreshPlaybackDisplay();
	}

	/**
	 * True only when the service is connected and holds a playlist that isSameAs this activity's
	 * one; most display updates depend on this check.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null) &&
			(playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Holds the shuffle and repeat choices under PLAYLIST_MODE and REPEAT_MODE; it is a different
	 * file from getPreferences, which keeps the list position.
	 */
	private SharedPreferences getPlayerPreferences()
	{
		final String preferencesId = "com.mivorio.dev665279.app975260.AudioActivity";
		return getSharedPreferences(preferencesId, MODE_PRIVATE);
	}

	/**
	 * The playlist is passed through the manager's static slot before the SAVE intent starts, so
	 * the manager writes Radio257941_playlist.json from that object.
	 */
	private void savePlaylist()
	{
		Intent serviceIntent = new Intent("com.mivorio.dev665279.app975260.Radio257941.PlaylistManager.action.SAVE",
			null, this, Radio257941_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",
			"Radio257941_playlist.json");

		Radio257941_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, for updatePlaylistView
	 * to scroll back to; commit writes it synchronously before the activity goes on pausing.
	 */
	private void savePlaylistPosition()
	{
		if(layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(position == RecyclerView.NO_POSITION)
			{
				position = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if(preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", position);
					if(playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// selectedItem is only non-null while an info fetch is pending; saving it makes onCreate
		// force a fresh playlist load on restore.
		if(selectedItem != null)
		{
			outState.putParcelable("GettingTrackInfo", selectedItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the dialog's scroll view only while the dialog is
		// showing; otherwise the key is left out and onCreate reads the default 0.
		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		// showingTrackInfo/selectedItem/trackInfoScrollY and related
		// variables are restored in onCreate().
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saving on every pause keeps the scroll position current for a later return or
		// recreation.
		savePlaylistPosition();
		configRetained = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Releases everything onStart set up, in an order that matters: the cache sync is cancelled
	 * before the cache service is unbound, because the task reads cacheService.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// The save is skipped while the manager is already saving or expanding, so two writes of
		// the same file are not started at once.
		if(playlistExpandable && !Radio257941_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Resetting bindRequested here lets the next onStart bind again.
		if(serviceBound)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if(cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if(audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if(ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Removes the pending progress tick so the loop does not run while the activity is
		// stopped.
		if(timeCurrentView != null)
		{
			timeCurrentView.removeCallbacks(progressRunnable);
		}
		// Both views are looked up again later, so the next refresh sets the title afresh and the
		// next Stopped state finds the seek bar.
		trackTitleView = null;
        seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Creates the two managed dialogs; the progress dialog starts the info fetch through
	 * onPrepareDialog, and the info dialog is filled there too.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result = null;
		switch(id)
		{
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the running fetch, forgets the
						// selected item and removes the dialog, so a later request builds a new
						// one.
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							selectedItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				return progressDialog;

			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// A new view is inflated each time the dialog is created and kept in trackInfoView
				// for onPrepareDialog and onSaveInstanceState.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				result = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;

			default:
				result = super.onCreateDialog(id);
		}

		return result;
	}

	/**
	 * Dispatches the control buttons by view id; prev and next go to the service only when it
	 * holds this playlist, otherwise they just move the local index and redraw the list.
	 */
	@Override
	public void onClick(View view)
	{
		if(view != null)
		{
			int viewId = view.getId();
			if(viewId == R.id.play)
			{
				// Play hands the service this playlist and asks for its current index, or 0 when
				// there is no playlist.
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);

					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if(viewId == R.id.pause)
			{
				if(audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if(viewId == R.id.stop)
			{
				if(audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if(viewId == R.id.prev)
			{
				if(isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else
				{
					// With no session on this playlist, previous only moves the highlighted track;
					// nothing is played.
					if(playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(viewId == R.id.next)
			{
				if(isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else
				{
					if(playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(viewId == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
				// to SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(viewId == R.id.indicator_repeat)
			{
				// Cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing
				// playlist or null mode counts as OFF, so the first press turns on ONE_TRACK.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ?
					playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch(repeatMode)
				{
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Writes the mode to both this activity's playlist and the service's one, which can be the
	 * same object after adoption, and stores it under PLAYLIST_MODE, which getPlaybackOrder reads
	 * first.
	 */
	private void setPlaybackOrder(Playlist.ShuffleMode shuffleMode, String message)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}

		Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if(currentPlaylist != null)
		{
			currentPlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences preferences = getPlayerPreferences();
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Menu paths pass null, so only the button toggle shows a toast.
		if(message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * The service receives the mode through its setter rather than a field, then the local
	 * playlist and the preference REPEAT_MODE are updated; a null or empty message shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if(playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = getPlayerPreferences();
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void showToast(String message)
	{
		if(message != null && message.length() > 0)
		{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Shows exactly one of play and pause; playing counts only if the service plays this playlist,
	 * so another playlist's playback still shows the play button here.
	 */
	private void updatePlayButtons(boolean playing)
	{
		playing = playing && isPlayingCurrentPlaylist();

		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if(playButton != null)
		{
			if(playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if(pauseButton != null)
		{
			if(playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * statusText is updated even when no title view is found, so the text can be restored after
	 * recreation.
	 */
	private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;

		if(trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if(trackTitleView != null)
		{
			trackTitleView.setText(trackTitle);
		}
	}

	private void setTimeText(String time)
	{
		if(timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if(timeCurrentView != null)
		{
			timeCurrentView.setText(time);
		}
	}

	/**
	 * With -1 the accent comes from the text color of a context themed with the toolbar theme
	 * attribute, and stays unchanged if that attribute resolves to 0; otherwise the given color is
	 * used.
	 */
	private void applyThemeColors(int toolbarTextColor)
	{
		// -1 takes the color from the toolbar theme
		if(toolbarTextColor == -1)
		{
			int toolbarId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if(toolbarId != 0)
			{
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarId));
			}
		}
		else
		{
			accentColor = toolbarTextColor;
		}

		// The tint color starts as the accent and is replaced by the theme's accent color when the
		// toolbar theme resolves.
		accentTintColor = accentColor;
		int toolbarId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if(toolbarId != 0)
		{
			accentTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarId), accentColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if(playButton != null)
		{
			// SRC_IN keeps only the icon's shape and paints it in the accent color.
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if(pauseButton != null)
		{
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if(trackTitle != null)
		{
			trackTitle.setTextColor(accentColor);
		}

		TextView time = (TextView) findViewById(R.id.time_current);
		if(time != null)
		{
			time.setTextColor(accentColor);
		}

		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if(stopButton != null)
		{
			stopButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Second step of the ringtone chain, after the write-settings check: it needs storage write
	 * permission and, once that is granted, maps the request code to a RingtoneManager type and
	 * starts SetRingtoneService.
	 */
	private void setRingtoneWithPermission(int type, int trackIndex)
	{
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;

		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Without permission the method returns with the pending values kept, because
		// onRequestPermissionsResult reads pendingTrackIndex when the answer comes.
		if(permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the pending ringtone type, which equals type
								// here, so onRequestPermissionsResult can tell which sound to set.
								ActivityCompat.requestPermissions(Radio257941.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRingtoneType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				showPermissionDialog(message, onClickListener, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}

			return;
		}
		else
		{
			switch(type)
			{
				case REQUEST_SET_RINGTONE:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_SET_NOTIFICATION_SOUND:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_SET_ALARM_SOUND:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
		}

		// Reached only after the service was started, so the request is done and both pending
		// values are cleared.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Stores the request and asks the user to open the system write-settings screen for this
	 * package; the answer returns to onActivityResult under REQUEST_CHANGE_SETTINGS_PERMISSION.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRingtoneType = requestCode;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						{
							Intent serviceIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							serviceIntent.setData(Uri.parse("package:com.mivorio.dev665279.app975260"));
							startActivityForResult(serviceIntent, REQUEST_CHANGE_SETTINGS_PERMISSION);
						}
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		showPermissionDialog(message, onClickListener, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// On return from settings the chain goes on only if writing is now allowed and a request
		// is still pending; for example, pending type 2 for track 5 continues as a notification
		// sound for track 5, through the storage permission step.
		if(requestCode == REQUEST_CHANGE_SETTINGS_PERMISSION)
		{
			if(canWriteSettings())
			{
				if(pendingRingtoneType != -1 && pendingTrackIndex != -1)
				{
					setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Maps the three RingtoneManager types to their display names; any other value throws, and the
	 * callers here pass only those three types.
	 */
	private String getRingtoneTypeName(int type)
	{
		int resourceId = 0;
		switch(type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;

			default:
				throw(new IllegalArgumentException("Invalid type: " + type));
		}
		
		return getString(resourceId);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid and
	 * the item is not a live stream; the telephony check applies only to the ringtone type, so
	 * notification and alarm sounds work without a phone radio.
	 */
	private void startSetRingtoneService(int trackIndex, int type)
	{
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if(playlist != null)
			{
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if(item != null)
				{
					if(!item.type.isLiveStream())
					{
						if(hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
						{
							// SetRingtoneService gets the item, the playlist's folder and the
							// type, and reports back through the RINGTONE_SET or ERROR broadcasts.
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
							serviceIntent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE", type);

							startService(serviceIntent);
						}
						else
						{
							Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this,
						R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private void showPermissionDialog(String message,
		DialogInterface.OnClickListener onClickListener,
		DialogInterface.OnCancelListener onCancelListener)
	{
		// Both buttons share one listener, which tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	/**
	 * Brings the title, time, progress loop and buttons in line with the service, but only when
	 * the service holds this playlist; otherwise the controls are left as they are.
	 */
	private void refreshPlaybackDisplay()
	{
		if((audioService != null) && isPlayingCurrentPlaylist())
		{
			if(audioService.hasTrack())
			{
				// The title is set only when the view field was cleared, after playTrack or
				// onStop; later changes arrive through NOW_PLAYING_TEXT_CHANGED.
				if(trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentPosition = audioService.getPosition();

				String currentTimeString = "0:00";
				if(currentPosition != -1)
				{
					currentTimeString = TimeFormatter.format(currentPosition);
				}

				setTimeText(currentTimeString);

				if(audioService.isPlaying())
				{
					if(timeCurrentView != null)
					{
						// Removing the pending tick before posting a new one keeps a single
						// progress loop, even when this method runs several times.
						timeCurrentView.removeCallbacks(progressRunnable);
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
			else
			{
				setTimeText("0:00");
			}

			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Before Android M there is no runtime check for writing system settings, so it counts as
	 * allowed.
	 */
	private boolean canWriteSettings()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * A null telephony manager counts as having telephony; otherwise a phone type of
	 * PHONE_TYPE_NONE means the device cannot place calls, and the ringtone entry is hidden for
	 * it.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) ||
			telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// Checks the cache records of the playlist's items against the files on disk, in place of a
	// check that is still running
	private void startCacheSync()
	{
		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// The task reads everything through this reference, so it has to be set before execute.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * False when the cache is not bound or the name is null or empty; otherwise checks the file at
	 * the path the cache service gives for that name.
	 */
	private boolean cachedFileExists(String filename)
	{
		return cacheService != null && filename != null && filename.length() > 0 &&
			new File(cacheService.getCachePath(filename)).exists();
	}

	@Override
	public void onItemClick(int index)
	{
		// A negative index, such as RecyclerView.NO_POSITION, is ignored.
		if(index < 0)
		{
			return;
		}

		playTrack(index);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each item's id is the track position and its group is the action, which is how
	 * onContextItemSelected finds both the track and what to do with it.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position)
	{
		if(playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if(item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_GET_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony, matching the check in
			// startSetRingtoneService.
			if(ringtoneAllowed && hasTelephony())
			{
				menu.add(MENU_GROUP_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if(notificationAllowed)
			{
				menu.add(MENU_GROUP_SET_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if(alarmAllowed)
			{
				menu.add(MENU_GROUP_SET_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if(shareAllowed)
			{
				menu.add(MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Items with id -1 go to the superclass; a listed case that breaks out still reaches the
	 * return true after the switch, so only groups not listed here fall through to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		Intent sendIntent = null;
		int menuItemId = menuItem.getItemId();
		if(menuItemId != -1)
		{
			int groupId = menuItem.getGroupId();
			switch(groupId)
			{
				case MENU_GROUP_SET_RINGTONE:
					if(ringtoneAllowed)
					{
						// Write-settings permission is handled first and storage permission
						// second, inside setRingtoneWithPermission.
						if(canWriteSettings())
						{
							setRingtoneWithPermission(REQUEST_SET_RINGTONE, menuItemId);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_SET_RINGTONE, menuItemId);
						}

						return true;
					}
					break;

				case MENU_GROUP_SET_NOTIFICATION:
					if(notificationAllowed)
					{
						if(canWriteSettings())
						{
							setRingtoneWithPermission(REQUEST_SET_NOTIFICATION_SOUND, menuItemId);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, menuItemId);
						}

						return true;
					}
					break;

				case MENU_GROUP_SET_ALARM:
					if(alarmAllowed)
					{
						if(canWriteSettings())
						{
							setRingtoneWithPermission(REQUEST_SET_ALARM_SOUND, menuItemId);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, menuItemId);
						}

						return true;
					}
					break;

				case MENU_SHARE:
					if(shareAllowed)
					{
						if(playlist != null)
						{
							AudioItem track = playlist.getItem(menuItemId);
							if(track != null)
							{
								String whatIAmListeningTo = describeNowPlaying(track);

								if(whatIAmListeningTo.length() == 0)
								{
									whatIAmListeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
								}

	            				sendIntent = new Intent(Intent.ACTION_SEND);
				                sendIntent.setType("text/plain");
				                sendIntent.putExtra(Intent.EXTRA_TEXT, whatIAmListeningTo);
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

						if(sendIntent != null)
						{
							startActivity(sendIntent);

							return true;
						}
					}
					break;

				case MENU_GROUP_GET_TRACK_INFO:
					if(playlist != null)
					{
						AudioItem item = playlist.getItem(menuItemId);
						if(item != null)
						{
							item.type.isLiveStream();
							// Only the item is stored here; showing the progress dialog runs
							// onPrepareDialog, which starts the actual fetch.
							selectedItem = item;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;

				case MENU_GROUP_CACHE_PLAY:
				case MENU_GROUP_STREAM_PLAY:
					playTrack(menuItemId);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;

				// Builds a play intent for this track and gives the cache service a PendingIntent
				// for it, to fire once the download finishes; a second PendingIntent reloads the
				// saved playlist file so the service can rebuild the list.
				case MENU_GROUP_PLAY_WHEN_DOWNLOADED:
					if(playlist != null)
					{
						AudioItem item = playlist.getItem(menuItemId);
						if(item != null && item.isDownloadable() &&
							!item.type.isLiveStream())
						{
							// Each PendingIntent takes its own request code from
							// RequestCodes.next(), because play intents for different tracks
							// differ only in extras, and with equal request codes getService would
							// return an earlier PendingIntent with the old extras.
							int requestCode = RequestCodes.next();

							Playlist currentPlaylist = playlist;
							String title = item.title;
							Intent serviceIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.PLAY",
								null, this, AudioService.class);
							serviceIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", menuItemId);
							serviceIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
							if(currentPlaylist != null)
							{
								serviceIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_ID",
									currentPlaylist.id);
							}
							serviceIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX",
								Radio257941_PlaylistManager.getActionPrefix());

							if(title != null && !title.isEmpty())
							{
								serviceIntent.putExtra("com.mivorio.dev665279.app975260.extra.TITLE", title);
							}

							// A fixed list is saved here, as the load intent reads its file.
							if(!playlistExpandable)
							{
								savePlaylist();
							}
							Intent managerIntent = Radio257941_PlaylistManager.createLoadIntent(
								this, "Radio257941_playlist.json");
							PendingIntent playlistLoadIntent = PendingIntent.getService(this,
								RequestCodes.next(),
								managerIntent,
								0);
							serviceIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT",
								playlistLoadIntent);

							PendingIntent playIntent = PendingIntent.getService(this,
								requestCode,
								serviceIntent,
								0);

							if(playIntent != null)
							{
								// A bound cache gets the request directly; otherwise a DOWNLOAD
								// intent with AUTOPLAY true and the same play intent goes through
								// the application context.
								if(cacheService != null)
								{
									cacheService.enqueueDownload(item.uri, false, true, playIntent);
								}
								else
								{
									Intent intent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD",
										null,
										this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", item.uri);
									intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT", playIntent);

									startService(intent);
								}

								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							}

							return true;
						}
					}
					break;

				case MENU_GROUP_DELETE_CACHED_FILE:
					if(playlist != null)
					{
						AudioItem item = playlist.getItem(menuItemId);
						if(item != null)
						{
							// A bound cache deletes at once; otherwise a DELETE intent for the
							// item's uri is sent to the cache service.
							if(cacheService != null)
							{
								cacheService.deleteCachedFile(item.uri);	
							}
							else
							{
								Intent serviceIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DELETE",
									null, this.getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", item.uri);
								startService(serviceIntent);
							}

							return true;
						}
					}
					break;

				// Pause and stop act only on the track that is current in the service's copy of
				// this playlist; other tracks still count as handled but nothing happens.
				case MENU_GROUP_CACHE_PAUSE:
					if(audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
						startService(intent);

						return true;
					}
					break;

				case MENU_GROUP_CACHE_STOP:
					if(audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
						startService(intent);

						return true;
					}
					break;

				case MENU_GROUP_CANCEL_DOWNLOAD:
					if(playlist != null && cacheService != null)
					{
						AudioItem item = playlist.getItem(menuItemId);
						if(item != null)
						{
							cacheService.cancelDownload(item.uri);
							return true;
						}
					}
					break;

				// Same rules as play-when-downloaded, but the download is started without
				// auto-play.
				case MENU_GROUP_DOWNLOAD:
					if(playlist != null)
					{
						AudioItem item = playlist.getItem(menuItemId);
						if(item != null && item.isDownloadable() &&
							!item.type.isLiveStream())
						{
							if(cacheService != null)
							{
								cacheService.downloadFile(item.uri);
							}
							else
							{
								Intent serviceIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", item.uri);
								serviceIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}

							return true;
						}
					}
					break;

				// For the track playing now, the service position is also reset; for any other
				// track only its stored progress goes to 0. A connected audio service is required
				// in both cases.
				case MENU_GROUP_CLEAR_CACHED_DATA:
					if(audioService != null && playlist != null)
					{
						boolean modified = false;

						if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPosition();

							if(cacheService != null)
							{
								cacheService.setItemProgress(playlist.getUri(menuItemId), 0);
							}

							modified = true;
						}
						else if(cacheService != null)
						{
							cacheService.setItemProgress(playlist.getUri(menuItemId), 0);
							modified = true;
						}

						if(modified)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(menuItem);
			}

			return true;
		}

		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Collapses the refresh action view and drops any deferred start, so a later menu creation
	 * does not start the animation again.
	 */
	private void stopRefreshAnimation()
	{
		if(refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * When the menu is not built yet, the request is stored in startProgressWhenReady, which
	 * onCreateOptionsMenu replays and the instance state keeps.
	 */
	private void startRefreshAnimation()
	{
		if(refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Asks the manager to load Radio257941_playlist.json under the given age limit;
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED comes back, and the latter leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent serviceIntent = new Intent("com.mivorio.dev665279.app975260.Radio257941.PlaylistManager.action.LOAD",
			null, this, Radio257941_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",
			"Radio257941_playlist.json");

		serviceIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillis);
		startService(serviceIntent);
	}

	/**
	 * Seeds the manager's static slot with a playlist that has only path, order, repeat mode and
	 * id set, then passes the four resource array ids, the file name and a flag to save after
	 * expanding.
	 */
	private void expandPlaylist()
	{
		Intent serviceIntent = new Intent("com.mivorio.dev665279.app975260.Radio257941.PlaylistManager.action.EXPAND",
			null, this.getApplicationContext(), Radio257941_PlaylistManager.class);

		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.path = "Radio257941/radio_playlist_975260_665279_257941";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getPlaybackOrder();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.id = Radio257941.this.getClass().getName();

		Radio257941_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		serviceIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio257941_track_files);
		serviceIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio257941_track_titles);
		serviceIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio257941_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio257941_track_types);
		serviceIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",
			"Radio257941_playlist.json");

		serviceIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, scrolls back to the stored
	 * list position, and then gets its chance at the pending auto-play request.
	 */
	private void updatePlaylistView()
	{
		if(recyclerView == null)
		{
			return;
		}

		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_radio257941));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if(preferences != null)
		{
			int previousIndex = preferences.getInt("listIndex", 0);

			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(previousIndex);
			}
		}

		// Auto-play fires only if the service is stopped, or paused on a different playlist. A
		// paused session of this same playlist is left to be resumed by the user. The request is
		// used up either way.
		if(playlist != null && audioService != null)
		{
			if(autoPlayTrack >= 0)
			{
				boolean playerMatches = playlist.isSameAs(audioService.getPlaylist());

				if(audioService.isStopped() ||
					(audioService.isPaused() && !playerMatches))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if(startFromFirst)
			{
				boolean playerMatches = playlist.isSameAs(audioService.getPlaylist());

				if(audioService.isStopped() ||
					(audioService.isPaused() && !playerMatches))
				{
					playTrack(0);
				}
			}

			// Cleared here only when the service is connected; without it the request stays for
			// onServiceConnected to handle.
			startFromFirst = false;
		}
	}

	/**
	 * A stored PLAYLIST_MODE wins; without one, the current playlist's mode is used, then the
	 * service's, and SEQUENTIAL last.
	 */
	private Playlist.ShuffleMode getPlaybackOrder()
	{
		String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode result = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if(result == null)
		{
			if(playlist != null)
			{
				return playlist.shuffleMode;
			}

			if(audioService != null)
			{
				return audioService.getShuffleMode();
			}

			result = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return result;
	}

	/**
	 * The callers assign playlist before calling, so playlist and newPlaylist are the same object
	 * here; the method carries the service's current track and state over to the new list and then
	 * hands the list to the service.
	 */
	private void mergeWithServicePlaylist(Playlist newPlaylist)
	{
		if(audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				Playlist.ensureInitialized();
				if(!servicePlaylist.matches(playlist))
				{
					// A service list that neither matches nor isSameAs the new one is left alone
					// and the new list is not handed over.
					if(!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is kept when its item is still the service's current
					// item; otherwise the current item is searched in the new list, first as an
					// item and then by uri. For example, if the current item now sits at position
					// 5, the new list's index becomes 5.
					if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if(index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					if(newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				newPlaylist.playbackState = audioService.getState();
			}

			// When the service held no playlist at all, the new list is handed over directly.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio257941_activity_title);
	}

	/**
	 * "Radio".toLowerCase() gives "radio", so this returns "radio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * A swatch of -1 leaves the controls background as it is; the text color always goes to
	 * applyThemeColors, where -1 means reading it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		if(swatchColor != -1)
		{
			toolbarColor = swatchColor;

			LinearLayout playbackControls = (LinearLayout) findViewById(R.id.music_controls);
			if(playbackControls != null)
			{
				playbackControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	/**
	 * Cancels the info fetch and stops the blink timer before the superclass tears the activity
	 * down, so neither touches views afterwards.
	 */
	@Override
	protected void onDestroy()
	{
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		selectedItem = null;

		audioService = null;

		if(blinkTimer != null)
		{
			blinkTimer.stop();
		}

		super.onDestroy();
	}

	/**
	 * Applies playback broadcasts from the service to the controls, but only while the service
	 * plays this playlist; broadcasts about another playlist are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(isPlayingCurrentPlaylist())
			{
				if("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action))
				{
					String stateString = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
					intent.getIntExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);

					// The state travels as an enum name and is turned back with valueOf.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
					switch(state)
					{
						case Preparing:
							if(audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}

							// Preparing already shows the pause button, so the controls look like
							// playback before sound starts.
							updatePlayButtons(true);
							if(timeCurrentView != null)
							{
								if(blinkTimer != null)
								{
									blinkTimer.stop();
									timeCurrentView.setVisibility(View.VISIBLE);
								}
							}

							if(seekBar != null)
							{
								seekBar.setProgress(0);
							}

							setTimeText("0:00");

							break;

						case Stopped:
							if(seekBar == null)
							{
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}

							if(seekBar != null)
							{
								seekBar.setProgress(0);
							}

							setTimeText("0:00");

							updatePlayButtons(false);
							if(timeCurrentView != null)
							{
								if(blinkTimer != null)
								{
									blinkTimer.stop();
									timeCurrentView.setVisibility(View.VISIBLE);
								}
							}

							// On stop the title line is blanked, except when it already shows the
							// no_track text.
							if(statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}

							break;

						case Playing:
							// Playing restarts the progress loop through refreshPlaybackDisplay
							// and stops any blinking from a previous pause.
							refreshPlaybackDisplay();

							updatePlayButtons(true);
							if(timeCurrentView != null)
							{
								if(blinkTimer != null)
								{
									blinkTimer.stop();
									timeCurrentView.setVisibility(View.VISIBLE);
								}
							}

							break;

						case Paused:
							updatePlayButtons(false);
							if(blinkTimer != null)
							{
								blinkTimer.start();
							}
						
							break;
					}

					// Every state change redraws the list so the row marks follow the new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(action))
				{
					if(seekBar != null)
					{
						int position = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);

						String positionText = TimeFormatter.format(position);
						setTimeText(positionText);
					}
					else
					{
						int position = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
						String positionText = TimeFormatter.format(position);
						setTimeText(positionText);
					}
				}
				else if("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String title = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");
					// An empty title becomes the no_track text; a new title that arrives while the
					// service is stopped is blanked, unless the line currently shows no_track.
					if(title == null || title.length() == 0)
					{
						title = getString(R.string.no_track);
					}
					else if(audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if(statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
						{
							title = "";
						}
					}

					setTrackTitle(title);
				}
				else if("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if("com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action))
				{
					// Errors are shown on the title line, and statusText keeps them across
					// recreation.
					String errorMessage = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");
					if(errorMessage != null)
					{
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET".equals(action))
			{
	/*
	 * Do nothing
	 */
			}
			else if("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR".equals(action))
			{
	/*
	 * Do nothing
	 */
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

	/**
	 * Applies the manager's results: a loaded or expanded list replaces this activity's playlist,
	 * a failed load starts an expansion, and an expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev665279.app975260.Radio257941.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced, so it compares the service's list with
				// the old one; after the assignment below the comparison would be made against the
				// new list.
				boolean playerMatches = (audioService != null) &&
					((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

				Playlist mediaPlaylist = Radio257941_PlaylistManager.getCurrentPlaylist();
				if(mediaPlaylist != null)
				{
					// Each loaded list gets repeat OFF and the stored shuffle order, whatever the
					// file held.
					playlist = mediaPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeWithServicePlaylist(playlist);

					updatePlaylistView();
					// The sync reads activity.playlist, so it starts only after the assignment and
					// only when the cache is bound.
					if(cacheBound)
					{
						startCacheSync();
					}

					// Writes the merged list back to the file that later loads read.
					savePlaylist();

					if(playerMatches)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackDisplay();
					if((audioService != null) &&
						isPlayingCurrentPlaylist() &&
						(audioService.getState() == AudioService.PlaybackState.Paused))
					{
						if(blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if("com.mivorio.dev665279.app975260.Radio257941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if("com.mivorio.dev665279.app975260.Radio257941.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as a load, without the cache sync and save, since the expand request
				// asked the manager to save afterwards.
				boolean playerMatches = (audioService != null) &&
					((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

				Playlist mediaPlaylist = Radio257941_PlaylistManager.getCurrentPlaylist();
				if(mediaPlaylist != null)
				{
					playlist = mediaPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeWithServicePlaylist(playlist);

					updatePlaylistView();

					if(playerMatches)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
			}
			else if("com.mivorio.dev665279.app975260.Radio257941.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.mivorio.dev665279.app975260.Radio257941.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
				if(statusString != null)
				{
					// The status arrives as an enum name; only an expanding error needs a reaction
					// here, stopping the refresh animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;
					}
				}
			}
		}
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is shown as an action with its own icon when visible, otherwise removed.
		if(shareMenuVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if(shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// refreshItem is taken from the menu here, which is the first moment a deferred start of
		// the animation can run.
		if(needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean handled = false;
		switch(menuItem.getItemId())
		{
			case R.id.refresh:
				// The list position is stored before expanding, so the rebuilt list scrolls back
				// to it.
				savePlaylistPosition();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			case R.id.share:
				String whatIAmListeningTo = "";
				// The share text uses the service's now-playing text when it has a track and the
				// text is not no_track, adding the uri for remote items; otherwise it describes
				// the playlist's current item, with the app name as last choice.
				if(audioService != null && audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if(nowPlaying != null && nowPlaying.length() > 0 &&
						!nowPlaying.equals(getString(R.string.no_track)))
					{
						whatIAmListeningTo = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.isRemote())
					{
						if(whatIAmListeningTo.length() > 0)
						{
							whatIAmListeningTo += " ";
						}

						whatIAmListeningTo += currentItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					whatIAmListeningTo = describeNowPlaying(playlist.getCurrentItem());
				}

				if(whatIAmListeningTo.length() == 0)
				{
					whatIAmListeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
				}

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, whatIAmListeningTo);
                startActivity(sendIntent);

				handled = true;
				break;

			case R.id.stop:
				if(audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				handled = true;
				break;

			// The shuffle choices report unhandled, so the superclass also sees these items after
			// the order is stored.
			case R.id.shuffle_mode_off:
				setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			// Repeat choices need a playlist and otherwise go to the superclass.
			case R.id.repeat_mode_off:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else
				{
					handled = false;
				}

				break;

			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else
				{
					handled = false;
				}

				break;

			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else
				{
					handled = false;
				}

				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				break;
		}

		if(!handled)
		{
			if(super.onOptionsItemSelected(menuItem))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return true;
		}
    }

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		// For the info dialog it fills each row from the track fields; for the progress dialog it
		// starts the matching fetch.
		super.onPrepareDialog(dialogId, dialog);

		if(dialogId == DIALOG_TRACK_INFO)
		{
			if(!showingTrackInfo || trackInfoView == null)
			{
				return;
			}

			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if(titleText != null)
			{
				// An empty or null title falls back to the track_has_no_title text.
				String value = getString(R.string.track_has_no_title);
				if(trackTitle != null && trackTitle.length() > 0)
				{
					value = trackTitle;
				}

				titleText.setText(value);
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
			// Each of the artist, album, year, stream-status and description rows shows its
			// heading and divider only when its value is not empty, and is hidden entirely
			// otherwise.
			if(trackArtist != null && trackArtist.length() > 0)
			{
				if(artistHeading != null)
				{
					artistHeading.setVisibility(View.VISIBLE);
				}

				if(artistLine != null)
				{
					artistLine.setVisibility(View.VISIBLE);
				}

				if(artist != null)
				{
					artist.setText(trackArtist);
					artist.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(artistHeading != null)
				{
					artistHeading.setVisibility(View.GONE);
				}

				if(artistLine != null)
				{
					artistLine.setVisibility(View.GONE);
				}

				if(artist != null)
				{
					artist.setVisibility(View.GONE);
				}
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
			if(trackAlbum != null && trackAlbum.length() > 0)
			{
				if(albumHeading != null)
				{
					albumHeading.setVisibility(View.VISIBLE);
				}

				if(albumLine != null)
				{
					albumLine.setVisibility(View.VISIBLE);
				}

				if(album != null)
				{
					album.setText(trackAlbum);
					album.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(albumHeading != null)
				{
					albumHeading.setVisibility(View.GONE);
				}

				if(albumLine != null)
				{
					albumLine.setVisibility(View.GONE);
				}

				if(album != null)
				{
					album.setVisibility(View.GONE);
				}
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
			if(trackYear != null && trackYear.length() > 0)
			{
				if(yearHeading != null)
				{
					yearHeading.setVisibility(View.VISIBLE);
				}

				if(yearLine != null)
				{
					yearLine.setVisibility(View.VISIBLE);
				}

				if(year != null)
				{
					year.setText(trackYear);
					year.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(yearHeading != null)
				{
					yearHeading.setVisibility(View.GONE);
				}

				if(yearLine != null)
				{
					yearLine.setVisibility(View.GONE);
				}

				if(year != null)
				{
					year.setVisibility(View.GONE);
				}
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if(trackShoutcast != null && trackShoutcast.length() > 0)
			{
				if(shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.VISIBLE);
				}

				if(shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.VISIBLE);
				}

				if(shoutcast != null)
				{
					shoutcast.setText(trackShoutcast);
					shoutcast.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.GONE);
				}

				if(shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.GONE);
				}

				if(shoutcast != null)
				{
					shoutcast.setVisibility(View.GONE);
				}
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
			if(trackDescription != null && trackDescription.length() > 0)
			{
				if(descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.VISIBLE);
				}

				if(descriptionLine != null)
				{
					descriptionLine.setVisibility(View.VISIBLE);
				}

				if(description != null)
				{
					description.setText(trackDescription);
					description.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if(scrollView != null)
					{
						// Posting the scroll waits until the dialog has laid out its content, so
						// the saved offset can be reached.
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if(descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.GONE);
				}

				if(descriptionLine != null)
				{
					descriptionLine.setVisibility(View.GONE);
				}

				if(description != null)
				{
					description.setVisibility(View.GONE);
				}
			}
		}
		else if(dialogId == DIALOG_GETTING_TRACK_INFO)
		{
			final AudioItem item = selectedItem;
			if(item != null)
			{
				// For a live stream, info is fetched only when the uri differs from lastBadHtml;
				// otherwise the dialog opens at once with empty stream info.
				if(item.type.isLiveStream())
				{
					if(isNewHtml(item.uri))
					{
						selectedItem = item;
						TrackInfoCallback streamInfoListener = new TrackInfoCallback()
						{
							@Override
							public void onInfoReady(StreamInfo info)
							{
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String error)
							{
								showTrackInfo(item, null);
							}
						};

						StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
						trackInfoTask = streamInfoTask;

						streamInfoTask.execute(item.uri);
					}
					else
					{
						StreamInfo streamInfo = StreamInfo.empty();
						showTrackInfo(item, streamInfo);
					}
				}
				else 
				{
					selectedItem = item;
					TrackInfoCallback infoListener = new TrackInfoCallback()
					{
						@Override
						public void onInfoReady(StreamInfo info)
						{
							showTrackInfo(item, info);
						}

						@Override
						public void onError(String error)
						{
							// For tracks that are not live streams, an error shows the dialog with
							// empty info instead of null.
							onInfoReady(StreamInfo.empty());
						}
					};

					if(item.isAsset())
					{
						MetadataTask metadataTask = new MetadataTask(infoListener);
						trackInfoTask = metadataTask;

						AssetFileDescriptor afd;
						try
						{
							String assetName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Asset names get the playlist folder as a prefix, so folder "radio"
							// and uri "a.mp3" open "radio/a.mp3".
							if(folder != null && !"".equals(folder))
							{
								assetName = folder + "/" + assetName;
							}

							afd = getAssets().openFd(assetName);
							metadataTask.execute(afd);
						}
						catch(IOException e)
						{
							e.printStackTrace();

							// When the asset cannot be opened, the dialog still appears, showing
							// only the item's title and description.
							trackInfoTask = null;
							selectedItem = null;
							if(handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										trackTitle = item.title;
										trackArtist = "";
										trackAlbum = "";
										trackYear = "";
										trackShoutcast = "";
										trackDescription = item.description;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								}
								);
							}
						}
					}
					else
					{
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoListener);
						trackInfoTask = remoteInfoTask;

						remoteInfoTask.execute(item.uri);
					}
				}
			}
			else
			{
				// With no selected item, for example after a restore that lost it, the dialog
				// opens with empty fields.
				if(handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							trackTitle = "";
							trackArtist = "";
							trackAlbum = "";
							trackYear = "";
							trackShoutcast = "";
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					}
					);
				}
			}
		}
	}

	/**
	 * Clears the pending fetch at once, then posts the dialog work to the handler so it runs on
	 * the main thread whichever thread the callback came from.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
	{
		trackInfoTask = null;
		selectedItem = null;

		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String statusText = "";
					// Stream details are used only for a live stream whose info is neither null
					// nor the shared empty object, which is compared by reference; the song title
					// follows the item title after two line separators.
					if(streamInfo != null && streamInfo != StreamInfo.empty() && item.type.isLiveStream())
					{
						String newline = System.getProperty("line.separator");

						if(streamInfo.getSongTitle().length() > 0)
						{
							trackTitle = item.title + newline + newline + streamInfo.getSongTitle();
						}
						else
						{
							trackTitle = item.title;
						}

						statusText = getString(
							streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
							newline + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) +
							newline + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) +
							newline + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) +
							newline + getString(R.string.metadata_bitrate, streamInfo.bitrate);
					}
					else
					{
						trackTitle = item.title;
					}

					trackShoutcast = statusText;

					// Missing info gives empty strings, so onPrepareDialog hides those rows.
					trackArtist = streamInfo != null ? streamInfo.artist : "";
					trackAlbum = streamInfo != null ? streamInfo.album : "";
					trackYear = streamInfo != null ? streamInfo.year : "";
					trackDescription = item.description;
					// A new dialog starts at the top; only a restored dialog reuses a stored
					// scroll offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.uri);
				}
			}
			);
		}
	}

	/**
	 * True for any non-null uri that differs from lastBadHtml.
	 */
	private boolean isNewHtml(String trackInfoHtml)
	{
		return (trackInfoHtml != null) && !trackInfoHtml.equals(lastBadHtml);
	}

	/**
	 * Example: title "A", artist "B", no album, year "C" gives "A (B, C)", followed by " " and
	 * the uri if shareable, all wrapped in the listening_to string. With no title only the uri is
	 * used; with neither, listening_to gets an empty argument.
	 */
	private String describeNowPlaying(AudioItem track)
	{
		String whatIAmListeningTo = "";
		if(track != null)
		{
			String trackTitle = track.title;
			if(trackTitle != null && trackTitle.length() > 0)
			{
				String trackArtist = track.artist;
				String trackAlbum = track.album;
				String trackYear = track.year;
				boolean haveArtist = (trackArtist != null) && trackArtist.length() > 0;
				boolean haveAlbum = (trackAlbum != null) && trackAlbum.length() > 0;
				boolean haveYear = (trackYear != null) && trackYear.length() > 0;

				if(haveArtist || haveAlbum || haveYear)
				{
					whatIAmListeningTo = trackTitle + " (";
					if(haveArtist)
					{
						whatIAmListeningTo += trackArtist;
						if(haveAlbum)
						{
							whatIAmListeningTo += ", " + trackAlbum;
						}

						if(haveYear)
						{
							whatIAmListeningTo += ", " + trackYear;
						}
					}
					else
					{
						if(haveAlbum)
						{
							whatIAmListeningTo += trackAlbum;
							if(haveYear)
							{
								whatIAmListeningTo += ", " + trackYear;
							}
						}
						else
						{
							if(haveYear)
							{
								whatIAmListeningTo += trackYear;
							}
						}
					}

					whatIAmListeningTo += ")";
				}
				else
				{
					whatIAmListeningTo = trackTitle;
				}

				if(track.isRemote())
				{
					if(whatIAmListeningTo.length() > 0)
					{
						whatIAmListeningTo += " ";
					}

					whatIAmListeningTo += track.uri;
				}
			}
			else
			{
				String trackUri = track.uri;
				if(trackUri != null && trackUri.length() > 0)
				{
					whatIAmListeningTo = track.uri;
				}
			}
		}

		whatIAmListeningTo = getString(R.string.listening_to, whatIAmListeningTo);
		return whatIAmListeningTo;
	}

	/**
	 * The request code is the ringtone type from setRingtoneWithPermission; a grant starts the
	 * service for the stored track, and the pending request is cleared whatever the answer.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case REQUEST_SET_RINGTONE:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;

			case REQUEST_SET_NOTIFICATION_SOUND:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;

			case REQUEST_SET_ALARM_SOUND:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Runs only for an expandable list: an EXPANDED manager status expands again, SAVED reloads
	 * under the one-day limit, and other statuses change nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if(playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Radio257941_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Runs on a background thread and brings the cache records of each playlist item in line with
	 * the files on disk and, when the audio service is bound, with what it is playing; the loops
	 * check isCancelled on each step.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio257941 activity;

		@Override
		protected Object doInBackground(Object[] args)
		{
			Playlist curPlaylist = activity.playlist;

			boolean modified = false;
			if((curPlaylist != null) && (activity.cacheService != null))
			{
				boolean canDownload = NetworkState.isDownloadAllowed();

				if(activity.audioService != null)
				{
					boolean playerMatches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is used as the
					// item that the current-track checks compare against.
					AudioItem currentItem = playerMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int itemCount = activity.playlist.size();
					for(int i = 0; i < itemCount && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if(item != null)
						{
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);

							if(activity.cacheService.isTracked(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// clear stale saved/downloaded flags when the cached file is missing
								if(cacheItem.saved)
								{
									if(!activity.cachedFileExists(cacheItem.fileName))
									{
										activity.cacheService.setItemSaved(uri, false);
										modified = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if(activity.cachedFileExists(cacheItem.fileName))
									{
										activity.cacheService.setItemSaved(uri, true);
									}
									else
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}

									modified = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading only when the network allows it
								// and the item is a downloadable non-live track.
								if(canDownload && state == CacheItem.CacheState.QUEUED)
								{
									if(item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.cacheService.downloadFile(item.uri);
									}
								}
								else if(((state == CacheItem.CacheState.PLAYING) ||
									(state == CacheItem.CacheState.STREAMING)) &&
									(!playerMatches || !isCurrentItem))
								{
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}

							// The current track is marked STREAMING or PLAYING while sound plays
							// and PAUSED while paused; a stopped service leaves its mark as it is.
							if(playerMatches && isCurrentItem)
							{
								if(activity.audioService.isPlaying())
								{
									activity.cacheService.setItemStatus(uri, activity.audioService.isStreaming() ?
										CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									modified = true;
								}
								else if(activity.audioService.isPaused())
								{
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service only the saved and downloaded marks are brought in
					// line with the files; no downloads or play marks are touched.
					int itemCount = activity.playlist.size();
					for(int i = 0; i < itemCount && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if(item != null)
						{
							String uri = item.uri;

							if(activity.cacheService.isTracked(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if(cacheItem.saved)
								{
									if(activity.cachedFileExists(cacheItem.fileName))
									{
										continue;
									}

									activity.cacheService.setItemSaved(uri, false);
								}
								else
								{
									if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}

									if(activity.cachedFileExists(cacheItem.fileName))
									{
										activity.cacheService.setItemSaved(uri, true);
									}
									else
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}

								modified = true;
							}
						}
					}
				}
			}
			else if(activity.playlist != null)
			{
				AudioCacheService cacheServiceRef = activity.cacheService;
			}

			return Boolean.valueOf(modified);
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// The list is redrawn only when the task was not cancelled and at least one record
			// changed.
			Boolean modified = (Boolean) result;
			if(!isCancelled() && modified && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		// Loads the banner again when the superclass reports a delayed ad load.
		super.onDelayedAdLoad();

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

}
