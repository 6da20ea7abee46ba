/*
 * Shows a radio playlist in a list with play, pause and stop controls, and drives a bound
 * AudioService by sending it action intents through startService while reading its state back
 * through local broadcasts. The playlist either comes straight from resource arrays or, when the
 * resources describe an expandable list, from the Radio257878_PlaylistManager service through
 * load, expand and save requests whose results come back to PlaylistManagerReceiver. A second
 * bound service, AudioCacheService, holds per-track cache records, and CacheSyncTask checks them
 * against files on disk and against what the player is doing. onStart binds both services and
 * registers the receivers, and onStop undoes each step, so the playlist, audioService and
 * audioCacheService fields are only live between the two. Context-menu items on a row start
 * track-info lookups shown in managed dialogs, or set a track as a ringtone, notification or alarm
 * sound after a two-step permission flow.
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
 * The activity is its own click listener for the control buttons and the adapter's row-click and
 * context-menu listener, so button taps, row taps and row context items all come back into
 * onClick, onItemClick and onContextItemSelected here.
 */
public class Radio257878 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.TrackMenuListener {
    /**
     * Request codes 1 to 3 serve three roles: the value stored in pendingPermissionType, the
     * request code of the storage-permission request, and the key that setAsWithPermission and
     * onRequestPermissionsResult map to a RingtoneManager type.
     */
    private static final int REQUEST_CODE_PICK_RINGTONE = 1;
    private static final int REQUEST_CODE_PICK_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_PICK_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it and then resumes the pending set-as request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog; preparing
     * DIALOG_GETTING_TRACK_INFO is what starts the info lookup, and its result later opens
     * DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static boolean enabled = true;
    /**
     * Static, so one helper is shared by every instance; in this class it is read only by
     * isParentReachable.
     */
    private static MivorioActivity.ActivityHelper themeResolver = new MivorioActivity.ActivityHelper();
    /**
     * Location of the last live stream whose info lookup reported an error; hasNewHtml compares
     * against it so that stream is not queried again, and it survives recreation under the
     * "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is meant to be visible; the dialog's OK and cancel handlers
     * clear it, and it is saved and restored so onCreate can request fresh playlist data when a
     * dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo strings are filled by showTrackInfo, read by onPrepareDialog and kept across
     * recreation in onSaveInstanceState, so a rebuilt dialog shows the same text without a new
     * lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's ScrollView, captured only while the dialog is
     * shown and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Row chosen for a track-info lookup; set before DIALOG_GETTING_TRACK_INFO is shown, cleared
     * by showTrackInfo or by cancelling, and saved as "GettingTrackInfo" so a lookup in progress
     * resumes after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The lookup task currently running, kept so cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared with the no_track string when playback stops.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers one when the field is null, and onStop unregisters it and nulls the field.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The running cache check; startCacheSync cancels any previous one before replacing it, and
     * onStop cancels it.
     */
    private CacheSyncTask syncTask;
    private View trackInfoView;
    /**
     * Requests playback of the first row once both the playlist and the service are available; it
     * is consumed and cleared by whichever of onServiceConnected or updateList sees both first.
     */
    private boolean playOnStart;
    /**
     * True when the playlist is managed by Radio257878_PlaylistManager instead of being built from
     * resources; onRestart reloads and onStop saves only in that case.
     */
    private boolean playlistExpandable;
    /**
     * Records that refresh progress was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can show it once the item is created.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the options menu; without it onCreateOptionsMenu removes the
     * item.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    private CacheLoader pendingLoader;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not yet looked up; onCreate resolves it once, and the share fallbacks pass it to
     * AppInfo.getAppName.
     */
    int appNameId = -1;
    /**
     * Set when the framework retains a non-configuration instance and cleared again in onPause.
     */
    private boolean configChangePending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    /**
     * The pending set-as request as a pair of request code and row index, -1 meaning none; both
     * are set together, every outcome of the permission flow resets both, and onActivityResult
     * resumes only when both are set.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * A single Toast is reused, so showToast changes the text of the one toast instead of creating
     * a new one for every message.
     */
    private Toast toast = null;
    /**
     * Starting colours, replaced by applyThemeColor as soon as onCreate runs.
     */
    private int textColor = -536870913;
    private int iconColor = -536870913;
    /**
     * Reference taken from the service binder in onServiceConnected and dropped in onDestroy;
     * every use checks it for null, because it is missing until the bind completes.
     */
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound is true once the connection is made, while serviceBindRequested is set as soon
     * as bindService is called; onStart checks both so it does not bind a second time while a bind
     * is still pending, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * The three set-as flags gate both the context-menu entries in onCreateTrackMenu and their
     * handling in onContextItemSelected; with these initial values only the share entry is added.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Next visibility for the blinking time label; the blinker runnable flips it on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with no Looper argument, so it posts to the thread that constructs the activity;
     * showTrackInfo and onPrepareDialog use it to run dialog work as a later main-loop message.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh create
     * so recreation does not replay it; -1 means none, and it is cleared once used.
     */
    private int autoPlayTrackIndex = -1;
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // The binder wraps the service object; later code checks audioService for null, which
            // covers a serviceRef that yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Broadcasts sent while unbound were missed, so the controls are refreshed from the
            // service state right away.
            updatePlaybackUi();
            // A service paused on this playlist makes the elapsed time blink, the same as a Paused
            // broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciles the two playlists: a service with no tracks is given ours, a service
            // holding the same playlist has its instance adopted here and by the adapter so
            // current track and state come from the service, and a service playing some other
            // playlist is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist pl = audioService
                        .getPlaylist();
                if (pl == null || pl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(pl)) {
                    playlist = pl;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(pl);
                    }
                }
                // && binds tighter than ||, so this is "stopped, or paused on a different
                // playlist". Example: service paused on this same playlist gives false, so
                // reopening the screen does not restart the paused track; service stopped gives
                // true.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused()
                        && !playlist.isSameAs(audioService.getPlaylist());
                // An explicit track index wins over playOnStart, and both flags are cleared
                // whether or not playback started, so the auto-play happens at most once;
                // updateList applies the same rule when the playlist arrives after the service.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    playOnStart = false;
                } else if (playOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    playOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }

    };
    /**
     * Connection to the cache service; once bound it selects the cache file, asks for this
     * activity's record file to be loaded and starts the disk check.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The cache file is switched before the load request and the sync is started after
            // both, the order these calls must keep.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio257878_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // pendingLoader is cleared together with the binding.
            pendingLoader = null;
        }
    };
    /**
     * Ticks while playback of this playlist is paused, toggling the elapsed-time label between
     * visible and invisible; every stop of the blinker in this class is followed by forcing the
     * label visible so it does not stay hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Reschedules itself every 1000 ms for as long as the service reports playing, updating the
     * seek bar when one has been found and the time text in any case; a position of -1 shows
     * "0:00".
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The chain ends by itself when playback stops, since nothing is posted once
                    // isPlaying is false; updatePlaybackUi starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }

    };

    /**
     * Builds share text for item. Example: title "Intro", empty album, artist "Band", year
     * "1999" gives "Intro (Band, 1999)"; with no extras it is just "Intro". URL items add a space
     * and the location. Without a title the location is used alone. The result goes through the
     * listening_to format.
     */
    private String describeItem(AudioItem item) {
        String s = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String albumName = item.album;
                String artistName = item.artist;
                String year = item.year;
                boolean showAlbumName = false;
                boolean showArtistName = false;
                boolean showYear = false;
                if (albumName != null && albumName.length() > 0) {
                    showAlbumName = true;
                }
                if (artistName != null && artistName.length() > 0) {
                    showArtistName = true;
                }

                if (year != null && year.length() > 0) {
                    showYear = true;
                }
                if (showAlbumName || showArtistName || showYear) {
                    s = trackTitle + " (";
                    if (showAlbumName) {
                        s += albumName;
                        if (showArtistName) {
                            s += ", " + artistName;
                        }
                        if (showYear) {
                            s += ", " + year;
                        }
                    } else if (showArtistName) {
                        s += artistName;
                        if (showYear) {
                            s += ", " + year;
                        }
                    } else if (showYear) {
                        s += year;
                    }
                    s += ")";
                } else {
                    s = trackTitle;
                }
                // Remote items get their location appended even when a title exists, e.g. "Intro
                // (Band, 1999) " followed by the stream's address.
                if (item.isRemote()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }
            } else {
                // With no title the location alone is used; with neither, the empty string is what
                // gets formatted.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    s = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * Second step of setting a track as a sound: needs external-storage write permission, and
     * stores the request first so a later permission result can resume it with the same row.
     */
    private void setAsWithPermission(int type, int position) {
        pendingPermissionType = type;
        pendingPermissionTrack = position;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // A rationale is due after an earlier denial; the user sees an explanation and may ask
            // again, and the request code passed is the stored type so onRequestPermissionsResult
            // maps it back.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int button) {
                                // The same listener serves both buttons of showConfirmDialog, so
                                // the button id tells OK from Cancel; anything but OK drops the
                                // pending request.
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
    /* Ask again */
                                        ActivityCompat
                                                .requestPermissions(
                                                        Radio257878.this,
                                                        new String[]{
                                                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog by back or outside tap is treated like
                                // Cancel.
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                ActivityCompat
                        .requestPermissions(
                                this,
                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                type);
            }
        } else {
    /* Permission already granted */
            switch (type) {
                case REQUEST_CODE_PICK_RINGTONE:
                    setTrackAs(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_PICK_NOTIFICATION_SOUND:
                    setTrackAs(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_PICK_ALARM_SOUND:
                    setTrackAs(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }

    }

    /**
     * Asks the manager service to load the saved JSON playlist if it is no older than maxAge
     * milliseconds; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257878.PlaylistManager.action.LOAD", null,
                this, Radio257878_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",
                "Radio257878_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called from task callbacks and the asset-error path; it clears the task and pending item at
     * once so onSaveInstanceState stops saving the lookup, then posts the dialog switch to the
     * handler so it runs as its own message.
     */
    private void showTrackInfo(final AudioItem _item,
                               final StreamInfo _streamInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            Runnable r = new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    StreamInfo streamInfo = _streamInfo;
                    String description;
                    // Listener statistics are shown only for a live stream with real info;
                    // StreamInfo.empty() is compared by identity, so the error path falls to the
                    // plain branch.
                    if (streamInfo != null
                            && streamInfo != StreamInfo.empty() && _item.type.isLiveStream()) {
                        String newline = System.getProperty("line.separator");
                        // Example: item titled "Station" with song title "Song" gives "Station",
                        // two line separators, then "Song"; an empty song title leaves just
                        // "Station".
                        trackInfoTitle = _streamInfo.getSongTitle().length() > 0 ? _item.title + newline + newline + _streamInfo.getSongTitle() : _item.title;
                        description =
                                getString(streamInfo.status != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                        + newline
                                        + getString(R.string.metadata_current_listeners,
                                        streamInfo.currentListeners,
                                        streamInfo.uniqueListeners)
                                        + newline
                                        + getString(
                                        R.string.metadata_peak_listeners,
                                        streamInfo.peakListeners)
                                        + newline
                                        + getString(
                                        R.string.metadata_max_listeners,
                                        streamInfo.maxListeners)
                                        + newline
                                        + getString(R.string.metadata_bitrate,
                                        streamInfo.bitrate);
                    } else {
                        trackInfoTitle = _item.title;
                        description = "";
                    }
                    trackInfoShoutcast = description;
                    // Artist, album and year come from a file's tags (empty for a stream), and
                    // empty ones stay hidden; the scroll starts at the top.
                    trackInfoArtist = streamInfo != null ? streamInfo.artist : "";
                    trackInfoAlbum = streamInfo != null ? streamInfo.album : "";
                    trackInfoYear = streamInfo != null ? streamInfo.year : "";
                    trackInfoDescription = _item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(_item.uri);
                }
            };
            handler.post(r);
        }
    }

    /**
     * Applies the order to our playlist and to the service's playlist, which may be another
     * instance, then stores it under "PLAYLIST_MODE", the value getShuffleMode reads first; commit
     * writes synchronously before the toast shows.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode order,
                                  String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = order;
        }
        Playlist pl = null;
        if (audioService != null) {
            pl = audioService.getPlaylist();
        }
        if (pl != null) {
            pl.shuffleMode = order;
        }
        final SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same pattern as setPlaybackOrder, but the service is told through setRepeatMode and the
     * value is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        final SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one click listener, which has to tell them apart by button id; back or
     * outside taps go to cancelListener instead of the click listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener handler,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, handler);
        builder.setNegativeButton(android.R.string.cancel, handler);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Shows exactly one of play and pause; pause appears only when playing is true and the service
     * holds this activity's playlist, so playback of another playlist still shows play. Buttons
     * are looked up lazily and skipped if the layout lacks them.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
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
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null location other than the last one that failed; a null location gives
     * false, and before any failure every non-null location gives true.
     */
    private boolean hasNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * First step of the set-as flow on devices that gate system settings: stores the request, then
     * on OK opens the system write-settings screen for this package; onActivityResult resumes from
     * there.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog,
                                              int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri
                                        .parse("package:com.mivorio.dev665279.app975260"));
                                startActivityForResult(intent,
                                        REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });

    }

    /**
     * Checks the cache records of the playlist's items against the files on disk, in place of a
     * check that is still running.
     */
    private void startCacheSync() {
        // cancel(true) also interrupts the old task, and its loops check isCancelled every row, so
        // an older check stops instead of racing the new one.
        if (syncTask != null) {
            syncTask.cancel(true);
        }
        syncTask = new CacheSyncTask();
        // The task reads everything through owner, so it must be set before execute.
        syncTask.owner = this;
        syncTask.execute();
    }

    /**
     * Called with a freshly loaded playlist. If the service's playlist is the one shown now, or
     * another instance of pl, pl takes the service's current track and state and replaces the
     * service's playlist; if the service plays something unrelated nothing changes. A service with
     * no playlist is given pl directly.
     */
    private void syncAudioPlaylist(Playlist pl) {
        if ((audioService != null) && (pl != null)) {
            Playlist audioPlaylist = audioService
                    .getPlaylist();
            if (audioPlaylist != null) {
                Playlist.ensureInitialized();
                if (audioPlaylist.matches(playlist)) {
                    // Audio is playing current playlist
                } else if (!audioPlaylist.isSameAs(pl)) {
                    // Audio isn't playing this playlist
                    return;
                } else {
                    // The audio service has its own instance of this playlist;
                    // align our current track with it.
                    int currentIndex = audioPlaylist.getCurrentIndex();
                    // Index -1, or a service item that differs from the one at its own index,
                    // means the index cannot be trusted; pl is then searched for the service's
                    // item, first by item and then by location. Example: service item "b.mp3"
                    // found at index 2 of pl makes 2 current.
                    if (currentIndex == -1
                            || !AudioItem.areSame(audioPlaylist
                            .getItem(currentIndex), audioService
                            .getCurrentItem())) {
                        // Audio playlist doesn't match up with ours, so
                        // set our current track to match the audio
                        // playlist.
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = pl.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = pl
                                        .indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // A failed search leaves -1, which this check refuses, so pl keeps its own
                    // current track.
                    if (pl.isValidIndex(currentIndex)) {
                        pl.setCurrentIndex(currentIndex);
                    }
                }
                // Copied so saveListPosition stores the service's real playback state with this
                // playlist.
                pl.playbackState = audioService.getState();
            }
       /* Set the UI playlist as the current playlist */
            audioService.setPlaylist(pl);
            audioService.playerType = 3;
        }
    }

    /**
     * Empty or null messages are ignored.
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
     * The view is looked up lazily and cached; onStop drops some cached views, and a layout
     * without the view makes this a no-op.
     */
    private void setTimeText(String s) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(s);
        }
    }

    /**
     * -1 means derive the text colour from the toolbar theme; any other value is used directly. If
     * the theme attribute resolves to 0 under -1, textColor keeps its previous value. iconColor
     * starts from textColor and is replaced by the theme's accent when a toolbar theme exists.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                textColor = color;
            }
        } else {
            textColor = color;
        }
        iconColor = textColor;
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            iconColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    textColor);
        }
        ImageView img = null;
        img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            // SRC_IN keeps the icon's shape and alpha but replaces its colour with textColor.
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(textColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(textColor);
        }
        img = (ImageView) findViewById(R.id.stop);
        if (img != null) {
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid row and a non-live item,
     * then hands the item, the playlist folder and the sound type to SetRingtoneService; results
     * come back as broadcasts to SetRingtoneReceiver.
     */
    private void setTrackAs(final int trackIndex, final int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSetAsLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony()) {
                            // REQUEST_CODE_PICK_RINGTONE and RingtoneManager.TYPE_RINGTONE are
                            // both 1, so only the ringtone type is refused on a device whose phone
                            // type is none.
                            if (ringtoneType == REQUEST_CODE_PICK_RINGTONE) {
                                Toast.makeText(
                                        this,
                                        R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra(
                                "com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra(
                                "com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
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
                            getSetAsLabel(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text still survives recreation.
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
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException,
     * and every caller here passes one of the three types.
     */
    private String getSetAsLabel(int ringtoneType) {
        int labelId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "
                        + ringtoneType);
        }
        return getString(labelId);
    }

    /**
     * Marks the row current, then, only if the adapter yields an item and the service is set,
     * hands our playlist to the service and starts its play action with the index. startService
     * keeps playback running after unbinding; binding follows only when not yet bound, otherwise
     * the UI is refreshed directly.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                .getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index)
                : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached view makes updatePlaybackUi set the title again, since it
                // writes the title only when trackTitleView is null.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Negative positions, such as a row that is no longer in the adapter, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu item id carries the row position and the group id the action, which is how
     * onContextItemSelected decodes them: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     * The ringtone entry also requires telephony.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        if (playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257878_activity_title);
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
        // Delegates to the shared static helper with the theme name "material".
        return themeResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The result code is not consulted; canWriteSettings is checked again, and the stored request
     * resumes with the storage-permission step only if both pending values are set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1
                            && pendingPermissionTrack != -1) {
                        setAsWithPermission(pendingPermissionType,
                                pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            default:
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Prev and next go to the service only when it holds this playlist; otherwise they just move
     * this playlist's current row and redraw, with no playback. Play always hands this playlist to
     * the service.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView
                                    .getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        // Without a playlist the play intent asks for index 0.
                        int currentTrack = 0;
                        if (playlist != null) {
                            currentTrack = playlist.getCurrentIndex();
                        }
                        intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX",
                                currentTrack);
                        intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE",
                                3);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView
                                    .getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // getShuffleMode reads the saved preference first, so the toggle starts from
                    // what was last stored.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist
                    // or mode counts as OFF, so the first tap sets ONE_TRACK.
                    Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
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
                    break;
            }
        }
    }

    /**
     * Id -1 means the item is not a row action and goes to the superclass. Groups 1 to 4 are
     * answered in the first switch and always return true, even when that entry is disabled; group
     * 6 is the info lookup; every other group goes to the second switch, and unknown groups go to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean didSomething = false;
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int menuGroup = menuItem.getGroupId();
        if (menuGroup != 6) {
            switch (menuGroup) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // Write-settings is checked before the storage permission: with it the
                        // flow goes straight to setAsWithPermission, without it the user is first
                        // sent to the system settings screen.
                        if (canWriteSettings()) {
                            setAsWithPermission(REQUEST_CODE_PICK_RINGTONE,
                                    position);
                        } else {
                            requestWriteSettingsPermission(
                                    REQUEST_CODE_PICK_RINGTONE, position);
                        }
                        return true;
                    }
                    return true;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsWithPermission(
                                    REQUEST_CODE_PICK_NOTIFICATION_SOUND,
                                    position);
                        } else {
                            requestWriteSettingsPermission(
                                    REQUEST_CODE_PICK_NOTIFICATION_SOUND,
                                    position);
                        }
                        return true;
                    }
                    return true;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsWithPermission(REQUEST_CODE_PICK_ALARM_SOUND,
                                    position);
                        } else {
                            requestWriteSettingsPermission(
                                    REQUEST_CODE_PICK_ALARM_SOUND, position);
                        }
                        return true;
                    }
                    return true;
                case 4:
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(position);
                            if (currentItem != null) {
                                // The share text is built the same way as the options-menu share
                                // when no service track exists.
                                String trackInfo = describeItem(currentItem);
                                if (trackInfo.length() == 0) {
                                    trackInfo = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameId));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT,
                                        trackInfo);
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
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                            return true;
                        }
                    }
                    return true;
            }
        } else {
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    item.type.isLiveStream();
                    // Only the item is stored here; showing the progress dialog runs
                    // onPrepareDialog, which starts the lookup for this item.
                    pendingTrackInfoItem = item;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (menuGroup) {
            // Group 11 downloads a non-live downloadable track and plays it afterwards: a PLAY
            // intent carrying index, playlist id, manager prefix, title and a PendingIntent that
            // reloads the playlist is wrapped in a PendingIntent that the cache service fires once
            // the download finishes.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (item.isDownloadable()) {
                            if (!item.type.isLiveStream()) {
                                // Each PendingIntent gets a fresh request code, so the system does
                                // not match it to an earlier one that differs only in extras.
                                int requestCode = RequestCodes.next();
                                Playlist pl = playlist;
                                String title = item.title;
                                Intent intent = new Intent(
                                        "com.mivorio.dev665279.app975260.audio.action.PLAY", null, this,
                                        AudioService.class);
                                intent.putExtra(
                                        "com.mivorio.dev665279.app975260.extra.TRACK_INDEX",
                                        position);
                                intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE",
                                        3);

                                if (pl != null) {
                                    intent.putExtra(
                                            "com.mivorio.dev665279.app975260.extra.PLAYLIST_ID",
                                            pl.id);
                                }
                                intent.putExtra(
                                        "com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio257878_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra(
                                            "com.mivorio.dev665279.app975260.extra.TITLE",
                                            title);
                                }
                                Intent playlistLoadIntent = Radio257878_PlaylistManager
                                        .createLoadIntent(
                                                this, "Radio257878_playlist.json");
                                intent.putExtra(
                                        "com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this,
                                                RequestCodes.next(),
                                                playlistLoadIntent, 0));
                                PendingIntent autoPlayIntent = PendingIntent
                                        .getService(this, requestCode, intent,
                                                0);
                                if (autoPlayIntent != null) {
                                    // The bound cache service is called directly; when it is not
                                    // bound the same data goes in a DOWNLOAD intent that starts
                                    // it.
                                    if (audioCacheService != null) {
                                        audioCacheService.enqueueDownload(
                                                item.uri, false,
                                                true, autoPlayIntent);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        downloadIntent.putExtra(
                                                "com.mivorio.dev665279.app975260.extra.FROM_URI",
                                                item.uri);
                                        downloadIntent.putExtra(
                                                "com.mivorio.dev665279.app975260.extra.AUTOPLAY",
                                                true);
                                        downloadIntent
                                                .putExtra(
                                                        "com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT",
                                                        autoPlayIntent);
                                        startService(downloadIntent);
                                    }
                                } else {
                                    Toast.makeText(
                                            this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                    return true;
                                }
                                didSomething = true;
                            }
                        }
                    }
                }
                break;
            // Group 12 downloads only, with autoplay false, through the bound service or a
            // DOWNLOAD intent.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (item.isDownloadable()) {
                            if (!item.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(item.uri);
                                } else {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.mivorio.dev665279.app975260.extra.FROM_URI",
                                            item.uri);
                                    intent.putExtra(
                                            "com.mivorio.dev665279.app975260.extra.AUTOPLAY",
                                            false);
                                    startService(intent);
                                }
                                return true;
                            }
                        }
                    }
                }
                break;
            // Group 13 cancels a download and needs the bound cache service; without it the group
            // falls through to the final return true.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            // Group 18 resets a track's saved progress: for the service's current track of this
            // playlist the player position is reset too, otherwise only the cache record is
            // zeroed, which needs the bound cache service; rows are redrawn afterwards.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean progressReset = false;
                    boolean isPlaylistSameAsCurrent = playlist.isSameAs(audioService
                            .getPlaylist());
                    if (isPlaylistSameAsCurrent && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                    playlist.getUri(position), 0);
                        }
                        progressReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(
                                playlist.getUri(position), 0);
                        progressReset = true;
                    }
                    if (progressReset) {
                        RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Group 16 pauses, and group 17 stops, only when the row is the service's current
            // track of this playlist.
            case 16:
                if (audioService != null && (playlist != null)) {
                    boolean isPlaylistSameAsCurrent = playlist
                            .isSameAs(audioService.getPlaylist());
                    if (isPlaylistSameAsCurrent && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 17:
                if (audioService != null && (playlist != null)) {
                    boolean isPlaylistSameAsCurrent = playlist
                            .isSameAs(audioService.getPlaylist());
                    if (isPlaylistSameAsCurrent && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);

                        return true;
                    }
                }
                break;
            // Groups 14 and 15 both play the row and count as an action for the trailing analytics
            // calls.
            case 14:
            case 15:
                didSomething = true;
                playTrack(position);
                break;
            // Group 19 deletes the cached copy, through the bound service or a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist
                            .getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                            return true;
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev665279.app975260.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.mivorio.dev665279.app975260.extra.FROM_URI",
                                    item.uri);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // didSomething is set only by the download-and-play and play groups.
        if (didSomething) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, the list is
     * set up before updateList can fill it, and saved state is restored before the playlist source
     * is chosen because that choice reads showingTrackInfo.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio257878_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated controls keep the id from their own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View v = controlsStub.inflate();
            if (v == null) {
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
        // Rows are not expected to change the list's own size, so RecyclerView can skip relayouts
        // of itself on adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // A non-null saved state means recreation, which must not auto-play again.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification",
                    false);
        }

        // Auto-play the first track only on a fresh launch that did not come from the
        // notification.
        playOnStart = (savedInstanceState == null && !fromNotification);

        // When the manager is idle, an expandable list is loaded from its saved JSON and a plain
        // list is built straight from the resource arrays and shown; when it is busy, its
        // broadcast will deliver the playlist, and only a fresh create recomputes the flags.
        if (!Radio257878_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio257878_track_types, R.array.Radio257878_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Both sides reduce to "track info was showing or being fetched". Example:
                // restored with a lookup pending gives max age 0, forcing a reload; a normal start
                // gives 86400000 ms, a saved list up to 24 hours old.
                loadPlaylist((showingTrackInfo || (!showingTrackInfo && this.showingTrackInfo)) ? 0 : 86400000);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio257878/radio_playlist_975260_665279_257878";
                Playlist.PlaylistBuilder loaded = builder.fromResources(this, R.array.Radio257878_track_files,
                        R.array.Radio257878_track_titles, R.array.Radio257878_track_descriptions,
                        R.array.Radio257878_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id; expandPlaylist uses the same id.
                loaded.id = getClass().getName();
                playlist = loaded.build();
                updateList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio257878_track_types, R.array.Radio257878_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running shows its refresh progress at once; updateRefreshMenu
            // defers it if the menu does not exist yet.
            if (Radio257878_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        Display displayInfo = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (displayInfo != null) {
            // Recorded once per create for comparison after configuration changes.
            displayRotation = displayInfo.getRotation();
        }
        applyThemeColor(-1);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog, while onPrepareDialog
     * runs before each showing; the inflated info view is kept in trackInfoView so preparing and
     * state saving can reach its children.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                        null);
                return new android.support.v7.app.AlertDialog.Builder(
                        this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int which) {
                                // Clearing the flag stops onSaveInstanceState from bringing the
                                // dialog back after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(
                                    DialogInterface arg0) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
                // next showDialog builds a fresh one; with no task running nothing is done.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return pd;
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * Share is pinned as an always-visible action when shareMenuVisible is set and removed
     * otherwise; the refresh item is kept and remembered only when needRefreshAction is set, and
     * deferred refresh progress is replayed once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem mi2 = menu.findItem(R.id.share);
            if (mi2 != null) {
                mi2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi2 != null) {
                    mi2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi2.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items that set handled return true at once; the shuffle items do not set it, so after
     * changing mode they are also passed to the superclass, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String currentTrackInfo = "";
                // Share text prefers the service's now-playing text unless it equals no_track,
                // with a remote item's location appended; without a service track it falls back to
                // describeItem of the current row, and finally to the app's name.
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null
                            && currentTitle.length() > 0
                            && !currentTitle.equals(getString(R.string.no_track))) {
                        currentTrackInfo = getString(R.string.listening_to,
                                currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (currentTrackInfo.length() > 0) {
                            currentTrackInfo += " ";
                        }
                        currentTrackInfo += currentItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        currentTrackInfo = describeItem(playlist.getCurrentItem());
                    }
                }
                if (currentTrackInfo.length() == 0) {
                    currentTrackInfo = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, currentTrackInfo);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so updateList can scroll back once
                // the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                handled = true;
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaybackOrder(mode, null);
                break;
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaybackOrder(mode, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause gives updateList a scroll index to restore on the next create.
        saveListPosition();
        configChangePending = false;
    }

    /**
     * For the info dialog each of the artist, album, year, status and description sections has a
     * heading, divider and text, all shown when the value is non-empty and all hidden otherwise; a
     * missing title shows the track_has_no_title string.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (text != null) {
                        String title = trackInfoTitle;
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        text.setText(title);
                    }
                    View heading = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView
                            .findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // Posted so the scroll runs after the new description has been laid
                            // out and the scroll range can hold the saved offset; only the
                            // description branch restores scrolling.
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0,
                                                trackInfoScrollY);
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
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Picks one of three lookups: a live stream not known to fail uses StreamInfoTask, a
            // stream that failed before shows empty info at once, a non-asset file uses
            // RemoteInfoTask, and an asset is read with MetadataTask from an AssetFileDescriptor.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            TrackInfoCallback callback = new TrackInfoCallback() {

                                @Override
                                public final void onInfoReady(StreamInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public final void onError(
                                        String error) {
                                    // Records the failing stream so later lookups of it skip the
                                    // network.
                                    lastBadHtml = item.uri;
                                    showTrackInfo(item, StreamInfo.empty());
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item,
                                    StreamInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback() {

                            @Override
                            public final void onInfoReady(StreamInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public final void onError(String error) {
                                // For files an error shows the dialog as if no tags were found.
                                onInfoReady(StreamInfo.empty());
                            }
                        };
                        if (!item.isAsset()) {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            MetadataTask mt = new MetadataTask(callback);
                            trackInfoTask = mt;
                            try {
                                String filename = item.uri;
                                // Asset paths are relative to the playlist folder. Example: folder
                                // "music" and item "a.mp3" open "music/a.mp3"; an empty folder
                                // opens "a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(
                                        filename);
                                mt.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    Runnable r = new Runnable() {
                                        @Override
                                        public final void run() {
                                            // Null info makes showTrackInfo use empty artist,
                                            // album and year, leaving only title and description.
                                            showTrackInfo(item,
                                                    null);
                                        }
                                    };

                                    handler.post(r);
                                }
                            }
                        }
                    }

                } else {
                    // No pending item, as after a recreation where the lookup had already ended:
                    // the progress dialog is removed in a posted message, after this preparation
                    // returns.
                    if (handler != null) {
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        };
                        handler.post(r);
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * grantResults may be empty when the request was interrupted, which counts as a denial; every
     * outcome, including codes passed to the superclass, clears the pending request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PICK_RINGTONE:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingPermissionTrack,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_PICK_NOTIFICATION_SOUND:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingPermissionTrack,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_PICK_ALARM_SOUND:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingPermissionTrack,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Coming back from stopped: an expanded list is expanded again, a saved one is reloaded if
     * under 24 hours old, and other statuses leave the playlist as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio257878_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        configChangePending = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog only while it is showing; otherwise the key
     * is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo",
                    pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View s = trackInfoView
                    .findViewById(R.id.scrollview);
            if (s != null) {
                trackInfoScrollY = s.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",
                trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binding uses the START action with BIND_AUTO_CREATE, which creates the service if needed;
     * the cache service is bound separately. Receivers go through LocalBroadcastManager, so only
     * broadcasts sent inside this process reach them. The final refresh does nothing until the
     * service is bound.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.mivorio.dev665279.app975260.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE",
                    3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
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
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev665279.app975260.Radio257878.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257878.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257878.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257878.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved only when the manager is not already saving or expanding
        // it.
        if (playlistExpandable && !Radio257878_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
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
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Stops the blinker and the position chain and forces the time visible, so the screen does
        // not come back half-blinked.
        blinker.stop();
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(positionUpdater);
        }
        // Cached views are dropped so they are looked up and refreshed on the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A swatch of -1 leaves the controls' background unchanged; the text colour is applied in
     * either case, and -1 there makes applyThemeColor derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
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
     * A named file shared by every activity that uses this name, unlike getPreferences, which
     * saveListPosition and updateList use for this activity's own list position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev665279.app975260.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Precedence: stored preference, then this playlist's mode, then the service's, then
     * SEQUENTIAL. Enum.valueOf throws IllegalArgumentException for a stored name that is no longer
     * a ShuffleMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        String savedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, with NO_POSITION stored as 0, and, when a playlist
     * exists, its playback state and current row.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString(
                                "playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only with a service and a playlist that isSameAs the service's playlist; most UI
     * updates and every AudioServiceReceiver broadcast depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null
                && playlist != null && playlist.isSameAs(audioService
                .getPlaylist()));
    }

    /**
     * Below API level 23 the write-settings permission cannot be withheld at runtime, so it is
     * reported as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a manager reporting
     * PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return !(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expanding the refresh item's action view shows progress; without the item the request is
     * remembered in startProgressWhenReady.
     */
    private void updateRefreshMenu() {
        startProgressWhenReady = (refreshMenuItem == null);
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Returns at once unless the service holds this playlist. The title is set only when no title
     * view is cached, and the position chain is removed before being posted so it never runs twice
     * in parallel.
     */
    private void updatePlaybackUi() {
        if (!(audioService != null && isPlayingCurrentPlaylist())) {
            return;
        }
        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            if (position != -1) {
                setTimeText(TimeFormatter.format(position));
            } else {
                setTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                if (timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(positionUpdater);
                    timeCurrentView.postDelayed(
                            positionUpdater, 1000);
                }
            }
        } else {
            setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The playlist object goes to the manager through its static setLoadedPlaylist rather than in
     * the intent, so it must be set before the SAVE request is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257878.PlaylistManager.action.SAVE", null,
                this, Radio257878_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",
                "Radio257878_playlist.json");
        Radio257878_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist carrying this activity's id and modes, passes the
     * resource array ids to expand from, and asks for a save afterwards; PLAYLIST_EXPANDED then
     * delivers the result. Refresh progress is shown until that broadcast or an expansion error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257878.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio257878_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio257878/radio_playlist_975260_665279_257878";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio257878_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257878_track_files);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257878_track_titles);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257878_track_descriptions);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257878_track_types);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",
                "Radio257878_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        updateRefreshMenu();
    }

    /**
     * Creates the adapter the first time and otherwise swaps its playlist, scrolls to the saved
     * row, then consumes the auto-play request with the same rule as onServiceConnected.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio257878));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isAudioPlaylistSameAsCurrent = playlist
                        .isSameAs(audioService.getPlaylist());
                // Reads as "stopped, or paused on a different playlist", because && binds tighter
                // than ||.
                if (audioService.isStopped() || audioService.isPaused() && !isAudioPlaylistSameAsCurrent) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                playOnStart = false;
            } else if (playOnStart) {
                boolean isAudioPlaylistSameAsCurrent = playlist
                        .isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isAudioPlaylistSameAsCurrent) {
                    playTrack(0);
                }
                playOnStart = false;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {

            } else if ("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR"
                    .equals(action)) {

            }
        }

    }

    /**
     * LOADED and EXPANDED adopt the manager's playlist with repeat OFF and the stored shuffle
     * mode, align it with the service and redraw; NOT_LOADED falls back to expanding from
     * resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev665279.app975260.Radio257878.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean isAudioPlaylistSameAsCurrent = false;
                // Compared against the playlist shown before replacement; a service with no
                // playlist counts as ours, and no service leaves false, so the hand-off below
                // never runs without a service.
                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        isAudioPlaylistSameAsCurrent = audioService
                                .getPlaylist()
                                .isSameAs(playlist);
                    } else {
                        isAudioPlaylistSameAsCurrent = true;
                    }
                }
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist pl = Radio257878_PlaylistManager.getLoadedPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncAudioPlaylist(playlist);
                    updateList();
                    if (cacheBound) {
                        startCacheSync();
                    }
                    // A loaded playlist is saved again once it has been aligned with the service.
                    savePlaylist();
                    if (isAudioPlaylistSameAsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev665279.app975260.Radio257878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev665279.app975260.Radio257878.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isAudioPlaylistSameAsCurrent = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        isAudioPlaylistSameAsCurrent = audioService
                                .getPlaylist()
                                .isSameAs(playlist);
                    } else {
                        isAudioPlaylistSameAsCurrent = true;
                    }
                }
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist pl = Radio257878_PlaylistManager.getLoadedPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncAudioPlaylist(playlist);
                    updateList();
                    if (isAudioPlaylistSameAsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Expansion already saves itself through SAVE_AFTER_EXPANDING, so this branch only
                // hides the progress.
                hideRefreshProgress();
            } else if ("com.mivorio.dev665279.app975260.Radio257878.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.mivorio.dev665279.app975260.Radio257878.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent
                        .getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(statusString);
                    // ERROR_EXPANDING hides the progress and then falls through; the loading and
                    // saving errors change nothing here.
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this activity's playlist, so playback of
     * another playlist does not touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent
                        .getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows pause at once, stops any blinking and resets the time to
                    // 0:00 before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService
                                    .getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // The seek bar is first looked up here; once found, positionUpdater and
                    // POSITION_CHANGED also move it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // A stop clears the title unless it already shows the no_track text.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused keeps the position on screen but makes it blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so each row reflects the new playback state.
                RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION",
                            0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                // Empty text shows no_track. While the service is stopped a non-empty text is
                // blanked unless the title is unset or shows no_track. Example: stopped with title
                // "Song A" and new text "Song B" gives ""; playing gives "Song B".
                String newTitle = intent
                        .getStringExtra("com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");
                if (newTitle == null || newTitle.length() == 0) {
                    newTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState currentState = audioService
                                .getState();
                        if (currentState == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                newTitle = "";
                            }
                        }
                    }
                }
                setTrackTitle(newTitle);
            } else if ("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED"
                    .equals(action)) {

            } else if ("com.mivorio.dev665279.app975260.broadcast.ERROR"
                    .equals(action)) {

                // A playback error message replaces the title; a missing message leaves the title
                // as it was.
                String reason = intent
                        .getStringExtra("com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");
                if (reason != null) {
                    setTrackTitle(reason);
                }
            }
        }
    }

    /**
     * Runs off the main thread against the bound cache service: it clears saved flags whose backup
     * file is gone, turns downloaded entries into saved ones or resets them, starts queued
     * downloads, and marks the playing track's state. The result reports whether any record
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio257878 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (!(owner.playlist == null
                    || owner.audioCacheService == null)) {
                // Read once per run, so a network change during the loop takes effect on the next
                // sync.
                boolean isOnNetwork = NetworkState.isDownloadAllowed();
                if (owner.audioService != null) {
                    boolean isAudioPlaylistSameAsCurrent = owner.playlist
                            .isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentAudioItem;
                    if (isAudioPlaylistSameAsCurrent) {
                        currentAudioItem = owner.audioService
                                .getCurrentItem();
                    } else {
                        // With another playlist in the service, the empty item matches no row, so
                        // no row counts as the current track.
                        currentAudioItem = AudioItem.empty();
                    }
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentAudioItem);
                            if (owner.audioCacheService.isTracked(key)) {
                                CacheItem cacheItem = owner.audioCacheService
                                        .getItem(key);
                                // A saved entry stays saved only when its backup file exists under
                                // the cache path.
                                if (cacheItem.saved) {
                                    boolean copyExists = false;
                                    if (owner.audioCacheService != null
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)) {
                                        File f = new File(
                                                owner.audioCacheService
                                                        .getCachePath(cacheItem.fileName));
                                        if (f.exists()) {
                                            copyExists = true;
                                        }
                                    }
                                    if (!copyExists) {
                                        owner.audioCacheService
                                                .setItemSaved(key, false);
                                        changed = true;
                                    }
                                } else {
                                    // An unsaved DOWNLOADED entry is marked saved when its file
                                    // exists and reset to NONE when it does not; either way it
                                    // counts as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean copyExists = false;
                                        if (owner.audioCacheService != null
                                                && (cacheItem.fileName != null)
                                                && (cacheItem.fileName.length() > 0)) {
                                            File f = new File(
                                                    owner.audioCacheService
                                                            .getCachePath(cacheItem.fileName));
                                            if (f.exists()) {
                                                copyExists = true;
                                            }
                                        }
                                        if (copyExists) {
                                            owner.audioCacheService.setItemSaved(key,
                                                    true);
                                        } else {
                                            owner.audioCacheService
                                                    .setItemStatus(key,
                                                            CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState progress = cacheItem.state;
                                // Queued downloadable, non-live items start downloading only when
                                // downloads are allowed; entries marked playing or streaming that
                                // are not the service's current track of this playlist are set to
                                // STOPPED.
                                if (isOnNetwork && (progress == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            owner.audioCacheService
                                                    .downloadFile(item.uri);
                                        }
                                    }
                                } else if ((progress == CacheItem.CacheState.PLAYING) || (progress == CacheItem.CacheState.STREAMING)) {
                                    if (!isAudioPlaylistSameAsCurrent
                                            || !isCurrentTrack) {
                                        owner.audioCacheService
                                                .setItemStatus(key,
                                                        CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the service; in any other service state the record is left as is.
                            if (isAudioPlaylistSameAsCurrent && isCurrentTrack) {
                                CacheItem.CacheState newState = null;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                owner.audioCacheService.setItemStatus(key, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; no download or playback state is
                    // touched.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (owner.audioCacheService.isTracked(key)) {
                                CacheItem cacheItem = owner.audioCacheService
                                        .getItem(key);
                                if (cacheItem.saved) {
                                    boolean copyExists = false;
                                    if (owner.audioCacheService != null
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)) {
                                        File f = new File(
                                                owner.audioCacheService
                                                        .getCachePath(cacheItem.fileName));
                                        if (f.exists()) {
                                            copyExists = true;
                                        }
                                    }
                                    if (!copyExists) {
                                        owner.audioCacheService
                                                .setItemSaved(key, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean copyExists = false;
                                        if (owner.audioCacheService != null
                                                && (cacheItem.fileName != null)
                                                && (cacheItem.fileName.length() > 0)) {
                                            File f = new File(
                                                    owner.audioCacheService
                                                            .getCachePath(cacheItem.fileName));
                                            if (f.exists()) {
                                                copyExists = true;
                                            }
                                        }
                                        if (copyExists) {
                                            owner.audioCacheService.setItemSaved(key,
                                                    true);
                                        } else {
                                            owner.audioCacheService
                                                    .setItemStatus(key,
                                                            CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean changedResult = (Boolean) result;
            if (isCancelled()) {
                return;
            }
            // Rows are redrawn only for a run that finished and changed something; a cancelled run
            // returns earlier.
            if (changedResult && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
