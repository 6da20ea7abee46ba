/*
 * Shows a radio playlist in a list, drives playback through a bound AudioService and tracks
 * downloaded copies through a bound AudioCacheService. The playlist is either built at once from
 * resource arrays or, when those arrays call for expansion, loaded from or expanded into a JSON
 * file by the Radio257907_PlaylistManager service. That service's local broadcasts reach
 * PlaylistManagerReceiver, which installs the list in the playlist field, hands it to the audio
 * service, redraws the rows and starts a CacheSyncTask. Both service bindings and the three local
 * receivers are set up in onStart and released in onStop, so UI updates from the services arrive
 * only while the activity is started. The long-press row menu leads into the set-as-sound
 * permission chain, sharing, the track info dialogs fed by background lookups, and download,
 * cancel, reset and delete actions on the cache.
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
 * The activity is its own click listener for the player buttons and the row click and row menu
 * listener for PlaylistAdapter, so taps on the list come back as onItemClick and onCreateTrackMenu
 * with a row position.
 */
public class Radio257907 extends MivorioActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.TrackMenuListener {
    /**
     * Reconciles, off the main thread, each tracked cache record of the playlist with the file on
     * disk and with the audio service's live state, and returns a boxed Boolean telling
     * onPostExecute whether any record changed. It reads the outer playlist, audioService and
     * cacheService fields directly, so a new run is started after they change, as the playlist
     * receiver and the cache connection do.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean modified = false;
            // Without both a playlist and the cache service there is nothing to compare, and the
            // task returns false so no redraw happens.
            if (playlist == null || cacheService == null) {
                if (playlist != null) {
                    AudioCacheService cacheService = Radio257907.this.cacheService;
                }
                return modified;
            }

            // Read once per run: a queued item starts its download only if NetworkState allows
            // downloads at the moment the task runs; otherwise it waits for a later run.
            boolean isWifi = NetworkState.isDownloadAllowed();

            if (audioService != null) {
                AudioItem current;
                // The service's current item only matters when the service plays this same
                // playlist; otherwise entries are compared with AudioItem.empty(), and
                // isAudioServicePlaylist being false already keeps the playing-state branch below
                // from firing.
                boolean isAudioServicePlaylist = playlist.isSameAs(audioService
                        .getPlaylist());
                if (isAudioServicePlaylist) {
                    current = audioService.getCurrentItem();
                } else {
                    current = AudioItem.empty();
                }
                int cnt = playlist.size();
                boolean saved;
                // Checking isCancelled on each pass lets startCacheSync and onStop stop a long
                // scan between items rather than after the whole list.
                for (int i = 0; i < cnt && !isCancelled(); ++i) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(current);
                        if (cacheService.isTracked(uri)) {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            // A saved entry stays saved only while its file still exists. Losing it
                            // clears the saved flag.
                            if (cacheItem.saved) {
                                saved = isCachedFileAvailable(cacheItem.fileName);
                                if (!saved) {
                                    cacheService.setItemSaved(uri, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                saved = isCachedFileAvailable(cacheItem.fileName);
                                if (saved) {
                                    cacheService.setItemSaved(uri, true);
                                } else {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                            // State is read from cacheItem after the updates above, so whether it
                            // shows them depends on the cache service's item object. Queued
                            // entries start downloading only for downloadable items that are not
                            // live streams, so streams are never fetched into the cache.
                            CacheItem.CacheState state = cacheItem.state;
                            if (isWifi && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    cacheService.downloadFile(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) {
                                // A row still marked PLAYING or STREAMING that is not the
                                // service's current item of this playlist is left over from
                                // earlier playback and is set to STOPPED. Example: track 3 was
                                // playing and the service moved to track 4; on the next run track
                                // 3 becomes STOPPED.
                                if (!isAudioServicePlaylist || !isCurrent) {
                                    cacheService.setItemStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                        }
                        // The current item's state is written from the service whether or not its
                        // uri was tracked: STREAMING or PLAYING while playing, chosen by
                        // isStreaming, and PAUSED while paused. A stopped service leaves the
                        // record as it was.
                        if (isAudioServicePlaylist && isCurrent) {
                            if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								}
                                modified = true;
                            } else if (audioService.isPaused()) {
                                cacheService.setItemStatus(uri,
                                        CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                }
            } else {
                // With no audio service bound, only the saved-file checks run; playing and queued
                // states are left untouched until a run with the service present.
                int cnt = playlist.size();
                for (int i = 0; i < cnt && !isCancelled(); ++i) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        if (cacheService.isTracked(uri)) {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            boolean saved;
                            if (cacheItem.saved) {
                                saved = isCachedFileAvailable(cacheItem.fileName);
                                if (!saved) {
                                    cacheService.setItemSaved(uri, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                saved = isCachedFileAvailable(cacheItem.fileName);
                                if (saved) {
                                    cacheService.setItemSaved(uri, true);
                                } else {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            return modified;
        }

        /**
         * Runs on the main thread. The whole adapter is redrawn rather than single rows, and only
         * when the scan changed something and the task was not cancelled; the unboxing relies on
         * doInBackground returning a Boolean on each path.
         */
        @Override
        protected final void onPostExecute(Object val) {
            boolean modified = (boolean) val;
            if (!isCancelled() && (modified && recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // After the superclass hook, the banner is loaded into the same contentAdLayout container
        // that onCreate fills.
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * -1 means the app name resource has not been looked up yet; onCreate fills it once, and both
     * share paths pass it to AppInfo.getAppName for their fallback text.
     */
    int appNameId = -1;
	
    /**
     * Builds the share line for one item and wraps it in the listening_to string. Parts with text
     * are joined as the title, then artist, album and year in brackets separated by commas; a
     * remote item also gets its uri after a space. Example: title "Jazz FM", artist "Ann", no
     * album, year "1999", remote uri u gives "Jazz FM (Ann, 1999) u". With no title the uri alone
     * is used, remote or not; a null item, or one with neither title nor uri, formats an empty
     * description.
     */
    private String describeTrack(AudioItem item) {
		String desc = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					desc = title + " (";
					if (hasArtist) {
						desc += artist;
						if (hasAlbum) {
							desc += ", " + album;
						}
						if (hasYear) {
							desc += ", " + year;
						}
					} else if (hasAlbum) {
						desc += album;
						if (hasYear) {
							desc += ", " + year;
						}
					} else if (hasYear) {
						desc += year;
					}
					desc += ")";
				} else {
					desc = title;
				}
				if (item.isRemote()) {
					if (desc.length() > 0) {
						desc += " ";
					}
					desc += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					desc = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, desc);
	}

	/**
	 * permissionRequest holds the pending sound code (1 ringtone, 2 notification, 3 alarm, the
	 * same numbers as the row menu groups) and pendingIndex the track position; -1 in both means
	 * no request is pending. They carry the choice across the permission and settings screens, and
	 * each exit of that flow resets both.
	 */
	private int permissionRequest = -1;
	private int pendingIndex = -1;

	/**
	 * Second step of set-as-sound. With storage write permission already granted it calls
	 * setTrackAsSound at once, mapping the code to a RingtoneManager type. Otherwise it asks for
	 * the permission, after a rationale dialog when the platform says one should be shown, and
	 * uses the sound code itself as the request code so onRequestPermissionsResult can tell the
	 * three kinds apart and read the track from pendingIndex.
	 */
	private void setAsSoundWithPermission(int sound, int trackIndex) {
		permissionRequest = sound;
		pendingIndex = trackIndex;

		int result = ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (result != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showRationaleDialog(message,
					new DialogInterface.OnClickListener() {
 						@Override
 						public void onClick(DialogInterface dialog, int which) {
 							// OK asks for the permission with the stored code; Cancel and any
 							// other button drop the pending request, since no result callback will
 							// follow.
 							switch (which) {
 							case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio257907.this,
									new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
									permissionRequest);
 								break;
 							case DialogInterface.BUTTON_NEGATIVE:
 							default:
 								permissionRequest = -1;
 								pendingIndex = -1;
 								break;
 							}
 						}
 					},
 					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							permissionRequest = -1;
							pendingIndex = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(Radio257907.this,
					new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
					sound);
			}
		} else {
			// Codes other than 1, 2 and 3 do nothing here, and the pending fields are cleared
			// either way because the request is finished.
			switch (sound) {
			case 1:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			permissionRequest = -1;
			pendingIndex = -1;
		}
	}

    /**
     * Asks the playlist manager service to read this activity's saved JSON playlist, passing the
     * caller's maximum age through: onCreate passes 0 when restoring a track info lookup and
     * 86400000 ms (one day) otherwise, and onRestart passes one day. The outcome comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
		Intent intent = new Intent(
				"com.mivorio.dev665279.app975260.Radio257907.PlaylistManager.action.LOAD",
				null, this, Radio257907_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",
                "Radio257907_playlist.json");
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(intent);
	}

	/**
	 * Called from lookup callbacks, possibly off the main thread. It clears infoTask and
	 * trackInfoItem at once, which marks the lookup as finished for onSaveInstanceState, then
	 * posts the dialog work to the main handler; without a handler nothing is shown.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		infoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					Radio257907.this.removeDialog(DLG_GETINFO);
					String title, description;
					// A null result, or the StreamInfo.empty() object that onPrepareDialog passes
					// for a uri that failed before, shows only the item title and no listener
					// figures.
					if (info == null || info == StreamInfo.empty()) {
						description = "";
						title = item.title;
					} else {
						final String separator = System
								.getProperty("line.separator");
						// A song title from the stream goes under the station title after a blank
						// line: "Radio One" with song "Song A" shows the station name, an empty
						// line, then the song.
						if (info.getSongTitle().length() > 0) {
							title = item.title
									+ separator
									+ separator
									+ info.getSongTitle();

						} else {
							title = item.title;
						}
						// A nonzero status picks the online text. The lines that follow give the
						// current and unique listener counts, the peak, the maximum and the
						// bitrate, each on its own line through the platform line separator.
						description = getString(info.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ separator
								+ getString(
										R.string.metadata_current_listeners,
										info.currentListeners,
										info.uniqueListeners)
								+ separator
								+ getString(R.string.metadata_peak_listeners,
										info.peakListeners)
								+ separator
								+ getString(R.string.metadata_max_listeners,
										info.maxListeners)
								+ separator
								+ getString(R.string.metadata_bitrate,
										info.bitrate);
					}
					// Artist, album and year are cleared because a stream lookup carries none, so
					// onPrepareDialog hides those sections; the scroll offset starts at the top
					// for a new dialog.
					trackInfoTitle = title;
					trackInfoShoutcast = description;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					Radio257907.this.showingTrackInfo = true;
					Radio257907.this.showDialog(DLG_TRACK_INFO);
					Radio257907.this.isNewHtml(item.uri);
				}
			});
		}
	}

    /**
     * Whether the options menu keeps the refresh action; set for expandable playlists in onCreate
     * and kept across recreation through the saved state.
     */
    private boolean needRefreshAction;

	/**
	 * True when the track type and file resource arrays need expansion by the manager service. It
	 * chooses between loading and direct building in onCreate, enables saving in onStop and
	 * re-syncing in onRestart, and decides in row action 11 whether the file must be written
	 * first.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification; the first moment a bound
	 * service is stopped, or paused on another playlist, track 0 starts and the flag is cleared so
	 * it happens at most once.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Set while the activity is being recreated for a configuration change and cleared again in
	 * onPause.
	 */
	private boolean configChanging;
	private AudioService audioService;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;

	/**
	 * True while the track info dialog is meant to be on screen; onPrepareDialog fills the view
	 * only when it is set, and it survives recreation through the saved state.
	 */
	boolean showingTrackInfo;

	/**
	 * The inflated body of the track info dialog, created in onCreateDialog and reused by
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the dialog's content. Lookup callbacks fill them before
	 * showDialog, onPrepareDialog copies them into the view, and onSaveInstanceState keeps them so
	 * a recreated dialog shows the same text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a lookup for this item is running; it is saved as a parcelable so a recreated
	 * activity knows a lookup was under way. infoTask is the running task, cancelled when the
	 * progress dialog is cancelled or the activity is destroyed.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask infoTask;

    /**
     * Set when the refresh spinner should run but the menu item does not exist yet;
     * onCreateOptionsMenu starts it once the menu is built.
     */
    private boolean startProgressWhenReady;

    /**
     * Last text put in the title view, kept even when the view is missing so it can be saved and
     * restored; compared with the no_track string to decide whether a stop clears it.
     */
    private String statusText;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The playlist this activity shows. After onServiceConnected adopts the service's copy it is
     * the same object the audio service holds.
     */
    private Playlist playlist;

    private LocalBroadcastManager localBroadcast;

    /**
     * One static helper shared by all instances, used only by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Applies the mode to this playlist and to the service's playlist, which may be a separate
     * object with the same tracks, then stores the mode name so getPlaylistMode prefers it next
     * time, including when a loaded playlist is installed. The toast shows only for a non-empty
     * message, so menu calls pass null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * The repeat mode goes to the service through its setter and to this playlist's field, and its
	 * name is stored under PREF_REPEAT_MODE. An empty or null message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

	private void showRationaleDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the which argument; back or an
		// outside touch goes to the separate cancel listener, so the pending request is cleared in
		// each case.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void updatePlayButtons(boolean isPlaying) {
		// One of the play and pause buttons shows when both exist: pause only while playback runs
		// on this activity's playlist, play in every other case, including while another playlist
		// is playing. Both buttons are found lazily on first use.
		boolean isActive = (isPlaying && isPlaylistActive());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isActive) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isActive) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isNewHtml(String html) {
		// True for a non-null uri that is not the last one whose stream lookup failed.
		// onPrepareDialog uses it so a uri that just failed shows the basic dialog at once instead
		// of repeating the network request.
		return html != null && !html.equals(lastBadHtml);
	}

	private boolean isCachedFileAvailable(String fileName) {
		// False without a bound cache service or with a null or empty name; otherwise true when a
		// file exists at the path the cache service builds for that name.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachePath(fileName)).exists();
	}

	// Checks the cache records of the playlist's items against the files on disk, in place of a
	// check that is still running
	private void startCacheSync() {
		// The previous task is cancelled with interruption before its field is replaced, so onStop
		// always cancels the newest scan.
		if (syncTask != null) {
			syncTask.cancel(true);
		}
		syncTask = new CacheSyncTask();
		syncTask.execute();
	}

	/**
	 * Used when the app may not change system settings. OK opens the platform's write-settings
	 * screen for this package with request code 50, and onActivityResult picks the flow up from
	 * the stored code and index. Cancel, other buttons or dismissing the dialog clear them.
	 */
	private void setAsSoundWithSettingsPermission(final int sound, final int trackIndex) {
		permissionRequest = sound;
		pendingIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showRationaleDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					Uri u = Uri.parse("package:com.mivorio.dev665279.app975260");
					intent.setData(u);
					Radio257907.this.startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					permissionRequest = -1;
					pendingIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequest = -1;
				pendingIndex = -1;
			}
		});
	}

	private void showToast(String msg) {
		// One Toast is created on first use and its text replaced later, so quick successive
		// messages replace each other instead of queuing; null or empty text shows nothing.
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void applyThemeColor(int textColor) {
		// -1 means take the text color from the toolbar theme attribute; if the attribute resolves
		// to nothing, the previous textColor stays. tintColor starts as the text color and becomes
		// the theme's accent when a toolbar theme exists. The color is then applied as a SRC_IN
		// filter to the play, pause and stop icons and as text color to the title and time views.
		if (textColor == -1) {
			int resid = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (resid != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resid));
				this.textColor = textColor;
			}
		} else {
			this.textColor = textColor;
		}
		tintColor = Radio257907.this.textColor;
		int resid = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (resid != 0) {
			tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resid), Radio257907.this.textColor);
		}
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(Radio257907.this.textColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(Radio257907.this.textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(Radio257907.this.textColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(Radio257907.this.textColor);
		}
		view = (ImageView) findViewById(R.id.stop);
		if (view != null) {
			view.setColorFilter(Radio257907.this.textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Final step of set-as-sound, after permissions. It needs mounted external storage, a
	 * playlist, a valid index, an item that is not a live stream, and for a ringtone a phone; each
	 * failed condition ends with a long toast naming the problem. On success it hands the item,
	 * the playlist folder and the RingtoneManager type to SetRingtoneService, and the result comes
	 * back as a local broadcast.
	 */
	private void setTrackAsSound(int trackIndex, int sound) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist
						.getItem(trackIndex) : null);
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getSoundTypeName(sound)), Toast.LENGTH_LONG).show();
						return;
					}
					// hasPhoneService is true when no TelephonyManager is returned, so only
					// devices reporting PHONE_TYPE_NONE are refused for ringtones.
					if (!hasPhoneService() && sound == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this,
							SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM",
							item);
					intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE",
							sound);
					startService(intent);
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(sound)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTimeText(String text) {
		// The time view is looked up on first use and kept; onStop does not clear it, unlike the
		// title view.
		if (timeView == null) {
			timeView = (TextView) findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(text);
		}
	}

	private void setTitleText(String text) {
		// statusText is stored before the view check so the text is remembered even when the
		// layout has no title view.
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Moves this playlist's current index, then asks the service to play that track. The item is
	 * read through the adapter, so an index the adapter cannot resolve does nothing beyond the
	 * index change. Clearing titleView makes refreshPlayerState rewrite the now-playing text on
	 * its next run. When not bound yet, the play intent is also used to bind, and
	 * onServiceConnected refreshes the UI.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(trackIndex) : null);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null,
						Radio257907.this, audioService.getClass());
				intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
				startService(intent);
				titleView = null;
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlayerState();
				}
			}
		}
	}

	/**
	 * Turns a RingtoneManager type into its display name for toasts; any other value throws
	 * IllegalArgumentException, and the callers only pass the three types.
	 */
	private String getSoundTypeName(int type) {
		int desc;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			desc = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			desc = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			desc = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(desc);
	}

	/**
	 * Extra keys shared with the audio service intents: the track to play and the player type.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev665279.app975260.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev665279.app975260.extra.PLAYER_TYPE";

	/**
	 * PREFS_NAME names the shared preferences file holding the shuffle and repeat modes; the list
	 * position and playback state go to the activity's own getPreferences file instead.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev665279.app975260.AudioActivity";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    private static String getEventName() {
		// Lower-cases the fixed word and appends "_event", giving "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Starting color for icons and texts until applyThemeColor replaces it; tintColor copies it
	 * when the instance is created.
	 */
	private int textColor = 0xdfffffff;
	private int tintColor = textColor;

	/**
	 * serviceBound is true between onServiceConnected and an unbind or disconnect.
	 * serviceBindRequested stops onStart and playTrackAt from binding twice while a bind is
	 * pending; onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Feature switches for the row menu: onCreateTrackMenu adds an entry only when its switch is
	 * on, and onContextItemSelected checks it again before acting. The sound entries are off here
	 * and sharing is on.
	 */
	private boolean allowRingtone = false;
	private boolean allowNotificationSound = false;
	private boolean allowAlarmSound = false;
	private boolean allowShare = true;
	private boolean showShareOption = true;

	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Flipped on each blink tick so the time view alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * Screen rotation read once in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Starts a fresh expansion: builds an empty playlist with the same path, id, stored shuffle
	 * mode and repeat OFF as the directly built list, registers it as the manager's current
	 * playlist, and asks the manager to fill it from the four resource arrays and save it to the
	 * JSON file afterwards. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev665279.app975260.Radio257907.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio257907_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio257907/radio_playlist_975260_665279_257907";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist plist = builder.build();
        Radio257907_PlaylistManager.setCurrentPlaylist(plist);
        intent.putExtra(
                "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257907_track_files);
        intent.putExtra(
                "com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257907_track_titles);
		intent.putExtra(
				"com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio257907_track_descriptions);
		intent.putExtra(
				"com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio257907_track_types);
        intent.putExtra(
                "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",
                "Radio257907_playlist.json");
        intent.putExtra(
                "com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
		startService(intent);
		showRefreshItem();
	}

	/**
	 * Creates the adapter on first use or hands it the current playlist, scrolls back to the row
	 * saved by saveListState, then handles auto-play. Without a bound service nothing plays here;
	 * onServiceConnected repeats the same check later.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
					playlist,
                    R.layout.audio_list_row_radio257907));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
	    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	    if (prefs != null) {
			int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			// An explicit track from the launch intent wins over auto-play-on-start and is
			// consumed whether or not it played. Example: launched with AutoPlayTrack 4 and the
			// service stopped, track 4 starts, autoPlayIndex becomes -1 and autoPlayOnStart is
			// cleared below.
			if (autoPlayIndex >= 0) {
				boolean isAudioServicePlaylist = playlist.isSameAs(
							    audioService.getPlaylist());
				if (audioService.isStopped()
								|| (audioService.isPaused() && !isAudioServicePlaylist)) {
					playTrackAt(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else if (autoPlayOnStart) {
				boolean isAudioServicePlaylist = playlist.isSameAs(
						    audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isAudioServicePlaylist)) {
					playTrackAt(0);
				}
			} else {
				// Neither auto-play request is pending, so there is nothing left to clear.
				return;
			}
			autoPlayOnStart = false;
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * A stored mode name wins; without one, the current playlist's mode is used, then the
	 * service's, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
	 * throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		String name = (prefs != null ? prefs.getString(PREF_PLAYLIST_MODE, null) : null);
		if (name != null) {
			mode = Playlist.ShuffleMode.valueOf(name);
		}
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
	 * Stores the first fully visible row, or 0 when none is, plus the playlist's playback state
	 * and current index, in the activity's own preferences. Called from onPause and before a
	 * manual refresh so refreshPlaylistView can scroll back.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
					editor.commit();
				}
			}
		}
	}

	private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    private boolean isPlaylistActive() {
		// True only when the service is bound, a playlist exists and the service holds the same
		// playlist; broadcasts and buttons use it to ignore playback of other playlists.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Below Android M no permission is needed to write settings, so the check passes there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private boolean hasPhoneService() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * On connect, the service object comes from the binder's reference, the player UI is refreshed
	 * and the pause blink restarts if this playlist is paused. A service with no tracks receives
	 * this playlist; a service playing the same playlist gives its own copy to this activity and
	 * the adapter so both share one object; a different non-empty playlist is left alone. A
	 * disconnect only clears serviceBound and keeps audioService.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Radio257907.this.serviceBound = false;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			Radio257907.this.audioService = (AudioService) binder.serviceRef.get();
			Radio257907.this.serviceBound = true;
			refreshPlayerState();
			if (audioService != null && isPlaylistActive()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist active = audioService.getPlaylist();
				if (active == null || active.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(active)) {
					Radio257907.this.playlist = active;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(active);
					}
				}
				// A pending auto-play index takes priority over auto-play-on-start. Both are
				// cleared once used, so they fire only once. Like the list refresh, they play only
				// while the service is stopped, or paused on another playlist.
				boolean mayStart = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				if (autoPlayIndex >= 0) {
					if (mayStart) {
						playTrackAt(autoPlayIndex);
					}
					autoPlayIndex = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (mayStart) {
						playTrackAt(0);
					}
					autoPlayOnStart = false;
				}
			}
		}
	};

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

	/**
	 * Receives the audio service's local broadcasts. Every action is ignored unless this
	 * activity's playlist is the one the service plays, so playback started from another playlist
	 * never changes this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistActive()) {
				return;
			}
			if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action)) {
				String value = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				AudioService.PlaybackState state = AudioService.PlaybackState
						.valueOf(value);
				switch (state) {
                    // Stopped resets the seek bar and time to zero, shows play, ends the pause
                    // blink with the time visible, and blanks the title unless it already shows
                    // no_track. The seek bar is looked up here when missing.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkTimer != null && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
					// Preparing already shows the pause button and the now-playing text, and
					// resets progress for the new track.
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						if (blinkTimer != null && timeView != null) {
							blinkTimer.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Playing:
						// refreshPlayerState restarts the once-a-second progressUpdater.
						refreshPlayerState();
						updatePlayButtons(true);
						if (blinkTimer != null && timeView != null) {
							blinkTimer.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						// Paused shows play and starts the blink, leaving the last position on
						// screen.
						updatePlayButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}
				// The whole list is redrawn after each state change so the row indicators follow
				// the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// The position from the broadcast is shown as time text through TimeFormatter and
				// also moves the seek bar when it has been looked up; a missing extra counts as 0.
				int pos;
				if (seekBar != null) {
					pos = intent.getIntExtra(
							"com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
				} else {
					pos = intent.getIntExtra(
							"com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent
						.getStringExtra("com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");
				// Non-empty text while the service is stopped is replaced by an empty title unless
				// the title shows no_track, so a stop does not bring back stale now-playing text.
				// Empty or missing text shows no_track.
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTitleText(text);
			} else if ("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED"
					.equals(action)) {
			} else if ("com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action)) {
				String error = intent
						.getStringExtra("com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");
				// An error message from the service replaces the title; a missing message changes
				// nothing.
				if (error != null) {
					setTitleText(error);
				}
			}
		}
	}

    // Hands the given playlist to the audio service, carrying over the service's current track
    // when the service holds another copy of the same playlist.
    private void syncPlaylistWithService(Playlist plist) {
        // Needs a bound service and a non-null list; otherwise nothing is handed over.
        if (audioService != null && plist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                // If the service's list does not match the current field, it must at least be the
                // same playlist. Otherwise nothing is handed over and the method returns before
                // setPlaylist.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(plist)) {
                        return;
                    }
                    // The service's own index is kept while it still points at the service's
                    // current item. Otherwise the service's item is searched in the given list,
                    // first with indexOf and then by uri, and -1 results when the service has no
                    // item. Example: the service plays an item it keeps at index 2 whose uri sits
                    // at index 5 in plist; plist's current index becomes 5.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(
                            serviceList.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = plist.indexOf(serviceItem);
                            if (index == -1) {
                                index = plist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // -1, or any index plist rejects as invalid, leaves plist's current index as
                    // it was.
                    if (plist.isValidIndex(index)) {
                        plist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied from the service in every case where the service
                // has a list, including when that list matches the current field.
                plist.playbackState = audioService.getState();
            }
            // Reached also when the service had no list at all, so a fresh service gets this
            // playlist.
            audioService.setPlaylist(plist);
            audioService.playerType = 3;
        }
    }

    /**
     * Receives the playlist manager's local broadcasts and installs each loaded or expanded list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String statusValue;
            if ("com.mivorio.dev665279.app975260.Radio257907.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the field is replaced: true when the service has no list or
                // holds the same playlist as the old field, in which case the new list is handed
                // to the service again after syncing.
                boolean wasPlaying = (audioService != null && (audioService
                        .getPlaylist() == null || audioService
                        .getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager keeps the finished playlist in a static slot. Repeat is forced to
                // OFF and shuffle taken from the stored preference before the list is synced with
                // the service and shown.
                Playlist plist = Radio257907_PlaylistManager
                        .getCurrentPlaylist();
                if (plist != null) {
                    playlist = plist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    // Without the cache binding the sync is left to cacheConnection, which starts
                    // one when it connects.
                    if (cacheBound) {
                        startCacheSync();
                    }
                    // Writes the loaded list back through the manager, which also makes it the
                    // manager's current playlist.
                    savePlaylistFile();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService
                                .playerType = 3;
                    }
                    // The player UI is refreshed and the pause blink restarted, as in
                    // onServiceConnected, since this activity may now show the playlist the
                    // service is paused on.
                    refreshPlayerState();
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev665279.app975260.Radio257907.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved file could be used, so the list is built by expansion from the resource
                // arrays instead.
                expandPlaylist();
            } else if ("com.mivorio.dev665279.app975260.Radio257907.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same installation as for a loaded list, except there is no cache sync and no
                // save, as the expansion request already asked the manager to save; the spinner is
                // hidden at the end whether or not a playlist came back.
                boolean wasPlaying = (audioService != null && (audioService
                        .getPlaylist() == null || audioService
                        .getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist plist = Radio257907_PlaylistManager
                        .getCurrentPlaylist();
                if (plist != null) {
                    playlist = plist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    if (wasPlaying) {
                    audioService.setPlaylist(playlist);
                    audioService
                            .playerType = 3;
                    }
                }
                hideRefreshItem();
            } else if ("com.mivorio.dev665279.app975260.Radio257907.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev665279.app975260.Radio257907.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                statusValue = intent
                        .getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(statusValue);
                    switch (status) {
                    // An expansion error hides the spinner and then falls into the loading and
                    // saving cases, which do nothing.
                    case ERROR_EXPANDING:
                        hideRefreshItem();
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

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev665279.app975260.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	private void showRefreshItem() {
		// With the menu item present its action view is expanded, showing progress at once;
		// without it the request is remembered in startProgressWhenReady for onCreateOptionsMenu.
		// The flag ends up true only when the item is missing.
		boolean start = false;
		if (refreshItem == null) {
			start = true;
		} else {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
        startProgressWhenReady = start;
	}

	private void hideRefreshItem() {
		// Collapses the action view when the item exists and cancels any deferred start.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
        startProgressWhenReady = false;
	}

	private void refreshPlayerState() {
		// Works only while this playlist is the service's. The now-playing text is written only
		// when titleView is null, that is after playTrackAt or onStop cleared it, so ordinary
		// refreshes keep the text set by broadcasts. A position of -1 shows "0:00". While playing,
		// any progressUpdater queued on the time view is removed before a new one is posted one
		// second ahead, so repeated refreshes keep one update chain on that view.
		if (audioService != null && isPlaylistActive()) {
			if (audioService.isActive()) {
				if (titleView == null) {
					setTitleText(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				if (pos != -1) {
					setTimeText(TimeFormatter.format(pos));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && timeView != null) {
					timeView.removeCallbacks(progressUpdater);
					timeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	private void savePlaylistFile() {
		// The manager saves whichever playlist it holds as current, so this playlist is registered
		// there before the save request starts; the PLAYLIST_SAVED reply is ignored by the
		// receiver.
		Intent intent = new Intent(
				"com.mivorio.dev665279.app975260.Radio257907.PlaylistManager.action.SAVE",
				null,
				Radio257907.this,
				Radio257907_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",
                "Radio257907_playlist.json");
        Radio257907_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onItemClick(int index) {
		// Negative positions, such as a row that is no longer bound, are ignored.
		if (index < 0) {
			return;
		}
		playTrackAt(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
        // Each entry's group id is the action and its item id the row position, which
        // onContextItemSelected decodes. Nothing is added for a missing playlist or an invalid
        // position; the info entry appears only for a non-null item, and the ringtone entry also
        // needs a phone.
        if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (allowRingtone && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (allowNotificationSound) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (allowAlarmSound) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (allowShare) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio257907_activity_title);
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
		// Reachability of the parent is decided by the shared helper with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the return from the write-settings screen. If writing is now allowed
		// and a request is still pending, the flow continues into the storage permission step;
		// otherwise the pending request is dropped. Every result also goes to the superclass.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequest != -1 && pendingIndex != -1) {
					setAsSoundWithPermission(permissionRequest, pendingIndex);
				}
			} else {
				permissionRequest = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// Handles the player buttons and the shuffle and repeat indicators by view id; a null view
		// is ignored.
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			// Play hands this playlist to the service first, so pressing play here takes the
			// service over from any other playlist, and starts at the playlist's current index, or
			// 0 without a playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(
						audioService.getPlayAction(),
						null,
						Radio257907.this,
                        audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX,
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra(EXTRA_PLAYER_TYPE, 3);
				startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getPauseAction(),
						null,
						Radio257907.this,
                        audioService.getClass());
                startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getStopAction(),
						null,
						Radio257907.this,
                        audioService.getClass());
                startService(intent);
			}
		} else if (id == R.id.prev) {
			// With this playlist active, previous and next go through the service; otherwise only
			// this playlist's current index moves, no intent goes to the service, and the rows are
			// redrawn. Without a playlist an error toast shows.
			if (isPlaylistActive()) {
				Intent intent = new Intent(
						audioService.getPreviousAction(),
						null,
						Radio257907.this,
                        audioService.getClass());
                startService(intent);
			} else if (playlist != null) {
				playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
            if (isPlaylistActive()) {
				Intent intent = new Intent(
						audioService.getNextAction(),
						null,
						Radio257907.this,
                        audioService.getClass());
                startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// The toggle reads the stored mode through getPlaylistMode, so it follows the
			// preference rather than only this playlist's field.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
			// mode counts as OFF, so a press without a playlist selects ONE_TRACK.
			Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null
					? playlist.repeatMode : Playlist.RepeatMode.OFF);
			switch (mode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row position and the group id the action, as set up in
		// onCreateTrackMenu. Every group handled in the switch returns true, even when its
		// conditions fail and it breaks; only other groups and position -1 reach the superclass.
		int position = item.getItemId();
		if (position != -1) {
			int action = item.getGroupId();
			Intent intent;
			switch (action) {
            // Sound actions: when settings can already be written they go straight to the storage
            // permission step, otherwise through the write-settings rationale first; both paths
            // keep the code and position in the pending fields.
            case 1:
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, position);
                    } else {
                        setAsSoundWithSettingsPermission(1, position);
                    }
                    return true;
                }
                break;
            case 2:
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, position);
                    } else {
                        setAsSoundWithSettingsPermission(2, position);
                    }
                    return true;
                }
                break;
            case 3:
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, position);
                    } else {
                        setAsSoundWithSettingsPermission(3, position);
                    }

                    return true;
                }
                break;
            // Sharing sends a plain-text ACTION_SEND with the describeTrack line; an empty line is
            // replaced by the listening_to text with the app name.
            case 4:
                if (allowShare) {
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            String desc = describeTrack(selected);
                            if (desc.length() == 0) {
                                desc = getString(
                                        R.string.listening_to,
                                        AppInfo.getAppName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, desc);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Only stores the item and shows the progress dialog; the lookup itself starts in
            // onPrepareDialog for DLG_GETINFO, which reads trackInfoItem.
            case 6:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        item2.type.isLiveStream();
                        trackInfoItem = item2;
                        Radio257907.this
                                .showDialog(DLG_GETINFO);
                    }
                }
                break;
            // Download and then play: a PLAY intent for AudioService with the position, player
            // type, playlist id, manager action prefix and title is wrapped in a PendingIntent and
            // given to the cache service to fire when the file is ready. Each PendingIntent gets
            // its own code from RequestCodes.next, so requests for different tracks do not replace
            // each other. Only downloadable items that are not live streams qualify.
            case 11:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        int reqCode = RequestCodes.next();
                        Playlist plist = playlist;
                        String title = item2.title;
                        Intent audioIntent = new Intent(
                                "com.mivorio.dev665279.app975260.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
						audioIntent.putExtra(EXTRA_TRACK_INDEX, position);
						audioIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
                        if (plist != null) {
                            audioIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_ID", plist.id);
                        }
                        audioIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio257907_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            audioIntent.putExtra("com.mivorio.dev665279.app975260.extra.TITLE", title);
                        }
                        // A fixed list is saved here, as the load intent reads its file.
                        if (!playlistExpandable) {
                            savePlaylistFile();
                        }
                        // The play intent also carries a PendingIntent that asks the manager to
                        // load the saved JSON playlist, so the service can rebuild the list when
                        // it is started from the finished download.
                        Intent loadIntent =
                                Radio257907_PlaylistManager.createLoadIntent(this,
                                        "Radio257907_playlist.json");
                        audioIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent intent2 = PendingIntent.getService(this, reqCode, audioIntent, 0);
                        if (intent2 != null) {
                            // Without a bound cache service the same request is sent as a DOWNLOAD
                            // intent with AUTOPLAY set and the play PendingIntent attached.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(item2.uri, false, true, intent2);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI",
                                        item2.uri);
                                downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT",
                                        intent2);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            // Download only, through the bound service or, when unbound, a DOWNLOAD intent with
            // AUTOPLAY false; the same downloadable, non-live condition applies.
            case 12:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(item2.uri);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI",
                                    item2.uri);
                            downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY",
                                    false);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && cacheService != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        cacheService.cancelDownload(item2.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only on the row that is the current track of the playlist the
            // service plays; other rows do nothing.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isActive = playlist.isSameAs(audioService
                            .getPlaylist());
                    boolean isPlaying = (isActive && playlist.isCurrentIndex(position));
                    if (isPlaying) {
                        audioService
                                .playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                Radio257907.this,
                                audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			case 17:
                if (audioService != null && playlist != null) {
                    boolean isActive = playlist.isSameAs(audioService
                            .getPlaylist());
                    boolean isPlaying = (isActive && playlist.isCurrentIndex(position));
                    if (isPlaying) {
                        audioService
                                .playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                Radio257907.this,
                                audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
            // Resets the track's saved progress to 0 in the cache, and for the service's current
            // track also resets the playback position; without a cache service only that case
            // applies. The rows are redrawn so the progress display changes.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isActive = playlist.isSameAs(audioService
                            .getPlaylist());
                    boolean isPlaying = (isActive && playlist.isCurrentIndex(position));
                    boolean doReset = false;
                    if (isPlaying) {
                        audioService
                                .playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (cacheService != null) {
                            String uri = playlist.getUri(position);
                            cacheService.setItemProgress(uri, 0);
                        }
                        doReset = true;
                    } else if (cacheService != null) {
                        String uri = playlist.getUri(position);
                        cacheService.setItemProgress(uri, 0);
                        doReset = true;
                    }

                    if (doReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached copy through the bound service or, when unbound, a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item2.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.mivorio.dev665279.app975260.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI",
                                    item2.uri);
                            startService(deleteIntent);
                        }
                        return true;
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

    @Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the screen: inflates the player controls into the stub, wires the buttons, sets
		// up the list, restores saved state, decides on auto-play, and then chooses where the
		// playlist comes from before applying the volume stream, ads and theme.
		super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio257907_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID makes the inflated view keep the id from its own layout instead of taking a
			// new one.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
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
        // Fixed size tells RecyclerView that adapter changes do not alter the list's own size, so
        // it can skip relayout of the list itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

		boolean showInfo = false;
		// Restores the dialog and flag state saved by onSaveInstanceState. A saved pending lookup
		// item also sets showInfo, which makes the playlist load below pass a max age of 0.
		if (savedInstanceState != null) {
			showInfo = savedInstanceState.getBoolean(SIS_SHOWING_TRACK_INFO);
			showingTrackInfo = showInfo;
            lastBadHtml = savedInstanceState.getString(SIS_LAST_BAD7_HTML);
			trackInfoItem = savedInstanceState.getParcelable(SIS_GETTING_TRACK_INFO);
			if (trackInfoItem != null) {
				showInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(SIS_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SIS_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SIS_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SIS_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SIS_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SIS_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SIS_TRACK_INFO_SCROLLY, 0);

			statusText = savedInstanceState.getString(SIS_STATUS_TEXT);
            if (statusText != null) {
                setTitleText(statusText);
            }
			startProgressWhenReady = savedInstanceState.getBoolean(SIS_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(SIS_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SIS_PLAYLIST_IS_EXPANDABLE);
        }

        boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// The launch intent's AutoPlayTrack counts only on a fresh start, so recreation does
			// not replay it; a launch from a notification turns off auto-play-on-start.
			autoPlayIndex = (savedInstanceState == null ? intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1) : -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = (savedInstanceState == null && !fromNotification ? true : false);

        // When the manager is already loading or expanding, its broadcast will deliver the list.
        // Expandability is computed here only on a fresh start, since saved state holds it
        // otherwise, and the spinner shows only during expansion.
        if (Radio257907_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio257907_track_types,
                    R.array.Radio257907_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio257907_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Radio257907_track_types,
                R.array.Radio257907_track_files);
			// An expandable list is loaded from its saved file, and the result, or a
			// PLAYLIST_NOT_LOADED that leads to expansion, arrives as a broadcast. A fixed list is
			// built directly from the four resource arrays with the stored shuffle mode and repeat
			// OFF and shown right away.
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = (showInfo) ? 0 : 86400000L;
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistBuilder builder =
                    new Playlist.PlaylistBuilder(this);
                builder.path = "Radio257907/radio_playlist_975260_665279_257907";
                builder = builder.fromResources(
						this,
						R.array.Radio257907_track_files,
						R.array.Radio257907_track_titles,
						R.array.Radio257907_track_descriptions,
						R.array.Radio257907_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
			}
		}

		// Volume keys on this screen control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
			lastRotation = display.getRotation();
		}
        // -1 takes the text color from the toolbar theme.
        applyThemeColor(-1);
	}

    private static final String SIS_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SIS_LAST_BAD7_HTML = "LastBad7Html";
	private static final String SIS_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SIS_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SIS_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SIS_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SIS_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SIS_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SIS_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String SIS_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SIS_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String SIS_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SIS_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SIS_STATUS_TEXT = "StatusText";

	private int autoPlayIndex = -1;
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
		ProgressDialog pdialog;
        // DLG_TRACK_INFO keeps its inflated body in trackInfoView for onPrepareDialog, and both OK
        // and cancel clear showingTrackInfo. DLG_GETINFO is an indeterminate progress dialog whose
        // cancel stops the running lookup and removes the dialog so it is built again next time;
        // with no task running, cancel does nothing more.
        switch (id) {
        case DLG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Radio257907.this.showingTrackInfo = false;
                        }
                    })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Radio257907.this.showingTrackInfo = false;
                        }
                    })
                .create();
            break;
        case DLG_GETINFO:
            pdialog = new ProgressDialog(this);
            pdialog.setMessage(getString(R.string.getting_track_info));
            pdialog.setIndeterminate(true);
            pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            Radio257907.this.removeDialog(DLG_GETINFO);
                        }
                    }
                });
            dialog = pdialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Share becomes an always-visible action with its icon, or is removed when disabled. The
		// refresh item is kept and remembered only when needRefreshAction is set, and a spinner
		// requested before the menu existed starts here; otherwise the item is removed and
		// refreshItem cleared so showRefreshItem defers.
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareOption) {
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
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
        // Cancels a running lookup, drops the service reference and stops the blink before the
        // superclass tears down.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

	/**
	 * Ids for the managed dialogs used with showDialog and removeDialog.
	 */
	private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_GETINFO = 3;

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items that set done are consumed here; the rest go to the superclass. The shuffle items
		// apply their mode but leave done false, so they also reach the superclass. Repeat items
		// act only when a playlist exists.
		int itemId = item.getItemId();
		boolean done = false;
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;
		switch (itemId) {
		case R.id.repeat_mode_off:
			repeatMode = Playlist.RepeatMode.OFF;
			if (playlist != null) {
				setRepeatMode(repeatMode, null);
				done = true;
			}
			break;
		case R.id.repeat_mode_single:
			repeatMode = Playlist.RepeatMode.ONE_TRACK;
			if (playlist != null) {
				setRepeatMode(repeatMode, null);
				done = true;
			}
			break;
		case R.id.repeat_mode_all:
			repeatMode = Playlist.RepeatMode.ALL_TRACKS;
			if (playlist != null) {
				setRepeatMode(repeatMode, null);
				done = true;
			}
			break;
		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			break;
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			done = true;
			break;
		case R.id.stop:
			if (this.audioService != null) {
				Intent intent = new Intent(this.audioService.getStopAction(), null, this,
						this.audioService.getClass());
				startService(intent);
			}
			done = true;
			break;
		case R.id.share:
			// With an active service the text is the listening_to line for the now-playing text,
			// unless it is empty or no_track, plus the current item's uri when it is remote;
			// otherwise the playlist's current item goes through describeTrack. Example:
			// now-playing "Song A" on remote stream u gives listening_to("Song A"), a space and u.
			// An empty result falls back to the app name.
			String desc = "";
			if (audioService != null && audioService.isActive()) {
				String currTitle = audioService.getNowPlayingText();
				if (currTitle != null && currTitle.length() > 0
						&& !currTitle.equals(getString(R.string.no_track))) {
					desc = getString(R.string.listening_to, currTitle);
				}
                AudioItem current = audioService.getCurrentItem();
                if (current != null && current.isRemote()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += current.uri;
                }
			} else if (playlist != null
					&& playlist.getCurrentIndex() != -1) {
				desc = describeTrack(playlist.getCurrentItem());
			}
			if (desc.length() == 0) {
				desc = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, desc);
			startActivity(intent);
			done = true;
			break;
        case R.id.refresh:
            // Saves the scroll position first so the expanded list can be scrolled back to the
            // same row, then re-expands and shows the spinner.
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            done = true;
            break;
		}
		if (!done) {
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
		// The list position and playback state are saved on each pause, so refreshPlaylistView can
		// restore them when the list is shown again.
		saveListState();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Fills the track info view from the trackInfo fields, or starts the info lookup for
		// DLG_GETINFO.
		switch (id) {
		case DLG_TRACK_INFO:
			// Nothing is filled when the dialog is not meant to show or its view does not exist.
			if (!showingTrackInfo || trackInfoView == null) {
				break;
			}
			TextView textView;
			View heading, line;
			textView = (TextView) trackInfoView
					.findViewById(R.id.title_text);
			if (textView != null) {
				String title;
				// An empty or null title shows the track_has_no_title text instead.
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					title = trackInfoTitle;
				} else {
					title = getString(R.string.track_has_no_title);
				}
				textView.setText(title);
			}
			heading = trackInfoView
					.findViewById(R.id.artist_heading);
			line = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView
					.findViewById(R.id.artist_text);
			// Artist, album, year, listener figures and description follow one pattern: an empty
			// or null value hides the heading, the divider line and the text together; otherwise
			// all three show with the value.
			if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			heading = trackInfoView
					.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView
					.findViewById(R.id.album_text);
			if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			heading = trackInfoView
					.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView
					.findViewById(R.id.year_text);
			if (trackInfoYear == null || trackInfoYear.length() == 0) {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			heading = trackInfoView
					.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView
					.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			heading = trackInfoView
					.findViewById(R.id.description_heading);
			line = trackInfoView
					.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView
					.findViewById(R.id.description_text);
			if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			} else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied in a posted runnable, after the text has
                    // been laid out, so a restored dialog returns to where the reader was.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
				}
			}
			break;
            case DLG_GETINFO:
                // Without an item to look up, only an error toast is posted.
                if (trackInfoItem == null) {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								Radio257907.this.showToast(getString(R.string.error_getting_info));
							}
						});
					}
					break;
				}
                // Copied into a final local because the callbacks run later and the field may be
                // cleared by then.
                final AudioItem trackInfoItem2 = trackInfoItem;
                // Live streams: a uri that failed last time shows the basic dialog at once.
                // Otherwise a StreamInfoTask fetches the stream's status; a null result or an
                // error records the uri in lastBadHtml, clears the lookup fields, and posts
                // removal of the progress dialog with an error toast.
                if (trackInfoItem2.type.isLiveStream()) {
                    if (!isNewHtml(trackInfoItem2.uri)) {
                        showTrackInfo(trackInfoItem2, StreamInfo.empty());
                    } else {
                        trackInfoItem = trackInfoItem2;
                        TrackInfoCallback listener = new TrackInfoCallback() {
                                @Override
                                public void onInfoReady(StreamInfo info) {
                                    if (info != null) {
                                        showTrackInfo(trackInfoItem2, info);
                                    } else {
                                        lastBadHtml = trackInfoItem2.uri;
                                        infoTask = null;
                                        trackInfoItem = null;
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Radio257907.this
                                                                .removeDialog(DLG_GETINFO);
                                                        Radio257907.this.showToast(
                                                                getString(R.string.error_getting_info));
                                                    }
                                                });
                                        }
                                    }
                                }

                                @Override
                                public void onError(String error) {
                                    onInfoReady(null);
                                }
                            };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        infoTask = task;
                        task.execute(trackInfoItem2.uri);
                    }
                } else {
                    // Files: asset items are read by MetadataTask from the asset descriptor,
                    // others by RemoteInfoTask from their uri. An error is turned into
                    // StreamInfo.empty(), so the dialog still opens with the title and
                    // description.
                    trackInfoItem = trackInfoItem2;
                    final String currentItemTitle = trackInfoItem2.title;
                    TrackInfoCallback metaListener = new TrackInfoCallback() {
                            @Override
                            public void onInfoReady(final StreamInfo info) {
                                // The lookup fields are cleared right away and the UI work is
                                // posted to the main handler, as in showTrackInfo; the listener
                                // figures are blanked since files carry none.
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Radio257907.this.removeDialog(DLG_GETINFO);
                                                trackInfoTitle = currentItemTitle;
                                                trackInfoArtist = info.artist;
                                                trackInfoAlbum = info.album;
                                                trackInfoYear = info.year;
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = trackInfoItem2.description;
                                                trackInfoScrollY = 0;
												Radio257907.this.showingTrackInfo = true;
												Radio257907.this.showDialog(DLG_TRACK_INFO);
                                            }
                                        });
                                }
                            }

                            @Override
                            public void onError(String error) {
                                onInfoReady(StreamInfo.empty());
                            }
                        };
                    if (trackInfoItem2.isAsset()) {
                        MetadataTask metaTask = new MetadataTask(metaListener);
                        infoTask = metaTask;
                        try {
                            String uri = trackInfoItem2.uri;
                            String folder = (playlist != null ? playlist.folder : null);
                            // Asset paths are relative to the playlist folder when one is set:
                            // folder "radio" and uri "a.mp3" open "radio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
							metaTask.execute(afd);
						} catch (IOException e) {
							// A missing asset clears the lookup and replaces the progress dialog
							// with an error toast on the main thread.
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										Radio257907.this.removeDialog(DLG_GETINFO);
										Radio257907.this
												.showToast(getString(R.string.error_getting_info));
									}
								});
							}
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(metaListener);
                        infoTask = remoteTask;
                        remoteTask.execute(trackInfoItem2.uri);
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
		// Request codes 1 to 3 are the sound codes passed by setAsSoundWithPermission. A grant
		// applies the sound to pendingIndex; a denial or an empty result does nothing visible. The
		// pending fields are cleared afterwards for every code, including those passed to the
		// superclass.
		switch (requestCode) {
        case 1:
            if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
        case 2:
            if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
        case 3:
            if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		permissionRequest = -1;
		pendingIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable lists, on return to the activity, ads are refreshed and the list
		// re-synced with the manager's last recorded status: after an expansion the list is
		// expanded again, after a save it is loaded with the one-day max age, and other statuses
		// leave it alone.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus state = Radio257907_PlaylistManager.readStatus(this);
			if (state == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (state == PlaylistStatus.SAVED) {
				long maxAgeInMillis = 86400000L;
				loadPlaylist(maxAgeInMillis);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
        // Marks the coming recreation as a configuration change; onPause clears the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
        // Saves the dialog content and flags. The scroll offset is taken from the live view only
        // while the dialog shows; otherwise no offset is stored and onCreate reads 0.
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable(SIS_GETTING_TRACK_INFO, trackInfoItem);
		}
        outState.putString(SIS_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(SIS_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(SIS_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
		}
        outState.putString(SIS_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SIS_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SIS_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SIS_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SIS_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SIS_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SIS_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(SIS_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SIS_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SIS_STATUS_TEXT, statusText);
    }

	@Override
	protected void onStart() {
		super.onStart();
		// playerType is refreshed from preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		// The audio service is bound with a START action at most once until onStop resets the
		// flags; the cache service binds whenever cacheBound is false.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent(
					"com.mivorio.dev665279.app975260.audio.action.START",
					null,
					this,
                    AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null, and onStop
		// unregisters and nulls it, so a receiver is never registered twice. All use local
		// broadcasts with the default category.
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
				localBroadcast.registerReceiver(audioServiceReceiver, filter);
			}
		}
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
					"com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcast.registerReceiver(ringtoneReceiver, filter);
			}
		}
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev665279.app975260.Radio257907.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257907.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257907.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257907.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257907.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }
        // Brings the player UI up to date when the service is already bound; a fresh bind
        // refreshes again in onServiceConnected.
        refreshPlayerState();
	}

	@Override
	protected void onStop() {
		// Undoes onStart. An expandable list is saved unless the manager is still saving or
		// expanding it; the sync task is cancelled, both services unbound with their flags reset,
		// the receivers unregistered and the progress chain on the time view removed. Clearing
		// titleView and seekBar makes the next refresh look them up and rewrite the title.
		super.onStop();

		if (playlistExpandable && !Radio257907_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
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
			localBroadcast.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (timeView != null) {
			timeView.removeCallbacks(progressUpdater);
		}
		titleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		// -1 means no swatch color, so the controls keep their background; a textColor of -1 is
		// resolved from the theme in applyThemeColor.
		if (bgColor != -1) {
			swatchColor = bgColor;
			LinearLayout toolbar = (LinearLayout) findViewById(R.id.music_controls);
			if (toolbar != null) {
				toolbar.setBackgroundColor(swatchColor);
			}
		}
		applyThemeColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

    @Override
    protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Replaced from preferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Looked up only when a Stopped broadcast arrives and cleared in onStop; while null, progress
	 * goes to the time text only.
	 */
	private SeekBar seekBar;
	private TextView titleView;

	private TextView timeView;

	private CacheSyncTask syncTask;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	// Toggles the elapsed time on and off while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			// While the time view exists, each run applies the current blinkVisible and then flips
			// it; starting from false, the first run hides the time.
			if (timeView != null) {
				timeView.setVisibility(blinkVisible ? View.VISIBLE
						: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}

	});

	private int swatchColor;

	private AudioCacheService cacheService;

	private boolean cacheBound;
	/**
	 * On connect, the cache service is pointed at its shared file and asked to load this
	 * activity's file, then a sync starts so the rows match the files on disk. A disconnect clears
	 * cacheBound and cacheLoader but keeps the cacheService reference.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheLoader = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef
					.get();
			cacheBound = true;
			cacheService.switchFile("audio_cache.dat");
			cacheService.requestLoad("Radio257907_cache.dat");
			startCacheSync();
		}
	};
	private CacheLoader cacheLoader;

	/**
	 * Written by the stream lookup callback, which may run off the main thread, and read on the
	 * main thread by isNewHtml; volatile makes the latest value visible there. It is saved across
	 * recreation.
	 */
	volatile String lastBadHtml;

	/**
	 * Created with the activity on the main thread, so runnables posted by background callbacks
	 * run on the UI thread.
	 */
	private final Handler handler = new Handler();

	// Updates the seek bar and elapsed time once a second while playing.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Each run shows the position, with -1 as "0:00", and reposts itself one second later
			// while the service is playing, on the seek bar when one exists and on the time view
			// otherwise; once playback stops the chain ends.
			if (audioService != null) {
				if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String text = TimeFormatter.format(pos);
                        setTimeText(text);
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        String text = TimeFormatter.format(pos);
                        setTimeText(text);
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

}
