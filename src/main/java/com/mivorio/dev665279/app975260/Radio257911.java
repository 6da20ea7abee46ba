/*
 * Shows a radio playlist, plays its tracks through a bound audio service and keeps a bound audio
 * cache service's per-track records in step with the files on disk. The list is either built
 * straight from resource arrays or loaded and expanded by the playlist manager service, whose
 * result broadcasts replace the playlist, merge it into the audio service and rebind the adapter.
 * Playback commands leave as service intents, and state, position and now-playing broadcasts come
 * back to drive the buttons, seek bar, time text and blinking. onStart binds both services and
 * registers the receivers; onStop unbinds and unregisters them. Context menu items carry the track
 * index as item id and the action as group id.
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

public class Radio257911 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
	/**
	 * Last live stream URL whose info probe gave nothing. isNewBadUrl compares against it, so the
	 * same URL is not probed again straight away. It is kept across recreation under the
	 * LastBad7Html key, and being volatile, a write on one thread is seen by reads on another.
	 */
	volatile String lastBadUrl;
	/**
	 * List of playlist rows. Its adapter is cast back to PlaylistAdapter in several places, so any
	 * other adapter type would fail those casts.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Read by savePosition for the first fully visible row, and used by updatePlaylistAdapter to
	 * scroll back to that row.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Created with the activity, so posted work runs on the thread that built it; showTrackInfo
	 * and the wait dialog removal go through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Controls the Share entry in each track's context menu and whether that entry does anything
	 * in onContextItemSelected.
	 */
	private boolean shareAllowed = true;
	/**
	 * When false, onCreateOptionsMenu removes the toolbar Share item instead of pinning it to the
	 * action bar.
	 */
	private boolean shareMenuVisible = true;

	/**
	 * The playlist the adapter shows. Manager load and expand results replace it, and when the
	 * service already holds the same list its instance is adopted, so after connection the
	 * activity and the service may share one object.
	 */
	private Playlist playlist;

    private static boolean enabled = true;
    private boolean retainingInstance;
    /**
     * Static, so one helper serves every instance; isParentReachable is its only user.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * True when the resource arrays need the playlist manager to expand them. It decides whether
     * onRestart reloads or re-expands and whether onStop saves, and it is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification. Whichever comes first, the
     * service connection or an adapter update that finds the service, consumes it and plays track
     * 0 if allowed.
     */
    private boolean autoPlayPending;
	/**
	 * These three gate the ringtone, notification and alarm menu entries and their handlers. While
	 * one is false its entry is not added, and a selection in that group falls through to the end
	 * of onContextItemSelected.
	 */
	private boolean alarmAllowed = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	/**
	 * Resource id of the app name, -1 until onCreate looks it up; used for the share text
	 * fallback.
	 */
	int appNameId = -1;
    /**
     * Track index of a set-sound request waiting on a permission dialog or the settings screen,
     * paired with pendingRequestCode; -1 means nothing is waiting.
     */
    private int pendingTrackIndex = -1;

    private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;

    /**
     * True from the moment bindService is called for the player until onStop, so onStart does not
     * bind again while a connection is still on its way.
     */
    private boolean serviceBinding = false;

    /**
     * cacheBound and audioCacheService are filled by cacheConnection and cleared on disconnect or
     * in onStop. Code that needs the cache service checks it for null and otherwise falls back to
     * starting the service by intent.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service and is cast, so the bound service must
			// be an AudioCacheService.
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			// The cache file is switched and its records requested before the sync starts, because
			// the sync reads those records through isTracked and getItem.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio257911_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheHandle = null;
		}
	};

	/**
	 * Handles the playlist manager's results. A load or expand result replaces the playlist, gives
	 * it repeat OFF and the stored shuffle mode, merges it into the audio service and rebinds the
	 * adapter. A failed load falls back to expanding from resources, and a failed expand hides the
	 * refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev665279.app975260.Radio257911.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it tells whether the service held the
				// list this activity showed, or held none. Only in that case does the block below
				// also hand the loaded list to the service.
				boolean playlistMatches = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                // Loads always start with repeat OFF, whatever was stored, while shuffle comes
                // from the stored preference.
                Playlist.RepeatMode repeatMode = getRepeatModeForLoad();
                Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();

                Playlist loaded = Radio257911_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Called after playlist is reassigned, so mergeServicePlaylist's check against
					// the field compares with the loaded list itself.
					mergeServicePlaylist(playlist);

					updatePlaylistAdapter();
					// Without a bound cache service the sync waits; cacheConnection starts it once
					// the service connects.
					if (cacheBound) {
						startCacheSync();
					}
					// Writes the loaded list back through the manager, with the repeat and shuffle
					// modes set above.
					savePlaylistFile();
					if (playlistMatches) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlayerView();
                    if (audioService != null) {
                        // While the service is paused on this list, the time text blinks, as in
                        // the Paused broadcast handler.
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
									blinker.start();
								}
                            }
                        }
                    }
				}
			} else if ("com.mivorio.dev665279.app975260.Radio257911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be used, so the list is rebuilt from the resource arrays and
				// expanded, which ends in PLAYLIST_EXPANDED or an ERROR broadcast.
				refreshPlaylist();
			} else if ("com.mivorio.dev665279.app975260.Radio257911.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistMatches = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatModeForLoad();
                Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();

                Playlist loaded = Radio257911_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeServicePlaylist(playlist);

					updatePlaylistAdapter();
					if (playlistMatches) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();
			} else if ("com.mivorio.dev665279.app975260.Radio257911.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				/* Playlist saved */
			} else if ("com.mivorio.dev665279.app975260.Radio257911.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status is an enum name; valueOf throws IllegalArgumentException for a name
				// that PlaylistStatus does not have.
				final String status = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						// Only an expand error hides the spinner, since the spinner is shown only
						// while expanding.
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

	// Checks the cache records of the playlist's items against the files on disk, in place of a
	// check that is still running
	private void startCacheSync()
	{
		// A running sync is cancelled first. Its loop stops at the next item and its onPostExecute
		// drops the result, so only the newest sync refreshes the list.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// The task reads everything through this reference, so it must be set before execute.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/* Hands the freshly loaded playlist to the audio service, keeping its current track when it is the same list */
	private void mergeServicePlaylist(Playlist newPlaylist)
	{
		// With no service or no new list, nothing happens.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// matches compares with the field playlist, which both receivers have already set
				// to newPlaylist. If they differ and the service holds some other list, nothing is
				// handed over and the service keeps its own.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// Worked case: the service's index is 2, but its current item is not item 2,
					// say after the list changed. The current item is then looked up in
					// newPlaylist, first as the same item and then by URI, and if it is found at
					// 5, that becomes newPlaylist's index. With no current item the index is -1.
					int playIndex = servicePlaylist.getCurrentIndex();
					if ((playIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(playIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							playIndex = newPlaylist.indexOf(currentItem);
							if (playIndex == -1) {
								playIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							playIndex = -1;
						}
					}

					// The index is applied only if isValidIndex accepts it; otherwise newPlaylist
					// keeps its own index.
					if (newPlaylist.isValidIndex(playIndex)) {
						newPlaylist.setCurrentIndex(playIndex);
					}
				}

				// The rows read the playback state from the list, so it is copied over from the
				// service.
				newPlaylist.playbackState = audioService.getState();
			}

			// Also reached when the service had no playlist, so a service with no list always
			// receives the loaded one.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Turns the audio service's broadcasts into view updates. Every broadcast is dropped unless
	 * the service is playing this activity's playlist, so playback of another list never touches
	 * these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

			if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for a name not in PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
					// Preparing shows the pause button at once, stops any blinking and zeroes the
					// seek bar and time for the new track.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

                        updatePlayButtons(true);
                        // The blinker toggles timeCurrentView, so both must exist. The text is
                        // left visible once the blinking stops.
                        if ((blinker != null) && (timeCurrentView != null)) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					case Stopped:
                        // onStop clears the bar reference, so it is looked up again before being
                        // reset.
                        if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
                        setTimeText("0:00");

                        updatePlayButtons(false);
                        if ((blinker != null) && (timeCurrentView != null)) {
							blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked unless it shows the no-track text, which is kept.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						// refreshPlayerView restarts the one-second progress updates.
						refreshPlayerView();

                        updatePlayButtons(true);
                        if ((blinker != null) && (timeCurrentView != null)) {
							blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
						break;

					case Paused:
                        // Paused shows the play button and starts the blinking time text; the
                        // other states stop it and leave the text visible.
                        updatePlayButtons(false);
                        if (blinker != null) {
							blinker.start();
						}
						break;

					default:
						break;
				}

                /* Update flag for current playing track (but preserve scroll position) */
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek position goes to the bar, when one is present, and to the time text in
				// both cases.
				if (seekBar != null) {
					final int position = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
				    setTimeText(TimeFormatter.format(position));
				} else {
					final int position = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes the no-track string. Example: while stopped, a
				// title "Song" arriving when the screen shows "Other" is replaced by an empty
				// string, matching the Stopped handler; when the screen shows the no-track string,
				// "Song" is shown.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
				}

				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a missing message changes nothing.
				final String errorMessage = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

	/**
	 * A missing telephony service counts as capable; only a device reporting no phone type counts
	 * as unable. This gates the ringtone entry and setting a ringtone.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private int pendingRequestCode = -1;

	/**
	 * Request code for the system write-settings screen. It differs from the three set-sound ids,
	 * so onActivityResult can tell it apart.
	 */
	final private int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Each id serves both as the stored request code and as the permission request code, so
	 * onRequestPermissionsResult maps it back to its sound type.
	 */
	private static final int REQUEST_ID_SET_RINGTONE = 1;
	private static final int REQUEST_ID_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_ID_SET_ALARM_SOUND = 3;

	/**
	 * Sound type values passed to SetRingtoneService and to soundTypeName.
	 */
	private static final int RINGTONE_TYPE = 1;
	private static final int NOTIFICATION_TYPE = 2;
	private static final int ALARM_TYPE = 4;

	/**
	 * Before API 23 the write-settings permission is granted at install, so it counts as held;
	 * from API 23 the user must allow it in system settings.
	 */
	private boolean canWriteSystemSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * First step for a sound when write-settings access is missing. It stores the request, asks
	 * the user, and on OK opens the system screen for this package. The answer comes back to
	 * onActivityResult, and declining or backing out clears the stored request.
	 */
	private void requestWriteSettings(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener dialogClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev665279.app975260"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						return;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelClick = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
				return;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), dialogClick, cancelClick);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The settings screen's result code is not used; access is checked again instead. When it
		// is granted, the stored request resumes at the storage permission step; otherwise the
		// request is dropped.
		switch (requestCode) {
			case WRITE_SETTINGS_REQUEST_CODE: {
				if (canWriteSystemSettings()) {
					// Both parts must still be set, so a request cleared in the meantime is not
					// resumed.
					if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
						requestSetSound(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		}

		// Every request code, this one included, also reaches the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Second step, the external storage write permission. If it is granted, the sound is set right
	 * away and the stored request is cleared. If not, the request stays stored and either a
	 * rationale dialog or the system prompt follows, which reports to onRequestPermissionsResult
	 * under the same code. Example: REQUEST_ID_SET_ALARM_SOUND (3) for track 4 with the permission
	 * held calls setSoundFromTrack(4, ALARM_TYPE).
	 */
	private void requestSetSound(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener dialogClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored code, which equals requestCode from the
                                // enclosing call.
                                ActivityCompat.requestPermissions(
                                        Radio257911.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode
                                );
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelClick = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), dialogClick, cancelClick);
            } else {
				ActivityCompat.requestPermissions(
						Radio257911.this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode
				);
			}
		} else {
            // Any other code sets nothing but still clears the stored request.
            switch (requestCode) {
                case REQUEST_ID_SET_RINGTONE:
                    setSoundFromTrack(trackIndex, RINGTONE_TYPE);
                    break;

                case REQUEST_ID_SET_NOTIFICATION_SOUND:
                    setSoundFromTrack(trackIndex, NOTIFICATION_TYPE);
                    break;

                case REQUEST_ID_SET_ALARM_SOUND:
                    setSoundFromTrack(trackIndex, ALARM_TYPE);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
		}
	}

	/**
	 * Maps the permission result back to its sound type and the stored track index. An empty
	 * grantResults array counts as denied. The stored request is cleared afterwards in every case,
	 * including codes handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			case REQUEST_ID_SET_RINGTONE:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSoundFromTrack(pendingTrackIndex, RINGTONE_TYPE);
				}
				break;

			case REQUEST_ID_SET_NOTIFICATION_SOUND:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSoundFromTrack(pendingTrackIndex, NOTIFICATION_TYPE);
				}
				break;

			case REQUEST_ID_SET_ALARM_SOUND:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSoundFromTrack(pendingTrackIndex, ALARM_TYPE);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
	}

    /**
     * Root of the inflated track info layout, set by onCreateDialog and read by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;
	/**
	 * Scroll offset of the description, restored by a post after layout in onPrepareDialog and
	 * reset to 0 for each new dialog.
	 */
	int trackInfoScrollY;
    /**
     * Dialog texts set in showTrackInfo. A null or empty value hides that section's heading, line
     * and text.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * True while the info dialog is up. Its OK button or cancel clears it, and it is saved so a
     * recreated dialog is filled again.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. When set, it is saved as a parcelable, and a restore
     * treats the fetch as still in progress.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch, cancelled when the wait dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;

    private String describeItem(AudioItem item)
    {
        // Builds the share text. Example: title "Song", artist "Band", year "1999" and no album
        // give "Song (Band, 1999)". With isRemote, the URL follows after a space. Without a
        // title, the URL alone is used. The result always goes through R.string.listening_to, even
        // when the description is empty.
        String text = "";
        if (item != null) {
			String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean showArtist = (artist != null) && (artist.length() > 0);
                boolean showAlbum = (album != null) && (album.length() > 0);
                boolean showYear = (year != null) && (year.length() > 0);
                if (showArtist || showAlbum || showYear) {
                    title += " (";
                    if (showArtist) {
                        title += artist;
                        if (showAlbum) {
                            title += ", " + album;
                        }
                        if (showYear) {
                            title += ", " + year;
                        }
                    } else if (showAlbum) {
                        title += album;
                        if (showYear) {
                            title += ", " + year;
                        }
                    } else if (showYear) {
                        title += year;
                    }
                    title += ")";
                }

                text = title;
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    text = item.uri;
                }
            }
        }

        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Negative positions are ignored; any other position is played through playTrackAt.
     */
    @Override
    public void onItemClick(final int positionClicked)
    {
		if ((positionClicked < 0)) {
			return;
		}

        /* Play from link in playlist */
        playTrackAt(positionClicked);

        String eventName = getEventName();
        String screenName = getActivityTitleForAnalytics();
	}

	/**
	 * Builds the track menu with the track index as item id and the action as group id. Every
	 * entry needs a valid index, track info also needs a non-null item, and the ringtone entry
	 * also needs a phone-capable device.
	 */
	@Override
    public void onCreateTrackMenu(ContextMenu menu, int trackIndex)
    {
		final Playlist playlist = this.playlist;
		if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(MENU_GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
			if (notificationAllowed) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
			if (alarmAllowed) {
                menu.add(MENU_GROUP_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
			if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
		}
    }

	CacheLoader cacheHandle;

	/**
	 * The last sync started, kept so that the next one or onStop can cancel it.
	 */
	CacheSyncTask cacheSyncTask;

	/**
	 * Reconciles the cache service's record for each playlist item. Saved items whose file is gone
	 * become unsaved, downloaded items become saved or go back to NONE, queued items start
	 * downloading when downloads are allowed, and playing or streaming marks follow the service's
	 * current track. The Boolean result tells onPostExecute whether rows need redrawing.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio257911 activity;

        @Override
		protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] params) {
			boolean changed = false;

			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				// Read once before the loop, so a change in download permission during the sync is
				// not seen.
				final boolean hasConnectivity = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					// Only on the same list can an item be the current track; otherwise the empty
					// item is what each item is compared with.
					final boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					final AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					final int itemCount = activity.playlist.size();
					// isCancelled is checked before each item, so a cancelled sync stops between
					// items.
					for (int itemIndex = 0; (itemIndex < itemCount) && !isCancelled(); ++itemIndex) {
						AudioItem item = activity.playlist.getItem(itemIndex);
						if (item != null) {
							final String source = item.uri;
							final boolean currentTrack = item.isSameAs(currentItem);
							if (activity.audioCacheService.isTracked(source)) {
								CacheItem cacheDesc = activity.audioCacheService.getItem(source);
								// A file counts as present only when a non-empty file name
								// resolves to an existing file in the cache path; a saved item
								// without one is marked unsaved.
								if (cacheDesc.saved) {
									/* Check saved item */
									boolean exists = (activity.audioCacheService != null) && cacheDesc.fileName != null && cacheDesc.fileName.length() > 0 ? new File(activity.audioCacheService.getCachePath(cacheDesc.fileName)).exists() : false;
									if (!exists) {
										/* Flag missing saved file */
										activity.audioCacheService.setItemSaved(source, false);
										changed = true;
									}
								} else if (cacheDesc.state == CacheItem.CacheState.DOWNLOADED) {
									/* Check downloaded item */
									boolean exists = (activity.audioCacheService != null) && cacheDesc.fileName != null && cacheDesc.fileName.length() > 0 ? new File(activity.audioCacheService.getCachePath(cacheDesc.fileName)).exists() : false;
									// A finished download is promoted to saved when its file
									// exists and reset to NONE when it does not; either way the
									// row changes.
									if (exists) {
										activity.audioCacheService.setItemSaved(source, true);
									} else {
										/* Flag missing temporary file */
										activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState cacheState = cacheDesc.state;
								// Queued items start downloading only while downloads are allowed
								// and only if they are downloadable and not live; this alone does
								// not mark the list changed.
								if (hasConnectivity && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
									// A playing or streaming mark on anything other than the
									// service's current track on this list becomes STOPPED.
									if (!samePlaylist || !currentTrack) {
										activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current track's mark follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while paused. Any other state leaves the mark
							// as it is.
							if (samePlaylist && currentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										/* Streaming */
										activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										/* Playing (local) */
										activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									/* Paused */
									activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without an audio service only the file checks run; playing marks and queued
					// downloads are left alone.
					final int itemCount = activity.playlist.size();
					for (int itemIndex = 0; (itemIndex < itemCount) && !isCancelled(); ++itemIndex) {
						AudioItem item = activity.playlist.getItem(itemIndex);
						if (item != null) {
							final String source = item.uri;
							if (activity.audioCacheService.isTracked(source)) {
								CacheItem cacheDesc = activity.audioCacheService.getItem(source);
								if (cacheDesc.saved) {
									/* Check saved item */
									boolean exists = (activity.audioCacheService != null) && cacheDesc.fileName != null && cacheDesc.fileName.length() > 0 ? new File(activity.audioCacheService.getCachePath(cacheDesc.fileName)).exists() : false;
									if (!exists) {
										/* Flag missing saved file */
										activity.audioCacheService.setItemSaved(source, false);
										changed = true;
									}
								} else if (cacheDesc.state == CacheItem.CacheState.DOWNLOADED) {
									/* Check downloaded item */
									boolean exists = (activity.audioCacheService != null) && cacheDesc.fileName != null && cacheDesc.fileName.length() > 0 ? new File(activity.audioCacheService.getCachePath(cacheDesc.fileName)).exists() : false;
									if (exists) {
										activity.audioCacheService.setItemSaved(source, true);
									} else {
										/* Flag missing temporary file */
										activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.NONE);
									}

									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				/* No cache support */
			}

			return Boolean.valueOf(changed);
        }

		@Override
		protected void onPostExecute(Object result)
		{
			// A cancelled task's result is dropped even if the background work had finished.
			if (isCancelled()) {
				return;
			}

			boolean changed = result != null ? ((Boolean) result).booleanValue() : false;
			if (changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter currentAdapter = activity.recyclerView.getAdapter();
					if (currentAdapter != null) {
						currentAdapter.notifyDataSetChanged();
					}
				}
			}
		}
    }

	/**
	 * Set by playerConnection and cleared in onDestroy; every user checks it for null first.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * On connect it refreshes the controls, resumes blinking if the service is paused on this
	 * list, then reconciles playlists. An empty service receives this list. A service already
	 * holding the same list lends its instance, which becomes this activity's playlist and the
	 * adapter's, so both share index and state. A service on another list keeps that list.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			refreshPlayerView();

            if (audioService != null) {
				if (isPlayingPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
            }

			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// A null or zero-size service list counts as the first connect.
					if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
						/* First-time connect; hand our playlist to the service */
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					} else {
						if (playlist.isSameAs(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}

					// An explicit AutoPlayTrack wins over the pending first-track auto-play. Both
					// are cleared, so each plays at most once, and only when the service is
					// stopped, or paused on another playlist.
					boolean mayStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
					if (autoPlayTrack >= 0) {
						if (mayStart) {
							playTrackAt(autoPlayTrack);
						}
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						if (mayStart) {
							playTrackAt(0);
						}
						autoPlayPending = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Asks the manager to load the saved playlist file; the result arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED. onCreate and onRestart pass 86,400,000 ms, which is 24 hours, and
	 * onCreate passes 0 while a track info dialog is being restored.
	 */
	private void loadPlaylist(long maxAgeMs)
	{
		Intent playlistIntent = new Intent("com.mivorio.dev665279.app975260.Radio257911.PlaylistManager.action.LOAD", null, this, Radio257911_PlaylistManager.class);
		playlistIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257911_playlist.json");
		playlistIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(playlistIntent);
	}

	/**
	 * The builder goes through the static setCurrentPlaylist before the service starts. The
	 * storage key and file name must stay equal to those used in onCreate, loadPlaylist and
	 * savePlaylistFile.
	 */
	private void refreshPlaylist()
	{
		Intent expandIntent = new Intent("com.mivorio.dev665279.app975260.Radio257911.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257911_PlaylistManager.class);

		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.path = "Radio257911/radio_playlist_975260_665279_257911";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = resolvePlaylistMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.id = getClass().getName();
		// Must come before startService, so that the manager expands this builder's list.
		Radio257911_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257911_track_files);
		expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257911_track_titles);
		expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257911_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257911_track_types);
		expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257911_playlist.json");
		expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// The spinner stays until PLAYLIST_EXPANDED or an expand error hides it.
		showRefreshAction();
	}

	/**
	 * The manager saves whatever setCurrentPlaylist was given, so the current list is handed over
	 * first. The file name must match the one loads use.
	 */
	private void savePlaylistFile() {
		Intent saveIntent = new Intent("com.mivorio.dev665279.app975260.Radio257911.PlaylistManager.action.SAVE", null, this, Radio257911_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257911_playlist.json");
		Radio257911_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Gives "radio_event".
	 */
	static private String getEventName() {
		String currentCategory = "Radio";
		return currentCategory.toLowerCase() + "_event";
	}

	/**
	 * Saves the scroll position and playback state each time the activity leaves the foreground.
	 */
	@Override
    protected void onPause()
    {
		super.onPause();

        savePosition();
        retainingInstance = false;
    }

	/**
	 * Only an expandable list is refreshed here. An EXPANDED status re-expands from resources,
	 * SAVED reloads with a maximum age of 24 hours (86,400,000 ms), and any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
            PlaylistStatus status = Radio257911_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24);
            }
		}
	}

	/**
	 * Keeps the refresh item in the options menu. It is true for expandable lists and saved across
	 * recreation.
	 */
	private boolean needRefresh;
	/**
	 * The refresh menu item, or null while the menu does not exist yet or was built without it.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a spinner request made before refreshItem exists; onCreateOptionsMenu replays it.
	 */
	private boolean progressWhenReady;

	/**
	 * Expands the refresh item's action view as a spinner when the item exists; otherwise it
	 * leaves progressWhenReady set for the menu to replay.
	 */
	private void showRefreshAction()
	{
		progressWhenReady = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		}
	}

	private void hideRefreshAction()
	{
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		progressWhenReady = false;
	}

    /**
     * Stores the first fully visible row, or 0 when there is none, plus the playlist's playback
     * state name and current index when a playlist exists. commit writes synchronously, and
     * updatePlaylistAdapter reads listIndex back.
     */
    private void savePosition()
    {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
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
	 * Fills dialogs each time they are shown. In the info dialog each optional section (artist,
	 * album, year, stream status and description) shows its heading, line and text when non-empty
	 * and hides all three otherwise. For the wait dialog it starts the info fetch for pendingItem,
	 * whose result reaches showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_GET_TRACK_INFO) {
			if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// A missing or empty title shows the no-title string.
					titleText.setText((trackInfoTitle == null) || (trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
				}

				boolean showTrackInfoArtist = (trackInfoArtist != null) && (trackInfoArtist.length() > 0);
				View trackInfoArtistHeadingLine = trackInfoView.findViewById(R.id.artist_heading);
				View trackInfoArtistValueLine = trackInfoView.findViewById(R.id.artist_line);
				TextView trackInfoArtistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (showTrackInfoArtist) {
					if (trackInfoArtistHeadingLine != null) {
						trackInfoArtistHeadingLine.setVisibility(View.VISIBLE);
					}

					if (trackInfoArtistValueLine != null) {
						trackInfoArtistValueLine.setVisibility(View.VISIBLE);
					}

					if (trackInfoArtistView != null) {
						trackInfoArtistView.setText(trackInfoArtist);
						trackInfoArtistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoArtistHeadingLine != null) {
						trackInfoArtistHeadingLine.setVisibility(View.GONE);
					}

					if (trackInfoArtistValueLine != null) {
						trackInfoArtistValueLine.setVisibility(View.GONE);
					}

					if (trackInfoArtistView != null) {
						trackInfoArtistView.setVisibility(View.GONE);
					}
				}

				boolean showTrackInfoAlbum = (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0);
				View trackInfoAlbumHeadingLine = trackInfoView.findViewById(R.id.album_heading);
				View trackInfoAlbumValueLine = trackInfoView.findViewById(R.id.album_line);
				TextView trackInfoAlbumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (showTrackInfoAlbum) {
					if (trackInfoAlbumHeadingLine != null) {
						trackInfoAlbumHeadingLine.setVisibility(View.VISIBLE);
					}

					if (trackInfoAlbumValueLine != null) {
						trackInfoAlbumValueLine.setVisibility(View.VISIBLE);
					}

					if (trackInfoAlbumView != null) {
						trackInfoAlbumView.setText(trackInfoAlbum);
						trackInfoAlbumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoAlbumHeadingLine != null) {
						trackInfoAlbumHeadingLine.setVisibility(View.GONE);
					}

					if (trackInfoAlbumValueLine != null) {
						trackInfoAlbumValueLine.setVisibility(View.GONE);
					}

					if (trackInfoAlbumView != null) {
						trackInfoAlbumView.setVisibility(View.GONE);
					}
				}

				boolean showTrackInfoYear = (trackInfoYear != null) && (trackInfoYear.length() > 0);
				View trackInfoYearHeadingLine = trackInfoView.findViewById(R.id.year_heading);
				View trackInfoYearValueLine = trackInfoView.findViewById(R.id.year_line);
				TextView trackInfoYearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (showTrackInfoYear) {
					if (trackInfoYearHeadingLine != null) {
						trackInfoYearHeadingLine.setVisibility(View.VISIBLE);
					}

					if (trackInfoYearValueLine != null) {
						trackInfoYearValueLine.setVisibility(View.VISIBLE);
					}

					if (trackInfoYearView != null) {
						trackInfoYearView.setText(trackInfoYear);
						trackInfoYearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoYearHeadingLine != null) {
						trackInfoYearHeadingLine.setVisibility(View.GONE);
					}

					if (trackInfoYearValueLine != null) {
						trackInfoYearValueLine.setVisibility(View.GONE);
					}

					if (trackInfoYearView != null) {
						trackInfoYearView.setVisibility(View.GONE);
					}
				}

				boolean showTrackShoutcast = (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0);
				View trackInfoShoutcastHeadingLine = trackInfoView.findViewById(R.id.shoutcast_heading);
				View trackInfoShoutcastValueLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView trackInfoShoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (showTrackShoutcast) {
					if (trackInfoShoutcastHeadingLine != null) {
						trackInfoShoutcastHeadingLine.setVisibility(View.VISIBLE);
					}

					if (trackInfoShoutcastValueLine != null) {
						trackInfoShoutcastValueLine.setVisibility(View.VISIBLE);
					}

					if (trackInfoShoutcastView != null) {
						trackInfoShoutcastView.setText(trackInfoShoutcast);
						trackInfoShoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoShoutcastHeadingLine != null) {
						trackInfoShoutcastHeadingLine.setVisibility(View.GONE);
					}

					if (trackInfoShoutcastValueLine != null) {
						trackInfoShoutcastValueLine.setVisibility(View.GONE);
					}

					if (trackInfoShoutcastView != null) {
						trackInfoShoutcastView.setVisibility(View.GONE);
					}
				}

				boolean showTrackInfoDescription = (trackInfoDescription != null) && (trackInfoDescription.length() > 0);
				View trackInfoDescriptionHeadingLine = trackInfoView.findViewById(R.id.description_heading);
				View trackInfoDescriptionValueLine = trackInfoView.findViewById(R.id.description_line);
				TextView trackInfoDescriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (showTrackInfoDescription) {
					if (trackInfoDescriptionHeadingLine != null) {
						trackInfoDescriptionHeadingLine.setVisibility(View.VISIBLE);
					}

					if (trackInfoDescriptionValueLine != null) {
						trackInfoDescriptionValueLine.setVisibility(View.VISIBLE);
					}

					if (trackInfoDescriptionView != null) {
						trackInfoDescriptionView.setText(trackInfoDescription);
						trackInfoDescriptionView.setVisibility(View.VISIBLE);
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// Posted so that the scroll applies after the new text has been laid
							// out.
							scroll.post(new Runnable() {
														 @Override
														 public void run() {
                                                             scroll.scrollTo(0, trackInfoScrollY);
														 }
													 }
							);
						}
					}
				} else {
					if (trackInfoDescriptionHeadingLine != null) {
						trackInfoDescriptionHeadingLine.setVisibility(View.GONE);
					}

					if (trackInfoDescriptionValueLine != null) {
						trackInfoDescriptionValueLine.setVisibility(View.GONE);
					}

					if (trackInfoDescriptionView != null) {
						trackInfoDescriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_WAIT_SURFACE) {
            final AudioItem item = pendingItem;

            if (item != null) {
                // Live streams are probed unless the URL was the last one to give nothing; in that
                // case empty info is shown at once.
                if (item.type.isLiveStream()) {
                    if (isNewBadUrl(item.uri)) {
                        pendingItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onInfoReady(StreamInfo info)
                            {
                                // No info, or the shared empty instance, marks the URL as bad so
                                // that the next request skips the probe.
                                if ((info == null) || (info == StreamInfo.empty())) {
                                    lastBadUrl = item.uri;
                                }

                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String error) {
                                // An error takes the same path as no info.
                                onInfoReady(null);
                            }
                        };

                        /* Start the asynchronous stream info probe */
                        StreamInfoTask task = new StreamInfoTask(callback);
                        infoTask = task;
                        task.execute(item.uri);
                    } else {
                        StreamInfo info = StreamInfo.empty();
                        showTrackInfo(item, info);
                    }
                } else {
                    pendingItem = item;

                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onInfoReady(StreamInfo info)
                        {
                            showTrackInfo(item, info);
                        }

                        @Override
                        public void onError(String error) {
                            onInfoReady(StreamInfo.empty());
                        }
                    };

                    // Asset tracks are read from the app's bundled assets. With playlist folder
                    // "radio" and uri "a.mp3" the file opened is "radio/a.mp3"; without a folder
                    // the uri is used as it is.
                    if (item.isAsset()) {
                        MetadataTask task = new MetadataTask(callback);
                        infoTask = task;
                        try {
                            String originalName = item.uri;
                            String fileName;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder)) {
                                fileName = folder + "/" + originalName;
                            } else {
                                fileName = originalName;
                            }

                            task.execute(getAssets().openFd(fileName));
                        } catch (IOException e) {
                            e.printStackTrace();

                            /* No track info; just show the item */
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                showTrackInfo(item, null);
                                            }
                                        }
                                );
                            }
                        }
                    } else {
                        /* Start the generic asynchronous track info probe */
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                /* No item; just dismiss the dialog */
                if (handler != null) {
                    // Nothing to fetch. The wait dialog is removed by a post instead of while it
                    // is being prepared.
                    handler.post(
                            new Runnable() {
                                @Override
                                public void run()
                                {
                                    removeDialog(DIALOG_WAIT_SURFACE);
                                }
                            }
                    );
                }
            }
		}
	}

	/**
	 * True only for a non-null URL other than lastBadUrl.
	 */
	private boolean isNewBadUrl(String url)
	{
		if ((url != null) && !url.equals(lastBadUrl)) {
			return true;
		}

		return false;
	}

    /**
     * Clears the fetch state, then on the handler's thread removes the wait dialog, fills the
     * dialog fields and shows the info dialog. For a live stream with real info the title gains
     * the song: item "Station" with song "Tune" gives "Station", two line breaks, then "Tune". The
     * stream status text lists online state, current and unique listeners, peak, maximum and
     * bitrate, one per line.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        /* Clear the "info only" status */
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    /* Display info */
                    removeDialog(DIALOG_WAIT_SURFACE);
                    String shoutcastText = "";
                    if ((info != null) && (info != StreamInfo.empty()) && item.type.isLiveStream()) {
                        String title;

						String NL = System.getProperty("line.separator");
						title = info.getSongTitle();
						if (title.length() > 0) {
							title = item.title + NL + NL + info.getSongTitle();
						} else {
							title = item.title;
						}

                        // A non-zero status reads as online.
                        String statusText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        String currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
                        shoutcastText = statusText +
                                NL +
                                currentListeners +
                                NL +
                                peakListeners +
                                NL +
                                maxListeners +
                                NL +
                                bitrate;

                        trackInfoTitle = title;
                    } else {
						trackInfoTitle = item.title;
					}

                    trackInfoShoutcast = shoutcastText;
                    // A file's tags fill artist, album and year. Stream info carries none, so
                    // they are blank and onPrepareDialog hides their rows.
                    trackInfoArtist = (info != null) ? info.artist : "";
                    trackInfoAlbum = (info != null) ? info.album : "";
                    trackInfoYear = (info != null) ? info.year : "";
                    trackInfoDescription = item.description;

					// Each new dialog starts at the top of its description.
					trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_GET_TRACK_INFO);

                    isNewBadUrl(item.uri);
                }
            });
        }
	}

	@Override
    protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * OK and Cancel share dialogClick, which tells them apart by the button argument; going back
	 * or touching outside goes to cancelClick.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogClick, DialogInterface.OnCancelListener cancelClick)
	{
		final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Radio257911.this);

		builder.setMessage(
				message
		).setPositiveButton(android.R.string.ok,
				dialogClick
		).setNegativeButton(android.R.string.cancel,
				dialogClick
		).setOnCancelListener(
				cancelClick
		);

		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

    /**
     * Sets the playlist's index first, then takes the row item from the adapter; without an item
     * or a service nothing is played. The service gets this list, auto-play off and a play intent
     * with the index.
     */
    private void playTrackAt(int trackIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", trackIndex);
				startService(playIntent);

				// Clearing the cached title view makes setTrackTitle look it up again and lets
				// refreshPlayerView set the title, which it does only while this view is null.
				trackTitleView = null;
				// When the player is not yet bound, the play intent itself is used for binding,
				// and the connection callback refreshes the view.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlayerView();
				}
			}
		}
	}

	/**
	 * True when the service holds a list that isSameAs this activity's; false with no service or
	 * no playlist.
	 */
	private boolean isPlayingPlaylist()
	{
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the track index and the group id the action, as set in
		// onCreateTrackMenu. An id of -1 goes to the superclass.
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				// The wait dialog's preparation starts the fetch for pendingItem.
				case MENU_GROUP_TRACK_INFO: {
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null) {
							trackItem.type.isLiveStream();
							pendingItem = trackItem;
							showDialog(DIALOG_WAIT_SURFACE);
						}
					}
					return true;
				}

				// Without write-settings access the settings screen comes first, and the storage
				// step in requestSetSound follows.
				case MENU_GROUP_RINGTONE:
					if (ringtoneAllowed) {
                        boolean canSet = canWriteSystemSettings();
                        if (canSet) {
                            requestSetSound(REQUEST_ID_SET_RINGTONE, index);
                        } else {
                            requestWriteSettings(REQUEST_ID_SET_RINGTONE, index);
                        }
                        return true;
					}
					break;

				case MENU_GROUP_NOTIFICATION_SOUND:
					if (notificationAllowed) {
                        boolean canSet = canWriteSystemSettings();
						if (canSet) {
                            requestSetSound(REQUEST_ID_SET_NOTIFICATION_SOUND, index);
						} else {
                            requestWriteSettings(REQUEST_ID_SET_NOTIFICATION_SOUND, index);
                        }
						return true;
					}
					break;

				case MENU_GROUP_ALARM_SOUND:
					if (alarmAllowed) {
                        boolean canSet = canWriteSystemSettings();
						if (canSet) {
                            requestSetSound(REQUEST_ID_SET_ALARM_SOUND, index);
						}
						else {
                            requestWriteSettings(REQUEST_ID_SET_ALARM_SOUND, index);
                        }
						return true;
					}
					break;

				case MENU_GROUP_SHARE: {
					if (shareAllowed) {
						Intent emailIntent = null;
						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(index);
							if (trackItem != null) {
								String text = describeItem(trackItem);
                                if (text.length() == 0) {
									text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                }
                                emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                                emailIntent.setType("text/plain");
                                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
							} else {
								Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
								toast.show();
							}
						} else {
							Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
							toast.show();
						}
						if (emailIntent != null) {
							startActivity(emailIntent);
							return true;
						}
					}
					break;
				}

				case MENU_GROUP_PLAY:
				case MENU_GROUP_STREAM_FULL: {
                    playTrackAt(index);
                    String eventName = getEventName();
                    String screenName = getActivityTitleForAnalytics();
					return true;
				}

				// Downloads a track and plays it when done. A pending play intent carrying the
				// index, player type 3, playlist id, manager prefix, title and a pending load
				// intent for the saved list goes to the cache service with the download. Fresh
				// request codes from RequestCodes give each prefetch its own PendingIntent, since
				// the system matches PendingIntents without regard to extras, and flags of 0 would
				// return an earlier one with its old extras.
				case MENU_GROUP_PREFETCH_FILE: {
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(index);
						if ((trackItem != null) && (trackItem.isDownloadable() && !trackItem.type.isLiveStream())) {
							int reqCode = RequestCodes.next();
							Playlist queue = playlist;
							String track = trackItem.title;
							Intent playIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
							if (queue != null) {
								playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_ID", queue.id);
							}
							playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX", Radio257911_PlaylistManager.getPrefix());
							if ((track != null) && !track.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TITLE", track);
							}

							// A fixed list is saved here, as the load intent reads its file.
							if (!playlistExpandable) {
								savePlaylistFile();
							}
							String lastPlaylistFile = "Radio257911_playlist.json";
							Intent loadIntent = Radio257911_PlaylistManager.createLoadIntent(this, lastPlaylistFile);
							PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
							playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

							PendingIntent pi = PendingIntent.getService(
									this,
									reqCode,
									playIntent,
									0
							);

							if (pi != null) {
								// With the cache service unbound, the download is requested by
								// starting the service with the same pending play intent.
								if (audioCacheService != null) {
									audioCacheService.enqueueDownload(trackItem.uri, false, true, pi);
								} else {
									Intent intent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", trackItem.uri);
									intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT", pi);
									startService(intent);
								}
							} else {
								Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
								toast.show();
								return true;
							}

							String eventName = getEventName();
							String screenName = getActivityTitleForAnalytics();
							return true;
						}
					}
					break;
				}

				case MENU_GROUP_CACHE_FILE: {
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(index);
						if ((trackItem != null) && (trackItem.isDownloadable() && !trackItem.type.isLiveStream())) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(trackItem.uri);
								return true;
							}

							// Fallback for an unbound cache service; AUTOPLAY false only caches
							// the file.
							Intent intent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", trackItem.uri);
							intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", false);
							startService(intent);
							return true;
						}
					}
					break;
				}

				// Cancelling needs the bound cache service; when it is unbound, the case falls
				// through.
				case MENU_GROUP_CANCEL_CACHE: {
					if ((playlist != null) && (audioCacheService != null)) {
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null) {
							audioCacheService.cancelDownload(trackItem.uri);
							return true;
						}
					}
					break;
				}

				case MENU_GROUP_PAUSE: {
					// Pause and stop act only on the track the service is on in this list.
					if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
					break;
				}

				case MENU_GROUP_STOP: {
					if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
					break;
				}

				// The current track restarts at position 0 in the service and its stored progress
				// is zeroed; any other track only has its stored progress set to 0. When something
				// changed, the rows redraw.
				case MENU_GROUP_START_OVER: {
					if ((audioService != null) && (playlist != null)) {
						boolean changed = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							audioService.resetPosition();
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(index), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
							changed = true;
						}

						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				}

				case MENU_GROUP_DELETE_CACHE: {
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(trackItem.uri);
								return true;
							}

							Intent intent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", trackItem.uri);

							startService(intent);
							return true;
						}
					}
					break;
				}

				default:
					return super.onContextItemSelected(item);
			}

			// A group handled above but not acted on still ends here and reports the item as
			// handled.
			return true;
		}

		return super.onContextItemSelected(item);
	}

    /**
     * Track index from the launch intent's AutoPlayTrack extra, read only when not restoring; -1
     * when there is none. It takes precedence over autoPlayPending.
     */
    private int autoPlayTrack = -1;

    /**
     * Binds the audio service with a START intent and player type 3 unless already bound or
     * binding, binds the cache service, and registers three receivers through
     * LocalBroadcastManager, so only broadcasts sent inside this process arrive. The null checks
     * keep a receiver from being registered twice before onStop clears it.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound) {
			if (!serviceBinding) {
				serviceBinding = true;
				Intent intent = new Intent("com.mivorio.dev665279.app975260.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
			}
		}

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneIntentFilter = new IntentFilter("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
            }
        }

		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerIntentFilter = new IntentFilter("com.mivorio.dev665279.app975260.Radio257911.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerIntentFilter.addAction("com.mivorio.dev665279.app975260.Radio257911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerIntentFilter.addAction("com.mivorio.dev665279.app975260.Radio257911.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerIntentFilter.addAction("com.mivorio.dev665279.app975260.Radio257911.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerIntentFilter.addAction("com.mivorio.dev665279.app975260.Radio257911.PlaylistManager.broadcast.ERROR");
			playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
			}
		}

        refreshPlayerView();
    }

    /**
     * Updates title, time and buttons from the service, and only while it plays this list. A
     * position of -1 shows "0:00". While playing, progress updates restart one second later, and
     * removing pending callbacks first keeps a single updater queued.
     */
    private void refreshPlayerView()
	{
		if (audioService != null) {

			if (isPlayingPlaylist()) {
				if (audioService.hasTrack()) {
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					String timeText = (position != -1) ? TimeFormatter.format(position) : "0:00";
					setTimeText(timeText);

					if (audioService.isPlaying() && (timeCurrentView != null)) {
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				} else {
					setTimeText("0:00");
				}

				updatePlayButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Saves the dialog, fetch and refresh state under keys that onCreate reads back. The
	 * description's scroll offset is read from the view only while the dialog is showing.
	 */
	@Override
    public void onSaveInstanceState(Bundle outState)
    {
		super.onSaveInstanceState(outState);

        if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio257911_activity_title);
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * View references are looked up lazily; onStop clears trackTitleView and seekBar so the next
	 * use finds them again.
	 */
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Each tick flips the time text's visibility. blinkVisible starts false, so the very first
	 * tick hides the text; each stop in the state handlers is paired with making the text visible
	 * again.
	 */
	private boolean blinkVisible = false;
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
													@Override
													public void run() {
														if (timeCurrentView != null) {
															timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
															blinkVisible = !blinkVisible;
														}
													}
												}
	);

	/**
	 * Every second while playing, it shows the service position on the seek bar, when the bar is
	 * found, and as time text, then schedules itself again. Once playback stops it is not
	 * rescheduled. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				SeekBar bar = seekBar;
				if (bar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						bar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						bar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						bar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private int toolbarSwatch;

	/**
	 * -1 means no background color; otherwise the controls dock takes the color. Text and icons
	 * are recolored in both cases.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int primaryColor) {
		if (backgroundColor != -1) {
			toolbarSwatch = backgroundColor;

			LinearLayout dockLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (dockLayout != null) {
				dockLayout.setBackgroundColor(toolbarSwatch);
			}
		}

		applyToolbarColors(primaryColor);
	}

	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * The pause button shows only when playing is true and the service is on this list; the play
	 * button shows in every other case. The stop button is left as it is.
	 */
	private void updatePlayButtons(boolean playing)
	{
		boolean playingPlaylist = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Handles the control buttons. Play, pause and stop go to the service when it is connected.
	 * Previous and next go to the service when it plays this list; otherwise they only move this
	 * list's index and redraw the rows, and with no list a toast follows. Shuffle toggles; repeat
	 * cycles through OFF, ONE_TRACK and ALL_TRACKS back to OFF.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays the list's current index, or 0 with no playlist.
					playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
					startService(playIntent);

					String eventName = getEventName();
					String screenName = getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();

					/* Update the adapter */
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					/* Update the adapter */
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL switches to SEQUENTIAL.
				Playlist.ShuffleMode mode = resolvePlaylistMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
            } else if (id == R.id.indicator_repeat) {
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
	 * The group id alone picks the context menu action, so each value must be distinct.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_PREFETCH_FILE = 11;
	private static final int MENU_GROUP_CACHE_FILE = 12;
	private static final int MENU_GROUP_CANCEL_CACHE = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_STREAM_FULL = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_START_OVER = 18;
	private static final int MENU_GROUP_DELETE_CACHE = 19;

	/* ------------------------------------ */
	/* Options Menu */

	private Toast toast = null;

	/**
	 * Reuses one toast, so a new message replaces the text on screen instead of queuing another
	 * toast. Null or empty messages are skipped.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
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
	 * The share item is pinned to the action bar or removed. The refresh item is kept only when
	 * needRefresh is set, and a spinner requested earlier is started once the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuVisible) {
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

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Icon and text colors used until applyToolbarColors replaces them.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

	/**
	 * -1 asks for the toolbar theme's text color; if that theme attribute does not resolve,
	 * primaryColor keeps its previous value. The play, pause and stop icons and the title and time
	 * texts are then tinted with primaryColor.
	 */
	private void applyToolbarColors(int primary) {
		if (primary == -1) {
			int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				int color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				primary = color;
				primaryColor = primary;
			}
		} else {
			primaryColor = primary;
		}

		secondaryColor = primaryColor;
		int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			int color = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
			secondaryColor = color;
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(primaryColor);
		}

		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(primaryColor);
		}

		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    /**
     * Last step of setting a sound. It needs mounted external storage, a valid index and a
     * non-live item. Ringtones also need a phone-capable device, while notification and alarm
     * sounds do not. The item, playlist folder and type then go to SetRingtoneService, and each
     * failed check shows its own toast instead.
     */
    private void setSoundFromTrack(int positionClicked, int soundType)
    {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item = null;
			Playlist playlist = this.playlist;
			if (playlist != null) {
				if (playlist.isValidIndex(positionClicked)) {
					item = playlist.getItem(positionClicked);
				}

				if (item != null) {
					if (!item.type.isLiveStream()) {
						boolean phoneCapable = isPhoneCapable();
						if (phoneCapable || (soundType != RINGTONE_TYPE)) {
							Intent setSoundIntent = new Intent(this, SetRingtoneService.class);
                            setSoundIntent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM", item);
                            setSoundIntent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setSoundIntent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(setSoundIntent);
						} else {
							Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
							toast.show();
						}
					} else {
						String type = soundTypeName(soundType);
						Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, type), Toast.LENGTH_LONG);
						toast.show();
					}
				} else {
					Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast.show();
				}
			} else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			String type = soundTypeName(soundType);
			Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, type), Toast.LENGTH_LONG);
			toast.show();
		}
    }

    /**
     * Maps the three sound types to their names; any other value throws IllegalArgumentException.
     */
    private String soundTypeName(int soundType)
    {
        int resId;
        switch (soundType) {
            case NOTIFICATION_TYPE: resId = R.string.notification_sound; break;
            case ALARM_TYPE: resId = R.string.alarm_sound; break;
            case RINGTONE_TYPE: resId = R.string.ringtone; break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resId);
    }

    /**
     * statusText keeps the last title. It is compared with the no-track string and saved across
     * recreation.
     */
    private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private String statusText;

    /**
     * An expandable list is saved unless the manager is busy saving or expanding. Then the cache
     * sync is cancelled, both services are unbound, the receivers are unregistered and progress
     * updates are removed. Clearing serviceBound, serviceBinding and cacheBound after unbinding
     * lets onStart bind again.
     */
    @Override
    protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Radio257911_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistFile();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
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

		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}

		// Cached views are dropped so that they are found again after a restart.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * A running info fetch is cancelled and blinking is stopped before the superclass tears down.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;
		audioService = null;
		if (blinker != null) {
			blinker.stop();
		}
		super.onDestroy();
	}

    private int displayRotation = -1;

	@Override
	public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

    /**
     * Marks that the activity is being kept for recreation; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
		Object state = null;
        retainingInstance = true;

		state = super.onRetainCustomNonConfigurationInstance();
		return state;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Handles toolbar items. Repeat items need a playlist, while shuffle items apply even without
	 * one. Unhandled ids go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean result = true;

		boolean handled = false;
		int id = item.getItemId();
		if (id == R.id.goto_current_track) {
			Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
			toast.show();
			handled = true;
		} else if (id == R.id.refresh) {
            /* Save the current list position */
            savePosition();

			/* Refresh the playlist */
			refreshPlaylist();

			String eventName = getEventName();
			String screenName = getActivityTitleForAnalytics();
			handled = true;
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
                Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                setRepeatMode(newMode, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
                Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(newMode, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
                Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(newMode, null);
				handled = true;
			}
		} else if (id == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistMode(newMode, null);
		} else if (id == R.id.shuffle_mode_on) {
			Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
			setPlaylistMode(newMode, null);
		} else if (id == R.id.share) {
			String text = "";
			// Share text: with a service track, its now-playing title in the listening-to string
			// unless that title is the no-track string, plus a remote item's URI; otherwise the
			// playlist's current item as describeItem words it; as a last resort the app name.
			if ((audioService != null) && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}

				AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) && currentItem.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}

					text += currentItem.uri;
				}
			} else if (playlist != null) {
				int index = playlist.getCurrentIndex();
				if (index != -1) {
					AudioItem currentTrack = playlist.getCurrentItem();
					text = describeItem(currentTrack);
				}
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
			}
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
			startActivity(emailIntent);

			handled = true;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}

			handled = true;
		}

		if (!handled) {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * One preferences file holds the PLAYLIST_MODE and REPEAT_MODE keys.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev665279.app975260.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the shuffle mode to this list and to the service's list, which may be the same
	 * object, and stores its name so that resolvePlaylistMode picks it up for later builds and
	 * loads.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode newMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;
		}

		SharedPreferences audioPrefs = getAudioPreferences();
		if (audioPrefs != null) {
			SharedPreferences.Editor editor = audioPrefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Sets repeat on the service and on this list and stores its name; loads and rebuilds take OFF
	 * from getRepeatModeForLoad or their builder instead.
	 */
	private void setRepeatMode(final Playlist.RepeatMode newMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}

		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		SharedPreferences audioPrefs = getAudioPreferences();
		if (audioPrefs != null) {
			SharedPreferences.Editor editor = audioPrefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

    /**
     * Ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them.
     */
    private static final int DIALOG_GET_TRACK_INFO = 2;
    private static final int DIALOG_WAIT_SURFACE = 3;

	/**
	 * Inflates the controls, wires the buttons and list, restores the saved dialog and refresh
	 * state, reads auto-play requests and starts getting the playlist. Auto-play applies only to a
	 * fresh launch: AutoPlayTrack from the intent, or otherwise track 0 unless the launch came
	 * from a notification.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio257911_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated layout keeps its own root id.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row size does not depend on the adapter's contents, so layout can skip re-measuring the
		// list.
		recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (this.appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}

        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item counts as a fetch in progress, even if the dialog flag was
			// false.
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// A restored title is shown before any service broadcast arrives.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = (savedInstanceState == null) && !fromNotification;

		boolean loadingOrExpanding = Radio257911_PlaylistManager.isLoadingOrExpanding(this);
		// While the manager is idle, an expandable playlist is loaded through the manager; any
		// other is built straight from the resource arrays.
		if (!loadingOrExpanding) {
			/* If the manager is idle, just populate the list with our files */
			boolean expandable = Playlist.isExpandable(this, R.array.Radio257911_track_types, R.array.Radio257911_track_files);
			playlistExpandable = expandable;
			if (expandable) {
				needRefresh = true;
                // 86,400,000 ms is 24 hours; while a track info dialog is being restored, 0 is
                // passed instead.
                long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? (1000L * 60 * 60 * 24) : 0L;
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.path = "Radio257911/radio_playlist_975260_665279_257911";
				Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Radio257911_track_files, R.array.Radio257911_track_titles, R.array.Radio257911_track_descriptions, R.array.Radio257911_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = resolvePlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				updatePlaylistAdapter();
			}
		} else {
			// The manager is busy and its broadcast will deliver the list. Only a fresh start
			// works out whether the list is expandable; a restore keeps the saved flags.
			if (savedInstanceState == null) {
				boolean expandable = Playlist.isExpandable(this, R.array.Radio257911_track_types, R.array.Radio257911_track_files);
				playlistExpandable = expandable;
				needRefresh = expandable;
			}

			// An expand that is already running gets its spinner back.
			if (Radio257911_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
        }

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
			displayRotation = display.getRotation();
		}

        // -1 takes the text color from the toolbar theme.
        applyToolbarColors(-1);
	}

    private LocalBroadcastManager broadcastManager;

    /**
     * Creates the adapter the first time, with this activity as click and menu listener, or gives
     * the existing one the current playlist. It then scrolls to the saved row and, with a
     * connected service, consumes any auto-play request.
     */
    private void updatePlaylistAdapter()
    {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257911);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
            }

			/* Restore the list scroll position */
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (playlist != null) {
				if (audioService != null) {
					// As in the connect callback, auto-play here starts only when the service is
					// stopped, or paused on another playlist. In every case the pending request is
					// consumed.
					if (autoPlayTrack >= 0) {
						boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                        boolean mayStart;
                        if (audioService.isStopped()) {
							mayStart = true;
						} else if (audioService.isPaused() && !isCurrent) {
							mayStart = true;
						} else {
							mayStart = false;
						}

                        if (mayStart) {
							playTrackAt(autoPlayTrack);
						}

						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                        boolean mayStart;
                        if (audioService.isStopped()) {
							mayStart = true;
						} else if (audioService.isPaused() && !isCurrent) {
							mayStart = true;
						} else {
							mayStart = false;
						}

                        if (mayStart) {
							playTrackAt(0);
						}

						autoPlayPending = false;
					}
				}
			}
        }
    }

	/**
	 * Builds the info dialog around a freshly inflated view kept in trackInfoView, and an
	 * indeterminate wait dialog. Closing the info dialog either way clears showingTrackInfo.
	 * Cancelling the wait dialog cancels the running fetch and removes the dialog, so the next
	 * showing creates it anew.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		if (id == DIALOG_GET_TRACK_INFO) {
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder baseBuilder = new android.support.v7.app.AlertDialog.Builder(this);
			final android.support.v7.app.AlertDialog.Builder builder = baseBuilder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView);

			DialogInterface.OnClickListener closeClick = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			};

			DialogInterface.OnCancelListener cancelClick = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			};

			builder.setPositiveButton(android.R.string.ok, closeClick).setOnCancelListener(cancelClick);

			dialog = builder.create();
		} else if (id == DIALOG_WAIT_SURFACE) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (infoTask != null) {
								infoTask.cancel(true);
								infoTask = null;
								pendingItem = null;

								removeDialog(DIALOG_WAIT_SURFACE);
							}
						}
					}
			);

			dialog = progress;
		} else {
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Loads and rebuilds always start with repeat OFF.
	 */
	private static Playlist.RepeatMode getRepeatModeForLoad() {
		return Playlist.RepeatMode.OFF;
	}

    /**
     * Order: the stored PLAYLIST_MODE, then this playlist's mode, then the service's, then
     * SEQUENTIAL. valueOf throws for a stored name that ShuffleMode does not have.
     */
    private Playlist.ShuffleMode resolvePlaylistMode() {
		SharedPreferences audioPrefs = getAudioPreferences();
		String savedMode = audioPrefs != null ? audioPrefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			} else if (audioService != null) {
				return audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
        }

		return mode;
    }
}
