/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, while
 * a bound AudioCacheService handles per-track downloads. The playlist is built at once from
 * resource arrays or, when expandable, is loaded, expanded and saved by the
 * Radio257950_PlaylistManager service. That service hands results back through its shared static
 * playlist and a local broadcast caught by PlaylistManagerReceiver. AudioServiceReceiver, the
 * one-second progressUpdater and syncPlaybackUi carry playback state to the screen, and they act
 * only while the service plays this screen's playlist. The per-track menu leads to track info
 * shown in a managed dialog, sharing, downloads, and a settings-then-storage permission chain
 * before a track becomes a system sound. Services and receivers are bound in onStart and released
 * in onStop, and dialog and refresh state survive recreation through the saved-instance bundle.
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio257950 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
	private static boolean enabled = true;
	/**
	 * One helper shared by every instance of this activity; isParentReachable delegates to it with
	 * the argument "material".
	 */
	private static ActivityHelper parentChecker = new ActivityHelper();

	/**
	 * Lower-cases "Radio" and appends "_event", so the result is always "radio_event".
	 */
	private static String getAnalyticsEvent() {
		return ("Radio".toLowerCase() + "_event");
	}

	/**
	 * Holds -1 until onCreate resolves it through AppInfo.getAppNameId. The share actions use it
	 * for the fallback text built from the app name.
	 */
	int appNameId = -1;
	private int toolbarColor;
	/**
	 * True while the track info dialog is on screen. showTrackInfo sets it, and the dialog's OK
	 * button or cancel clears it. onPrepareDialog fills the dialog only while it is set. After
	 * recreation, a true value makes onCreate ask for the playlist with a maximum age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Together with the next four fields, these are the texts applyTrackInfo computes for the info
	 * dialog. onPrepareDialog reads them and onSaveInstanceState stores them, so the dialog can be
	 * filled again after recreation without a new fetch.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Vertical scroll offset of the info dialog's scroll view. It is captured in
	 * onSaveInstanceState, reapplied by a posted scrollTo in onPrepareDialog, and reset to 0
	 * whenever fresh info arrives.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched, or null. It is saved as a Parcelable under
	 * "GettingTrackInfo", and onCreate treats a restored non-null value as a fetch that was in
	 * progress.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task. Cancelling the wait dialog or destroying the activity cancels it with
	 * interruption and clears it.
	 */
	TrackInfoTask infoTask;
	/**
	 * A uri equal to this value makes isNewHtml false, so a live stream then opens with empty info
	 * and no fetch. It is carried through the bundle under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes from Radio257950_PlaylistManager rather than directly from
	 * resources. It decides whether onRestart reloads and whether onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for one automatic start of track 0. It is true only on a fresh launch that did not come
	 * from a notification. Whichever of refreshPlaylistView or the service connection first has
	 * both a playlist and a service clears it.
	 */
	private boolean autoStartPending;
	/**
	 * Rotation of the default display recorded in onCreate; it stays -1 when no display is
	 * returned.
	 */
	private int initialRotation = -1;
	/**
	 * Set when the framework asks for a retained non-configuration instance, and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The menu's refresh item. It is null before the menu exists and when refreshPending is false,
	 * so the spinner calls then only record or clear startProgressWhenReady.
	 */
	private MenuItem refreshItem;
	/**
	 * Spinner request made before the menu existed; onCreateOptionsMenu honours it once
	 * refreshItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh entry; it is true for expandable playlists.
	 */
	private boolean refreshPending;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Playlist shown in the list. The service's own copy replaces it when both are the same
	 * playlist, and the manager's shared playlist replaces it on a loaded or expanded broadcast.
	 */
	private Playlist playlist;

	/**
	 * A named preferences file, unlike the per-activity file from getPreferences. It holds
	 * PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getAppPreferences() {
		return (getSharedPreferences("com.mivorio.dev665279.app975260.AudioActivity", MODE_PRIVATE));
	}

	/**
	 * Records the scroll position and playback progress in this activity's own preferences;
	 * refreshPlaylistView later reads listIndex back to scroll the list. commit writes
	 * synchronously before onPause returns.
	 */
	private void savePlaybackState() {
		if (layoutManager == null) {
			return;
		}
		// Returns -1 when no row is fully visible, for example when one row is taller than the
		// list, and position 0 is then stored instead.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1) {
			listIndex = 0;
		}
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		if (pref == null) {
			return;
		}
		SharedPreferences.Editor editor = pref.edit();
		if (editor == null) {
			return;
		}
		editor.putInt("listIndex", listIndex);
		if (playlist != null) {
			editor.putString("playerState", playlist.playbackState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}
		editor.commit();
	}

	/**
	 * Most UI updates are guarded by this, so playback of another screen's playlist does not move
	 * this screen's controls. It needs a bound service, a playlist, and a service playlist that
	 * isSameAs ours.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Context menu action (CONTEXT_MENU_*) and row kept across the settings screen and the
	 * permission prompts. Both are -1 when nothing is pending, and every decline, cancel or
	 * completion resets them.
	 */
	private int pendingType = -1;
	private int pendingTrackIndex = -1;
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Before API 23 (M) no runtime grant exists for writing system settings, so this returns true
	 * there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Records the action, explains the need in a dialog and, on OK, opens the system
	 * write-settings screen for this package. The answer returns through onActivityResult under
	 * REQUEST_CODE_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(final int type, final int trackIndex) {
		pendingType = type;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev665279.app975260"));
								startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
								break;
							// showConfirmDialog gives the same listener to both buttons, so the
							// Cancel button lands here and drops the pending action.
							default:
								pendingType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * The result code is ignored: the grant is checked again with canWriteSettings. When it is
	 * granted and an action is still pending, the flow continues to the storage permission step in
	 * handleSaveRequest.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Both values are -1 when the explanation dialog was declined or cancelled, so
				// nothing continues then.
				if (pendingType != -1 && pendingTrackIndex != -1) {
					handleSaveRequest(pendingType, pendingTrackIndex);
				}
			} else {
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Returns false only for PHONE_TYPE_NONE; a missing TelephonyManager counts as having
	 * telephony. The result hides the ringtone menu entry and refuses ringtone requests.
	 */
	private boolean hasTelephony() {
		TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Expanding the refresh action view shows its progress. Without a menu yet, the request is
	 * stored in startProgressWhenReady so onCreateOptionsMenu can start it.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			// the menu isn't created yet, so start once the refresh item exists
			startProgressWhenReady = true;
		}
	}

	/**
	 * Always drops a deferred request too, so a later menu creation does not start a spinner that
	 * was already stopped.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Returns early unless the service plays this playlist. The title is written only when
	 * trackTitleView is null, as after onStop or playTrack. Position -1 shows "0:00". While
	 * playing, the one-second progress loop is rescheduled, and the play and pause buttons are
	 * updated last.
	 */
	private void syncPlaybackUi() {
		if (audioService == null || !isPlayingThisPlaylist()) {
			return;
		}
		if (audioService.hasTrack()) {
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int currentPos = audioService.getPosition();
			setCurrentTimeText(currentPos != -1 ? TimeFormatter.format(currentPos) : "0:00");
			if (audioService.isPlaying() && currentTimeView != null) {
				// Removing before posting leaves at most one pending progressUpdater on this view,
				// so repeated calls do not start parallel loops.
				currentTimeView.removeCallbacks(progressUpdater);
				currentTimeView.postDelayed(progressUpdater, 1000);
			}
		} else {
			setCurrentTimeText("0:00");
		}
		updatePlayPauseButtons(audioService.isPlaying());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio257950_activity_title);

		// An inflated id of View.NO_ID leaves the inflated root's own id in place.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			// inflate replaces the stub with the radio controls; if no view comes back, the stub
			// is hidden.
			View stubInflated = stub.inflate();
			if (stubInflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		// Each control uses this activity as its click listener, and onClick tells them apart by
		// view id.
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
		// Not null-checked, so the content layout must contain R.id.recycler; refreshPlaylistView,
		// playTrack and the receivers all use this view.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}

		boolean gettingTrackInfo = false;
		// These keys mirror those written in onSaveInstanceState; a key missing from the bundle
		// yields false, null, or the default 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = (pendingItem != null);
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// setTrackTitle stores statusText again and caches the title view as it shows the
			// restored text.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean fromNotification = false;
		Intent intent = getIntent();
		// Launch extras are read only on first creation, so a recreated activity keeps
		// autoPlayTrack at -1 and does not start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// A plain first launch gives true, a launch with fromNotification true gives false, and
		// any recreation gives false.
		autoStartPending = ((savedInstanceState == null) && !fromNotification);

		final int trackTypesResId = R.array.Radio257950_track_types;
		final int tracksFileResId = R.array.Radio257950_track_files;

		// When the manager is already loading or expanding, no second request goes out. The result
		// arrives as a broadcast to PlaylistManagerReceiver, which onStart registers.
		if (!Radio257950_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, trackTypesResId, tracksFileResId);
			if (playlistExpandable) {
				refreshPending = true;
				// Maximum age 0 when the info dialog was showing or a fetch was in progress,
				// otherwise 86400000 ms, which is 24 hours.
				loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0 : 86400000L);
			} else {
				// Non-expandable playlists are built synchronously from the resource arrays and
				// shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio257950/radio_playlist_975260_665279_257950";
				Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, tracksFileResId, R.array.Radio257950_track_titles, R.array.Radio257950_track_descriptions, trackTypesResId);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getPlaylistMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				// The id is the class name, the same one expandPlaylist uses; download-then-play
				// sends it as PLAYLIST_ID.
				tracksBuilder.id = getClass().getName();
				playlist = tracksBuilder.build();

				refreshPlaylistView();
			}
		} else {
			// Only a fresh creation recomputes these; after recreation the restored bundle values
			// stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, trackTypesResId, tracksFileResId);
				refreshPending = playlistExpandable;
			}
			// The spinner is started only while expanding, not while merely loading.
			if (Radio257950_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Volume keys pressed on this screen change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			initialRotation = display.getRotation();
		}
		// -1 makes applyToolbarColor take its colours from the toolbar theme until
		// onToolbarSwatchReady supplies real ones.
		applyToolbarColor(-1);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return (getString(R.string.Radio257950_activity_title));
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return (parentChecker.isReachable(this, "material"));
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Sound types sent to SetRingtoneService as RINGTONE_TYPE, with values 1, 2 and 4. The menu
	 * ids for the same actions are 1, 2 and 3, so handleSaveRequest and onRequestPermissionsResult
	 * map one to the other.
	 */
	private static final int ITEM_TYPE_RINGTONE = 1;
	private static final int ITEM_TYPE_NOTIFICATION_SOUND = 2;
	private static final int ITEM_TYPE_ALARM_SOUND = 4;

	/**
	 * These values are menu group ids; the item id of each entry carries the row position. The
	 * three sound entries also serve as permission request codes, so onRequestPermissionsResult
	 * switches on them.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_DOWNLOAD_THEN_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD_ONLY = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_TRACK_PLAY = 14;
	private static final int CONTEXT_MENU_TRACK_PLAY2 = 15;
	private static final int CONTEXT_MENU_TRACK_PAUSE_PLAYING = 16;
	private static final int CONTEXT_MENU_TRACK_STOP_PLAYING = 17;
	private static final int CONTEXT_MENU_TRACK_RESET_POSITION = 18;
	private static final int CONTEXT_MENU_TRACK_DELETE_DOWNLOAD = 19;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;

	/**
	 * With the values set here and never reassigned in this class, onCreateTrackMenu adds only the
	 * track info and share entries. The ringtone, notification and alarm paths run only when these
	 * flags are true.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = true;
	private boolean showShareAction = true;

	/**
	 * An invalid position leaves the menu empty. A null item gets a generic header and no info
	 * entry. Every entry uses the position as its item id so onContextItemSelected can recover the
	 * row.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item == null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		} else {
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
		if (canSetRingtone && hasTelephony()) {
			menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (canSetNotificationSound) {
			menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (canSetAlarmSound) {
			menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (canShare) {
			menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Records the request, then checks the storage write permission. If it is missing, an
	 * explanation is shown first when the platform asks for one, otherwise the permission is
	 * requested at once with the menu constant as request code. onRequestPermissionsResult then
	 * reads pendingTrackIndex. With the permission already held, the sound is set now and the
	 * pending values are cleared.
	 */
	private void handleSaveRequest(int type, int trackIndex) {
		pendingType = type;
		pendingTrackIndex = trackIndex;
		String writeStoragePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int permissionCheck = ContextCompat.checkSelfPermission(this, writeStoragePermission);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, writeStoragePermission)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is pendingType, the CONTEXT_MENU_*
										// value, which onRequestPermissionsResult switches on.
										ActivityCompat.requestPermissions(Radio257950.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingType);
										break;
									default:
										pendingType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{writeStoragePermission},
						type);
			}
		} else {
			// Maps the menu constant to the sound type: 1 gives ITEM_TYPE_RINGTONE (1), 2 gives
			// NOTIFICATION (2), 3 gives ALARM (4); other values do nothing.
			switch (type) {
				case CONTEXT_MENU_RINGTONE:
					setItemAsSound(trackIndex, ITEM_TYPE_RINGTONE);
					break;
				case CONTEXT_MENU_NOTIFICATION_SOUND:
					setItemAsSound(trackIndex, ITEM_TYPE_NOTIFICATION_SOUND);
					break;
				case CONTEXT_MENU_ALARM_SOUND:
					setItemAsSound(trackIndex, ITEM_TYPE_ALARM_SOUND);
					break;
				default:
					break;
			}
			pendingType = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case CONTEXT_MENU_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingTrackIndex, ITEM_TYPE_RINGTONE);
				}
			}
			break;

			case CONTEXT_MENU_NOTIFICATION_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingTrackIndex, ITEM_TYPE_NOTIFICATION_SOUND);
				}
			}
			break;

			case CONTEXT_MENU_ALARM_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingTrackIndex, ITEM_TYPE_ALARM_SOUND);
				}
			}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set in onCreateTrackMenu, and the group id selects the
		// action. Cases that end in break reach the final return true, so any matching group
		// counts as handled even when nothing was done.
		int position = item.getItemId();
		if (position == ListView.INVALID_POSITION) {
			return (super.onContextItemSelected(item));
		}
		Intent intent = null;
		switch (item.getGroupId()) {
			// Only records the item and opens the wait dialog; onPrepareDialog for that dialog
			// starts the actual fetch.
			case CONTEXT_MENU_TRACK_INFO:
				if (playlist != null) {
					final AudioItem tappedItem = playlist.getItem(position);
					if (tappedItem != null) {
						tappedItem.type.isLiveStream();
						pendingItem = tappedItem;
						showDialog(AUDIO_DIALOG_WAIT_TRACK_INFO);
					}
				}
				break;

			case CONTEXT_MENU_RINGTONE:
				if (canSetRingtone) {
					// Writing system settings is checked before storage, so the order is the
					// settings screen, then the storage prompt, then SetRingtoneService.
					if (canWriteSettings()) {
						handleSaveRequest(CONTEXT_MENU_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, position);
					}
					return true;
				}
				break;

			case CONTEXT_MENU_NOTIFICATION_SOUND:
				if (canSetNotificationSound) {
					if (canWriteSettings()) {
						handleSaveRequest(CONTEXT_MENU_NOTIFICATION_SOUND, position);
					} else {
						requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND, position);
					}
					return true;
				}
				break;

			case CONTEXT_MENU_ALARM_SOUND:
				if (canSetAlarmSound) {
					if (canWriteSettings()) {
						handleSaveRequest(CONTEXT_MENU_ALARM_SOUND, position);
					} else {
						requestWriteSettingsPermission(CONTEXT_MENU_ALARM_SOUND, position);
					}
					return true;
				}
				break;

			case CONTEXT_MENU_TRACK_PLAY:
			// Both play ids start the row's track the same way.
			case CONTEXT_MENU_TRACK_PLAY2:
				playTrack(position);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				return true;

			// Live streams and non-downloadable items are skipped. A PLAY intent for AudioService
			// is wrapped in a PendingIntent that the cache service fires after the download. It
			// also carries a second PendingIntent that asks the manager to load the saved playlist
			// file. The bound cache service is used when present; otherwise AudioCacheService is
			// started with a DOWNLOAD intent.
			case CONTEXT_MENU_DOWNLOAD_THEN_PLAY:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(position);
					if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
						// Each PendingIntent gets its own code from RequestCodes.next, and since
						// the request code takes part in PendingIntent matching, neither replaces
						// an earlier one.
						int requestCode = RequestCodes.next();
						String title = selected.title;
						// plays the track once the download has finished
						Intent playIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
						playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_ID", playlist.id);
						playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX", Radio257950_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TITLE", title);
						}
						Intent loadIntent = Radio257950_PlaylistManager.buildLoadIntent(this, "Radio257950_playlist.json");
						playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						// A null PendingIntent stops the action with an error toast and still
						// reports the item as handled.
						PendingIntent onDownloadedIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (onDownloadedIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(selected.uri, false, true, onDownloadedIntent);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", selected.uri);
							downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT", onDownloadedIntent);
							startService(downloadIntent);
						}
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				break;

			// Downloads without playing; a bound cache service is called directly, otherwise the
			// service is started with AUTOPLAY false.
			case CONTEXT_MENU_DOWNLOAD_ONLY:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(position);
					if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(selected.uri);
							return true;
						}
						Intent downloadIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", selected.uri);
						downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				break;

			// Needs a bound cache service; without one the case falls through to the final return
			// true and does nothing.
			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					AudioItem selected = playlist.getItem(position);
					if (selected != null) {
						audioCacheService.cancelDownload(selected.uri);
						return true;
					}
				}
				break;

			case CONTEXT_MENU_TRACK_PAUSE_PLAYING:
				// Pausing is offered only for the row that is the current track of a playlist the
				// service is playing.
				boolean ourAudioService = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
				if (ourAudioService && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;

			case CONTEXT_MENU_TRACK_STOP_PLAYING:
				boolean ourAudioService2 = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
				if (ourAudioService2 && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;

			case CONTEXT_MENU_TRACK_RESET_POSITION:
				// Without a bound service nothing is reset, even for rows that are not playing.
				if (audioService != null && playlist != null) {
					boolean refresh = false;
					// Resetting the position of the playing track resets the player first. The
					// list is refreshed only when a reset was actually sent.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
						}
						refresh = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(position), 0);
						refresh = true;
					}
					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;

			case CONTEXT_MENU_TRACK_DELETE_DOWNLOAD:
				// Deletes through the bound cache service, or through a DELETE intent to
				// AudioCacheService when unbound.
				if (playlist != null) {
					AudioItem selected = playlist.getItem(position);
					if (selected != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(selected.uri);
						} else {
							Intent deleteIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", selected.uri);
							startService(deleteIntent);
						}
						return true;
					}
				}
				break;

			case CONTEXT_MENU_SHARE:
				if (canShare) {
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							// describeItem gives the text; a null item or a missing playlist shows
							// a toast and no share sheet opens.
							String exportText = describeItem(item2);
							if (exportText.length() == 0) {
								exportText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, exportText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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

			default:
				return (super.onContextItemSelected(item));
		}
		return true;
	}

	/**
	 * Null is never new. A value equal to lastBadHtml is not new. With lastBadHtml null, any
	 * non-null uri is new.
	 */
	private boolean isNewHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Ids of the two managed dialogs opened with showDialog; removeDialog drops the cached
	 * instance so the next showDialog builds it again.
	 */
	private static final int AUDIO_DIALOG_TRACK_INFO = 2;
	private static final int AUDIO_DIALOG_WAIT_TRACK_INFO = 3;

	/**
	 * Called from the fetch callbacks. It clears the task and pending item at once, and then posts
	 * the dialog work to handler, which was created with the activity and so runs on its thread.
	 * The posted code closes the wait dialog, fills the fields, resets the scroll and opens the
	 * info dialog.
	 */
	private void showTrackInfo(final AudioItem audioItem, final StreamInfo info) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(AUDIO_DIALOG_WAIT_TRACK_INFO);
					applyTrackInfo(audioItem, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(AUDIO_DIALOG_TRACK_INFO);

					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Null or empty info, or an item that is not a live stream, leaves only the item title and
	 * description. Artist, album and year come from the info, blank without one. A stream song
	 * title goes after two line breaks: "Station" and "Song" give "Station", an empty line, then
	 * "Song". A non-zero status reads as online.
	 */
	private void applyTrackInfo(AudioItem audioItem, StreamInfo info) {
		String shoutcastText;
		// StreamInfo.empty() is compared by reference, so only that instance counts as empty here.
		if (info != null && info != StreamInfo.empty() && audioItem.type.isLiveStream()) {
			String lineSeparator = System.getProperty("line.separator");

			trackTitle = (info.getSongTitle().length() > 0) ? (audioItem.title + lineSeparator + lineSeparator + info.getSongTitle())
					: audioItem.title;
			shoutcastText = getString(info.status != 0 ?
					R.string.metadata_status_online :
					R.string.metadata_status_offline)
					+ lineSeparator
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
					+ lineSeparator
					+ getString(R.string.metadata_peak_listeners, info.peakListeners)
					+ lineSeparator
					+ getString(R.string.metadata_max_listeners, info.maxListeners)
					+ lineSeparator
					+ getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackTitle = audioItem.title;
			shoutcastText = "";
		}

		trackShoutcast = shoutcastText;
		trackArtist = info != null ? info.artist : "";
		trackAlbum = info != null ? info.album : "";
		trackYear = info != null ? info.year : "";
		trackDescription = audioItem.description;
	}

	/**
	 * Managed dialogs are built once per id and reused until removeDialog; onPrepareDialog fills
	 * them each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case AUDIO_DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach the
				// dialog's views.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

			case AUDIO_DIALOG_WAIT_TRACK_INFO: {
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Acts only when a task is still running. cancel(true) may interrupt it, and
				// removeDialog drops the cached wait dialog so a later request gets a new one.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(AUDIO_DIALOG_WAIT_TRACK_INFO);
						}
					}
				});
				return progress;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case AUDIO_DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						// An empty or null title falls back to the track_has_no_title string.
						titleView.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the dialog has laid out its
							// text and the offset can reach the restored position.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case AUDIO_DIALOG_WAIT_TRACK_INFO: {
				// The fetch takes one of three routes: live streams use StreamInfoTask on the uri,
				// assets use MetadataTask on the asset's file descriptor, and others use
				// RemoteInfoTask on the uri. Each calls showTrackInfo, and errors become
				// StreamInfo.empty().
				final AudioItem audioItem = pendingItem;
				// With no pending item there is nothing to fetch, and the wait dialog's removal is
				// posted to run after this call returns.
				if (audioItem == null) {
					if (handler != null) {
						handler.post(new Runnable() {
							public void run() {
								removeDialog(AUDIO_DIALOG_WAIT_TRACK_INFO);
							}
						});
					}
					break;
				}

				if (audioItem.type.isLiveStream()) {
					// A uri equal to lastBadHtml skips the network fetch and shows the item with
					// empty info.
					if (isNewHtml(audioItem.uri)) {
						pendingItem = audioItem;
						TrackInfoCallback onResults = new TrackInfoCallback() {
							public void onInfoReady(StreamInfo info) {
								showTrackInfo(audioItem, info);
							}

							public void onError(String error) {
								onInfoReady(StreamInfo.empty());
							}
						};
						StreamInfoTask task = new StreamInfoTask(onResults);
						infoTask = task;
						task.execute(audioItem.uri);
					} else {
						showTrackInfo(audioItem, StreamInfo.empty());
					}
					break;
				}
				pendingItem = audioItem;
				TrackInfoCallback onMetadata = new TrackInfoCallback() {
					public void onInfoReady(StreamInfo info) {
						showTrackInfo(audioItem, info);
					}

					public void onError(String error) {
						onInfoReady(StreamInfo.empty());
					}
				};
				if (audioItem.isAsset()) {
					MetadataTask metadataTask = new MetadataTask(onMetadata);
					infoTask = metadataTask;
					try {
						String fileUrl = audioItem.uri;
						// A non-empty folder prefixes the asset path. For example, folder "audio"
						// and uri "a.mp3" give "audio/a.mp3".
						fileUrl = (playlist != null && playlist.folder != null && !"".equals(playlist.folder)
								? playlist.folder + "/" + fileUrl : fileUrl);
						metadataTask.execute(getAssets().openFd(fileUrl));
					} catch (IOException ex) {
						ex.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								public void run() {
									removeDialog(AUDIO_DIALOG_WAIT_TRACK_INFO);
									applyTrackInfo(audioItem, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(AUDIO_DIALOG_TRACK_INFO);
								}
							});
						}
					}
					break;
				}

				RemoteInfoTask remoteInfoTask = new RemoteInfoTask(onMetadata);
				infoTask = remoteInfoTask;
				remoteInfoTask.execute(audioItem.uri);
				break;
			}

			default:
				break;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return (super.onRetainCustomNonConfigurationInstance());
	}

	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * Only expandable playlists react. The manager status EXPANDED leads to a new expansion, SAVED
	 * reloads the file if it is under a day old, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio257950_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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

	/**
	 * Cancels a running info fetch and stops the blink timer before the activity goes away.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		blinkTimer.stop();
		super.onDestroy();
	}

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
		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshPending);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Filled in by audioConnection. serviceBinding marks a bind in progress so onStart and
	 * playTrack do not bind twice before the callback arrives.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev665279.app975260.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev665279.app975260.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev665279.app975260.Radio257950.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev665279.app975260.Radio257950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev665279.app975260.Radio257950.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.mivorio.dev665279.app975260.Radio257950.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.mivorio.dev665279.app975260.Radio257950.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistManagerFilter);
			}
		}

		// Usually returns early here because the service is not connected yet; onServiceConnected
		// calls it again.
		syncPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio257950_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return (super.onPrepareOptionsMenu(menu));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshPending) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return (super.onCreateOptionsMenu(inflater, menu, false));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.share:
				// With a current track, the text is listening_to with the now-playing text, unless
				// that text is empty or equals no_track. A remote item's uri follows after a
				// single space. Otherwise the current playlist item is described, and an empty
				// result falls back to listening_to with the app name.
				String exportText = "";
				String trackName;
				AudioItem currentAudioItem;

				if (audioService != null && audioService.hasTrack()) {
					trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
						exportText = getString(R.string.listening_to, trackName);
					}
					currentAudioItem = audioService.getCurrentItem();
					if (currentAudioItem != null && currentAudioItem.isRemote()) {
						if (exportText.length() > 0) {
							exportText += " ";
						}
						exportText += currentAudioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					currentAudioItem = playlist.getCurrentItem();
					exportText = describeItem(currentAudioItem);
				}
				if (exportText.length() == 0) {
					exportText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, exportText);
				startActivity(intent);
				handled = true;
				break;

			// Only shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// The scroll position is saved first so refreshPlaylistView can return to it once
				// the expanded playlist arrives.
				savePlaybackState();
				expandPlaylist();

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent2);
				}
				handled = true;
				break;

			default:
				handled = false;
		}
		return (handled ? true : super.onOptionsItemSelected(item));
	}

	/**
	 * Asks the manager to load the saved JSON playlist, passing the given maximum age in
	 * milliseconds. PlaylistManagerReceiver handles the PLAYLIST_LOADED answer, and turns a
	 * PLAYLIST_NOT_LOADED answer into expandPlaylist.
	 */
	private void loadPlaylist(long maxPlaylistAgeMillisecs) {
		Intent loadPlaylistIntent = new Intent("com.mivorio.dev665279.app975260.Radio257950.PlaylistManager.action.LOAD", null, this, Radio257950_PlaylistManager.class);
		String PLAYLIST_FILENAME = "Radio257950_playlist.json";
		loadPlaylistIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadPlaylistIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillisecs);
		startService(loadPlaylistIntent);
	}

	/**
	 * The shared playlist is set before startService so it is in place when the service handles
	 * EXPAND. The intent carries only resource array ids, the file name and a save-after-expanding
	 * flag. The result is read back with getSharedPlaylist on PLAYLIST_EXPANDED, and the spinner
	 * runs until then or until an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent expandPlaylistIntent = new Intent("com.mivorio.dev665279.app975260.Radio257950.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257950_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio257950/radio_playlist_975260_665279_257950";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();

		Radio257950_PlaylistManager.setSharedPlaylist(builder.build());

		expandPlaylistIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257950_track_files);
		expandPlaylistIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257950_track_titles);
		expandPlaylistIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257950_track_descriptions);
		expandPlaylistIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257950_track_types);
		String PLAYLIST_FILENAME = "Radio257950_playlist.json";
		expandPlaylistIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandPlaylistIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandPlaylistIntent);
		startRefreshAnimation();
	}

	/**
	 * The adapter is created on first use, and later calls only swap its playlist. The list then
	 * scrolls to the stored listIndex. With a service bound, a pending auto-play is honoured once:
	 * for autoPlayTrack 2 with the service stopped, track 2 starts; if it is paused on this same
	 * playlist, nothing starts but the request is still cleared.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257950);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter listAdapter = (PlaylistAdapter) adapter;
			if (listAdapter != null) {
				listAdapter.setPlaylist(playlist);
			}
		}
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		if (pref != null) {
			int listIndex = pref.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoStartPending = false;
			} else if (autoStartPending) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
				autoStartPending = false;
			}
		}
	}

	/**
	 * Publishes the current playlist through the manager's static slot, then asks the service to
	 * save it under the fixed file name.
	 */
	private void savePlaylist() {
		final String PLAYLIST_FILENAME = "Radio257950_playlist.json";
		Intent savePlaylistIntent = new Intent("com.mivorio.dev665279.app975260.Radio257950.PlaylistManager.action.SAVE", null, Radio257950.this, Radio257950_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio257950_PlaylistManager.setSharedPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	/**
	 * A saved PLAYLIST_MODE name wins. Without one, the mode comes from the current playlist, then
	 * from the service, then defaults to SEQUENTIAL. valueOf throws IllegalArgumentException for a
	 * stored name that no mode has.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		SharedPreferences pref = getAppPreferences();
		String savedMode = (pref != null ? pref.getString("PLAYLIST_MODE", null) : null);
		Playlist.ShuffleMode mode = (savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null);
		if (mode == null) {
			if (playlist != null) {
				return (playlist.shuffleMode);
			} else if (audioService != null) {
				return (audioService.getShuffleMode());
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return (mode);
	}

	/**
	 * Applies the mode to both this playlist and the service's, and persists it. A null or empty
	 * message, as from the options menu, changes the mode silently.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences pref = getAppPreferences();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setPlaylistMode, with REPEAT_MODE persisted; the service is told through
	 * setRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences pref = getAppPreferences();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// Builds "title (artist, album, year)", followed by the URL when the item has a shareable one.
	private String describeItem(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Details exist only with a non-empty title. Title "T" with artist "A" and year
				// "Y" gives "T (A, Y)", with only album "B" it gives "T (B)", and with no details
				// it stays "T".
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// Remote items get their uri after one space. With no title, the uri alone is
				// used. The result is always wrapped in the listening_to string.
				description = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else if (item.uri != null && item.uri.length() > 0) {
				description = item.uri;
			}
		}
		return getString(R.string.listening_to, description);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	// Carries the service's current track and state over to the new playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// The service is left untouched when its playlist neither matches ours nor isSameAs the
		// new one. For the same playlist, the old index is kept if it still points at the
		// service's current item; otherwise it is found by item, then by uri. It is applied only
		// when valid. The service's state is copied over, and the service then receives the new
		// playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.ensureInitialized();
				if (!oldPlaylist.matches(playlist)) {
					if (!oldPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int currentTrack = oldPlaylist.getCurrentIndex();
					if (currentTrack == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrack = newPlaylist.indexOf(currentItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Receives the manager's broadcasts. The service is updated only when it had no playlist or
	 * held the one being replaced, and that check runs before the field is reassigned. New
	 * playlists get repeat OFF and the saved shuffle mode.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev665279.app975260.Radio257950.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean updateServicePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist newPlaylist = Radio257950_PlaylistManager.getSharedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (cacheServiceBound) {
						// After a load, cached-file records are reconciled if the cache service is
						// bound, and the playlist is saved again.
						startCacheSync();
					}
					savePlaylist();
					if (updateServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev665279.app975260.Radio257950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved file, the playlist is rebuilt by expanding.
				expandPlaylist();
			} else if ("com.mivorio.dev665279.app975260.Radio257950.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateServicePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist newPlaylist = Radio257950_PlaylistManager.getSharedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (updateServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if (!"com.mivorio.dev665279.app975260.Radio257950.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev665279.app975260.Radio257950.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING stops the spinner. Loading and saving errors are ignored,
				// and valueOf throws for a status name that PlaylistStatus lacks.
				String statusString = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

						default:
							break;
					}
				}
			}
		}
	}

	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Matches both SetRingtoneService actions and takes no action on either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Broadcasts are ignored unless the service plays this playlist. Preparing shows the pause
	 * button and resets the time. Playing resynchronises the UI. Paused starts the blink timer.
	 * Stopped resets progress and clears the title unless it already shows no_track. The adapter
	 * is redrawn after every state change.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isCurrent = isPlayingThisPlaylist();

			if (!isCurrent) {
				return;
			}

			if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action)) {
				String playbackState = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
				intent.getIntExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);
				// valueOf needs the STATE extra to name a PlaybackState; an unknown name throws
				// IllegalArgumentException.
				switch (AudioService.PlaybackState.valueOf(playbackState)) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}

					case Playing: {
						syncPlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}

					case Paused: {
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					}

					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}

					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The seek position extra defaults to 0, so a missing value shows "0:00"; the
					// seek bar is updated only when one has been found.
					int currentPos = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPos);
					setCurrentTimeText(TimeFormatter.format(currentPos));
				} else {
					int currentPos = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(currentPos));
				}
			} else if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");
				// An empty title becomes the no_track text. While the service is stopped, a real
				// title is blanked unless the status already shows no_track.
				boolean invalidTitle = title == null || title.length() == 0;
				if (invalidTitle) {
					title = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				setTrackTitle(title);
			} else if ("com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Local broadcasts stay inside this app's process; onStart registers all three receivers here,
	 * and onStop removes them.
	 */
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);

					startService(intent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getPlaylistMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; a missing playlist
				// or null mode counts as OFF.
				Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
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
			}
		}
	}

	/**
	 * Walks the playlist in the background and reconciles each tracked cache record with the files
	 * on disk and with the service's playback state. It stops between items once cancelled.
	 * startCacheSync assigns radio before execute. The result is true when any record changed,
	 * which triggers one list redraw.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio257950 radio;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean result = false;
			if (radio.playlist != null && radio.audioCacheService != null) {
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				boolean ourService = (radio.audioService != null);
				if (ourService) {
					boolean isActivePlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					// When another playlist is active, AudioItem.empty() stands for the current
					// item so no row is treated as playing.
					AudioItem currentAudioItem = isActivePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
					for (int i = 0, count = radio.playlist.size(); i < count && !isCancelled(); ++i) {
						AudioItem item = radio.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String fromUri = item.uri;
						boolean isCurrentAudioItem = item.isSameAs(currentAudioItem);
						if (radio.audioCacheService.isTracked(fromUri)) {
							CacheItem cacheItem = radio.audioCacheService.getItem(fromUri);
							// A saved entry stays saved only when its file still exists.
							// Otherwise it is unmarked.
							if (cacheItem.saved) {
								boolean canKeepExternalFile = (radio.isCachedFileAvailable(cacheItem.fileName));
								if (!canKeepExternalFile) {
									radio.audioCacheService.setItemSaved(fromUri, false);
									result = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean canKeepInternalCache = (radio.isCachedFileAvailable(cacheItem.fileName));
								if (canKeepInternalCache) {
									radio.audioCacheService.setItemSaved(fromUri, true);
								} else {
									radio.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
								}
								result = true;
							}
							CacheItem.CacheState status = cacheItem.state;
							// Queued downloads start only while NetworkState allows downloading,
							// and only for downloadable items that are not live streams.
							if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									radio.audioCacheService.downloadFile(item.uri);
								}
							} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
								if (!isActivePlaylist || !isCurrentAudioItem) {
									radio.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
						}
						// The active current item is marked STREAMING or PLAYING according to
						// isStreaming, or PAUSED while paused. A stopped player leaves its record
						// as it is.
						if (isActivePlaylist && isCurrentAudioItem) {
							if (radio.audioService.isPlaying()) {
								if (radio.audioService.isStreaming()) {
									radio.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
									result = true;
								} else {
									radio.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
									result = true;
								}
							} else if (radio.audioService.isPaused()) {
								radio.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
								result = true;
							}
						}
					}
				} else { // !ourService
					for (int i = 0, count = radio.playlist.size(); i < count && !isCancelled(); ++i) {
						AudioItem item = radio.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String fromUri = item.uri;
						if (radio.audioCacheService.isTracked(fromUri)) {
							CacheItem cacheItem = radio.audioCacheService.getItem(fromUri);
							if (cacheItem.saved) {
								boolean canKeepExternalFile = (radio.isCachedFileAvailable(cacheItem.fileName));
								if (canKeepExternalFile) {
									continue;
								}
								radio.audioCacheService.setItemSaved(fromUri, false);
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean canKeepInternalCache = (radio.isCachedFileAvailable(cacheItem.fileName));
								if (canKeepInternalCache) {
									radio.audioCacheService.setItemSaved(fromUri, true);
								} else {
									radio.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
								}
							} else {
								continue;
							}
							result = true;
						}
					}
				}
			}
			return (new Boolean(result));
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean boolResult = (Boolean) result;
			if (!isCancelled() && boolResult && radio.recyclerView != null) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private Radio257950.CacheSyncTask cacheSyncTask;

	// Checks the cache records of the playlist's items against the files on disk, in place of a
	// check that is still running
	private void startCacheSync() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// radio must be set before execute, since doInBackground reads everything through it.
		cacheSyncTask.radio = this;
		cacheSyncTask.execute();
	}

	/**
	 * False when the cache service is unbound or the name is null or empty; otherwise the file at
	 * the cache path must exist.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return (audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists());
	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Default colours used until applyToolbarColor computes them from the theme or the palette.
	 */
	private int themeColor = 0xdfffffff;
	private int accentTint = 0xdfffffff;

	/**
	 * -1 takes the text colour of the toolbar theme, and any other value is used directly. The
	 * resulting colour tints the play, pause and stop icons and the title and time texts.
	 * accentTint starts from the same colour and is replaced by the theme's accent when a toolbar
	 * theme resolves.
	 */
	private void applyToolbarColor(int accentColor) {
		if (accentColor == -1) {
			// use the colors of the toolbar theme
			int ourThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (ourThemeId != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, ourThemeId));
			}
		} else {
			themeColor = accentColor;
		}
		accentTint = themeColor;
		int activityThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (activityThemeId != 0) {
			accentTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, activityThemeId), themeColor);
		}
		ImageView playImageView = (ImageView)findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(themeColor);
		}
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(themeColor);
		}
		ImageView stopImageView = (ImageView)findViewById(R.id.stop);
		if (stopImageView != null) {
			stopImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int accentColor) {
		// A background of -1 leaves the controls' background unchanged, while the accent is still
		// applied.
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(accentColor);
	}

	private TextView currentTimeView;

	/**
	 * Looks the view up once and caches it; onStop does not clear this cache.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private TextView trackTitleView;
	private String statusText;

	/**
	 * statusText is updated even when the view is missing, so the saved state and the Stopped
	 * handling see the latest text.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Track index from the AutoPlayTrack launch extra, -1 when none; it is consumed once by
	 * refreshPlaylistView or the service connection.
	 */
	private int autoPlayTrack = -1;
	private Toast toast = null;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	/**
	 * Refuses with a toast when external storage is not mounted, there is no playlist, the index
	 * is invalid, or the track is a live stream. A ringtone also needs telephony. Otherwise
	 * SetRingtoneService gets the item, the playlist folder and the sound type.
	 */
	private void setItemAsSound(int trackIndex, int type) {
		boolean sdCardExists = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (!sdCardExists) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		} else if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else {
			AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasTelephony() && type == ITEM_TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent setRingtoneIntent = new Intent(Radio257950.this, SetRingtoneService.class);
				setRingtoneIntent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM", item);
				setRingtoneIntent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				setRingtoneIntent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE", type);
				startService(setRingtoneIntent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Throws IllegalArgumentException for any value other than the three ITEM_TYPE constants,
	 * which are the only values setItemAsSound receives here.
	 */
	private String getSoundTypeName(int type) {
		int resourceId;
		switch (type) {
			case ITEM_TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case ITEM_TYPE_NOTIFICATION_SOUND:
				resourceId = R.string.notification_sound;
				break;
			case ITEM_TYPE_ALARM_SOUND:
				resourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return (getString(resourceId));
	}

	/**
	 * Each tick flips the time text between visible and invisible; it runs while playback is
	 * paused, and the Preparing, Playing and Stopped states stop it and leave the text visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;
	private SeekBar seekBar;

	/**
	 * Sets the current index, then takes the item from the adapter; without an adapter, an item or
	 * a service, nothing plays. trackTitleView is cleared so that syncPlaybackUi writes the new
	 * title. If the service is not bound yet, the play intent is also used to bind.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (adapter.getItem(index)) : null);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Radio257950.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				syncPlaybackUi();
			}
		}
	}

	/**
	 * Created with the activity on its thread, so runnables posted from fetch callbacks run where
	 * dialogs may be shown.
	 */
	private final Handler handler = new Handler();
	/**
	 * Every second while the service is playing, it shows the position and posts itself again on
	 * the seek bar, or on the time view when there is no seek bar. A position of -1 shows "0:00".
	 * The loop ends once playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPos = audioService.getPosition();
					if (currentPos != -1) {
						seekBar.setProgress(currentPos);
						setCurrentTimeText(TimeFormatter.format(currentPos));
					} else {
						seekBar.setProgress(currentPos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int currentPos = audioService.getPosition();
					if (currentPos != -1) {
						setCurrentTimeText(TimeFormatter.format(currentPos));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * One Toast is reused, so a new message replaces the text of the previous one.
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
	 * Both buttons share one listener, so callers switch on the button constant; back-press
	 * cancellation goes to the separate cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener yesNoClickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, yesNoClickListener)
				.setNegativeButton(android.R.string.cancel, yesNoClickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The pause button shows only when the flag is true and the service plays this playlist;
	 * otherwise the play button shows.
	 */
	private void updatePlayPauseButtons(boolean playingPlaylist) {
		boolean playingThisPlaylist = (playingPlaylist && isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private View trackInfoView;

	/**
	 * The service is reached through the binder's reference, and the UI is synchronised, with
	 * blinking if paused. An empty service gets this playlist. A service that already holds the
	 * same playlist lends its copy to this screen. A pending auto-play then runs under the same
	 * rule as in refreshPlaylistView.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			syncPlaybackUi(); // calls setTrackTitle()
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					// adopt the service's copy of the same playlist
					if (playlist.isSameAs(servicePlaylist)) {
						// The field and the adapter now share the service's object, so index and
						// state changes made by the service show in the list.
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// As in refreshPlaylistView, playback starts only when the service is stopped, or
				// paused on another playlist.
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoStartPending = false;
				} else if (autoStartPending) {
					if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
						playTrack(0);
					}
					autoStartPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cache service first switches to its shared file, then loads this screen's cache
			// file, and only then does the sync compare records with the playlist.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio257950_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheLoader = null;
		}
	};

	private CacheLoader cacheLoader;
}
