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
 * Acts as the click listener for the control buttons and as the adapter's row-click and track-menu
 * callback; updateAdapter passes this activity to the PlaylistAdapter in all three roles.
 */
public class Radio257919 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
	private static boolean initialized = true;
	private static ActivityHelper parentChecker = new ActivityHelper();

	private AudioService audioService;
	/**
	 * serviceBound is true from onServiceConnected until onStop unbinds or the service
	 * disconnects. serviceBinding marks a bind request already sent, so onStart does not bind a
	 * second time before the connection arrives; onStop resets it only when it unbinds.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Connection to AudioService; onStart binds it with the START action and playTrack binds it
	 * when a play request is sent while unbound.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			final ServiceBinder serviceBinder = (ServiceBinder) service; 
			// The binder exposes the service through serviceRef; the checks below still allow
			// audioService to be null after this assignment.
			audioService = (AudioService)serviceBinder.serviceRef.get();
			serviceBound = true;

			// refreshPlaybackUi does nothing unless the service is playing this activity's
			// playlist, so a connection to a service busy with another list leaves the controls as
			// they are.
			refreshPlaybackUi();
			// A paused state found at connect time starts the blinking time display, just as a
			// Paused broadcast would while connected.
			if (audioService != null && isPlaybackActive()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					startTimeBlink();
				}
			}
			// Three cases: a service with no list or an empty one is given this playlist; a
			// service already playing an equal list is kept, and this activity switches to the
			// service's instance so the adapter shows its current index and state; a service on
			// another list is left alone.
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					// The service doesn't have a playlist yet.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(serviceList)) {
					playlist = serviceList;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}
				// Auto-play may start only when the service is stopped, or paused on a different
				// list. For example, Paused on another playlist gives true, while Playing, or
				// Paused on this list, gives false, so a running or paused session on this list is
				// never restarted.
				boolean mayAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				// An explicit AutoPlayTrack index wins over the generic pending flag, which plays
				// row 0. Both are cleared whether or not playback starts, so the request is used
				// up once; updateAdapter runs the same check when the playlist arrives after the
				// service.
				if (autoPlayTrack >= 0) {
					if (mayAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					if (mayAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy sets it
			// to null.
			serviceBound = false;
		}
	};

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * Connection to AudioCacheService, bound in onStart whenever it is not yet bound and unbound
	 * in onStop.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			final ServiceBinder serviceBinder = (ServiceBinder) service; 
			audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
			cacheServiceBound = true;
			// The cache service is switched to its data files first, then a sync starts;
			// CacheSyncTask does no per-item work while audioCacheService is null, so the sync
			// must come after the assignment above.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio257919_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheLoader = null;
		}
	};

	/**
	 * Last text passed to setTrackTitle; it is saved in the instance state, shown again in
	 * onCreate, and compared with the no_track string to decide whether a stopped service blanks
	 * the title.
	 */
	private String statusText;
	
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView timeCurrentView;

	// Toggles the visibility of the current time on each tick.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				// timeVisible starts false, so the first tick hides the time, the next shows it,
				// and so on; stopTimeBlink forces the view visible again.
				timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});
	
	private View trackInfoView;
	/**
	 * Contents of the track info dialog, kept as fields and saved in onSaveInstanceState so
	 * onPrepareDialog can refill the dialog after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched and the task fetching it; both are cleared when the result
	 * arrives, when the progress dialog is cancelled, or in onDestroy.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * Compared by isNewBadHtml with a live stream's uri: when they are equal the stream query is
	 * skipped and empty info is shown. It is saved and restored with the instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * File name the playlist manager uses for every load, save and expand request from this
	 * activity.
	 */
	private static final String LOADED_PLAYLIST = "Radio257919_playlist.json";
	
	/**
	 * Set from Playlist.isExpandable on the track type and file arrays. When true the list comes
	 * from the manager service and is saved in onStop; when false onCreate builds it directly from
	 * the resource arrays.
	 */
	private boolean playlistExpandable;
	
	private LocalBroadcastManager broadcastManager;
	
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Reacts to AudioService broadcasts; every one is ignored unless the service plays this
	 * activity's playlist, so state from another list never reaches these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlaybackActive()) {
				return;
			}
			if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
				intent.getIntExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);
				// The state extra must hold the exact name of a PlaybackState constant; valueOf
				// throws for null or any other string.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
				case Paused:
					updatePlayPauseButtons(false);
					startTimeBlink();
					break;
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopTimeBlink();
					break;
				case Stopped:
					resetProgressUi();
					updatePlayPauseButtons(false);
					stopTimeBlink();
					// On stop, the title is cleared unless it already shows the no_track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// Preparing shows the pause button and resets the bar and time to zero, so a new
				// track starts its display from 0:00.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTimeBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				default:
					break;
				}
				// Any state change rebinds every row, so the adapter redraws each item against the
				// service's new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(action)) {
				// seekBar is looked up only in resetProgressUi and cleared in onStop, so it may be
				// null here; the time text is updated either way.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					int position = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows no_track. While the service is stopped, a
				// non-empty text is replaced by "" unless the title currently shows no_track, in
				// line with the Stopped branch above.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
				}
				setTrackTitle(title);
			}
			else if ("com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");
				// A null message leaves the current title in place.
				if (message != null) {
					setTrackTitle(message);					
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	private CacheLoader cacheLoader;

	private SetRingtoneReceiver setRingtoneReceiver;
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Receives the manager's results; the broadcasts are registered only between onStart and
	 * onStop.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev665279.app975260.Radio257919.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// updateQueue must be computed before playlist is replaced below. Afterwards
				// isSameAs would compare the service against the new list rather than the one it was
				// given. The service's queue is replaced only when it has none or was playing this
				// activity's previous list.
				boolean updateQueue = (
						audioService != null && 
						(audioService.getPlaylist() == null || 
						audioService.getPlaylist().isSameAs(playlist)));
				// Repeat is forced OFF for the delivered list, while shuffle follows the stored
				// preference through getPlaylistMode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode(); 

				// The manager hands over its result through a static getter rather than the
				// intent; a null result leaves the current playlist and UI untouched.
				Playlist newPlaylist = Radio257919_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The order matters: mergePlaylist aligns the new list with the service's
					// current track before updateAdapter shows it, and the cache sync and save
					// then work on the merged list.
					mergePlaylist(playlist);
					updateAdapter();
					if (cacheServiceBound) {
						startCacheSync();
					}
					savePlaylist();

					// updateQueue was computed against the previous list, so only a service that
					// had no queue or was playing this activity's old list is pointed at the new
					// one.
					if (updateQueue) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlaybackActive()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							startTimeBlink();
						}
					}
				}
			}
			else if ("com.mivorio.dev665279.app975260.Radio257919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so the list is rebuilt by expanding the resource
				// arrays.
				refreshPlaylist();
			}
			else if ("com.mivorio.dev665279.app975260.Radio257919.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateQueue = (
						audioService != null && 
						(audioService.getPlaylist() == null || 
						audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode(); 

				Playlist newPlaylist = Radio257919_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					updateAdapter();

					if (updateQueue) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			}
			else if ("com.mivorio.dev665279.app975260.Radio257919.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev665279.app975260.Radio257919.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String param = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
				if (param != null) {
					// valueOf throws for a status name it does not know. ERROR_EXPANDING collapses
					// the refresh spinner and falls through to the shared break; saving and
					// loading errors change nothing here.
					final PlaylistStatus status = PlaylistStatus.valueOf(param);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					}
				}
			}
		}
	}

	private final Handler handler = new Handler();
	/**
	 * Polls the service position once a second and reposts itself only while the service is
	 * playing; refreshPlaybackUi starts it again later. A position of -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
				else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * PLAYLIST_MODE and REPEAT_MODE are stored in this named preferences file, while LIST_INDEX,
	 * CURRENT_TRACK and PLAYER_STATE go to the activity's own getPreferences file.
	 */
	private static final String PREFS_FILE = "com.mivorio.dev665279.app975260.AudioActivity";

	private static final String LIST_INDEX = "listIndex";
	private static final String CURRENT_TRACK = "currentTrack";
	private static final String PLAYER_STATE = "playerState";

	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private int toolbarColor;

	/**
	 * The three sound request codes also serve as context-menu group ids and as runtime-permission
	 * request codes, so one value follows a request from the menu through the permission result.
	 */
	private static final int REQUEST_CODE_RINGTONE = 1;
	private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_CODE_ALARM_SOUND = 3;
	private static final int REQUEST_SET_SYSTEM_SETTING = 50;
	/**
	 * Hold the sound action and track index across the write-settings and storage-permission
	 * steps; -1 means no request is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestTrack = -1;

	/**
	 * A value that indicates the app name's string resource id.
	 */
	int appNameId = -1;

	/**
	 * These equal RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM values (1, 2
	 * and 4), so getRingtoneTypeName and the RINGTONE check in setRingtoneFromTrack accept the
	 * RingtoneManager types passed to them.
	 */
	private static final int RINGTONE = 1;
	private static final int NOTIFICATION_SOUND = 2;
	private static final int ALARM_SOUND = 4;

	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	/**
	 * Ids for the showDialog/onCreateDialog mechanism: the progress dialog appears while track
	 * info loads, then the info dialog replaces it.
	 */
	private static final int PROGRESS_DIALOG = 3;
	private static final int TRACK_INFO_DIALOG = 2;

	/**
	 * toolbarTint is always reassigned in applyToolbarColor; toolbarTextColor keeps this start
	 * value only when it is called with -1 and no toolbar theme resolves.
	 */
	private int toolbarTextColor = -536870913;
	private int toolbarTint = -536870913;

	/**
	 * As set here, onCreateTrackMenu adds only the track info and share entries;
	 * onContextItemSelected checks the same flags again before acting.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;

	boolean showingTrackInfo;
	private boolean retainingInstance;
	private MenuItem refreshMenuItem;
	/**
	 * progressPending remembers a request to show the refresh spinner made before the menu item
	 * existed; needRefreshAction decides whether the refresh item stays in the menu. Both survive
	 * recreation through the instance state.
	 */
	private boolean progressPending;
	private boolean needRefreshAction;
	private boolean autoPlayPending;
	private boolean timeVisible = false;
	private int displayRotation = -1;
	private int autoPlayTrack = -1;

	private CacheSyncTask cacheTask;

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * A tintColor of -1 means derive the text color from the toolbar theme; any other value is
	 * used as given. The accent tint is then derived from that text color, and the text color is
	 * applied to the play, pause and stop icons and to the title and time views.
	 */
	private void applyToolbarColor(int tintColor) {
		if (tintColor == -1) {
			int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				toolbarTextColor = tintColor;
			}
		}
		else {
			toolbarTextColor = tintColor;
		}
		toolbarTint = toolbarTextColor;
		int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), toolbarTextColor);
		}

		ImageView control = (ImageView)findViewById(R.id.play);
		if (control != null) {
			control.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		control = (ImageView)findViewById(R.id.pause);
		if (control != null) {
			control.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(toolbarTextColor);
		}
		text = (TextView)findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(toolbarTextColor);
		}
		control = (ImageView)findViewById(R.id.stop);
		if (control != null) {
			control.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void setContentView() {
		// Inflates audio_main, which must contain the recycler, the music_controls stub and the ad
		// container that onCreate looks up.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the views, restores saved state, decides on auto-play, and gets a playlist either at
	 * once or by asking the manager; binding and receivers are left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio257919_activity_title);

		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			// The stub is swapped for the radio control bar before the buttons are looked up,
			// since they live in that layout.
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated controls keep the id from the radio_controls
			// layout.
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicLayout = musicControlsStub.inflate();
			if (musicLayout == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		// Buttons are looked up only if still unset, and a missing button just gets no listener.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

        // audio_main must supply the recycler: it is used without a null check, and every adapter
        // access in this class goes through it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
    	recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}
		boolean haveData = false;
		// haveData is set when a track-info request was still running, so the saved list is
		// reloaded with a zero age limit below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				haveData = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent incoming = getIntent();
		if (incoming != null) {
			// AutoPlayTrack is honoured only on a fresh start; a recreated activity never replays
			// it. autoPlayPending plays row 0 on a fresh launch that did not come from the
			// notification.
			autoPlayTrack = savedInstanceState == null ? incoming.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = incoming.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = ((savedInstanceState == null) && !fromNotification);

		// With the manager idle, an expandable list is loaded from the saved file with a maximum
		// age of 0 while a track-info dialog is showing or pending, and 86400000 ms (24 hours)
		// otherwise; the result arrives as a broadcast.
		if (!Radio257919_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Radio257919_track_types,
					R.array.Radio257919_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(showingTrackInfo || haveData ? 0 : 86400000L);
			}
			else {
				// A fixed list is built synchronously from the four resource arrays, so
				// updateAdapter can show it and try auto-play right away.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio257919/radio_playlist_975260_665279_257919";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(
						this,
						R.array.Radio257919_track_files,
						R.array.Radio257919_track_titles,
						R.array.Radio257919_track_descriptions,
						R.array.Radio257919_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getPlaylistMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.id = getClass().getName();
				playlist = trackBuilder.build();

				// Manual mode, just use the array string files as the playlist.
				updateAdapter();				
			}
		}
		else {
			// The manager is already busy, so the playlist stays null until its broadcast delivers
			// one; on a fresh start the refresh action follows the expandable check.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Radio257919_track_types,
						R.array.Radio257919_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio257919_PlaylistManager.isExpanding(this)) {
				// It will send us the new playlist when it's done,
				// but for now, just show what we have.
				showRefreshAction();
			}
		}
		
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
	        displayRotation = display.getRotation();
        }
		applyToolbarColor(-1);
	}

	/**
	 * Cancels any running track-info task so its callback does not post dialogs after destruction.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * A cardColor of -1 keeps the control bar's current background; the tint is applied in either
	 * case.
	 */
	@Override
	protected void onToolbarSwatchReady(int cardColor, int tintColor) {
		if (cardColor != -1) {
			toolbarColor = cardColor;
			
			LinearLayout controlsBar = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsBar != null) {
				controlsBar.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(tintColor);
	}

	/**
	 * Only an expandable list is refreshed: if the manager last finished an expansion the list is
	 * expanded again, and if it last saved, the saved file is reloaded with the 24-hour age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			final PlaylistStatus status = Radio257919_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}

	/**
	 * The dialog's scroll offset is read only while the info dialog is showing; otherwise the last
	 * stored trackInfoScrollY is written.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);  
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the text in statusText even when the title view cannot be found, so it is still saved
	 * and restored.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * The index is an adapter position: the playlist's current index is moved first, and the track
	 * is taken from the adapter. Nothing is sent unless the track and the service are both
	 * present.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem track = null;
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			track = adapter.getItem(index);
		}

		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			
			// The play request carries the index; trackTitleView is then cleared so
			// refreshPlaybackUi looks the view up again and rewrites the title from the service.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			// Binds only while unbound, so the connection callback then refreshes the UI; a bound
			// service is refreshed at once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackUi();
			}
		}
	}
	
	/**
	 * Shows pause only when playing this activity's list; otherwise play. The two buttons always
	 * take opposite visibility when both exist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlaybackActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Dispatches the control-bar clicks. prev and next go to the service while it plays this list;
	 * otherwise they only move the local current index and redraw, or toast when there is no
	 * playlist.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play resumes at the playlist's current index, or 0 when there is no
					// playlist.
					intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
					startService(intent);
					
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.prev:
				if (isPlaybackActive()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlaybackActive()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				// The toggle reads the stored mode, so any mode other than SEQUENTIAL switches to
				// SEQUENTIAL.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF; a missing playlist or
				// mode counts as OFF.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
				break;
			}
		}
	}

	/**
	 * Works only while the service plays this list. The title is rewritten only when the title
	 * view has been cleared, as playTrack and onStop do.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isPlaybackActive()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					String title = audioService.getNowPlayingText(); 
					setTrackTitle(title);
				}
				int position = audioService.getPosition();
				String time = position != -1 ? TimeFormatter.format(position) : "0:00";
				setCurrentTimeText(time);
	
				if (audioService.isPlaying() &&
					timeCurrentView != null) {
					// Removing any queued runnable first keeps a single one-second polling loop,
					// however often this method runs.
					timeCurrentView.removeCallbacks(progressRunnable);
					timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			}
			else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void setCurrentTimeText(String timeString) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeString);
		}
	}

	/**
	 * Finds the seek bar lazily and sets the bar and the time back to zero.
	 */
	private void resetProgressUi() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Binds the audio service unless a bind is bound or pending, binds the cache service, and
	 * registers the three local receivers; each receiver field is null after onStop, so each is
	 * registered again here.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// service is not bound

			Intent intent = new Intent("com.mivorio.dev665279.app975260.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev665279.app975260.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT); 
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT); 
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.Radio257919.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev665279.app975260.Radio257919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev665279.app975260.Radio257919.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev665279.app975260.Radio257919.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev665279.app975260.Radio257919.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT); 
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Usually a no-op on a first start, since the connection has not arrived yet;
		// onServiceConnected repeats it.
		refreshPlaybackUi();
	}

	/**
	 * Mirrors onStart. An expandable list is saved unless the manager is already saving or
	 * expanding, and the cached views are dropped so the next start looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio257919_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The sync task is cancelled before the cache service is unbound, so it stops looping over
		// items through a service that is being released.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressRunnable);
		}
		trackTitleView = null;
		seekBar = null;
		
		stopTimeBlink();
		hideRefreshAction();
	}

	/**
	 * Does nothing while timeCurrentView has not been looked up; otherwise stops the timer and
	 * leaves the time visible.
	 */
	private void stopTimeBlink() {
		if (blinkTimer != null &&
			timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void startTimeBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Stores the scroll position and playlist state each time the activity leaves the
		// foreground.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
	}

	/**
	 * Picks the shuffle mode in order: stored preference, the local playlist, the service, then
	 * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPlayerPreferences();
		String modeName = (prefs != null) ? prefs.getString(PLAYLIST_MODE, null) : null;
		if (modeName != null) {
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Applies the mode to both the local list and the service's list, which can be different
	 * objects, then stores it with a synchronous commit.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		// Menu choices pass a null message, so only the toggle button shows a toast.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sends the mode to the service and the local list and stores it under REPEAT_MODE; a null or
	 * empty message skips the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit(); 
			if (editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * True only when the service exists, a playlist exists, and the two lists are the same; this
	 * one check gates every broadcast and UI refresh tied to playback.
	 */
	private boolean isPlaybackActive() {
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Records the first fully visible row, or 0 when none is fully visible, which updateAdapter
	 * scrolls back to; playback state and current index are stored only when a playlist exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX, index);
					if (playlist != null) {
						editor.putString(PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Format the given AudioItem for sharing, using current title, artist, album, etc.
	 * @param track The track to format and return.
	 * @return The formatted string.
	 */
	private String buildNowPlayingText(AudioItem track) {
		// With title "Song", no album, artist "Band" and year "1999" the name becomes "Song (Band,
		// 1999)"; a remote track then gets a space and its uri. With no title the uri alone is
		// used, and the result is always wrapped in the listening_to string.
		String name = "";
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				name = title;
				String album = track.album;
				String artist = track.artist;
				String year = track.year;
				
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasAlbum || hasArtist || hasYear) {
					name += " (";
					if (hasAlbum) {
						name += album;
						if (hasArtist) {
							name += ", " + artist;
						}
						if (hasYear) {
							name += ", " + year;
						}
					}
					else if (hasArtist) {
						name += artist;
						if (hasYear) {
							name += ", " + year;
						}
					}
					else if (hasYear) {
						name += year;
					}
					name += ")";
				}
				if (track.isRemote()) {
					if (name.length() > 0) {
						name += " ";
					}
					name += track.uri;
				}
			}
			else {
				String url = track.uri;
				if (url != null && url.length() > 0) {
					name = track.uri;
				}
			}
		}
		return getString(R.string.listening_to, name);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the system write-settings screen, the stored sound request resumes if the
		// permission is now granted; otherwise it is dropped.
		switch (requestCode) {
		case REQUEST_SET_SYSTEM_SETTING:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestTrack != -1) {
					setRingtoneFromPermission(pendingRequestCode, pendingRequestTrack);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingRequestTrack = -1;
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The share item is pinned to the toolbar when visible, and the refresh item is kept only for
	 * expandable lists. A spinner requested before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareVisible) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * If the menu item does not exist yet, progressPending stays true so onCreateOptionsMenu
	 * expands it later.
	 */
	private void showRefreshAction() {
		progressPending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
	}

	/**
	 * Collapses the refresh item's action view if present; the pending flag is always cleared.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Options handled here set handled; the shuffle entries and any unhandled id fall through to
	 * the superclass as well.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

        switch (item.getItemId()) {
		case R.id.refresh: {
			// The scroll position is stored before the expansion replaces the list.
			savePlaybackState();
			refreshPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.share: {
			// Sharing prefers the service's now-playing text plus a remote uri, then the local
			// current track, and falls back to the app name when both give nothing.
			String message = "";
			if (audioService != null && 
				audioService.hasTrack()) {
				String nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null &&
					nowPlayingText.length() > 0 &&
					!nowPlayingText.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, nowPlayingText);
				}
				final AudioItem track = audioService.getCurrentItem();
				if (track != null &&
					track.isRemote()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += track.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				message = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (message.length() == 0) {
				message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(shareIntent);

			handled = true;
			break;
		}
		}

        if (!handled) {
        	handled = super.onOptionsItemSelected(item);
        }
        return handled;
	}

	/**
	 * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset. Dismissing it either way clears
	 * showingTrackInfo.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case TRACK_INFO_DIALOG:
			final LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
	        .setTitle(R.string.track_info_dialog_title)
	        .setView(trackInfoView)
	        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	        		@Override
	        		public void onClick(DialogInterface dialog, int which) {
	        			showingTrackInfo = false;
	        		}
	        	})
	        .setOnCancelListener(new DialogInterface.OnCancelListener() {
	        	@Override
	        	public void onCancel(DialogInterface dialog) {
	        		showingTrackInfo = false;
	        	}
	        })
	        .create();
            break;
		case PROGRESS_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// Cancelling the progress dialog stops the fetch and drops the pending item,
					// so a late result does not open the info dialog.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(PROGRESS_DIALOG);
					}
				}
			});
			dialog = progressDialog;
			break;
		default:
			return super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * True only for a non-null string that differs from lastBadHtml.
	 */
	private boolean isNewBadHtml(String html) {
		return ((html != null) && !html.equals(lastBadHtml));
	}

	/**
	 * The info dialog shows each of artist, album, year, stream and description with its heading
	 * and divider only when that text is non-empty. The progress dialog starts the fetch that fits
	 * the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);  
				if (title != null) {
					title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);  
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artist != null) {
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);  
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (album != null) {
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (album != null) {
						album.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);  
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (year != null) {
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (year != null) {
						year.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);  
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcast != null) {
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcast != null) {
						shoutcast.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);  
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (description != null) {
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);
						// The scroll is posted because the restored offset can only apply after
						// the new text has been laid out.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);  
						if (scrollView != null) {
							Runnable r = new Runnable() { 
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							};
							scrollView.post(r);
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (description != null) {
						description.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == PROGRESS_DIALOG) {
			// Live streams are queried with StreamInfoTask unless their uri matches lastBadHtml;
			// assets are read with MetadataTask; anything else goes to RemoteInfoTask. Every error
			// path shows the dialog with empty info.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingItem = item;
						TrackInfoCallback callback = new TrackInfoCallback() {
							@Override
							public void onInfoReady(StreamInfo info) {
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String error) {
								showTrackInfo(item, StreamInfo.empty());
							}
						};
						StreamInfoTask task = new StreamInfoTask(callback);
						pendingTask = task;
						task.execute(new String[] { item.uri });
					}
					else {
						showTrackInfo(item, StreamInfo.empty());
					}
				}
				else {
					pendingItem = item;
					TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public void onInfoReady(StreamInfo streamInfo) {
							showTrackInfo(item, streamInfo);
						}

						@Override
						public void onError(String error) {
							showTrackInfo(item, StreamInfo.empty());
						}
					};
					if (item.isAsset()) {
						MetadataTask task = new MetadataTask(callback);
						pendingTask = task;
						try {
							String uriString = item.uri;
							// With folder "audio" and uri "a.mp3" the asset opened is
							// "audio/a.mp3"; an empty or null folder, or no playlist yet, leaves
							// the uri as is.
							String foldername = playlist != null ? playlist.folder : null;
							if (foldername != null && !"".equals(foldername)) {
								uriString = foldername + "/" + uriString;
							}
							// openFd throws IOException for a missing asset or one stored
							// compressed; the progress dialog is then removed and no info dialog
							// follows.
							AssetFileDescriptor afd = getAssets().openFd(uriString);
							task.execute(new AssetFileDescriptor[] { afd });
						}
						catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(PROGRESS_DIALOG);
									}
								});
							}
						}
					}
					else {
						RemoteInfoTask task = new RemoteInfoTask(callback);
						pendingTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			}
			else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(PROGRESS_DIALOG);
					}
				});
			}
		}
	}

	/**
	 * A null StreamInfo, the instance returned by StreamInfo.empty(), or a track that is not a
	 * live stream gives only the track title and no stream block. Otherwise the song title follows
	 * two line breaks, and status, listener counts and bitrate fill the stream section. Artist,
	 * album and year come from a file's tags; for a stream they are empty, so their sections hide.
	 */
	private void setTrackInfoFields(AudioItem track, StreamInfo streamInfo) {
		// Title and stream block are reset first so values from an earlier track never carry over.
		trackInfoTitle = "";
		trackInfoShoutcast = "";
		
		if (streamInfo == null || streamInfo == StreamInfo.empty() || !track.type.isLiveStream()) {
			trackInfoTitle = track.title;
		}
		else {
			String newLine = System.getProperty("line.separator");
			if (streamInfo.getSongTitle().length() > 0) {
				trackInfoTitle = track.title + newLine + newLine + streamInfo.getSongTitle();
			}
			else {
				trackInfoTitle = track.title;
			}
			// A non-zero status reads as online; listener counts and bitrate are formatted into
			// their string resources.
			String onlineOffline = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			trackInfoShoutcast = onlineOffline + newLine +
										getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newLine + 
										getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newLine +
										getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newLine +
										getString(R.string.metadata_bitrate, streamInfo.bitrate);
		}
		trackInfoArtist = streamInfo != null ? streamInfo.artist : "";
		trackInfoAlbum = streamInfo != null ? streamInfo.album : "";
		trackInfoYear = streamInfo != null ? streamInfo.year : "";
		
		trackInfoDescription = track.description;
	}

	/**
	 * Called from task callbacks. The pending state is cleared at once, and the dialog switch is
	 * posted to the handler, so the fields and dialogs change in one main-thread step.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(PROGRESS_DIALOG);
					setTrackInfoFields(item, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True only with a bound cache service, a non-empty path, and an existing file at the path the
	 * service maps it to.
	 */
	private boolean isCachedFileAvailable(String path) {
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachePath(path)).exists();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio257919_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Checks the cache records of the playlist's items against the files on disk, in place of a
	 * check that is still running.
	 */
	private void startCacheSync() {
		// Only one sync runs at a time: a new request cancels the previous task, which checks
		// isCancelled between items.
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		// The task reads the playlist and both services through this back reference, so it must be
		// set before execute.
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * Asks the manager to load the saved file if it is no older than maxAge milliseconds; the
	 * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent serviceIntent = new Intent("com.mivorio.dev665279.app975260.Radio257919.PlaylistManager.action.LOAD", null, this, Radio257919_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", LOADED_PLAYLIST);
		serviceIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(serviceIntent);
	}

	private void mergePlaylist(Playlist newPlaylist) {
		// If the service list matches the old local playlist, only its playback state is copied.
		// If it matches neither, the method returns and the service keeps its queue. Otherwise the
		// service's current track is found in the new list, by its index when that still agrees,
		// else by item, else by uri.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.ensureInitialized();

				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSameAs(newPlaylist)) {
						return;
					}
					// Keep the track the service is on selected in the new playlist.
					int startAt = serviceList.getCurrentIndex();
					if (startAt == -1 || !AudioItem.areSame(serviceList.getItem(startAt), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem(); 
						if (audioItem != null) {
							startAt = newPlaylist.indexOf(audioItem);
							if (startAt == -1) {
								startAt = newPlaylist.indexOfUri(audioItem.uri);
							}
						}
						else {
							startAt = -1;
						}
					}
					if (newPlaylist.isValidIndex(startAt)) {
						newPlaylist.setCurrentIndex(startAt);
					}
				}
				// The new list takes the service's playback state, and it becomes the service's
				// queue whenever the service had no list or one of the cases above applied.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * One Toast is reused, so a quick second message replaces the first instead of queueing behind
	 * it.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Stores the request, then shows a dialog; OK opens the system screen for this package's
	 * write-settings permission, whose result returns to onActivityResult, and Cancel or back
	 * clears the request.
	 */
	private void showWriteSettingsDialog(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingRequestTrack = itemIndex;
		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev665279.app975260"));
                        startActivityForResult(intent, REQUEST_SET_SYSTEM_SETTING);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
        				pendingRequestCode = -1;
        				pendingRequestTrack = -1;
                        break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
    				pendingRequestCode = -1;
    				pendingRequestTrack = -1;
				}
            });
	}

	/**
	 * Below API 23 writing system settings needs no runtime grant, so the check passes.
	 */
	private boolean canWriteSettings() {
		boolean hasPermission = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			hasPermission = Settings.System.canWrite(this);
		}
		return hasPermission;
	}

	/**
	 * A granted storage permission finishes the stored sound request with the matching
	 * RingtoneManager type; a denial does nothing. The pending request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_CODE_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromTrack(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_CODE_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromTrack(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_CODE_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromTrack(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingRequestTrack = -1;
	}

	/**
	 * Storage permission is checked first: with a rationale to show, a dialog explains it before
	 * requesting; otherwise the request goes out at once, and onRequestPermissionsResult finishes
	 * the job. With permission held, the request code maps to its RingtoneManager type directly.
	 */
	private void setRingtoneFromPermission(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingRequestTrack = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio257919.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
	            				pendingRequestCode = -1;
	            				pendingRequestTrack = -1;
                                break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                			pendingRequestCode = -1;
                			pendingRequestTrack = -1;
                        }
                    });
			}
			else { // request runtime permission
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
			return;
		}

		switch (requestCode) {
		case REQUEST_CODE_RINGTONE:
			setRingtoneFromTrack(itemIndex, RingtoneManager.TYPE_RINGTONE);
			break;

		case REQUEST_CODE_NOTIFICATION_SOUND:
			setRingtoneFromTrack(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case REQUEST_CODE_ALARM_SOUND:
			setRingtoneFromTrack(itemIndex, RingtoneManager.TYPE_ALARM);
			break;

		default:
			break;
		}
		pendingRequestCode = -1;
		pendingRequestTrack = -1;
	}
	
	/**
	 * The same listener serves both buttons, telling them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok,
					listener)
			.setNegativeButton(android.R.string.cancel,
					listener)
			.setOnCancelListener(
					onCancelListener)
			.create()
			.show();
	}
	
	/**
	 * A device with no phone radio reports PHONE_TYPE_NONE; when no TelephonyManager is returned,
	 * a phone is assumed.
	 */
	private boolean isPhoneServiceAvailable() {
		boolean isAvailable = true;
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				isAvailable = false;
			}
		}
		return isAvailable;
	}
	
	/**
	 * Set the ringtone for the song in the current playlist at the given itemIndex.
	 * @param itemIndex  Index of song in the playlist.
	 * @param ringtoneType   A value indicating whether the ringtone is for calls, notifications or alarms.
	 */
	private void setRingtoneFromTrack(int itemIndex, int ringtoneType) {
		// don't try to use the external storage card if there isn't one
		if ("mounted".equals(Environment.getExternalStorageState())) {
			// Checks run in order: a playlist, a valid index, not a live stream, and for the call
			// ringtone a phone radio; only then is SetRingtoneService started with the item, the
			// playlist folder and the type.
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if (!isPhoneServiceAvailable() && ringtoneType == RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
					    Intent intent = new Intent(this, SetRingtoneService.class);
					    intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM", item);
					    intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					    intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					    startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Gets the display name for the given ringtone type.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		// Accepts only the three RingtoneManager types; any other value throws
		// IllegalArgumentException.
		final int resId;
		switch (ringtoneType) {
		case RINGTONE:
			resId = R.string.ringtone;
			break;

		case NOTIFICATION_SOUND:
			resId = R.string.notification_sound;
			break;

		case ALARM_SOUND:
			resId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Each entry's group id names the action and its item id carries the track index, which
	 * onContextItemSelected reads back; group 6 opens track info and group 4 shares.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int itemIndex) {
		AudioItem item = null;
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			item = playlist.getItem(itemIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);

				menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isPhoneServiceAvailable()) {
				menu.add(REQUEST_CODE_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundAllowed) {
				menu.add(REQUEST_CODE_NOTIFICATION_SOUND, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundAllowed) {
				menu.add(REQUEST_CODE_ALARM_SOUND, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// An item id of -1 carries no track index, so it goes straight to the superclass.
		final int index = menuItem.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(menuItem);
		}

		Intent intent;
		// Each listed group returns true even when its checks fail and it breaks out, so only the
		// default and the -1 case reach the superclass.
		switch (menuItem.getGroupId()) {
		case REQUEST_CODE_RINGTONE:
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					setRingtoneFromPermission(REQUEST_CODE_RINGTONE, index);
					return true;
				}
				else {
					showWriteSettingsDialog(REQUEST_CODE_RINGTONE, index);
					return true;
				}
			}
			break;

		case REQUEST_CODE_NOTIFICATION_SOUND:
			if (notificationSoundAllowed) {
				if (canWriteSettings()) {
					setRingtoneFromPermission(REQUEST_CODE_NOTIFICATION_SOUND, index);
					return true;
				}
				else {
					showWriteSettingsDialog(REQUEST_CODE_NOTIFICATION_SOUND, index);
					return true;
				}
			}
			break;

		case REQUEST_CODE_ALARM_SOUND:
			if (alarmSoundAllowed) {
				if (canWriteSettings()) {
					setRingtoneFromPermission(REQUEST_CODE_ALARM_SOUND, index);
					return true;
				}
				else {
					showWriteSettingsDialog(REQUEST_CODE_ALARM_SOUND, index);
					return true;
				}
			}
			break;

		case 4:
			if (shareAllowed) {
				intent = null;
				if (playlist != null) {
					final AudioItem item = playlist.getItem(index);
					if (item != null) {
						String message = buildNowPlayingText(item); 
						if (message.length() == 0) {
							message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, message);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
					return true;
				}
			}
			break;

		case 6:
			if (playlist != null) {
				AudioItem track = playlist.getItem(index);
				if (track != null) {
					track.type.isLiveStream();
					pendingItem = track;
					showDialog(PROGRESS_DIALOG);
				}
			}
			break;

		case 11: // download the track and play it when done
			if (playlist != null) {
				AudioItem track = playlist.getItem(index);
				if (track != null) {
					if (track.isDownloadable() && !track.type.isLiveStream()) {
						// Two separate request codes keep the autoplay and playlist-load
						// PendingIntents distinct, since PendingIntents that differ only in extras
						// would otherwise be merged.
						int requestCode = RequestCodes.next();
						Playlist pl = playlist;
						String itemName = track.title;
						intent = new Intent("com.mivorio.dev665279.app975260.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", index);
						intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
						if (pl != null) {
							intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_ID", pl.id);
						}
						intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX", Radio257919_PlaylistManager.getActionPrefix());
						if (itemName != null && !itemName.isEmpty()) {
							intent.putExtra("com.mivorio.dev665279.app975260.extra.TITLE", itemName);
						}
						// A fixed list is saved here, as the load intent reads its file.
						if (!playlistExpandable) {
							savePlaylist();
						}
						// The play intent carries a load intent for the saved file, so the service
						// can reload this playlist when the download finishes.
						Intent loadIntent = Radio257919_PlaylistManager.createLoadIntent(this, LOADED_PLAYLIST);
						intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplay = PendingIntent.getService(this, requestCode, intent, 0);
						if (autoplay != null) {
							// With the cache service bound the download is queued directly;
							// otherwise a DOWNLOAD intent carries the uri and the autoplay intent
							// to the service.
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(track.uri, false, true, autoplay);
							}
							else {
								intent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", track.uri);
								intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT", autoplay);
								startService(intent);
							}
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
			}
			break;
			
		case 12: // download the track
			if (playlist != null) {
				AudioItem track = playlist.getItem(index);
				if (track != null) {
					if (track.isDownloadable() && !track.type.isLiveStream()) {
						// Bound cache service downloads directly; otherwise a DOWNLOAD intent with
						// autoplay off is sent.
						if (audioCacheService != null) {
							audioCacheService.downloadFile(track.uri);
						}
						else {
							intent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", track.uri);
							intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", false);
							startService(intent);
						}
						return true;
					}
				}
			}
			break;
			
		case 13: // cancel the download
			if (playlist != null && audioCacheService != null) {
				AudioItem track = playlist.getItem(index);
				if (track != null) {
					audioCacheService.cancelDownload(track.uri);
					return true;
				}
			}
			break;

		case 14:
		case 15:
			playTrack(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;
			
		case 16: // pause the current track
			if (audioService != null && 
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()) &&
				playlist.isCurrentIndex(index)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
				return true;
			}
			break;
			
		case 17: // stop the current track
			if (audioService != null && 
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()) &&
				playlist.isCurrentIndex(index)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
				return true;
			}
			break;
			
		case 18: // reset the playback position
			if (audioService != null && 
				playlist != null) {
				boolean update = false;
				// For the track currently playing from this list, the service position and the
				// stored progress are both reset; for any other track only the stored progress,
				// which needs the cache service.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.resetPosition();
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(index), 0);
					}
					update = true;
				}
				else if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getUri(index), 0);
					update = true;
				}
				if (update) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
			
		case 19: // delete the cached file
			if (playlist != null) {
				AudioItem track = playlist.getItem(index);
				if (track != null) {
					// Deletes through the bound cache service, or sends a DELETE intent when it is
					// not bound.
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(track.uri);
					}
					else {
						intent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", track.uri);
						startService(intent);
					}
					return true;
				}
			}
			break;

		default:
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * The manager writes the list to LOADED_PLAYLIST and later answers with PLAYLIST_SAVED or an
	 * ERROR broadcast.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.mivorio.dev665279.app975260.Radio257919.PlaylistManager.action.SAVE", null, this, Radio257919_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", LOADED_PLAYLIST);
		// Hand the current playlist to the manager before saving.
		Radio257919_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
	}

	private void refreshPlaylist() {
		// The manager gets an empty playlist with the same id, path and modes, fills it from the
		// four resource arrays, saves it, and replies with PLAYLIST_EXPANDED; the spinner stays up
		// until then.
		Intent serviceIntent = new Intent("com.mivorio.dev665279.app975260.Radio257919.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257919_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio257919/radio_playlist_975260_665279_257919";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio257919_PlaylistManager.setCurrentPlaylist(builder.build());
		serviceIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257919_track_files);
		serviceIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257919_track_titles);
		serviceIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257919_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257919_track_types);
		serviceIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", LOADED_PLAYLIST);
		serviceIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then scrolls back to the
	 * stored row and runs the same one-time auto-play check as onServiceConnected.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257919));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt(LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if (playlist != null && audioService != null) {
			boolean playingPlaylistAlready = false;
			if (autoPlayTrack >= 0) {
				playingPlaylistAlready = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylistAlready)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				playingPlaylistAlready = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylistAlready)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	// Brings the cache state of each playlist item in line with the files and the player.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by startCacheSync before execute; every read of playlist and services goes through
		 * it.
		 */
		Radio257919 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// Queued downloads start only when the network state allows downloads.
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean isActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, currentItem is AudioItem.empty(), and
					// isActive stays false, so no track here counts as the current one.
					AudioItem currentItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							boolean isCurrent = track.isSameAs(currentItem);
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A stored item whose file is gone loses its stored flag. A
								// DOWNLOADED item that is not yet stored becomes stored if its
								// file exists, and otherwise drops back to NONE.
								if (cacheItem.saved) {
									if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemSaved(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemSaved(uri, true);
									}
									else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// status comes from the cacheItem fetched before the updates
								// above. A QUEUED downloadable, non-live track starts downloading;
								// a PLAYING or STREAMING mark on a track that is not the one
								// playing from this list is reset to STOPPED.
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(track.uri);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isActive || !isCurrent)) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The track playing from this list gets STREAMING, PLAYING or PAUSED
							// from the service; if the service is neither playing nor paused the
							// track is skipped.
							if (isActive && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheState playStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.audioCacheService;
										playStatus = CacheItem.CacheState.STREAMING;
									}
									else {
										service = activity.audioCacheService;
										playStatus = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.audioCacheService;
									playStatus = CacheItem.CacheState.PAUSED;
								}
								service.setItemStatus(uri, playStatus);
								changed = true;
							}
						}
					}
				}
				else {
					// Without the audio service only the saved and downloaded flags are checked
					// against the files; play states are left as they are.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.saved) {
									if (activity.isCachedFileAvailable(cacheItem.fileName)) {
										// A saved item whose file still exists needs no change, so
										// it does not mark the list changed.
										continue;
									}
									activity.audioCacheService.setItemSaved(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemSaved(uri, true);
									}
									else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * The list is redrawn only when some item changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
