/*
 * Shows an audio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * per-track caching through a bound AudioCacheService. onCreate either builds the playlist from
 * resource arrays or asks Radio257888_PlaylistManager to load a saved JSON copy. The manager's
 * result comes back as a local broadcast, and PlaylistManagerReceiver installs the new playlist
 * and pushes it to the service. onStart binds both services and registers three local receivers,
 * and onStop saves the playlist, unbinds the services and unregisters the receivers. Track
 * context-menu actions run through onContextItemSelected. Ringtone-type actions first pass the
 * write-settings and storage permission steps before SetRingtoneService is started.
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
import android.content.res.AssetManager;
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

public class Radio257888 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

	private static boolean enabled = true;
	/**
	 * One helper shared by every instance of the activity; in this class only isParentReachable
	 * uses it.
	 */
	private static ActivityHelper activityHelper = new ActivityHelper();

	/**
	 * Managed dialog ids: showDialog creates the dialog through onCreateDialog and fills it in
	 * onPrepareDialog, so the three methods must agree on these values.
	 */
	private static final int DIALOG_TRACK_INFO_ID = 2;
	private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult when the user
	 * returns.
	 */
	private static final int REQUEST_CODE_CAN_WRITE_SETTINGS = 50;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * True when the track arrays must be expanded by the playlist manager instead of being built
	 * in place; it is kept in the instance state and controls the reload in onRestart and the save
	 * in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * The list the adapter shows. It can be replaced by the service's own instance on bind, or by
	 * a loaded or expanded copy from PlaylistManagerReceiver.
	 */
	private Playlist playlist;
	private CacheLoader playlistLoader;

	/**
	 * Resolved lazily in onCreate; -1 means not yet looked up. It is used to build the fallback
	 * share text from the app name.
	 */
	int appNameId = -1;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Together with pendingTrackIndex, holds a ringtone, notification or alarm request while the
	 * user is away on the settings screen or answering a permission dialog; -1 in both means
	 * nothing is pending, and every outcome resets them.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;

	// permissions and actions

	private static final int RINGTONE_PERMISSION_REQUEST  = 1;
	/**
	 * The three codes are given as the request code to ActivityCompat.requestPermissions, and
	 * onRequestPermissionsResult maps them back to a RingtoneManager type; their values 1 to 3
	 * equal the context-menu group ids of the same actions.
	 */
	private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
	private static final int ALARM_PERMISSION_REQUEST = 3;

	/**
	 * Reloaded from PodcastPreferences on each onStart; the service intents and fields in this
	 * class pass the player type 3 directly.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private MenuItem refreshMenuItem;
	/**
	 * Set when refresh progress was requested before the options menu existed; onCreateOptionsMenu
	 * replays it. It is kept in the instance state.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; true only for an expandable
	 * playlist.
	 */
	private boolean needRefreshAction;
	/**
	 * True only on a first launch that did not come from a notification; it asks for track 0 to
	 * start once both the playlist and the service are ready, and is cleared after that attempt.
	 */
	private boolean autoStartPending;
	/**
	 * serviceBound is set in onServiceConnected; serviceBinding marks a bind in flight so onStart
	 * does not bind a second time before the connection arrives.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean retainingConfig;
	private boolean cacheServiceBound;
	/**
	 * These flags gate both which context-menu items onCreateTrackMenu adds and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareEnabled = true;

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Created on the thread that constructs the activity; task callbacks post dialog changes
	 * through it so they run on that thread.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Flipped on each BlinkTimer tick so the time text alternates between visible and invisible
	 * while playback is paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Last text put in the title view; saved in the instance state and compared with the no_track
	 * string to decide whether to blank the title.
	 */
	private String statusText;
	/**
	 * Track index from the "AutoPlayTrack" launch extra, read only when there is no saved state;
	 * -1 means none, and it is reset to -1 after one start attempt.
	 */
	private int autoPlayTrack = -1;
	/**
	 * One Toast reused by showToast so a new message replaces the shown one instead of queuing
	 * behind it.
	 */
	private Toast toast = null;
	/**
	 * Replaced by applyThemeColor, first in onCreate and again when the toolbar swatch arrives.
	 */
	private int textColor = -536870913;
	private int accentColor = -536870913;
	private int toolbarColor;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio257888_activity_title);
	}

	/**
	 * Computes "radio" plus "_event", so it returns "radio_event"; the calls in this class discard
	 * the value.
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared helper whether a parent screen tagged "material" can be reached from
		// this activity.
		return activityHelper.isReachable(this, "material");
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
	protected boolean isDetailActivity() { return false; }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
		// nop
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case REQUEST_CODE_CAN_WRITE_SETTINGS:
				// Permission is checked again rather than trusting resultCode. If the user granted
				// it and an action is pending, applyWithPermission resumes it, which may still ask
				// for storage permission.
				if(canWriteSettings())
				{
					if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
						applyWithPermission(permissionRequestCode, pendingTrackIndex);
					}
				} else {
					// The user came back without granting the setting, so the stored action is
					// dropped.
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if(v != null) {
			int id = v.getId();
			Intent intent;
			if(id == R.id.play) {
				// Play hands this screen's playlist to the service before sending the intent, so
				// the service plays from this list; with no playlist the index sent is 0.
				if(audioService != null) {

					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if(id == R.id.pause) {
				if(audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if(id == R.id.stop) {
				if(audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if(id == R.id.prev) {
				// When the service is already playing this playlist it moves to the previous track
				// itself; otherwise only the local cursor moves and the list is redrawn to show
				// the new selection.
				if(isPlayingCurrentPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if(playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG)
							.show();
				}
			} else if(id == R.id.next) {
				// Same split as previous: the service advances when it owns this playlist, and
				// otherwise the local cursor advances with MANUAL as the reason.
				if(isPlayingCurrentPlaylist()) {
					intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if(playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.indicator_shuffle) {
				// Toggles between the two modes; any mode other than SEQUENTIAL switches to
				// SEQUENTIAL. setShuffleMode stores the choice and shows the toast.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if(id == R.id.indicator_repeat ) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or a
				// null mode counts as OFF, so the first tap then selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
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
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int index = item.getItemId();

		// An item id of -1 means the item did not come from the track menu, because track items
		// use the track index as their id.
		if(index == -1) {
			return super.onContextItemSelected(item);
		}
		Intent intent = null;
		boolean success = false;
		AudioItem audioItem;
		// The group id selects the action and the item id carries the track index.
		// onCreateTrackMenu adds the items that way, so both must change together.
		int groupId = item.getGroupId();
		switch (groupId) {
			case 1: // Set as Ringtone
				// With write-settings access it goes straight to the storage permission step;
				// otherwise it asks the user to open the settings screen first. The item is
				// consumed in both cases.
				if(ringtoneAllowed) {
					if (canWriteSettings()) {
						applyWithPermission(RINGTONE_PERMISSION_REQUEST, index);
					} else {
						requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, index);
					}
					return true;
				}
				break;
			case 2: // Set as Notification Sound
				if(notificationAllowed) {
					if (canWriteSettings()) {
						applyWithPermission(NOTIFICATION_PERMISSION_REQUEST, index);
					} else {
						requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, index);
					}
					return true;
				}
				break;
			case 3: // Set as Alarm Sound
				if(alarmAllowed) {
					if (canWriteSettings()) {
						applyWithPermission(ALARM_PERMISSION_REQUEST, index);
					} else {
						requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, index);
					}
					return true;
				}
				break;
			case 4: // Share
				// The share text comes from buildListeningText; if that yields an empty string, a
				// fallback built from the app name is used. Only when an intent was built does
				// this case start it and return early.
				if(shareAllowed) {
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String prompt = buildListeningText(audioItem);
							if (prompt.length() == 0) {
								prompt = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, prompt);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			case 6: // Track Info
				// Only the item is recorded and the progress dialog shown; onPrepareDialog starts
				// the lookup. The case returns true even when no item exists at that index.
				if(playlist != null) {
					audioItem = playlist.getItem(index);
					if(audioItem != null) {
						audioItem.type.isLiveStream();
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO_ID);
					}
				}
				return true;
			case 12: // Cache
				if(playlist != null) {
					audioItem = playlist.getItem(index);
					// Only downloadable items that are not live streams are cached. A bound cache
					// service downloads directly; otherwise a DOWNLOAD intent with AUTOPLAY false
					// starts the service.
					if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if(audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri);
							return true;
						}
						intent = new Intent(
								"com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
				break;
			case 11: // Play and Cache
				if(playlist != null) {
					audioItem = playlist.getItem(index);
					// Builds a PendingIntent that starts AudioService playing this index. The
					// cache service fires it once the download is done, and it carries the
					// playlist id, the manager's action prefix, the title, and a second
					// PendingIntent that reloads the saved playlist file.
					if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from RequestCodes.next(),
						// so the system does not treat the two as the same PendingIntent.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent startIntent = new Intent(
								"com.mivorio.dev665279.app975260.audio.action.PLAY",
								null, this, AudioService.class);
						startIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", index);
						startIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							startIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						startIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX",
								Radio257888_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							startIntent.putExtra("com.mivorio.dev665279.app975260.extra.TITLE", title);
						}
						Intent loadIntent = Radio257888_PlaylistManager
								.createLoadIntent(this,
										"Radio257888_playlist.json");
						startIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent
								.getService(this, requestCode, startIntent, 0);
						// If no PendingIntent could be created, the download is not queued at all
						// and the user gets an error toast.
						if (playPendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(audioItem.uri, false,
										true, playPendingIntent);
							} else {
								intent = new Intent(
										"com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT",
										playPendingIntent);
								startService(intent);
							}
							success = true;
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
									.show();
							return true;
						}
					}
				}
				break;
			case 13: // Purge
				// Cancelling a download needs the bound cache service; there is no intent fallback
				// here as there is for caching and clearing.
				if(playlist != null && audioCacheService != null) {
					audioItem = playlist.getItem(index);
					if(audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			// Play and Shuffle both just select and play the track at this index.
			case 14: // Play
			case 15: // Shuffle
				playTrack(index);
				success = true;
				break;
			case 16: // Pause
				// Pause applies only when the service holds this same playlist and the index is
				// its current track; autoplay is turned off before the pause is sent.
				if(audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			case 17: // Stop
				// Same rule as pause: stop only acts on the track the service currently has loaded
				// from this playlist.
				if(audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			case 18: // Reset
				// For the loaded track, the service position is rewound and the cached progress
				// zeroed. For any other track, only the cached progress is zeroed, and only if the
				// cache service is bound. The list is then redrawn.
				boolean update = false;
				if(audioService != null && playlist != null ) {
					Playlist current = audioService.getPlaylist();
					if(playlist.isSameAs(current) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if(audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
						}
						update = true;
					} else if(audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(index), 0);
						update = true;
					}
					if(update) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case 19: // Clear
				if(playlist != null) {
					audioItem = playlist.getItem(index);
					if(audioItem != null) {
						// Deleting goes through the bound cache service when there is one,
						// otherwise through a DELETE intent that starts it.
						if(audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
							return true;
						}
						intent = new Intent(
								"com.mivorio.dev665279.app975260.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
						startService(intent);
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Only the play-type actions set success; both branches return true, so any handled group
		// consumes the item.
		if(success) {
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers all three receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio257888_activity_title);

		// Inflates the radio control bar into the stub; the play, pause and stop buttons live in
		// that layout, so they are looked up only after inflation.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if(viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// The inflated view keeps the id from its own layout.
			viewStub.setInflatedId(View.NO_ID);
			View view = viewStub.inflate();
			// If inflation gives no view, the stub is hidden so it takes no space.
			if(view == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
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

		// The recycler gets its layout manager here, but no adapter until refreshPlaylistView
		// first runs.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}

		boolean trackInfoPending = false;
		// Restores the track-info dialog state. A saved pendingTrackInfoItem means a lookup was
		// still running when the activity went away, so it counts as pending too.
		if(savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			if(pendingTrackInfoItem != null) {
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the last title back into the view right away, before the service reconnects.
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if(intent != null) {
			// The launch extra is honoured only on a fresh creation, so a recreation does not
			// start the requested track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Example: a cold start from the launcher gives true; the same start with
		// "fromNotification" set, or any recreation, gives false.
		autoStartPending = (savedInstanceState == null && !fromNotification);

		// When the manager is not already busy, the screen either asks it to load the saved list
		// or builds the list now from the four resource arrays.
		if (!Radio257888_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio257888_track_types,
					R.array.Radio257888_track_files);
			// Loads the saved list up to 86,400,000 ms old; 0 is passed instead while the
			// track-info dialog is showing or a lookup is pending.
			if (playlistExpandable) {
				needRefreshAction = true;
				// a fresh start accepts a playlist up to 24 hours old
				loadPlaylist(!showingTrackInfo && !trackInfoPending
						? 86400000L : 0L);
			} else {
				// Builds the list in place from the resource arrays. Its id is the activity class
				// name, the same id expandPlaylist gives the manager, and the shuffle mode comes
				// from getShuffleMode.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio257888/radio_playlist_975260_665279_257888";
				Playlist.PlaylistBuilder trackBuilder = builder
						.fromResources(this, R.array.Radio257888_track_files,
								R.array.Radio257888_track_titles,
								R.array.Radio257888_track_descriptions,
								R.array.Radio257888_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.id = getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// The manager is already working. Only a fresh start recomputes expandability, because
			// a recreation has the value from the saved state. If it is expanding, the refresh
			// progress is shown.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this, R.array.Radio257888_track_types, R.array.Radio257888_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio257888_PlaylistManager.isExpanding(this)) {
				updateRefreshAction();
			}
		}

		// Makes the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Loads the banner into the content ad slot; onDelayedAdLoad loads it again into the same
		// layout.
		LinearLayout adLayout = (LinearLayout)findViewById(
                R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);

		// getDefaultDisplay can give null, so rotation stays -1 in that case.
		Display display = wm.getDefaultDisplay();
		if(display != null) {
			rotation = display.getRotation();
		}

		applyThemeColor(-1);  // we just want the default for now.
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			case DIALOG_TRACK_INFO_ID:
				// The track-info view is kept in trackInfoView so onPrepareDialog can fill its
				// fields each time the dialog is shown.
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Closing the dialog by OK or by cancelling clears showingTrackInfo, so it
						// is not brought back after a recreation.
						showingTrackInfo = false;
					}
				});

				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							  @Override
							  public void onCancel(DialogInterface dialog) {
								  showingTrackInfo = false;
							  }
						  }
				);
				dialog = builder.create();
				break;
			case DIALOG_GETTING_TRACK_INFO_ID:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the running lookup and drops the pending
				// item. removeDialog discards the managed dialog so it is built fresh next time.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if(pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When sharing is enabled the share item is forced into the toolbar with its icon;
		// otherwise it is removed from the menu.
		if (shareEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists. If progress was requested before
		// the menu existed, updateRefreshAction runs now that the item can be found.
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressWhenReady) {
				updateRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Finishes through the superclass's overload that takes the inflater and a flag.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancels the lookup so its callback does not open a dialog on a finished activity;
		// audioService is cleared because the binding goes away with the activity.
		if(pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean success = false;
		switch (item.getItemId()) {
			// Repeat items need a playlist to count as handled. The shuffle items leave success
			// false, so they are also passed to the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					success = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					success = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					success = true;
				}
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				success = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				success = true;
				break;
			case R.id.share: {
				String prompt = "";
				// With an active service, the text is the now-playing title unless it equals the
				// no_track string, and the URI is appended for remote items. Otherwise the
				// playlist's current item is used, and the app-name text is the last fallback.
				if (audioService != null && audioService.isActive()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						prompt = getString(
								R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.isRemote()) {
							if (prompt.length() > 0) {
								prompt += " ";
							}
							prompt += audioItem.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					prompt = buildListeningText(audioItem);
				}
				if (prompt.length() == 0) {
					prompt = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, prompt);
				startActivity(intent);
				success = true;
				break;
			}
			case R.id.refresh:
				// Saves the list position and playback state first, because the list is about to
				// be replaced by a new expansion.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				success = true;
				break;
			default:
				break;
		}
		if (!success) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves on every pause so the scroll position and the current track survive the process
		// being stopped.
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case DIALOG_TRACK_INFO_ID:
				// The title falls back to track_has_no_title. Each of the artist, album, year,
				// shoutcast and description sections shows its heading, divider and text only when
				// its text is non-empty, and hides all three otherwise.
				if(showingTrackInfo && trackInfoView != null) {
					TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(view != null) {
						String trackTitle = (trackInfoTitle == null
								|| trackInfoTitle.length() == 0)
								? getString(R.string.track_has_no_title)
								: trackInfoTitle;
						view.setText(trackTitle);
					}
					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					view = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if(headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if(view != null) {
							view.setText(trackInfoArtist);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if(headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if(view != null) {
							view.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					view = (TextView)trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if(headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if(view != null) {
							view.setText(trackInfoAlbum);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if(headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if(view != null) {
							view.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					view = (TextView)trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0) {
						if(headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if(view != null) {
							view.setText(trackInfoYear);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if(headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if(view != null) {
							view.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if(headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if(view != null) {
							view.setText(trackInfoShoutcast);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if(headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if(view != null) {
							view.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					view = (TextView)trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if(headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if(view != null) {
							view.setText(trackInfoDescription);
							view.setVisibility(View.VISIBLE);
							final ScrollView scrollView
									= (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null) {
								// The scroll is posted so it runs after layout, when the text has
								// its full height and the saved offset can be reached.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if(headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if(view != null) {
							view.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO_ID:
				// Starts the lookup for the item chosen in the track menu: a stream uses
				// StreamInfoTask, an asset uses MetadataTask on an asset descriptor, and anything
				// else uses RemoteInfoTask on its URI.
				if(pendingTrackInfoItem != null) {
					final AudioItem audioItem = pendingTrackInfoItem;
					boolean isStream = audioItem.type.isLiveStream();

					if(isStream) {
						// A stream whose last lookup failed is recorded in lastBadHtml, so it goes
						// straight to empty info instead of being queried again.
						if(isNewHtml(audioItem.uri)) {
							// A stream URI equal to lastBadHtml skips the query and goes straight
							// to an empty StreamInfo, so a failing server is not queried again.
							pendingTrackInfoItem = audioItem;
							final StreamInfoCallback callback
									= new StreamInfoCallback(this, audioItem);
							StreamInfoTask task = new StreamInfoTask(callback);
							pendingTask = task;
							String uri = audioItem.uri;
							task.execute(new String[]{uri});
						} else {
							StreamInfo info = StreamInfo.empty();
							showTrackInfo(audioItem, info);
						}
						break;
					}
					pendingTrackInfoItem = audioItem;
					final MetadataCallback metadataCallback
							= new MetadataCallback(this, audioItem);
					if(audioItem.isAsset()) {
						MetadataTask task = new MetadataTask(metadataCallback);
						pendingTask = task;
						try {
							String uri = audioItem.uri;
							// Asset paths are relative to the playlist folder. Example: folder
							// "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder
							// leaves the URI unchanged.
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							AssetManager am = getAssets();
							AssetFileDescriptor assetFileDescriptor = am.openFd(uri);
							task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
										trackInfoTitle = audioItem.title;
										trackInfoShoutcast = "";
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoDescription = audioItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO_ID);
									}
								});
							}
						}
					} else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(metadataCallback);
						pendingTask = remoteInfoTask;
						String uri = audioItem.uri;
						remoteInfoTask.execute(new String[]{uri});
					}
				} else {
					// With nothing to look up, the progress dialog is removed on a later turn of
					// the handler instead of inside its own prepare call.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults) {
		// Each code maps to the matching ringtone type, and the action runs only if the first
		// grant result is a grant. Only one permission is ever requested here.
		switch (requestCode) {
			case RINGTONE_PERMISSION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_PERMISSION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_PERMISSION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// The pending action is cleared whatever the answer was, so a later grant cannot replay an
		// old request.
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists the list is refreshed when the user returns: an EXPANDED status
		// triggers a new expansion, and a SAVED one reloads the file using the same 86,400,000 ms
		// limit as onCreate.
		if(playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio257888_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000); // max age of 24 hours in milliseconds
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept for a configuration change; onPause clears the
		// flag again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Every key written here is read back in onCreate under the same name, so the two lists
		// must be changed together.
		if(pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the last stored value is written.
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Reloaded on every start so a change made on another screen takes effect.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds only when neither bound nor already binding; the START intent asks for player type
		// 3, and BIND_AUTO_CREATE creates the service if needed.
		if(!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev665279.app975260.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection,
					Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on each start; its connection then loads the cache records
		// and starts a sync.
		if(!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are registered through LocalBroadcastManager, so only broadcasts sent inside
		// this app process reach them. Each is created only if onStop has cleared it.
		if(audioServiceReceiver == null) {
			IntentFilter filter
					= new IntentFilter("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev665279.app975260.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if(ringtoneReceiver == null) {
			IntentFilter filter
					= new IntentFilter("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if(playlistReceiver == null) {
			IntentFilter filter
					= new IntentFilter("com.mivorio.dev665279.app975260.Radio257888.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev665279.app975260.Radio257888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev665279.app975260.Radio257888.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev665279.app975260.Radio257888.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev665279.app975260.Radio257888.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Refreshes the controls, but only once audioService is set and holds this playlist;
		// before the first bind it changes nothing.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves the list unless the manager is already saving or expanding it.
		if(playlistExpandable && (!Radio257888_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}
		// The sync task is cancelled because it reads this activity's services, which are unbound
		// next.
		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Both binding flags are reset so the next onStart binds again.
		if(serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if(cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		// The receivers are unregistered and nulled, so onStart registers fresh ones.
		if(audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Stopping the blink and forcing the time visible avoids coming back with the text left
		// hidden; the pending progress ticks are removed as well.
		if(blinkHandler != null) {
			blinkHandler.stop();
		}
		if(timeCurrentView != null) {
			timeCurrentView.setVisibility(View.VISIBLE);
			timeCurrentView.removeCallbacks(progressRunnable);
		}
		// Cached views are dropped so they are looked up again on the next update.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {

		// A toolbarColor of -1 means no swatch colour; the control bar keeps its background then,
		// but the text colour is still applied.
		if(toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if(layout!= null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColor(textColor);
	}

	// Track info shown in the track info dialog
	int trackInfoScrollY;
	/**
	 * Filled by the task callbacks and read by onPrepareDialog; saved in the instance state so an
	 * open dialog can be rebuilt.
	 */
	String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null from the menu choice until a callback, a
     * cancel or onDestroy clears it.
     */
    AudioItem pendingTrackInfoItem;
    private View trackInfoView;
    /**
     * The running lookup, kept so it can be cancelled from the progress dialog or in onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last stream whose lookup failed. It is volatile because a task callback may write
     * it, and it is saved in the instance state under "LastBad7Html".
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;

	private void applyThemeColor(int textColor) {
		// A textColor of -1 means the colour is taken from the themed context of the toolbar_theme
		// attribute; if that attribute is not set, the current value is kept.
		if(textColor == -1) {
			int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if(theme != 0) {
				this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			this.textColor = textColor;
		}

		accentColor = this.textColor;

		// The accent colour starts as the text colour and is replaced by the theme's accent when a
		// toolbar theme exists.
		int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if(theme != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), this.textColor);
		}

		ImageView icon = (ImageView)findViewById(R.id.play);
		if(icon != null) {
			// SRC_IN keeps each icon's shape and paints it entirely in the text colour.
			icon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.pause);
		if(icon != null) {
			icon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if(textView != null) {
			textView.setTextColor(this.textColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if(textView != null) {
			textView.setTextColor(this.textColor);
		}

		icon = (ImageView)findViewById(R.id.stop);
		if(icon != null) {
			icon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public void onItemClick(int index) {
		// Negative positions are ignored.
		if(index < 0) {
			return;
		}
		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	private String buildListeningText(AudioItem audioItem) {
		// Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)"; a
		// remote item then gets a space and its URI. With no title, the URI alone is used. The
		// result is always wrapped in the listening_to string.
		String text = "";
		if(audioItem != null) {
			String title = audioItem.title;
			if(title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if(hasArtist || hasAlbum || hasYear) {
					title += " (";

					if(hasArtist) {
						title += artist;
						if(hasAlbum) {
							title += ", " + album;
						}
						if(hasYear) {
							title += ", " + year;
						}
					} else if(hasAlbum) {
						title += album;
						if(hasYear) {
							title += ", " + year;
						}
					} else if(hasYear) {
						title += year;
					}
					title += ")";
				}
				boolean isStream = audioItem.isRemote();
				if(isStream) {
					if(title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
				text = title;
			} else {
				String path = audioItem.uri;
				if(path != null && path.length() > 0) {
					text = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int index) {
		// Each item's group id selects the action and its item id is the track index, as
		// onContextItemSelected expects. The ringtone item also needs a phone radio.
		if(playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if(audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(ringtoneAllowed && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationAllowed) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmAllowed) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareAllowed) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private void loadPlaylist(long maxAgeMillis) {
		// Asks the manager to read the JSON file. The answer comes back as a PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
		Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257888.PlaylistManager.action.LOAD",
				null, this, Radio257888_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",
				"Radio257888_playlist.json");
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	private void expandPlaylist() {

		Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257888.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio257888_PlaylistManager.class);

		// Gives the manager a list with only path, modes and id set, through its static slot; the
		// intent supplies the resource array ids to expand into it.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio257888/radio_playlist_975260_665279_257888";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();

		Radio257888_PlaylistManager.setLoadedPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio257888_track_files);
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio257888_track_titles);
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio257888_track_descriptions);
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio257888_track_types);
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",
				"Radio257888_playlist.json");
		// The manager saves the expanded list itself, which is why the PLAYLIST_EXPANDED branch
		// does not call savePlaylist.
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		// Shows refresh progress until hideRefreshAction runs on PLAYLIST_EXPANDED or on an
		// expansion error.
		updateRefreshAction();
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257888.PlaylistManager.action.SAVE",
				null, this, Radio257888_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",
				"Radio257888_playlist.json");
		// The intent carries only the file name, so the list to save is handed over through the
		// manager's static slot first.
		Radio257888_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void refreshPlaylistView() {

		if(recyclerView == null) {
			return;
		}

		// The first call creates the adapter; later calls only give it the new list.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter =
					new PlaylistAdapter(this, this, this, playlist,
							R.layout.audio_list_row_radio257888);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if(preferences != null) {
			// Restores the scroll position written by savePlaybackState; 0 when nothing was saved.
			int listIndex = preferences.getInt("listIndex",
					0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Both auto-start requests wait for a playlist and a bound service. If the service is
		// missing, the flags are kept and onServiceConnected applies the same rule later.
		if(playlist != null && audioService != null) {
			if(autoPlayTrack >= 0) {
				Playlist current = audioService.getPlaylist();
				boolean isSamePlaylist = playlist.isSameAs(current);
				// start when the player is stopped, or paused on another playlist
				if(audioService.isStopped()
						|| (audioService.isPaused() && !isSamePlaylist)) {
					// The requested track plays only when the player is stopped, or paused on a
					// different playlist, so playback the user already has is not taken over.
					playTrack(autoPlayTrack);
				}
				// An explicit track request also clears autoStartPending, so track 0 is not
				// started as well.
				autoPlayTrack = -1;
			} else if(autoStartPending) {
				// selects the first item in the new playlist
				Playlist current = audioService.getPlaylist();
				boolean isSamePlaylist = playlist.isSameAs(current);
				if(audioService.isStopped()
						|| (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoStartPending = false;
		}
	}

	private SharedPreferences getAudioPreferences() {
		// Settings file for shuffle and repeat modes.
		return getSharedPreferences("com.mivorio.dev665279.app975260.AudioActivity",
				Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getAudioPreferences();
		// The saved preference wins, then the playlist's mode, then the service's mode, with
		// SEQUENTIAL as the last fallback. A stored name that is not a ShuffleMode constant makes
		// valueOf throw.
		String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (shuffleMode != null) {
			return shuffleMode;
		}
		if(playlist != null) {
			return playlist.shuffleMode;
		}
		if(audioService != null) {
			return audioService.getShuffleMode();
		}
		return Playlist.ShuffleMode.SEQUENTIAL;
	}

	private void savePlaybackState() {
		if(layoutManager != null) {
			// The first fully visible row is saved; when no row is fully visible the result is -1,
			// which is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if(preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null) {
					editor.putInt("listIndex", listIndex);
					if(playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the activity
					// can be stopped.
					editor.commit();
				}
			}
		}
	}

	// Checks the cache records of the playlist's items against the files on disk, in place of a
	// check that is still running
	private void startCacheSync() {
		// An AsyncTask can only be executed once, so each sync uses a new task; the task's
		// activity must be set before execute.
		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	// Hands the given playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With no playlist on the service, the new list is simply handed over. Otherwise, when the
		// service's list does not match, the service's list must be the same list as the new one,
		// or nothing is handed over.
		if(audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if(currentPlaylist != null) {
				Playlist.ensureInitialized();
				if(!currentPlaylist.matches(playlist)) {
					if(!currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int currentTrack = currentPlaylist.getCurrentIndex();
					// If the service's own index no longer points at the item it plays, that item
					// is searched for in the new list, first as an item and then by URI; an index
					// that is not valid there leaves the new list's index as it was.
					if (currentTrack == -1
							|| !AudioItem.areSame(
							currentPlaylist.getItem(currentTrack),
							audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if(item != null) {
							currentTrack = newPlaylist.indexOf(item);
							if(currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// The new list takes the service's playback state, so the rows show the right play
				// or pause status.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Brings the cache records for this playlist's items in line with the files on disk and with
	 * the service's state, in the background. It returns whether any record changed, and
	 * onPostExecute redraws the list only in that case.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio257888 activity;

		@Override
		protected Object doInBackground(Object[] objects) {
			boolean structureChanged = false;

			// Without a playlist or a bound cache service there is nothing to check, and the
			// result is false.
			if(activity.playlist == null || activity.audioCacheService == null) {
				if(activity.playlist != null && activity.audioCacheService == null) {
				}
				return new Boolean(structureChanged);
			}
			// Read once per run; it only decides whether queued downloads are restarted.
			boolean networkAccessAllowed = NetworkState.isDownloadAllowed();
			if(activity.audioService != null) {
				// When the service is on another playlist, AudioItem.empty() stands in so that no
				// row counts as the current item.
				boolean playlistIsCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				// The current item is known only while the service plays this playlist.
				AudioItem currentItem = playlistIsCurrent
						? activity.audioService.getCurrentItem()
						: AudioItem.empty();
				int count = activity.playlist.size();
				for(int ii = 0; ii < count; ii++) {
					if(isCancelled()){
						break;
					}
					AudioItem audioItem = activity.playlist.getItem(ii);
					if(audioItem != null) {
						String uri = audioItem.uri;
						boolean isCurrentItem = audioItem.isSameAs(currentItem);
						if(activity.audioCacheService.isTracked(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							// A saved record whose file is gone is marked unsaved. A DOWNLOADED
							// record becomes saved if its file exists, or goes back to NONE.
							if (cacheItem.saved) {
								// A saved record whose file is gone is marked unsaved.
								boolean hasStorage = fileExists(cacheItem.fileName);
								if (!hasStorage) {
									activity.audioCacheService.setItemSaved(uri, false);
									structureChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean hasStorage = fileExists(cacheItem.fileName);
								if (hasStorage) {
									activity.audioCacheService.setItemSaved(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								structureChanged = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued downloads restart only when downloading is allowed. A record
							// left as PLAYING or STREAMING for an item that is no longer current
							// is set to STOPPED.
							if (networkAccessAllowed && state == CacheItem.CacheState.QUEUED) {
								if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									activity.audioCacheService.downloadFile(audioItem.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING)
									&& (!playlistIsCurrent || !isCurrentItem)) {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								structureChanged = true;
							}
						}
						// The current item's record mirrors the service: STREAMING or PLAYING
						// while it plays, PAUSED while it is paused. This runs even when the URI
						// was not tracked before.
						if(playlistIsCurrent && isCurrentItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								}
								structureChanged = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								structureChanged = true;
							}
						}
					}
				}
			} else {
				// Without a bound player only the file-existence checks run, because there is no
				// current item to compare against.
				int count = activity.playlist.size();
				for(int ii = 0; ii < count; ii++) {
					if(isCancelled()){
						break;
					}
					AudioItem audioItem = activity.playlist.getItem(ii);
					if(audioItem != null) {
						String uri = audioItem.uri;
						if (activity.audioCacheService.isTracked(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if(cacheItem.saved) {
								boolean hasStorage = fileExists(cacheItem.fileName);
								if(!hasStorage) {
									activity.audioCacheService.setItemSaved(uri, false);
									structureChanged = true;
								}
							} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean hasStorage = fileExists(cacheItem.fileName);
								if(hasStorage) {
									activity.audioCacheService.setItemSaved(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								structureChanged = true;
							}
						}
					}
				}
			}
			return new Boolean(structureChanged);
		}

		boolean fileExists(String filename) {
			// A null or empty file name counts as missing; otherwise the cache service resolves
			// the path and the file is checked on disk.
			return activity.audioCacheService != null
					&& filename != null && filename.length() > 0
					&& new File(activity.audioCacheService.getCachePath(filename)).exists();
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean structureChanged = (Boolean) result;
			// A cancelled run changes no views, because the activity may have stopped in the
			// meantime.
			if(!isCancelled()) {
				if(structureChanged && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {

		}
	}

	/**
	 * Replaced on each startCacheSync and cancelled in onStop.
	 */
	CacheSyncTask cacheSyncTask;

	void playTrack(int index) {
		if(playlist != null) {
			// The local cursor moves even when no service is bound, so the list shows the
			// selection.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter, so the index must be valid for the list the adapter
		// holds; with no item or no service, nothing is sent.
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
		if(audioItem != null && audioService != null) {
			Intent intent;
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX",
					index);
			startService(intent);
			// Clearing the cached view makes updatePlaybackUi set the title from the service's
			// now-playing text again.
			trackTitleView = null; // invalidate
			// The bind uses the same PLAY intent. With the service not yet bound, the UI is
			// updated later from onServiceConnected.
			if (!serviceBound) {
				// delay updating UI until service is bound
				serviceBinding = true;
				bindService(intent, playbackConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				// update UI immediately, service is already bound
				updatePlaybackUi();
			}
		}
	}

	private TextView trackTitleView;

	void setTrackTitle(String title) {
		// The text is stored first so it is saved even if the view is not there yet.
		statusText = title;
		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void showToast(String message) {
		// Null or empty messages are skipped. The one toast is created once and gets each new
		// text.
		if(message != null && message.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
		// save the shuffle mode in the shared preferences and in the playlist
		// if service is running, set the mode in the service's current playlist
		if(playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist current;
		if (audioService != null) {
			current = audioService.getPlaylist();
		} else {
			current = null;
		}
		if (current != null) {
			current.shuffleMode = shuffleMode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if(preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();
			if(edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		if(toast != null && toast.length() > 0)
			showToast(toast);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
		// save the repeat mode in the shared preferences and in the playlist
		// if service is running, set the mode in the service
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences appPreferences = getAudioPreferences();
		if(appPreferences != null) {
			SharedPreferences.Editor edit = appPreferences.edit();
			if(edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if(toast != null && toast.length() > 0)
			showToast(toast);
	}

	private void updateRefreshAction() {
		boolean startWhenReady;
		// If the refresh item exists, its action view is expanded now. Otherwise progressWhenReady
		// is set so onCreateOptionsMenu expands it once the menu is built.
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenReady = false;
		} else {
			startWhenReady = true;
		}
		progressWhenReady = startWhenReady;
	}

	private void hideRefreshAction() {
		// Collapses the action view and clears the request, so a later menu build does not show
		// progress again.
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	private void updatePlaybackUi() {
		// Does nothing unless the service holds this playlist. The title is set only after it was
		// cleared, a position of -1 shows "0:00", and while playing one progress tick is queued
		// for 1000 ms later.
		if(audioService != null && isPlayingCurrentPlaylist()) {
			if(audioService.isActive()) {
				if(trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentPos = audioService.getPosition();
				setTimeText(currentPos != -1 ? TimeFormatter.format(currentPos) : "0:00");
				if(audioService.isPlaying() && timeCurrentView != null) {
					// Removing the callback first keeps a single tick chain, so repeated updates
					// do not speed up the clock.
					timeCurrentView.removeCallbacks(progressRunnable);
					timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			ServiceBinder binder
					= (ServiceBinder)service;
			//get service
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			// A paused service on this playlist starts the blinking time display straight away.
			if(audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkHandler != null) {
					blinkHandler.start();
				}
			}
			if(playlist != null && audioService != null) {
				// take over the service's playlist if it is the same one
				Playlist newPlaylist = audioService.getPlaylist();

				// If the service holds the same non-empty list, its instance is adopted, with its
				// index and state, and given to the adapter. If the service has no tracks, this
				// screen's list is handed over instead.
				if(newPlaylist != null && newPlaylist.size() != 0) {
					boolean samePlaylist = playlist.isSameAs(newPlaylist);

					if(samePlaylist) {
						playlist = newPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						// update the view adapter
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(newPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// Example: a service paused on another playlist gives true, and a service paused
				// on this one gives false, so that paused track is not restarted.
				boolean mayStart = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				if(autoPlayTrack >= 0) {
					if(mayStart) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoStartPending = false;
				} else if(autoStartPending) {
					if(mayStart) {
						playTrack(0);
					}
					autoStartPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its value until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			ServiceBinder binder
					= (ServiceBinder)service;
			//get service
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio257888_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Also clears playlistLoader when the cache service goes away.
			cacheServiceBound = false;
			playlistLoader = null;
		}
	};
	/**
	 * Each tick flips the time text between visible and hidden. It runs while paused and is
	 * stopped, with the text forced visible, when playback stops or resumes and in onStop.
	 */
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if(timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// Updates the clock and the seek bar if present, and queues itself again after 1000 ms
			// only while the service is playing; a position of -1 shows "0:00".
			if (audioService != null) {
				if(seekBar != null) {
					int currentPos = audioService.getPosition();
					if(currentPos != -1) {
						seekBar.setProgress(currentPos);
						setTimeText(formatTime(currentPos));
					} else {
						seekBar.setProgress(currentPos);
						setTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(
								progressRunnable, 1000);
					}
				} else {
					int currentPos = audioService.getPosition();
					if(currentPos != -1) {
						setTimeText(formatTime(currentPos));
					} else {
						setTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						timeCurrentView.postDelayed(
								progressRunnable, 1000);
					}
				}
			}
		}
	};
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private static String formatTime(int milliSecs) {
		// Formats a position in milliseconds through TimeFormatter.
		return TimeFormatter.format(milliSecs);
	}

	void setTimeText(String time) {
		// The view is looked up lazily and cached until onStop clears it.
		if(timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if(timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	private void showTrackInfo(final AudioItem audioItem,
							   final StreamInfo streamInfo) {

		// The pending state is cleared at once on the calling thread; the dialog work is posted to
		// the handler.
		pendingTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
					String shoutcastText = "";
					// Example: a stream titled "Radio X" playing "Song" gets the title "Radio X",
					// two line separators, then "Song". The status line reads online when status
					// is not 0, followed by lines for listeners, peak, maximum and bitrate.
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						final String NEWLINE = System.getProperty("line.separator");
						if (streamInfo.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + NEWLINE + NEWLINE + streamInfo.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						shoutcastText =
								getString(streamInfo.status != 0
										? R.string.metadata_status_online
										: R.string.metadata_status_offline) + NEWLINE + getString(
										R.string.metadata_current_listeners,
										streamInfo.currentListeners,
										streamInfo.uniqueListeners)
										+ NEWLINE + getString(R.string.metadata_peak_listeners,
										streamInfo.peakListeners)
										+ NEWLINE + getString(R.string.metadata_max_listeners,
										streamInfo.maxListeners)
										+ NEWLINE + getString(R.string.metadata_bitrate,
										streamInfo.bitrate);
					} else {
						// An empty or missing StreamInfo leaves only the item's title and
						// description, with the shoutcast section blank.
						trackInfoTitle = audioItem.title;
					}
					trackInfoShoutcast = shoutcastText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	private boolean isNewHtml(String html) {
		// False for a null URI or for the URI that failed last time.
		return html != null && !html.equals(lastBadHtml);
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only when both objects exist and the service's list is the same as this one.
		return audioService != null
				&& playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of the play and pause buttons is visible; pause shows only while the service
		// is playing this playlist.
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			if(showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/* Permissions */

	private boolean canWriteSettings() {
		// From API 23 on, writing system settings needs the special permission granted on the
		// settings screen; earlier versions need no check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private void requestWriteSettingsPermission(int permissionRequestCode, int index) {
		// The action is stored first, because onActivityResult resumes it from these fields after
		// the settings screen closes.
		this.permissionRequestCode = permissionRequestCode;
		this.pendingTrackIndex = index;
		String title = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClick
				= new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int response) {
				switch (response) {
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the system write-settings screen for this package; the answer
						// arrives in onActivityResult under REQUEST_CODE_CAN_WRITE_SETTINGS.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev665279.app975260"));
						// wait for response using onActivityResult()
						startActivityForResult(intent, REQUEST_CODE_CAN_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Declining, or any other button, drops the pending action.
						Radio257888.this.permissionRequestCode = -1;
						Radio257888.this.pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Radio257888.this.permissionRequestCode = -1;
				Radio257888.this.pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(title, onClick, onCancel);
	}

	private void applyWithPermission(int permissionRequestCode, int index) {
		// Storage permission is needed next. If it is not granted, a rationale dialog or a direct
		// request follows, and the action resumes in onRequestPermissionsResult under the same
		// code.
		this.permissionRequestCode = permissionRequestCode;
		this.pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String title = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClick
						= new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int response) {
						switch (response) {
							case DialogInterface.BUTTON_POSITIVE:
								// explanation accepted, request the permission
								ActivityCompat.requestPermissions(Radio257888.this,
										new String[]{
												Manifest.permission.WRITE_EXTERNAL_STORAGE},
										Radio257888.this.permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Radio257888.this.permissionRequestCode = -1;
								Radio257888.this.pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Radio257888.this.permissionRequestCode = -1;
						Radio257888.this.pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(title, onClick, onCancel);
			} else {
				ActivityCompat.requestPermissions(Radio257888.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionRequestCode);
			}
		} else {
			// With the permission already granted, the action runs at once and the pending fields
			// are cleared.
			switch(permissionRequestCode) {
				case RINGTONE_PERMISSION_REQUEST:
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_PERMISSION_REQUEST:
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_PERMISSION_REQUEST:
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			this.permissionRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	private void showPermissionDialog(String message,
						  DialogInterface.OnClickListener onClick,
						  DialogInterface.OnCancelListener onCancel) {
		AlertDialog.Builder builder
				= new AlertDialog.Builder(this);
		// One click listener serves both buttons and tells them apart by the button value it
		// receives.
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClick)
				.setNegativeButton(android.R.string.cancel, onClick)
				.setOnCancelListener(onCancel).create().show();
	}

	/* Ringtone */

	private boolean hasTelephony() {
		TelephonyManager manager
				= (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports no
		// phone radio.
		return manager == null
				|| manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private String getRingtoneTypeName(int ringtoneType) {
		int nameId;
		// Maps the three RingtoneManager types to their display names; any other type throws
		// IllegalArgumentException.
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
				case RingtoneManager.TYPE_RINGTONE:
					nameId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					nameId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		} else {
			nameId = R.string.alarm_sound;
		}
		return getString(nameId);
	}

	private void setAsRingtone(int index, int ringtoneType) {

		// Checks run in order: storage mounted, playlist present, valid index, not a live stream,
		// and for a ringtone a phone radio. Each failure shows its own toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if(playlist != null) {
				AudioItem audioItem = null;
				if(playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				if(audioItem != null) {
					if(audioItem.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}

					if ((!hasTelephony()) && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					// The service gets the item, the playlist folder and the type; its result
					// arrives as a RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Receives the stream lookup result and hands it to showTrackInfo together with the item it
	 * was started for.
	 */
	class StreamInfoCallback implements TrackInfoCallback {

		final Radio257888 activity;
		private final AudioItem audioItem;

		public StreamInfoCallback(Radio257888 activity, AudioItem audioItem) {
			this.activity = activity;
			this.audioItem = audioItem;
		}

		@Override
		public void onInfoReady(StreamInfo streamInfo) {
			activity.showTrackInfo(audioItem, streamInfo);
		}

		@Override
		public void onError(String error) {
			// remember the failing address so it is not queried again
			activity.lastBadHtml = audioItem.uri;
			// After recording the failed URI, the dialog still opens with empty stream info.
			activity.showTrackInfo(audioItem, StreamInfo.empty());
		}
	}

	/**
	 * Receives metadata for assets and remote files; success and failure both end in show, with
	 * null meaning no metadata.
	 */
	class MetadataCallback implements TrackInfoCallback {

		final Radio257888 activity;
		private final AudioItem audioItem;

		public MetadataCallback(Radio257888 activity, AudioItem audioItem) {
			this.activity = activity;
			this.audioItem = audioItem;
		}

		@Override
		public void onInfoReady(StreamInfo metadata) {
			show(metadata);
		}

		@Override
		public void onError(String error) {
			show(null);
		}

		private void show(StreamInfo metadata) {
			// Clears the pending lookup, removes the progress dialog, fills the fields and opens
			// the track-info dialog. The metadata title wins when non-empty, and the item's
			// description is always used.
			activity.pendingTask = null;
			activity.pendingTrackInfoItem = null;
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
			if (metadata != null && metadata.title != null && metadata.title.length() > 0) {
				activity.trackInfoTitle = metadata.title;
			} else {
				activity.trackInfoTitle = audioItem.title;
			}
			activity.trackInfoArtist = metadata != null ? metadata.artist : "";
			activity.trackInfoAlbum = metadata != null ? metadata.album : "";
			activity.trackInfoYear = metadata != null ? metadata.year : "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = audioItem.description;
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.showDialog(DIALOG_TRACK_INFO_ID);
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev665279.app975260.Radio257888.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service has no list or
				// holds the old one, so it should follow the new one.
				boolean autoChangeExpected = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio257888_PlaylistManager.getLoadedPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					// A loaded list always starts with repeat OFF, with the shuffle mode taken
					// from preferences.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if(cacheServiceBound) {
						startCacheSync();
					}
					// The loaded list is saved again right away.
					savePlaylist();
					if (autoChangeExpected) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if(audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkHandler != null) {
							blinkHandler.start();
						}
					}
				}
			} else if("com.mivorio.dev665279.app975260.Radio257888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// no playlist - make one which needs to be expanded
				expandPlaylist();
			} else if("com.mivorio.dev665279.app975260.Radio257888.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as a load, except that the manager saves the expansion itself, and
				// the refresh progress is hidden at the end.
				boolean autoChangeExpected = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio257888_PlaylistManager.getLoadedPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (autoChangeExpected) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			} else if("com.mivorio.dev665279.app975260.Radio257888.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if("com.mivorio.dev665279.app975260.Radio257888.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
				if(status != null) {
					// The status extra is a PlaylistStatus name; only an expansion error changes
					// the screen, by hiding the refresh progress.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch(playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	/**
	 * Registered for the ringtone service's result and error broadcasts; both branches leave the
	 * screen unchanged.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this screen's playlist.
			if(!isPlayingCurrentPlaylist()) {
				return;
			}
			if("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action)) {
				String stateName
						= intent.getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
				intent.getIntExtra(
						"com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);
				// The state name is mapped to a PlaybackState. Stopped resets the controls,
				// Preparing shows the new title, Playing runs a full refresh, and Paused starts
				// the blink.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch(state) {
					case Stopped:
						if(seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkHandler != null && timeCurrentView != null) {
							blinkHandler.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// The title is blanked when playback stops, unless it already shows the
						// no_track text.
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkHandler != null && timeCurrentView != null) {
							blinkHandler.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if(blinkHandler != null && timeCurrentView != null) {
							blinkHandler.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if(blinkHandler != null) {
							blinkHandler.start();
						}
						break;
					default:
						break;
				}
				// Every state change redraws the list so each row shows its track's current
				// status.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					// The seek position is in milliseconds and is formatted for the time text; 0
					// when the extra is missing.
					int seekPosition = intent.getIntExtra(
							"com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(formatTime(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra(
							"com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
					setTimeText(formatTime(seekPosition));
				}
			} else if("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. A new text while stopped blanks the
				// title, unless the title already shows no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED".equals(action)) {
			} else if("com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action)) {
				// Error messages replace the track title.
				String error = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");
				if(error != null) {
					setTrackTitle(error);
				}
			}
		}
	}
}
