/*
 * Runs a radio playlist screen: a RecyclerView of tracks plus play, pause and stop controls that
 * drive a bound AudioService by sending it action intents, and that follow its state through local
 * broadcasts. The playlist is either built straight from resource arrays or, when
 * Playlist.isExpandable says so, loaded, expanded and saved by Radio257902_PlaylistManager. That
 * manager hands lists back through its static current-playlist slot and reports results to
 * PlaylistManagerReceiver. A second bound AudioCacheService tracks downloads, and CacheSyncTask
 * checks its records against the files on disk whenever the cache connects or a list loads.
 * Bindings and the three receivers are set up in onStart and torn down in onStop, while
 * context-menu actions, permission prompts and track-info dialogs keep their progress in fields
 * that onSaveInstanceState and onCreate carry across recreation.
 */
package com.mivorio.dev665279.app975260;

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
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * track-menu listener; refreshPlaylistView passes this for all three adapter listener arguments.
 */
public class Radio257902 extends MivorioActivity implements
		android.view.View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.TrackMenuListener {

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio257902_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	private static boolean enabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
	 * under the "material" key.
	 */
	private static MivorioActivity.ActivityHelper reachability = new MivorioActivity.ActivityHelper();

	/**
	 * Background of the music controls bar, taken from the toolbar swatch when
	 * onToolbarSwatchReady gets a value other than -1.
	 */
	private int controlsBackgroundColor;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; it is saved in
	 * the bundle, reapplied in onCreate, and compared with the no_track string before the title is
	 * blanked on stop.
	 */
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy;
	 * onServiceDisconnected resets serviceBound but leaves this reference, so callers check it for
	 * null rather than the flag.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * At most one check runs at a time: startCacheSync cancels the previous task before starting a
	 * new one, and onStop cancels and drops it.
	 */
	private Radio257902.CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * The track info fields hold what the track info dialog shows; fillTrackInfo or the metadata
	 * callback fills them, refreshTrackInfo reads them, and onSaveInstanceState carries them so a
	 * recreated dialog shows the same text and scroll position.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means the progress dialog is up. It is parcelled
	 * into the bundle, and onCreate treats a restored value as a showing dialog, which forces a
	 * zero max age on the playlist load.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch; it is cancelled when the progress dialog is cancelled or in
	 * onDestroy, and cleared by showTrackInfo or the metadata callback once results arrive.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Restored from the bundle; isNewHtml reports false for a uri equal to it, and for a live
	 * stream onPrepareDialog then skips the network fetch and shows empty stream info.
	 */
	volatile String lastBadHtml;
	/**
	 * Set from Playlist.isExpandable or from the bundle; when true, the list goes through the
	 * playlist manager service, onStop saves it and onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from the notification; the first track plays
	 * once both the list and the service are ready, and the flag is then cleared.
	 */
	private boolean shouldAutoPlay;
	/**
	 * Set when an instance is retained for a configuration change, and cleared again in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item; null until onCreateOptionsMenu runs or when refresh has been removed, and
	 * in that case showRefreshSpinner only records the request.
	 */
	private MenuItem refreshItem;
	/**
	 * Spinner requested before the menu existed; onCreateOptionsMenu applies it,
	 * hideRefreshSpinner clears it, and it is saved in the bundle.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh item in the menu; it is set only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is up; the dialog's OK button and its cancel clear it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheLoader cacheSubscription;
	/**
	 * -1 means not resolved yet; onCreate fetches the app name id once.
	 */
	int appNameId = -1;
	/**
	 * Action code and track index of a sound request waiting on a permission dialog or on the
	 * system settings screen; both return to -1 when the request completes or is abandoned, and
	 * onActivityResult resumes only when both are set.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read again from PodcastPreferences each time the activity starts.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast reused by showToast, so a new message replaces the text on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * Colour defaults until applyToolbarColors replaces them from the toolbar theme or swatch.
	 */
	private int textColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;
	/**
	 * serviceBound is set once onServiceConnected runs; serviceBinding covers the gap between
	 * bindService and that callback, so onStart does not bind twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags decide which entries onCreateTrackMenu adds and which actions
	 * onContextItemSelected carries out; the first three start false and share starts true.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item.
	 */
	private boolean shareVisible = true;
	/**
	 * Flipped by each blink tick to switch the elapsed time between visible and invisible.
	 */
	private boolean timerToggle = false;
	/**
	 * Created along with the activity, so its posts run on the main thread; the info callbacks use
	 * it to change dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launch intent's AUTOPLAY_TRACK extra, -1 when absent; it is read only
	 * when there is no saved state and reset after one attempt, so recreation never replays it.
	 */
	private int autoPlayTrack = -1;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private ImageButton playButton, pauseButton, stopButton;

	/**
	 * Preferences file for the shuffle and repeat modes; list position and playback state go
	 * instead to getPreferences, which is private to this activity.
	 */
	private static final String PLAYER_PREFERENCES = "com.mivorio.dev665279.app975260.AudioActivity";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String LIST_INDEX = "listIndex";
	private static final String AUDIO_PLAYLIST_STATE_NAME = "playerState";
	private static final String AUDIO_CURRENT_TRACK_NAME = "currentTrack";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String AUTOPLAY_TRACK = "AutoPlayTrack";
	private static final String NOTIFICATION = "fromNotification";
	private static final String NFO_STATUS_TEXT = "StatusText";
	private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	/**
	 * Extras and actions understood by AudioService; wherever the player type extra is sent here
	 * it carries 3, the same value set on the service's playerType.
	 */
	private static final String PLAYER_TYPE_EXTRA = "com.mivorio.dev665279.app975260.extra.PLAYER_TYPE";
	private static final String TRACK_INDEX_EXTRA = "com.mivorio.dev665279.app975260.extra.TRACK_INDEX";
	private static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev665279.app975260.extra.PLAYLIST_ID";
	private static final String PLAYLIST_MANAGER_PREFIX_EXTRA = "com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String PLAYLIST_LOAD_INTENT_EXTRA = "com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT";
	private static final String TITLE_EXTRA = "com.mivorio.dev665279.app975260.extra.TITLE";
	private static final String FROM_URI_EXTRA = "com.mivorio.dev665279.app975260.extra.FROM_URI";
	private static final String AUTOPLAY_EXTRA = "com.mivorio.dev665279.app975260.extra.AUTOPLAY";
	private static final String AUTOPLAY_INTENT_EXTRA = "com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT";
	private static final String STATE_EXTRA = "com.mivorio.dev665279.app975260.extra.STATE";
	private static final String SEEK_POSITION_EXTRA = "com.mivorio.dev665279.app975260.extra.SEEK_POSITION";
	private static final String NOW_PLAYING_TEXT_EXTRA = "com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT";
	private static final String ERROR_MESSAGE_EXTRA = "com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE";

	private static final String AUDIO_START_ACTION = "com.mivorio.dev665279.app975260.audio.action.START";
	private static final String AUDIO_PLAY_ACTION = "com.mivorio.dev665279.app975260.audio.action.PLAY";
	private static final String AUDIOCACHE_DOWNLOAD_ACTION = "com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD";
	private static final String AUDIOCACHE_DELETE_ACTION = "com.mivorio.dev665279.app975260.AudioCache.action.DELETE";

	/**
	 * Local broadcasts from AudioService; onStart registers AudioServiceReceiver for all five.
	 */
	private static final String STATE_CHANGED_BROADCAST = "com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED";
	private static final String NOW_PLAYING_TEXT_CHANGED_BROADCAST = "com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String POSITION_CHANGED_BROADCAST = "com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED";
	private static final String TRACK_CHANGED_BROADCAST = "com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED";
	private static final String AUDIO_SERVICE_ERROR_BROADCAST = "com.mivorio.dev665279.app975260.broadcast.ERROR";

	/**
	 * Broadcasts and extras shared with SetRingtoneService; setItemAsSound fills the three extras.
	 */
	private static final String RINGTONE_SET_BROADCAST = "com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET";
	private static final String RINGTONE_ERROR_BROADCAST = "com.mivorio.dev665279.app975260.SetRingtoneService.ERROR";
	private static final String AUDIO_ITEM_EXTRA = "com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM";
	private static final String AUDIO_FOLDER_EXTRA = "com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER";
	private static final String RINGTONE_TYPE_EXTRA = "com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE";

	/**
	 * The manager's load, save and expand actions are this prefix plus a suffix.
	 */
	private static final String PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev665279.app975260.Radio257902.PlaylistManager";
	private static final String PLAYLIST_MANAGER_LOAD_ACTION = PLAYLIST_MANAGER_PREFIX + ".action.LOAD";
	private static final String PLAYLIST_MANAGER_SAVE_ACTION = PLAYLIST_MANAGER_PREFIX + ".action.SAVE";
	private static final String PLAYLIST_MANAGER_EXPAND_ACTION = PLAYLIST_MANAGER_PREFIX + ".action.EXPAND";
	private static final String PLAYLIST_LOADED_ACTION = "com.mivorio.dev665279.app975260.Radio257902.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_ACTION = "com.mivorio.dev665279.app975260.Radio257902.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED_ACTION = "com.mivorio.dev665279.app975260.Radio257902.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED_ACTION = "com.mivorio.dev665279.app975260.Radio257902.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ERROR_ACTION = "com.mivorio.dev665279.app975260.Radio257902.PlaylistManager.broadcast.ERROR";

	/**
	 * Extras read by the playlist manager service.
	 */
	private static final String FILENAME_EXTRA = "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE_EXTRA = "com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String FILES_RES_ID_EXTRA = "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String STATUS_EXTRA = "com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS";
	/**
	 * File that the playlist manager loads from and saves to; the save-and-play path also builds a
	 * load intent for it.
	 */
	private static final String PLAYLIST_FILE_NAME = "Radio257902_playlist.json";

	/**
	 * The three sound request codes are stored in pendingRequestCode and used as permission
	 * request codes, so onRequestPermissionsResult can map a result back to its sound type;
	 * REQUEST_SYSTEM_SETTINGS marks the return from the write-settings screen.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	private static final int REQUEST_SYSTEM_SETTINGS = 50;
	/**
	 * Ids for managed dialogs, a separate namespace from the request codes even where the numbers
	 * coincide.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GET_TRACK_INFO = 3;

	/**
	 * Connection to AudioService; its connect callback matches the local playlist with the
	 * service's and performs any pending autoplay.
	 */
	private ServiceConnection playlistConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is a ServiceBinder carrying a reference to the service; later steps check
			// audioService for null before they use it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateSeekBarState();
			refreshPlaybackUi();
			// A service paused on this list starts the elapsed time blinking, as the Paused
			// broadcast does.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty list that isSameAs the local one, the
				// local field takes the service's object so the adapter shows the service's
				// current index. An empty or missing service list is replaced by the local one,
				// and a non-empty list of another playlist is left in place.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						// refreshCacheStatus always returns false, so this turns the service's
						// autoplay off.
						audioService.setAutoPlay(refreshCacheStatus());
						refreshCacheStatus();
						PlaylistAdapter adapter =
								(PlaylistAdapter) trackList.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(refreshCacheStatus());
				}
				refreshCacheStatus();
				// A requested track wins over the plain autoplay flag. The return stops track 0
				// from being started as well. As in refreshPlaylistView, autoplay starts only when
				// the service is stopped or paused on another list.
				boolean serviceIsThisPlaylist =
						playlist.isSameAs(audioService.getPlaylist());
				// Example: a service paused on this list gives false, so a paused track is not
				// restarted; paused on another list gives true; playing anything gives false.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !serviceIsThisPlaylist);
				if (autoPlayTrack >= 0) {
					// The user asked to start playing a specific track
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1; // do it only once
					shouldAutoPlay = false;
					return;
				}
				if (shouldAutoPlay) {
					// The user asked to start playing the first track
					if (canAutoPlay) {
						playTrack(0);
					}
					shouldAutoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// Both file calls are issued before startCacheSync, so the sync task starts only after
			// the service has been pointed at its files.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio257902_cache.dat");
			refreshCacheStatus();
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheSubscription = null;
			refreshCacheStatus();
		}
	};

	/**
	 * Each tick shows the elapsed time if timerToggle is set and hides it otherwise, then flips
	 * the flag, so the text blinks while playback is paused; stopBlinking forces it visible again.
	 */
	private final BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timerToggle ? View.VISIBLE
						: View.INVISIBLE);
				timerToggle = !timerToggle;
			}
		}
	});

	/**
	 * Posted a second at a time, it reposts itself only while the service is playing, so ticking
	 * stops by itself on pause or stop. A position of -1 shows as 0:00, and the seek bar receives
	 * the same -1.
	 */
	private final Runnable clockTicker = new Runnable() {
		@Override
		public void run() {
			if (audioService == null)
				return;
			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(this, 1000);
			} else {
				// With no seek bar only the text is updated; setCurrentTimeText looks up
				// currentTimeView first, so the repost goes through that view.
				updateSeekBarState();
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Builds share text for an item: the title, then artist, album and year in parentheses joined
	 * by commas, then the uri for remote items. Example: title Song, artist A, year 1999 and no
	 * album give Song (A, 1999). Without a title the uri alone is used, and the result always goes
	 * through the listening_to format, even when the text is empty.
	 */
	private String describeItem(AudioItem item) {
		String currentText = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			StringBuilder textBuilder = new StringBuilder();
			textBuilder.append(item.title);
			String end = ")";
			String separator = ", ";
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			if (hasArtist || hasAlbum || hasYear) {
				textBuilder.append(" (");
				if (hasArtist) {
					textBuilder.append(artist);
					if (hasAlbum)
						textBuilder.append(separator).append(album);
					if (hasYear)
						textBuilder.append(separator).append(year);
				} else if (hasAlbum) {
					textBuilder.append(album);
					if (hasYear)
						textBuilder.append(separator).append(year);
				} else if (hasYear)
					textBuilder.append(year);
				textBuilder.append(end);
			}
			if (item.isRemote()) {
				// The title is non-empty in this branch, so a space always comes before the uri.
				if (textBuilder.length() > 0)
					textBuilder.append(" ");
				textBuilder.append(item.uri);
			}
			currentText = textBuilder.toString();
		} else if (item != null && item.uri != null && item.uri.length() > 0) {
			currentText = item.uri;
		}
		return getString(R.string.listening_to, currentText);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position and playback state on every pause, so they survive the activity
		// being killed in the background.
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Items this method handles return true; the shuffle items and any other id leave result false
	 * and go on to the base class, whose answer is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.stop: {
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				result = true;
				break;
			}
			case R.id.share: {
				// The service's now-playing text comes first unless it is the no_track message,
				// and a remote current item adds its uri. With no track in the service the
				// playlist's selected item is described, and as a last resort the app name is
				// shared.
				String audioText = "";
				if (audioService != null && audioService.hasTrack()) {
					String desc = audioService.getNowPlayingText();
					if (desc != null && desc.length() > 0) {
						if (!desc.equals(getString(R.string.no_track))) {
							audioText = getString(R.string.listening_to, desc);
						}
					}
					AudioItem nowPlaying = audioService.getCurrentItem();
					if (nowPlaying != null && nowPlaying.isRemote()) {
						if (audioText.length() > 0)
							audioText += " ";
						audioText += nowPlaying.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem selectedItem = playlist.getCurrentItem();
					audioText = describeItem(selectedItem);
				}
				if (audioText.length() == 0)
					audioText = getString(
							R.string.listening_to,
							AppInfo.getAppName(Radio257902.this, appNameId)
					);
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, audioText);
				startActivity(sendIntent);
				result = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						null);
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			}
			case R.id.refresh: {
				// Position and state are saved before the list is rebuilt from resources;
				// expandPlaylist also shows the refresh spinner until the expanded or error
				// broadcast arrives.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(
						Radio257902.this,
						R.string.no_current_track,
						Toast.LENGTH_LONG
				).show();
				result = true;
				break;
			}
		}
		if (!result) {
			if (super.onOptionsItemSelected(item))
				return true;
			return false;
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// shareVisible decides whether share appears as an action button or is removed from the
		// menu.
		if (shareVisible) {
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
		// A spinner requested before the menu existed starts now that the refresh item can be
		// found.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				showRefreshSpinner();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The base class's three-argument overload finishes the menu.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Uses the stored preference first, then the local playlist's mode, then the service's, then
	 * SEQUENTIAL; a local playlist whose mode is null returns null at the second step.
	 * Enum.valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
	 * constant.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String savedMode = getPrefs().getString(PLAYLIST_MODE, null);
		Playlist.ShuffleMode mode = savedMode != null
				? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null)
				return audioService.getShuffleMode();
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Returns OFF without reading REPEAT_MODE; PlaylistManagerReceiver applies this value to every
	 * list it loads or expands.
	 */
	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Applies the mode to the local list and to the service's list, which may be the same object,
	 * then stores it with a synchronous commit so getPlaylistMode reads it back at once.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode,
								 String message) {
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
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		// The options menu passes a null message, so only the on-screen toggles show a toast.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setPlaylistMode, except that the service is told through its own
	 * setRepeatMode rather than through its playlist.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode,
							   String message) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();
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
	 * Lays out the controls, restores dialog and menu state, then obtains the playlist either
	 * through the manager service or straight from resources; service binding waits for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(Radio257902.this);
		setToolbarTitle(R.string.Radio257902_activity_title);
		// The controls stub is inflated with the radio_controls layout; NO_ID keeps the inflated
		// root's own id rather than overriding it.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Each button is looked up once and gets this activity as its click listener.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);
		trackList = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain the recycler view; trackList is used without a null check here
		// and in later calls.
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(Radio257902.this);
		trackList.setLayoutManager(layoutManager);
		if (appNameId == -1)
			appNameId = AppInfo.getAppNameId(Radio257902.this);
		// This local copy also becomes true when a fetch was pending, and that later forces a zero
		// max age on the playlist load.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo =
					savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			this.showingTrackInfo = showingTrackInfo;
			this.lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
			this.pendingItem =
					savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingItem != null)
				showingTrackInfo = true;
			this.trackInfoTitle =
					savedInstanceState.getString(TRACK_INFO_TITLE);
			this.trackInfoAlbum =
					savedInstanceState.getString(TRACK_INFO_ALBUM);
			this.trackInfoArtist =
					savedInstanceState.getString(TRACK_INFO_ARTIST);
			this.trackInfoYear =
					savedInstanceState.getString(TRACK_INFO_YEAR);
			this.trackInfoShoutcast =
					savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			this.trackInfoDescription =
					savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			this.trackInfoScrollY =
					savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			// A restored status text is shown at once, before the service reconnects.
			statusText = savedInstanceState.getString(NFO_STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);
			this.progressWhenReady =
					savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY,
							false);
			this.needRefreshAction =
					savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable =
					savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		Intent launchIntent = getIntent();
		boolean fromNotification = false;
		if (launchIntent != null) {
			// Recreated instances ignore the extra, since the first instance already acted on it.
			autoPlayTrack = (savedInstanceState == null)
					? launchIntent.getIntExtra(AUTOPLAY_TRACK, -1) : -1;
			fromNotification =
					launchIntent.getBooleanExtra(NOTIFICATION, false);
		}
		// Example: a fresh launch from the notification gives false, so tapping the notification
		// never restarts the first track.
		shouldAutoPlay =
				(savedInstanceState == null && fromNotification == false);
		// If the manager is already loading or expanding, no new request starts; its broadcast
		// delivers the list to PlaylistManagerReceiver.
		boolean managerLoading =
				Radio257902_PlaylistManager.isLoadingOrExpanding(Radio257902.this);
		if (!managerLoading) {
			playlistExpandable =
					Playlist.isExpandable(Radio257902.this,
							R.array.Radio257902_track_types,
							R.array.Radio257902_track_files
					);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillisecs;
				// 86400000 ms is 24 hours (86400000 / 3600000 = 24); a zero max age is used when a
				// dialog was showing.
				if (!this.showingTrackInfo && !showingTrackInfo)
					maxAgeMillisecs = 86400000L;
				else // forget it if we've been showing dialog boxes
					maxAgeMillisecs = 0;
				loadPlaylist(maxAgeMillisecs);
			} else {
				// A non-expandable list is built here straight from the four resource arrays and
				// shown at once, with no manager involved.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio257902.this);
				builder.path =
						"Radio257902/radio_playlist_975260_665279_257902";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(
						Radio257902.this,
						R.array.Radio257902_track_files,
						R.array.Radio257902_track_titles,
						R.array.Radio257902_track_descriptions,
						R.array.Radio257902_track_types
				);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getPlaylistMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.id = this.getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// A restored instance already has these flags from its bundle, so only a fresh start
			// recomputes them.
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(Radio257902.this,
								R.array.Radio257902_track_types,
								R.array.Radio257902_track_files
						);
				needRefreshAction = playlistExpandable;
			}
			if (Radio257902_PlaylistManager.isExpanding(Radio257902.this)) {
				// Restore the progress indicator
				showRefreshSpinner();
			}
		}
		// Make sure hardware volume controls refer to music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The banner goes into contentAdLayout; onDelayedAdLoad loads it again later.
		LinearLayout adLayout =
				(LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(Radio257902.this, adLayout);
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 asks for colours from the toolbar theme until a swatch arrives.
		applyToolbarColors(-1);
	}

	/**
	 * Binds both services and registers the three local receivers, each step guarded so a repeated
	 * onStart does not bind or register twice; onStop reverses all of it.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(Radio257902.this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The binding intent carries AUDIO_START_ACTION and player type 3.
			Intent serviceIntent =
					new Intent(AUDIO_START_ACTION, null,
							Radio257902.this, AudioService.class);
			serviceIntent.putExtra(PLAYER_TYPE_EXTRA, 3);
			bindService(serviceIntent, playlistConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(STATE_CHANGED_BROADCAST);
			filter.addAction(NOW_PLAYING_TEXT_CHANGED_BROADCAST);
			filter.addAction(POSITION_CHANGED_BROADCAST);
			filter.addAction(TRACK_CHANGED_BROADCAST);
			filter.addAction(AUDIO_SERVICE_ERROR_BROADCAST);
			// The filters add CATEGORY_DEFAULT; an incoming intent matches only if each of its
			// categories is in the filter, so an intent with no categories still matches.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(RINGTONE_SET_BROADCAST);
			filter.addAction(RINGTONE_ERROR_BROADCAST);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(PLAYLIST_LOADED_ACTION);
			filter.addAction(PLAYLIST_NOT_LOADED_ACTION);
			filter.addAction(PLAYLIST_SAVED_ACTION);
			filter.addAction(PLAYLIST_EXPANDED_ACTION);
			filter.addAction(ERROR_ACTION);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		// Has an effect only when audioService is already set from an earlier binding; otherwise
		// onServiceConnected calls it.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable list is handed to the manager for saving unless the manager is already
		// saving or expanding.
		if (playlistExpandable &&
				Radio257902_PlaylistManager.isSavingOrExpanding(
						Radio257902.this
				) == false) {
			savePlaylist();
		}
		// The sync task is cancelled before the cache service is unbound, since it reaches the
		// cache service through owner.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(playlistConnection);
			serviceBound = false;
			serviceBinding = false;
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
		// Stopping the ticker and dropping the cached views makes the next start look them up
		// again; refreshPlaybackUi sets the title only while trackTitleView is null.
		if (currentTimeView != null)
			currentTimeView.removeCallbacks(clockTicker);
		trackTitleView = null;
		seekBar = null;
		// Clears a pending spinner request as well as collapsing the item.
		hideRefreshSpinner();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For an expandable list the manager's last status decides: EXPANDED runs the expansion
		// again, SAVED reloads the file with a 24-hour max age, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio257902_PlaylistManager.readStatus(this);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained for a configuration change; onPause resets the
		// flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// -1 means the swatch has no background colour, so the controls keep their current one.
		if (backgroundColor != -1) {
			controlsBackgroundColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyToolbarColors(foregroundColor);
	}

	/**
	 * Example: -1 with a toolbar theme takes the theme's text colour, while -1 without one keeps
	 * the previous textColor. The play, pause and stop icons and both texts are tinted with
	 * textColor.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				color = ThemeUtils.getTextColor(
						ThemeUtils.getThemedContext(this, toolbarThemeId));
				textColor = color;
			}
		} else {
			textColor = color;
		}
		tintColor = textColor;
		// tintColor becomes the theme's accent when a toolbar theme resolves, and stays textColor
		// otherwise.
		int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			tintColor = ThemeUtils.getAccentColor(
					ThemeUtils.getThemedContext(this, toolbarThemeId), textColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Opens the named preferences file for modes, a different store from getPreferences.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(PLAYER_PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * statusText is updated first, so saved state keeps the text even when the title view does not
	 * exist.
	 */
	private void setTrackTitle(String newTitle) {
		statusText = newTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(newTitle);
		}
	}

	private void setCurrentTimeText(String newText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(newText);
		}
	}

	/**
	 * Pause is shown and play hidden only when showPause is true and the service holds this list;
	 * in every other case play is shown.
	 */
	private void updateControlVisibility(boolean showPause) {
		boolean show = showPause && isPlayingCurrentPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Always false for this player.
	private static boolean refreshCacheStatus() {
		return false;
	}

	// Always true for this player.
	private static boolean updateSeekBarState() {
		return true;
	}

	// Always false for this player.
	private static boolean updateNowPlayingIndicator() {
		return false;
	}

	// Always true for this player.
	private static boolean updateTrackTitleState() {
		return true;
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise the cache
	 * path for the name is checked on disk.
	 */
	private boolean isCacheFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	// Checks the cache records of the playlist's items against the files on disk, in place of a
	// check that is still running
	private void startCacheSync() {
		// cancel(true) may interrupt the running task, and its loop stops at the next item once
		// isCancelled turns true.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// owner is set before execute, since doInBackground reads the playlist and both services
		// through it.
		cacheSyncTask.owner = this;
		cacheSyncTask.execute();
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Acts only when the time view exists, and then forces it visible so a stop in mid-blink does
	 * not leave it hidden.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Resets the bar to 0 and the text to 0:00, looking the bar up again if onStop dropped it.
	 */
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Gives a newly loaded list to the service while keeping its current track. When the service's
	 * list no longer matches the old local one but isSameAs the new one, the index is found by
	 * item, then by uri. Example: the service plays item X at index 3 and X sits at 5 in the new
	 * list, so the new list's index becomes 5.
	 */
	private void syncServicePlaylist(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.ensureInitialized();
				if (!serviceList.matches(playlist)) {
					// A service list of another playlist is left alone: the method returns before
					// setPlaylist.
					if (!serviceList.isSameAs(newList)) {
						return;
					}
					int trackIndex = serviceList.getCurrentIndex();
					// The service's own index is trusted only when it points at the item the
					// service is actually on.
					if (trackIndex == -1 || !AudioItem.areSame(
							serviceList.getItem(trackIndex),
							audioService.getCurrentItem())) {
						// try to find the current track
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newList.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newList.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newList.isValidIndex(trackIndex)) {
						newList.setCurrentIndex(trackIndex);
					}
				}
				// The new list also takes on the service's playback state.
				newList.playbackState = audioService.getState();
			}
			// Also reached when the service has no list, so an idle service receives the new one.
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null)
			return;
		int id = view.getId();
		// Play hands the local list to the service and asks for its current index, or 0 when there
		// is no list.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent nowPlayingIntent =
						new Intent(audioService.getPlayAction(), null,
								Radio257902.this, audioService.getClass());
				int trackIndex;
				if (playlist != null)
					trackIndex = playlist.getCurrentIndex();
				else
					trackIndex = 0;
				nowPlayingIntent.putExtra(
						TRACK_INDEX_EXTRA,
						trackIndex
				);
				nowPlayingIntent.putExtra(
						PLAYER_TYPE_EXTRA,
						3
				);
				startService(nowPlayingIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, Radio257902.this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			// Previous and next move the service when it is on this list; otherwise they only move
			// the local selection and redraw the rows, without starting playback.
			if (isPlayingCurrentPlaylist()) {
				Intent backIntent = new Intent(audioService.getPreviousAction(),
						null, Radio257902.this, audioService.getClass());
				startService(backIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter =
						trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(
						Radio257902.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
				).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent skipIntent = new Intent(audioService.getNextAction(),
						null, Radio257902.this, audioService.getClass());
				startService(skipIntent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter =
						trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(
						Radio257902.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
				).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode =
					getPlaylistMode();
			// Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
			if (shuffleMode ==
					Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(
						Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on)
				);
			} else {
				setPlaylistMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off)
				);
			}
		} else if (id == R.id.indicator_repeat) {
			// A missing list or mode counts as OFF; the cycle runs OFF to ONE_TRACK to ALL_TRACKS
			// and back to OFF, each step with a toast.
			Playlist.RepeatMode repeatMode =
					playlist != null && playlist.repeatMode != null
							? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song)
					);
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs)
					);
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off)
					);
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0)
			return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackMenu(ContextMenu contextMenu, int position) {
		// The menu item id is the track position and the group id is the action, which is how
		// onContextItemSelected recovers both.
		final int CONTENT_DESCRIPTION = 6;
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(CONTENT_DESCRIPTION, position, 0,
						R.string.audio_context_menu_track_info
				);
			} else
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			// Ringtone needs telephony as well as the flag; hasTelephony treats a missing
			// telephony manager as present.
			if (ringtoneAllowed && hasTelephony()) {
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Group ids 1–4 and 6 come from onCreateTrackMenu. Groups 11–19 are also handled here.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int CONTENT_DESCRIPTION = 6;
		final int SAVE_AND_PLAY = 11;
		final int SAVE_FILE = 12;
		final int REMOVE_FROM_CACHE = 13;
		final int PLAY_LIVE_CACHED = 14;
		final int PLAY_CACHED = 15;
		final int PAUSE = 16;
		final int STOP = 17;
		final int RESET = 18;
		final int DELETE_FILE = 19;
		// The item id carries the track position; -1 is left to the base class.
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);
		int typeValue = item.getGroupId();
		if (typeValue == CONTENT_DESCRIPTION) {
			if (playlist != null) {
				AudioItem audioItem =
						playlist.getItem(position);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					// pendingItem must be set before showDialog, since onPrepareDialog reads it to
					// start the fetch.
					pendingItem = audioItem;
					showDialog(GET_TRACK_INFO);
				}
			}
			return true;
		}
		switch (typeValue) {
			case 1: {
				if (ringtoneAllowed) {
					// Setting a sound first needs write-settings access; without it the user is
					// sent to the system screen, and onActivityResult resumes with the same code
					// and index.
					if (canWriteSettings()) {
						requestSoundPermission(
								REQUEST_RINGTONE,
								position
						);
					} else {
						requestWriteSettingsPermission(
								REQUEST_RINGTONE,
								position
						);
					}
				}
				return true;
			}
			case 2: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestSoundPermission(
								REQUEST_NOTIFICATION,
								position
						);
					} else {
						requestWriteSettingsPermission(
								REQUEST_NOTIFICATION,
								position
						);
					}
				}
				return true;
			}
			case 3: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestSoundPermission(
								REQUEST_ALARM,
								position
						);
					} else {
						requestWriteSettingsPermission(
								REQUEST_ALARM,
								position
						);
					}
				}
				return true;
			}
			case 4: {
				if (shareAllowed) {
					if (playlist != null) {
						AudioItem audioItem =
								playlist.getItem(position);
						if (audioItem != null) {
							String audioText = describeItem(audioItem);
							if (audioText.length() == 0)
								audioText = getString(
										R.string.listening_to,
										AppInfo.getAppName(
												Radio257902.this,
												appNameId
										)
								);
							Intent sendIntent =
									new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(
									Intent.EXTRA_TEXT,
									audioText
							);
							startActivity(sendIntent);
						} else {
							Toast.makeText(
									Radio257902.this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG
							).show();
						}
					} else {
						Toast.makeText(
								Radio257902.this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG
						).show();
					}
				}
				return true;
			}
			case SAVE_AND_PLAY: {
				if (playlist != null) {
					AudioItem audioItem =
							playlist.getItem(position);
					if (audioItem != null
							&& audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code; with flags 0,
						// PendingIntents that differ only in extras count as the same one and keep
						// the first extras.
						int saveCode = RequestCodes.next();
						Playlist currentList = playlist;
						String trackTitle = audioItem.title;
						// This play intent is not started now; it is wrapped in a PendingIntent
						// that the cache service fires after the download. It carries the playlist
						// id, the manager's action prefix, the title and a second PendingIntent
						// that reloads the playlist file.
						Intent playIntent = new Intent(
								AUDIO_PLAY_ACTION, null,
								Radio257902.this, AudioService.class
						);
						playIntent.putExtra(TRACK_INDEX_EXTRA, position);
						playIntent.putExtra(
								PLAYER_TYPE_EXTRA,
								3
						);
						if (currentList != null) {
							playIntent.putExtra(
									PLAYLIST_ID_EXTRA,
									currentList.id
							);
						}
						playIntent.putExtra(
								PLAYLIST_MANAGER_PREFIX_EXTRA,
								Radio257902_PlaylistManager.getActionPrefix()
						);
						if (trackTitle != null && trackTitle.isEmpty() == false) {
							playIntent.putExtra(TITLE_EXTRA, trackTitle);
						}
						Intent playlistLoadIntent =
								Radio257902_PlaylistManager
										.createLoadIntent(
												Radio257902.this,
												PLAYLIST_FILE_NAME
										);
						playIntent.putExtra(
								PLAYLIST_LOAD_INTENT_EXTRA,
								PendingIntent.getService(
										Radio257902.this,
										RequestCodes.next(),
										playlistLoadIntent,
										0
								)
						);
						PendingIntent pendingIntent =
								PendingIntent.getService(
										Radio257902.this,
										saveCode,
										playIntent,
										0
								);
						if (pendingIntent != null) {
							// With the cache service bound the download is queued directly;
							// otherwise the cache service is started with the download action and
							// the same PendingIntent as an extra.
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(
										audioItem.uri,
										false,
										true,
										pendingIntent
								);
							} else {
								Intent downloadIntent = new Intent(
										AUDIOCACHE_DOWNLOAD_ACTION,
										null,
										getApplicationContext(),
										AudioCacheService.class
								);
								downloadIntent.putExtra(
										FROM_URI_EXTRA,
										audioItem.uri
								);
								downloadIntent.putExtra(
										AUTOPLAY_EXTRA,
										true
								);
								downloadIntent.putExtra(
										AUTOPLAY_INTENT_EXTRA,
										pendingIntent
								);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						// A null PendingIntent leaves the download unstarted and shows an error.
						Toast.makeText(
								Radio257902.this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG
						).show();
						return true;
					}
				}
				return true;
			}
			case SAVE_FILE: {
				if (playlist != null) {
					AudioItem audioItem =
							playlist.getItem(position);
					if (audioItem != null
							&& audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {
						// Same routing as save-and-play but with no play intent, so the file is
						// only saved.
						if (audioCacheService != null) {
							audioCacheService.downloadFile(
									audioItem.uri
							);
							return true;
						}
						Intent downloadIntent = new Intent(
								AUDIOCACHE_DOWNLOAD_ACTION,
								null,
								getApplicationContext(),
								AudioCacheService.class
						);
						downloadIntent.putExtra(
								FROM_URI_EXTRA,
								audioItem.uri
						);
						downloadIntent.putExtra(AUTOPLAY_EXTRA, false);
						startService(downloadIntent);
						return true;
					}
				}
				return true;
			}
			case REMOVE_FROM_CACHE: {
				// Needs a bound cache service; without one nothing happens.
				if (playlist != null
						&& audioCacheService != null) {
					AudioItem audioItem =
							playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(
								audioItem.uri
						);
						return true;
					}
				}
				return true;
			}
			case PLAY_LIVE_CACHED:
			case PLAY_CACHED: {
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			case PAUSE: {
				// Pause and stop act only when the row is the current track of the service's list,
				// and they turn autoplay off first.
				if (audioService != null
						&& playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent pauseIntent =
							new Intent(audioService.getPauseAction(),
									null,
									Radio257902.this,
									audioService.getClass()
							);
					startService(pauseIntent);
					return true;
				}
				return true;
			}
			case STOP: {
				if (audioService != null
						&& playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent stopIntent =
							new Intent(audioService.getStopAction(),
									null,
									Radio257902.this,
									audioService.getClass()
							);
					startService(stopIntent);
					return true;
				}
				return true;
			}
			case RESET: {
				if (audioService != null
						&& playlist != null) {
					boolean reset = false;
					// The service's position is reset only for its current track; cached progress
					// is zeroed for any row when the cache service is bound, and the rows are
					// redrawn only if something was reset.
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (audioCacheService != null)
							audioCacheService.setItemProgress(
									playlist.getUri(position), 0
							);
						reset = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(
								playlist.getUri(position), 0
						);
						reset = true;
					}
					if (reset) {
						RecyclerView.Adapter adapter =
								trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}
			case DELETE_FILE: {
				if (playlist != null) {
					AudioItem audioItem =
							playlist.getItem(position);
					if (audioItem != null) {
						// Delete follows the same bound-or-start routing as save.
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(
									audioItem.uri
							);
							return true;
						}
						Intent deleteIntent = new Intent(
								AUDIOCACHE_DELETE_ACTION,
								null,
								getApplicationContext(),
								AudioCacheService.class
						);
						deleteIntent.putExtra(
								FROM_URI_EXTRA,
								audioItem.uri
						);
						startService(deleteIntent);
						return true;
					}
				}
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Builds the event name from the activity type in lower case: radio_event.
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public void onDelayedAdLoad() {
		// Loads the banner again when the base class signals a delayed ad load.
		super.onDelayedAdLoad();
		LinearLayout adLayout =
				(LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(Radio257902.this, adLayout);
	}

	/**
	 * Checks cache records against the playlist on a background thread, reading the playlist and
	 * both services through owner. For each tracked item it corrects the saved flag against the
	 * file on disk, starts queued downloads when downloads are allowed, and sets play states; the
	 * Boolean result tells onPostExecute whether to redraw.
	 */
	final class CacheSyncTask
			extends AsyncTask {

		Radio257902 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist ownerPlaylist = owner.playlist;
			boolean cacheChanged = false;
			if (ownerPlaylist != null && owner.audioCacheService != null) {
				// Read once per run, so a change during the loop does not affect it.
				boolean networkAvailable = NetworkState.isDownloadAllowed();
				if (owner.audioService != null) {
					boolean isSameList =
							owner.playlist.isSameAs(
									owner.audioService.getPlaylist()
							);
					AudioItem currentItem;
					if (isSameList)
						currentItem = owner.audioService.getCurrentItem();
					else // it wouldn't match anyway
						currentItem = AudioItem.empty();
					int itemCount = owner.playlist.size();
					// The loop checks isCancelled before each item, so cancel(true) stops it
					// between items.
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem audioItem =
								owner.playlist.getItem(i);
						if (audioItem == null)
							continue;
						String fromUri = audioItem.uri;
						boolean isCurrentItem =
								audioItem.isSameAs(currentItem);
						if (owner.audioCacheService.isTracked(fromUri)) {
							CacheItem cacheItem =
									owner.audioCacheService.getItem(
											fromUri
									);
							// see if saved property corresponds
							if (cacheItem.saved) {
								// The record is marked saved but its file is gone, so it is
								// unmarked.
								if (!owner.isCacheFileAvailable(cacheItem.fileName)) {
									owner.audioCacheService.setItemSaved(fromUri, false);
									cacheChanged = true;
								}
							} else if (cacheItem.state
									== CacheItem.CacheState.DOWNLOADED) {
								// A downloaded record not yet marked saved becomes saved when its
								// file exists, or is reset to NONE when it does not.
								if (owner.isCacheFileAvailable(cacheItem.fileName)) {
									owner.audioCacheService.setItemSaved(fromUri, true);
								} else {
									owner.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
								}
								cacheChanged = true;
							}
							// see if anything needs to be downloaded
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued downloads start only when downloads are allowed and the item
							// is a downloadable file rather than a live stream.
							if (networkAvailable
									&& cacheState == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable()
										&& !audioItem.type.isLiveStream())
									owner.audioCacheService.downloadFile(
											audioItem.uri
									);
							} else if ((cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING)
									&& (!isSameList || !isCurrentItem)) {
								// A record still marked playing or streaming that is not the
								// service's current item is set to STOPPED.
								owner.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
								cacheChanged = true;
							}
						}
						// The current item gets STREAMING, PLAYING or PAUSED from the service; a
						// stopped service leaves its record unchanged.
						if (isSameList
								&& isCurrentItem) {
							CacheItem.CacheState newState;
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming()) {
									newState = CacheItem.CacheState.STREAMING;
								} else {
									newState = CacheItem.CacheState.PLAYING;
								}
							} else {
								if (!owner.audioService.isPaused())
									continue;
								newState = CacheItem.CacheState.PAUSED;
							}
							owner.audioCacheService.setItemStatus(fromUri, newState);
							cacheChanged = true;
						}
					}
				} else {
					// With no audio service only the saved flags are corrected; no downloads start
					// and no play states change.
					int itemCount = owner.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem audioItem =
								owner.playlist.getItem(i);
						if (audioItem == null)
							continue;
						String fromUri = audioItem.uri;
						if (owner.audioCacheService.isTracked(fromUri)) {
							CacheItem cacheItem =
									owner.audioCacheService.getItem(
											fromUri
									);
							// see if anything needs to be changed
							if (cacheItem.saved) {
								if (owner.isCacheFileAvailable(cacheItem.fileName))
									continue;
								owner.audioCacheService.setItemSaved(fromUri, false);
							} else {
								if (cacheItem.state
										!= CacheItem.CacheState.DOWNLOADED)
									continue;
								if (owner.isCacheFileAvailable(cacheItem.fileName)) {
									owner.audioCacheService.setItemSaved(fromUri, true);
								} else {
									owner.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
								}
							}
							cacheChanged = true;
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService cacheService = owner.audioCacheService;
			}
			return new Boolean(cacheChanged);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so the unboxing has a value; cancelled runs
			// never redraw.
			Boolean cacheChanged = (Boolean) result;
			if (!isCancelled()
					&& cacheChanged
					&& owner.trackList != null) {
				RecyclerView.Adapter adapter =
						owner.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!RINGTONE_SET_BROADCAST.equals(action)) {
				RINGTONE_ERROR_BROADCAST.equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshCacheStatus();
		}
	}

	/**
	 * Updates the controls from AudioService broadcasts, ignoring all of them unless the service
	 * holds this list.
	 */
	public class AudioServiceReceiver
			extends
			android.content.BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist() == false)
				return;
			if (STATE_CHANGED_BROADCAST.equals(action)) {
				String stateName =
						intent.getStringExtra(STATE_EXTRA);
				intent.getIntExtra(PLAYER_TYPE_EXTRA, 0);
				// PlaybackState.valueOf throws when the extra is missing or names no state.
				AudioService.PlaybackState state =
						AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControlVisibility(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updateControlVisibility(false);
						stopBlinking();
						// The title is blanked on stop unless it already shows the no_track
						// message.
						if (statusText != null
								&& statusText.equals(
								getString(R.string.no_track)) == false) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateNowPlayingIndicator();
						updateSeekBarState();
						// refreshPlaybackUi restarts the one-second clock ticker.
						refreshPlaybackUi();
						updateControlVisibility(true);
						stopBlinking();
						break;
					case Paused:
						updateControlVisibility(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change.
				RecyclerView.Adapter adapter =
						trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if (POSITION_CHANGED_BROADCAST.equals(action)) {
				if (seekBar != null) {
					// A missing position extra reads as 0.
					int seekPosition =
							intent.getIntExtra(SEEK_POSITION_EXTRA, 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					updateSeekBarState();
					int seekPosition =
							intent.getIntExtra(SEEK_POSITION_EXTRA, 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if (NOW_PLAYING_TEXT_CHANGED_BROADCAST.equals(action)) {
				updateTrackTitleState();
				String newTitle =
						intent.getStringExtra(NOW_PLAYING_TEXT_EXTRA);
				// Example: empty text becomes the no_track message; non-empty text while the
				// service is stopped becomes empty, unless the title already shows no_track.
				if (newTitle == null || newTitle.length() == 0)
					newTitle = getString(R.string.no_track);
				else if (audioService != null
						&& audioService.getState()
						== AudioService.PlaybackState.Stopped
						&& statusText != null
						&& statusText.equals(getString(R.string.no_track)) == false) {
					newTitle = "";
				}
				setTrackTitle(newTitle);
			} else if (TRACK_CHANGED_BROADCAST.equals(action)) {
				// nothing to do
			} else if (AUDIO_SERVICE_ERROR_BROADCAST.equals(action)) {
				// An error message replaces the title; a missing message leaves the title as it
				// is.
				String errorMessage = intent.getStringExtra(ERROR_MESSAGE_EXTRA);
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	private boolean canWriteSettings() {
		// Below API level M write-settings access needs no runtime grant, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony() {
		TelephonyManager tm =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as telephony; only PHONE_TYPE_NONE gives false.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void requestWriteSettingsPermission(final int actionCode,
												final int trackIndex) {
		// Code and index are stored before the dialog, so the settings screen's result can resume
		// the request.
		pendingRequestCode = actionCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS
								);
								intent.setData(
										Uri.parse("package:com.mivorio.dev665279.app975260")
								);
								// The result comes back in onActivityResult under
								// REQUEST_SYSTEM_SETTINGS.
								startActivityForResult(intent, REQUEST_SYSTEM_SETTINGS);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	private void requestSoundPermission(final int actionCode,
										final int trackIndex) {
		pendingRequestCode = actionCode;
		pendingTrackIndex = trackIndex;
		// With storage permission already granted, the sound is set now and the pending request
		// cleared; an action code other than the three sound types does nothing.
		if (ContextCompat.checkSelfPermission(
				this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE
		) == PackageManager.PERMISSION_GRANTED) {
			switch (actionCode) {
				case REQUEST_RINGTONE:
					setItemAsSound(
							trackIndex,
							RingtoneManager.TYPE_RINGTONE
					);
					break;
				case REQUEST_NOTIFICATION:
					setItemAsSound(
							trackIndex,
							RingtoneManager.TYPE_NOTIFICATION
					);
					break;
				case REQUEST_ALARM:
					setItemAsSound(
							trackIndex,
							RingtoneManager.TYPE_ALARM
					);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
			return;
		} else {
			// When the system asks for a rationale, a dialog explains first; OK requests the
			// permission under pendingRequestCode, cancel or back clears the request, and without
			// a rationale the request goes straight to the system under actionCode.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					Radio257902.this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE
			)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Radio257902.this,
												new String[]
														{
																android.Manifest.permission.WRITE_EXTERNAL_STORAGE
														},
												pendingRequestCode
										);
										return;
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										return;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
				return;
			} else {
				// request permission without explanation
				ActivityCompat.requestPermissions(
						Radio257902.this,
						new String[]
								{
										android.Manifest.permission.WRITE_EXTERNAL_STORAGE
								},
						actionCode
				);
				return;
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
										   int[] grantResults) {
		// The request code names the sound type and pendingTrackIndex supplies the track; an empty
		// result array, as from an interrupted request, sets nothing.
		switch (requestCode) {
			case REQUEST_RINGTONE: {
				if (grantResults.length > 0
						&& grantResults[0] ==
						PackageManager.PERMISSION_GRANTED) {
					// Permissions request granted!
					setItemAsSound(
							pendingTrackIndex,
							RingtoneManager.TYPE_RINGTONE
					);
				}
				break;
			}
			case REQUEST_NOTIFICATION: {
				if (grantResults.length > 0
						&& grantResults[0] ==
						PackageManager.PERMISSION_GRANTED) {
					// Permissions request granted!
					setItemAsSound(
							pendingTrackIndex,
							RingtoneManager.TYPE_NOTIFICATION
					);
				}
				break;
			}
			case REQUEST_ALARM: {
				if (grantResults.length > 0
						&& grantResults[0] ==
						PackageManager.PERMISSION_GRANTED) {
					// Permissions request granted!
					setItemAsSound(
							pendingTrackIndex,
							RingtoneManager.TYPE_ALARM
					);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(
						requestCode,
						permissions,
						grantResults
				);
				break;
		}
		// The pending request is cleared for every code, granted or not.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode,
									int resultCode,
									Intent data) {
		switch (requestCode) {
			case REQUEST_SYSTEM_SETTINGS: {
				// Returning from the settings screen rechecks access; if it is granted and a
				// request is pending, the flow continues to the storage permission, and otherwise
				// the request is dropped.
				if (canWriteSettings()) {
					if (pendingRequestCode != -1
							&& pendingTrackIndex != -1) {
						requestSoundPermission(
								pendingRequestCode,
								pendingTrackIndex
						);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}
		// Every result, this one included, is also passed to the base class.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private String getSoundTypeName(int typeValue) {
		// Any other type throws IllegalArgumentException; the callers here pass only the three
		// RingtoneManager types.
		switch (typeValue) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + typeValue);
	}

	private void setItemAsSound(int trackIndex, int typeValue) {
		// External storage must be mounted; otherwise a toast names the sound type.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					// A live stream cannot become a sound and a ringtone needs telephony; anything
					// else goes to SetRingtoneService with the item, the playlist folder and the
					// type.
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(
								Radio257902.this,
								getString(
										R.string.unable_to_set_live_stream,
										getSoundTypeName(typeValue)
								),
								Toast.LENGTH_LONG
						).show();
					} else if (!hasTelephony() && RingtoneManager.TYPE_RINGTONE == typeValue) {
						Toast.makeText(
								Radio257902.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG
						).show();
					} else {
						Intent ringtoneIntent =
								new Intent(
										Radio257902.this,
										SetRingtoneService.class
								);
						ringtoneIntent.putExtra(
								AUDIO_ITEM_EXTRA,
								audioItem
						);
						ringtoneIntent.putExtra(
								AUDIO_FOLDER_EXTRA,
								playlist.folder
						);
						ringtoneIntent.putExtra(
								RINGTONE_TYPE_EXTRA,
								typeValue
						);
						startService(ringtoneIntent);
					}
				} else {
					Toast.makeText(
							Radio257902.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG
					).show();
				}
			} else {
				Toast.makeText(
						Radio257902.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
				).show();
			}
		} else {
			Toast.makeText(
					Radio257902.this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getSoundTypeName(typeValue)
					),
					Toast.LENGTH_LONG
			).show();
		}
	}

	private void loadPlaylist(long maxAgeMilliseconds) {
		// The max age travels with the request; the manager answers with PLAYLIST_LOADED, or with
		// PLAYLIST_NOT_LOADED, which makes the receiver expand the list from resources.
		Intent serviceIntent = new Intent(
				PLAYLIST_MANAGER_LOAD_ACTION,
				null,
				Radio257902.this,
				Radio257902_PlaylistManager.class
		);
		serviceIntent.putExtra(
				FILENAME_EXTRA,
				PLAYLIST_FILE_NAME
		);
		serviceIntent.putExtra(
				MAX_AGE_EXTRA,
				maxAgeMilliseconds
		);
		startService(serviceIntent);
	}

	private void savePlaylist() {
		Intent serviceIntent = new Intent(
				PLAYLIST_MANAGER_SAVE_ACTION,
				null,
				Radio257902.this,
				Radio257902_PlaylistManager.class
		);
		serviceIntent.putExtra(
				FILENAME_EXTRA,
				PLAYLIST_FILE_NAME
		);
		// The playlist is placed in the manager's static slot before the save starts, so the slot
		// already holds it when the request is handled.
		Radio257902_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Applies the manager's results: a loaded or expanded list replaces the local one, takes the
	 * stored shuffle mode and OFF repeat, is synced with the service and shown. A list not found
	 * triggers expansion, and an expansion error clears the spinner.
	 */
	public class PlaylistManagerReceiver
			extends
			android.content.BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (PLAYLIST_LOADED_ACTION.equals(action)) {
				// sameList is computed against the old local list before it is replaced; a service
				// with no list counts as the same.
				boolean sameList = false;
				if (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist))) {
					sameList = true;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode =
						getPlaylistMode();
				Playlist newPlaylist =
						Radio257902_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist keeps the service's current track in the new list before
					// the rows are drawn.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// Cache records are checked only if the cache service is bound; otherwise
					// cacheConnection starts the sync when it connects.
					if (cacheBound) {
						startCacheSync();
					}
					// The loaded list is written back through the manager right after loading.
					savePlaylist();
					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlayingIndicator();
					updateSeekBarState();
					refreshPlaybackUi();
					// A service paused on this list starts the blink, as in onServiceConnected.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					refreshCacheStatus();
				}
			} else if (PLAYLIST_NOT_LOADED_ACTION
					.equals(action)) {
				expandPlaylist();
			} else if (PLAYLIST_EXPANDED_ACTION
					.equals(action)) {
				// Same handling as a load but without cache sync or a save here, since
				// expandPlaylist already asked the manager to save after expanding; the spinner is
				// hidden whether or not a list arrived.
				boolean sameList = false;
				if (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist))) {
					sameList = true;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode =
						getPlaylistMode();
				Playlist newPlaylist =
						Radio257902_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshCacheStatus();
				}
				hideRefreshSpinner();
			} else if (PLAYLIST_SAVED_ACTION
					.equals(action)) {
				// the playlist was saved
			} else if (ERROR_ACTION.equals(action)) {
				String statusName =
						intent.getStringExtra(STATUS_EXTRA);
				if (statusName != null) {
					// PlaylistStatus.valueOf throws on a name that is not a status; only
					// ERROR_EXPANDING clears the spinner.
					PlaylistStatus status =
							PlaylistStatus.valueOf(
									statusName
							);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							// Clear the progress indicator
							hideRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Cancelling the info fetch keeps its callback from posting dialogs to a destroyed
		// activity, and the blink timer is stopped as well.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		blinkTimer.stop();
		super.onDestroy();
	}

	/**
	 * Creates the adapter on first use, with this activity as its three listeners, or hands the
	 * current list to the existing adapter, then scrolls to the saved position, 0 by default.
	 */
	private void refreshPlaylistView() {
		if (trackList == null)
			return;
		if (trackList.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_radio257902
			);
			trackList.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter =
					(PlaylistAdapter) trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Restore saved list index
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt(LIST_INDEX, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		// Autoplay runs here only when the service is already bound, and otherwise
		// onServiceConnected makes the same check; a requested track wins over shouldAutoPlay, and
		// both are cleared after one attempt even when the service is busy.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// The user asked to start playing a specific track
				boolean serviceIsThisPlaylist =
						playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !serviceIsThisPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1; // do it only once
			} else if (shouldAutoPlay) {
				// The user asked to start playing the first track
				boolean serviceIsThisPlaylist =
						playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !serviceIsThisPlaylist)) {
					playTrack(0);
				}
			} else
				return;
			shouldAutoPlay = false;
		}
	}

	/**
	 * The selection moves first, so the list highlights it even when nothing plays; playback needs
	 * both an adapter item at the position and a service.
	 */
	private void playTrack(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter =
				(PlaylistAdapter) trackList.getAdapter();
		AudioItem item =
				(adapter != null ? adapter.getItem(position) : null);
		if (item != null
				&& audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent serviceIntent =
					new Intent(audioService.getPlayAction(), null,
							Radio257902.this, audioService.getClass());
			serviceIntent.putExtra(
					TRACK_INDEX_EXTRA,
					position
			);
			startService(serviceIntent);
			// Dropping the cached title view makes refreshPlaybackUi set the new title.
			trackTitleView = null;
			// If the service is not bound yet, the play intent is also used to bind, and
			// onServiceConnected then refreshes the controls.
			if (serviceBound == false) {
				serviceBinding = true;
				bindService(
						serviceIntent,
						playlistConnection,
						Context.BIND_AUTO_CREATE
				);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Asks the manager to rebuild the list from the four resource arrays and save it afterwards. A
	 * shell playlist with path, modes and id goes into the manager's static slot before the
	 * request starts, and the spinner runs until the expanded or error broadcast.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent(
				PLAYLIST_MANAGER_EXPAND_ACTION,
				null,
				getApplicationContext(),
				Radio257902_PlaylistManager.class
		);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
				Radio257902.this
		);
		builder.path = "Radio257902"
				+ "/"
				+ "radio_playlist_975260_665279_257902";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id =
				this.getClass().getName();
		Playlist expandPlaylist = builder.build();
		Radio257902_PlaylistManager.setCurrentPlaylist(
				expandPlaylist
		);
		serviceIntent.putExtra(
				FILES_RES_ID_EXTRA,
				R.array.Radio257902_track_files
		);
		serviceIntent.putExtra(
				TITLES_RES_ID_EXTRA,
				R.array.Radio257902_track_titles
		);
		serviceIntent.putExtra(
				DESCRIPTIONS_RES_ID_EXTRA,
				R.array.Radio257902_track_descriptions
		);
		serviceIntent.putExtra(
				TRACK_TYPES_RES_ID_EXTRA,
				R.array.Radio257902_track_types
		);
		serviceIntent.putExtra(
				FILENAME_EXTRA,
				PLAYLIST_FILE_NAME
		);
		serviceIntent.putExtra(SAVE_AFTER_EXPANDING_EXTRA, true);
		startService(serviceIntent);
		showRefreshSpinner();
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// Stores the first fully visible row, or 0 when none is, as with an empty list; when
			// there is a playlist, its playback state name and current index are stored too.
			int firstVisiblePosition =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == -1)
				firstVisiblePosition = 0;
			SharedPreferences prefs =
					getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(
							Radio257902.LIST_INDEX,
							firstVisiblePosition
					);
					if (playlist != null) {
						editor.putString(
								AUDIO_PLAYLIST_STATE_NAME,
								playlist.playbackState.name()
						);
						editor.putInt(
								AUDIO_CURRENT_TRACK_NAME,
								playlist.getCurrentIndex()
						);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound and holds a playlist that isSameAs the local one.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null
						&& playlist != null
						&& playlist.isSameAs(audioService.getPlaylist());
	}

	private void refreshPlaybackUi() {
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasTrack()) {
				// The title is set only while the cached view is null, which onStop and playTrack
				// arrange.
				if (trackTitleView == null) {
					String trackTitle =
							audioService.getNowPlayingText();
					setTrackTitle(trackTitle);
				}
				int currentTime =
						audioService.getPosition();
				if (currentTime != -1) {
					setCurrentTimeText(TimeFormatter.format(currentTime));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						// Removing before posting keeps a single pending tick.
						currentTimeView.removeCallbacks(clockTicker);
						currentTimeView.postDelayed(clockTicker, 1000);
					}
				}
			} else {
				setCurrentTimeText("0:00");
			}
			// Pause shows only while the service is playing.
			updateControlVisibility(audioService.isPlaying());
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper with the "material" key.
		return reachability.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent screens come from the activity_000_classes resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Called from info-task callbacks; it clears the fetch state at once so a save no longer
	 * records a pending item, then posts the dialog change to the main thread: the progress dialog
	 * is removed, the fields are filled, the scroll is reset and the info dialog is shown.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(
					new Runnable() {
						@Override
						public void run() {
							removeDialog(GET_TRACK_INFO);
							fillTrackInfo(item, info);
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(TRACK_INFO_DIALOG);
							isNewHtml(item.uri);
						}
					}
			);
		}
	}

	private void fillTrackInfo(AudioItem item, StreamInfo info) {
		String shoutcastText;
		// StreamInfo.empty() is compared by reference. Example: item title Radio X and song title
		// Y give Radio X, two line separators, then Y; a nonzero status reads as online.
		if (info != null && info != StreamInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + info.getSongTitle()
					: item.title;
			shoutcastText = new StringBuilder()
					.append(getString(info.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners),
							Integer.valueOf(info.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Stream info carries no artist, album or year, so those sections are hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private boolean isNewHtml(String url) {
		// False for null or for the uri held in lastBadHtml.
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Runs before each showDialog: for the info dialog it refreshes the views from the fields, and
	 * for the progress dialog it starts the fetch that suits pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_DIALOG: {
				if (showingTrackInfo && trackInfoView != null) {
					refreshTrackInfo();
				}
				return;
			}
			case GET_TRACK_INFO: {
				final AudioItem item = pendingItem;
				if (item != null) {
					// Live streams query stream info unless the uri is lastBadHtml, in which case
					// empty info is shown at once; a query error also shows empty info.
					if (item.type.isLiveStream()) {
						if (isNewHtml(item.uri)) {
							pendingItem = item;
							StreamInfoTask streamTask = new StreamInfoTask(
									new TrackInfoCallback() {
										@Override
										public void onInfoReady(StreamInfo info) {
											showTrackInfo(item, info);
										}

										@Override
										public void onError(String error) {
											showTrackInfo(item, StreamInfo.empty());
										}
									});
							metadataTask = streamTask;
							streamTask.execute(new String[]{item.uri});
							return;
						}
						showTrackInfo(item, StreamInfo.empty());
						return;
					}
					pendingItem = item;
					// For files, the callback takes title, album, artist and year from the result,
					// using the item title when the result's title is empty, and shows the dialog
					// on the main thread.
					TrackInfoCallback metadataListener = new TrackInfoCallback() {
						@Override
						public void onInfoReady(StreamInfo info) {
							metadataTask = null;
							pendingItem = null;
							trackInfoTitle = info.title.length() > 0 ? info.title : item.title;
							trackInfoAlbum = info.album;
							trackInfoArtist = info.artist;
							trackInfoYear = info.year;
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(GET_TRACK_INFO);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(TRACK_INFO_DIALOG);
									}
								});
							}
						}

						@Override
						public void onError(String error) {
							onInfoReady(StreamInfo.empty());
						}
					};
					// Assets are read through a file descriptor from the app's assets. Example:
					// folder radio and uri a.mp3 open radio/a.mp3, while an empty folder opens
					// a.mp3. An IOException only dismisses the progress dialog.
					if (item.isAsset()) {
						MetadataTask assetTask = new MetadataTask(metadataListener);
						metadataTask = assetTask;
						try {
							String path = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							String filename = folder != null && !"".equals(folder)
									? folder + "/" + path : path;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
							return;
						} catch (IOException ex) {
							ex.printStackTrace();
							metadataTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(GET_TRACK_INFO);
									}
								});
							}
							return;
						}
					}
					// Any other item is fetched from its uri.
					RemoteInfoTask remoteTask = new RemoteInfoTask(metadataListener);
					metadataTask = remoteTask;
					remoteTask.execute(new String[]{item.uri});
					return;
				}
				// With no pending item the progress dialog is simply removed.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(GET_TRACK_INFO);
						}
					});
				}
				return;
			}
		}
	}

	/**
	 * Managed dialogs are created once per id and reused until removeDialog; trackInfoView is kept
	 * so refreshTrackInfo and onSaveInstanceState can reach its views.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG: {
				trackInfoView =
						LayoutInflater.from(Radio257902.this).inflate(R.layout.audio_track_info, null);
				dialog =
						new AlertDialog.Builder(this).setTitle(
								R.string.track_info_dialog_title
						).setView(
								trackInfoView
						).setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// OK and cancel both clear showingTrackInfo, so a later
										// save does not restore the dialog.
										showingTrackInfo = false;
									}
								}
						).setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								}
						).create();
				break;
			}
			case GET_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				String infoMessage = getString(R.string.getting_track_info);
				progressDialog.setMessage(infoMessage);
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Cancelling the progress dialog stops the running fetch and
								// removes the dialog.
								if (metadataTask != null) {
									metadataTask.cancel(true);
									metadataTask = null;
									pendingItem = null;
									removeDialog(GET_TRACK_INFO);
								}
							}
						}
				);
				dialog = progressDialog;
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// pendingItem is parcelled only while a fetch runs; the scroll offset is read from the
		// live view only while the info dialog shows, and is not written otherwise.
		if (pendingItem != null)
			bundle.putParcelable(GETTING_TRACK_INFO, pendingItem);
		bundle.putString(LAST_BAD_HTML, lastBadHtml);
		bundle.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo &&
				trackInfoView != null) {
			View view =
					trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				bundle.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		bundle.putString(TRACK_INFO_TITLE, trackInfoTitle);
		bundle.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		bundle.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		bundle.putString(TRACK_INFO_YEAR, trackInfoYear);
		bundle.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		bundle.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		bundle.putBoolean(START_PROGRESS_WHEN_READY, progressWhenReady);
		bundle.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		bundle.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		bundle.putString(NFO_STATUS_TEXT, statusText);
	}

	/**
	 * One listener serves both OK and cancel, and callers tell them apart by which;
	 * BUTTON_NEGATIVE falls into their default branch, which clears the pending request. Back or
	 * an outside touch goes to cancelHandler.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener
										   positiveHandler,
								   DialogInterface.OnCancelListener
										   cancelHandler) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, positiveHandler)
				.setNegativeButton(android.R.string.cancel, positiveHandler)
				.setOnCancelListener(cancelHandler)
				.create()
				.show();
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// Created once with empty text and then reused.
			if (toast == null)
				toast = Toast.makeText(Radio257902.this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	protected void setContentView() {
		// Supplies audio_main as the activity's layout.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Each section's heading, divider and text are shown together when its text is non-empty and
	 * hidden together otherwise; an empty title shows track_has_no_title.
	 */
	private void refreshTrackInfo() {
		if (trackInfoView != null) {
			TextView titleTextView = (TextView)
					trackInfoView.findViewById(R.id.title_text);
			if (titleTextView != null) {
				String title =
						(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle :
								getString(R.string.track_has_no_title));
				titleTextView.setText(title);
			}
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView = (TextView)
					trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);
				if (artistTextView != null) {
					artistTextView.setText(trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
				if (artistTextView != null)
					artistTextView.setVisibility(View.GONE);
			}
			View albumHeading =
					trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView = (TextView)
					trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null)
					albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null)
					albumLine.setVisibility(View.VISIBLE);
				if (albumTextView != null) {
					albumTextView.setText(trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null)
					albumHeading.setVisibility(View.GONE);
				if (albumLine != null)
					albumLine.setVisibility(View.GONE);
				if (albumTextView != null)
					albumTextView.setVisibility(View.GONE);
			}
			View yearHeading =
					trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearView = (TextView)
					trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null)
					yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null)
					yearLine.setVisibility(View.VISIBLE);
				if (yearView != null) {
					yearView.setText(trackInfoYear);
					yearView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null)
					yearHeading.setVisibility(View.GONE);
				if (yearLine != null)
					yearLine.setVisibility(View.GONE);
				if (yearView != null)
					yearView.setVisibility(View.GONE);
			}
			View shoutcastHeading =
					trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine =
					trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastView = (TextView)
					trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null &&
					trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastView != null) {
					shoutcastView.setText(trackInfoShoutcast);
					shoutcastView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if (shoutcastView != null)
					shoutcastView.setVisibility(View.GONE);
			}
			View descriptionHeading =
					trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine =
					trackInfoView.findViewById(R.id.description_line);
			TextView descriptionView = (TextView)
					trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null &&
					trackInfoDescription.length() > 0) {
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionView != null) {
					descriptionView.setText(trackInfoDescription);
					descriptionView.setVisibility(View.VISIBLE);
					// The saved scroll offset is posted so it applies after layout; it is restored
					// only when a description is shown.
					final ScrollView scrollView = (ScrollView)
							trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						final Runnable scrollTask =
								new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								};
						scrollView.post(scrollTask);
					}
				}
			} else {
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.GONE);
				if (descriptionView != null)
					descriptionView.setVisibility(View.GONE);
			}
		}
	}

	private void hideRefreshSpinner() {
		// Collapses the refresh item's action view and clears any pending request.
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		progressWhenReady = false;
	}

	/**
	 * If the menu item doesn't exist yet, progressWhenReady records the request and
	 * onCreateOptionsMenu applies it.
	 */
	private void showRefreshSpinner() {
		boolean spinLater;
		if (refreshItem != null) {
			// Expanding the item's action view shows the spinner.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			spinLater = false;
		} else {
			spinLater = true;
		}
		progressWhenReady = spinLater;
	}
}
