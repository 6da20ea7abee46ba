/*
 * Shows a list of audio tracks or streams with play, pause and stop controls, and drives playback
 * through a bound AudioService while a bound AudioCacheService keeps records of cached copies. The
 * playlist is either built at once from resource arrays or, when expandable, loaded and expanded
 * by Radio257909_PlaylistManager, whose results come back as local broadcasts handled by
 * PlaylistManagerReceiver. AudioServiceReceiver turns the service's state, position, text and
 * error broadcasts into updates of the title, elapsed time, seek bar and play/pause buttons, but
 * only while the service plays this activity's playlist. onStart binds both services and registers
 * the receivers, and onStop unbinds and unregisters them again. A per-track context menu sets
 * ringtone, notification or alarm sounds after the write-settings and storage permissions are
 * obtained, shares a track, manages downloads and shows track info in dialogs filled by background
 * metadata tasks.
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio257909 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Request codes for permission requests and for startActivityForResult. The ringtone,
     * notification and alarm codes double as the pending sound action kept in pendingRequestCode
     * while permissions are obtained, and setSoundWithStoragePermission switches on them to pick
     * the RingtoneManager type.
     */
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_ALARM = 3;
    private static final int REQUEST_CODE_SYSTEM_SETTINGS = 50;

    /**
     * Group ids of the track context menu. Each item's id carries the track index, so
     * onContextItemSelected reads the action from the group and the track from the id; the two
     * must not be swapped when adding entries.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_TRACK = 14;
    private static final int MENU_GROUP_TRACK_PLAY = 15;
    private static final int MENU_GROUP_STREAM_PAUSE = 16;
    private static final int MENU_GROUP_STREAM_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, the
     * main thread, so Runnables posted from metadata callbacks run their dialog and toast work
     * there.
     */
    private final Handler handler = new Handler();
    int appNameId = -1;
    private static boolean enabled = true;
    private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    /**
     * Track whose info is being fetched. It is set before the progress dialog is shown, read by
     * onPrepareDialog to start the fetch, cleared when the info arrives, fails or is cancelled,
     * and kept across recreation under GettingTrackInfo so a restored activity knows a fetch was
     * under way.
     */
    AudioItem pendingItem;
    private SetRingtoneReceiver ringtoneReceiver;
    private CacheSyncTask cacheSyncTask;

    /**
     * The running metadata fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; null when no fetch runs.
     */
    TrackInfoTask metadataTask;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Last text put into the track title, stored even when no title view exists. It is saved as
     * StatusText and compared with the no_track string to decide whether a stopped player blanks
     * the title.
     */
    private String statusText;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheLoader cacheListener;

    private boolean configChanging;
    /**
     * A sound request waiting on a permission: the request code and the track index, both -1 when
     * nothing waits. They carry the request across the confirm dialog, the system settings screen
     * and the permission result callback, and every exit path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested marks a bind already
     * issued, so onStart does not bind a second time while a connection is still pending. onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Views looked up lazily on first use and cached. onStop drops trackTitleView and progressBar
     * so they are looked up again after a restart.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar progressBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private PlayerType streamMode = PlayerType.STREAM;
    private Playlist playlist;
    private int toolbarColor;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the same toast instead
     * of stacking another.
     */
    private Toast toast = null;
    private int themeColorAlt = -536870913;
    private int themeColor = -536870913;

    /**
     * Feature flags for the context menu. onCreateTrackMenu adds an entry only when its flag is
     * set, and onContextItemSelected checks the same flag again before acting. The ringtone entry
     * also needs a phone radio.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;

    /**
     * True when the playlist comes from Radio257909_PlaylistManager, loaded from its JSON file or
     * expanded from the resource arrays, rather than built directly from the arrays. It is kept
     * across recreation and decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;

    private int rotation = -1;
    /**
     * A track index from the launch intent's AutoPlayTrack extra, or -1. autoPlayFirst asks for
     * track 0 on a fresh launch that did not come from a notification. onServiceConnected and
     * updateTrackList both consume them, whichever first sees both the playlist and the service.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog and refilled in
     * onPrepareDialog each time the dialog is shown.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog, kept in fields so onSaveInstanceState can store them and
     * a recreated activity can refill the dialog without fetching again.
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
     * needRefreshAction keeps the refresh item in the options menu and is set for expandable
     * playlists. refreshPending records an expansion started before the menu existed, so
     * onCreateOptionsMenu can expand the action view as soon as refreshItem is found.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    private boolean refreshPending;

    // Fixed feature switches of this build.
    private static boolean isDownloadEnabled() {
        return false;
    }

    private static boolean showsElapsedTime() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean isAutoPlayEnabled() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is checked through the static helper shared by all instances of this
        // activity, with the key "material".
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Settings file named after AudioActivity rather than this class. REPEAT_MODE and
     * PLAYLIST_MODE live here, while the list position is written through getPreferences, which is
     * private to this activity class.
     */
    private SharedPreferences getSettings() {
        return this.getSharedPreferences("com.mivorio.dev665279.app975260.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the saved PLAYLIST_MODE first, then the playlist's own mode, then the service's,
     * then SEQUENTIAL. For example, with nothing saved, no playlist and a service in SHUFFLE,
     * SHUFFLE comes back. A saved string that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException, and an existing playlist with a null mode gives null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String savedMode = this.getSettings().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    @Override
    public void onItemClick(int index) {
        // Negative indices are ignored, so a row click without a valid position never reaches
        // playTrack.
        if (index < 0) return;

        this.playTrack(index);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * playback state name and current index when a playlist exists. updateTrackList reads
     * listIndex back to restore the scroll. It runs from onPause and before a refresh replaces the
     * list.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the position is on disk before onPause or
                    // the refresh continues.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Lowercases "Radio" and appends a suffix, giving "radio_event".
     */
    private static String getEventName() {
        return ("Radio").toLowerCase() + "_event";
    }

    /**
     * True only when both the service and the playlist exist and Playlist.isSameAs matches the
     * service's list with ours. The broadcast receiver, the button states and updatePlaybackUi all
     * use it as a gate, so another screen's playback never shows here.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null
                && this.playlist != null
                && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 the WRITE_SETTINGS permission is granted at install time, so true is returned;
     * from API 23 on, Settings.System.canWrite asks the system for the user's choice.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Looks the time view up lazily and silently ignores the text when the layout has no
     * time_current view.
     */
    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Records the text in statusText before touching the view, so the title is still saved and
     * restored even when the layout has no track_title view.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * True when the device reports a phone radio, and also when no TelephonyManager is available.
     * It hides the ringtone menu entry and makes setSoundForTrack refuse ringtones on devices of
     * type PHONE_TYPE_NONE.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Receives the audio service's local broadcasts registered in onStart and maps each action
     * onto the title, time, seek bar, buttons and list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are dropped before any action is read, so this
            // screen's controls only follow its own playback.
            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);
                // The state extra must be the name of an AudioService.PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(newState)) {
                    // Stopped resets the seek bar and time to 0:00, shows the play button, stops
                    // the blinking and leaves the time visible, and blanks the title unless it
                    // already shows no_track.
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar == null) {
                            setTimeText("0:00");
                        } else {
                            progressBar.setProgress(0);
                            setTimeText("0:00");
                        }
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The no_track text is kept so the empty-state message stays; any other
                        // leftover title is cleared.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's now playing text and the pause button, and
                    // resets the position to zero while the stream or file opens.
                    case Preparing:
                        if (Radio257909.this.audioService != null) {
                            setTrackTitle(Radio257909.this.audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (Radio257909.this.blinkTimer != null && Radio257909.this.timeCurrentView != null) {
                            blinkTimer.stop();
                            Radio257909.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (Radio257909.this.progressBar != null) {
                            Radio257909.this.progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Playing goes through updatePlaybackUi, which refreshes time and title and
                    // restarts the one-second progress loop, then shows the pause button and stops
                    // blinking.
                    case Playing:
                        isDownloadEnabled();
                        showsElapsedTime();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the blink timer, whose runnable
                    // toggles the time view between visible and invisible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows of the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra defaults to 0; without a seek bar only the time text
                // follows it.
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    showsElapsedTime();
                    int position = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String text = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track. While the service is stopped, non-empty
                // text is replaced by an empty title unless the title currently shows no_track, in
                // which case the new text is shown.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
            } else if ("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");
                // Only a non-null error message replaces the title; a null one leaves the current
                // title.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }


    /**
     * Connection to the bound AudioService. When it connects it refreshes the controls, hands over
     * or adopts the playlist, and runs any pending autoplay request.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service instance through serviceRef.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            showsElapsedTime();
            updatePlaybackUi();

            // A service already paused on this playlist produced its Paused broadcast before this
            // activity was listening, so the blinking is started here instead.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // If the service has no playlist or an empty one, it gets ours. If it already plays an
            // equal one, this activity adopts the service's instance so both share the current
            // index and state, and the adapter switches to it. A different playlist in the service
            // is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // The same value 3 is sent as the PLAYER_TYPE extra in the play intents of
                    // this activity.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isAutoPlayEnabled());
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isAutoPlayEnabled());
                    isAutoPlayEnabled();
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                isAutoPlayEnabled();

                // A track index from the launch intent wins over autoplay of the first track. Both
                // are cleared, so autoplay happens at most once per launch. Either plays only if
                // the service is stopped, or paused on some other playlist.
                boolean canPlayNow = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (canPlayNow) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (canPlayNow) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it calls switchFile with audio_cache.dat and
     * requestLoad with Radio257909_cache.dat, then starts a CacheSyncTask to check the playlist's
     * records against the files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.requestLoad("Radio257909_cache.dat");
            isAutoPlayEnabled();
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
            isAutoPlayEnabled();
        }
    };

    /**
     * Sets the playlist's current index, then, if the adapter has an item at that index and a
     * service reference exists, gives the service this playlist and starts its play action with
     * TRACK_INDEX. Without an item or a service nothing starts, though the index has already
     * moved.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, Radio257909.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", index);
            // startService keeps the service running apart from this activity's binding, so
            // playback continues after onStop unbinds.
            startService(intent);
            // Dropping the cached title view makes updatePlaybackUi set the title again from the
            // service's now playing text.
            trackTitleView = null;

            // audioService can outlive the binding, since onStop clears serviceBound but not
            // audioService, so this path binds again; onServiceConnected then refreshes the
            // controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Polls the service once and reposts itself 1000 ms later while the service plays, so the loop
     * ends by itself once isPlaying turns false. A position of -1 shows 0:00, and with a seek bar
     * -1 is also passed to setProgress.
     */
    private Runnable progressRunner = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);

                        String durationText = TimeFormatter.format(position);
                        setTimeText(durationText);
                    }
                    else {
                        progressBar.setProgress(position);
                        setTimeText("0:00");
                   }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressRunner, 1000);
                    }
                } else {
                    showsElapsedTime();
                    int position = audioService.getPosition();
                    if (position != -1) {
                        String timeText = TimeFormatter.format(position);
                        setTimeText(timeText);
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunner, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the time view between visible and invisible. The Paused broadcast starts it,
     * and Stopped, Preparing and Playing stop it and force the view visible again; onDestroy stops
     * it as well.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Visibility for the next blink tick; it starts false, so the first tick hides the time view
     * and the second shows it.
     */
    private boolean blinkState = false;

    /**
     * Routes the control buttons. Play, pause and stop are sent to the service as started intents
     * and only act when a service reference exists; previous and next fall back to moving the
     * local list when the service plays something else.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service and starts at its current index, or at index
            // 0 when there is no playlist.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, Radio257909.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio257909.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio257909.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                String text;
                // Only SEQUENTIAL turns into SHUFFLE; any other value, null included, turns into
                // SEQUENTIAL, and each change shows its toast.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    text = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, text);
                } else {
                    text = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, text);
                }
            } else if (id == R.id.indicator_repeat) {
                String text;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist or a
                // null mode it starts from OFF, so the first tap selects ONE_TRACK, and
                // setRepeatMode still saves the mode and tells the service.
                switch (this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        text = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, text);
                        break;
                    case ONE_TRACK:
                        text = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, text);
                        break;
                    case ALL_TRACKS:
                        text = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, text);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles the storage permission requested by setSoundWithStoragePermission. A grant applies
     * the pending sound to pendingTrackIndex; a denial or an empty result, which a cancelled
     * request delivers, does nothing. The pending request is cleared in every case, including
     * codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Runs after the system write-settings screen closes. If the permission now holds and a
     * request still waits, the storage permission step follows; otherwise the pending request is
     * dropped. Every result, this code included, also reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_SYSTEM_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setSoundWithStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * First permission step of setting a sound. It remembers the request, then asks the user to
     * confirm before opening the system screen for this package's write-settings permission, and
     * onActivityResult continues from there. The negative button, any other button and cancelling
     * all drop the pending request.
     */
    private void setSoundWithSettingsPermission(int requestCode, final int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the system open the write-settings page of
                                // this app directly rather than a list of apps.
                                intent.setData(Uri.parse("package:com.mivorio.dev665279.app975260"));
                                startActivityForResult(intent, REQUEST_CODE_SYSTEM_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );

    }

    /**
     * Builds the context menu for one row. Each item carries the row index as its id and the
     * action as its group; an invalid index or a missing playlist returns before anything is
     * added. A null item gets only the generic header and no info entry.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        if (playlist == null) return;
        if (!playlist.isValidIndex(index)) return;

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs both its flag and a phone radio, while notification, alarm and
        // share depend only on their flags.
        if (ringtoneMenuEnabled && hasPhoneService()) {
            menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes the group and track index set in onCreateTrackMenu. An item id of -1 has no
     * track and goes to the superclass. Cases that break out of the switch still reach the final
     * return true, so the event counts as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) return super.onContextItemSelected(item);
        int group = item.getGroupId();

        Intent intent = null;

        switch (group) {
            case MENU_GROUP_TRACK_INFO: {
                // Starts the info flow: showing the progress dialog makes onPrepareDialog start
                // the fetch for pendingItem. The event counts as handled even when no playlist or
                // item exists.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_PROGRESS_REMOTE_INFO);
                    }
                }
                return true;
            }
            case MENU_GROUP_TRACK:
            case MENU_GROUP_TRACK_PLAY:
                this.playTrack(index);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            case MENU_GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // The write-settings permission is needed first; the storage permission is
                    // then checked in setSoundWithStoragePermission, and setSoundForTrack runs
                    // last. The notification and alarm groups follow the same chain with their own
                    // request codes.
                    if (canWriteSettings()) {
                        setSoundWithStoragePermission(REQUEST_CODE_RINGTONE, index);
                    } else {
                        setSoundWithSettingsPermission(REQUEST_CODE_RINGTONE, index);
                    }
                    return true;
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithStoragePermission(REQUEST_CODE_NOTIFICATION, index);
                    } else {
                        setSoundWithSettingsPermission(REQUEST_CODE_NOTIFICATION, index);
                    }
                    return true;
                }
                break;
            case MENU_GROUP_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithStoragePermission(REQUEST_CODE_ALARM, index);
                    } else {
                        setSoundWithSettingsPermission(REQUEST_CODE_ALARM, index);
                    }
                    return true;
                }
                break;
            // Stop and pause act only on the row that is the current track of the playlist the
            // service plays; any other row breaks out and still counts as handled.
            case MENU_GROUP_STREAM_STOP:
                if (audioService != null && playlist != null) {
                    boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                    if (playingThis && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case MENU_GROUP_STREAM_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                    if (playingThis && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Clears the saved progress of the row. For the current track of the playing list the
            // service also rewinds; for other rows only the cache record changes. Rows are redrawn
            // only when an adapter exists.
            case MENU_GROUP_RESET:
                if (audioService != null && playlist != null) {
                    boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                    boolean updated = false;
                    if (playingThis && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Only downloadable items that are not live streams download, through the bound cache
            // service, or through a DOWNLOAD intent with AUTOPLAY false when that service is not
            // bound.
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                            return true;
                        } else {
                            intent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Builds a PendingIntent that starts AudioService's play action for this row, carrying
            // the playlist id, the manager prefix, the title and a second PendingIntent that
            // reloads the playlist file, and passes it with the download request.
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code, because matching ignores
                        // extras and flags 0 would otherwise hand back an earlier PendingIntent
                        // with another track's extras.
                        int uniqueId = RequestCodes.next();
                        Playlist pl = playlist;
                        String text = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                        if (pl != null) {
                            playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_ID", pl.id);
                        }
                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX", Radio257909_PlaylistManager.getPrefix());
                        if (text != null && !text.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TITLE", text);
                        }
                        // A fixed list is saved here, as the load intent reads its file.
                        if (!playlistExpandable) {
                            savePlaylist();
                        }
                        Intent loadIntent = Radio257909_PlaylistManager.createLoadIntent(this, "Radio257909_playlist.json");
                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, uniqueId, playIntent, 0);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            // Deletes the cached copy through the bound cache service, or through a DELETE intent
            // when that service is not bound.
            case MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            // Shares the text from formatNowPlaying for the row as plain text; a missing playlist
            // or item shows a toast instead and nothing is sent.
            case MENU_GROUP_SHARE:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String title = formatNowPlaying(audioItem);
                            // Falls back to the app name when there is no text.
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(Radio257909.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio257909.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Groups not listed here go to the superclass, unlike the listed ones, which end in
            // return true.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Second permission step of setting a sound. With storage permission granted the sound is
     * applied at once and the request cleared. Otherwise the permission is requested with
     * requestCode, after an explanation dialog when the system says a rationale should be shown,
     * and onRequestPermissionsResult finishes the job.
     */
    private void setSoundWithStoragePermission(int requestCode, final int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingRequestCode, set at the top of this method,
                                        // so the permission result maps back to the right sound
                                        // type.
                                        ActivityCompat.requestPermissions(Radio257909.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode
                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
            }
        } else {
            switch (requestCode) {
                case REQUEST_CODE_RINGTONE:
                    setSoundForTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_NOTIFICATION:
                    setSoundForTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_ALARM:
                    setSoundForTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Builds the share text for an item. For example, title Song, artist A, no album and year 1999
     * give Song (A, 1999); a remote item then gets a space and its uri. With no title the uri
     * alone is used, and with neither the text stays empty. The result is wrapped in the
     * listening_to string.
     */
    private String formatNowPlaying(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                text = item.title;
                // The bracket appears only when at least one of artist, album or year is
                // non-empty, and the parts present are joined by commas in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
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
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Handles the playlist manager's broadcasts. A loaded or expanded list replaces the current
     * one, a failed load starts an expansion, and an expansion error collapses the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev665279.app975260.Radio257909.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old one: true when the service has no list or plays the list this
                // screen showed.
                boolean updatePlayer = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)) ;
                // The new list keeps the repeat mode of the list it replaces and takes the shuffle
                // mode from getShuffleMode, so a reload does not reset either.
                Playlist.RepeatMode repeatMode = repeatModeForLoad();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio257909_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist copies the service's current index and state into the
                    // new list before updateTrackList shows it, so the current row is marked from
                    // the start.
                    syncServicePlaylist(playlist);
                    updateTrackList();
                    if (cacheBound) {
                        startCacheSync();
                    }
                    // The loaded list is written back through setLastPlaylist and the SAVE action,
                    // after the cache records are checked when the cache service is bound.
                    savePlaylist();
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isDownloadEnabled();
                    showsElapsedTime();
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                    isAutoPlayEnabled();
                }
            } else if ("com.mivorio.dev665279.app975260.Radio257909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded from the file is rebuilt by expanding the
                // resource arrays; the expansion ends in PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev665279.app975260.Radio257909.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updatePlayer = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)) ;
                Playlist.RepeatMode repeatMode = repeatModeForLoad();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio257909_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateTrackList();
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isAutoPlayEnabled();
                }
                // The refresh action view is collapsed even when the manager had no playlist to
                // hand over.
                hideRefreshMenu();
            } else if ("com.mivorio.dev665279.app975260.Radio257909.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev665279.app975260.Radio257909.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus errorStatus = null;
                String statusName = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must be the name of a PlaylistStatus constant, or valueOf
                    // throws IllegalArgumentException.
                    errorStatus = PlaylistStatus.valueOf(statusName);
                    switch (errorStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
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
            isAutoPlayEnabled();
        }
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
     * Maps a RingtoneManager type to its display name for the toasts. Any other type throws
     * IllegalArgumentException, so callers pass only ringtone, notification or alarm.
     */
    private String getSoundTypeName(int soundType) {
        int name;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                name = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(name);
    }

    /**
     * Last step of setting a sound. It needs mounted external storage, a valid index and an item
     * that is not a live stream, and ringtones also need a phone radio; then the item, the
     * playlist folder and the type go to SetRingtoneService. Each failed check shows a toast
     * instead.
     */
    private void setSoundForTrack(final int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio257909.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Radio257909.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Radio257909.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio257909.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio257909.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the screen, restores saved state, reads the autoplay extras, and either starts
     * loading the playlist through the manager or builds it from resources, before setting the
     * volume stream, the ad banner and the tint colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Radio257909_activity_title);

        // The controls layout is inflated into the stub before the buttons are looked up, so
        // findViewById can find views the stub adds; a stub whose inflate returns null is hidden.
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps its own root id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter content changes do not change the list's
        // own size, which spares a layout pass.
        this.recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean getTrackInfo = false;
        // A restored pendingItem means a fetch was under way, so getTrackInfo is set; together
        // with showingTrackInfo it decides the max age passed to loadPlaylist below.
        if (savedInstanceState != null) {
            getTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = getTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                getTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        boolean launchedFromNotification = false;
        if (intent != null) {
            // The AutoPlayTrack extra is read only on a fresh start, so recreating the activity
            // does not play the track again.
            this.autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = (savedInstanceState == null) && !launchedFromNotification;

        // While the manager is still loading or expanding, no new request is sent; its broadcast
        // will deliver the list. Expandability is computed only on a fresh start because a
        // restored state already holds it.
        if (Radio257909_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio257909_track_types, R.array.Radio257909_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio257909_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio257909_track_types, R.array.Radio257909_track_files);
            if (playlistExpandable) {
                this.needRefreshAction = true;
                // The max age is 86,400,000 ms, that is 24 hours; 0 is passed while track info is
                // shown or being fetched.
                loadPlaylist(!showingTrackInfo && !getTrackInfo ? 86400000L : 0L);
            } else {
                // A fixed playlist is built at once from the resource arrays with the saved
                // shuffle mode and repeat OFF, and shown immediately without any manager
                // broadcast.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio257909/radio_playlist_975260_665279_257909";
                builder = builder.fromResources(this, R.array.Radio257909_track_files, R.array.Radio257909_track_titles, R.array.Radio257909_track_descriptions, R.array.Radio257909_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                this.playlist = builder.build();
                this.updateTrackList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)this.getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 means no palette colour yet, so applyThemeColor takes the text colour of the toolbar
        // theme.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Checks the cache records of the playlist's items against the files on disk, in place of a
    // check that is still running
    private void startCacheSync() {
        if (this.cacheSyncTask != null) {
            // cancel(true) may interrupt the old task, and its loops also check isCancelled
            // between items, so only the newest pass redraws rows.
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        // The owner is set before execute, since doInBackground reads the playlist and both
        // services through it.
        this.cacheSyncTask.owner = this;
        this.cacheSyncTask.execute();
    }

    /**
     * Hands the loaded playlist to the audio service, keeping the current track and playback
     * state when the service already plays an equal playlist.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // A service list that matches ours needs no index change. A different instance of
                // the same list carries its current index over: the service's index if its item is
                // still the current item, else the current item found in the new list by identity,
                // then by uri. An unrelated service list returns early and is kept.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state whenever the service has a list,
                // matching or not.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Binds the audio and cache services and registers the three local receivers; each receiver
     * field is non-null exactly while its receiver is registered, as onStop unregisters and nulls
     * them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamMode = PodcastPreferences.getPlayerType(this);
        // The bind uses the service's START action with PLAYER_TYPE 3, and bindRequested blocks a
        // second bind while this one is pending.
        if (!serviceBound && !bindRequested) {
            this.bindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                this.broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.Radio257909.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257909.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257909.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257909.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // Uses an audioService kept from an earlier binding, if any; without one nothing changes
        // until onServiceConnected.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding it, cancels the
     * cache check, unbinds both services, unregisters the receivers and stops the progress loop.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio257909_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbind from the audio service
        if (this.serviceBound) {
            unbindService(playbackConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        // Unregister broadcast receivers
        if (audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Stops the progress loop posted on the time view, so it does not keep polling while the
        // activity is stopped.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunner);
        }
        // Cached views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        progressBar = null;
        this.hideRefreshMenu();
    }

    /**
     * Does nothing unless the service plays this playlist. With a track it shows the position, or
     * 0:00 for -1, and restarts the progress loop while playing; removing the callback first keeps
     * a single loop running. The buttons then follow isPlaying.
     */
    private void updatePlaybackUi() {
        if ((audioService != null) && this.isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String text;
                if (position != -1) {
                    text = TimeFormatter.format(position);
                    setTimeText(text);
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressRunner);
                    timeCurrentView.postDelayed(progressRunner, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when the caller says playing and the
     * service plays this list, so playback of another list shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Seeds the manager with a list built from the same path, id and modes as the fixed list in
     * onCreate but without the resource arrays, then asks it to expand those arrays and save the
     * result to the JSON file. The answer arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257909.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio257909_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio257909/radio_playlist_975260_665279_257909";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio257909_PlaylistManager.setLastPlaylist(builder.build());


        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257909_track_files);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257909_track_titles);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257909_track_descriptions);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257909_track_types);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257909_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenu();
    }

    /**
     * Update current track list. Call this method whenever the data set changes.
     */
    private void updateTrackList() {
        if (this.recyclerView == null) return;

        // The adapter is created once with this activity as its click and menu listeners; later
        // calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio257909));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Scrolls back to the row savePosition stored, or to 0 when nothing was stored.
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

        // Resume track
        if (this.playlist != null && this.audioService != null) {
            // Autoplay here covers a playlist that arrives after the service connected; whichever
            // of this method and onServiceConnected sees both first consumes the request.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||. Play if the service is stopped, or if it is paused on
                // some other playlist. A service paused on this same list stays paused.
                boolean canPlayNow = audioService.isStopped() || audioService.isPaused() && !samePlaylist;

                if (canPlayNow) {
                    this.playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean samePlaylist = this.playlist.isSameAs(audioService.getPlaylist());
                boolean canPlayNow = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                if (canPlayNow) {
                    this.playTrack(0);
                }
            } else {
                return;
            }
            // Reached after both autoplay branches, so the first-track request is dropped even
            // when playback could not start now.
            autoPlayFirst = false;
        }

    }

    /**
     * Asks the manager to write the current list to Radio257909_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257909.PlaylistManager.action.SAVE", null,
                this, Radio257909_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257909_playlist.json");
        // The playlist goes to the manager through setLastPlaylist, not the intent, and is set before
        // the save request is started.
        Radio257909_PlaylistManager.setLastPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read Radio257909_playlist.json with the given maximum age; the result
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long expiryTimeMillis) {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257909.PlaylistManager.action.LOAD", null,
                this, Radio257909_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257909_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryTimeMillis);

        this.startService(intent);
    }

    /**
     * Falls back to OFF when there is no playlist or its mode is null.
     */
    private Playlist.RepeatMode repeatModeForLoad() {
        return (this.playlist != null && this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Applies the mode to the service, the local list and REPEAT_MODE in the settings, then shows
     * the message when it is non-empty; menu choices pass null and show nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences settings = this.getSettings();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Expands the refresh action view, or records refreshPending when the menu does not exist yet,
     * so onCreateOptionsMenu expands it once refreshItem is found.
     */
    private void updateRefreshMenu() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void hideRefreshMenu() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Sets the mode on our list and on the service's list, which may be the same object, and saves
     * PLAYLIST_MODE, which getShuffleMode reads before anything else.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences settings = this.getSettings();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is pinned to the action bar with its icon, or removed when the share
        // action is off.
        if (shareActionVisible) {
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

        // The refresh item is kept only for expandable playlists; an expansion started earlier
        // expands its action view now.
        if (needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshPending) {
                updateRefreshMenu();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that do not set handled fall through to the superclass. The shuffle items change the
     * mode and then still reach the superclass, since they leave handled false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String text;
        int menuId = item.getItemId();
        switch (menuId) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                text = "";
                // Prefers what the service is playing and adds the URL for streams. Next comes the
                // playlist's current item, and last the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String playing = audioService.getNowPlayingText();
                    if (playing != null && playing.length() > 0 && !playing.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, playing);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (this.playlist != null && playlist.getCurrentIndex() != -1) {
                    text = formatNowPlaying(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Saves the scroll position first, since the expansion replaces the list and
            // updateTrackList scrolls back to the stored row.
            case R.id.refresh:
                this.savePosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * cancelling with back or an outside touch calls the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Empty or null messages are skipped; otherwise the single toast's text is replaced and shown
     * again.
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
     * A background of -1 means no swatch colour and leaves the controls' background; the
     * foreground goes to applyThemeColor, which also treats -1 as a request for the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int foreground) {
        if (background != -1) {
            this.toolbarColor = background;
            LinearLayout aboveList = (LinearLayout)this.findViewById(R.id.music_controls);
            if (aboveList != null) {
                aboveList.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(foreground);
    }

    /**
     * With -1 the text colour of the toolbar theme is used when the theme attribute resolves;
     * otherwise themeColor keeps its previous value. themeColorAlt gets the theme's accent colour
     * from ThemeUtils, given themeColor, and themeColor tints the buttons and the title and time
     * texts.
     */
    private void applyThemeColor(int fromPalette) {
        if (fromPalette == -1) {
            int themeResource = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResource != 0) {
                fromPalette = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResource));
                themeColor = fromPalette;
            }
        } else {
            themeColor = fromPalette;
        }
        themeColorAlt = themeColor;
        int themeResource = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeResource != 0) {
            themeColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResource), themeColor);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }
        TextView timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(themeColor);
        }
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stores the pending item, the track info, the refresh flags, the expandable flag and the
     * title, so onCreate can rebuild them. The scroll offset is read from the dialog only while it
     * is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        if (this.pendingItem != null) {
            outBundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        outBundle.putString("LastBad7Html", lastBadHtml);
        outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null ) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outBundle.putString("TrackInfoTitle", trackInfoTitle);
        outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        outBundle.putString("TrackInfoArtist", trackInfoArtist);
        outBundle.putString("TrackInfoYear", trackInfoYear);
        outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outBundle.putString("TrackInfoDescription", trackInfoDescription);
        outBundle.putBoolean("StartProgressWhenActionReady", refreshPending);
        outBundle.putBoolean("NeedRefreshAction", needRefreshAction);
        outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outBundle.putString("StatusText", statusText);
    }

    /**
     * True for a non-null value that differs from lastBadHtml; onPrepareDialog calls it with
     * stream uris to decide whether stream stats are fetched.
     */
    private boolean hasNewHtml(String newHtml) {
        return (newHtml != null && !newHtml.equals(lastBadHtml));
    }

    /**
     * Clears the fetch state, then posts the dialog work to the handler so it runs on the main
     * thread whatever thread delivered the callback.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio257909.this.removeDialog(DIALOG_PROGRESS_REMOTE_INFO);
                    String shoutcast = "";
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        String songTitle = streamInfo.getSongTitle();
                        // With stream stats the title gains the current song after a blank line,
                        // using the system line separator, and the shoutcast text lists status,
                        // listeners, peak, maximum and bitrate one per line.
                        if (songTitle.length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + songTitle;
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        shoutcast = getString(streamInfo.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * For the info dialog, each section of artist, album, year, shoutcast and description is shown
     * only when its text is non-empty; otherwise its heading, line and text are set to GONE. For
     * the progress dialog it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String title = trackInfoTitle;
                // A missing or empty title shows the track_has_no_title text instead.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.track_has_no_title);
                }
                titleText.setText(title);
            }

            View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeader != null) {
                    artistHeader.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeader != null) {
                    artistHeader.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeader = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeader != null) {
                    albumHeader.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeader != null) {
                    albumHeader.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeader = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeader != null) {
                    yearHeader.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeader != null) {
                    yearHeader.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeader != null) {
                    shoutcastHeader.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeader != null) {
                    shoutcastHeader.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeader != null) {
                    descriptionHeader.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // Posted so the scroll runs after layout, restoring the offset saved in
                    // onSaveInstanceState; a fresh info dialog starts at 0.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeader != null) {
                    descriptionHeader.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_PROGRESS_REMOTE_INFO) {
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (hasNewHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onInfoReady(StreamInfo info) {
                                metadataTask = null;
                                showTrackInfo(audioItem, info);
                            }

                            @Override
                            public void onError(String error) {
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(Radio257909.this, R.string.error_unable_to_get_track_metadata, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        metadataTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    pendingItem = audioItem;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onInfoReady(StreamInfo info) {
                            metadataTask = null;
                            showTrackInfo(audioItem, null);
                        }

                        @Override
                        public void onError(String error) {
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(Radio257909.this, R.string.error_unable_to_get_track_metadata, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    };
                    if (audioItem.isAsset()) {
                        MetadataTask assetTask = new MetadataTask(listener);
                        metadataTask = assetTask;
                        try {
                            String filename = audioItem.uri;
                            // A non-empty playlist folder is prefixed to the asset name; for
                            // example folder music and uri a.mp3 open music/a.mp3.
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !("".equals(folder))) {
                                filename = folder + '/' + filename;
                            }
                            AssetFileDescriptor descriptor = this.getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(Radio257909.this, R.string.error_unable_to_get_track_metadata, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        metadataTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // Without a pending item there is nothing to fetch, so only the error toast
                // appears.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Radio257909.this, R.string.error_unable_to_get_track_metadata, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS_REMOTE_INFO = 3;
    /**
     * Saved and restored under LastBad7Html; hasNewHtml compares each stream uri against it.
     */
    volatile String lastBadHtml;


    /**
     * Managed dialogs are created once per id and reused by showDialog, while onPrepareDialog
     * refills them each time. The progress dialog's cancel listener stops the running task and
     * removes the dialog, so the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case DIALOG_PROGRESS_REMOTE_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS_REMOTE_INFO);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Saves the list position whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Back from a stop with an expandable list, the manager's stored status decides the next step:
     * EXPANDED runs the expansion again and SAVED reloads the file with a 24-hour max age; other
     * states do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio257909_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Background pass over the playlist that reconciles the cache records with the files on disk
     * and, when the audio service exists, with what it plays. onPostExecute redraws the rows when
     * anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio257909 owner;

        @Override
        protected void onPostExecute(Object o) {
            Boolean result = (Boolean)o;
            // A cancelled pass does not redraw, so a task replaced by startCacheSync leaves the
            // list to the newest one.
            if (!this.isCancelled() && result && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] args) {
            Playlist ownerPlaylist = owner.playlist;
            boolean updated = false;
            if (ownerPlaylist != null && owner.cacheService != null) {
                // The network check is made once per pass and gates starting queued downloads.
                boolean allowDownloads = NetworkState.isDownloadAllowed();
                if (owner.audioService != null) {
                    boolean usingPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another list, currentItem is AudioItem.empty(), which
                    // isSameAs compares against each item, and no item counts as current.
                    AudioItem currentItem = usingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    for (int index = 0; index < size && !this.isCancelled(); index++) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String filename = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (owner.cacheService.isTracked(filename)) {
                                CacheItem cacheItem = owner.cacheService.getItem(filename);
                                // A saved record whose file is gone is marked unsaved; a record
                                // without a file name counts as missing.
                                if (cacheItem.saved) {
                                    boolean fileAvailable = false;
                                    if (owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(owner.cacheService.getCachePath(cacheItem.fileName));
                                        fileAvailable = file.exists();
                                    }
                                    if (!fileAvailable) {
                                        owner.cacheService.setItemSaved(filename, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileAvailable = false;
                                    if (owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(owner.cacheService.getCachePath(cacheItem.fileName));
                                        fileAvailable = file.exists();
                                    }
                                    if (fileAvailable) {
                                        owner.cacheService.setItemSaved(filename, true);
                                    } else {
                                        owner.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading when the network allows and the
                                // item is downloadable and not a live stream. PLAYING or STREAMING
                                // records of anything but the current track of the playing list
                                // become STOPPED.
                                if (allowDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()){
                                        owner.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!usingPlaylist || !isCurrent)) {
                                    owner.cacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused. When it is neither, continue
                            // leaves the record as it is and moves to the next item.
                            if (usingPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        service = owner.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = owner.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = owner.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(filename, newState);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run. A record counts as
                    // updated when a saved file vanished or a DOWNLOADED record was resolved;
                    // saved records with their file present are skipped.
                    int size = owner.playlist.size();
                    for (int index = 0; index < size && !this.isCancelled(); index++) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String filename = item.uri;
                            if (owner.cacheService.isTracked(filename)) {
                                CacheItem cacheItem = owner.cacheService.getItem(filename);
                                if (cacheItem.saved) {
                                    boolean fileAvailable = false;
                                    if (owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(owner.cacheService.getCachePath(cacheItem.fileName));
                                        fileAvailable = file.exists();
                                    }
                                    if (fileAvailable) {
                                        continue;
                                    }
                                    owner.cacheService.setItemSaved(filename, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean fileAvailable = false;
                                    if (owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(owner.cacheService.getCachePath(cacheItem.fileName));
                                        fileAvailable = file.exists();
                                    }
                                    if (fileAvailable) {
                                        owner.cacheService.setItemSaved(filename, true);
                                    } else {
                                        owner.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            // The result is boxed as a Boolean, which onPostExecute unboxes to decide on a redraw.
            return new Boolean(updated);
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels a running metadata fetch and stops the blink timer before the superclass finishes
     * the teardown.
     */
    @Override
    protected void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Both analytics title and type are fixed for this screen; the title comes from the same
     * string used for the toolbar.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257909_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

}
