/*
 * Runs a radio station list screen. It builds or loads a playlist of stations, shows it in a
 * RecyclerView, and drives playback by sending action intents to a bound AudioService. The
 * service's local broadcasts then update the play/pause buttons, the title line and the elapsed
 * time. Loading, expanding and saving the playlist go through Radio257904_PlaylistManager as a
 * started service, and its results come back as broadcasts to PlaylistManagerReceiver, which
 * adopts the manager's current playlist and syncs it into the audio service. A bound
 * AudioCacheService tracks downloaded copies, and CacheSyncTask reconciles its records with the
 * files on disk. Services are bound and receivers registered in onStart and released in onStop, so
 * live UI updates only happen between those two calls.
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
 * Acts as click listener for the transport buttons and as item-click and track-menu listener for
 * PlaylistAdapter, which receives this activity for those roles when refreshPlaylistView builds
 * it.
 */
public class Radio257904 extends MivorioActivity
		implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.TrackMenuListener {
	/**
	 * Stays -1 until onCreate reads the default display's rotation.
	 */
	private int displayRotation = -1;

	private int toolbarColor;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	protected RecyclerView recyclerView;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item is kept. It is set when the playlist
	 * is expandable and is carried across recreation under "NeedRefreshAction".
	 */
	private boolean refreshNeeded;
	private static boolean enabled = true;
	protected LinearLayoutManager layoutManager;
	/**
	 * Static, so every instance of this screen asks the same helper; isParentReachable passes it
	 * "material".
	 */
	private static MivorioActivity.ActivityHelper reachabilityChecker = new MivorioActivity.ActivityHelper();
	private AudioService audioService;
	/**
	 * serviceBound becomes true in onServiceConnected. bindRequested is set before bindService, so
	 * a second onStart cannot issue another bind while one is pending. onStop clears both after
	 * unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * True when the track type and file resources mark the playlist as expandable. The list then
	 * comes from the playlist manager and is saved back in onStop; otherwise it is built directly
	 * from resources.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a fresh launch that did not come from a notification. It is consumed once, by
	 * refreshPlaylistView or onServiceConnected, to start track 0.
	 */
	private boolean autoPlayPending;
	private Toast toast = null;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Remembers a refresh-animation request made before the menu's refresh item exists.
	 * onCreateOptionsMenu replays it once refreshItem is set.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshItem;
	/**
	 * The trackInfo* fields hold the contents of dialog 2, so onPrepareDialog can fill its view
	 * and onSaveInstanceState can carry them over a recreation.
	 */
	boolean showingTrackInfo;
	private String statusText;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details dialog 3 is fetching. It is non-null while a lookup is pending, and
	 * it is saved under "GettingTrackInfo" so a recreated activity restarts the lookup.
	 */
	AudioItem trackInfoItem;
	private TextView currentTimeView;
	/**
	 * Compared by isNewUrl: a live stream whose URI equals this value gets empty stream info
	 * without a network lookup. It is saved and restored with the instance state.
	 */
	volatile String lastBadUrl;
	private SeekBar seekBar;
	/**
	 * At most one sync runs: startCacheSync cancels the previous task before creating a new one,
	 * and onStop cancels it.
	 */
	private CacheSyncTask cacheTask;
	TrackInfoTask trackInfoTask;
	/**
	 * -1 means not yet set. onCreate fills it from AppInfo.getAppNameId.
	 */
	int appNameId = -1;
	private Playlist playlist;
	private CacheLoader pendingTask;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private int textColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * These flags decide which entries onCreateTrackMenu adds and whether onContextItemSelected
	 * acts on the matching groups (1 ringtone, 2 notification, 3 alarm, 4 share). shareVisible
	 * controls the share item in the options menu.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	/**
	 * Read and then flipped by the blinkTimer runnable, so successive ticks alternate the time
	 * view between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so runnables posted from task callbacks run on the thread that
	 * created it, where the dialogs are shown and removed.
	 */
	private final Handler handler = new Handler();
	/**
	 * Track index taken from the launch intent's "AutoPlayTrack" extra on a fresh start; -1 means
	 * none. When set, it takes precedence over autoPlayPending.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Builds the share text for one item and wraps it in R.string.listening_to. For example, title
	 * "Song", artist "A", no album and year "2001" gives "Song (A, 2001)". A remote item then gets
	 * a space and its URI appended. With no title, the URI alone is used, without the remote
	 * suffix. A null item, or one with neither title nor URI, passes an empty string to the
	 * format.
	 */
	private String describeTrack(AudioItem item) {
		String desc = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean useArtist = artist != null && artist.length() > 0;
				boolean useAlbum = album != null && album.length() > 0;
				boolean useYear = year != null && year.length() > 0;
				// The bracketed part appears only when at least one of artist, album or year is
				// non-empty, so a bare title is left without empty brackets.
				if (useArtist || useAlbum || useYear) {
					StringBuilder sb = new StringBuilder(title);
					sb.append(" (");
					if (useArtist) {
						sb.append(artist);
						if (useAlbum) {
							sb.append(", ");
							sb.append(album);
						}
						if (useYear) {
							sb.append(", ");
							sb.append(year);
						}
					} else if (useAlbum) {
						sb.append(album);
						if (useYear) {
							sb.append(", ");
							sb.append(year);
						}
					} else if (useYear) {
						sb.append(year);
					}
					sb.append(")");
					title = sb.toString();
				}
				desc = title;
				if (item.isRemote()) {
					StringBuilder builder = new StringBuilder(desc);
					if (desc.length() > 0)
						builder.append(" ");
					builder.append(item.uri);
					desc = builder.toString();
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					desc = item.uri;
			}
		}
		return getString(R.string.listening_to, desc);
	}

	/**
	 * Sound type (1, 2 or 3) and adapter position kept while a permission dialog or the settings
	 * screen is open. -1 means nothing is pending, and every finishing path resets both.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionItem = -1;
	/**
	 * Sets a track as ringtone, notification or alarm sound once external-storage write permission
	 * is present. The sound type also serves as the permission request code, so
	 * onRequestPermissionsResult maps codes 1, 2 and 3 back to the three RingtoneManager types.
	 * When a rationale is due, a confirm dialog asks first; otherwise the system request is made
	 * directly.
	 */
	private void setSoundWithPermission(int soundType, int adapterPosition) {
		pendingPermissionType = soundType;
		pendingPermissionItem = adapterPosition;
		String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, perm)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is pendingPermissionType, which equals
								// soundType at this point.
								ActivityCompat.requestPermissions(Radio257904.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionItem = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionItem = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
			}
		} else {
			// 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. Other values
			// set nothing but still clear the pending state below.
			switch (soundType) {
				case 1:
					setAsSound(adapterPosition, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(adapterPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(adapterPosition, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionItem = -1;
		}
	}
	/**
	 * Asks the playlist manager to load the saved JSON playlist, accepting a copy no older than
	 * maxAgeMillis. The result arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the
	 * receiver expand from resources instead.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257904.PlaylistManager.action.LOAD", null, this, Radio257904_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257904_playlist.json");
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	/**
	 * Receives the result of a track-info task and switches from the progress dialog (3) to the
	 * info dialog (2). The task fields are cleared at once, so a late cancel of dialog 3 finds
	 * nothing to cancel. The dialog work is posted to the handler.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed, not just dismissed, so the next
					// showDialog(3) builds a fresh one and onPrepareDialog starts a new lookup.
					removeDialog(3);
					String title;
					String desc;
					// StreamInfo.empty() is compared by identity, so only that shared instance,
					// or a result for an item that is not a live stream, counts as no stream data.
					if (info == null || info == StreamInfo.empty() || !item.type.isLiveStream()) {
						title = item.title;
						desc = "";
					} else {
						// For a live stream with data, the title becomes the station title, a
						// blank line and the current song title. The description lists online
						// status, current and unique listeners, peak, maximum and bitrate, one per
						// line.
						String lineBreak = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							StringBuilder sb = new StringBuilder(item.title);
							sb.append(lineBreak);
							sb.append(lineBreak);
							sb.append(info.getSongTitle());
							title = sb.toString();
						} else {
							title = item.title;
						}
						StringBuilder sb = new StringBuilder();
						sb.append(getString(info.status != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline));
						sb.append(lineBreak);
						sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
						sb.append(lineBreak);
						sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
						sb.append(lineBreak);
						sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
						sb.append(lineBreak);
						sb.append(getString(R.string.metadata_bitrate, info.bitrate));
						desc = sb.toString();
					}
					trackInfoTitle = title;
					trackInfoShoutcast = desc;
					// Artist, album and year come from info even for non-stream items, where
					// metadata and remote tasks supply them. A null info gives empty strings.
					trackInfoArtist = info != null ? info.artist : "";
					trackInfoAlbum = info != null ? info.album : "";
					trackInfoYear = info != null ? info.year : "";
					trackInfoDescription = item.description;
					// The scroll position resets for a new item; only a recreation restores a
					// saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewUrl(item.uri);
				}
			});
	}
	/**
	 * Shows an OK/Cancel prompt. The same click listener receives both buttons and tells them
	 * apart by its which argument. Dismissing with back or outside goes to canceledListener.
	 */
	private void showConfirmDialog(String promptText, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener canceledListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(promptText)
				.setPositiveButton(android.R.string.ok, positiveListener)
				.setNegativeButton(android.R.string.cancel, positiveListener)
				.setOnCancelListener(canceledListener)
				.create().show();
	}
	/**
	 * Shows the pause button only when the service is playing and holds this screen's playlist;
	 * otherwise the play button is shown. Both buttons are looked up once and cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlayingThisPlaylist = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null URL never counts as new, so a live stream without a URI gets empty info straight
	 * away.
	 */
	private boolean isNewUrl(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * Explains, then opens the system screen for granting write-settings access to this package.
	 * Request code 50 brings the user back through onActivityResult, which re-checks access and
	 * resumes with the stored type and position.
	 */
	private void requestWriteSettingsPermission(final int soundType, int adapterPosition) {
		pendingPermissionType = soundType;
		pendingPermissionItem = adapterPosition;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev665279.app975260"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingPermissionItem = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionItem = -1;
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, then stores its name
	 * under "PLAYLIST_MODE", which getShuffleMode reads first. commit writes synchronously. Menu
	 * paths pass null text and show no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		Playlist srvPlaylist = audioService != null
				? audioService.getPlaylist()
				: null;
		if (srvPlaylist != null)
			srvPlaylist.shuffleMode = shuffleMode;
		// Stored in the named audio preferences file, not in the per-activity file that holds the
		// list position.
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE",
						shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Sets repeat mode on the service through setRepeatMode, on the local playlist, and stores its
	 * name under "REPEAT_MODE". Null or empty toast text stays silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Reuses a single Toast, so rapid toggles replace its text instead of queuing a row of toasts.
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
	 * Checks, in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and telephony for ringtones. Each failure shows a long toast. Passing all checks
	 * starts SetRingtoneService with the item, the playlist folder and the type. getSoundTypeName
	 * throws for any type other than the three RingtoneManager constants used by callers.
	 */
	private void setAsSound(int position, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			String text = getString(
					R.string.unable_to_set_no_external_storage,
					getSoundTypeName(ringtoneType));
			Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
			toast.show();
		} else if (playlist != null) {
			// An out-of-range position yields null and the "could not get selected item" toast
			// rather than an exception.
			AudioItem item = playlist.isValidIndex(position)
					? playlist.getItem(position)
					: null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					String text = getString(
							R.string.unable_to_set_live_stream,
							getSoundTypeName(ringtoneType));
					Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
					toast.show();
				} else if (!hasTelephony()
						&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					// Reached for ringtones on devices without a phone radio; notification and
					// alarm sounds are still allowed there.
					Toast toast = Toast.makeText(
							this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG);
					toast.show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * The view is looked up on first use and cached; onStop does not clear this reference.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * A textColor of -1 means the color is resolved from the toolbar theme attribute. If that
	 * attribute resolves to 0, the previous textColor stays. The accent color starts as the text
	 * color and is replaced by the themed accent when the theme resolves. The play, pause and stop
	 * icons are tinted with SRC_IN, and the title and time texts are recolored.
	 */
	private void applyThemeColor(int textColor) {
		if (textColor == -1) {
			int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			this.textColor = textColor;
		}
		accentColor = this.textColor;
		int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.textColor);
		}
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(this.textColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(this.textColor);
		}
		view = (ImageView) findViewById(R.id.stop);
		if (view != null) {
			view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * Keeps the text in statusText as well, which is saved with the instance state and compared
	 * against the "no track" string by the Stopped handling.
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
	 * Starts a track through the service. The local current index is set first, then the item is
	 * read from the adapter. Nothing is sent when the adapter, the item or the bound service is
	 * missing. recyclerView must already exist, which onCreate ensures.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null
				? adapter.getItem(trackIndex)
				: null;
		if (item != null && audioService != null) {
			// The service gets this playlist before the play intent, so TRACK_INDEX refers to this
			// list.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass()
			);
			intent.putExtra(
					"com.mivorio.dev665279.app975260.extra.TRACK_INDEX",
					trackIndex
			);
			startService(intent);
			// Dropping the cached title view makes refreshPlaybackUi fetch the now-playing text
			// again, because it only sets the title when this reference is null.
			trackTitleView = null;
			// If the service is not bound yet, the bind triggers onServiceConnected, which
			// refreshes the UI. Otherwise the refresh happens here.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int textId = -1;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				textId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				textId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				textId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException(
						"Invalid type: " + ringtoneType);
		}
		return getString(textId);
	}

	/**
	 * Joins "Radio", "_" and "event" and lowercases the result, giving "radio_event".
	 */
	private static String getEventName() {
		String type = "Radio";
		String event = "event";
		StringBuilder sb = new StringBuilder(type);
		sb.append("_");
		sb.append(event);
		return sb.toString().toLowerCase();
	}
	/**
	 * Asks the manager to rebuild the playlist from the resource arrays, expanding entries as
	 * needed, and to save the result. The manager's current playlist is first set to an empty list
	 * carrying this screen's path, modes and id. The refresh animation runs until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
	 */
	private void reloadPlaylist() {
		Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257904.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257904_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio257904/radio_playlist_975260_665279_257904";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		// The class name is the id, the same one the non-expandable build in onCreate uses.
		builder.id = getClass().getName();
		Radio257904_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257904_track_files);
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257904_track_titles);
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257904_track_descriptions);
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257904_track_types);
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257904_playlist.json");
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	/**
	 * Creates the adapter on the first call and later only swaps its playlist. It then scrolls to
	 * the "listIndex" position saved by savePlayerState and runs any pending autoplay.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null)
			return;
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_radio257904
			);
			recyclerView.setAdapter(adapter);
		} else {
			((PlaylistAdapter) adapter).setPlaylist(playlist);
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int savedPosition = prefs.getInt(
					"listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(savedPosition);
		}
		// Autoplay needs the bound service. Without it both flags survive, and onServiceConnected
		// runs the same check. A stopped service plays; a paused one plays only when it is on
		// another playlist; a playing service is left alone. For example, with AutoPlayTrack 2 and
		// the service paused on this list, nothing plays and the flags are cleared.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrack(autoPlayTrack);
				} else {
					boolean isPaused = audioService.isPaused();
					if (isPaused) {
						if (!isCurrentPlaylist)
							playTrack(autoPlayTrack);
					}
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrack(0);
				} else {
					boolean isPaused = audioService.isPaused();
					if (isPaused) {
						if (!isCurrentPlaylist)
							playTrack(0);
					}
				}
				autoPlayPending = false;
			}
		}
	}
	/**
	 * A named preferences file for the audio modes, separate from getPreferences, which holds the
	 * list position.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev665279.app975260.AudioActivity",
				MODE_PRIVATE);
	}

	/**
	 * Returns the stored mode first. Otherwise it falls back to the local playlist's mode, then
	 * the service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAudioPreferences();
		String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		// valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
		// constant.
		if (modeName != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	/**
	 * Saves the list scroll position, plus the playback state and current index when a playlist
	 * exists. It is called from onPause and before a manual refresh.
	 */
	private void savePlayerState() {
		if (layoutManager != null) {
			int listIndex = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is completely visible, for example an empty list, so the saved
			// position falls back to 0.
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", listIndex);
					if (playlist != null) {
						edit.putString("playerState",
								playlist.playbackState.name());
						edit.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * True whenever the bound service holds a playlist that isSameAs this one, whether it is
	 * playing, paused or stopped. Callers check the playback state separately.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean playing = false;
		if (audioService != null && playlist != null) {
			playing = playlist.isSameAs(audioService.getPlaylist());
		}
		return playing;
	}
	/**
	 * Below API 23 there is no separate write-settings grant, so the answer is true.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}
	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports no
	 * phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return tm == null
				|| tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	/**
	 * If the refresh item does not exist yet, only the flag is set, and onCreateOptionsMenu starts
	 * the animation later.
	 */
	private void startRefreshAnimation() {
		startProgressWhenReady = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
	}
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}
	/**
	 * Links the screen to AudioService. On connect, the UI is refreshed and the paused time starts
	 * blinking. The service's playlist is adopted when it matches this one, so both share one
	 * instance and its current index. An empty service receives this playlist instead. A service
	 * holding a different, non-empty playlist is left untouched.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// audioService can still be null after this, which is why the following steps check
			// it.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null)
					blinkTimer.start();
			}
			if (playlist != null && audioService != null) {
				Playlist srvPlaylist = audioService.getPlaylist();
				if (srvPlaylist != null && srvPlaylist.size() != 0) {
					// Replacing the local list with the service's instance keeps the current track
					// and playback state the service already has.
					if (playlist.isSameAs(srvPlaylist)) {
						playlist = srvPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(srvPlaylist);
						}
					}
				} else {
					// Reached when the service has no playlist or an empty one.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// Autoplay that could not run in refreshPlaylistView, because the service was not
				// yet bound, runs here. It runs once, because both flags are cleared. As there, it
				// starts a track only when the service is stopped, or paused on a different list.
				boolean canAutoPlay = audioService.isStopped()
						|| audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
				if (autoPlayTrack >= 0) {
					if (canAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canAutoPlay)
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};
	/**
	 * Updates the transport UI from the service, but only when it is bound and on this playlist.
	 * An active service shows its position, or "0:00" when the position is -1. A playing service
	 * also restarts the one-second position poll; the pending copy is removed first so only one
	 * poll loop runs. An inactive service shows "0:00".
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.isActive()) {
				// The title is fetched only when no title view is cached, which after playTrack or
				// onStop means it is stale.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(positionUpdater);
					currentTimeView.postDelayed(positionUpdater, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	/**
	 * The playlist goes to the manager through its static current-playlist slot, not through the
	 * intent. The slot is set before the SAVE request is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257904.PlaylistManager.action.SAVE", null,
				this, Radio257904_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257904_playlist.json");
		Radio257904_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Checks the cache records of the playlist's items against the files on disk, in place of a
	// check that is still running
	private void startCacheSync() {
		// cancel(true) marks the old task cancelled; its loop checks isCancelled between items and
		// its onPostExecute skips the redraw.
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		// The task reads the playlist and services through this reference, set before execute.
		cacheTask.radio = this;
		cacheTask.execute();
	}

	// Hands a freshly loaded playlist to the audio service, keeping the service's current track and state.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service is playing a list that neither matches the old local one nor isSameAs
		// the new one, the method returns early and leaves the service alone.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.ensureInitialized();
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSameAs(newPlaylist))
						return;
					// The service's index is kept while that slot still holds the service's
					// current item. Otherwise the item is searched in the new list, first as an
					// item and then by URI. For example, if the service is on index 4 with item X
					// and X now sits at 6, the new list's index becomes 6.
					int currentIndex = serviceList.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							currentIndex = newPlaylist.indexOf(serviceItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes the service's state, so a paused service keeps showing as
				// paused after the swap.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	/**
	 * On connect, the cache service switches to its common cache file, loads this screen's record
	 * file, and then reconciles it with a sync. Disconnecting clears the bound flag and
	 * pendingTask.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio257904_cache.dat");
			startCacheSync();
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingTask = null;
		}
	};
	// Blinks the elapsed time while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				TextView btv = currentTimeView;
				// The current flag is applied before flipping, so the view alternates between
				// visible and invisible on each tick. The stop paths in AudioServiceReceiver set
				// VISIBLE explicitly, since the timer may stop on an invisible tick.
				boolean current = blinkVisible;
				btv.setVisibility(
						current
								? View.VISIBLE
								: View.INVISIBLE
				);
				blinkVisible = !current;
			}
		}
	});
	/**
	 * Polls the service position once a second while it plays and stops rescheduling once it does
	 * not. A position of -1 shows as "0:00".
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				// seekBar is only looked up in the Stopped broadcast branch. Until then the else
				// branch updates the time text alone.
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Rescheduling on the same view that refreshPlaybackUi and onStop use for
					// removeCallbacks keeps a single loop cancellable.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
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
		}
	};
	@Override
	public final void onItemClick(int trackIndex) {
		// A negative position, such as RecyclerView.NO_POSITION, is ignored.
		if (trackIndex < 0)
			return;
		playTrack(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int adapterPosition) {
		// The group id encodes the action and the item id carries the adapter position, which
		// onContextItemSelected reads back. Track info is offered only for a non-null item, and
		// ringtone only on devices with telephony.
		if (playlist != null && playlist.isValidIndex(adapterPosition)) {
			AudioItem item = playlist.getItem(adapterPosition);
			if (item != null) {
				String title = item.title;
				menu.setHeaderTitle(title);
				menu.add(6,
						adapterPosition,
						0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony())
				menu.add(1, adapterPosition, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(2, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
		}
	}
	@Override protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio257904_activity_title);
	}
	@Override protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	@Override protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override protected boolean isDetailActivity() {
		return false;
	}
	/**
	 * Delegates to the shared static helper with "material".
	 */
	@Override protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
	}
	@Override protected boolean isToolbarEnabled() {
		return true;
	}
	/**
	 * Request code 50 comes from requestWriteSettingsPermission. resultCode is not consulted;
	 * access is re-read with canWriteSettings. If access is present and a sound request is still
	 * pending, it resumes through setSoundWithPermission; otherwise the pending state is dropped.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
						setSoundWithPermission(pendingPermissionType, pendingPermissionItem);
					}
				} else {
					pendingPermissionType = -1;
					pendingPermissionItem = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * Handles the transport and mode controls. Play, pause and stop act only while the service is
	 * bound. Prev and next go to the service when it is on this playlist; otherwise they only move
	 * the local current index and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass()
					);
					// Play resumes at the playlist's current index, or index 0 when there is no
					// playlist.
					intent.putExtra(
							"com.mivorio.dev665279.app975260.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0
					);
					intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()
					);
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()
					);
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(
							audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass()
					);
					startService(intent);
				} else if (playlist != null) {
					// Without the service on this list, stepping only changes which row is
					// current; nothing starts playing.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(
							audioService.getNextAction(),
							null,
							this,
							audioService.getClass()
					);
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle toggle treats any mode other than SEQUENTIAL as on, so it switches
				// back to SEQUENTIAL.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist
				// or mode counts as OFF, so the first press selects ONE_TRACK.
				Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
						? playlist.repeatMode
						: Playlist.RepeatMode.OFF;
				switch (mode) {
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
	/**
	 * The item id is the track's adapter position and the group id selects the action. Groups 11
	 * to 19 cover play, pause, stop, reset, download and delete actions. Any handled group returns
	 * true, even when nothing happened. Unknown groups, or an id of -1, go to super.
	 */
	@Override public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				// Track info sets trackInfoItem and shows progress dialog 3; onPrepareDialog picks
				// the lookup from that item.
				case 6:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null) {
							trackItem.type.isLiveStream();
							trackInfoItem = trackItem;
							showDialog(3);
						}
					}
					break;
				case 14:
				case 15:
					playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause (16) and stop (17) act only when the row is the current track of the
				// service's playlist, and that playlist is this one.
				case 16:
					if (audioService != null && playlist != null) {
						boolean isCurrent =
								playlist.isSameAs(audioService.getPlaylist());
						if (isCurrent && playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(
									audioService.getPauseAction(),
									null,
									this,
									audioService.getClass()
							);
							startService(intent);
						} else {
							break;
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean isCurrent =
								playlist.isSameAs(audioService.getPlaylist());
						if (isCurrent && playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(
									audioService.getStopAction(),
									null,
									this,
									audioService.getClass()
							);
							startService(intent);
						} else {
							break;
						}
					}
					break;
				// Reset (18) rewinds the service and zeroes the cached progress for the current
				// track. For any other row, only the cache progress is zeroed, and only while the
				// cache service is bound. The list redraws when either happened.
				case 18: {
					boolean ok = false;
					if (audioService != null && playlist != null) {
						boolean isCurrent =
								playlist.isSameAs(audioService.getPlaylist());
						if (isCurrent && playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPosition();
							if (audioCacheService != null)
								audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
							ok = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
							ok = true;
						}
					}
					if (ok) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							break;
						}
					}
				}
				break;
				// Download-then-play (11) builds a PLAY intent for this track, wrapped in a
				// PendingIntent that the cache service fires after the download. It also nests a
				// PendingIntent that reloads the saved playlist. Only downloadable, non-live items
				// qualify.
				case 11:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null) {
							boolean canCache =
									trackItem.isDownloadable()
											&& !trackItem.type.isLiveStream();
							if (canCache) {
								// Each PendingIntent gets its own code from RequestCodes.next(),
								// and both are created with flags 0.
								int requestCode =
										RequestCodes.next();
								Playlist currentPlaylist = playlist;
								String filename = "Radio257904_playlist.json";
								String title = trackItem.title;
								Intent intent = new Intent(
										"com.mivorio.dev665279.app975260.audio.action.PLAY",
										null,
										this,
										AudioService.class
								);
								intent.putExtra(
										"com.mivorio.dev665279.app975260.extra.TRACK_INDEX",
										trackIndex
								);
								intent.putExtra(
										"com.mivorio.dev665279.app975260.extra.PLAYER_TYPE",
										3
								);
								if (currentPlaylist != null) {
									intent.putExtra(
											"com.mivorio.dev665279.app975260.extra.PLAYLIST_ID",
											currentPlaylist
													.id
									);
								}
								intent.putExtra(
										"com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX",
										Radio257904_PlaylistManager.getActionPrefix()
								);
								if (title != null && !title.isEmpty()) {
									intent.putExtra(
											"com.mivorio.dev665279.app975260.extra.TITLE",
											title
									);
								}
								Intent loadIntent = Radio257904_PlaylistManager.createLoadIntent(
										this, filename);
								intent.putExtra(
										"com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(
												this,
												RequestCodes.next(),
												loadIntent,
												0));
								PendingIntent action =
										PendingIntent.getService(
												this,
												requestCode,
												intent,
												0
										);
								if (action != null) {
									if (audioCacheService != null) {
										audioCacheService
												.enqueueDownload(trackItem.uri, false,
														true, action);
									} else {
										// When the cache service is not bound, the same request
										// goes through a DOWNLOAD intent carrying the URI and the
										// autoplay PendingIntent.
										Intent cacheIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", trackItem.uri);
										cacheIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", true);
										cacheIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT", action);
										startService(cacheIntent);
									}
									getEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(
											this,
											R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG
									).show();
									break;
								}
							}
						}
					}
					break;
				// Download only (12); the AUTOPLAY extra is false when the request goes through an
				// intent.
				case 12:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null) {
							boolean canCache =
									trackItem.isDownloadable()
											&& !trackItem.type.isLiveStream();
							if (canCache) {
								if (audioCacheService != null) {
									audioCacheService.downloadFile(trackItem.uri);
								} else {
									Intent intent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", trackItem.uri);
									intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				// Cancel download (13) needs the bound cache service; otherwise nothing happens.
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null) {
							audioCacheService.cancelDownload(trackItem.uri);
						}
					}
					break;
				// Delete cached copy (19) goes straight to the bound cache service, or through a
				// DELETE intent when it is not bound.
				case 19:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(trackItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", trackItem.uri);
								startService(intent);
							}
						}
					}
					break;
				// Share (4) sends the describeTrack text as text/plain. If that text is empty, the
				// app name is used inside the "listening to" string.
				case 4:
					if (shareAllowed) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(trackIndex);
							if (trackItem != null) {
								String trackInfo = describeTrack(trackItem);
								if (trackInfo.length() == 0)
									trackInfo = getString(
											R.string.listening_to,
											AppInfo.getAppName(this, appNameId)
									);
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(
										Intent.EXTRA_TEXT,
										trackInfo);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
							break;
						}
					}
					break;
				// Sound actions first need write-settings access, then storage permission through
				// setSoundWithPermission. The group number is passed on as the sound type.
				case 1:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							setSoundWithPermission(1, trackIndex);
						} else {
							requestWriteSettingsPermission(1, trackIndex);
						}
						break;
					}
					break;
				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							setSoundWithPermission(2, trackIndex);
						} else {
							requestWriteSettingsPermission(2, trackIndex);
						}
						break;
					}
					break;
				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							setSoundWithPermission(3, trackIndex);
						} else {
							requestWriteSettingsPermission(3, trackIndex);
						}
						break;
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}
	/**
	 * Sets up the screen. It inflates the controls, wires the buttons and the list, restores the
	 * dialog and refresh state, reads the autoplay extras, and then loads the playlist. Loading
	 * happens either through the manager or directly from resources. The ad banner and theme
	 * colors come last.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio257904_activity_title);
		boolean restoringTrackInfo = false;
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			// NO_ID lets the inflated controls keep the id from their own layout, which
			// onToolbarSwatchReady looks up later.
			musicControls.setInflatedId(View.NO_ID);
			View view = musicControls.inflate();
			if (view == null) {
				musicControls.setVisibility(View.GONE);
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
		// The layout must contain R.id.recycler; later code dereferences recyclerView without a
		// null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}
		// On recreation, restoringTrackInfo is true when the info dialog was showing or an info
		// request was in flight. It then forces a fresh playlist load below.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// The "LastBad7Html" key pairs with onSaveInstanceState.
			lastBadUrl =
					savedInstanceState.getString("LastBad7Html");
			trackInfoItem =
					savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// AutoPlayTrack is honored only on a fresh launch, so recreating the activity after
			// rotation does not start a track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending =
				savedInstanceState == null && !fromNotification;
		// If the manager is already loading or expanding, no second request is made; its broadcast
		// delivers the list. A fresh start still works out whether the list is expandable, and a
		// running expansion restarts the refresh animation.
		if (!Radio257904_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Radio257904_track_types,
					R.array.Radio257904_track_files
			);
			if (playlistExpandable) {
				refreshNeeded = true;
				// The cache age limit is 24 hours (1000 × 60 × 60 × 24 = 86,400,000 ms). It is 0
				// while track info is showing or being restored, so any saved copy is too old and
				// a fresh load is requested.
				long maxAgeMillis = showingTrackInfo || restoringTrackInfo ? 0 : 1000L * 60 * 60 * 24;
				loadPlaylist(maxAgeMillis);
			} else {
				// A non-expandable list is built synchronously from the four resource arrays and
				// shown at once, without the manager.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio257904/radio_playlist_975260_665279_257904";
				builder = builder.fromResources(
						this,
						R.array.Radio257904_track_files,
						R.array.Radio257904_track_titles,
						R.array.Radio257904_track_descriptions,
						R.array.Radio257904_track_types
				);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Radio257904_track_types,
						R.array.Radio257904_track_files
				);
				refreshNeeded = playlistExpandable;
			}
			if (Radio257904_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout =
				(LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
		// "window" is the value of Context.WINDOW_SERVICE.
		WindowManager wm = (WindowManager) getSystemService("window");
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyThemeColor(-1);
	}
	/**
	 * Managed dialogs: 2 is the track info view and 3 is the progress shown while a lookup runs.
	 * The framework caches a created dialog until removeDialog, and onPrepareDialog runs on every
	 * showDialog.
	 */
	@Override protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				// The inflated view is kept in trackInfoView, since onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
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
			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the running lookup, clears its item, and
				// removes the dialog so a later request starts fresh. With no task running,
				// nothing is cleared.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Share is pinned to the action bar with an icon when shareVisible is set, and removed
	 * otherwise. The refresh item stays only when refreshNeeded is set, and a deferred animation
	 * request is replayed now that it exists.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	@Override public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout =
				(LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}
	/**
	 * Cancels a running lookup, drops the service reference and stops the blink timer before the
	 * activity goes away.
	 */
	@Override protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		blinkTimer.stop();
		super.onDestroy();
	}
	/**
	 * Items that take effect set handled, so they return true without reaching super. The shuffle
	 * items leave handled false and still pass to super after changing the mode. Repeat items act
	 * only when a playlist exists.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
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
			case R.id.goto_current_track: {
				Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
				toast.show();
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()
					);
					startService(intent);
				}
				handled = true;
				break;
			}
			// The scroll position is saved before the playlist is rebuilt from resources.
			case R.id.refresh:
				savePlayerState();
				reloadPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Share text from an active service is its now-playing text inside the "listening to"
			// string, unless that text equals the "no track" string. A remote current item gets
			// its URI appended. Without an active service, the local current item is described;
			// the app name is the fallback.
			case R.id.share: {
				String shareText = "";
				AudioService service = audioService;
				if (service != null && service.isActive()) {
					String trackTitle = service.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0) {
						String noTrack = getString(R.string.no_track);
						if (!trackTitle.equals(noTrack)) {
							shareText = getString(R.string.listening_to, trackTitle);
						}
					}
					AudioItem current = service.getCurrentItem();
					if (current != null && current.isRemote()) {
						StringBuilder sb = new StringBuilder(shareText);
						if (shareText.length() > 0)
							sb.append(" ");
						sb.append(current.uri);
						shareText = sb.toString();
					}
				} else if (playlist != null) {
					int listIndex = playlist.getCurrentIndex();
					if (listIndex != -1) {
						AudioItem listItem = playlist.getCurrentItem();
						shareText = describeTrack(listItem);
					}
				}
				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}
		}
		boolean result;
		if (!handled) {
			result = super.onOptionsItemSelected(item);
		} else {
			result = true;
		}
		return result;
	}
	/**
	 * Saves the list position each time the screen leaves the foreground.
	 */
	@Override protected void onPause() {
		super.onPause();
		savePlayerState();
		retainingInstance = false;
	}

	/**
	 * Fills the track info dialog each time it is shown, or starts the lookup behind the progress
	 * dialog.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Before info is ready, or after the dialog was closed, the view is left as it is.
			if (!showingTrackInfo || trackInfoView == null)
				return;
			TextView tv =
					(TextView) trackInfoView.findViewById(R.id.title_text);
			if (tv != null) {
				String title =
						trackInfoTitle != null
								&& trackInfoTitle.length() > 0
								? trackInfoTitle
								: getString(R.string.track_has_no_title);
				tv.setText(title);
			}
			View headerView =
					trackInfoView.findViewById(R.id.artist_heading);
			View lineView =
					trackInfoView.findViewById(R.id.artist_line);
			tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
			// Each section (artist, album, year, stream details, description) shows its heading,
			// divider and text only when its value is non-empty, and hides all three otherwise.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (headerView != null)
					headerView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoArtist);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (headerView != null)
					headerView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}
			headerView =
					trackInfoView.findViewById(R.id.album_heading);
			lineView =
					trackInfoView.findViewById(R.id.album_line);
			tv = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (headerView != null)
					headerView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoAlbum);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (headerView != null)
					headerView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}
			headerView =
					trackInfoView.findViewById(R.id.year_heading);
			lineView =
					trackInfoView.findViewById(R.id.year_line);
			tv = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (headerView != null)
					headerView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoYear);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (headerView != null)
					headerView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}
			headerView =
					trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView =
					trackInfoView.findViewById(R.id.shoutcast_line);
			tv = (TextView)
					trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (headerView != null)
					headerView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (headerView != null)
					headerView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}
			headerView =
					trackInfoView.findViewById(R.id.description_heading);
			lineView =
					trackInfoView.findViewById(R.id.description_line);
			tv = (TextView)
					trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (headerView != null)
					headerView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoDescription);
					tv.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)
							trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The restored scroll offset is applied in a posted runnable, after
						// layout, so scrollTo works on measured content.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (headerView != null)
					headerView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}
		} else if (id == 3) {
			// Picks the lookup. A live stream with a new URL gets a StreamInfoTask. A live stream
			// whose URL equals lastBadUrl gets empty info at once. A bundled asset gets a
			// MetadataTask, and anything else a RemoteInfoTask. Every callback, success or error,
			// ends in showTrackInfo.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewUrl(item.uri)) {
						trackInfoItem = item;
						TrackInfoCallback listener =
								new TrackInfoCallback() {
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
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					trackInfoItem = item;
					TrackInfoCallback listener =
							new TrackInfoCallback() {
								@Override
								public void onInfoReady(StreamInfo result) {
									showTrackInfo(item, result);
								}

								@Override
								public void onError(String error) {
									showTrackInfo(item, StreamInfo.empty());
								}
							};
					if (item.isAsset()) {
						MetadataTask metadataTask = new MetadataTask(listener);
						trackInfoTask = metadataTask;
						try {
							String trackFile = item.uri;
							String audioFolder = playlist != null ? playlist.folder : null;
							// An asset path gets the playlist folder as prefix; for example,
							// folder "audio" and URI "a.mp3" open "audio/a.mp3". A null or empty
							// folder leaves the URI as it is.
							if (audioFolder != null
									&& !"".equals(audioFolder))
								trackFile = audioFolder + "/" + trackFile;
							AssetFileDescriptor fd = getAssets().openFd(trackFile);
							metadataTask.execute(new AssetFileDescriptor[] { fd });
						} catch (IOException ex) {
							// A missing asset ends the lookup: the fields are cleared and the
							// progress dialog is removed in a posted runnable, not during prepare.
							ex.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
									}
								});
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// With no item to look up, the progress dialog is removed in a posted runnable.
				if (handler != null)
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
			}
		}
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1, 2 and 3 are the sound types used as request codes in setSoundWithPermission. A
	 * denial, or an empty result from an interrupted request, sets nothing.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared after every result, including codes that went to super.
		pendingPermissionType = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * On return to the screen, an expandable playlist is refreshed according to the manager's
	 * status: EXPANDED re-expands, and SAVED loads the saved copy if it is under 24 hours old.
	 */
	@Override protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus mgrStatus = Radio257904_PlaylistManager.getStatus(this);
			if (mgrStatus == PlaylistStatus.EXPANDED) {
				reloadPlaylist();
			} else if (mgrStatus == PlaylistStatus.SAVED) {
				loadPlaylist(1000L * 60 * 60 * 24);
			}
		}
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override protected void onResume() {
		super.onResume();
	}

	/**
	 * retainingInstance is set here and reset in onPause.
	 */
	@Override public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private boolean retainingInstance;
	/**
	 * Writes the keys that onCreate reads back. The scroll offset of the info dialog is captured
	 * only while that dialog is showing.
	 */
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item is saved only while a lookup is in flight; onCreate treats its presence
		// as a reason to reload.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo",
					trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState
						.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services and registers the three local receivers. Each registration is guarded by
	 * a null field, so a second onStart without an onStop does not register twice. The final
	 * refreshPlaybackUi does nothing until the service is bound.
	 */
	@Override protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// The bind intent carries the START action and PLAYER_TYPE 3.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev665279.app975260.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}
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
				localBroadcastManager.registerReceiver(
						audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(
						setRingtoneReceiver,
						filter
				);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.Radio257904.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev665279.app975260.Radio257904.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev665279.app975260.Radio257904.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev665279.app975260.Radio257904.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev665279.app975260.Radio257904.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(
						playlistManagerReceiver,
						filter
				);
			}
		}
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * cancels the cache sync, unbinds only services that are bound, unregisters the receivers, and
	 * stops the position poll.
	 */
	@Override protected void onStop() {
		super.onStop();
		if (playlistExpandable
				&& !Radio257904_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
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
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(positionUpdater);
		}
		// The cached title view and seek bar are dropped, so they are looked up again after the
		// next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A backgroundColor of -1 leaves the controls' background unchanged. The text color goes to
	 * applyThemeColor, where -1 falls back to the toolbar theme.
	 */
	@Override protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout mcView = (LinearLayout)
					findViewById(R.id.music_controls);
			if (mcView != null) {
				mcView.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(textColor);
	}

	@Override protected void onUserLeaveHint() {}
	@Override protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	/**
	 * Handles playlist manager results. A loaded or expanded playlist replaces the local one and
	 * is synced into the audio service. A failed load falls back to expanding from resources.
	 * Errors are mapped to a PlaylistStatus.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev665279.app975260.Radio257904.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// needSync is decided before the swap: the service either has no playlist or has
				// one matching the old local list. Because it is only set while audioService is
				// non-null, the later setPlaylist call has a service.
				boolean needSync = false;
				if (audioService != null) {
					Playlist srvPlaylist = audioService.getPlaylist();
					if (srvPlaylist == null
							|| srvPlaylist.isSameAs(playlist)) {
						needSync = true;
					}
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Radio257904_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					// A loaded list always starts with repeat OFF and takes the shuffle mode from
					// getShuffleMode.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Syncing before the redraw lets refreshPlaylistView's autoplay check compare
					// against the updated service playlist.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (cacheBound) {
						startCacheSync();
					}
					// Saving right after a load refreshes the stored copy.
					savePlaylist();
					if (needSync) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev665279.app975260.Radio257904.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved copy could be loaded, the list is rebuilt from the resource
				// arrays.
				reloadPlaylist();
			} else if ("com.mivorio.dev665279.app975260.Radio257904.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean needSync = false;
				if (audioService != null) {
					Playlist srvPlaylist = audioService.getPlaylist();
					if (srvPlaylist == null
							|| srvPlaylist.isSameAs(playlist)) {
						needSync = true;
					}
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Radio257904_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (needSync) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The refresh animation stops even when the manager has no current playlist.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev665279.app975260.Radio257904.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev665279.app975260.Radio257904.PlaylistManager.broadcast.ERROR".equals(action)) {
				String stateText = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
				if (stateText != null) {
					// valueOf throws if the STATUS extra is not a PlaylistStatus name; only
					// ERROR_EXPANDING changes the UI.
					PlaylistStatus mgrStatus =
							PlaylistStatus.valueOf(stateText);
					switch (mgrStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}
	/**
	 * Mirrors AudioService broadcasts into the transport UI. Broadcasts are dropped unless the
	 * service is bound and on this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
				return;
			if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action)) {
				String stateName =
						intent.getStringExtra(
								"com.mivorio.dev665279.app975260.extra.STATE");
				intent.getIntExtra(
						"com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);
				// valueOf fails if the STATE extra is missing or is not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Preparing shows the pause button, stops the blink with the time visible, and
					// resets the progress to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (currentTimeView != null) {
							if (blinkTimer != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Stopped finds the seek bar on first use, resets progress and time, shows
					// play, and stops the blink. It blanks the title unless the title already
					// reads "no track".
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar)
									findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (currentTimeView != null) {
							if (blinkTimer != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (statusText != null) {
							String noTrack = getString(R.string.no_track);
							if (!statusText.equals(noTrack)) {
								setTrackTitle("");
							}
						}
						break;
					}
					// Playing goes through refreshPlaybackUi, which also restarts the one-second
					// position poll.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if (currentTimeView != null) {
							if (blinkTimer != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					// Paused shows the play button and makes the elapsed time blink.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
				}

				// Every state change redraws the list, so row indicators follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(action)) {
				// A missing SEEK_POSITION extra counts as position 0.
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra(
							"com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");
				// Empty text shows the "no track" string. While the service is stopped, any other
				// text is replaced by a blank, unless the title already reads "no track".
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null) {
						String noTrack = getString(R.string.no_track);
						if (!statusText.equals(noTrack)) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a broadcast without one is ignored.
				String errorMessage = intent.getStringExtra(
						"com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
		}
	}
	// Brings the cache entries of the playlist's tracks in line with the files on disk and the player state.
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * The activity whose playlist and services the task reads; startCacheSync sets it before
		 * execute.
		 */
		Radio257904 radio;
		@Override protected Boolean doInBackground(Void... tempParams) {
			boolean changed = false;
			// Without a playlist or a bound cache service, nothing changes and the result is
			// false.
			if (radio.playlist != null && radio.audioCacheService != null) {
				// Decides whether queued items may start downloading during this pass.
				boolean isWifiActive = NetworkState.isDownloadAllowed();
				AudioService srv = radio.audioService;
				if (srv != null) {
					boolean isSameList =
							radio.playlist.isSameAs(srv.getPlaylist());
					// When the service is on another playlist, AudioItem.empty() is compared
					// instead, so no row counts as current.
					AudioItem playlistItem = isSameList
							? srv.getCurrentItem() : AudioItem
							.empty();
					int size = radio.playlist.size();
					// The loop checks isCancelled on every item, so a newer sync or onStop ends
					// this one between items.
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem =
									item.isSameAs(playlistItem);
							// Only URIs the cache service already tracks have records to check;
							// others get only the playback-state step below.
							if (radio.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = radio.audioCacheService.getItem(uri);
								// A cached entry stays cached only while its file still exists on
								// disk.
								if (cacheItem.saved) {
									boolean valid = radio.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& (new File(
											radio.audioCacheService.getCachePath(
													cacheItem.fileName))
									).exists();
									if (!valid) {
										radio.audioCacheService.setItemSaved(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A finished download not yet marked saved is promoted to
									// saved when its file exists, or reset to NONE otherwise.
									// Either way the list needs a redraw.
									boolean valid = radio.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& (new File(
											radio.audioCacheService.getCachePath(
													cacheItem.fileName))
									).exists();
									if (valid) {
										radio.audioCacheService.setItemSaved(uri, true);
									} else {
										radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items start downloading when downloads are allowed,
								// provided they are downloadable and not live streams.
								if (isWifiActive && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										radio.audioCacheService.downloadFile(item.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// A row still marked PLAYING or STREAMING that is no longer
									// the service's current track is set to STOPPED.
									if (!isSameList || !isCurrentItem) {
										radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current row follows the service: STREAMING or PLAYING while it
							// plays, PAUSED while it is paused. A stopped service leaves the row's
							// status as it was.
							if (isSameList && isCurrentItem) {
								if (srv.isPlaying()) {
									if (srv.isStreaming()) {
										radio.audioCacheService.setItemStatus(
												uri,
												CacheItem.CacheState.STREAMING
										);
									} else {
										radio.audioCacheService.setItemStatus(
												uri,
												CacheItem.CacheState.PLAYING
										);
									}
									changed = true;
								} else if (srv.isPaused()) {
									radio.audioCacheService.setItemStatus(
											uri,
											CacheItem.CacheState.PAUSED
									);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service, only the file checks run; queued downloads
					// and playback states are left as they are.
					int size = radio.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (radio.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = radio.audioCacheService.getItem(uri);
								if (cacheItem.saved) {
									boolean valid = radio.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& (new File(radio.audioCacheService.getCachePath(cacheItem.fileName))
									)
											.exists();
									if (!valid) {
										radio.audioCacheService.setItemSaved(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean valid = radio.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& (new File(radio.audioCacheService.getCachePath(cacheItem.fileName))
									)
											.exists();
									if (valid) {
										radio.audioCacheService.setItemSaved(uri, true);
									} else {
										radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (radio.playlist != null) {
				AudioCacheService cacheSrv = radio.audioCacheService;
			}
			return new Boolean(changed);
		}
		@Override protected void onCancelled() {}
		/**
		 * Runs on the main thread and redraws the list only when the pass changed something and
		 * was not cancelled.
		 */
		@Override protected void onPostExecute(Boolean result) {
			if (!isCancelled() && result) {
				if (radio.recyclerView != null) {
					RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
