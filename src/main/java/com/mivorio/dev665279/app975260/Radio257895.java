/*
 * Runs a radio playlist screen: it shows tracks in a RecyclerView, drives playback through a bound
 * AudioService, and keeps cache records in step through a bound AudioCacheService. The playlist is
 * either built at once from resource arrays or, when Playlist.isExpandable says so, loaded or
 * expanded by the Radio257895_PlaylistManager service, which reports back through local broadcasts
 * that swap the list in and hand it to the player. Service bindings and the three broadcast
 * receivers are set up in onStart and torn down in onStop, so everything that touches audioService
 * or audioCacheService null-checks it. Track info is fetched by background tasks behind a progress
 * dialog and then shown in a second dialog. Setting a ringtone walks a write-settings step and
 * then a storage-permission step, carrying the request in pendingPermissionType and
 * pendingPermissionTrack.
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
 * One instance serves as the button click listener and as both adapter callbacks, and
 * refreshPlaylistView passes this same object into PlaylistAdapter for each role.
 */
public class Radio257895 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the "material" parent can be
	 * reached.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	/**
	 * Set only from onToolbarSwatchReady when a real swatch colour arrives, and then painted onto
	 * the music_controls bar.
	 */
	private int toolbarColor;

	/**
	 * -1 means not looked up yet; onCreate resolves it once through AppInfo, and the share actions
	 * use it for the fallback app-name text.
	 */
	int appNameId = -1;

	/**
	 * These request codes double as the "type" handed to requestStoragePermissionAndSet and as the
	 * Android permission request code, so onRequestPermissionsResult can tell which sound to set
	 * from the code alone.
	 */
	final static int REQUEST_CODE_SET_RINGTONE = 1;
	final static int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
	final static int REQUEST_CODE_SET_ALARM = 3;

	/**
	 * Kept apart from 1 to 3 so that onActivityResult can tell the return from the system
	 * write-settings screen from the permission requests.
	 */
	final static int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Values passed to SetRingtoneService as RINGTONE_TYPE; they are not the request codes, e.g.
	 * REQUEST_CODE_SET_ALARM (3) maps to RINGTONE_TYPE_ALARM (4) in onRequestPermissionsResult and
	 * requestStoragePermissionAndSet.
	 */
	static final int RINGTONE_TYPE_RINGTONE = 1;
	static final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
	static final int RINGTONE_TYPE_ALARM = 4;

	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; the progress dialog is shown
	 * first and is replaced by the info dialog in showTrackInfo.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context menu group ids; onContextItemSelected switches on the group and reads the track
	 * position from the item id, which onCreateTrackMenu sets to the row position.
	 */
	static final int GROUP_SHARE = 4;
	static final int GROUP_SET_RINGTONE = 1;
	static final int GROUP_SET_NOTIFICATION_SOUND = 2;
	static final int GROUP_SET_ALARM = 3;
	static final int GROUP_GET_TRACK_INFO = 6;

	/**
	 * -1 means no request is in progress; both values survive the trip to the system settings
	 * screen or permission prompt and are reset on every outcome.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * Reread from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private String statusText;	// used to preserve TrackTitle across rotations.  Set any time TrackTitleView is set.
	/**
	 * A single Toast is reused by showToast, so quick repeated mode changes replace the shown text
	 * instead of queuing new toasts.
	 */
	private Toast toast = null;

	/**
	 * Set in playerConnection.onServiceConnected and cleared in onDestroy; every use is guarded
	 * because broadcasts and clicks can arrive before the bind completes.
	 */
	private AudioService audioService;
	/**
	 * A receiver field is null exactly when that receiver is not registered: onStart creates and
	 * registers it, onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True between cacheConnection's onServiceConnected and either onServiceDisconnected or the
	 * unbind in onStop.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * At most one sync runs; startCacheSync cancels the previous task before starting a new one,
	 * and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * The inflated view of the track info dialog, created in onCreateDialog and filled in
	 * onPrepareDialog.
	 */
	private View trackInfoView;
	private CacheLoader activeLoader;

	/**
	 * Default ARGB colours used until applyToolbarTheme resolves the theme; themeColor tints the
	 * control icons and text.
	 */
	private int themeColor = 0xdfffffff;
	private int themeAccentColor = 0xdfffffff;
	/**
	 * serviceBound turns true only in onServiceConnected; serviceBindRequested stops onStart from
	 * binding a second time while a bind is still pending. onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	
	/**
	 * Switches read by onCreateTrackMenu and onContextItemSelected; a menu entry appears, and its
	 * action runs, only while its switch is true.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether the toolbar share item is kept and always shown or
	 * removed.
	 */
	private boolean shareMenuEnabled = true;

	/**
	 * Flipped by blinkTimer on every tick so the time label alternates between shown and hidden.
	 */
	private boolean labelVisible = false;
	
	/**
	 * Created with the activity on its own thread; showTrackInfo and onPrepareDialog post dialog
	 * work through it so that work runs on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display, read once in onCreate.
	 */
	private int displayRotation = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * The track info fields are filled by fillTrackInfo and written to and read from the
	 * saved-state bundle, so an open info dialog comes back with the same text and scroll offset
	 * after a rotation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; when it is restored from the bundle, onCreate treats
	 * track info as requested and reopening the progress dialog starts the fetch again.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Cancelled and cleared in onDestroy and when the progress dialog is cancelled, so a fetch
	 * does not outlive the request that started it.
	 */
	TrackInfoTask activeTask;
	/**
	 * Compared by isNewLastBadHtml; a live stream whose uri equals it skips the network fetch and
	 * shows empty stream info.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the info dialog is open; its OK and cancel listeners set it back to false.
	 */
	boolean showingTrackInfo;

	/**
	 * Null whenever the menu is not built or the refresh item was removed; showRefreshSpinner and
	 * hideRefreshSpinner handle that case through refreshSpinning.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the menu existed, so onCreateOptionsMenu can replay
	 * it; it is also saved across rotation.
	 */
	private boolean refreshSpinning;
	/**
	 * Set only when the playlist can be expanded; onCreateOptionsMenu keeps the refresh item only
	 * while it is true.
	 */
	private boolean needRefreshAction;
	
	/*-- menu --*/

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Builds the toolbar menu from radio_list_options_menu and then trims it: share is kept
		// only when shareMenuEnabled is true, and refresh is kept only for an expandable playlist.
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(com.mivorio.dev665279.app975260.R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(com.mivorio.dev665279.app975260.R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(com.mivorio.dev665279.app975260.R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(com.mivorio.dev665279.app975260.R.id.share);


		// The item found here becomes the target of later spinner calls; a spinner request made
		// while no menu existed is carried out now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(com.mivorio.dev665279.app975260.R.id.refresh);
			if (refreshSpinning)
				showRefreshSpinner();
		} else {
			refreshMenuItem = null;
			menu.removeItem(com.mivorio.dev665279.app975260.R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles toolbar actions. result stays true when this method handled the item; otherwise the
	 * item is passed to super and super's answer is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int id = item.getItemId();
		switch (id) {
			case com.mivorio.dev665279.app975260.R.id.goto_current_track:
				Toast.makeText(this, com.mivorio.dev665279.app975260.R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				break;
			// Refresh stores the scroll position and player state first, then asks the playlist
			// manager to expand the list again, which also shows the spinner.
			case com.mivorio.dev665279.app975260.R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				break;
			case com.mivorio.dev665279.app975260.R.id.share:
				// The share text comes from the service only once it has started. The no_track
				// text is never shared, and a remote track adds its uri. With no text, the app
				// name for appNameId is used.
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0) {
						if (!title.equals(getString(com.mivorio.dev665279.app975260.R.string.no_track)))
							text = getString(com.mivorio.dev665279.app975260.R.string.listening_to, title);
					}
					AudioItem track = audioService.getCurrentItem();
					if (track != null && track.isRemote()) {
						if (text.length() > 0)
							text += " ";
						text += track.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// With no track started in the service, the selected row of the local list is
					// shared; buildNowPlayingText already wraps its text in the listening_to
					// string.
					AudioItem track = playlist.getCurrentItem();
					text = buildNowPlayingText(track);
				}
				// Example: with the service stopped and no selected row, text is still empty here
				// and becomes listening_to filled with the app name.
				if (text.length() == 0)
					text = getString(com.mivorio.dev665279.app975260.R.string.listening_to, AppInfo.getAppName(this, appNameId));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;
			// The repeat options report "not handled" when there is no playlist, so the item then
			// goes to super.
			case com.mivorio.dev665279.app975260.R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					result = false;
				}
				break;
			case com.mivorio.dev665279.app975260.R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					result = false;
				}
				break;
			case com.mivorio.dev665279.app975260.R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					result = false;
				}
				break;
			// The shuffle options change and save the mode but leave result false, so the item
			// still reaches super.onOptionsItemSelected afterwards.
			case com.mivorio.dev665279.app975260.R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			case com.mivorio.dev665279.app975260.R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			// Stop is sent as a service start command with the service's own stop action and
			// class.
			case com.mivorio.dev665279.app975260.R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,	audioService.getClass()));
				}
				break;
			default:
				result = false;
		}

		// When this method did not handle the item, super's return value decides the result: true
		// returns true, false falls through to return false.
		if (!result) {
			if (!super.onOptionsItemSelected(item))
				;
			else
				return true;
		} else {
			return true;
		}

		return false;
	}

	/*-- lifecycle --*/

	private boolean playlistExpandable;		// need to expandPlaylist
	private boolean autoPlayPending;		// autoPlayTrack not present in Extras but bundle is null, so it's probably wise to start playing first track
	private int autoPlayTrack = -1;			// autoplay a specific track by number
	/**
	 * Set true when the activity is retained across a configuration change and back to false in
	 * onPause.
	 */
	private boolean retainedInstance;


	@Override
	protected void setContentView() {
		setContentView(com.mivorio.dev665279.app975260.R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.mivorio.dev665279.app975260.R.string.Radio257895_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.mivorio.dev665279.app975260.R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability of the parent screen is decided by the shared helper, keyed by "material".
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Sets up the controls, the list and the saved state, then decides how the playlist is
	 * obtained: loaded or expanded through the manager service, built at once from resource
	 * arrays, or left to an operation the manager already has running.
	 */
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be taken before onStart, which registers all receivers with this manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(com.mivorio.dev665279.app975260.R.string.Radio257895_activity_title);

		// The music_controls stub is replaced by the radio_controls layout; with NO_ID the
		// inflated root keeps whatever id that layout gives it.
		ViewStub stub = (ViewStub) findViewById(com.mivorio.dev665279.app975260.R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(com.mivorio.dev665279.app975260.R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Each button is looked up only if not already known, and all three send clicks to
		// onClick, which dispatches by view id.
		if (playButton == null)
			playButton = (ImageButton) findViewById(com.mivorio.dev665279.app975260.R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(com.mivorio.dev665279.app975260.R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton) findViewById(com.mivorio.dev665279.app975260.R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// The list needs the layout manager set before refreshPlaylistView adds an adapter or
		// scrolls.
		recyclerView = (RecyclerView) findViewById(com.mivorio.dev665279.app975260.R.id.recycler);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);
		
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameId == -1)
			appNameId = AppInfo.getAppNameId(this);

		// Becomes true when an info dialog was open or a fetch was running at save time; the load
		// then gets a max age of 0 below.
		boolean trackInfoRequested = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoRequested = showingTrackInfo;
			// The bundle keys here must match the ones written in onSaveInstanceState, or the
			// values come back null or default.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				trackInfoRequested = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum	 = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist	 = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast	 = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The restored status text goes back into the title view at once, before any service
			// broadcast arrives.
			statusText  = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			// These three flags come back from the bundle so the refresh item and spinner match
			// the pre-rotation state even when the manager is still busy.
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent launchingIntent = getIntent();
		if (launchingIntent != null) {
			// The AutoPlayTrack extra counts only on a fresh start; after a rotation the bundle is
			// present and autoplay is disabled.
			autoPlayTrack = (savedInstanceState == null) ? launchingIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = launchingIntent.getBooleanExtra("fromNotification", false);
		}
		// Example: a fresh launch without a saved state and not from the notification sets
		// autoPlayPending, so track 0 starts once the service and list are both ready, unless
		// AutoPlayTrack names another track.
		autoPlayPending = (savedInstanceState == null) && !fromNotification;

		// When the manager is idle, this chooses between an asynchronous load of the saved,
		// expanded list and a list built synchronously from resources.
		if (!Radio257895_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,	com.mivorio.dev665279.app975260.R.array.Radio257895_track_types,
				com.mivorio.dev665279.app975260.R.array.Radio257895_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				long maxAge;
				// 24 * 3600 * 1000 = 86,400,000 ms is the usual age limit passed to the manager; a
				// track info request sends 0 instead.
				if (showingTrackInfo || trackInfoRequested) {			// track info open or being fetched
					maxAge = 0;
				} else {
					maxAge = 24 * 3600 * 1000; // 24 hours
				}
				// The result arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
				// PlaylistManagerReceiver, and only then does playlist become non-null.
				startPlaylistLoad(maxAge);

			} else {
				// A fixed list is built from the four parallel resource arrays, with the same path
				// and id that expandPlaylist uses.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio257895/radio_playlist_975260_665279_257895";
				builder = builder.fromResources(this,
						com.mivorio.dev665279.app975260.R.array.Radio257895_track_files,
						com.mivorio.dev665279.app975260.R.array.Radio257895_track_titles,
						com.mivorio.dev665279.app975260.R.array.Radio257895_track_descriptions,
						com.mivorio.dev665279.app975260.R.array.Radio257895_track_types);
				// Shuffle comes from the saved preference through getPlaylistShuffleMode; repeat
				// always starts OFF.
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				// The class name is the list id here and in expandPlaylist, so both ways of
				// building the list give the same id.
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// The manager is already busy, so the result will arrive as a broadcast; on a fresh
			// start the refresh flags are worked out here, while after a rotation the bundle
			// values are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						com.mivorio.dev665279.app975260.R.array.Radio257895_track_types,
						com.mivorio.dev665279.app975260.R.array.Radio257895_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion already running shows the spinner, or records the request until the
			// menu exists.
			if (Radio257895_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// The hardware volume keys then adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initialize ad
		LinearLayout adLayout = (LinearLayout) findViewById(com.mivorio.dev665279.app975260.R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		// The rotation is read only when a default display is returned.
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyToolbarTheme take its colours from the toolbar_theme attribute.
		applyToolbarTheme(-1);
	}


	/**
	 * A colour of -1 means no swatch, so the controls bar keeps its background; the text colour is
	 * applied either way, and -1 again means the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout musicControlsView = (LinearLayout) findViewById(com.mivorio.dev665279.app975260.R.id.music_controls);
			if (musicControlsView != null)
				musicControlsView.setBackgroundColor(toolbarColor);
		}
		applyToolbarTheme(textColor);
	}


	/**
	 * Binds the player and cache services and registers the receivers for player, ringtone and
	 * playlist-manager broadcasts; onStop undoes each step.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			// The START action and PLAYER_TYPE 3 go along with the bind; 3 is the same value this
			// activity writes into audioService.playerType everywhere else.
			Intent intent = new Intent("com.mivorio.dev665279.app975260.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on each start while not bound; cacheConnection then loads
		// this activity's cache file and starts a cache sync.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers go through LocalBroadcastManager, so only broadcasts sent inside this app
		// process reach them.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev665279.app975260.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		// Listens for the result actions that SetRingtoneService broadcasts after setRingtone
		// starts it.
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		// Receives the load, save and expand results of the playlist manager; those results are
		// the only way an expandable list reaches this activity.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.Radio257895.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev665279.app975260.Radio257895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev665279.app975260.Radio257895.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev665279.app975260.Radio257895.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev665279.app975260.Radio257895.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// This has no effect until the service is connected; onServiceConnected calls it again.
		updatePlaybackUi();
	}

	/**
	 * Stores the scroll position and playback state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();

		retainedInstance = false;
	}

	/**
	 * Saves the first fully visible row, or 0 when findFirstCompletelyVisibleItemPosition returns
	 * -1, plus the list's playback state and current index, in this activity's private
	 * preferences; refreshPlaylistView reads listIndex back to restore the scroll.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The banner is loaded again into the same contentAdLayout that onCreate used.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Initialize ad
		LinearLayout adLayout = (LinearLayout) findViewById(com.mivorio.dev665279.app975260.R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}

	/**
	 * Cancels any running track info fetch and drops the pending item and service reference;
	 * unbinding has already happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (activeTask != null) {
			activeTask.cancel(true);
			activeTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * For an expandable list, restarts the manager step that matches its status: EXPANDED expands
	 * again, SAVED reloads with a 24-hour (86,400,000 ms) age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio257895_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(1000 * 60 * 60 * 24);	// 24 hours
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, then cancels the
	 * cache sync, unbinds both services, unregisters every receiver and stops the blink and
	 * progress timers.
	 */
	@Override 
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio257895_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		stopBlinking();
		if (timeCurrentView != null)
			timeCurrentView.removeCallbacks(progressUpdater);

		// Cached views are dropped so they are looked up again; a null trackTitleView also makes
		// updatePlaybackUi reload the title from the service.
		trackTitleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}

	/**
	 * Records that the instance is carried across a configuration change; onPause clears the flag
	 * again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/** save UI instance state */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The pending item is parcelled so onCreate can restart an interrupted fetch; the scroll
		// offset is saved only while the info dialog is open, otherwise onCreate reads the default
		// 0.
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(com.mivorio.dev665279.app975260.R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Return from the system write-settings screen: if the permission is now held and a request is
	 * pending, the storage-permission step follows; otherwise the pending request is dropped.
	 * Other request codes go straight to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
					requestStoragePermissionAndSet(pendingPermissionType, pendingPermissionTrack);
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Before Android M apps may write system settings without asking, so the check counts only
	 * from that version on.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Maps the three request codes to their sound types and sets the pending track only when the
	 * first result is granted; the pending values are reset whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingPermissionTrack, RINGTONE_TYPE_RINGTONE);
				break;
			case REQUEST_CODE_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingPermissionTrack, RINGTONE_TYPE_NOTIFICATION_SOUND);
				break;
			case REQUEST_CODE_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingPermissionTrack, RINGTONE_TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;		// reset even if this wasn't the request we were expecting
		pendingPermissionTrack = -1;
	}

	/*-- playback state --*/	
	
	private boolean isPlayingCurrentPlaylist() {
		// True only when both the service and a local list exist and Playlist.isSameAs says the
		// service is playing this list; the broadcast receiver and the button states depend on it.
		boolean isCurrent = false;
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			isCurrent = playlist.isSameAs(servicePlaylist);
		}
		return isCurrent;
	}

	private static boolean extEnabled() {
		return false;
	}

	private static boolean extDebug() {
		return false;
	}

	private static boolean hasTimeLabel() {
		return true;
	}

	private static boolean hasNowPlayingLabel() {
		return true;
	}


	/*-- service binding --*/

	private ServiceConnection playerConnection = new ServiceConnection() {

		// Takes the service from the binder's serviceRef, refreshes the controls, then makes sure
		// both sides use one list: an equal list already held by the service is adopted, and a
		// service with no list gets this one.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			hasTimeLabel();
			updatePlaybackUi();

			// A paused service that plays this list shows the blinking time label right away.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					// Adopting the service's own instance lets the adapter show the index and
					// state the service changes.
					if (playlist.isSameAs(serviceList)) {
						playlist = serviceList;
						audioService.playerType = 3;
						audioService.setAutoPlay(extDebug());
						extDebug();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(serviceList);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(extDebug());
				}
				extDebug();

				// Autoplay may start only when the service is stopped, or paused on a different
				// list; e.g. a service paused on this very list is left alone.
				boolean mayStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				// An explicit AutoPlayTrack has priority over the default start of track 0; both
				// flags are cleared whether or not playback started, so autoplay is tried only
				// once.
				if (autoPlayTrack >= 0) {
					if (mayStart)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (mayStart)
						playTrack(0);
					autoPlayPending  = false;
				}
			}
		}

		// Only the bound flag is cleared here; audioService keeps its reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Updates the controls from player broadcasts, but only while the service is playing this
	 * activity's list; broadcasts about another list are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			// The STATE extra must hold the name of a PlaybackState constant, since
			// PlaybackState.valueOf accepts nothing else.
			if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
				intent.getIntExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// Preparing shows the service's now-playing text and resets the progress to
					// 0:00 before playback starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null) 
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					// Stopped clears the title unless it already shows the no_track text.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();

						if (statusText != null && !statusText.equals(getString(com.mivorio.dev665279.app975260.R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Playing re-syncs the whole UI, which also restarts the once-a-second
					// progress updater.
					case Playing:
						extEnabled();
						hasTimeLabel();
						updatePlaybackUi();
						updatePlayPauseButtons(true);	// paused>playing needs this
						stopBlinking();
						break;
					// Paused shows the play button and starts blinking the time label.
					case Paused :
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
				}
				// Rows are redrawn after every state change so the adapter can show the new state
				// of the current track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra is a time value that TimeFormatter turns into the label text;
				// the seek bar is moved only when one is known.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(formatTime(position));
				} else {
					hasTimeLabel();
					int position = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
					setTimeText(formatTime(position));
				}
			} else if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				hasNowPlayingLabel();
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");
				// A non-empty text is blanked while the service is stopped and a title other than
				// no_track is showing; an empty or missing text shows no_track.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(com.mivorio.dev665279.app975260.R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(com.mivorio.dev665279.app975260.R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action)) {
				// A player error message takes the place of the track title until the next title
				// update.
				String errorMessage = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}


	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies the playlist manager's results: a loaded or expanded list replaces the current one
	 * and is passed to the player, a list that could not be loaded triggers an expansion, and an
	 * expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.mivorio.dev665279.app975260.Radio257895.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before playlist is replaced, because afterwards the comparison would be
				// against the new list; the service is handed the new list only if it had none or
				// was playing the old one.
				boolean addAsService = (audioService != null && 
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				// Repeat is always OFF, while shuffle comes from the saved preference, so a loaded
				// list never keeps the modes stored in its file.
				Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
				Playlist newPlaylist = Radio257895_PlaylistManager.getCurrentPlaylist();

				// A null result leaves the current list, and the screen, unchanged.
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service's current index and state are carried over before the view is
					// redrawn and the new list is saved.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// A cache sync runs only when the cache service is bound; otherwise
					// cacheConnection starts one once it connects.
					if (cacheBound) {
						startCacheSync();
					}
					savePlaylist();


					if (addAsService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					extEnabled();
					hasTimeLabel();
					updatePlaybackUi();

					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					extDebug();
				}
			} else if ("com.mivorio.dev665279.app975260.Radio257895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// No saved list could be loaded, so the list is rebuilt by expanding the resource
				// arrays.
				expandPlaylist();

			} else if ("com.mivorio.dev665279.app975260.Radio257895.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Same swap as PLAYLIST_LOADED, except that no cache sync or save runs here, since
				// expandPlaylist already asked the manager to save after expanding.
				boolean addAsService = (audioService != null && 
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
				Playlist newPlaylist = Radio257895_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();


					if (addAsService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					extDebug();
				}

				// The spinner is hidden even when no list came back, so it never stays spinning
				// after an expansion ends.
				hideRefreshSpinner();

			} else if ("com.mivorio.dev665279.app975260.Radio257895.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev665279.app975260.Radio257895.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant; only an expansion error
				// changes the UI.
				String status = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus errorStatus  = PlaylistStatus.valueOf(status);
					switch (errorStatus) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						default:
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			extDebug();
		}
	}

	/**
	 * Connects to the cache service, switches it to audio_cache.dat, requests a load of this
	 * activity's cache file and starts a sync; a disconnect clears cacheBound and activeLoader.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio257895_cache.dat");
			extDebug();
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			activeLoader = null;
			extDebug();
		}
	};

	/** matches the service's playlist to a newly loaded one and hands it to the service */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without both a service and a new list; when the service holds no list,
		// the new one is handed over without any index matching.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				// Playlist.ensureInitialized() runs before the comparison below. If the service's list
				// differs from the one this activity held and also isn't the same list as the new
				// one, the service keeps its own list and nothing is handed over.
				Playlist.ensureInitialized();
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSameAs(newPlaylist)) {
						return;
					}
					// The service's own index is kept while it points at the item the service is
					// playing; otherwise the playing item is looked up in the new list first by
					// item, then by uri, and stays -1 when neither matches.
					int currentTrack = serviceList.getCurrentIndex();
					if (currentTrack == -1 || !AudioItem.areSame(serviceList.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							currentTrack = newPlaylist.indexOf(current);
							if (currentTrack == -1)
								currentTrack = newPlaylist.indexOfUri(current.uri);
						} else {
							currentTrack = -1;
						}
					}
					// Example: the service plays the item at index 4 of its list, and the new list
					// holds the same uri at index 2, so the new list's current index becomes 2; an
					// index of -1 leaves the current index unchanged.
					if (newPlaylist.isValidIndex(currentTrack))
						newPlaylist.setCurrentIndex(currentTrack);
				}
				// The new list takes the player's state so its rows show playing or paused
				// correctly.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/*-- playback controls --*/

	@Override
	public void onClick(View view) {
		// Play hands the local list to the service and starts it at the list's current index, or 0
		// without a list; prev and next go to the service only when it plays this list and
		// otherwise just move the local selection.
		if (view != null) {
			int id = view.getId();
			if (id == com.mivorio.dev665279.app975260.R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// getCurrentIndex can be -1 when no row is selected; the service receives that
					// value as it is.
					intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
					startService(intent);
					eventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == com.mivorio.dev665279.app975260.R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == com.mivorio.dev665279.app975260.R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == com.mivorio.dev665279.app975260.R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, com.mivorio.dev665279.app975260.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == com.mivorio.dev665279.app975260.R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, com.mivorio.dev665279.app975260.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == com.mivorio.dev665279.app975260.R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE and reports the new state in a
				// toast.
				if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev665279.app975260.R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev665279.app975260.R.string.audio_shuffle_is_off));
				}
			} else if (id == com.mivorio.dev665279.app975260.R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
				// list's mode or, without one, from getPlaylistRepeatMode.
				switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : getPlaylistRepeatMode()) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(com.mivorio.dev665279.app975260.R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(com.mivorio.dev665279.app975260.R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev665279.app975260.R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/*-- seeks, skips, helpers --*/
	
	// blinks the time label while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				if (timeCurrentView != null) {
					timeCurrentView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
					// The flag flips after the visibility is set, so consecutive ticks alternate
					// shown and hidden; stopBlinking leaves the label visible.
					labelVisible = !labelVisible;
				}
			}
	
		}
	);

	// updates the seek bar and the time label once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 marks a live stream, which has no position, so the label
					// stays at 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(formatTime(position));
					} else {	// live stream
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
			
					// The updater posts itself again one second later only while the service is
					// playing, so the chain ends on its own at pause or stop.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					hasTimeLabel();
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(formatTime(position));
					} else {	// live stream
						setTimeText("0:00");
					}
			
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};	

	/**
	 * Positions are formatted only by TimeFormatter, the same formatter updatePlaybackUi uses.
	 */
	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * Does nothing while the time view is unknown; otherwise it stops the timer and leaves the
	 * label visible, so blinking never ends on a hidden label.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * The seek bar is looked up lazily here; this is the only place in the activity that assigns
	 * it.
	 */
	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(com.mivorio.dev665279.app975260.R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeText("0:00");
	}
	
	/**
	 * Playing counts only when the service plays this list; then only pause is visible, otherwise
	 * only play, so with both buttons present exactly one is shown.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.mivorio.dev665279.app975260.R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(com.mivorio.dev665279.app975260.R.id.pause);
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isNewLastBadHtml(String html) {
		// Returns true only for a non-null address that differs from lastBadHtml. A null address
		// counts as not new.
		return (html != null && !html.equals(lastBadHtml));
	}
	
	/*-- context menu --*/
	
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		// A position outside the list gives an empty menu; each entry uses the row position as its
		// item id, which onContextItemSelected reads back.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_GET_TRACK_INFO, position, 0, com.mivorio.dev665279.app975260.R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(com.mivorio.dev665279.app975260.R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony hardware; the other entries depend only on
			// their switch.
			if (ringtoneEnabled && hasPhoneHardware()) {
				menu.add(GROUP_SET_RINGTONE, position, 0, com.mivorio.dev665279.app975260.R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(GROUP_SET_NOTIFICATION_SOUND, position, 0, com.mivorio.dev665279.app975260.R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(GROUP_SET_ALARM, position, 0, com.mivorio.dev665279.app975260.R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(GROUP_SHARE, position, 0, com.mivorio.dev665279.app975260.R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Dispatches a track context action by group id, with the item id as the track position; an id
	 * of -1 or an unknown group goes to super, and every handled group returns true.
	 */
	@Override 
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id != -1) {
			
			Intent intent = null;
			switch (item.getGroupId()) {
				// This only records the item and opens the progress dialog; onPrepareDialog starts
				// the actual fetch.
				case GROUP_GET_TRACK_INFO:
					if (playlist != null) {
						AudioItem localItem = playlist.getItem(id);
						if (localItem != null) {
							boolean stream = (localItem.type.isLiveStream());
							pendingTrackInfoItem = localItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				// Each sound option first needs the write-settings permission, then the storage
				// permission; either path remembers the track for the asynchronous results.
				case GROUP_SET_RINGTONE:
					if (ringtoneEnabled) {
						if (canWriteSettings())
							requestStoragePermissionAndSet(REQUEST_CODE_SET_RINGTONE, id);
						else
							requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, id);
					}
					break;
				case GROUP_SET_NOTIFICATION_SOUND:
					if (notificationEnabled) {
						if (canWriteSettings())
							requestStoragePermissionAndSet(REQUEST_CODE_SET_NOTIFICATION_SOUND, id);
						else
							requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, id);
					}
					break;
				case GROUP_SET_ALARM:
					if (alarmEnabled) {
						if (canWriteSettings())
							requestStoragePermissionAndSet(REQUEST_CODE_SET_ALARM, id);
						else
							requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM, id);
					}
					break;
				// The share text comes from buildNowPlayingText, with the app-name text as
				// fallback when it is empty.
				case GROUP_SHARE:
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem audio = playlist.getItem(id);
							if (audio != null) {
								String title = buildNowPlayingText(audio);
								if (title.length() == 0)
									title = getString(com.mivorio.dev665279.app975260.R.string.listening_to, AppInfo.getAppName(this, appNameId));
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, title);
							} else {
								Toast.makeText(this, com.mivorio.dev665279.app975260.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, com.mivorio.dev665279.app975260.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				// Download, then play: the play command, including the list id, manager prefix,
				// title and a pending load intent for the saved list file, is wrapped in a
				// PendingIntent that the cache service fires once the file is downloaded.
				case 11:	// download, then play
					if (playlist != null) {
						AudioItem localItem = playlist.getItem(id);
						if (localItem != null && localItem.isDownloadable() && !localItem.type.isLiveStream()) {

							// Each PendingIntent gets a fresh request code from RequestCodes.next,
							// since intents that differ only in extras would otherwise match an
							// earlier PendingIntent and reuse its old track index.
							int serviceRequest = RequestCodes.next();

							Playlist downloadingList = playlist;
							String trackTitle = localItem.title;

							Intent playIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.PLAY",
								null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", id);
							playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
							if (downloadingList != null) {
								playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_ID", downloadingList.id);
							}

							// The manager prefix goes with the play command alongside the pending
							// load intent for the playlist file.
							playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX", Radio257895_PlaylistManager.getActionPrefix());

							if (trackTitle != null && !trackTitle.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TITLE", trackTitle);
							}

							// A fixed list is saved here, as the load intent reads its file.
							if (!playlistExpandable) {
								savePlaylist();
							}
							Intent loadIntent = Radio257895_PlaylistManager.createLoadIntent(this,
								"Radio257895_playlist.json");
							playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent autoPlayPending = PendingIntent.getService(this, serviceRequest, playIntent, 0);
							if (autoPlayPending != null) {
								// A bound cache service queues the download directly; otherwise a
								// DOWNLOAD intent starts the service with the same uri and the
								// autoplay intent.
								if (audioCacheService != null) {
									audioCacheService.enqueueDownload(localItem.uri,
										false,
										true, autoPlayPending);
								} else {

									// request download through service, playback will start in callback if playing
									Intent downloadIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
							
									downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", localItem.uri);
									downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT", autoPlayPending);
									startService(downloadIntent);
								}
							} else {
								Toast.makeText(this,
									com.mivorio.dev665279.app975260.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
							eventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				// Download only: this is skipped for live streams and items that are not
				// downloadable, and the file is fetched without autoplay.
				case 12:	// download only
					if (playlist != null) {
						AudioItem localItem = playlist.getItem(id);
						if (localItem != null && localItem.isDownloadable() && !localItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(localItem.uri);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
						
								downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", localItem.uri);
								downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; there is no intent fallback for it.
				case 13:	// cancel download
					if (playlist != null && audioCacheService != null) {
						AudioItem localItem = playlist.getItem(id);
						if (localItem != null) {
							audioCacheService.cancelDownload(localItem.uri);
						}
					}
					break;
				// Both groups start playback of the selected track.
				case 14:
				case 15:
					playTrack(id);
					eventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop apply only when the service plays this list and the chosen row is
				// its current track.
				case 16:	// pause
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 17:	// stop
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
						startService(intent);
					}
					break;
				// Reset zeroes the stored progress: for the current track the player position and
				// the cache record are reset, for any other track only the cache record; rows are
				// redrawn when either happened.
				case 18:	// reset
					if (audioService != null && playlist != null) {
						boolean changed = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPosition();
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(id), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(id), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				// The cached file is deleted through the bound service, or through a DELETE intent
				// when it is not bound.
				case 19:	// delete cached file
					if (playlist != null) {
						AudioItem localItem = playlist.getItem(id);
						if (localItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(localItem.uri);
							} else {
								Intent deleteIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", localItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}


	/**
	 * A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);

			eventName();
			getActivityTitleForAnalytics();
		}
	}	

	/**
	 * Selects the row in the local list even without a service, then, if the adapter has an item
	 * there, hands the list to the service and sends a play command for that index.
	 */
	private void playTrack(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(position) : null;

		if (item != null) {
			// Without a connected service the selection is kept but no playback starts.
			if (audioService == null) return;

			// hook into player if it's not hooked in yet
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", position);

			startService(intent);

			// Clearing the cached title view makes the next updatePlaybackUi reload the title from
			// the service.
			trackTitleView = null;
			// If not yet bound, the same play intent is used to bind; onServiceConnected then
			// refreshes the UI.
			if (!serviceBound) {
				serviceBindRequested = true;

				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Refreshes the title, time label and buttons from the service, but only when it plays this
	 * list; the title is reloaded only while trackTitleView is unknown.
	 */
	private void updatePlaybackUi() {
						
		if (audioService != null && isPlayingCurrentPlaylist()) {
			boolean started = audioService.hasTrack();
			if (started) {
				if (trackTitleView == null) {
					String title = audioService.getNowPlayingText();

					setTrackTitle(title);
				}
				int position = audioService.getPosition();
				setTimeText((position != -1) ? 
					TimeFormatter.format(position) : "0:00");

				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						// The updater is removed before it is posted, so repeated calls keep a
						// single once-a-second chain instead of stacking several.
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}


	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * For the info dialog, fills each row and shows a section only when its text is non-empty; for
	 * the progress dialog, starts the fetch that fits the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(com.mivorio.dev665279.app975260.R.id.title_text);
				if (titleView != null) {
					String title = trackInfoTitle;
					if (title == null || title.length() == 0) {
						title = getString(com.mivorio.dev665279.app975260.R.string.track_has_no_title);
					}
					titleView.setText(title);
				}

				View artistHeading = trackInfoView.findViewById(com.mivorio.dev665279.app975260.R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(com.mivorio.dev665279.app975260.R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(com.mivorio.dev665279.app975260.R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(com.mivorio.dev665279.app975260.R.id.album_heading);
				View albumLine = trackInfoView.findViewById(com.mivorio.dev665279.app975260.R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(com.mivorio.dev665279.app975260.R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(com.mivorio.dev665279.app975260.R.id.year_heading);
				View yearLine = trackInfoView.findViewById(com.mivorio.dev665279.app975260.R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(com.mivorio.dev665279.app975260.R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(com.mivorio.dev665279.app975260.R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(com.mivorio.dev665279.app975260.R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(com.mivorio.dev665279.app975260.R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(com.mivorio.dev665279.app975260.R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(com.mivorio.dev665279.app975260.R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(com.mivorio.dev665279.app975260.R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView  = (ScrollView) trackInfoView.findViewById(com.mivorio.dev665279.app975260.R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has laid out the
							// new text; trackInfoScrollY is 0 for a fresh dialog and the saved
							// offset after a rotation.
							scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// With no pending item, for example after a fetch was cancelled, there is nothing to
			// fetch and the progress dialog is removed.
			AudioItem pending = pendingTrackInfoItem;
			if (pending!= null) {
				final AudioItem item = pending;
				if (pending.type.isLiveStream()) {
					// A live stream is fetched with StreamInfoTask unless its uri equals
					// lastBadHtml, in which case empty stream info is shown at once.
					if (isNewLastBadHtml(pending.uri)) {

						pendingTrackInfoItem = pending;
						TrackInfoCallback listener = new TrackInfoCallback() {
							@Override
							public void onInfoReady(StreamInfo result) {
								showTrackInfo(item, result);
							}

							@Override
							public void onError(String error) {
								showTrackInfo(item, StreamInfo.empty());
							}
						};
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						activeTask = streamTask;
						streamTask.execute(new String[] { pending.uri } );
					} else {
						showTrackInfo(pending, StreamInfo.empty());
					}
				} else {
						// Not a live stream: an asset is read for tags with MetadataTask, and any
						// other item is fetched with RemoteInfoTask; both report through the same
						// callback.
						pendingTrackInfoItem = item;

						TrackInfoCallback streamInfoListener = new TrackInfoCallback() {
							@Override
							public void onInfoReady(StreamInfo result) {
								showTrackInfo(item, result);
							}

							@Override
							public void onError(String error) {
								showTrackInfo(item, StreamInfo.empty());
							}
						};

						if (pending.isAsset()) {
							MetadataTask localTask = new MetadataTask(streamInfoListener);
							activeTask = localTask;
							try {
								String uri = pending.uri;
								// Example: folder "radio" and uri "a.mp3" open the asset
								// "radio/a.mp3"; a null or empty folder opens the uri alone.
								String targetFolderPath = (playlist != null) ? playlist.folder : null;
								String dataSource = (targetFolderPath != null && !"".equals(targetFolderPath))
										? targetFolderPath + "/" + uri : uri;
								localTask.execute(new AssetFileDescriptor[] { getAssets().openFd(dataSource) });
							} catch (IOException e) {
								// If the asset cannot be opened, the fetch state is cleared and
								// the dialog switches to empty info on the handler thread.
								e.printStackTrace();
								activeTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(item, StreamInfo.empty());
										}
									});
								}
							}
						} else {
							RemoteInfoTask remoteTask = new RemoteInfoTask(streamInfoListener);
							activeTask = remoteTask;
							remoteTask.execute(new String[] { pending.uri } );
						}
				}
			} else {
				// Removal is posted so it runs after this prepare call returns, rather than while
				// the dialog is being prepared for display.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	/** replaces the progress dialog with the track info dialog */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// Clearing the task and pending item first means a state save after this point does not
		// restart the fetch.
		activeTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, info);
					// A new result always opens at the top of the scroll view.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewLastBadHtml(item.uri);
				}
			});
		}
	}

	private void fillTrackInfo(AudioItem item, StreamInfo info) {
		String shoutcast;
		// Null, the StreamInfo.empty() instance itself, or a non-stream item falls back to the item
		// title with no stream block.
		if (info != null && info != StreamInfo.empty() && item.type.isLiveStream()) {
			String separator = System.getProperty("line.separator");
			// Example: station title "Station" and song title "Tune" give "Station", two line
			// separators, then "Tune"; an empty song title leaves just "Station".
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + separator + separator + info.getSongTitle() : item.title;
			// The block shows online when status is non-zero, otherwise offline, followed by
			// current and unique listeners, peak listeners, max listeners and bitrate, one per
			// line.
			shoutcast = new StringBuilder()
					.append(getString(info.status != 0 ? com.mivorio.dev665279.app975260.R.string.metadata_status_online
					: com.mivorio.dev665279.app975260.R.string.metadata_status_offline)).append(separator)
					.append(getString(com.mivorio.dev665279.app975260.R.string.metadata_current_listeners,
					Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
					.append(getString(com.mivorio.dev665279.app975260.R.string.metadata_peak_listeners,
					Integer.valueOf(info.peakListeners))).append(separator)
					.append(getString(com.mivorio.dev665279.app975260.R.string.metadata_max_listeners,
					Integer.valueOf(info.maxListeners))).append(separator)
					.append(getString(com.mivorio.dev665279.app975260.R.string.metadata_bitrate,
					Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year come from a file's tags; for a stream or no info they are empty,
		// so onPrepareDialog hides those rows. The description row depends only on item.description.
		trackInfoArtist = info != null ? info.artist : "";
		trackInfoAlbum = info != null ? info.album : "";
		trackInfoYear = info != null ? info.year : "";
		trackInfoDescription = item.description;
	}

	private String buildNowPlayingText(AudioItem audio) {
		// The result is always the listening_to string; for a null item, or one with no title and
		// no uri, it is filled with an empty text.
		String nowPlayingText = "";
		if (audio != null) {
			String title = audio.title;
			if (title != null && title.length()  > 0) {
				String year = audio.year;
				String artist = audio.artist;
				String album = audio.album;
				boolean hasYear = (year != null && year.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);

				// Credits are added in brackets, in the order year, artist, album, skipping
				// empty ones. For example, title "Song", artist "A", album "B" gives "Song (A,
				// B)". A remote item then gets its uri appended after a space.
				if (hasYear || hasArtist || hasAlbum) {
					// Example with a year: title "Song", year "1999", album "B" gives "Song (1999,
					// B)".
					String temp = title + " (";
					if (hasYear) {
						temp += year;
						if (hasArtist) {
							temp += ", " + artist;
						}
						if (hasAlbum) {
							temp += ", " + album;
						}
					} else if (hasArtist) {
						temp += artist;
						if (hasAlbum) {
							temp += ", " + album;
						}
					} else if (hasAlbum) {
						temp += album;
					}
					temp += ")";
					title = temp;
				}
				if (audio.isRemote()) {
					title += (title.length() > 0) ? (" " + audio.uri) : audio.uri;
				}
				nowPlayingText = title;
			} else if (audio.uri != null && audio.uri.length() > 0) {
				// With no title, the uri alone is used, and no credits are added.
				nowPlayingText = audio.uri;
			}
		}
		return getString(com.mivorio.dev665279.app975260.R.string.listening_to, nowPlayingText);
	}

	/**
	 * statusText is updated even when no title view is found, so the text is still saved on
	 * rotation and restored in onCreate.
	 */
	private void setTrackTitle(String text) {
		this.statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(com.mivorio.dev665279.app975260.R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * The time view is looked up lazily and then kept until onStop is done with it.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(com.mivorio.dev665279.app975260.R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/** shows dialog to get permission to write settings */
	private void requestWriteSettingsPermission(final int type, final int track) {
		// Stores the request, then asks before opening the system write-settings page for this
		// package; onActivityResult continues the flow, while the negative button or a cancel
		// drops the request.
		pendingPermissionType = type;
		pendingPermissionTrack = track;

		String prompt = getString(com.mivorio.dev665279.app975260.R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev665279.app975260"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		};
		showConfirmDialog(prompt, clickListener, cancelListener);
	}

	private void showConfirmDialog(String caption, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// the same listener handles both buttons
		new AlertDialog.Builder(this)
				.setMessage(caption)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}


	/** shows dialog to get permission to save to storage */
	private void requestStoragePermissionAndSet(final int type, final int track) {
		// Stores the request first, since the permission results arrive asynchronously and read it
		// back; with storage permission already granted the sound is set at once and the request
		// is cleared.
		pendingPermissionType = type;
		pendingPermissionTrack = track;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {

			// See if user has denied permission in the past
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.

				String prompt = getString(com.mivorio.dev665279.app975260.R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the stored type, which
								// onRequestPermissionsResult maps back to the sound type.
								ActivityCompat.requestPermissions(Radio257895.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				};
				showConfirmDialog(prompt, clickListener, cancelListener);


			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}
		} else {
			switch (type) {
				case REQUEST_CODE_SET_RINGTONE:
					setRingtone(track, RINGTONE_TYPE_RINGTONE);
					break;
				case REQUEST_CODE_SET_NOTIFICATION_SOUND:
					setRingtone(track, RINGTONE_TYPE_NOTIFICATION_SOUND);
					break;
				case REQUEST_CODE_SET_ALARM:
					setRingtone(track, RINGTONE_TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * A colour of -1 takes the text colour from the toolbar_theme attribute, and if that attribute
	 * does not resolve the previous themeColor stays; the accent colour comes from the same
	 * attribute with themeColor as its fallback, and themeColor tints the control icons and the
	 * labels.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int colorAttr = ThemeUtils.resolveAttribute(this, com.mivorio.dev665279.app975260.R.attr.toolbar_theme);

			if (colorAttr != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, colorAttr));
			}
		} else {
			themeColor = color;
		}
		themeAccentColor = themeColor;
		int accentColorAttr = ThemeUtils.resolveAttribute(this, com.mivorio.dev665279.app975260.R.attr.toolbar_theme);
		if (accentColorAttr != 0)
			themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, accentColorAttr), themeColor);

		ImageView playIcon = (ImageView) findViewById(com.mivorio.dev665279.app975260.R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseIcon = (ImageView) findViewById(com.mivorio.dev665279.app975260.R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		TextView titleView = (TextView) findViewById(com.mivorio.dev665279.app975260.R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(themeColor);

		TextView timeView = (TextView) findViewById(com.mivorio.dev665279.app975260.R.id.time_current);
		if (timeView != null)
			timeView.setTextColor(themeColor);

		ImageView stopIcon = (ImageView) findViewById(com.mivorio.dev665279.app975260.R.id.stop);
		if (stopIcon != null)
			stopIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	}


	/**
	 * Creates the two track info dialogs; both are created once and then reused until
	 * removeDialog, which showTrackInfo and the cancel handler call for the progress dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
			case DIALOG_TRACK_INFO :
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(com.mivorio.dev665279.app975260.R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(com.mivorio.dev665279.app975260.R.string.track_info_dialog_title)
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
				case DIALOG_GETTING_TRACK_INFO :
					ProgressDialog progressDialog = new ProgressDialog(this);
					progressDialog.setMessage(getString(com.mivorio.dev665279.app975260.R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					// Cancelling the progress dialog stops the running fetch and removes the
					// dialog, so the next showDialog creates it afresh; with no running task
					// nothing happens.
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public  void onCancel(DialogInterface dialog) {
								if (activeTask != null) {
									activeTask.cancel(true);
									activeTask = null;
									pendingTrackInfoItem = null;
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							}
					});
					dialog = progressDialog;
					break;

			default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * A missing TelephonyManager counts as having phone hardware; only a reported phone type of
	 * NONE counts as none.
	 */
	private boolean hasPhoneHardware() {
		TelephonyManager telephonyManager =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return telephonyManager == null ||
			telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Refuses when external storage is not mounted, for a live stream, or for a ringtone on a
	 * device without phone hardware, each with a toast; otherwise it starts SetRingtoneService
	 * with the item, the list folder and the type.
	 */
	private void setRingtone(int position, int type) {
		if (!"mounted".equals(Environment.getExternalStorageState())) {
			Toast.makeText(this,
				getString(com.mivorio.dev665279.app975260.R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
		} else if (playlist != null) {
			AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position)
				: null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this,
						getString(com.mivorio.dev665279.app975260.R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
						Toast.LENGTH_LONG).show();
				} else {
					boolean isPhone = hasPhoneHardware();
					if (!isPhone && (type == RINGTONE_TYPE_RINGTONE)) {
						Toast.makeText(this,
							com.mivorio.dev665279.app975260.R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

						intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
			} else {
				Toast.makeText(this, com.mivorio.dev665279.app975260.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, com.mivorio.dev665279.app975260.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RINGTONE_TYPE constants are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type) {
		int resId = 0;
		switch (type) {
			case RINGTONE_TYPE_RINGTONE:
				resId = com.mivorio.dev665279.app975260.R.string.ringtone;
				break;
			case RINGTONE_TYPE_NOTIFICATION_SOUND:
				resId = com.mivorio.dev665279.app975260.R.string.notification_sound;
				break;
			case RINGTONE_TYPE_ALARM:
				resId = com.mivorio.dev665279.app975260.R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Gives "radio_event".
	 */
	private static String eventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * False without a cache service or a file name; otherwise the path comes from the cache
	 * service and existence is checked on disk.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	// Checks the cache records of the playlist's items against the files on disk, in place of a
	// check that is still running
	private void startCacheSync() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// The task reads the list and both services through this reference, so it must be set
		// before execute.
		cacheSyncTask.radio = this;
		cacheSyncTask.execute();
	}

	/**
	 * Seeds the manager with an empty list that has this screen's path, id and modes, then asks it
	 * to expand the four resource arrays into the saved file and to save afterwards; the spinner
	 * runs until PLAYLIST_EXPANDED or an expansion error.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257895.PlaylistManager.action.EXPAND", null, 
			getApplicationContext(),
			Radio257895_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio257895/radio_playlist_975260_665279_257895";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio257895_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID",
			com.mivorio.dev665279.app975260.R.array.Radio257895_track_files);

		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID",
			com.mivorio.dev665279.app975260.R.array.Radio257895_track_titles);

		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			com.mivorio.dev665279.app975260.R.array.Radio257895_track_descriptions);

		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			com.mivorio.dev665279.app975260.R.array.Radio257895_track_types);

		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257895_playlist.json");

		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshSpinner();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its list, restores the saved scroll
	 * position, and runs the pending autoplay when the service is ready; whichever of this method
	 * and onServiceConnected sees both list and service first starts it.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		} else if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					com.mivorio.dev665279.app975260.R.layout.audio_list_row_radio257895));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int position = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {	// explicitly requested
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// The same start rule as in onServiceConnected: a stopped service, or one paused
				// on another list.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				autoPlayPending  = false;
			}
		}
	}

	/**
	 * The manager decides from maxAge whether the saved file can be used and answers with
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257895.PlaylistManager.action.LOAD", null, this,
			Radio257895_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257895_playlist.json");
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * This preferences file is separate from getPreferences, which holds the scroll position and
	 * player state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev665279.app975260.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Order: the saved PLAYLIST_MODE preference, which must name a ShuffleMode constant, then the
	 * current list's mode, then the service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		if (savedMode != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Always OFF; every new or loaded list starts without repeat.
	 */
	private static Playlist.RepeatMode getPlaylistRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Applies the mode to the local list and to the service's list, which may be the same object,
	 * then saves it as PLAYLIST_MODE for getPlaylistShuffleMode.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String text) {
		Playlist serviceList = null;
		if (playlist != null)
			playlist.shuffleMode = mode;
		if (audioService != null)
			serviceList = audioService.getPlaylist();
		if (serviceList != null)
			serviceList.shuffleMode = mode;

		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * Applies the mode to the service and the local list and saves it under REPEAT_MODE; a
	 * non-empty text is shown as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String text) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * Empty or null text shows nothing; otherwise the shared toast gets the new text and is shown
	 * again.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Clearing refreshSpinning also cancels a spinner request that has not yet reached the menu.
	 */
	private void hideRefreshSpinner() {
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshSpinning = false;
	}

	/**
	 * The SAVE intent carries only the file name, so the list is passed to the manager through
	 * setCurrentPlaylist before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257895.PlaylistManager.action.SAVE", null, this,
			Radio257895_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257895_playlist.json");
		Radio257895_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Without a refresh item the request is stored in refreshSpinning, and onCreateOptionsMenu
	 * shows the spinner once the item exists.
	 */
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	/** Brings the cache states of the playlist items in line with the cached files and the player. */
	final class CacheSyncTask extends AsyncTask {

		Radio257895 radio;

		/**
		 * Runs on a background thread and reads the activity's fields directly; each loop checks
		 * isCancelled so that startCacheSync and onStop can stop it between tracks.
		 */
		@Override
		protected final Object doInBackground(Object[] unusedParameters) {
			boolean hasChanges = false;
			if (radio.playlist != null && radio.audioCacheService != null) {
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (radio.audioService != null) {
					boolean samePlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					// When the service plays another list, current is AudioItem.empty(), and the
					// player-state updates further down apply only when the lists are the same.
					AudioItem current = samePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = radio.playlist.size();
					for (int track = 0; track < trackCount && !isCancelled(); track++) {
						AudioItem item = radio.playlist.getItem(track);
						if (item != null) {
							String sourceUri = item.uri;
							boolean isCurrent = item.isSameAs(current);
							// Only tracks the cache service already follows are checked against
							// the disk.
							if (radio.audioCacheService.isTracked(sourceUri)) {
								CacheItem cacheItem = radio.audioCacheService.getItem(sourceUri);
								if (cacheItem.saved) {
									// A saved item stays saved only while its cached file exists.
									// Otherwise it is marked unsaved.
									if (!radio.cachedFileExists(cacheItem.fileName)) {
										radio.audioCacheService.setItemSaved(sourceUri, false);
										hasChanges = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded item becomes saved when the file is present,
									// and otherwise drops back to NONE.
									if (radio.cachedFileExists(cacheItem.fileName)) {
										radio.audioCacheService.setItemSaved(sourceUri, true);
									} else {
										radio.audioCacheService.setItemStatus(sourceUri, CacheItem.CacheState.NONE);
									}
									hasChanges = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// While downloads are allowed, queued items that can be
								// downloaded are sent to downloadFile.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										radio.audioCacheService.downloadFile(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isCurrent)) {
									// A track still marked PLAYING or STREAMING that is no longer
									// the player's current track is set to STOPPED.
									radio.audioCacheService.setItemStatus(sourceUri, CacheItem.CacheState.STOPPED);
									hasChanges = true;
								}
							}
							// The current track's state comes from the player: playing gives
							// STREAMING or PLAYING depending on isStreaming, paused gives PAUSED,
							// and any other state leaves the record as it is.
							if (samePlaylist && isCurrent) {
								CacheItem.CacheState state;
								if (radio.audioService.isPlaying()) {
									state = (radio.audioService.isStreaming()) ?
											CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								} else if (radio.audioService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}
								radio.audioCacheService.setItemStatus(sourceUri, state);
								hasChanges = true;
							}
						}
					}
				} else {
					// Without a player only the file checks run: saved records lose their saved
					// mark when the file is gone, and DOWNLOADED records become saved or drop back
					// to NONE.
					int trackCount = radio.playlist.size();
					for (int track = 0; track < trackCount && !isCancelled(); track++) {
						AudioItem item = radio.playlist.getItem(track);
						if (item != null) {
							String sourceUri = item.uri;
							if (radio.audioCacheService.isTracked(sourceUri)) {
								CacheItem cacheItem = radio.audioCacheService.getItem(sourceUri);
								if (cacheItem.saved) {
									if (radio.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									radio.audioCacheService.setItemSaved(sourceUri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (radio.cachedFileExists(cacheItem.fileName)) {
										radio.audioCacheService.setItemSaved(sourceUri, true);
									} else {
										radio.audioCacheService.setItemStatus(sourceUri, CacheItem.CacheState.NONE);
									}
								}
								hasChanges = true;
							}
						}
					}
				}
			} else if (radio.playlist != null) {
				AudioCacheService cacheService = radio.audioCacheService;
			}
			// The flag returned here reaches onPostExecute as the task's result.
			return new Boolean(hasChanges);
		}
		
		@Override
		protected final void onCancelled() {
		}
	
		@Override
		protected final void onPostExecute(Object object) {
			// Rows are redrawn only when a record changed and the task was not cancelled; a
			// cancelled task gets onCancelled instead of this method.
			Boolean hasChanges = (Boolean) object;
			
			if (!isCancelled() && hasChanges && radio.recyclerView != null) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

	}
}
