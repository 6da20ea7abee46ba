/*
 * Shows one playlist in a RecyclerView and drives its playback through a bound AudioService, while
 * a bound AudioCacheService keeps per-track download and play states. The playlist is either built
 * at once from resource arrays or, when expandable, loaded or expanded by the
 * Radio257905_PlaylistManager service, whose broadcasts install it both here and in the audio
 * service. onStart binds both services and registers three local receivers, and onStop undoes
 * this, so most uses check the service fields for null. Playback broadcasts touch the controls
 * only while the service plays this same playlist. Row taps and context menu groups start tracks,
 * downloads, sharing, ringtone setting or a track info fetch.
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
 * Serves as the click listener for its own play, pause and stop buttons, and as the adapter's
 * listener for row taps and row context menus, so PlaylistAdapter calls back into onItemClick and
 * onCreateTrackMenu.
 */
public class Radio257905 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
	private static boolean analyticsEnabled = true;
	/**
	 * Static, so every instance shares one helper; in this class it is used only to answer
	 * isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

	/**
	 * Background pass that brings the cache service's per-track records in line with the files on
	 * disk and, when the audio service is bound, with what it is playing. Its result is a Boolean
	 * telling onPostExecute whether the list must be redrawn. It reads everything through _parent,
	 * so startCacheSync must set that field before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by startCacheSync before execute; doInBackground dereferences it without a null
		 * check.
		 */
		Radio257905 _parent;

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Picks one of two passes: with the audio service bound it also starts queued downloads
		 * and corrects playing states, without it only the saved and downloaded flags are checked.
		 * isCancelled is tested before each item, so a cancelled pass stops between items rather
		 * than mid-update. Null playlist items are skipped.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = _parent.playlist;
			boolean refreshView = false;
			if (currentPlaylist != null && _parent.audioCacheService != null) {
				// Read once per pass, so a change in download permission during the loop takes
				// effect only on the next sync.
				boolean autoCacheDue = NetworkState.isDownloadAllowed();
				if (_parent.audioService != null) {
					//sync using audio service
					boolean same = _parent.playlist.isSameAs(_parent.audioService.getPlaylist());
					AudioItem currentItem = (same ? _parent.audioService.getCurrentItem() : AudioItem.empty());
					// The item count is taken once; the index runs from 0 to n - 1 over this
					// activity's playlist, not the service's copy.
					int n = _parent.playlist.size();
					for (int i = 0; !isCancelled() && i < n; i++) {
						AudioItem item = _parent.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						// The track uri is the key for every cache service call in this pass.
						String id = item.uri;
						boolean isCurrent = item.isSameAs(currentItem);
						if (_parent.audioCacheService.isTracked(id)) {
							// getItem is called only after isTracked returned true for the same
							// id, so ci is read without a null check.
							CacheItem ci = _parent.audioCacheService.getItem(id);
							// A saved entry stays saved only with its file present. If it is
							// missing, the flag is cleared and the list redrawn.
							if (ci.saved) {
								//file is listed as saved, check if it is present
								if (!_parent.isCacheFilePresent(ci.fileName)) {
									// Clearing the saved flag changes how the row is drawn, hence
									// the redraw request.
									_parent.audioCacheService.setItemSaved(id, false);
									refreshView = true;
								}
							} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
								//file is downloaded but not listed as saved
								if (_parent.isCacheFilePresent(ci.fileName)) {
									// A downloaded record whose file exists is promoted to saved;
									// if the file is gone the status drops back to NONE. Either
									// way the row changes.
									_parent.audioCacheService.setItemSaved(id, true);
								} else {
									//not found, back to previous state
									_parent.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
								}
								refreshView = true;
							}
							// Second step for the same record: queued items may start downloading,
							// and stale playback states are corrected.
							CacheItem.CacheState state = ci.state;
							if (autoCacheDue && state == CacheItem.CacheState.QUEUED) {
								// Only downloadable items that are not live streams are sent to
								// downloadFile; a queued live stream stays queued.
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									_parent.audioCacheService.downloadFile(item.uri);
								}
							} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								// Example: row 3 is recorded as STREAMING but the service now
								// plays row 5 of this list, so isCurrent is false for row 3 and it
								// is set to STOPPED.
								if (!same || !isCurrent) {
									//still marked as playing
									_parent.audioCacheService.setItemStatus(id, CacheItem.CacheState.STOPPED);
									refreshView = true;
								}
							}
						}
						//update active item status
						if (same && isCurrent) {
							// The service state maps to a record state: playing and streaming
							// gives STREAMING, playing alone gives PLAYING, paused gives PAUSED,
							// and any other state gives null, which leaves the record unchanged
							// and requests no redraw.
							CacheItem.CacheState state = (_parent.audioService.isPlaying()
									? (_parent.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING)
									: (_parent.audioService.isPaused() ? CacheItem.CacheState.PAUSED : null));
							if (state != null) {
								_parent.audioCacheService.setItemStatus(id, state);
								refreshView = true;
							}
						}
					}
				} else {
					//check status against local files only
					int n = _parent.playlist.size();
					for (int i = 0; !isCancelled() && i < n; i++) {
						AudioItem item = _parent.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String id = item.uri;
						if (_parent.audioCacheService.isTracked(id)) {
							CacheItem ci = _parent.audioCacheService.getItem(id);
							if (ci.saved) {
								//file is listed as saved, check if it is present
								if (_parent.isCacheFilePresent(ci.fileName)) {
									// A saved record with its file present needs no change and
									// does not request a redraw.
									continue;
								}
								_parent.audioCacheService.setItemSaved(id, false);
							} else {
								// Records neither saved nor downloaded are left alone here.
								if (ci.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								//file is downloaded but not listed as saved
								if (_parent.isCacheFilePresent(ci.fileName)) {
									_parent.audioCacheService.setItemSaved(id, true);
								} else {
									//not found, back to previous state
									_parent.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
								}
							}
							// Reached only after one of the flag or status changes above.
							refreshView = true;
						}
					}
				}
			}
			// Boxed because the raw AsyncTask passes results as Object; onPostExecute casts it
			// back.
			return Boolean.valueOf(refreshView);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean b = (Boolean) result;
			if (!isCancelled() && b.booleanValue() && _parent.recyclerView != null) {
				RecyclerView.Adapter adapter = _parent.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle; saved across recreation and compared with the no_track
	 * string when playback stops.
	 */
	private String statusText;
	/**
	 * Set from the binder in serviceConnection and cleared in onDestroy; unbinding in onStop
	 * leaves the reference in place.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * At most one pass is kept here; startCacheSync cancels the previous one and onStop cancels
	 * and clears it.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog each time the dialog
	 * is shown.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info text, saved while the dialog is visible and reapplied after
	 * recreation; reset to 0 for each newly fetched track.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings hold what dialog 2 shows; setTrackInfo fills them and
	 * onSaveInstanceState and onCreate carry them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while dialog 3 shows; it is saved as a Parcelable so the
	 * fetch can start again after recreation, and showTrackInfo clears it once a result arrives.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running info fetch, cancelled when dialog 3 is cancelled and in onDestroy.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Restored and saved under the key LastBad7Html; isDifferentFromLast compares a uri against it
	 * before reading live stream metadata.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that the manager service expands; decides
	 * between loading and direct building, and whether onStop and onRestart save or reload.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch not started from a notification; consumed once, by
	 * refreshPlaylistView or onServiceConnected, to auto play the first track.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until the options menu exists, and kept null when the refresh item is removed from the
	 * menu.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a progress request made before the menu existed, so onCreateOptionsMenu can start
	 * it; also saved across recreation.
	 */
	private boolean refreshProgress;
	/**
	 * Keeps the refresh item in the options menu; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * The playlist shown in the list; it may be replaced by the service's copy on connect or by a
	 * newly loaded or expanded playlist.
	 */
	private Playlist playlist;
	private CacheLoader cacheRequest;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton, pauseButton, stopButton;
	/**
	 * -1 until onCreate looks up the app name resource, which is used as fallback share text.
	 */
	int appNameId = -1;
	/**
	 * pendingPermissionType and pendingItemId carry a ringtone request through the permission
	 * dialogs and the system settings screen; -1 in either means no request is pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingItemId = -1;
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * One Toast is reused so a new message replaces the one showing instead of queueing behind it.
	 */
	private Toast toast = null;
	private int toolbarTextColor = -536870913;
	private int controlColor = -536870913;
	/**
	 * serviceBinding blocks a second bindService in onStart while a bind started by playTrack or
	 * onStart is still in flight.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Nothing in this class sets these three flags, so as initialised the row menu offers only
	 * track info and share.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * The visibility the next blink tick applies to the time text.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the main thread even when a fetch
	 * callback arrives elsewhere.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Row index from the AutoPlayTrack intent extra on first creation, or -1; cleared once used so
	 * a later refresh or reconnect does not play it again.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder exposes the service through serviceRef; later code checks audioService
			// for null before use.
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceRef.get();
			serviceBound = true;
			// Resolves the controls as soon as the service is known, then starts the blink if this
			// playlist is paused.
			isTimeDisplayEnabled();
			updateControls();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// Reconciles the two copies: if the service holds a non-empty playlist equal to this
			// one, its copy replaces the local one so both share the same current index and state;
			// if it holds none or an empty one, the local playlist is handed over.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// A non-empty service playlist that differs from this one is left alone, so
					// connecting never takes over another screen's playback.
					if (playlist.isSameAs(servicePlaylist)) {
						//keep the service's copy of this playlist
						playlist = servicePlaylist;
						// playerType is set before setAutoPlay, as at every setAutoPlay call in this
						// class.
						audioService.playerType = 3;
						audioService.setAutoPlay(isCacheEnabled());
						isCacheEnabled();
						// recyclerView is set in onCreate, which runs before any bind, so it is
						// read without a null check.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCacheEnabled());
				}
				isCacheEnabled();
				// An explicit AutoPlayTrack index wins over the pending first-track auto play.
				// Both are cleared once used, so a later reconnect does not play again. As in
				// refreshPlaylistView, playback already running is not interrupted.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				// Example: the service is paused on another playlist and autoPlayTrack is 2, so
				// canAutoPlay is true and row 2 starts; if it were playing, nothing starts but
				// both auto play markers are still cleared.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
					// Returning here skips the first-track auto play below, which was cleared
					// above.
					return;
				}
				if (autoPlayPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			// The cache service is set up with both file names before the first sync pass reads
			// records through it.
			audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService
					.requestLoad("Radio257905_cache.dat");
			isCacheEnabled();
			// Each new connection starts a fresh pass; PlaylistManagerReceiver starts another when
			// a playlist loads while bound.
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// audioCacheService keeps its last value, so isCacheFilePresent and the context
			// actions may still call it after a disconnect.
			cacheRequest = null;
			isCacheEnabled();
		}
	};

	//toggles the time display while paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick shows the time if blinkVisible was set and hides it otherwise, then flips
			// the flag, so the text alternates at the BlinkTimer's rate until stopBlinking makes
			// it visible again.
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// Updates the seek bar and time once, then reposts itself after 1000 ms only while the
			// service is playing, so the chain ends by itself when playback stops. A position of
			// -1 shows 0:00.
			if (audioService != null) {
				if (seekBar != null) {
					int timeSecs = audioService.getPosition();
					if (timeSecs != -1) {
						seekBar.setProgress(timeSecs);
						setTimeText(TimeFormatter.format(timeSecs));
					} else {
						seekBar.setProgress(timeSecs);
						setTimeText("0:00");
					}
					boolean isPlaying = audioService.isPlaying();
					if (isPlaying) {
						// updateControls removes pending callbacks before posting, which keeps a
						// single chain when both paths post.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					isTimeDisplayEnabled();
					int timeSecs = audioService.getPosition();
					if (timeSecs != -1) {
						setTimeText(TimeFormatter.format(timeSecs));
					} else {
						setTimeText("0:00");
					}
					boolean isPlaying = audioService.isPlaying();
					if (isPlaying) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	private static String getAnalyticsEventName() {
		// Yields radio_event, since the whole string is lowercased after joining.
		return ("Radio" + "_event").toLowerCase();
	}

	private static boolean isDownloadEnabled() {
		return false;
	}

	private static boolean isTimeDisplayEnabled() {
		return true;
	}

	private static boolean isNowPlayingEnabled() {
		return true;
	}

	/**
	 * setAutoPlay() receives this value, so this screen never turns the service's auto play on.
	 */
	private static boolean isCacheEnabled() {
		return false;
	}

	/**
	 * Repeat mode applied to every newly loaded or expanded playlist in PlaylistManagerReceiver,
	 * so a saved REPEAT_MODE preference is not carried into a reload.
	 */
	private static Playlist.RepeatMode REPEAT_OFF() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Builds share text from an item. Example: title Song, no album, artist Band, year 1999 gives
	 * Song (Band, 1999); a remote item then has a space and its uri added. With no title the uri
	 * alone is used, and a null item gives an empty string, all passed into the listening_to
	 * format.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Details are joined with commas in album, artist, year order, and only present
				// parts appear.
				if (hasAlbum || hasArtist || hasYear) {
					String details = title + " (";
					if (hasAlbum) {
						details += album;
						if (hasArtist) {
							details += ", " + artist;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasArtist) {
						details += artist;
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details += year;
					}
					title = details + ")";
				}
				if (item.isRemote()) {
					nowPlaying = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					nowPlaying = title;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				//use uri if no title present
				nowPlaying = item.uri;
			}
		}
		// The built text fills the listening_to string's format argument.
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Stores the request first so dialog callbacks and onRequestPermissionsResult can read it.
	 * Without storage write permission it either shows a rationale dialog or asks directly, using
	 * audioType as the request code; with it, the item is set at once and the pending values
	 * cleared.
	 */
	private void requestRingtonePermission(int audioType, int itemId) {
		pendingPermissionType = audioType;
		pendingItemId = itemId;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// verify reason for request
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(
							this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// confirm reason for request
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog, int which) {
								switch (which) {
								// OK on the rationale dialog requests the permission with the
								// stored type as request code, so the result arrives under the
								// same code 1, 2 or 3.
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(
													Radio257905.this,
													new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
													pendingPermissionType);
									break;
								// Cancel or any other button drops the request.
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionType = -1;
									pendingItemId = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingItemId = -1;
							}
						});
				return;
			}
			// audioType doubles as the permission request code; onRequestPermissionsResult maps
			// codes 1, 2 and 3 back to the same sound types.
			ActivityCompat
					.requestPermissions(
							this,
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							audioType);
			return;
		}
		// Types 1, 2 and 3 map to ringtone, notification and alarm; any other value sets nothing
		// but still clears the pending request.
		switch (audioType) {
		case 1:
			setAsAudio(itemId, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setAsAudio(itemId, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setAsAudio(itemId, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingPermissionType = -1;
		pendingItemId = -1;
	}

	/**
	 * Asks the manager service to load the saved playlist file, passing maxAgeMillis through; the
	 * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.mivorio.dev665279.app975260.Radio257905.PlaylistManager.action.LOAD",
				null, this, Radio257905_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",
				"Radio257905_playlist.json");
		intent.putExtra(
				"com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Called from the fetch callbacks. The pending item and task are cleared first so
	 * onSaveInstanceState stops saving the item, then the dialog swap runs through the handler on
	 * the main thread: the progress dialog 3 is removed and dialog 2 shown with fresh fields.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		pendingTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLast(item.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem item, StreamInfo streamInfo) {
		String shoutcastText;
		// Without stream info, or for an item that is not a live stream, the title is the item
		// title and the stream section stays empty.
		if (streamInfo == null || streamInfo == StreamInfo.empty() || !item.type.isLiveStream()) {
			// Stream info counts only for live stream items; StreamInfo.empty() is compared by
			// identity.
			trackInfoTitle = item.title;
			shoutcastText = "";
		} else {
			// The platform line separator is used twice to leave a blank line. Example: item title
			// Station and song title Tune give Station, a blank line, then Tune.
			String newsection = System.getProperty("line.separator");
			if (streamInfo.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newsection + newsection + streamInfo.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// Any non-zero status counts as online; the listener counts and bitrate fill the
			// format arguments of the metadata strings, one per line.
			shoutcastText = (streamInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newsection
					+ getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
					+ newsection + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
					+ newsection + getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
					+ newsection + getString(R.string.metadata_bitrate, streamInfo.bitrate);
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year come from the stream info whenever it is non-null, including
		// StreamInfo.empty() and non-live items; a null stream info gives empty strings.
		trackInfoArtist = streamInfo != null ? streamInfo.artist : "";
		trackInfoAlbum = streamInfo != null ? streamInfo.album : "";
		trackInfoYear = streamInfo != null ? streamInfo.year : "";
		trackInfoDescription = item.description;
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// The same click listener handles both buttons and tells them apart by the which argument;
		// the cancel listener covers back and outside taps.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * show means the pause button is visible and play hidden; it is forced false unless the
	 * service plays this playlist. Both buttons are looked up on first use and cached.
	 */
	private void updatePlayPauseButtons(boolean show) {
		show = (show && isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when the cache service is missing or the name is null or empty; otherwise checks the
	 * file at the path the service builds for that name. Called from the CacheSyncTask thread as
	 * well.
	 */
	private boolean isCacheFilePresent(String id) {
		return audioCacheService != null && id != null && id.length() > 0
				&& new File(audioCacheService.getCachePath(id)).exists();
	}

	// Checks the cache records of the playlist's items against the files on disk, in place of a
	// check that is still running
	private void startCacheSync() {
		if (cacheSyncTask != null) {
			// A cancelled AsyncTask skips onPostExecute, so a replaced pass cannot redraw the
			// list.
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask._parent = this;
		cacheSyncTask.execute();
	}

	/**
	 * False for a null uri; otherwise true unless the uri equals lastBadHtml. Dialog 3 skips the
	 * live stream metadata read when this is false.
	 */
	private boolean isDifferentFromLast(String uri) {
		return (uri != null && !uri.equals(lastBadHtml));
	}

	/**
	 * Shows a confirmation and, on OK, opens the system write-settings screen for this package
	 * with request code 50; onActivityResult then continues with requestRingtonePermission if
	 * writing is now allowed.
	 */
	private void requestSettingsPermission(int audioType, final int itemId) {
		pendingPermissionType = audioType;
		pendingItemId = itemId;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri
									.parse("package:com.mivorio.dev665279.app975260"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingItemId = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingItemId = -1;
					}
				});
	}

	//carries the current track position over to a newly loaded copy of the service's playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		// A service playing an unrelated playlist is left untouched by the early return. Otherwise
		// the service's current position is carried into newPlaylist and newPlaylist is handed to
		// the service, also when the service has no playlist yet.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is kept when its item is still the service's current
					// item; otherwise the current item is searched in newPlaylist by item, then by
					// uri. Example: the current track sat at index 4 before a reload and is now at
					// index 2, so the new playlist's current index becomes 2.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index not valid in the new playlist, such as -1 when the track is gone,
					// leaves its current index as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied whenever the service has a playlist, also when the
				// lists already match.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void showToast(String text) {
		// Null or empty text shows nothing.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * A textColor of -1 takes the text color from the toolbar theme; if that theme attribute does
	 * not resolve, toolbarTextColor keeps its previous value. The chosen color tints the play,
	 * pause and stop icons with SRC_IN and colors the title and time text.
	 */
	private void applyToolbarColor(int textColor) {
		ImageView iv;
		if (textColor == -1) {
			int themeId = ThemeUtils.resolveAttribute(this,
					R.attr.toolbar_theme);
			if (themeId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils
						.getThemedContext(this, themeId));
				toolbarTextColor = textColor;
			}
		} else {
			toolbarTextColor = textColor;
		}
		// controlColor starts as the text color and is replaced by the theme's accent color
		// whenever the toolbar theme resolves.
		controlColor = toolbarTextColor;
		int themeId = ThemeUtils.resolveAttribute(this,
				R.attr.toolbar_theme);
		if (themeId != 0) {
			controlColor = ThemeUtils.getAccentColor(ThemeUtils
					.getThemedContext(this, themeId), toolbarTextColor);
		}
		iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(toolbarTextColor,
					PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(toolbarTextColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(toolbarTextColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(toolbarTextColor);
		}
		iv = (ImageView) findViewById(R.id.stop);
		if (iv != null) {
			iv.setColorFilter(toolbarTextColor,
					PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid row, not a live
	 * stream, and telephony for ringtones; each failure shows a toast and stops. On success
	 * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsAudio(int itemId, int audioType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				return;
			}
			AudioItem track;
			if (playlist.isValidIndex(itemId)) {
				track = playlist.getItem(itemId);
			} else {
				track = null;
			}
			if (track == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}
			if (track.type.isLiveStream()) {
				//cannot set a live stream as a ringtone/alarm/notification
				Toast.makeText(
						this,
						getString(R.string.unable_to_set_live_stream,
								getAudioTypeName(audioType)), Toast.LENGTH_LONG)
						.show();
				return;
			}
			if (!hasTelephony() && audioType == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
				return;
			}
			Intent intent = new Intent(this,
					SetRingtoneService.class);
			intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM", track);
			intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE", audioType);
			startService(intent);
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getAudioTypeName(audioType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTimeText(String time) {
		// The view is looked up on first use and cached; onStop does not clear it.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	/**
	 * Makes itemId the playlist's current row, then, if the adapter has that item and the service
	 * is known, hands the playlist to the service and starts its play action with TRACK_INDEX. The
	 * adapter is read through recyclerView without a null check.
	 */
	private void playTrack(int itemId) {
		if (playlist != null) {
			playlist.setCurrentIndex(itemId);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(itemId) : null);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			//always call prepare after changing player type or playlist
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", itemId);
			startService(intent);
			// Clearing the cached title view makes the next updateControls fetch the service's
			// now-playing text again.
			trackTitleView = null;
			// When not bound, binding with the same intent defers updateControls to
			// onServiceConnected, which is why this returns early.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection,
						Context.BIND_AUTO_CREATE);
				return;
			}
			updateControls();
		}
	}

	private void setTrackTitle(String title) {
		// statusText is kept even when the view is missing, so the text survives recreation.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
	 * for any other value.
	 */
	private String getAudioTypeName(int audioType) {
		int resId;
		switch (audioType) {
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
			throw new IllegalArgumentException(
					"Invalid type: " + audioType);
		}
		return getString(resId);
	}

	/**
	 * Publishes a playlist built with the same path, source, modes and id as the direct build in
	 * onCreate, then starts EXPAND with the resource array ids; the manager saves after expanding
	 * and broadcasts PLAYLIST_EXPANDED, which hides the refresh progress shown here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev665279.app975260.Radio257905.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Radio257905_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio257905/radio_playlist_975260_665279_257905";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		// This local playlist shadows the field, which keeps its current value until the broadcast
		// arrives.
		Playlist playlist = builder.build();
		Radio257905_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio257905_track_files);
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio257905_track_titles);
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio257905_track_descriptions);
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio257905_track_types);
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",
				"Radio257905_playlist.json");
		intent.putExtra(
				"com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	private void refreshPlaylistView() {
		// Returns before any auto play if the view is missing.
		if (recyclerView == null) {
			return;
		}
		// The first call creates the adapter with this activity as all three listeners; later
		// calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView
					.setAdapter(new PlaylistAdapter(
							this,
							this,
							this,
							playlist,
							R.layout.audio_list_row_radio257905));
		} else {
			//update adapter existing playlist view with new data
			PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// listIndex is the first fully visible row saved by savePlaylistState, 0 when absent.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int i = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(i);
			}
		}
		// Without a service nothing is consumed here, so onServiceConnected can still use
		// autoPlayTrack or autoPlayPending later.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				//called from some intents with an auto play track index
				boolean same = playlist
						.isSameAs(audioService.getPlaylist());
				// Auto play starts only while the service is stopped or paused on another
				// playlist, so playback already running is not interrupted.
				if ((audioService.isStopped()) || (audioService.isPaused() && !same)) {
					// Example: the service is stopped and autoPlayTrack is 4, so row 4 plays;
					// either way the index is cleared, and autoPlayPending is cleared below too.
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With no pending first-track auto play there is nothing more to do.
				if (!autoPlayPending) {
					return;
				}
				boolean same = playlist
						.isSameAs(audioService.getPlaylist());
				if ((audioService.isStopped()) || (audioService.isPaused() && !same)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * A named preference file rather than this activity's own getPreferences file; it holds
	 * PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences(
				"com.mivorio.dev665279.app975260.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Resolution order: saved PLAYLIST_MODE preference, then the local playlist's mode, then the
	 * service's, then SEQUENTIAL. valueOf throws if the saved name matches no ShuffleMode.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAudioPreferences();
		String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (modeName != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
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

	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Both the local and the service playlist get the mode, which matters when they are
		// different objects, and the choice is saved with commit, which writes before returning.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The service takes the mode through its setter, the local playlist by direct assignment;
		// the preference is saved as well.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void savePlaylistState() {
		if (layoutManager != null) {
			// Returns -1 when no row is fully visible, which is stored as 0 so the restored scroll
			// position is always a valid row.
			int listIndex = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// playerState and currentTrack are written alongside listIndex; in this
						// class only listIndex is read back.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// Gate for every UI update from the service: true only when both exist and the service's
		// playlist equals this one.
		return (audioService != null && playlist != null && playlist
				.isSameAs(audioService.getPlaylist()));
	}

	private void stopBlinking() {
		// Stops the blink and leaves the time visible, whatever phase the blink was in.
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private boolean canWriteSettings() {
		// From Android M writing system settings needs a user grant; before it the manifest
		// permission suffices, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only a PHONE_TYPE_NONE result
		// blocks ringtone entries and setting a ringtone.
		return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void showRefreshAction() {
		// Without a menu item the request is remembered in refreshProgress and started by
		// onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgress = false;
		} else {
			//menu not created yet, start when it is
			refreshProgress = true;
		}
	}

	private void resetProgress() {
		// The seek bar is looked up lazily; onStop clears it so it is found again.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void hideRefreshAction() {
		// Also drops any deferred start, so a later menu creation does not show progress.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgress = false;
	}

	private void updateControls() {
		// Acts only while the service plays this playlist. The title is fetched only when the
		// cached title view is null, which playTrack and onStop arrange.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				//track position
				int timeSecs = audioService.getPosition();
				setTimeText((timeSecs != -1 ? TimeFormatter.format(timeSecs)
						: "0:00"));
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						// Removing first keeps a single progress chain when this runs while one is
						// already posted.
						timeCurrentView.removeCallbacks(progressRunnable);
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			} else {
				//track loading...
				setTimeText("0:00");
			}
			boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons(isPlaying);
		}
	}

	private void savePlaylist() {
		// Publishes the current playlist in the manager's static slot before starting SAVE, since
		// the intent carries only the file name.
		Intent intent = new Intent(
				"com.mivorio.dev665279.app975260.Radio257905.PlaylistManager.action.SAVE",
				null, this, Radio257905_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",
				"Radio257905_playlist.json");
		Radio257905_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indices, such as RecyclerView.NO_POSITION, are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		// These results are not used.
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item == null) {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			} else {
				menu.setHeaderTitle(item.title);
				menu.add(6, position,
								0,
								R.string.audio_context_menu_track_info);
			}
			// Ringtone entries also need telephony, matching the check in setAsAudio.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio257905_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Passes the fixed key material to the shared helper.
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request code 50 comes from requestSettingsPermission; if writing is now allowed, the
		// stored request moves on to the storage permission step, otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingItemId != -1) {
					requestRingtonePermission(pendingPermissionType, pendingItemId);
				}
			} else {
				pendingPermissionType = -1;
				pendingItemId = -1;
			}
		}
		// The base class still sees every result.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			// Play resumes at the playlist's current row, or 0 without a playlist; PLAYER_TYPE
			// carries the same value 3 given to the service's playerType field.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;
			// When the service is not on this playlist, previous and next only move the local
			// current row and redraw, without starting playback.
			case R.id.prev:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				// Toggles between SEQUENTIAL and SHUFFLE based on the mode getPlaylistMode
				// resolves, not only the local playlist's field.
				Playlist.ShuffleMode mode = getPlaylistMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or repeat
				// mode counts as OFF.
				switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
			default:
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row position set in onCreateTrackMenu; -1 means the item did not
		// come from a row menu.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Track info stores the item and shows progress dialog 3, whose onPrepareDialog starts the
		// fetch.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem songItem = playlist.getItem(position);
				if (songItem != null) {
					songItem.type.isLiveStream();
					pendingTrackInfoItem = songItem;
					showDialog(3);
				}
			}
			return true;
		}
		// A known group that breaks out of this switch still reaches the final return true, so it
		// is consumed without going to the base class; only unknown groups go there.
		switch (groupId) {
		case 1:
			if (ringtoneEnabled) {
				// When system settings cannot be written yet, that grant is asked for first and
				// the storage permission step follows in onActivityResult.
				if (canWriteSettings()) {
					requestRingtonePermission(1, position);
				} else {
					requestSettingsPermission(1, position);
				}
				return true;
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(2, position);
				} else {
					requestSettingsPermission(2, position);
				}
				return true;
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(3, position);
				} else {
					requestSettingsPermission(3, position);
				}
				return true;
			}
			break;
		case 4:
			if (shareEnabled) {
				Intent shareIntent = null;
				if (playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				} else {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						String trackName = buildNowPlayingText(track);
						// Falls back to the app name when the built text is empty.
						if (trackName.length() == 0) {
							trackName = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
						}
						shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackName);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
					return true;
				}
			}
			break;
		case 11:
			//download the track and play it when done
			if (playlist != null) {
				AudioItem track = playlist.getItem(position);
				if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = track.title;
					Intent playIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}
					playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX",
							Radio257905_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TITLE", title);
					}
					// A fixed list is saved here, as the load intent reads its file.
					if (!playlistExpandable) {
						savePlaylist();
					}
					Intent loadIntent = Radio257905_PlaylistManager.createLoadIntent(this,
							"Radio257905_playlist.json");
					playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (autoplayIntent != null) {
						// A bound cache service queues the download directly; otherwise the cache
						// service is started with the same uri, auto play flag and PendingIntent
						// as extras.
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(track.uri, false, true, autoplayIntent);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT",
									autoplayIntent);
							startService(downloadIntent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						return true;
					}
					// getService returned null; the entry is still consumed.
					Toast.makeText(this, R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
					return true;
				}
			}
			break;
		case 12:
			if (playlist != null) {
				AudioItem track = playlist.getItem(position);
				if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
					// Download without playing: direct call when bound, otherwise a DOWNLOAD
					// intent with AUTOPLAY false.
					if (audioCacheService != null) {
						audioCacheService.downloadFile(track.uri);
						return true;
					}
					Intent downloadIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", track.uri);
					downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", false);
					startService(downloadIntent);
					return true;
				}
			}
			break;
		case 13:
			// Cancelling needs the bound cache service; without it the entry falls through and is
			// still consumed.
			if (playlist != null && audioCacheService != null) {
				AudioItem track = playlist.getItem(position);
				if (track != null) {
					audioCacheService.cancelDownload(track.uri);
					return true;
				}
			}
			break;
		case 14:
		case 15:
			playTrack(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;
		case 16:
			// Pause and stop act only on the row that is the service's current track on this
			// playlist.
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(pauseIntent);
				return true;
			}
			break;
		case 17:
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(stopIntent);
				return true;
			}
			break;
		case 18:
			if (audioService != null && playlist != null) {
				boolean changed = false;
				// On the current track the service position and the cached progress are both
				// reset; on another row only the cached progress, which needs the cache service.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.resetPosition();
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(position), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getUri(position), 0);
					changed = true;
				}
				// The entry returns true here only when an adapter exists; otherwise it breaks and
				// reaches the final return true.
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		case 19:
			if (playlist != null) {
				AudioItem track = playlist.getItem(position);
				if (track != null) {
					// Deletion goes through the bound cache service or, when unbound, through a
					// DELETE intent.
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(track.uri);
						return true;
					}
					Intent deleteIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", track.uri);
					startService(deleteIntent);
					return true;
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up views before reading saved state, then chooses how the playlist arrives:
		// restored fields, auto play markers, then a load, a direct build, or waiting for a
		// running manager job.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio257905_activity_title);
		//use a view stub to position the audio controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// The inflated controls keep the root id from radio_controls instead of taking a new
			// one.
			stub.setInflatedId(View.NO_ID);
			// A null result hides the stub so no empty space is left.
			View controlsView = stub.inflate();
			//if controlsView was not successfully inflated then hide stub
			if (controlsView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The buttons are looked up and wired once; the click handler dispatches on view id.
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
		// Looked up without a null check; later code relies on it being present.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// use this setting to improve performance with items have fixed size
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}
		boolean pendingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Restores the values written by onSaveInstanceState under the same keys; the keys
			// must stay identical in both places.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				pendingTrackInfo = true;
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
				// Restores the title text immediately rather than waiting for the service.
				setTrackTitle(statusText);
			}
			refreshProgress = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// AutoPlayTrack is honoured only on a fresh launch, so recreation after rotation never
			// replays a track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Example: a notification tap sets fromNotification, so nothing auto plays; a normal first
		// launch sets the flag.
		autoPlayPending = (savedInstanceState == null && !fromNotification);
		// When the manager is idle the playlist is loaded or built here; otherwise its broadcast
		// will deliver it.
		if (!Radio257905_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio257905_track_types,
					R.array.Radio257905_track_files);
			// For an expandable list the max age is 86400000 ms, that is 24 × 60 × 60 × 1000,
			// unless a track info dialog is showing or pending, in which case 0 is passed.
			if (playlistExpandable) {
				needRefreshAction = true;
				//load the saved playlist, or expand it again once it is older than a day
				loadPlaylist(!showingTrackInfo && !pendingTrackInfo ? 86400000L
						: 0L);
			} else {
				//we can just build it immediately
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
						this);
				builder.path = "Radio257905/radio_playlist_975260_665279_257905";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
						this,
						R.array.Radio257905_track_files,
						R.array.Radio257905_track_titles,
						R.array.Radio257905_track_descriptions,
						R.array.Radio257905_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			//a load or expand is already running, the view is updated from its broadcast
			if (savedInstanceState == null) {
				// Without saved state these flags are worked out from the resources; with it they
				// were already restored above.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(
						this, R.array.Radio257905_track_types,
						R.array.Radio257905_track_files);
			}
			if (Radio257905_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// apply proper volume to correspond to audio stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 makes applyToolbarColor take the text color from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		android.support.v7.app.AlertDialog.Builder builder;
		switch (id) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			builder = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title).setView(
							trackInfoView);
			builder = builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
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
					});
			dialog = builder.create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling removes dialog 3 so onCreateDialog builds it again and
							// onPrepareDialog starts a new fetch next time.
							if (pendingTask != null) {
								//cancel pending task and let it clean up
								pendingTask.cancel(true);
								pendingTask = null;
								pendingTrackInfoItem = null;
								removeDialog(3);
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgress) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Uses the base class's three-argument overload with the inflated menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the banner again into the same layout used in onCreate.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Unbinding happens in onStop; here the fetch is cancelled, the service reference dropped
		// and the blink stopped.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		if (blinker != null) {
			blinker.stop();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId) {
		// Always answers with the no_current_track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			handled = true;
			// The scroll position is saved before expanding, so refreshPlaylistView can scroll
			// back to it afterwards.
			savePlaylistState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.share:
			handled = true;
			String trackName = "";
			// Share text prefers the service's now-playing text, skipping the no_track
			// placeholder, and adds the uri of a remote current item; without a track it uses the
			// local current row.
			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
					trackName = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (trackName.length() > 0) {
						trackName += " ";
					}
					trackName += currentItem.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					trackName = buildNowPlayingText(playlist.getCurrentItem());
				}
			}
			if (trackName.length() == 0) {
				trackName = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
			}
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackName);
			startActivity(shareIntent);
			break;
		// handled stays false for these, so the base class also receives them after the mode is
		// set.
		case R.id.shuffle_mode_off:
		case R.id.shuffle_mode_on:
			Playlist.ShuffleMode newMode = (itemId == R.id.shuffle_mode_off ? Playlist.ShuffleMode.SEQUENTIAL : Playlist.ShuffleMode.SHUFFLE);
			setPlaylistMode(newMode, null);
			break;
		case R.id.repeat_mode_off:
		case R.id.repeat_mode_single:
		case R.id.repeat_mode_all:
			// Repeat items are handled only with a playlist; otherwise they go to the base class.
			if (playlist != null) {
				Playlist.RepeatMode newRepeatMode;
				switch (itemId) {
				case R.id.repeat_mode_off:
				default:
					newRepeatMode = Playlist.RepeatMode.OFF;
					break;
				case R.id.repeat_mode_single:
					newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
					break;
				case R.id.repeat_mode_all:
					newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
					break;
				}
				setRepeatMode(newRepeatMode, null);
				handled = true;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		default:
			break;
		}
		if (!handled) {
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
		// Saves the scroll position each time the screen is paused.
		savePlaylistState();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (tv != null) {
					// An empty title shows the track_has_no_title string instead.
					tv.setText(trackInfoTitle != null
							&& trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the saved offset is applied after the new text has been
							// laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
			break;
		case 3:
			if (pendingTrackInfoItem != null) {
				final AudioItem item = pendingTrackInfoItem;
				// Live streams read metadata from the stream unless the uri equals lastBadHtml,
				// which shows empty info at once; other items read from an asset or a remote uri.
				// Every callback ends in showTrackInfo.
				if (item.type.isLiveStream()) {
					//live stream, read its metadata from the stream
					if (isDifferentFromLast(item.uri)) {
						pendingTrackInfoItem = item;
						String uri = item.uri;
						TrackInfoCallback metadataListener = new TrackInfoCallback() {
								@Override
								public void onInfoReady(
										StreamInfo streamInfo) {
									showTrackInfo(item, streamInfo);
								}

								@Override
								public void onError(String error) {
									showTrackInfo(item, StreamInfo.empty());
								}
							};
						// execute takes the stream uri; the task reports through the callback
						// above.
						pendingTask = new StreamInfoTask(metadataListener);
						((StreamInfoTask) pendingTask).execute(uri);
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					TrackInfoCallback listener = new TrackInfoCallback() {
							@Override
							public void onInfoReady(
									StreamInfo streamInfo) {
								showTrackInfo(item, streamInfo);
							}

							@Override
							public void onError(String error) {
								showTrackInfo(item, StreamInfo.empty());
							}
						};
					if (item.isAsset()) {
						//read the metadata from the asset file
						pendingTask = new MetadataTask(listener);
						// Example: folder radio and uri a.mp3 open the asset radio/a.mp3; an empty
						// or missing folder uses the uri alone.
						try {
							String assetName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								assetName = folder + "/" + assetName;
							}
							((MetadataTask) pendingTask).execute(getAssets().openFd(assetName));
						} catch (IOException e) {
							e.printStackTrace();
							// A failed open clears the pending fetch and posts an error toast.
							pendingTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
										@Override
										public void run() {
											showToast(item.title + ": " + getString(R.string.error_could_not_get_track_info));
										}
									});
							}
						}
					} else {
						// Any other item is fetched from its uri.
						pendingTask = new RemoteInfoTask(listener);
						((RemoteInfoTask) pendingTask).execute(item.uri);
					}
				}
			} else {
				//nothing to show
				if (handler != null) {
					// With no pending item, such as after a restore without one, the progress
					// dialog is removed on the next loop.
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// Codes 1, 2 and 3 are the audio types passed as request codes; an empty result array or a
		// denial sets nothing.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsAudio(pendingItemId, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsAudio(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsAudio(pendingItemId, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		// The pending request is cleared for every code, granted or not.
		pendingPermissionType = -1;
		pendingItemId = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists refresh here: an EXPANDED status expands again and SAVED reloads
		// with the one-day max age; other statuses do nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio257905_PlaylistManager.getStatus(this);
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
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// it.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item is saved only while a fetch runs, so onCreate restarts the fetch only
		// then.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while dialog 2 is visible; otherwise the last stored
		// value is not rewritten.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Read from preferences on every start.
		streamType = PodcastPreferences.getPlayerType(this);
		// The START intent carries the same player type value 3; serviceBinding blocks a second
		// bind until onStop resets it.
		if (!serviceBound && !serviceBinding) {
			//bind the audio service
			serviceBinding = true;
			Intent intent = new Intent(
					"com.mivorio.dev665279.app975260.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created only when null and registered with the local broadcast manager;
		// onStop unregisters and nulls all three, so they stay paired.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev665279.app975260.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev665279.app975260.Radio257905.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev665279.app975260.Radio257905.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev665279.app975260.Radio257905.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev665279.app975260.Radio257905.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev665279.app975260.Radio257905.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Runs before the service connects on a first start, in which case it does nothing until
		// onServiceConnected calls it again.
		updateControls();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable list is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && !Radio257905_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// serviceBinding is reset only together with serviceBound.
		if (serviceBound) {
			unbindService(serviceConnection);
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
		// Stops the progress chain so it does not run while the screen is hidden.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressRunnable);
		}
		// Dropping the cached views makes the next start look them up again and refetch the title.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// -1 means no background color; the foreground goes to applyToolbarColor, where -1 selects
		// the theme color.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev665279.app975260.Radio257905.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, since it compares against the old
				// playlist. Example: a service with no playlist counts as running, so it receives
				// the new list below.
				boolean isRunning = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = REPEAT_OFF();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio257905_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// Each loaded list starts with repeat off and the resolved shuffle mode.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					// Refreshing the view here may start a pending auto play.
					refreshPlaylistView();
					if (cacheBound) {
						startCacheSync();
					}
					// The loaded list is saved back through the manager.
					savePlaylist();
					if (isRunning) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isDownloadEnabled();
					isTimeDisplayEnabled();
					updateControls();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					isCacheEnabled();
				}
			} else if ("com.mivorio.dev665279.app975260.Radio257905.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist, so it is built by expanding.
				expandPlaylist();
			} else if ("com.mivorio.dev665279.app975260.Radio257905.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isRunning = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = REPEAT_OFF();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio257905_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Unlike a load, an expand starts no cache sync and no save here, since the
					// expand request asked the manager to save.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (isRunning) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCacheEnabled();
				}
				hideRefreshAction();
			} else if ("com.mivorio.dev665279.app975260.Radio257905.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev665279.app975260.Radio257905.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf throws if the status name matches no PlaylistStatus; only an expanding
				// error changes the screen, by hiding the refresh progress.
				String statusName = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheEnabled();
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about another screen's playlist are ignored entirely.
			if (!isPlayingThisPlaylist()) {
				//only handle UI updates for this playlist
				return;
			}
			if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
				intent.getIntExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);
				// The STATE extra must name an AudioService.PlaybackState; a missing or unknown name
				// throws.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
				// Preparing shows the service's title and the pause button and resets the time;
				// Stopped resets the progress and clears the title unless it already shows
				// no_track; Playing restarts the progress chain through updateControls; Paused
				// starts the blink.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					isDownloadEnabled();
					isTimeDisplayEnabled();
					updateControls();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				//update list
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			} else if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing SEEK_POSITION gives 0, shown as 0:00.
					int timeSecs = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
					seekBar.setProgress(timeSecs);
					setTimeText(TimeFormatter.format(timeSecs));
				} else {
					isTimeDisplayEnabled();
					int timeSecs = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(timeSecs));
				}
				return;
			} else if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingEnabled();
				String nowPlaying = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. Example: while stopped with a title on screen
				// other than no_track, new text is replaced by an empty title.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
				return;
			} else if ("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");
				// The service's error message replaces the title.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
}
