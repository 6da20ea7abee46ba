/*
 * Runs a radio playlist screen: it lists tracks in a RecyclerView and drives playback through a
 * bound AudioService, with downloads and cached files handled by a bound AudioCacheService. In
 * onCreate the playlist is either built at once from resource arrays or requested from
 * Radio257923_PlaylistManager, whose broadcasts later install it, push it to the service and
 * redraw the rows. onStart binds both services and registers three local broadcast receivers, and
 * onStop saves, unbinds and unregisters them again. Long-press menus set ringtones, share text,
 * open a track info dialog or start and manage downloads. Permission round trips park their
 * request in two pending fields until a result callback arrives. A CacheSyncTask compares cache
 * records with the files on disk and with the player state, and redraws the list when anything
 * changed.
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Radio257923 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether this screen can reach its
	 * parent, passing the "material" key.
	 */
	private static MivorioActivity.ActivityHelper themeChecker = new MivorioActivity.ActivityHelper();

	private LocalBroadcastManager broadcastManager;
	/**
	 * Taken from the binder's serviceRef in onServiceConnected and cleared only in onDestroy. It
	 * stays null until the first bind completes, which is why nearly every playback path checks it
	 * first.
	 */
	private AudioService audioService;
	/**
	 * Non-null once the cache service connects. Until then, download and delete actions send
	 * intents straight to AudioCacheService, and the cancel action does nothing.
	 */
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * At most one sync task is kept: startCacheSync cancels the previous one before starting
	 * another, and onStop cancels it and drops the reference.
	 */
	private CacheSyncTask syncTask;

    protected RecyclerView listView;
    protected LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private Playlist playlist;
	/**
	 * True when the resource arrays describe a playlist that the playlist manager has to expand.
	 * Such a playlist is loaded from and saved to Radio257923_playlist.json rather than built in
	 * onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, or -1 for none. It is used up
	 * once, by onServiceConnected or updateList, whichever first finds both a playlist and a bound
	 * service.
	 */
	private int autoPlayIndex = -1;
	/**
	 * Set on a fresh launch that did not come from a notification. It asks for track 0 to start
	 * when no explicit autoPlayIndex was given.
	 */
	private boolean autoPlayPending;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so a second bind is not issued while the first is
	 * still pending; onStop resets it together with serviceBound.
	 */
	private boolean bindRequested = false;

	/**
	 * Stays -1 until onCreate resolves it through AppInfo; share texts use it to name the app.
	 */
	int appNameId = -1;

	private Toast toast = null;

	private SeekBar seekBar;

	/**
	 * Non-null only after onCreateOptionsMenu has kept the refresh action. Expanding its action
	 * view is how the refresh spinner is shown.
	 */
	private MenuItem refreshItem;
	/**
	 * Whether the options menu keeps its refresh action. It is set for expandable playlists and
	 * kept across recreation in the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * Holds a spinner request made before the menu existed; onCreateOptionsMenu replays it once
	 * refreshItem is found.
	 */
	private boolean progressWhenReady;

	/**
	 * Tint for the control icons and texts. applyToolbarColors replaces it from the theme or from
	 * the toolbar swatch.
	 */
	private int themeColor = -536870913;

	/**
	 * Last text passed to setTrackTitle. It is saved with the instance state and is compared with
	 * the no_track string to decide whether a stop should blank the title.
	 */
	private String statusText;

	/**
	 * These flags decide which entries onCreateTrackMenu adds, and onContextItemSelected checks
	 * them again before acting. As set here, only sharing is offered.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	private boolean blinkVisible = false;

    /**
     * Contents of the track info dialog (id 2). They are filled by setTrackInfo or by the metadata
     * callback and saved with the instance state, so the dialog can be filled again after
     * recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched and the task fetching it. Both are cleared when a
     * result arrives, when the progress dialog is cancelled, and in onDestroy.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * isValidHtmlUrl compares stream URLs against this value. It is declared volatile so a write
     * is seen by any thread, and it is kept across recreation in the instance state.
     */
    volatile String lastBadHtml;
    /**
     * Inflated by onCreateDialog for dialog 2. onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    private CacheLoader infoLoader;

    private boolean cacheBound;

	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared again by the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Stores the first fully visible row in the activity's private preferences, and with a
	 * playlist also the playback state name and the current index; updateList later scrolls back
	 * to listIndex. commit writes synchronously, so the values are on disk before onPause returns.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
            // example when one row is taller than the list; 0 is stored instead.
            if (index == -1) {
                index = 0;
            }
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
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
	 * True only when the service's playlist isSameAs this screen's. Receivers and controls use it
	 * to ignore events for another playlist, or to act on the local cursor instead of the service.
	 */
	private boolean isServicePlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * From Android M (API 23) the WRITE_SETTINGS grant has to be switched on by the user in system
	 * settings; earlier versions grant it at install time, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * A missing TelephonyManager counts as a phone. Only a device reporting PHONE_TYPE_NONE counts
	 * as having no phone service; that hides the ringtone entry and blocks ringtone setting.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expanding the refresh item's action view shows the spinner. If the menu is not built yet,
	 * the request is stored in progressWhenReady for onCreateOptionsMenu to replay.
	 */
	private void startRefreshSpinner() {
		progressWhenReady = false;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Also clears any stored request, so a later menu build does not start the spinner again.
	 */
	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Created with the activity on the main thread, so runnables posted from task callbacks run on
	 * the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read at the end of onCreate; -1 until then.
	 */
	private int rotation = -1;

	/**
	 * Redraws title, time and buttons from the service, and does nothing unless the service is
	 * playing this playlist. The title is fetched only while trackTitleView is null, which
	 * playTrack and onStop arrange. During playback it schedules progressRunnable one second
	 * ahead, removing any queued copy first, so repeated calls keep a single chain of ticks.
	 */
	private void refreshPlaybackState() {
		if (audioService != null && isServicePlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentTime = audioService.getPosition();
                // getPosition returns -1 when there is no position to report; 0:00 is shown
                // instead.
                if (currentTime != -1) {
                    setCurrentTime(TimeFormatter.format(currentTime));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
			} else {
                setCurrentTime("0:00");
			}
            // Runs whether or not a track is loaded, so the buttons also follow a service that has
            // no track.
            updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Connection to AudioService. On connect it refreshes the UI, reconciles the service's
	 * playlist with this screen's, and then consumes any pending autoplay request.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service object, so the service is called
			// directly rather than through intents.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackState();

            if (audioService != null && isServicePlayingThisPlaylist()) {
                // Reconnecting to a paused service starts the blinking of the time display, as a
                // Paused broadcast would.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    updateBlinkForPause();
                }
            }
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no tracks adopts this screen's playlist without starting
				// playback.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)listView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// Autoplay may start a track only when the service is stopped, or paused on
				// another playlist; it never interrupts playback or a pause on this playlist.
				// Example: launched with AutoPlayTrack 4 while paused on this playlist, nothing
				// starts but autoPlayIndex is still reset to -1.
				boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				if (autoPlayIndex >= 0) {
					if (mayAutoPlay) {
						playTrack(autoPlayIndex);
					}
					autoPlayIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (mayAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService. On connect it switches the service to audio_cache.dat, asks
	 * it to load this screen's Radio257923_cache.dat records, and starts a sync so the rows
	 * reflect the files on disk.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			cacheService.switchFile("audio_cache.dat");
			cacheService.requestLoad("Radio257923_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache info loader is dropped together with the binding.
            infoLoader = null;
		}
	};

	/**
	 * Read again from PodcastPreferences in every onStart.
	 */
	private PlayerType audioMode = PlayerType.STREAM;

    @Override
    public void onItemClick(int position) {
		if (position < 0) return;
        playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
    }

    // Context menu groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info.
    @Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		// An invalid position gives an empty menu; each added entry uses the track position as its
		// item id, which onContextItemSelected reads back.
		if (playlist == null || !playlist.isValidIndex(position)) return;
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs a phone, because a device without phone service cannot
		// ring.
		if (ringtoneEnabled && hasPhoneService()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id holds the track position and the group holds the action; an id of -1 is left
		// to the superclass. A group whose feature flag is off breaks out and still returns true,
		// while unknown groups go to the superclass.
		int position = menuItem.getItemId();
		if (position == -1) return super.onContextItemSelected(menuItem);
		int group = menuItem.getGroupId();
		// Groups 1 to 4 and 6 come from onCreateTrackMenu. Groups 11 to 19 are track actions:
		// download and play, download, cancel download, play, pause, stop, reset progress and
		// delete.
		switch (group) {
			case 6:
				// The item is stored in pendingItem before showDialog(3), because preparing that
				// dialog is what starts the fetch.
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						item.type.isLiveStream();
					    pendingItem = item;
					    showDialog(3);
					}
				}
				return true;
			case 1:
				// Setting a system sound needs WRITE_SETTINGS first. Without it, the type and
				// position are stored and the user is sent to system settings; onActivityResult
				// then resumes the request.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setAsRingtone(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
					return true;
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setAsRingtone(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
					return true;
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setAsRingtone(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
					return true;
				}
				break;
			case 4:
				// Share text comes from getNowPlayingText, with the app name used when it is
				// empty. A missing playlist or item shows a toast and breaks, which still returns
				// true.
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							String nowPlayingText = getNowPlayingText(selectedItem);
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				break;
            // Groups 14 and 15 both start the track through playTrack.
            case 14:
            case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
                return true;
            // Download then play, offered only for downloadable items that are not live streams.
            // The pending play intent asks AudioService to play this position of this playlist
            // with player type 3, and it carries a second PendingIntent to the manager's load
            // intent for the playlist file.
            case 11: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // A fresh request code per download keeps this PendingIntent separate from
                        // earlier ones. PendingIntent matching ignores extras, so a reused code
                        // with flag 0 would return the old intent with its old track index.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX", Radio257923_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TITLE", title);
                        }
                        // A fixed list is saved here, as the load intent reads its file.
                        if (!playlistExpandable) {
                            savePlaylist();
                        }
                        Intent loadIntent = Radio257923_PlaylistManager.createLoadIntent(this, "Radio257923_playlist.json");
                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound, the download is queued on it directly.
                            // Otherwise the same request goes as a DOWNLOAD intent, with AUTOPLAY
                            // true and the play PendingIntent attached.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(item.uri, false, true, pendingIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", item.uri);
                                serviceIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                return true;
            }
            // Plain download: the same checks as group 11, but nothing is played afterwards and
            // the fallback intent has AUTOPLAY false.
            case 12: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(item.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", item.uri);
                            serviceIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                return true;
            }
            // Cancelling needs the bound cache service; without it the action does nothing and
            // still reports the item as handled.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                return true;
            }
            // Deletes the cached file, through the bound service or else through a DELETE intent
            // to AudioCacheService.
            case 19: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", item.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                return true;
            }
            // Pause applies only to the row the service is currently on in this playlist; other
            // rows are consumed without effect.
            case 16: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                return true;
            }
            // Stop uses the same rule as pause: only the current row of the playlist the service
            // is playing.
            case 17: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                return true;
            }
            // For the current row the service position is reset as well as the stored progress;
            // for any other row only the cache service's progress is set to 0. Example: resetting
            // row 2 while row 5 plays clears row 2's saved progress only. A redraw follows either
            // change.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean needsRefresh = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        needsRefresh = true;
                    }  else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        needsRefresh = true;
                    }
                    if (needsRefresh) {
                        RecyclerView.Adapter adapter = listView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return true;
                    }
                }
                return true;
            }
			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Builds "title (artist, album, year)" from the parts that are not empty, appends the URI for
	 * remote items, and wraps the result in listening_to. Example: title "Song", empty artist,
	 * album "A", year "1999" and a remote URI u give "Song (A, 1999) u". An item without a title
	 * shows its URI; a null item gives an empty track.
	 */
	private String getNowPlayingText(AudioItem item) {
		String track = "";
		if (item != null) {
			String title = item.title;
			if (title == null || title.length() <= 0) {
				if (item.uri != null && item.uri.length() > 0) {
					track = item.uri;
				}
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				String displayName = item.title;
				if (hasArtist || hasAlbum || hasYear) {
					displayName += " (";
					if (hasArtist) {
						displayName += artist;
						if (hasAlbum) {
							displayName += ", " + album;
						}
						if (hasYear) {
							displayName += ", " + year;
						}
					} else  if (hasAlbum) {
						displayName += album;
						if (hasYear) {
							displayName += ", " + year;
						}
					} else if (hasYear) {
						displayName += year;
					}
					displayName += ")";
				}
				// displayName starts as a non-empty title, so this check only decides whether to
				// add a space before the URI.
				if (item.isRemote()) {
					if (displayName.length() > 0) {
						displayName += " ";
					}
					displayName += item.uri;
				}
				track = displayName;
			}
		}
		return getString(R.string.listening_to, track);
	}

	// type is the request code: 1 ringtone, 2 notification sound, 3 alarm sound
	private void setAsRingtone(int type, int itemIndex) {
		// Both values are stored before any prompt, because the permission result callback
		// receives only the request code and not the item.
		pendingPermRequest = type;
		pendingPermItem = itemIndex;
		// External storage permission is checked next. Once it is granted, the matching
		// RingtoneManager type is applied at once and both pending fields are cleared.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When Android asks for a rationale, the user first confirms a message, and the system
			// request follows only after the OK button.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the stored type, so
								// onRequestPermissionsResult maps 1, 2 and 3 back to ringtone,
								// notification and alarm.
								ActivityCompat.requestPermissions(Radio257923.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermRequest = -1;
								pendingPermItem = -1;
								break;
							default:
								pendingPermRequest = -1;
								pendingPermItem = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermRequest = -1;
						pendingPermItem = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			switch (type) {
				case 1:
					setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermRequest = -1;
			pendingPermItem = -1;
		}
	}

	/**
	 * -1 means no request is waiting. The two fields carry a sound type and a track position
	 * across the trip to system settings or the permission dialog.
	 */
	private int pendingPermRequest = -1;
	private int pendingPermItem = -1;

	/**
	 * Asks for confirmation, then opens the system page for this package's WRITE_SETTINGS grant;
	 * the answer returns to onActivityResult under REQUEST_CODE_WRITE_SETTINGS_PERMISSION.
	 * Refusing or cancelling clears both pending fields.
	 */
	private void requestWriteSettingsPermission(int typeToSet, final int itemToSet) {
		pendingPermRequest = typeToSet;
		pendingPermItem = itemToSet;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: URI points the settings screen at this application's own
						// toggle.
						intent.setData(Uri.parse("package:com.mivorio.dev665279.app975260"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermRequest = -1;
						pendingPermItem = -1;
						break;
					default:
						pendingPermRequest = -1;
						pendingPermItem = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermRequest = -1;
				pendingPermItem = -1;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The grant is read back through canWriteSettings rather than from resultCode. If it is
		// granted, the stored request goes through setAsRingtone again, which then checks the
		// storage permission in turn.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (pendingPermRequest != -1 && pendingPermItem != -1) {
					setAsRingtone(pendingPermRequest, pendingPermItem);
				}
			} else {
				pendingPermRequest = -1;
				pendingPermItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 are the sound types passed by setAsRingtone; a granted storage permission
		// applies the stored position with the matching RingtoneManager type. Other codes go to
		// the superclass. Both pending fields are cleared afterwards whatever the code.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingPermItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingPermItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingPermItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermRequest = -1;
		pendingPermItem = -1;
	}

	/**
	 * OK and Cancel share one listener, which tells the buttons apart by its which argument; the
	 * cancel listener handles a dismissal such as the back key.
	 */
	private void showConfirmDialog(final String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, onClickListener)
		.setNegativeButton(android.R.string.cancel, onClickListener)
		.setOnCancelListener(onCancelListener)
		.create()
		.show();
	}

    /**
     * Hands the item, the playlist's asset folder and the RingtoneManager type to
     * SetRingtoneService. It first checks that external storage is mounted, that the position
     * holds an item, that the item is not a live stream, and for ringtones only that the device
     * has phone service. Each failed check shows a toast instead.
     */
    private void setAsRingtoneOrSound(final int position, final int type) {
		String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws
     * IllegalArgumentException, so callers pass only the three handled constants.
     */
    private String getRingtoneTypeName(int type) {
        int resource;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resource = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resource = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resource);
    }

    @Override
    public void onClick(View view) {
		if (view == null) return;
		int id = view.getId();
		// Play sends this playlist to the service again and starts its current index, or 0 without
		// a playlist, with player type 3.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
                audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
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
			if (isServicePlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = listView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
        } else if (id == R.id.next) {
			if (isServicePlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = listView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
        } else if (id == R.id.indicator_shuffle) {
            if (getDefaultPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode nextRepeatMode = playlist != null ? playlist.repeatMode : getDefaultRepeatMode();
            switch (nextRepeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                default:
                    break;
            }
        }
    }

	/**
	 * Lower-cases "Radio" and appends "_event", giving "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Playlists installed by the manager's broadcasts get this mode, not the stored REPEAT_MODE.
	 */
	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * A stored PLAYLIST_MODE wins. Without one, the playlist's mode is used, then the service's,
	 * then SEQUENTIAL. valueOf throws IllegalArgumentException for a stored name that is not a
	 * ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getDefaultPlaylistMode() {
		SharedPreferences preferences = getAudioPreferences();
		String storedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * A named preferences file shared under one name, separate from the per-activity
	 * getPreferences file that holds the list position.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev665279.app975260.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the local and the service playlists, which may be the same object, and
	 * stores it. The toast appears only for a non-empty message, so the menu items pass null and
	 * stay silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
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
	 * The service is told through setRepeatMode rather than by writing its playlist's field; the
	 * local playlist is then updated and REPEAT_MODE is stored.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * A single Toast is reused, so a new message replaces the text on screen instead of queueing
	 * behind the previous toast.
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
     * Moves the playlist cursor, then asks the service to play that index if the adapter has an
     * item there and the service object exists. Clearing trackTitleView makes the next
     * refreshPlaybackState fetch the title. If the binding is gone, bindService is issued again
     * with the play intent and onServiceConnected finishes the refresh.
     */
    private void playTrack(int position) {
        if (playlist != null) {
			playlist.setCurrentIndex(position);
        }
		PlaylistAdapter adapter = (PlaylistAdapter)listView.getAdapter();
		AudioItem track = null;
		if (adapter != null) {
			track = adapter.getItem(position);
		}
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
            audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", position);
			startService(intent);
            trackTitleView = null;
			if (!serviceBound) {
			    bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackState();
            }
		}
    }

	/**
	 * Pause is shown only while the service plays this playlist; otherwise play is shown. The
	 * buttons are looked up once and cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isServicePlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False without a bound cache service or a file name; otherwise the file system is asked
	 * whether the cache path exists. The sync task calls it from its background thread.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachePath(fileName)).exists();
	}

	// Checks the cache records of the playlist's items against the files on disk, in place of a
	// check that is still running
	private void startCacheSync() {
		if (syncTask != null) {
			syncTask.cancel(true);
		}
		syncTask = new CacheSyncTask();
		// The task reads every field through this back-reference, so it has to be set before
		// execute.
		syncTask.activity = this;
		// From API 11 on, AsyncTask.execute runs tasks one at a time on a shared serial executor.
		syncTask.execute();
	}

	// False if the url is the one whose stream info page failed last time.
	private boolean isValidHtmlUrl(String url) {
		// A null url also counts as invalid.
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * The time view is looked up once and cached; onStop does not clear it.
	 */
	private void setCurrentTime(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Clears the seek bar, found and cached on first use, and the time text.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * One-second tick that copies the service position to the seek bar and the time text, and
	 * posts itself again only while the service plays, so the chain ends when playback stops. It
	 * posts on the seek bar when there is one and on the time view otherwise.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormatter.format(currentTime));
                    } else {
                        // A -1 position is passed to the seek bar as well, and SeekBar clamps it
                        // to its minimum of 0.
                        seekBar.setProgress(currentTime);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        setCurrentTime(TimeFormatter.format(currentTime));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
		}
	};

	/**
	 * statusText is recorded even when the title view is missing, so the text survives recreation
	 * through the saved state.
	 */
	private void setTrackTitle(String name) {
        statusText = name;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(name);
		}
	}

    /**
     * Each tick shows or hides the time display and flips blinkVisible for the next one;
     * BlinkTimer drives it while playback is paused.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }

        }
    });

	/**
	 * Stops the blinking and forces the time visible, since a stop between ticks could leave it
	 * hidden.
	 */
	private void updateBlinkForPlayback() {
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateBlinkForPause() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared themeChecker, passing the "material" key.
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio257923_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Cancelling the running info task with interruption prevents its result from reaching
		// this activity after destruction; the service reference is dropped as well.
		if (pendingTask != null) {
		    pendingTask.cancel(true);
		    pendingTask = null;
        }
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and playback state are stored whenever the screen leaves the
		// foreground.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist is checked again when the screen returns. An EXPANDED status
		// reloads everything through refreshPlaylist; a SAVED status loads the saved file with a
		// maximum age of one day.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio257923_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistCache(DateUtils.DAY_IN_MILLIS);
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
	protected void onStart() {
		super.onStart();
        // Binds AudioService with a START intent carrying player type 3, unless a binding is
        // already in place or requested. The cache service is bound separately.
        audioMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// clears the field, so repeated onStart calls do not register twice.
		if (audioReceiver == null) {
			// Playback events from AudioService: state, now-playing text, position, track change
			// and error.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		// Results from SetRingtoneService.
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
			}
		}

		// Results of the playlist manager's load, save and expand actions, and its errors.
		if (playlistReceiver == null) {
			IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev665279.app975260.Radio257923.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.mivorio.dev665279.app975260.Radio257923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.mivorio.dev665279.app975260.Radio257923.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.mivorio.dev665279.app975260.Radio257923.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.mivorio.dev665279.app975260.Radio257923.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
			}
		}

        // Refreshes at once in case the service connection already existed; otherwise
        // onServiceConnected does it.
        refreshPlaybackState();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && !Radio257923_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (syncTask != null) {
		    syncTask.cancel(true);
		    syncTask = null;
        }
        // serviceBound and bindRequested are both reset, so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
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
			currentTimeView.removeCallbacks(progressRunnable);
		}
		// The cached title and seek bar views are dropped so the next start looks them up again; a
		// null title view also lets refreshPlaybackState set the title.
		trackTitleView = null;
		seekBar = null;
		if (blinkTask != null) {
			blinkTask.stop();
			if (currentTimeView != null) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
		stopRefreshSpinner();
	}

	/**
	 * The playlist is handed to the manager through a static setter before startService, so it is
	 * in place when the SAVE action runs. The manager answers with PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257923.PlaylistManager.action.SAVE", null, this, Radio257923_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257923_playlist.json");
		Radio257923_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept for recreation.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Asks the manager to load the saved JSON file, passing the maximum age in milliseconds.
	 * onCreate passes 0 when track info is showing or being fetched, and a day otherwise. The
	 * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts a full
	 * refreshPlaylist.
	 */
	private void loadPlaylistCache(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.mivorio.dev665279.app975260.Radio257923.PlaylistManager.action.LOAD", null, this, Radio257923_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257923_playlist.json");
		loadIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
		// A toolbar colour of -1 leaves the controls' background as it is; the text colour is
		// applied in either case.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColors(toolbarTextColor);
	}

	private int toolbarTextColor = -536870913;
	private int toolbarColor;

	/**
	 * With textColor -1 the tint comes from the text colour of the toolbar_theme attribute's
	 * theme, and themeColor is kept when that attribute is missing; any other value is used
	 * directly. toolbarTextColor then takes that theme's accent colour, with themeColor passed as
	 * the second argument. The tint goes on the play, pause and stop icons and on the title and
	 * time texts.
	 */
	private void applyToolbarColors(int textColor) {
		if (textColor == -1) {
			int resource = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (resource != 0) {
				this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resource));
			}
		} else {
			this.themeColor = textColor;
		}
		this.toolbarTextColor = this.themeColor;
		int resource = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (resource != 0) {
			this.toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resource), this.themeColor);
		}
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(this.themeColor);
		}
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(this.themeColor);
		}
		ImageView stopButton = (ImageView)findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
            }
        } else {
            menu.removeItem(R.id.share);
        }
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
            menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        if (pendingItem != null) {
			// pendingItem goes in as a Parcelable; on restore, onCreate reads it back and passes 0
			// as the playlist cache age.
			outState.putParcelable(BUNDLE_KEY_GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(BUNDLE_KEY_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)  {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
				trackInfoScrollY = view.getScrollY();
                outState.putInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
        outState.putString(BUNDLE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_KEY_STATUS_TEXT, statusText);
    }

    /**
     * Bundle keys written by onSaveInstanceState and read in onCreate; changing one loses that
     * value across a single recreation.
     */
    private static final String BUNDLE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_KEY_STATUS_TEXT = "StatusText";

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Obtained here, because onStart registers the receivers on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio257923_activity_title);

        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated layout with its own root id instead of replacing it with
            // the stub's.
            musicControls.setInflatedId(View.NO_ID);
            // If inflation returns nothing, the stub is hidden.
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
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

        listView = (RecyclerView)findViewById(R.id.recycler);
		// Row changes do not change the size of the RecyclerView itself.
		listView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }
        // Only on recreation; a fresh launch keeps the field defaults.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(BUNDLE_KEY_LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(BUNDLE_KEY_GETTING_TRACK_INFO);
            trackInfoTitle = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE);

        }
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// The AutoPlayTrack extra counts only on a fresh launch; after recreation -1 is used,
			// so no track is forced again.
			autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// A launch from a notification starts nothing by default.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		if (!Radio257923_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio257923_track_types, R.array.Radio257923_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh launch passes DAY_IN_MILLIS, while recreation with the info
                // dialog showing passes 0.
                long maxAge = showingTrackInfo || pendingItem != null ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylistCache(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This must stay equal to the path built in refreshPlaylist, since both describe the
                // same playlist.
                builder.path = "Radio257923/radio_playlist_975260_665279_257923";
                // Titles, descriptions and track types come from resource arrays with the same
                // order as the file array.
                builder = builder.fromResources(this, R.array.Radio257923_track_files, R.array.Radio257923_track_titles, R.array.Radio257923_track_descriptions, R.array.Radio257923_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getDefaultPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is used as the playlist id, the same value refreshPlaylist uses.
                builder.id = getClass().getName();
                playlist = builder.build();
                // The fixed playlist is shown at once; autoplay waits in updateList for a bound
                // service.
                updateList();
            }
		} else {
            if (savedInstanceState == null) {
				// Only on a fresh launch; after recreation these flags were already restored from
				// the saved state.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio257923_track_types, R.array.Radio257923_track_files);
			}
			// While the manager is expanding, the spinner is shown until PLAYLIST_EXPANDED or an
			// error arrives.
			if (Radio257923_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
        }
        // Volume keys control the music stream while this screen is in front.
        this.setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The display rotation is read once here.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

		// Applies a tint before any toolbar swatch arrives; -1 selects the text colour of the
		// toolbar_theme attribute.
		applyToolbarColors(-1);
	}

	// Dialog ids: 2 shows the track info, 3 is the progress dialog while it is fetched.
	@Override
	protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // The inflated view is kept because onPrepareDialog fills it each time the dialog
                // is shown and onSaveInstanceState reads its scroll.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Closing by OK or by cancel clears showingTrackInfo, so the
                                // dialog's contents are not restored after recreation.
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
            }
            case 3: {
                // Cancelling this dialog cancels the fetch and removes the dialog, so a later
                // showDialog(3) creates and prepares it afresh.
                ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
                gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingTrackInfoDialog.setIndeterminate(true);
                gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return gettingTrackInfoDialog;
            }
        }
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams fetch a StreamInfo page by URL unless isValidHtmlUrl rejects
                    // it. Results and errors both end in showTrackInfo, which posts the display to
                    // the handler.
                    if (item.type.isLiveStream()) {
                        if (isValidHtmlUrl(item.uri)) {
                            pendingItem = item;
                            TrackInfoCallback listener = new TrackInfoCallback() {
                                @Override
                                public void onInfoReady(StreamInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String errorString) {
                                    showTrackInfo(item, StreamInfo.empty());
                                }

                                public void onCancelled() {
                                    pendingTask = null;
                                    pendingItem = null;
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onInfoReady(StreamInfo info) {
                                pendingTask = null;
                                pendingItem = null;
                                // Empty info is checked by reference against the shared
                                // StreamInfo.empty() instance.
                                if (info == null || info == StreamInfo.empty()) {
                                    showTrackInfo(item, StreamInfo.empty());
                                    return;
                                }
                                // Here the progress dialog is swapped in the callback itself, with
                                // the info's title preferred over the item's and no listener
                                // section.
                                removeDialog(3);
                                // An empty info title falls back to the item's title; for example,
                                // info title "" with item title "Intro" shows "Intro".
                                trackInfoTitle = info.title.length() > 0 ? info.title : item.title;
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }

                            @Override
                            public void onError(String errorString) {
                                showTrackInfo(item, StreamInfo.empty());
                            }

                            public void onCancelled(TrackInfoTask task) {
                                pendingTask = null;
                                pendingItem = null;
                            }
                        };
                        if (item.isAsset()) {
                            MetadataTask metadataTask = new MetadataTask(listener);
                            pendingTask = metadataTask;
                            try {
                                String currentUrl = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "music" and uri "a.mp3" open the asset
                                // "music/a.mp3"; an empty or null folder leaves the uri as it is.
                                if (folder != null && !"".equals(folder)) {
                                    currentUrl = folder + "/" + currentUrl;
                                }
                                // openFd throws IOException for a missing asset and for one stored
                                // compressed.
                                AssetFileDescriptor afd = getAssets().openFd(currentUrl);
                                metadataTask.execute(afd);
                            } catch (IOException e) {
                                // On failure the task is dropped and an empty info dialog is
                                // posted, so the dialog change happens after onPrepareDialog
                                // returns.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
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
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                            pendingTask = remoteInfoTask;
                            remoteInfoTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item, for example after a restore when nothing was being
                    // fetched, the bare progress dialog is removed on the next loop pass.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }

                }
                break;
            case 2:
                // Fills each section from the trackInfo fields; a section with empty text hides
                // its heading, line and text. The title falls back to track_has_no_title.
                if (this.showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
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
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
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
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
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
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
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
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // The saved scroll is applied after layout by posting, since
                                // scrollTo before layout has no content height to move within.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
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
        }
	}

	/**
	 * Request code for the system WRITE_SETTINGS screen, kept apart from the permission request
	 * codes 1 to 3.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;


	/**
	 * Clears the pending fetch at once, then on the handler's thread swaps the progress dialog for
	 * the info dialog, with fields from setTrackInfo and the scroll reset to the top. Posting lets
	 * task callbacks and onPrepareDialog call it without changing dialogs in the middle of their
	 * own work.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isValidHtmlUrl(item.uri);
				}
			});
		}
	}

	/**
	 * For real stream info, adds the current song after a blank line to the item title and builds
	 * a five-line listener summary: online or offline by whether status is non-zero, then current
	 * and unique listeners, peak, maximum and bitrate. Empty info, compared by reference with
	 * StreamInfo.empty(), gives only the item title. Artist, album and year are cleared, and the
	 * description comes from the item.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo info) {
		String shoutcast;
		if (info != null && info != StreamInfo.empty()) {
			String separator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
                // Example: item title "Station A" and song "Blue" give "Station A", two line
                // separators, then "Blue".
                trackInfoTitle = item.title + separator + separator + info.getSongTitle();
			} else {
                trackInfoTitle = item.title;
			}
			shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
					+ getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
					+ getString(R.string.metadata_max_listeners, info.maxListeners) + separator
					+ getString(R.string.metadata_bitrate, info.bitrate);
		} else {
            trackInfoTitle = item.title;
            shoutcast = "";
		}
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// This entry only shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The list position is saved first, so updateList can scroll back to it after the
			// reload.
			case R.id.refresh: {
                savePlaybackState();
				refreshPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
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
			// Prefers the service's now-playing text, skipping the no_track placeholder, and adds
			// the URI of a remote current item. Without a service track, the playlist's current
			// item is described instead; an empty result names the app.
			case R.id.share: {
                String playText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        playText = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (playText.length() > 0) {
                            playText += " ";
                        }
                        playText += currentTrack.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem current = playlist.getCurrentItem();
                        playText = getNowPlayingText(current);
                    }
                }
                if (playText.length() == 0) {
                    playText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, playText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			default:
				break;
		}
		if (handled) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Publishes a base playlist holding only path, source, modes and id through the manager's
	 * static setter. It then asks the manager to expand the resource arrays into it and save the
	 * result to the JSON file. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status arrives.
	 */
	private void refreshPlaylist() {
		// The application context keeps the intent independent of this activity's lifetime.
		Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257923.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257923_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio257923/radio_playlist_975260_665279_257923";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getDefaultPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio257923_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257923_track_files);
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257923_track_titles);
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257923_track_descriptions);
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257923_track_types);
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257923_playlist.json");
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on the first call and later hands it the new playlist, then scrolls to
	 * the saved listIndex.
	 */
	private void updateList() {
		if (listView == null) return;
		if (listView.getAdapter() == null) {
			listView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257923));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)listView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
		}
        if (playlist != null && audioService != null) {
			// This is reached only when the service is already bound; otherwise the autoplay flags
			// wait for onServiceConnected. A track is started only while the service is stopped,
			// or is paused on another playlist, so ongoing playback is not interrupted. The
			// explicit index is used up in every case.
			if (autoPlayIndex >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
			}
			autoPlayPending = false;
        }
	}

	// Keeps the service's playlist in step with a freshly loaded one, carrying over the current track.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// Example: the service is at index 3 but another item plays, and that item
					// sits at 5 in the new list; indexOf gives 5, which becomes current. A track
					// not found gives -1 and leaves the new cursor as it was.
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
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

    /**
     * Ignores every broadcast unless the service plays this playlist. State changes update the
     * buttons, blinking and time, and redraw the rows; position and now-playing text go to the
     * seek bar and title; errors replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingThisPlaylist()) {
                return;
            }
			if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
				intent.getIntExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or is not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Preparing already shows the pause button and a cleared time, before any
					// audio plays.
					case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        updateBlinkForPlayback();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
						break;
					case Playing:
                        refreshPlaybackState();
						updatePlayPauseButtons(true);
                        updateBlinkForPlayback();
						break;
					case Stopped:
						resetProgress();
                        updatePlayPauseButtons(false);
                        updateBlinkForPlayback();
                        // After a stop the title is blanked, unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
						break;
					case Paused:
                        updatePlayPauseButtons(false);
                        updateBlinkForPause();
						break;
                    default:
                        break;
				}
                RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			} else if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int curTime = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
					seekBar.setProgress(curTime);
					setCurrentTime(TimeFormatter.format(curTime));
				} else {
                    int curTime = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(curTime));
                }
			} else if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. A new text that arrives while stopped is blanked,
				// unless the current title is no_track or unset.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
            } else if ("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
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
	 * Registered for SetRingtoneService's RINGTONE_SET and ERROR broadcasts; neither branch takes
	 * any action.
	 */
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
	 * LOADED and EXPANDED both install the manager's playlist with the default repeat mode and the
	 * stored shuffle mode, sync it to the service and redraw. LOADED also re-syncs the cache,
	 * saves the playlist and refreshes the playback UI. NOT_LOADED falls back to a full expansion,
	 * and of the errors only ERROR_EXPANDING does anything: it stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev665279.app975260.Radio257923.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// switchIfPlaying is decided against the old playlist before it is replaced: true
				// when the service has none or holds this screen's playlist.
				boolean switchIfPlaying = false;
				if (audioService != null) {
					switchIfPlaying = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
				}
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
				Playlist updatedPlaylist = Radio257923_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateList();
					if (cacheBound) {
						startCacheSync();
					}
					// The freshly loaded playlist is saved again.
					savePlaylist();
					if (switchIfPlaying) {
						// switchIfPlaying can be true only when audioService was non-null above.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
                    refreshPlaybackState();

                    if (audioService != null && isServicePlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            updateBlinkForPause();
                        }
                    }
				}
			} else if ("com.mivorio.dev665279.app975260.Radio257923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				refreshPlaylist();
			} else if ("com.mivorio.dev665279.app975260.Radio257923.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same decision as for LOADED, made before the playlist field changes.
				boolean switchIfPlaying = false;
				if (audioService != null) {
					switchIfPlaying = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
				}
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
                Playlist updatedPlaylist = Radio257923_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateList();
					if (switchIfPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
                    }
				}
				// The spinner stops even when the manager delivered no playlist.
				stopRefreshSpinner();
			} else if ("com.mivorio.dev665279.app975260.Radio257923.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev665279.app975260.Radio257923.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Brings cache entries in line with the current network and player. A saved flag is kept only
	 * when the file exists. Downloaded items become saved, or are reset to NONE. Queued
	 * items start downloading when online. Stale playing or streaming marks become STOPPED, and
	 * the service's current item mirrors its live state. The method returns true if anything
	 * changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Object, Boolean> {
		/**
		 * Set by startCacheSync before execute; doInBackground reads the activity's fields from
		 * the background thread through it.
		 */
		Radio257923 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			Playlist currentPlaylist = activity.playlist;
			boolean result = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				// Queued downloads are started only when NetworkState allows downloading.
				boolean isOnline = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service is on another playlist, rows are compared with
					// AudioItem.empty() instead of the service's item.
					AudioItem serviceItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String url = item.uri;
						boolean isPlayingItem = item.isSameAs(serviceItem);
						if (activity.cacheService.isTracked(url)) {
							CacheItem cacheItem = activity.cacheService.getItem(url);
							// A saved flag stays only while its file exists; a missing file clears
							// it.
							if (cacheItem.saved) {
								if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.cacheService.setItemSaved(url, false);
									result = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.cacheService.setItemSaved(url, true);
								} else {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								result = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Online, a QUEUED record starts downloading if the item is
							// downloadable and not a live stream; this does not count as a change.
							if (isOnline && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.downloadFile(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isPlayingItem)) {
								activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
								result = true;
							}
						}
						// The row the service is on gets STREAMING or PLAYING while it plays, and
						// PAUSED while paused; in any other state it is skipped and not counted as
						// a change.
						if (isSamePlaylist && isPlayingItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
							}
							result = true;
						}
					}
				} else {
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String url = item.uri;
						if (activity.cacheService.isTracked(url)) {
							CacheItem cacheItem = activity.cacheService.getItem(url);
							if (cacheItem.saved) {
								if (activity.isCachedFileAvailable(cacheItem.fileName)) {
									continue;
								}
								activity.cacheService.setItemSaved(url, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.cacheService.setItemSaved(url, true);
								} else {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
							}
							result = true;
						}
					}
				}
			} else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Redraws the list only when the run was not cancelled, changed something, and the
			// list and its adapter still exist.
			if (isCancelled()) return;
            if (!result) return;
            if (activity.listView == null) return;
            RecyclerView.Adapter adapter = activity.listView.getAdapter();
            if (adapter == null) return;
            adapter.notifyDataSetChanged();
		}

		@Override
		protected void onCancelled() {
		}
	}
}
