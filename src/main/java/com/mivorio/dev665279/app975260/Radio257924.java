/*
 * Runs a screen that lists one radio playlist, plays it through a bound AudioService, tracks
 * downloads through a bound AudioCacheService, and offers track info, sharing and ringtone actions
 * for each row. onCreate builds the playlist from resources or asks Radio257924_PlaylistManager to
 * load or expand it. The manager's broadcasts then replace the playlist field and hand the new
 * list to the service. onStart binds both services and registers the local receivers, and onStop
 * undoes those steps, so the two methods must stay paired. The playlist, audioService and
 * cacheService fields are shared by the UI callbacks, the service connections and CacheSyncTask,
 * and most methods check them for null because the services arrive asynchronously. Permission and
 * dialog flows keep their state in the pending and trackInfo fields, so a request can resume after
 * the system returns to the screen.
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

public class Radio257924 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    static {
        sharedFlag = true;
        parentChecker = new MivorioActivity.ActivityHelper();
    }

    /**
     * Last controls background passed to onToolbarSwatchReady; it is set only when that color is
     * not -1.
     */
    private int controlsBackgroundColor;
    /**
     * Text last written by setTrackTitle. It is saved across recreation and compared with the
     * no_track string before the receiver clears the title.
     */
    private String statusText;
    /**
     * Set in onServiceConnected from the binder's serviceRef and cleared in onDestroy. It stays
     * null until the bind completes, so every use is guarded.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True from the cache connection's onServiceConnected until onStop or a disconnect;
     * PlaylistManagerReceiver starts a cache sync only while it holds.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The current cache reconciliation; startCacheSync cancels it before replacing it, and onStop
     * cancels it too.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog; it is reset to 0 for each new dialog and restored
     * by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Text shown by the track info dialog; fillTrackInfo sets these fields, and they are saved and
     * restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null while the progress dialog is pending and is
     * cleared when a lookup finishes or is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * The running info lookup, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Declared volatile so a value written on another thread is seen by isNewHtml.
     */
    volatile String lastHtml;
    /**
     * True when the track resources must be expanded by the playlist manager instead of being
     * built directly; it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification. The first path that sees
     * both a playlist and a service plays track 0 and clears it.
     */
    private boolean startPlaybackOnLaunch;
    /**
     * Set when a non-configuration instance is handed over, and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records a refresh-progress request made before the options menu existed, so
     * onCreateOptionsMenu can replay it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it only for an expandable
     * playlist.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up; onPrepareDialog fills the dialog only when it is
     * set.
     */
    boolean trackInfoShowing;
    /**
     * The list this screen shows. A manager broadcast can replace it, and so can the service's own
     * instance when both describe the same list.
     */
    private Playlist playlist;
    private CacheLoader pendingBinding;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Resource id of the app name, looked up once in onCreate while it is still -1 and used as the
     * fallback text for sharing.
     */
    int appNameId = -1;
    /**
     * A ringtone-style action (one of the MENU_ values) and its track index, parked while a
     * permission result is awaited; -1 in both means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read again from the podcast preferences on each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Initial value; applyThemeColor replaces it when it is given a color or finds a toolbar
     * theme.
     */
    private int toolbarColor = -536870913;
    /**
     * Derived in applyThemeColor from the toolbar theme, with toolbarColor as the fallback.
     */
    private int accentColor = -536870913;
    /**
     * serviceBound follows the connection. bindRequested stops onStart from issuing a second bind
     * while one is still in flight, and onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Each flag enables one entry in the track context menu, and onContextItemSelected checks it
     * again when that entry is chosen.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Whether the options menu keeps the share item as an always-shown action or removes it.
     */
    private boolean shareVisible = true;
    /**
     * The visibility that the next blink tick applies to the time view; it flips on every tick.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created together with the activity, so callbacks from the info tasks post their dialog
     * changes through the thread that owns it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra on a fresh launch, or -1. It is
     * consumed once, either by the connection or by refreshList.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService. On connect it brings the UI in line with the service's state,
     * reconciles the two playlist copies, and performs any playback requested at launch.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service instance; the cast expects
            // AudioService to return a ServiceBinder.
            Radio257924.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio257924.this.serviceBound = true;

            // Runs before the playlist hand-over, so it reflects the service's state only if the
            // service's playlist is already this one.
            refreshPlaybackUi();

            // A service paused on this playlist gets the blinking time display straight away.
            if (Radio257924.this.audioService != null && isPlaylistPlaying() && Radio257924.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            // Hand our playlist to the service, or adopt the service's copy when both describe the same playlist.
            if (playlist == null || Radio257924.this.audioService == null) {
                return;
            }

            Playlist servicePlaylist = Radio257924.this.audioService.getPlaylist();

            // An empty service takes this playlist without starting playback; autoplay is switched
            // off in both branches.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                Radio257924.this.audioService.setPlaylist(playlist);
                Radio257924.this.audioService.playerType = 3;
                Radio257924.this.audioService.setAutoPlay(false);
            }
            else if (playlist.isSameAs(servicePlaylist)) {
                // Adopting the service's instance keeps both sides on one object, so changes to
                // the current index and state show up in the list rows.
                playlist = servicePlaylist;
                Radio257924.this.audioService.playerType = 3;
                Radio257924.this.audioService.setAutoPlay(false);
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }

            // Launch playback may only take over a stopped service or one paused on another list.
            // Example: a service paused on this same list gives false, so the user's paused track
            // is left alone.
            boolean mayPlay = Radio257924.this.audioService.isStopped()
                    || (Radio257924.this.audioService.isPaused() && !playlist.isSameAs(Radio257924.this.audioService.getPlaylist()));
            // An explicit track from the launching intent wins over the plain start at track 0.
            // Both flags are cleared so this runs only once.
            if (autoPlayTrack >= 0)
            {
                if (mayPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

                startPlaybackOnLaunch = false;
            }
            else if (startPlaybackOnLaunch) {
                if (mayPlay) {
                    playTrack(0);
                }
                startPlaybackOnLaunch = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the bound flag, so playTrack binds again on its next call.
            Radio257924.this.serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; once bound, it points the service at this screen's cache
     * record files and starts reconciling them.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.requestLoad("Radio257924_cache.dat");
            // The sync reads cacheService, so it can only start after the bind has delivered the
            // service.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // With cacheBound false, PlaylistManagerReceiver no longer starts cache syncs.
            cacheBound = false;
            pendingBinding = null;
        }
    };

    /**
     * Each tick toggles the current-time view, which makes it blink while paused; stopTimeBlink
     * leaves it visible again.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
             if (currentTimeView != null) {
                    currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                    timeBlinkVisible = !timeBlinkVisible;
             }
        }
    });

    /**
     * Refreshes the position display once and reposts itself every 1000 ms while the service
     * reports playing, so the chain ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();

                    // A position of -1 means none is known, and it is shown as 0:00.
                    if (pos != -1) {
						seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posted on the seek bar when one exists, otherwise on the time view;
                        // onStop removes the callback from the time view.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
					// Without a seek bar, only the time text is updated.
					int pos = audioService.getPosition();

					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					}
					else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
                }
            }
        }
    };

    /**
     * Builds the share line for one item: the title, then whichever of album, artist and year
     * exist in brackets joined by commas, then the URI for remote items, all wrapped in the
     * listening_to string. Example: title Song, no album, artist Band and year 1999 give Song
     * (Band, 1999). An item with no title contributes only its URI, and a null item contributes an
     * empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String content = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                StringBuilder sb = new StringBuilder();
                sb.append(title);

                if (hasAlbum || hasArtist || hasYear) {
                    sb.append(" (");
                    if (hasAlbum) {
                        sb.append(album);
                        if (hasArtist) {
                            sb.append(", ").append(artist);
                        }
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (hasArtist) {
                        sb.append(artist);
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else {
                        sb.append(year);
                    }
                    sb.append(")");
                }

                // Remote items add their URI after a space, so the shared text carries the stream
                // address.
                if (item.isRemote()) {
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    sb.append(item.uri);
                }

                content = sb.toString();
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    content = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, content);
    }

    /**
     * Sets a ringtone, notification or alarm sound once write access to storage is granted. The
     * type and index are parked first, because the permission paths finish later in
     * onRequestPermissionsResult, which reads them back.
     */
    private void setAudioAsWithPermission(int type, int index) {
        pendingRequestType = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the request waits until the user confirms
            // the explanation dialog; declining or cancelling drops the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The MENU_ value doubles as the request code, which tells
                                    // onRequestPermissionsResult which sound type to set.
                                    ActivityCompat.requestPermissions(Radio257924.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else {
                // No explanation needed; just request the permission.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
            return;
        }

        // Reached with access already granted: each MENU_ value maps to its RingtoneManager type,
        // and any other type does nothing.
        switch (type) {
            case MENU_RINGTONE:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case MENU_NOTIFICATION_SOUND:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MENU_ALARM_SOUND:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
        }

        // Cleared here only on the synchronous path; the asynchronous paths clear the pending
        // fields in their own callbacks.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON list, passing maxAgeMillis through
     * as the age limit. The reply arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257924.PlaylistManager.action.LOAD", null, this, Radio257924_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257924_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Finishes a stream lookup: it clears the running task and the pending item, then swaps the
     * progress dialog for the info dialog filled from the result.
     */
    private void startTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        trackInfoItem = null;

        // Dialog calls go through the handler, so they run on the thread that created it whatever
        // thread delivered the result.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on both the screen's and the service's playlist objects, since they
     * can be separate instances. It stores the mode's name under PLAYLIST_MODE for
     * getPlaybackShuffleMode and expandPlaylist, and shows the message when it is not empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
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

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a read straight after this sees the new mode.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the repeat mode through the service and directly to the screen's playlist, stores
     * its name under REPEAT_MODE, and toasts a non-empty message; the menu items pass null to stay
     * silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Fills the dialog fields for one item. With real stream info, the title gets the current song
     * after a blank line, and the stream block lists status, listeners, peak, max and bitrate on
     * five lines; otherwise only the title and description remain. Example: title Radio One and
     * song Tune give Radio One, a blank line, then Tune.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        // StreamInfo.empty() is compared by reference, so only that exact instance counts as no
        // info.
        if (info != null && info != StreamInfo.empty()) {
            String nl = System.getProperty("line.separator");
            trackInfoTitle = (info.getSongTitle().length() > 0) ? (item.title + nl + nl + info.getSongTitle()) : item.title;

            // Any non-zero status reads as online.
            String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            // The current-listeners line takes two values, the current count and the unique count.
            String current = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            String peak = getString(R.string.metadata_peak_listeners, info.peakListeners);
            String max = getString(R.string.metadata_max_listeners, info.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, info.bitrate);

            trackInfoShoutcast = new StringBuilder().append(status).append(nl)
                    .append(current).append(nl)
                    .append(peak).append(nl)
                    .append(max).append(nl)
                    .append(bitrate).toString();
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always blanked here, so onPrepareDialog hides those three
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows an OK/Cancel dialog. Both buttons go to the same listener, which tells them apart by
     * its which argument, while back or an outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * True when both exist and the service's playlist is the same list as this one, whatever the
     * playback state.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Swaps the play and pause buttons. Pause shows only when the service is playing and its
     * playlist is this one, so playback of another list leaves play visible; the buttons are
     * looked up on first use.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Checks whether the named file exists under the cache service's path; it returns false when
     * the service is not bound or the name is null or empty.
     */
    private boolean isFileCached(String fileName) {
        if (cacheService != null) {
            if (fileName != null && fileName.length() > 0) {
                return new File(cacheService.getCachePath(fileName)).exists();
            }
        }

        return false;
    }

    /**
     * Checks the cache records of the playlist's items against the files on disk, in place of a
     * check that is still running.
     */
    private void startCacheSync() {
        // cancel(true) lets the old task stop between items through isCancelled before the new one
        // starts its own pass.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * True for a non-null value that differs from lastHtml; null is never new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Asks for permission to write system settings by sending the user to the system screen for
     * this package. The action and track are parked first; onActivityResult with
     * REQUEST_WRITE_SETTINGS_PERMISSION resumes them, and declining clears them.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRequestType = type;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            writeSettings.setData(Uri.parse("package:com.mivorio.dev665279.app975260"));
                            startActivityForResult(writeSettings, REQUEST_WRITE_SETTINGS_PERMISSION);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the place in it. When the
     * service still holds a different instance of the same list, the current item's index is
     * carried over so the new copy points at what is playing.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();

                // A service list that neither matches the screen's list nor is the same list as
                // the new one is left alone, and the method returns without handing anything over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();

                    // The stored index is trusted only if it still points at the service's current
                    // item; otherwise the item is searched for with indexOf and then by URI.
                    // Example: the track moved from row 3 to row 5 in the rebuilt list, so the
                    // search yields 5.
                    if (servicePlaylistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            servicePlaylistIndex = newPlaylist.indexOf(item);

                            if (servicePlaylistIndex == -1) {
                                servicePlaylistIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }

                    // An index that is still -1 or out of range is not applied.
                    if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
                        newPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }

                // The new copy takes the service's playback state, so the rows show the right
                // state.
                newPlaylist.playbackState = audioService.getState();
            }

            // The hand-over also runs when the service had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the one on screen instead of queuing behind it;
     * null or empty text shows nothing.
     */
    private void showToast(String content) {
        if (content != null && content.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(content);
                toast.show();
            }
        }
    }

    /**
     * Picks the toolbar color and the accent, then tints the play, pause and stop images and the
     * title and time text. A toolbarSwatchColor of -1 asks for the theme's toolbar text color, and
     * if no toolbar theme is set, toolbarColor keeps its last value.
     */
    private void applyThemeColor (int toolbarSwatchColor)
    {
        // Set the toolbar color.
        if (toolbarSwatchColor == -1)
        {
            // If no color for the toolbar, load the theme's primary color.
            int containerTheme = ThemeUtils.resolveAttribute (this, com.mivorio.dev665279.app975260.R.attr.toolbar_theme);

            if (containerTheme != 0)
            {
                toolbarSwatchColor = ThemeUtils.getTextColor (ThemeUtils.getThemedContext (this, containerTheme));
                toolbarColor = toolbarSwatchColor;
            }
        }
        else
        {
            toolbarColor = toolbarSwatchColor;
        }

        // Set the accent color.
        accentColor = toolbarColor;

        // The accent comes from the same themed context, with toolbarColor passed in as the
        // fallback.
        int containerTheme = ThemeUtils.resolveAttribute (this, com.mivorio.dev665279.app975260.R.attr.toolbar_theme);

        if (containerTheme != 0)
        {
            accentColor = ThemeUtils.getAccentColor (ThemeUtils.getThemedContext (this, containerTheme), toolbarColor);
        }

        // Tint the playback controls with the toolbar color.
        ImageView tintableImage = (ImageView)findViewById(com.mivorio.dev665279.app975260.R.id.play);
        if (tintableImage != null) tintableImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        tintableImage = (ImageView)findViewById(com.mivorio.dev665279.app975260.R.id.pause);
        if (tintableImage != null) tintableImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

		TextView tv = (TextView)findViewById(com.mivorio.dev665279.app975260.R.id.track_title);
		if (tv != null) tv.setTextColor(toolbarColor);

		tv = (TextView)findViewById(com.mivorio.dev665279.app975260.R.id.time_current);
		if (tv != null) tv.setTextColor(toolbarColor);

		tintableImage = (ImageView)findViewById(com.mivorio.dev665279.app975260.R.id.stop);
		if (tintableImage != null) tintableImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid index with an item, and
     * a track that is not live; each failure ends in a long toast. On success it hands the item,
     * the playlist folder and the type to SetRingtoneService.
     */
    private void setAsRingtone(int index, int type)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = null;

            if (playlist.isValidIndex(index)) {
                audioItem = playlist.getItem(index);
            }

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                }
                else {
                    // type is a RingtoneManager type here. Without phone service only the ringtone
                    // is refused, and notification and alarm sounds still go through.
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the time view on first use and keeps it; when the layout has none, nothing happens.
     */
    private void setTimeText(String text)
    {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(com.mivorio.dev665279.app975260.R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Starts the given row: it moves the screen's playlist cursor, hands the playlist to the
     * service, and sends the service's play action with the track index. The item comes from the
     * adapter, so nothing is played before the adapter exists and the service is bound.
     */
    private void playTrack (int position)
    {
        if (playlist != null) playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;

        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi write the title again, since
            // it writes the title only when that reference is null.
            trackTitleView = null;

            // Binding with the play intent keeps a connection open and, once connected, runs the
            // launch logic in playbackConnection.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so it survives recreation and
     * feeds the receiver's no_track checks.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(com.mivorio.dev665279.app975260.R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws, so callers pass only
     * the three types that setAsRingtone uses.
     */
    private String ringtoneTypeName (int type)
    {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Joins the lowercased prefix and the suffix into radio_event.
     */
    private static String eventName()
    {
        return "Radio".toLowerCase() + "_" + "event";
    }

    /**
     * Starts a rebuild of the list from the four track resource arrays. Because the intent carries
     * only resource ids, a blank playlist holding the path, source, shuffle and repeat settings
     * and the class name as id is placed with the manager first. The manager saves the result and
     * answers with PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257924.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257924_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio257924/radio_playlist_975260_665279_257924";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
		Radio257924_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257924_track_files);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257924_track_titles);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257924_track_descriptions);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257924_track_types);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257924_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Shows refresh progress now, or once the menu exists; PLAYLIST_EXPANDED or an expansion
        // error hides it.
        updateRefreshMenu();
    }

    /**
     * Points the list at the current playlist, creating the adapter on the first call, and
     * restores the saved scroll row. It then performs any pending launch playback once both the
     * playlist and the service exist.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257924));
        }
        else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
        }

        // getPreferences is this activity's own file, the one that savePlaybackState writes
        // listIndex to.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

		if (playlist != null && audioService != null) {
            // Same rule as in playbackConnection: take over only a stopped service or one paused
            // on another list, and clear the flags so that whichever path runs first plays only
            // once.
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else {
                if (!startPlaybackOnLaunch) {
                    return;
                }

                boolean same = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrack(0);
				}
            }

            startPlaybackOnLaunch = false;
		}
    }

    /**
     * A named preferences file holding the shuffle and repeat modes, separate from the
     * per-activity file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev665279.app975260.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode from the stored PLAYLIST_MODE name first, then from the screen's
     * playlist, then from the service, and falls back to SEQUENTIAL. The stored string must be a
     * ShuffleMode constant name, as setPlaylistMode writes it.
     */
    private Playlist.ShuffleMode getPlaybackShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(storedMode);
        }

        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            else if (audioService != null) {
                return audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, for refreshList to scroll back to,
     * along with the playlist's state and current index. Nothing is saved before the layout
     * manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            SharedPreferences settings = getPreferences(MODE_PRIVATE);

            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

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
     * Stops the blink and forces the time view visible, since the blink can stop on an invisible
     * tick.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Below API 23, writing settings needs no runtime grant, so only newer systems are checked
     * with Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Reports telephony unless the device says PHONE_TYPE_NONE; a missing TelephonyManager counts
     * as having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu does it later.
     */
    private void updateRefreshMenu() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Puts the seek bar and the time text back to the start, finding the seek bar on first use.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(com.mivorio.dev665279.app975260.R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    /**
     * Collapses the refresh action view and drops any deferred request, so a later menu creation
     * does not show progress again.
     */
    private void hideRefreshMenu() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Brings the title, time, position updater and buttons in line with the service, but only
     * while the service's playlist is this one. The updater is removed before it is reposted, so
     * repeated calls keep a single 1000 ms chain.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();

                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Saves the current playlist to the JSON file. The list goes to the manager through
     * setCurrentPlaylist, since the intent carries only the file name.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257924.PlaylistManager.action.SAVE", null, this, Radio257924_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257924_playlist.json");
        Radio257924_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }


	/**
	 * Handles the playback service's local broadcasts for state, position, now-playing text and
	 * errors. Broadcasts that arrive while the service's playlist is another list are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// Only react while this screen's playlist is the one being played.
            if (!isPlaylistPlaying()) return;

            if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);

                // The state extra must be a PlaybackState constant name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // The pause button shows at once, and the position resets while the track
                    // loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        stopTimeBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    // The title is cleared unless it already reads no_track, so that placeholder
                    // stays.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopTimeBlink();

                        if (statusText != null && !statusText.equals(getString(com.mivorio.dev665279.app975260.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopTimeBlink();
                        break;
                    // A pause shows the play button and starts the blinking time.
                    case Paused:
                        updatePlayButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after each state change, so their indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The seek position defaults to 0 when the extra is absent.
                    int position = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes the no_track string. Text that arrives while the service is
                // stopped is blanked unless the title already reads no_track. Example: after a
                // stop with the title Song A, new text leaves an empty title.
                String text = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");

                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(com.mivorio.dev665279.app975260.R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            }
            else if ("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action))
            {
                // Error text replaces the track title; a missing message leaves the title as it
                // is.
                String message = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");

                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev665279.app975260.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and, when the service is
     * bound, with its playback state. It runs off the UI thread, reads the activity's fields, and
     * returns whether anything changed, so onPostExecute redraws the list only when needed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio257924 activity;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean anyUpdates = false;

            // Needs both a playlist and a bound cache service; without them nothing is checked and
            // false is returned.
            if (activity.playlist != null && activity.cacheService != null)
            {
                // Read once per pass, so a change in network state during the pass is not seen
                // until the next sync.
                boolean onlineAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, current is the empty item, and sameList
                    // keeps every row from being treated as the current track.
                    AudioItem current = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The loop checks isCancelled before each item, so a replacing sync stops this
                    // one quickly.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean matchesCurrentTrack = item.isSameAs(current);

                            if (activity.cacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.saved)
                                {
                                    // A saved entry whose file is gone is marked unsaved.
                                    if (!activity.isFileCached(cacheItem.fileName))
                                    {
                                        // File was cleared from cache.
                                        activity.cacheService.setItemSaved(uri, false);
                                        anyUpdates = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A downloaded but unsaved record becomes saved if its file
                                    // exists, or goes back to NONE if it does not; either outcome
                                    // counts as a change.
                                    if (activity.isFileCached(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemSaved(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    anyUpdates = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued records start downloading only when downloads are allowed
                                // and the item is downloadable and not live. Records marked
                                // playing or streaming that are not the current track are set to
                                // STOPPED.
                                if (onlineAllowed && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    if (!sameList || !matchesCurrentTrack)
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        anyUpdates = true;
                                    }
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while it plays and PAUSED while paused. A stopped service leaves the
                            // record unchanged.
                            if (sameList && matchesCurrentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    anyUpdates = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    anyUpdates = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the disk checks run, so playback states are left as
                    // they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.cacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.saved)
                                {
                                    if (!activity.isFileCached(cacheItem.fileName))
                                    {
                                        // File was cleared from cache.
                                        activity.cacheService.setItemSaved(uri, false);
                                        anyUpdates = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (activity.isFileCached(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemSaved(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    anyUpdates = true;
                                }
                            }
                        }
                    }
                }

            }
            else if (activity.playlist != null)
            {
                AudioCacheService cache = activity.cacheService;
            }

            return new Boolean(anyUpdates);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean anyUpdates = (Boolean)result;

            // Skips the redraw when the task was cancelled or nothing changed; this runs on the UI
            // thread, where the adapter may be touched.
            if (isCancelled() == false && anyUpdates == true)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager's replies. A loaded or expanded list replaces the screen's
     * playlist, a failed load triggers an expansion, and an expansion error hides the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev665279.app975260.Radio257924.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, since it compares the service's
                // list with the old one: the service follows only if it had no list or was on this
                // one.
                boolean updatePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Loaded lists start with repeat off and the stored shuffle mode.
                Playlist.ShuffleMode shuffleMode = getPlaybackShuffleMode();

                Playlist newPlaylist = Radio257924_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist runs first, so the new copy already carries the service's
                    // current index when refreshList draws it and possibly starts launch playback.
                    syncPlaylist(playlist);
                    refreshList();
                    if (cacheBound) {
                        startCacheSync();
                    }
                    // A loaded list is written back at once through the manager.
                    savePlaylistFile();

                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // Restarts the blink when the service is paused on this list.
                    if (audioService != null && isPlaylistPlaying() &&
                            audioService.getState() ==  AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.mivorio.dev665279.app975260.Radio257924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list came back, so the list is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.mivorio.dev665279.app975260.Radio257924.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same hand-over as for a loaded list, without a cache sync or a save here;
                // expandPlaylist already asked the manager to save after expanding.
                boolean updatePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackShuffleMode();

                Playlist newPlaylist = Radio257924_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();

                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshMenu();
            } else if ("com.mivorio.dev665279.app975260.Radio257924.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev665279.app975260.Radio257924.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must be a PlaylistStatus name; only an expansion error has
                    // visible handling, which hides the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                        }
                        break;
                        case ERROR_EXPANDING: {
                            hideRefreshMenu();
                        }
                        break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick (int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;

        playTrack(position);

        eventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackMenu (ContextMenu menu, int position) {
        // Each entry uses its MENU_ value as the group id and the row position as the item id,
        // which is how onContextItemSelected recovers both. Nothing is added for an invalid
        // position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle (audioItem.title);
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs phone service, matching the check in setAsRingtone.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics () {
        return getString(com.mivorio.dev665279.app975260.R.string.Radio257924_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics () {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor () {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray () {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(com.mivorio.dev665279.app975260.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity () {
        return false;
    }

    @Override
    protected boolean isParentReachable () {
        // Delegates to the helper created in the static initializer.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled () {
        return true;
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen. If writes are now allowed and an action is
        // parked, it resumes through setAudioAsWithPermission, which may still ask for storage
        // access; otherwise the parked action is dropped. Every result is then passed to the
        // superclass.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    setAudioAsWithPermission(pendingRequestType, pendingTrackIndex);
                }
            }
            else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed();
    }

    @Override
    public void onClick (View v) {
        if (v != null) {
            // Dispatches the playback buttons and the shuffle and repeat indicators by view id;
            // views with no matching id are ignored.
            switch (v.getId())
            {
                case com.mivorio.dev665279.app975260.R.id.play:
                    if (audioService != null) {
                        // Play hands this playlist to the service first, so pressing it after
                        // playback from another list switches the service to this list; with no
                        // playlist, the index sent is 0.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        int index = playlist != null ? playlist.getCurrentIndex() : 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", index);
						intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        eventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case com.mivorio.dev665279.app975260.R.id.pause:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case com.mivorio.dev665279.app975260.R.id.stop:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case com.mivorio.dev665279.app975260.R.id.prev:
                    // Previous and next go through the service when it is on this list. Otherwise
                    // only the screen's cursor moves and the list is redrawn, without starting
                    // playback.
                    if (isPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case com.mivorio.dev665279.app975260.R.id.next:
                    if (isPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case com.mivorio.dev665279.app975260.R.id.indicator_shuffle:
                    // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                    // SEQUENTIAL.
                    if (getPlaybackShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case com.mivorio.dev665279.app975260.R.id.indicator_repeat:
                    // Repeat cycles through OFF, ONE_TRACK and ALL_TRACKS and back to OFF, each
                    // with its own toast; with no playlist the cycle starts from OFF.
                    switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected (MenuItem item) {
        // The item id carries the track position and the group id the action, as set in
        // onCreateTrackMenu. An id of -1 is passed to super.
        int trackIndex = item.getItemId();

        if (trackIndex != -1)
        {
            switch (item.getGroupId())
            {
                case MENU_TRACK_INFO:
                    // Stores the item and opens the progress dialog; onPrepareDialog for that
                    // dialog starts the actual lookup.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();

                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return true;
                case MENU_RINGTONE:
                    // The ringtone, notification and alarm entries ask for settings write access
                    // first, then for storage access, and only then set the sound.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setAudioAsWithPermission(MENU_RINGTONE, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(MENU_RINGTONE, trackIndex);
                        }
                    }
                    return true;
                case MENU_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setAudioAsWithPermission(MENU_NOTIFICATION_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(MENU_NOTIFICATION_SOUND, trackIndex);
                        }
                    }
                    return true;
                case MENU_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAudioAsWithPermission(MENU_ALARM_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(MENU_ALARM_SOUND, trackIndex);
                        }
                    }
                    return true;
                case MENU_SHARE: {
                    // Shares the row's text as plain text; with no playlist or no item, a toast is
                    // shown and nothing is sent.
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);

                            if (audioItem != null) {
                                String content = buildNowPlayingText(audioItem);

                                if (content.length() == 0) {
                                    content = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, content);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                }
                case 11: {
                    // Download the track into the cache, then play it.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // pendingPlay starts AudioService with the play action for this track
                            // after the download, and it carries a second PendingIntent, with its
                            // own code from RequestCodes.next, that reloads the saved playlist
                            // file.
                            int requestCode = RequestCodes.next();
                            Playlist player = playlist;
                            String title = audioItem.title;

                            Intent serviceIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.PLAY", null, this, AudioService.class);
                            serviceIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", trackIndex);
                            serviceIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);

                            if (player != null) {
                                serviceIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_ID", player.id);
                            }

                            serviceIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX", Radio257924_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                serviceIntent.putExtra("com.mivorio.dev665279.app975260.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio257924_PlaylistManager.createLoadIntent(this, "Radio257924_playlist.json");
                            serviceIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                            // Without a PendingIntent there is nothing to start playback, so the
                            // user is told and no download is queued.
                            if (pendingPlay == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            // A bound cache service queues the download directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY set carries the same PendingIntent.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri, false, true, pendingPlay);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(intent);
                            }
                            // This path breaks instead of returning, so it reaches the shared
                            // return true at the end of the switch.
                            break;
                        }
                    }
                    return true;
                }
                case 12: {
                    // Download the track into the cache.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null)
                            {
                                cacheService.downloadFile(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                }
                case 13: {
                    // Cancelling needs a bound cache service; without one this entry does nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                }
                case 14:
                case 15:
                    // Both entries play the row, then reach the shared return true below.
                    playTrack(trackIndex);
                    break;
                case 16:
                    // Pause and stop act only when the service is on this list and the row is its
                    // current track.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    return true;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    return true;
                case 18:
                    // Resets progress. For the service's current track, both the player position
                    // and the cache progress go to 0; for any other row only the cache progress
                    // does, which needs a bound cache service.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (cacheService != null)
                            {
                                cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    return true;
                case 19: {
                    // Deletes the row's cached file, either directly or through a DELETE intent
                    // when the cache service is not bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                }
                default: return super.onContextItemSelected(item);
            }

            eventName();
            getActivityTitleForAnalytics();

            return true;
        }
        // Items with id -1 carry no track and go to the superclass.
        return super.onContextItemSelected (item);
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        // Sets up the controls and the list, restores saved dialog and menu state, decides launch
        // playback from the intent, and obtains a playlist either by asking the manager to load or
        // expand one or by building it from resources. Services are not bound here; onStart does
        // that.
        super.onCreate (savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257924_activity_title);

        // The controls layout is inflated into the stub before the buttons are looked up, since
        // the buttons live in it.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout. If inflation yields
            // nothing, the stub is hidden.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) stub.setVisibility(View.GONE);
        }

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that changes to its items do not change its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) appNameId = AppInfo.getAppNameId(this);

        boolean restoringTrackInfo = false;

        // Restores the track info state; a pending info item counts as restoring as well, which
        // makes the load below use a max age of 0.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = restoringTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean startedFromNotification = false;
        Intent launchIntent = getIntent ();

        if (launchIntent != null) {
            // AutoPlayTrack is honoured only on a fresh launch, so a recreation does not restart
            // playback.
            autoPlayTrack = savedInstanceState == null ? launchIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            startedFromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }

        // Launch playback is wanted only on a fresh start that did not come from a notification.
        startPlaybackOnLaunch = savedInstanceState == null && !startedFromNotification;

        // If the manager is already loading or expanding, its broadcast will deliver the list, so
        // no new request is made here.
        if (Radio257924_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257924_track_types, R.array.Radio257924_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; 0 is passed instead while the info
                // dialog is showing or being restored.
                long maxAge = !trackInfoShowing && !restoringTrackInfo ? 24 * 60 * 60 * 1000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // A list that needs no expansion is built straight from the track resources.
                // path and id match those in expandPlaylist, so both builds describe
                // the same list.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio257924/radio_playlist_975260_665279_257924";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio257924_track_files, R.array.Radio257924_track_titles, R.array.Radio257924_track_descriptions, R.array.Radio257924_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaybackShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // A recreation keeps the restored flags; only a fresh start computes them here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio257924_track_types, R.array.Radio257924_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio257924_PlaylistManager.isExpanding(this) == true) {
                updateRefreshMenu();
            }
        }

        // The hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(com.mivorio.dev665279.app975260.R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColor use the theme's toolbar text color until a swatch arrives.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog (int id) {
        // Creates the two track info dialogs. onPrepareDialog runs after this on each show, and it
        // is where content is filled and lookups start.
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field because onPrepareDialog and onSaveInstanceState
                // reach into it.
                trackInfoView = inflater.inflate(com.mivorio.dev665279.app975260.R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(com.mivorio.dev665279.app975260.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                trackInfoShowing = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        }).create();

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
                // next request creates a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog (id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev665279.app975260.R.menu.radio_list_options_menu, menu);

        // The share item is either pinned as an always-shown action with its icon, or removed.
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(com.mivorio.dev665279.app975260.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.mivorio.dev665279.app975260.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(com.mivorio.dev665279.app975260.R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set, and a progress request made
        // before the menu existed is replayed now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(com.mivorio.dev665279.app975260.R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshMenu();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(com.mivorio.dev665279.app975260.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad () {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(com.mivorio.dev665279.app975260.R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy () {
        // Cancels any running info lookup and drops the item and service references before the
        // activity goes away.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean handled = false;

        // Handles the options menu; ids not handled here, and the repeat items when there is no
        // playlist, go to the superclass.
        switch (item.getItemId()) {
            case com.mivorio.dev665279.app975260.R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;
            case com.mivorio.dev665279.app975260.R.id.refresh:
                // The list position is saved before the rebuild, so refreshList can scroll back to
                // it.
                savePlaybackState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case com.mivorio.dev665279.app975260.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case com.mivorio.dev665279.app975260.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case com.mivorio.dev665279.app975260.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case com.mivorio.dev665279.app975260.R.id.share: {
                // Share text prefers the service's now-playing text plus the remote URI. Without a
                // service track it uses the playlist's current item, and failing both it falls
                // back to the app name; the no_track placeholder is never shared as a title.
                String content = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false) {
                        content = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isRemote()) {
                        if (content.length() > 0) {
                            content = content + " ";
                        }
                        content = content + audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    content = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (content.length() == 0) {
                    content = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, content);

                startActivity(intent);

                handled = true;
            }
            break;
            case com.mivorio.dev665279.app975260.R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case com.mivorio.dev665279.app975260.R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case com.mivorio.dev665279.app975260.R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause () {
        super.onPause();

        // Saves the list position and playback record each time the screen leaves the foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog (id, dialog);

        // Fills the info dialog from the trackInfo fields, or, for the progress dialog, starts the
        // lookup that suits the item.
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Filling is skipped when the dialog is not meant to be showing or its view is
                // missing.
                if (trackInfoShowing && trackInfoView != null) {
                    View section;
                    TextView textView;

                    // Show the track title, or a placeholder when it is empty.
                    textView = (TextView) trackInfoView.findViewById(com.mivorio.dev665279.app975260.R.id.title_text);
                    if (textView != null) {
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(com.mivorio.dev665279.app975260.R.string.track_has_no_title);
                        textView.setText(title);
                    }

                    // If the artist exists, show the section with separators. If not, remove the separators.
                    section = trackInfoView.findViewById(com.mivorio.dev665279.app975260.R.id.artist_heading);
                    View sectionTerminator = trackInfoView.findViewById(com.mivorio.dev665279.app975260.R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(com.mivorio.dev665279.app975260.R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (section != null) {
                            section.setVisibility(View.VISIBLE);
                        }

                        if (sectionTerminator != null) {
                            sectionTerminator.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (section != null) {
                            section.setVisibility(View.GONE);
                        }

                        if (sectionTerminator != null) {
                            sectionTerminator.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // If the album exists, show the section with separators. If not, remove the separators.
                    section = trackInfoView.findViewById(com.mivorio.dev665279.app975260.R.id.album_heading);
                    sectionTerminator = trackInfoView.findViewById(com.mivorio.dev665279.app975260.R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(com.mivorio.dev665279.app975260.R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (section != null) {
                            section.setVisibility(View.VISIBLE);
                        }

                        if (sectionTerminator != null) {
                            sectionTerminator.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (section != null) {
                            section.setVisibility(View.GONE);
                        }

                        if (sectionTerminator != null) {
                            sectionTerminator.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // If the year exists, show the section with separators. If not, remove the separators.
                    section = trackInfoView.findViewById(com.mivorio.dev665279.app975260.R.id.year_heading);
                    sectionTerminator = trackInfoView.findViewById(com.mivorio.dev665279.app975260.R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(com.mivorio.dev665279.app975260.R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (section != null) {
                            section.setVisibility(View.VISIBLE);
                        }

                        if (sectionTerminator != null) {
                            sectionTerminator.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (section != null) {
                            section.setVisibility(View.GONE);
                        }

                        if (sectionTerminator != null) {
                            sectionTerminator.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // If the stream metadata exists, show the section with separators. If not, remove the separators.
                    section = trackInfoView.findViewById(com.mivorio.dev665279.app975260.R.id.shoutcast_heading);
                    sectionTerminator = trackInfoView.findViewById(com.mivorio.dev665279.app975260.R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(com.mivorio.dev665279.app975260.R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (section != null) {
                            section.setVisibility(View.VISIBLE);
                        }

                        if (sectionTerminator != null) {
                            sectionTerminator.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (section != null) {
                            section.setVisibility(View.GONE);
                        }

                        if (sectionTerminator != null) {
                            sectionTerminator.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // If the description exists, show the section with separators. If not, remove the separators.
                    section = trackInfoView.findViewById(com.mivorio.dev665279.app975260.R.id.description_heading);
                    sectionTerminator = trackInfoView.findViewById(com.mivorio.dev665279.app975260.R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(com.mivorio.dev665279.app975260.R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (section != null) {
                            section.setVisibility(View.VISIBLE);
                        }

                        if (sectionTerminator != null) {
                            sectionTerminator.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position of the dialog.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.mivorio.dev665279.app975260.R.id.scrollview);
                            if (scrollView != null) {
                                // Posted, so the scroll runs after the new text has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (section != null) {
                            section.setVisibility(View.GONE);
                        }

                        if (sectionTerminator != null) {
                            sectionTerminator.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // There are three lookups. Live streams query stream info, assets read metadata
                // from the packaged file, and anything else goes to RemoteInfoTask; each ends by
                // swapping the progress dialog for the info dialog through the handler.
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;
                    if (item.type.isLiveStream()) {
                        // A live stream is queried only when isNewHtml says its URI is new;
                        // otherwise the info dialog opens at once with empty stream info.
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;

                            TrackInfoCallback listener = new TrackInfoCallback() {
                                @Override
                                public void onInfoReady(StreamInfo result) {
                                    startTrackInfo(item, result);
                                }

                                @Override
                                public void onError(String error) {
                                    startTrackInfo(item, StreamInfo.empty());
                                }
                            };

                            StreamInfoTask trackInfoTask = new StreamInfoTask(listener);
                            infoTask = trackInfoTask;
                            trackInfoTask.execute(item.uri);
                        } else {
                            startTrackInfo(item, StreamInfo.empty());
                        }
                        return;
                    }

                    trackInfoItem = item;
                    // For items that are not live, the result is not used: the dialog shows only
                    // the item's title and description, and errors take the same path.
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onError(String errorText) {
                            onInfoReady(null);
                        }

                        @Override
                        public void onInfoReady(StreamInfo result) {
                            infoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        fillTrackInfo(item, StreamInfo.empty());
                                        trackInfoScrollY = 0;
                                        trackInfoShowing = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    if (item.isAsset()) {
                        MetadataTask metadataTask = new MetadataTask(listener);
                        infoTask = metadataTask;

                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // Assets are opened relative to the playlist folder when one is set.
                            // Example: folder tracks and uri a.mp3 open tracks/a.mp3.
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + '/' + item.uri;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            metadataTask.execute(afd);
                        } catch (IOException ex) {
                            // When the file fails to open, the progress dialog is removed and the
                            // fields are filled, but the info dialog is not shown.
                            ex.printStackTrace();
                            infoTask = null;

                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        fillTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                        return;
                    }

                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                    infoTask = remoteInfoTask;
                    remoteInfoTask.execute(item.uri);
                    return;
                }

                // With no item pending, such as after a cancel, the progress dialog is simply
                // removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        return super.onPrepareOptionsMenu (menu);
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the MENU_ values sent by setAudioAsWithPermission, and a grant sets
        // the parked track as that sound type. The parked action is cleared whatever the result,
        // and unknown codes go to the superclass.
        switch (requestCode) {
            case MENU_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart () {
        super.onRestart ();

        // When the screen returns with an expandable list, the manager's last status decides: an
        // expanded list is expanded again, and a saved one is reloaded with a one-day age limit.
        // Other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio257924_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState (savedInstanceState);
    }

    @Override
    protected void onResume () {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        // Marks that a non-configuration instance was handed over; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance ();
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        // Saves the dialog, menu and title state under the keys that onCreate reads back.
        super.onSaveInstanceState (outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is left out and onCreate restores 0.
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.mivorio.dev665279.app975260.R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart () {
        // Binds both services and registers the three local receivers, each only if not already
        // done, then brings the UI in line with whatever the service reports.
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // bindRequested covers the gap between bindService and onServiceConnected, so a second
        // onStart does not bind twice.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            // Binds with the START action and player type 3; BIND_AUTO_CREATE creates the service
            // if it is not running.
            Intent intent = new Intent("com.mivorio.dev665279.app975260.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered with the local broadcast manager only while its
        // field is null; onStop unregisters it and sets the field back to null.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.Radio257924.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257924.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257924.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257924.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onStop () {
        // Undoes onStart: it saves the list if the list is expandable and the manager is idle,
        // cancels the cache sync, unbinds, unregisters, stops the updater and the blink, and hides
        // the refresh progress.
        super.onStop();

        if (playlistExpandable && Radio257924_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylistFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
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
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // The view references are dropped, so the next start looks them up again and
        // refreshPlaybackUi rewrites the title.
        trackTitleView = null;
        seekBar = null;

        stopTimeBlink();
        hideRefreshMenu();
    }

    /**
     * A controlsColor of -1 leaves the controls background unchanged. The text color is applied
     * either way.
     */
    @Override
    protected void onToolbarSwatchReady(int controlsColor, int textColor) {
        if (controlsColor != -1)
        {
            controlsBackgroundColor = controlsColor;

            LinearLayout controlsLayout = (LinearLayout)findViewById(com.mivorio.dev665279.app975260.R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }

        // applyThemeColor treats -1 as no color and falls back to the theme.
        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint () {
    }

    @Override
    protected void setContentView () {
        setContentView (com.mivorio.dev665279.app975260.R.layout.audio_main);
    }

    private static boolean sharedFlag;

    private static MivorioActivity.ActivityHelper parentChecker;

    /**
     * The MENU_ values are context menu group ids and also the permission request codes;
     * TRACK_INFO is 6, clear of the three sound codes.
     */
    private static final int MENU_TRACK_INFO = 6;

    private static final int MENU_RINGTONE = 1;

    private static final int MENU_NOTIFICATION_SOUND = 2;

    private static final int MENU_ALARM_SOUND = 3;

    private static final int MENU_SHARE = 4;

    /**
     * Managed dialog ids for onCreateDialog and onPrepareDialog, a separate id space from the menu
     * values.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
}
