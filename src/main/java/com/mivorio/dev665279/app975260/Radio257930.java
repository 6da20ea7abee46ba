/*
 * Shows a list of audio tracks and drives their playback through a bound AudioService, while a
 * bound AudioCacheService keeps download and cache state for each track. The playlist is built
 * directly from resource arrays in onCreate, or, when it is expandable, arrives through
 * PlaylistManagerReceiver after a load or expand request to Radio257930_PlaylistManager. It then
 * passes through syncWithServicePlaylist and refreshList to the adapter. onStart binds both
 * services and registers three local broadcast receivers, and onStop saves an expandable list,
 * cancels the cache sync and undoes those bindings and registrations. Auto-play is deferred until
 * both the playlist and the service connection exist. Context menu entries, keyed by group id,
 * open track info, share, download, or set a track as a ringtone after permission prompts.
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
 * Acts as the click listener for the play, pause and stop buttons, and as the adapter's row click
 * and row context-menu listener.
 */
public class Radio257930 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean enabledByDefault = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it
     * about this activity.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
	private AudioService audioService;
    private AudioCacheService audioCacheService;
	protected RecyclerView recyclerView;
	private Playlist playlist;
	private CacheLoader playlistLoader;
	protected LinearLayoutManager layoutManager;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private LocalBroadcastManager broadcastManager;
	private boolean playlistExpandable;
	private boolean cacheBound;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset to false in every onPause.
	 */
	private boolean retainingInstance;
	/**
	 * True only on a fresh launch that did not come from a notification. Whichever of
	 * onServiceConnected and refreshList first sees both a playlist and a service clears it, so
	 * track 0 is started at most once.
	 */
	private boolean autoPlayPending;
	private Radio257930.CacheSyncTask syncTask;
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh spinner start requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts the spinner once the item is found. The value is saved across
	 * recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Together with pendingTrackIndex, holds the set-as action (1 ringtone, 2 notification, 3
	 * alarm) and the row it applies to while a permission prompt is open. -1 in both means nothing
	 * is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Replaced from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * True while the track info dialog (id 2) is meant to be open. onPrepareDialog fills that
	 * dialog only when this is set, and both of the dialog's close paths clear it.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's description, captured in onSaveInstanceState and
	 * reapplied after the dialog is prepared. showTrackInfo resets it to 0 for newly fetched info.
	 */
	int trackInfoScrollY;
	/**
	 * The item whose info is being fetched while progress dialog 3 is shown. It is saved as a
	 * parcelable, so a recreated activity knows a fetch was under way and, when expandable, loads
	 * the playlist with a max age of 0.
	 */
	AudioItem pendingItem;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The running info fetch. It is cancelled when progress dialog 3 is cancelled or the activity
	 * is destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * isNewHtml compares a live stream's uri with this value; on a match, the stream fetch is
	 * skipped and empty stream info is shown. It is saved and restored under the key
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
    private int toolbarColor;
    /**
     * -1 means the app name resource id has not been looked up yet; onCreate resolves it once.
     */
    int appNameId = -1;
    /**
     * Overwritten by applyToolbarTheme; keeps this initial value only when no swatch color is
     * given and the toolbar theme attribute does not resolve.
     */
    private int toolbarThemeColor = ~0x20000000;
    private int toolbarTintColor = ~0x20000000;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing, so it can be
     * saved and restored and compared in the Stopped branch.
     */
    private String statusText;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Remains true from onServiceConnected until onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called, so a second onStart before the connection arrives does not
	 * bind twice; onStop resets it with serviceBound.
	 */
	private boolean serviceBinding = false;

    /**
     * These three flags gate both the context menu entries for ringtone, notification and alarm
     * sounds and the handling of groups 1 to 3 in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * shareAllowed gates the per-track share entry and group 4; shareVisible decides whether the
     * toolbar share action is kept.
     */
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Flipped on every blink tick, so the time view alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so the runnables posted to it
     * run on that thread and may touch views and dialogs.
     */
    private final Handler handler= new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh launch. -1
     * means none; a value of 0 or more takes priority over autoPlayPending.
     */
    private int autoPlayTrack = -1;


    /**
     * Flashes the current time while playback is paused. It is started on a Paused state and
     * stopped, with the view forced visible, on Playing, Preparing and Stopped states and in
     * onDestroy.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });


	/**
	 * Binding callbacks for AudioService. Connecting reconciles the activity's playlist with the
	 * one the service holds and then runs any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// serviceRef.get() can yield null, which is why the code below checks audioService
			// again before using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackState();
			// Reconnecting to a service that is paused on this list restarts the blinking time,
			// since no Paused broadcast will arrive for a state that is already in place.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (progressBlinker != null) {
					progressBlinker.start();
				}
			}
			// If the service holds a non-empty list that is the same as this one, the activity
			// adopts the service's instance, so its current index and state are shown. If the
			// service holds no list, or an empty one, this list is handed to it. If the service
			// holds a different list, nothing is changed.
			if (playlist != null && audioService != null) {
				Playlist newList = audioService.getPlaylist();
				if (newList != null && newList.size() != 0) {
					if (playlist.isSameAs(newList)) {
						playlist = newList;
						// Each hand-off to the service sets playerType to 3, the same value this
						// class sends as the PLAYER_TYPE extra.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(newList);
						}
					}
				} else {
                    audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// A specific autoplay track takes priority over the plain autoplay flag. Both are
				// cleared so playback starts only once, and only when playlist is non-null and the
				// service is stopped, or paused on a different list.
				boolean mayStart = audioService.isStopped() ||
						audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
				// Example: launched with AutoPlayTrack 2 while the service is stopped,
				// playTrack(2) runs and the index resets to -1, so a later refreshList does not
				// start the track again.
				if (autoPlayTrack >= 0) {
					if (mayStart) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (mayStart) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Binding callbacks for AudioCacheService. On connect it points the service at its data files
	 * and starts a cache check for this playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// Both calls come before startCacheSync, so the sync task runs after the load has been
			// requested.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio257930_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The loader is dropped with the binding; nothing else in this class clears it.
			playlistLoader = null;
		}
	};

    /**
     * Updates the seek bar and time label from the service position and posts itself again after
     * 1000 ms only while the service reports playing. The loop therefore ends by itself once
     * playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 from getPosition means there is no position, so the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reposted on the seek bar when one exists, otherwise on the time view, which
                    // is the view whose callbacks onStop removes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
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
	 * Static feature switch. When true, onCreate inflates the radio controls into the
	 * music_controls stub, and onToolbarSwatchReady colors that bar.
	 */
	static boolean getShowColorbar() {
		return true;
	}

	static boolean supportsPlaylists() {
		return true;
	}

	static boolean supportsStreams() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio257930_activity_title);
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
        // The parent activity class names come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used by requestWriteSettingsPermission. The resultCode is not
		// consulted; canWriteSettings re-checks the real permission. When it is granted the
		// pending action runs, and handleTrackAction clears it afterwards. When it is not, the
		// pending state is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					handleTrackAction(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				// Hands the current list to the service before the play intent, so the TRACK_INDEX
				// extra refers to this list. Without a playlist, index 0 is sent.
				if (audioService != null) {
                    audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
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
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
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
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between sequential and shuffle order, using the stored preference
				// through getPlaylistMode, and confirms the change with a toast.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. With no playlist
				// the current mode counts as OFF, so the first tap selects ONE_TRACK.
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	/**
	 * Builds the share text for a track. Example: title "Song", album "A", no artist, year "1999"
	 * gives "Song (A, 1999)", and for a remote item a space and the uri are appended. With no
	 * title, the uri alone is used. The text is always wrapped in the listening_to format string,
	 * so the result is that format even when the item has neither title nor uri.
	 */
	private String getShareText(AudioItem item) {
        String text = "";
		if (item != null && item.title != null &&
				item.title.length() > 0) {
			text = item.title;
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			if (hasAlbum || hasArtist || hasYear) {
				text = text + " (";
				if (hasAlbum) {
					text += album;
					if (hasArtist) {
						text += ", " + artist;
					}
					if (hasYear) {
						text += ", " + year;
					}
				} else if (hasArtist) {
					text += artist;
					if (hasYear) {
						text += ", " + year;
					}
				} else if (hasYear) {
					text += year;
				}
				text += ")";
			}
			if (item.isRemote()) {
				if (text.length() > 0) {
					text += " ";
				}
				text += item.uri;
			}
		} else if (item != null && item.uri != null && item.uri.length() > 0) {
            text = item.uri;
		}

		return getString(R.string.listening_to, text);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		// An item id of -1 does not name a track row, so the superclass handles it.
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case 1: {
				// The set-as actions need WRITE_SETTINGS first. Without it, the action and row are
				// stored and the system settings screen is offered; onActivityResult resumes the
				// action from there.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						handleTrackAction(1, id);
					} else {
						requestWriteSettingsPermission(1, id);
					}
				}
				break;
			}
			case 2: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						handleTrackAction(2, id);
					} else {
						requestWriteSettingsPermission(2, id);
					}
				}
				break;
			}
			case 3: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						handleTrackAction(3, id);
					} else {
						requestWriteSettingsPermission(3, id);
					}
				}
				break;
			}
			case 6: {
				if (playlist != null) {
					AudioItem aItem = playlist.getItem(id);
					if (aItem != null) {
						// Stored so that onPrepareDialog, called when progress dialog 3 is shown,
						// knows which item to fetch info for.
						pendingItem = aItem;
						showDialog(3);
					}
				}
				break;
			}
			case 14:
			case 15: {
				playTrack(id);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 4: {
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem aItem = playlist.getItem(id);
						if (aItem != null) {
							String link = getShareText(aItem);
							if (link.length() == 0) {
								link = getString(R.string.listening_to,
										AppInfo.getAppName(this, appNameId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, link);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
						// Returns early once the chooser is started. If no intent was built, a
						// toast has already explained why.
						return true;
					}
				}
				break;
			}
			case 16: {
				// Pause applies only when the service holds this list and the row is its current
				// track; otherwise the entry does nothing.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 18: {
				if (audioService != null && playlist != null) {
					boolean handled = false;
					// For the track that is current in the service, the playback position is reset
					// as well; for any other track only the cached progress is zeroed. Rows are
					// redrawn only if something was reset.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(id), 0);
						}
						handled = true;
					} else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(id), 0);
						handled = true;
					}
					if (handled) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 12: {
				if (playlist != null) {
					AudioItem aItem = playlist.getItem(id);
					// Only downloadable items that are not live streams can be fetched.
					if (aItem != null && aItem.isDownloadable() && !aItem.type.isLiveStream()) {
                        // Calls the bound cache service directly when it exists; otherwise a
                        // DOWNLOAD intent starts the service, with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(aItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", aItem.uri);
							downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			}
			case 11: {
				if (playlist != null) {
					AudioItem aItem = playlist.getItem(id);
					if (aItem != null && aItem.isDownloadable() && !aItem.type.isLiveStream()) {
						// The download service fires this intent to play the track once it has been fetched.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = aItem.title;
						Intent playIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						// Along with the playlist id, this extra and the load intent give the
						// audio service what it needs to fetch this playlist through the manager
						// before playing TRACK_INDEX.
						playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX",
								Radio257930_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TITLE", title);
						}
						Intent loadIntent = Radio257930_PlaylistManager.createLoadIntent(this,
								"Radio257930_playlist.json");
						playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						// If no PendingIntent could be created, the download is not started at all
						// and the user sees an error toast.
						if (autoplayIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							break;
						}
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(aItem.uri, false, true, autoplayIntent);
						} else {
							Intent downloadIntent = new Intent(
									"com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", aItem.uri);
							downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT",
									autoplayIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}
			case 13: {
				// Cancelling needs the bound cache service; without it the entry does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem aItem = playlist.getItem(id);
					if (aItem != null) {
						audioCacheService.cancelDownload(aItem.uri);
					}
				}
				break;
			}
			case 19: {
				if (playlist != null) {
					AudioItem aItem = playlist.getItem(id);
					if (aItem != null) {
						// Deletion uses the bound service when available, otherwise a DELETE
						// intent carrying the item's uri.
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(aItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", aItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio257930_activity_title);
		ViewStub vs = (ViewStub) this.findViewById(R.id.music_controls);
		if (vs != null && getShowColorbar()) {
            vs.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated controls keep the id from their own layout.
			vs.setInflatedId(View.NO_ID);
			View controls = vs.inflate();
			// If inflation yields no view, the stub is hidden.
			if (controls == null) {
				vs.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

		// The RecyclerView is used without a null check here and in several other methods, so the
		// layout must provide R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means the app name id has not been resolved yet.
		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}

		boolean hasPendingInfo = false;
		if (savedInstanceState != null) {
            boolean savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedShowingTrackInfo;
            // The keys read here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
			hasPendingInfo = (pendingItem = savedInstanceState.getParcelable(
					"GettingTrackInfo")) != null;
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
			startProgressWhenReady =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
					savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();

		if (intent != null) {
            // On recreation, the intent's auto-play extra is ignored so the track does not restart
            // on rotation.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A plain fresh launch asks for track 0 to start once both the playlist and service are
        // ready; launching from a notification does not.
        autoPlayPending = savedInstanceState == null && !fromNotification;

		// Unless the playlist manager is already loading or expanding, an expandable list goes
		// through the playlist manager and any other list is built from the resource arrays.
		if (!Radio257930_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio257930_track_types, R.array.Radio257930_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000. It is passed as the
				// max age of the saved playlist.
				long maxAge = 1000L * 60L * 60L * 24L;
				// With an info dialog open or a fetch under way, 0 is passed instead of one day.
				if (showingTrackInfo || hasPendingInfo) {
					maxAge = 0L;
				}
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The path and id match those in expandPlaylist.
				builder.path = "Radio257930/radio_playlist_975260_665279_257930";
				Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Radio257930_track_files,
                        R.array.Radio257930_track_titles,
                        R.array.Radio257930_track_descriptions,
                        R.array.Radio257930_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getPlaylistMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				// The class name serves as the playlist id, the same id expandPlaylist gives its
				// builder.
				tracksBuilder.id = getClass().getName();
				playlist = tracksBuilder.build();
				refreshList();
			}
		} else {
			// During recreation the expandable and refresh flags come from the saved state; only a
			// fresh launch recomputes them here.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio257930_track_types, R.array.Radio257930_track_files);
				needRefreshAction = playlistExpandable;
			}
			// If the manager is still expanding, the spinner starts, or is deferred until the menu
			// exists.
			if (Radio257930_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Records the screen rotation at creation time.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
        // -1 tells applyToolbarTheme to take the title color from the toolbar theme attribute.
        applyToolbarTheme(-1);
	}

	/**
     * Create a dialog to display current and extended track information.
     */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
                                                int whichButton) {
									// Either way of closing the dialog clears the flag, so a later
									// onPrepareDialog or saved state no longer treats the info as
									// showing.
									Radio257930.this.showingTrackInfo = false;

							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
							public void onCancel(DialogInterface dialog) {
								Radio257930.this.showingTrackInfo = false;

							}
						}).create();
			}
			// Indeterminate progress dialog shown while a track's info is fetched. Cancelling it
			// stops the fetch and forgets the pending item, so no info dialog follows.
			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
		}

		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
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
		if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
        } else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Calls the base class's three-argument overload with the inflater already used here.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

    @Override
    protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;

		audioService = null;

		if (progressBlinker != null) {
			progressBlinker.stop();
		}

        super.onDestroy();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh: {
				// The scroll position is saved before the expand request, so refreshList can
				// restore it when the expanded list arrives.
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.share: {
				// The share text prefers the service's now-playing text, skipping the no_track
				// placeholder, plus the uri of a remote item. Without a service track it uses the
				// list's current item, and as a last resort the app name.
				String link = "";
				if (audioService != null &&
						audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() >  0 &&
							!title.equals(getString(R.string.no_track))) {
						link = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (link.length() > 0) {
							link += " ";
						}
						link += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					link = getShareText(playlist.getCurrentItem());
				}
				if (link.length() == 0) {
					link = getString(R.string.listening_to,
							AppInfo.getAppName(this, appNameId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, link);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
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
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				if (!showingTrackInfo || trackInfoView == null) {
					break;
				}
				TextView titleView = (TextView) trackInfoView.findViewById(
						R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(R.string.track_has_no_title);
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView valueView = (TextView) trackInfoView.findViewById(
						R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (valueView != null) {
						valueView.setText(trackInfoArtist);
						valueView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				valueView = (TextView) trackInfoView.findViewById(
						R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (valueView != null) {
						valueView.setText(trackInfoAlbum);
						valueView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				valueView = (TextView) trackInfoView.findViewById(
						R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (valueView != null) {
						valueView.setText(trackInfoYear);
						valueView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				valueView = (TextView) trackInfoView.findViewById(
						R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (valueView != null) {
						valueView.setText(trackInfoShoutcast);
						valueView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				valueView = (TextView) trackInfoView.findViewById(
						R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (valueView != null) {
						valueView.setText(trackInfoDescription);
						valueView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)
								trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll is applied after the newly filled text has been
							// laid out; scrolling earlier would be limited to the old content
							// height.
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
					if (valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}
				break;
			}
			case 3: {
				if (pendingItem != null) {
					// Live streams use StreamInfoTask unless their uri equals lastBadHtml, in
					// which case empty stream info is shown at once. A stream error also yields
					// StreamInfo.empty(), while asset and remote errors pass null; fillTrackInfo
					// handles both.
					if (pendingItem.type.isLiveStream()) {
						if (isNewHtml(pendingItem.uri)) {
							final AudioItem newItem = pendingItem;
							pendingItem = newItem;
							StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoCallback() {

								@Override
								public void onInfoReady(StreamInfo info) {
                                    Radio257930.this.showTrackInfo(newItem, info);
								}

								@Override
								public void onError(String error) {
                                    Radio257930.this.showTrackInfo(newItem, StreamInfo.empty());
								}
							});
							infoTask = streamTask;
							streamTask.execute(new String[]{newItem.uri});
						} else {
                            showTrackInfo(pendingItem, StreamInfo.empty());
						}
					} else {
						final AudioItem newItem = pendingItem;
						pendingItem = newItem;
						// Assets are opened as file descriptors from the app's assets, prefixed by
						// the playlist folder when one is set. Example: folder "music" and uri
						// "a.mp3" open "music/a.mp3".
						if (newItem.isAsset()) {
							MetadataTask metadataTask = new MetadataTask(
									new TrackInfoCallback() {

										@Override
										public void onInfoReady(StreamInfo info) {
                                            Radio257930.this.showTrackInfo(newItem, info);
										}

										@Override
										public void onError(String error) {
                                            Radio257930.this.showTrackInfo(newItem, null);
										}
									});
							infoTask = metadataTask;
							try {
                                String uri = newItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(
											new Runnable() {
										@Override
										public void run() {
                                            showTrackInfo(newItem, null);
										}
									});
								}
							}
						} else {
							// Items that are neither live streams nor assets have their info read
							// from the remote uri.
							RemoteInfoTask remoteTask = new RemoteInfoTask(
									new TrackInfoCallback() {
										@Override
										public void onInfoReady(StreamInfo info) {
                                            Radio257930.this.showTrackInfo(newItem, info);
										}

										@Override
										public void onError(String error) {
                                            Radio257930.this.showTrackInfo(newItem, null);
										}
									});
							infoTask = remoteTask;
							remoteTask.execute(new String[]{newItem.uri});
						}
					}
				} else {
					if (handler != null) {
						// Posted rather than called directly, so the removal happens after the
						// dialog being prepared has been shown.
						handler.post(new Runnable() {
							@Override
							public void run() {
								// No item to fetch info for, so close the progress dialog.
								removeDialog(3);
							}
						});
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus initState = Radio257930_PlaylistManager.getStatus(this);
			if (initState == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (initState == PlaylistStatus.SAVED) {
				long maxAge = 1000L * 60L * 60L * 24L;
				loadPlaylist(maxAge);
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
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		if (pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.START",
					null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver,
								 intentFilter);
			}
		}

		// Register for ringtone setting status.
		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Radio257930.SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver,
									 ringtoneFilter);
			}
		}
		// Register for Playlist Loader status.
		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
					"com.mivorio.dev665279.app975260.Radio257930.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev665279.app975260.Radio257930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev665279.app975260.Radio257930.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev665279.app975260.Radio257930.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev665279.app975260.Radio257930.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio257930.PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver,
									 playlistFilter);
			}
		}

	    // Updates the controls from any service reference still held from an earlier binding; the
	    // new connection refreshes them again when it arrives.
	    refreshPlaybackState();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the expanded playlist unless the manager is already saving or expanding.
		if (playlistExpandable) {
			if (!Radio257930_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		// Unbind from audio service
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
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
		if (currentTimeView != null) {
			// Stops the one-second position loop, which was posted on the time view.
			currentTimeView.removeCallbacks(progressUpdater);
		}
		// Clearing the title view makes the next refreshPlaybackState re-read the now-playing
		// text, since it sets the title only while this field is null.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout colorBarLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (colorBarLayout != null && getShowColorbar()) {
                colorBarLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(swatchTitleColor);
    }

    @Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, final int itemPosition) {
		AudioItem aItem = null;
		if (playlist != null && playlist.isValidIndex(itemPosition)) {
			aItem = playlist.getItem(itemPosition);
			if (aItem != null) {
				menu.setHeaderTitle(aItem.title);
				menu.add(6, itemPosition, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
            if (ringtoneAllowed && hasPhone()) {
                menu.add(1, itemPosition, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, itemPosition, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, itemPosition, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
			if (shareAllowed) {
				menu.add(4, itemPosition, 0,
						R.string.audio_context_menu_share);
			}
		}
	}


	@Override
	public final void onItemClick(int itemPosition) {
		if (itemPosition < 0) {
			// click position was actually a header
			return;
		}

		playTrack(itemPosition);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/*
     * Private/package utility methods
     */

    private void applyToolbarTheme(int swatchTitleColor) {
        ImageView colorBarImage;
        TextView colorBarText;

        if (swatchTitleColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
                swatchTitleColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                toolbarThemeColor = swatchTitleColor;
			}
		} else {
            toolbarThemeColor = swatchTitleColor;
		}
        toolbarTintColor = toolbarThemeColor;
		int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            toolbarTintColor = ThemeUtils.getAccentColor(themedContext, toolbarThemeColor);
        }
        colorBarImage = (ImageView)findViewById(R.id.play);
        if (colorBarImage != null) {
            colorBarImage.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        colorBarImage = (ImageView)findViewById(R.id.pause);
        if (colorBarImage != null) {
            colorBarImage.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        colorBarText = (TextView)findViewById(R.id.track_title);
        if (colorBarText != null) {
            colorBarText.setTextColor(toolbarThemeColor);
        }
        colorBarText = (TextView)findViewById(R.id.time_current);
        if (colorBarText != null) {
            colorBarText.setTextColor(toolbarThemeColor);
        }
        colorBarImage = (ImageView)findViewById(R.id.stop);
        if (colorBarImage != null) {
            colorBarImage.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stores the action and row first, so the permission callbacks can finish them. Without
     * storage permission, the user either sees a rationale dialog or is asked directly, and
     * onRequestPermissionsResult completes the work under the same request code. With it, the
     * sound is set now; for example, code 2 and row 5 call setAudioAs(5, TYPE_NOTIFICATION).
     */
    private void handleTrackAction(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Requests with pendingRequestCode, which holds the code
                                        // stored on entry, so the result is routed to the matching
                                        // sound type.
                                        ActivityCompat.requestPermissions(Radio257930.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }},
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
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
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved file if it is no older than maxAge. The outcome
     * reaches PlaylistManagerReceiver, which expands the playlist on PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent serviceIntent = new Intent("com.mivorio.dev665279.app975260.Radio257930.PlaylistManager.action.LOAD",
                null, this, Radio257930_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",
                "Radio257930_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * May be called from a task callback, so the dialog work is posted to the main-thread handler.
     * The fetch state is cleared at once; the posted step removes the progress dialog, fills the
     * info fields and shows dialog 2 from the top.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Applies the mode to the local list and to the service's list, then stores its name under
     * PLAYLIST_MODE, where getPlaylistMode reads it first. commit writes synchronously before the
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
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
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode through the service and on the local list, then stores its name under
     * REPEAT_MODE. The toast is shown only for a non-empty message, so menu callers passing null
     * stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * With stream info, the title becomes the item title, a blank line, then the stream title,
     * e.g. "Station", two line separators, "Song". The stream section lists status, current and
     * unique listeners, peak, max and bitrate. StreamInfo.empty() is compared by identity. Artist,
     * album and year come from a file's tags; a stream's info leaves them empty, so they stay
     * hidden.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;
        if (info != null && info != StreamInfo.empty() && item.type.isLiveStream()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + newline + newline + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = info != null ? info.artist : "";
        trackInfoAlbum = info != null ? info.album : "";
        trackInfoYear = info != null ? info.year : "";
        trackInfoDescription = item.description;
    }

    /**
     * The same click listener handles both buttons and tells them apart by the which argument;
     * dismissing with back goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible when both exist. Pause appears only when playing is
     * true and the service holds this list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * A null uri is never treated as new, so it gets empty info and no fetch.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Stores the action and row, then offers the system WRITE_SETTINGS screen for this package.
     * The result comes back through onActivityResult with code 50; declining or cancelling clears
     * the pending action.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int pendingIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = pendingIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
								// Open the system screen where the user can grant this permission.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev665279.app975260"));
                                Radio257930.this.startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }},
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

	/**
	 * Checks the cache records of the playlist's items against the files on disk, in place of a
	 * check that is still running.
	 */
	private void startCacheSync() {
		if (syncTask != null) {
			syncTask.cancel(true);
		}
		syncTask = new CacheSyncTask();
		// The task reads the activity's fields in the background, so the reference is set before
		// execute.
		syncTask.activity = this;
		syncTask.execute();
	}

	/**
	 * Hands an incoming list to the service while keeping the service's current track selected. If
	 * the service holds a list that neither matches this activity's list nor is the same as the
	 * incoming one, the service is left untouched. Otherwise the current item is located by index,
	 * then by object, then by uri; for example, if the playing item moved to row 5 in the incoming
	 * list, row 5 becomes current.
	 */
	private void syncWithServicePlaylist(Playlist incoming) {
		if (audioService != null && incoming != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(incoming)) {
						return;
					}
					// Keep the track the service is playing selected in the new list.
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is reused only while it still points at the item the
					// service is playing.
					if (index == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem servicePlaying = audioService.getCurrentItem();
						if (servicePlaying != null) {
							index = incoming.indexOf(servicePlaying);
							if (index == -1) {
								index = incoming.indexOfUri(servicePlaying.uri);
							}
						} else {
							index = -1;
						}
					}
					if (incoming.isValidIndex(index)) {
						incoming.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state onto the incoming list, so the rows show it.
				incoming.playbackState = audioService.getState();
			}
			audioService.setPlaylist(incoming);
			audioService.playerType = 3;
		}
	}

    /**
     * Reuses one Toast, so a quick series of messages replaces the shown text instead of queuing
     * several toasts.
     */
    private void showToast(String text) {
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
	 * Checks in order: storage mounted, playlist present, valid row, not a live stream, and either
	 * a phone or a type other than ringtone. Each failed check shows its own toast. Passing every
	 * check starts SetRingtoneService with the item, the playlist folder and the sound type.
	 */
	private void setAudioAs(int pendingIndex, int ringtoneType) {
		boolean isMounted = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    isMounted = true;
		}

		if (isMounted) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(pendingIndex)) {
					item = playlist.getItem(pendingIndex);
				}
				if (item != null) {
					if (!item.type.isLiveStream()) {
                        if (hasPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        } else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
                        }
					} else {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
                Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage,
						getSoundTypeName(ringtoneType));
			Toast.makeText(this, message,
						Toast.LENGTH_LONG).show();
		}
	}

    /**
     * Looks up the time view lazily, since the controls may have been inflated after earlier
     * lookups.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

	/**
	 * Sets the local current index first. Playback starts only when the adapter has an item at
	 * that row and the service exists; otherwise only the selection changes. If the connection is
	 * not bound, the play intent is also used to bind, so onServiceConnected refreshes the
	 * controls later.
	 */
	private void playTrack(int trackNumber) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackNumber);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackNumber) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", trackNumber);
			startService(intent);
			// Cleared so the next refreshPlaybackState takes the new track's title from the
			// service.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackState();
			}
		}
	}

    /**
     * The text is stored even when no title view exists, so it survives recreation and the Stopped
     * checks.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

	/**
	 * Maps a RingtoneManager type to its display name. Any other type throws, and this class
	 * passes only the three types listed.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Returns "radio_event", the lower-cased category with "_event" appended.
	 */
	private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Gives the manager an empty list with the same path and id that onCreate uses, plus the
	 * resource array ids and file name, and asks it to save after expanding. The spinner runs
	 * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.mivorio.dev665279.app975260.Radio257930.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio257930_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio257930/radio_playlist_975260_665279_257930";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
        Radio257930_PlaylistManager.setCurrentPlaylist(builder.build());
		serviceIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257930_track_files);
		serviceIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257930_track_titles);
		serviceIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257930_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257930_track_types);
		serviceIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",
				"Radio257930_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(serviceIntent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and only swaps its playlist afterwards. It then
	 * scrolls to the "listIndex" saved by saveListState, 0 by default. Pending auto-play runs here
	 * only when the service is already connected; otherwise onServiceConnected handles it.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_radio257930));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs =
                getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist served = audioService.getPlaylist();
				// Playback starts only when the service is stopped, or paused on another list, so
				// a track already under way is not restarted.
				boolean alreadyPlaying = playlist.isSameAs(served);
				if (audioService.isStopped() ||
						audioService.isPaused() && !alreadyPlaying) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				Playlist served = audioService.getPlaylist();
				boolean alreadyPlaying = playlist.isSameAs(served);
				if (audioService.isStopped() ||
						audioService.isPaused() && !alreadyPlaying) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * A named preferences file, separate from the activity's own getPreferences file, that holds
	 * PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev665279.app975260.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored name wins; otherwise the playlist's mode, then the service's, then SEQUENTIAL. A
	 * stored name that is not a ShuffleMode constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAudioPreferences();
		String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (modeName != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row as "listIndex", with -1 turned into 0, plus the list's
	 * playback state and current track. Nothing is saved while layoutManager is null.
	 */
	private void saveListState() {
		// findFirstCompletelyVisibleItemPosition returns -1 for an empty list.
		int index = 0;
		if (layoutManager != null) {
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", index);
					if (playlist != null) {
						ed.putString("playerState",
								playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * True only when the service holds a list that isSameAs this activity's list; most controls
	 * and broadcasts are applied only in that case.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before Android 6.0 (API 23) there is no runtime WRITE_SETTINGS check, so the answer is
	 * always true there.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasPhone() {
		TelephonyManager telephonyManager =  (TelephonyManager)getSystemService(
				Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() !=
				TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view to show progress. If the menu has not been created
	 * yet, the request is stored in startProgressWhenReady instead.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Does nothing unless the service holds this list. The title is set only while trackTitleView
	 * is null. Any queued position update is removed before a new one is posted, so at most one
	 * update loop runs.
	 */
	private void refreshPlaybackState() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
                setCurrentTimeText("0:00");
			}

            updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The manager reads the list through the static setCurrentPlaylist hand-off, so it is set
	 * before the SAVE intent is sent.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.mivorio.dev665279.app975260.Radio257930.PlaylistManager.action.SAVE",
				null, this, Radio257930_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",
				"Radio257930_playlist.json");
		Radio257930_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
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
	 * Ignores every broadcast unless the service holds this list. STATE_CHANGED switches the
	 * controls by playback state and redraws the rows; POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED
	 * and ERROR update the time or title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingPlaylist()) {
                return;
			}
			if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name; a missing or unknown
                // one makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(statusString)) {
					case Playing:
                        refreshPlaybackState();
						updatePlayPauseButtons(true);
						if (progressBlinker != null && currentTimeView != null) {
							progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
                        updatePlayPauseButtons(false);
						if (progressBlinker != null) {
							progressBlinker.start();
						}
						break;
					case Preparing:
						if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
						}
                        updatePlayPauseButtons(true);
						if (progressBlinker != null && currentTimeView != null) {
							progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// The seek bar is looked up again because onStop set the field to null. The
					// title is blanked unless it already shows the no_track text.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
						if (progressBlinker != null && currentTimeView != null) {
							progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. While stopped, with a title other than
				// no_track shown, the title is blanked instead, for example after a track ends.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState()
								== AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action)) {
				String errorMsg = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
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
	 * LOADED and EXPANDED both adopt the manager's list with repeat OFF and the stored shuffle
	 * mode, sync it with the service and refresh the rows. LOADED also runs a cache sync when
	 * bound, saves the list and refreshes the controls. NOT_LOADED falls back to expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev665279.app975260.Radio257930.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the list is replaced, because isSameAs must compare against the
				// old list. It is true when the service has no list or holds the old one.
				boolean alreadyPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist incoming = Radio257930_PlaylistManager.getCurrentPlaylist();
				if (incoming != null) {
					playlist = incoming;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshList();
					if (cacheBound) {
						startCacheSync();
					}
					savePlaylist();
					if (alreadyPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
                    refreshPlaybackState();
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (progressBlinker != null) {
							progressBlinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev665279.app975260.Radio257930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev665279.app975260.Radio257930.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean alreadyPlaying = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist incoming = Radio257930_PlaylistManager.getCurrentPlaylist();
				if (incoming != null) {
					playlist = incoming;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshList();
					if (alreadyPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev665279.app975260.Radio257930.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev665279.app975260.Radio257930.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
				if (statusString != null)  {
					switch (PlaylistStatus.valueOf(statusString)) {
						case ERROR_SAVING:
						case ERROR_LOADING: {
							break;
						}
						// Only an expanding error stops the spinner; load and save errors leave
						// the screen as it is.
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Runs on a background thread over the activity's playlist. Saved items whose file is gone
	 * lose their saved mark; DOWNLOADED items become saved or drop back to NONE. With a service
	 * bound, queued items are downloaded when allowed, and PLAYING or STREAMING marks move to the
	 * service's current track. The result tells onPostExecute whether to redraw.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio257930 activity;

		@Override
		protected Object doInBackground(Object[] objects) {
			boolean updatedCache = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean canDownload = NetworkState.isDownloadAllowed();
				boolean playbackNeedsSync = false;
				if (activity.audioService != null) {
					playbackNeedsSync = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When this list is not the playing one, src is AudioItem.empty() and
					// playbackNeedsSync is false, so findMe has no effect below.
					AudioItem src = playbackNeedsSync ? activity.audioService.getCurrentItem() :
							AudioItem.empty();

					int lastIndex;
					lastIndex = activity.playlist.size();
					for (int i = 0; i < lastIndex; i++) {
						// Checked once per item, so cancel(true) from onStop or a new
						// startCacheSync ends the pass early with the changes made so far.
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String filePath = item.uri;
							boolean findMe = item.isSameAs(src);
							if (activity.audioCacheService.isTracked(filePath)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(filePath);
								if (cacheItem.saved) {
									boolean fileExists = true;
									// A file counts as missing when the cache record has no file
									// name, an empty one, or nothing exists at its cache path.
									if (fileExists) {
										if (activity.audioCacheService == null ||
												cacheItem.fileName == null ||
												cacheItem.fileName.length() == 0 ||
												!new File(activity.audioCacheService.getCachePath(
														cacheItem.fileName)).exists()) {
											fileExists = false;
										}
									}
									if (!fileExists) {
										activity.audioCacheService.setItemSaved(filePath, false);
										updatedCache = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = true;
									if (fileExists) {
										if (activity.audioCacheService == null ||
												cacheItem.fileName == null ||
												cacheItem.fileName.length() == 0 ||
												!new File(activity.audioCacheService.getCachePath(
														cacheItem.fileName)).exists()) {
											fileExists = false;
										}
									}
									if (fileExists) {
										activity.audioCacheService.setItemSaved(filePath, true);
									} else {
										activity.audioCacheService.setItemStatus(
                                                filePath, CacheItem.CacheState.NONE);
									}
									updatedCache = true;
								}
								// Queued downloads start only when NetworkState allows
								// downloading, and only for downloadable items that are not live
								// streams.
								if (canDownload && cacheItem.state ==
										CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if (cacheItem.state == CacheItem.CacheState.PLAYING ||
											cacheItem.state == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark is kept only on the item the
									// service is playing from this list; any other is set to
									// STOPPED.
									if (!playbackNeedsSync || !findMe) {
                                        activity.audioCacheService.setItemStatus(filePath,
												CacheItem.CacheState.STOPPED);
										updatedCache = true;
									}
								}
							}
							// The service's current item gets STREAMING or PLAYING while playing
							// and PAUSED while paused; a stopped service changes nothing here.
							if (playbackNeedsSync && findMe) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(filePath,
												CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(filePath,
												CacheItem.CacheState.PLAYING);
									}
									updatedCache = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(filePath,
											CacheItem.CacheState.PAUSED);
									updatedCache = true;
								}
							}
						}
					}
				} else {
					// Without an audio service only the file checks run; queued and playing states
					// are left alone.
					int lastIndex;
					lastIndex = activity.playlist.size();
					for (int i = 0; i < lastIndex; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String filePath = item.uri;
							if (activity.audioCacheService.isTracked(filePath)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(filePath);
								if (cacheItem.saved) {
									boolean fileExists = true;
									if (fileExists) {
										if (activity.audioCacheService == null ||
												cacheItem.fileName == null ||
												cacheItem.fileName.length() == 0 ||
												!new File(activity.audioCacheService.getCachePath(
														cacheItem.fileName)).exists()) {
											fileExists = false;
										}
									}
									if (!fileExists) {
										activity.audioCacheService.setItemSaved(filePath, false);
										updatedCache = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = true;
									if (fileExists) {
										if (activity.audioCacheService == null ||
												cacheItem.fileName == null ||
												cacheItem.fileName.length() == 0 ||
												!new File(activity.audioCacheService.getCachePath(
														cacheItem.fileName)).exists()) {
											fileExists = false;
										}
									}
									if (fileExists) {
										activity.audioCacheService.setItemSaved(filePath, true);
									} else {
										activity.audioCacheService.setItemStatus(
                                                filePath, CacheItem.CacheState.NONE);
									}
									updatedCache = true;
								}
							}
						}
					}
				}
			}
			return Boolean.valueOf(updatedCache);
		}

		@Override
		protected void onPostExecute(Object synced) {
			Boolean caughtUp = (Boolean)synced;
			// The rows are redrawn only when the pass was not cancelled and changed at least one
			// cache record.
			if (!isCancelled() && caughtUp) {
				if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
						adapter.notifyDataSetChanged();
                    }
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
}
