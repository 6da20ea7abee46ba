/*
 * Shows a list of audio tracks, lets the user play, pause, stop and step through them through a
 * bound AudioService, and offers per-track actions: track info, sharing, ringtone setting and
 * cache downloads. onStart binds the audio and cache services and registers three local broadcast
 * receivers; onStop saves, cancels, unbinds and unregisters them in turn. The playlist is either
 * built at once from resource arrays or loaded and expanded by Radio257931_PlaylistManager, which
 * reports back through PLAYLIST_* broadcasts. Whichever of onServiceConnected and
 * refreshPlaylistAdapter first sees both a playlist and a bound service carries out a pending
 * autoplay request. Ringtone requests pass through the write-settings check, then the storage
 * permission, keeping pendingRequestCode and pendingTrackIndex across the dialogs.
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
 * Activity that contains a list of audio files that the user can select to play.
 */
public class Radio257931 extends MivorioActivity
                            implements View.OnClickListener,
                            PlaylistAdapter.ItemClickListener,
                            PlaylistAdapter.TrackMenuListener {

    private static final int REQUEST_CODE_WRITE_CHECK = 50;

    private static boolean initialized = true;

    /**
     * Static, so one helper serves every instance of this activity; isParentReachable asks it with
     * this activity and the "material" key.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Assigned in onCreate before any other method here reads it. Its adapter is a PlaylistAdapter
     * that refreshPlaylistAdapter creates on first use and later only feeds a new playlist.
     */
    protected RecyclerView recyclerView;
    /**
     * Read by savePlaybackState for the first fully visible row and by refreshPlaylistAdapter to
     * scroll back to that row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Taken from the binder in onServiceConnected. onStop unbinds without clearing it, so it keeps
     * its last value until onDestroy sets it to null; nearly every caller still checks it for
     * null.
     */
    private AudioService audioService;

    /**
     * Non-null exactly while registered: onStart creates and registers it only when null, and
     * onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;

    // Sets ringtones, notification sounds, and alarm sounds
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Same lifecycle as audioReceiver: created and registered in onStart, unregistered and nulled
     * in onStop. It listens for the playlist manager's load, expand, save and error broadcasts.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Fetched in onCreate, which always runs before onStart registers the receivers with it. All
     * three receivers here use local broadcasts only.
     */
    private LocalBroadcastManager broadcastManager;

    // The text to display in the title bar
    private String statusText;

    /**
     * Holds the last color that onToolbarSwatchReady received other than -1. The footer's
     * background is set to it.
     */
    private int toolbarColor;

    /**
     * Set when the refresh progress is asked for before the options menu exists.
     * onCreateOptionsMenu then shows the progress. It is saved and restored with the instance
     * state, so the request survives recreation.
     */
    private boolean progressWhenReady;
    /**
     * True when the playlist is expandable. onCreateOptionsMenu keeps the refresh item only when
     * this is set and removes it otherwise.
     */
    private boolean needRefreshAction;

    // Menu action to show progress meter
    private MenuItem refreshMenuItem;

    /**
     * Result of Playlist.isExpandable over the track type and file arrays. When true, the list
     * comes from the playlist manager's file, is saved again in onStop and is reloaded in
     * onRestart. When false, onCreate builds it straight from resources.
     */
    private boolean playlistExpandable;
    /**
     * pendingRequestCode holds the context menu group (1 to 3) and pendingTrackIndex the track
     * index. -1 in either means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Null until it is built from resources or a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast
     * delivers one. onServiceConnected may replace it with the service's own instance when both
     * describe the same list.
     */
    private Playlist playlist;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    // Time elapsed progress bar
    private SeekBar seekBar;

    // Current time elapsed
    private TextView timeCurrentView;

    // Song title for landscape orientation
    private TextView trackTitleView;

    // Toast for displaying temporary messages
    private Toast toast = null;

    // Playback control buttons
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    int appNameId = -1;

    /**
     * applyThemeColors replaces this with the toolbar theme's text color or with the swatch color
     * it is given; the starting value lasts only until then.
     */
    private int controlColor = -536870913;
    /**
     * applyThemeColors sets this first to controlColor, then to the toolbar theme's accent color
     * when the theme attribute resolves.
     */
    private int controlColorAlt = -536870913;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects.
     * serviceStarting, below, stops onStart from calling bindService again while a bind is still
     * pending.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call for the audio service and cleared only in onStop. After an
     * unexpected disconnect it stays true, so onStart does not bind again until an onStop has run.
     */
    private boolean serviceStarting = false;

    // Flags that turn actions on and off
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * shareEnabled gates context menu group 4, checked both when the menu is built and when an
     * item is picked. shareMenuEnabled decides whether the share action stays in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Holds the visibility the blink timer applies on its next tick; each tick flips it.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Created in the field initializer, so it posts to the looper of the thread that constructs
     * the activity. The track info callbacks use it to change dialogs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra, read only on a fresh start so that recreation
     * does not start playback again. -1 means no request. It is cleared once it has been used.
     */
    private int autoPlayTrack = -1;
    /**
     * True on a fresh start that did not come from the notification. If no track index was
     * requested, this asks for track 0 to play once a playlist and the service are both ready. It
     * is then cleared.
     */
    private boolean autoStart;
    /**
     * Set in onRetainCustomNonConfigurationInstance when the activity is recreated for a
     * configuration change, and cleared again in onPause.
     */
    private boolean configChanging;

    /**
     * Content view of dialog 2. onCreateDialog inflates it, onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog should show. The dialog's OK button and cancel clear it. It
     * is saved with the text fields below, so the dialog's content survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the description. It is saved in onSaveInstanceState and applied after the
     * dialog's text is set. New content resets it to 0.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched; non-null means a fetch is under way. It is saved as a
     * parcelable, so onCreate can tell that a fetch was interrupted, and it is cleared when a
     * fetch ends or is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * The task currently fetching track info. It is cancelled by cancelling the progress dialog or
     * in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Saved and restored under the "LastBad7Html" key. isUrlChanged returns false for this exact
     * URL, so a stream with that URL shows its stored details without querying the server.
     * volatile makes writes from any thread visible to the others.
     */
    volatile String lastFailedUrl;

    /**
     * At most one sync runs: startCacheSync cancels any earlier task before starting a new one,
     * and onStop cancels and drops it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Service connection to the audio service
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection() {

        /**
         * Called when the activity first connects to the service
         * @param name Name of the component
         * @param iBinder The ServiceBinder with the AudioService ready to receive commands
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // serviceBound becomes true even if the reference yields null; every later step checks
            // audioService on its own.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            // Update the user interface
            refreshPlaybackUi();

            // Check for a paused playback
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A paused playback of this list makes the elapsed time blink. This works only if
                // timeCurrentView has already been looked up.
                startTimeBlink();
            }

            // When the service holds a non-empty list that is not the same as ours, it is left
            // alone, so whatever it is playing carries on. Only when it has no list, or the same
            // one, do the two become linked.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance makes the activity and the service share one
                    // playlist object, so the current index and playback state stay in step
                    // without copying.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The same player type value 3 goes with every play and start intent this
                        // activity sends.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {

                    // The service has no playlist yet, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Whichever of onServiceConnected and refreshPlaylistAdapter first sees both a
                // playlist and a bound service starts the requested playback and clears the
                // request, so it happens once. Here an explicit track index wins over autoStart,
                // and as in refreshPlaylistAdapter playback starts only if the service is stopped,
                // or paused on another list.
                boolean mayStart = audioService.isStopped() ||
                        (audioService.isPaused() && playlist.isSameAs(audioService.getPlaylist()) == false);
                // Example: launched with AutoPlayTrack 2 while the service is stopped, track 2
                // plays. If the service is instead playing, nothing starts, but the request is
                // still dropped, so it never fires later.
                if (autoPlayTrack >= 0) {
                    if (mayStart) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoStart = false;
                    return;
                }
                if (autoStart) {
                    if (mayStart) {
                        playTrackAt(0);
                    }
                    autoStart = false;
                }
            }

        } // end onServiceConnected method

        /**
         * Called if the service unexpectedly disconnects
         * @param name Name of the component
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its old reference, and serviceStarting
            // stays true.
            serviceBound = false;
        } // end onServiceDisconnected method
    };

    // Local connection to the AudioCacheService
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheLoader cacheSession;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // As in the audio connection, the binder's reference becomes the service, and
            // cacheBound is set whatever that reference yields.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // The calls run in this order: select the cache file, ask for the named file to load,
            // then start the sync. The sync reads audioCacheService, so it must come after the
            // assignment above.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio257931_cache.dat");
            startCacheSync();
        } // end onServiceConnected

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioCacheService keeps its reference after a disconnect. Code that prefers a direct
            // call to the cache service checks that reference, not cacheBound.
            cacheBound = false;
            cacheSession = null;
        } // end onServiceDisconnected
    };

    /**
     * Timer that blanks the time elapsed control every second
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Tick trace: startTimeBlink makes the text visible while timeBlinkVisible is false.
            // The first tick hides it and sets the flag true; the next shows it and sets it false,
            // and so on until stopTimeBlink.
            if (timeCurrentView != null) {
                if (timeBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Updates the seek control and the elapsed time once a second
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Without a bound service nothing is updated and the runnable is not posted again, so
            // the updates stop.
            if (audioService != null) {
                if (seekBar != null) {
                    int elapsedMilliseconds = audioService.getPosition();
                    // A position of -1 means the service reports none. The seek bar is still set
                    // to that value and the time shows "0:00".
                    if (elapsedMilliseconds != -1) {
                        seekBar.setProgress(elapsedMilliseconds);
                        setCurrentTimeText(TimeFormatter.format(elapsedMilliseconds));
                    } else {
                        seekBar.setProgress(elapsedMilliseconds);
                        setCurrentTimeText("0:00");
                    }

                    // Continue running if the playback hasn't finished yet
                    if (audioService.isPlaying()) {
                        // The runnable reposts itself only while the service reports playing, so
                        // pausing or stopping ends the once-a-second loop by itself.
                        // refreshPlaybackUi starts it again.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                // This path runs when no seek bar has been looked up. seekBar is only set by
                // resetSeekBar and is cleared in onStop.
                int elapsedMilliseconds = audioService.getPosition();
                if (elapsedMilliseconds != -1) {
                    setCurrentTimeText(TimeFormatter.format(elapsedMilliseconds));
                } else {
                    setCurrentTimeText("0:00");
                }

                // Continue running if the playback hasn't finished yet
                if (audioService.isPlaying()) {
                    // setCurrentTimeText above looks timeCurrentView up on first use, which is why
                    // this posts on that view.
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Gets the title for activity analytics
     * @return The title for activity analytics
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257931_activity_title);
    }

    /**
     * Gets the category for event analytics
     * @return The category for event analytics
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Returns true if the activity uses the custom Toolbar color, false if the default status
     * bar ActionBar color is used.
     * @return true to use the custom Toolbar color, false to use the default ActionBar color
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Gets the parent activity names from the strings resource
     * @return The parent activity names
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Gets whether parents of this activity exist
     * @return True if parents of this activity exist, false otherwise
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Gets whether a toolbar is enabled
     * @return True if the toolbar is enabled
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets the main content view
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Initialize and handle tasks for app startup
     * @param savedInstanceState Any previous instance state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Set up the activity and title
        super.onCreate(savedInstanceState);

        // onStart runs after onCreate and registers every receiver with this manager, so the
        // manager must exist by then.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257931_activity_title);

        // Show the basic player controls
        final ViewStub musicDial = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the radio_controls layout. If inflating it yields no view, the
        // stub is hidden so it takes no space.
        if (musicDial != null) {
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            musicDial.setLayoutResource(R.layout.radio_controls);
            musicDial.setInflatedId(View.NO_ID);
            if (musicDial.inflate() == null) {
                musicDial.setVisibility(View.GONE);
            }
        }

        // Listener for Play button
        if (playButton == null) {
            // The lookups come after the stub has been inflated, so views from the inflated layout
            // can be found. Each is fetched only if not already held.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Listener for Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Listener for Stop button
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that its own size does not change with the adapter's
        // content, so content changes skip a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appNameId holds the value from AppInfo.getAppNameId, and -1 means it is not set yet.
        // It is later passed to AppInfo.getAppName for the fallback share text.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // True when the saved state shows a track info fetch was in progress. The playlist is then
        // reloaded at once rather than accepting a cached file.
        boolean gettingTrackInfo = false;

        // These keys must match those written in onSaveInstanceState. A missing boolean reads as
        // false and a missing string as null.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // 0 when no scroll position was saved, for example when the dialog was not showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // setTrackTitle also writes statusText back and shows it in the title view if that
                // view can be found.
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get any incoming intent
        Intent intent = getIntent();

        // Detect whether the incoming intent wants to start playing the list or if the
        // user came back using the notification.
        boolean fromNotification = false;
        // Reading the extra only on a fresh start means that rotating the screen, which supplies a
        // saved state, cannot start the requested track a second time.
        if (intent != null) {
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Examples: a fresh launch sets true; a fresh launch with fromNotification true sets
        // false; any recreation sets false.
        autoStart = (savedInstanceState == null && !fromNotification);

        if (Radio257931_PlaylistManager.isLoadingOrExpanding(this)) {

            // The playlist is already being loaded; wait for the PLAYLIST_LOADED broadcast.
            if (savedInstanceState == null) {
                // On a fresh start both flags are computed here. On recreation they have already
                // been restored from the bundle. The chained assignment gives both fields the same
                // value.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio257931_track_types, R.array.Radio257931_track_files);
            }

            // Show the progress on the refresh action while expanding
            if (Radio257931_PlaylistManager.isExpanding(this)) {
                // The menu does not exist yet at this point, so this usually just sets
                // progressWhenReady for onCreateOptionsMenu to act on.
                updateRefreshMenuItem();
            }

        } else {

            // No load or expansion is running, so this activity chooses the source itself.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio257931_track_types, R.array.Radio257931_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Reload the file at once while track info is involved, else accept a one day old file
                long maxAgeMillisecs = 86400000L;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillisecs = 0L;
                }
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. A limit of 0 makes the manager
                // reload regardless of the file's age. The list arrives later by broadcast.
                loadPlaylistFile(maxAgeMillisecs);
            } else {
                // Use the track list compiled into the app
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The path and id match those in expandPlaylist, so a list built here and one
                // expanded by the manager carry the same identifiers.
                builder.path = "Radio257931/radio_playlist_975260_665279_257931";
                builder = builder.fromResources(this, R.array.Radio257931_track_files,
                        R.array.Radio257931_track_titles,
                        R.array.Radio257931_track_descriptions,
                        R.array.Radio257931_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Nothing has assigned playlist or audioService at this point on a fresh start, so
                // the mode comes from the saved preference or falls back to SEQUENTIAL.
                builder.shuffleMode = getPlaylistShuffleMode();
                // Repeat starts OFF here; the REPEAT_MODE preference written by setRepeatMode is
                // not read when the list is built.
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = this.getClass().getName();
                playlist = builder.build();
                // Create and attach an adapter to bind the data to the list items
                refreshPlaylistAdapter();
            }

        }

        // Make the volume control change the playback volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into contentAdLayout; onDelayedAdLoad loads into the same layout again.
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Remains -1 when no default display is returned.
            lastRotation = display.getRotation();
        }

        // Refresh the control color
        applyThemeColors(-1);

    } // end onCreate method

    /**
     * Creates a context menu for each track in the list
     * @param contextMenu The list of context menu items
     * @param selectedItem The index of the selected item
     */
    @Override
    public void onCreateTrackMenu(ContextMenu contextMenu, int selectedItem) {

        // Only display menu items if the playlist has the track
        if (playlist == null || playlist.isValidIndex(selectedItem) == false) {
            // With no items added, the framework does not show the context menu.
            return;
        }

        // Every item's id is the track index and its group names the action: 6 info, 1 ringtone, 2
        // notification, 3 alarm, 4 share. onContextItemSelected reads the index back from the item
        // id and switches on the group.
        AudioItem item = playlist.getItem(selectedItem);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, selectedItem, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtones are offered only on phones. isCellularDevice also treats a missing
        // TelephonyManager as a phone.
        if (ringtoneEnabled && isCellularDevice()) {
            contextMenu.add(1, selectedItem, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            contextMenu.add(2, selectedItem, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            contextMenu.add(3, selectedItem, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            contextMenu.add(4, selectedItem, 0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Creates the options menu
     * @param menu The menu to create
     * @return True if the menu was created, false otherwise
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With the share action disabled, the item is removed from the inflated menu altogether.
        if (shareMenuEnabled) {

            // Always show the share action in the action bar
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is kept only when the refresh action is wanted. Any progress requested
        // before the menu existed is shown now through updateRefreshMenuItem.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshMenuItem();
            }
        } else {
            // Cleared so that updateRefreshMenuItem and hideRefreshProgress never touch an item
            // that was removed.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle options menu item selection
     * @param menuItem A menu item
     * @return true if processed, false otherwise
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // A false result passes the item on to the superclass at the end. The shuffle cases leave
        // it false on purpose, so the superclass also handles them.
        boolean result = false;

        switch (menuItem.getItemId()) {

            // Share the currently playing info
            case R.id.share:
                String shareText = "";
                // This branch does not check isPlaylistPlaying, so it describes whatever the
                // service is currently playing. The order of preference is: the service's
                // now-playing text plus the item URI when shareable, then this list's current
                // item, then the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            trackTitle.equals(getString(R.string.no_track)) == false) {
                        // Example: now-playing text "Song A" and a remote current item give
                        // listening_to formatted with "Song A", then a space, then the item's uri.
                        // A local item adds no uri.
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = describeTrack(audioItem);
                }
                // When nothing above produced text, the app name is shared instead.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameId));
                }
                // A plain ACTION_SEND is started directly, so the system resolves or offers the
                // matching apps itself.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                result = true;
                break;

            // Stop playback
            case R.id.stop:
                // The stop action string comes from the service, so the intent reaches that
                // service's own handler. Without a bound service the tap does nothing, but it
                // still counts as handled.
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;

            // Set the playlist to play sequentially
            case R.id.shuffle_mode_off:
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle mode is stored in preferences and applied to both lists without a
                // toast. result stays false, so the superclass also receives the item.
                result = false;
                break;

            // Set the playlist to play in random order
            case R.id.shuffle_mode_on:
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            // Set the playlist to stop when the last track has played
            case R.id.repeat_mode_off:
                // Each repeat option counts as handled only with a playlist present. Without one
                // it goes to the superclass, and the mode is not changed.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            // Set the playlist to repeat the current track
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            // Set the playlist to repeat all tracks
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            // Reload the current playlist
            case R.id.refresh:
                // The list position is saved first, so refreshPlaylistAdapter can scroll back to
                // it once the expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.goto_current_track:
                // This action always answers with a toast and changes nothing.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;
        } // end switch

        // If not handled, give the super class a chance
        if (result == false) {
            result = super.onOptionsItemSelected(menuItem);
        }
        return result;

    } // end onOptionsItemSelected

    /**
     * Process activity results
     * @param requestCode The request code associated with this activity
     * @param resultCode The code returned by the activity
     * @param data The data returned by the activity
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The default case is listed first; switch order does not change which case matches.
        switch (requestCode) {
        default:
            break;

        case REQUEST_CODE_WRITE_CHECK:
            // The result code is ignored; whether the settings permission was granted is read
            // directly.
            if (canWriteSettings()) {

                // Complete the request that needed the Write Settings permission
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {

                // The Write Settings permission was not granted.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
            break;
        } // end switch

        // The superclass sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);

    } // end onActivityResult

    /**
     * Handles the request permissions result
     * @param requestCode The requestCode that was used to request permissions
     * @param premissions The requested permissions
     * @param grantResults Whether the results were accepted
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String premissions[], int[] grantResults) {

        // The request code is the menu group that was passed to requestPermissions: 1 ringtone, 2
        // notification sound, 3 alarm. setRingtone uses its own type values 1, 2 and 4, so group 3
        // maps to 4.
        switch (requestCode) {
        // An empty grantResults means the request was interrupted before the user answered, so
        // nothing is set.
        case 1:

            // Determine if the user granted Write File permissions
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // pendingTrackIndex was stored by requestStoragePermission before the system
                // dialog opened.
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:

            // Determine if the user granted Write File permissions
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:

            // Determine if the user granted Write File permissions
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            // Request codes other than 1 to 3 belong to the superclass.
            super.onRequestPermissionsResult(requestCode, premissions, grantResults);
            break;
        } // end switch

        // Reset the pending info
        pendingRequestCode = -1;
        // The reset runs after every code, including those passed to the superclass, so any
        // pending sound request ends here.
        pendingTrackIndex = -1;

    } // end onRequestPermissionsResult

    /**
     * Performs tasks required upon entering the background
     */
    @Override
    protected void onPause() {
        // The list position and playback state are saved each time the activity leaves the
        // foreground, including before recreation.
        super.onPause();
        savePlaybackState();
        // configChanging was set only for the pass through a configuration change, and onPause
        // clears it.
        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    } // end onBackPressed method

    // Intentionally does nothing
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the current state before interruption
     * @param savedInstanceState The saved state
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // The superclass saves the view hierarchy first; the fields below are added to the same
        // bundle.
        super.onSaveInstanceState(savedInstanceState);

        // Written only while a fetch is running, so onCreate reads null otherwise and infers that
        // no fetch is pending.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the description scroll position
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The live scroll position is read from the dialog view and overrides the stored
                // field.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Null strings are stored as they are; onCreate restores them as null.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // The title text is restored through setTrackTitle in onCreate.
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Set a flag to indicate that we are handling a runtime configuration change
        configChanging = true;
        // configChanging marks the next pause as part of recreation; onPause clears it.
        return super.onRetainCustomNonConfigurationInstance();

    } // end onRetainCustomNonConfigurationInstance

    /**
     * Binds to the audio service and registers the broadcast receivers
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read again on every start, in case it changed while the
        // activity was stopped.
        playerMode = PodcastPreferences.getPlayerType(this);
        // serviceStarting keeps a second bind from being issued while the first is still pending.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev665279.app975260.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running. onServiceConnected
            // arrives later on the main thread.
            bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // A missing cache connection is bound on each start; onServiceConnected then loads the
            // cache and starts a sync.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The service broadcasts listened to are state, now-playing text, position, track change
        // and error.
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // The action names carry the playlist manager's prefix for this activity; the load,
            // save, expand and error broadcasts are all received.
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.Radio257931.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257931.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257931.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257931.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // On a first start audioService is still null and this does nothing. onServiceConnected
        // calls it again once bound.
        refreshPlaybackUi();
    }

    /**
     * Unbinds the service connection and unregisters the broadcast receivers.
     */
    @Override
    protected void onStop() {

        super.onStop();

        // If necessary, save the playlist to a local file
        if (playlistExpandable) {
            // A save is skipped while the manager is already saving or expanding, so two writes
            // never overlap.
            if (!Radio257931_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        // Stop any cache sync
        if (cacheTask != null) {
            // cancel(true) also interrupts the worker thread. A cancelled AsyncTask does not get
            // onPostExecute, so no late redraw follows.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Detach our existing connection
        if (serviceBound) {
            // serviceStarting is reset too, so the next onStart binds again.
            unbindService(playerServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Unregister the broadcast listeners
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (timeCurrentView != null) {
            // Removing the pending runnable ends the once-a-second updates while the activity is
            // stopped.
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        // Reset state associated with the UI.
        trackTitleView = null;
        // Both views are cleared so the next lookups find them afresh.
        seekBar = null;

        // The refresh progress is collapsed and any delayed request dropped, so a stopped activity
        // shows no spinner.
        hideRefreshProgress();

    } // end onStop method

    @Override
    protected void onDestroy() {
        // A running info fetch is cancelled, so its callback cannot open dialogs on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        // The blink timer is stopped so it no longer touches the time view.
        stopTimeBlink();
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded again into the same layout as in onCreate.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles the activity restart action.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        // Only an expandable list is refreshed on restart, based on the status the manager last
        // recorded.
        if (playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus playlistStatus = Radio257931_PlaylistManager.readStatus(this);
            // EXPANDED restarts an expansion; SAVED reloads the file, accepting one up to a day
            // old. Other statuses change nothing here.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {

                // Restart the playlist file load
                loadPlaylistFile(86400000L);
            }
        }
    }

    /**
     * Process a change of the toolbar background color
     * @param color The updated color of the toolbar background, or -1 for error
     */
    @Override
    protected void onToolbarSwatchReady(int color, int colorSwatch) {

        // -1 marks a failed color extraction. The footer keeps its background, but
        // applyThemeColors still runs with the swatch.
        if (color != -1) {

            // Update the toolbar color
            toolbarColor = color;

            // Update the controls in the footer
            LinearLayout mainLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (mainLayout != null) {
                mainLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(colorSwatch);
    }

    /**
     * Colors the play, pause and stop icons and the title and time texts with controlColor. With
     * -1 the color comes from the toolbar theme's text color, and controlColor stays unchanged if
     * that theme attribute does not resolve. controlColorAlt then becomes the theme's accent
     * color, or stays equal to controlColor.
     */
    private void applyThemeColors(int color) {

        if (color == -1) {

            // Take the control color from the toolbar theme
            int resourceId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (resourceId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resourceId));
                controlColor = color;
            }
        } else {
            controlColor = color;
        }
        controlColorAlt = controlColor;
        int resourceId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (resourceId != 0) {
            controlColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resourceId), controlColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Processes actions attached to a button click
     * @param view The view that was clicked on
     */
    @Override
    public void onClick(View view) {

        if (view != null) {
            int id = view.getId();

            // Start playback for the current track
            if (id == R.id.play) {
                // This list is handed to the service before the play intent, so the index refers
                // to it. A list with no current track sends -1; a null list sends index 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX",
                            ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            }

            // Pause the current track
            else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop go through intents with the service's own actions. Without a
                    // bound service the taps do nothing.
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }

            // Stop the current track
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }

            // Skip to the previous track
            else if (id == R.id.prev) {
                // When the service is playing this list, the service moves back a track. Otherwise
                // only the list's own current index moves and the rows are redrawn; nothing starts
                // playing.
                if (isPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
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
            }

            // Skip to the next track
            else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    // Same split as previous: the service advances when playing this list;
                    // otherwise the list advances locally with the MANUAL reason.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }

            // Toggle shuffle
            else if (id == R.id.indicator_shuffle) {
                // The toggle uses getPlaylistShuffleMode, so the saved preference wins over the
                // list's own field. Example: a saved "SHUFFLE" turns shuffle off.
                if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }

            // Set the playlist repeat mode
            else if (id == R.id.indicator_repeat) {
                // Each tap moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist
                // the mode counts as OFF, so the first tap sets ONE_TRACK on the service and in
                // preferences only.
                Playlist.RepeatMode repeatMode = (playlist != null) ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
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

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Plays the track that was clicked in the list
     * @param trackIndex The index of the clicked track
     */
    @Override
    public void onItemClick(int trackIndex) {

        // Negative indexes, such as a row that no longer has a position, are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrackAt(trackIndex);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Handles context selections.
     * @param item The menu item selected
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled = true;
        // The track index travels in the item id, as set in onCreateTrackMenu; -1 means the item
        // is not one of the track entries.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // Get the selected group
        int group = item.getGroupId();
        switch (group) {

        // Set the track as a ringtone
        case 1:
            // The action's flag is checked again here. Without the write-settings permission, the
            // settings screen is offered first and the storage permission follows in
            // onActivityResult.
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(1, index);
                } else {
                    requestWriteSettingsPermission(1, index);
                }
            }
            break;

        // Set the track file as a notification sound
        case 2:
            if (notificationSoundEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(2, index);
                } else {
                    requestWriteSettingsPermission(2, index);
                }
            }
            break;

        // Set the track file as an alarm sound
        case 3:
            if (alarmSoundEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(3, index);
                } else {
                    requestWriteSettingsPermission(3, index);
                }
            }
            break;

        // Show the track info
        case 6:
            // Dialog 3 is the progress dialog. Its onPrepareDialog starts the fetch for
            // trackInfoItem, so the item must be set before showDialog.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            break;

        // Send a text message describing the track
        case 4:
            // A single track is shared without starting playback. A missing item or list only
            // shows a toast.
            if (shareEnabled) {
                String message;
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        message = describeTrack(selectedItem);
                        if (message.length() == 0) {
                            message = getString(R.string.listening_to,
                                    AppInfo.getAppName(this, appNameId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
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
                }
            }
            break;

        // Download the file, then play it
        case 11:
            // The download, then play, action applies only to downloadable items that are not live
            // streams.
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                    // Each PendingIntent gets its own request code from RequestCodes, so two
                    // pending plays for different tracks are not merged into one.
                    int playId = RequestCodes.next();
                    Playlist playlistCopy = playlist;
                    String trackTitle = selectedItem.title;

                    // Create an intent to start the Audio Service
                    Intent playIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                    if (playlistCopy != null) {
                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_ID", playlistCopy.id);
                    }
                    playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio257931_PlaylistManager.getActionPrefix());
                    if (trackTitle != null && !trackTitle.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TITLE", trackTitle);
                    }
                    // A fixed list is saved here, as the load intent reads its file.
                    if (!playlistExpandable) {
                        savePlaylistFile();
                    }
                    // The load intent is wrapped in a PendingIntent inside the play intent, so the
                    // service can reload this list from its file.
                    Intent loadIntent = Radio257931_PlaylistManager.createLoadIntent(this,
                            "Radio257931_playlist.json");
                    playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                    // Play the track once the download is done
                    PendingIntent playAfterDownloadIntent = PendingIntent.getService(
                            this, playId, playIntent, 0);
                    if (playAfterDownloadIntent != null) {
                        // With a bound cache service the download is queued directly. Otherwise an
                        // intent with the same uri and play-after-download intent starts the
                        // service.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(selectedItem.uri, false,
                                    true, playAfterDownloadIntent);
                        } else {

                            // Issue the request to start downloading the file
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI",
                                    selectedItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT",
                                    playAfterDownloadIntent);
                            startService(downloadIntent);
                        }
                        getEventKey();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        // Download the file
        case 12:
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(index);
                // A download only; the AUTOPLAY extra is false when the intent path is used.
                if (selectedItem != null && selectedItem.isDownloadable()
                    && selectedItem.type.isLiveStream() == false) {
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(selectedItem.uri);
                    } else {
                        Intent downloadIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", selectedItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
            }
            break;

        // Cancel the download
        case 13:
            // Cancelling needs a bound cache service; there is no intent fallback here.
            if (playlist != null && audioCacheService != null) {
                AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem != null) {
                    audioCacheService.cancelDownload(selectedItem.uri);
                }
            }
            break;

        case 14:
        case 15:
            // Groups 14 and 15 both simply play the track.
            playTrackAt(index);
            getEventKey();
            getActivityTitleForAnalytics();
            break;

        case 16:
            // Pause applies only when the service is playing this list and the chosen row is its
            // current track.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(index)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

        case 17:
            // Stop uses the same test as pause: this list, current track.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(index)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

        // Stop a running download and reset its progress
        case 18:
            if (audioService != null && playlist != null) {
                boolean progressReset = false;
                // The service's position is reset only for the current track of the playing
                // list. Resetting the cached progress to 0 needs a bound cache service in both
                // branches.
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPosition();
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(
                                playlist.getUri(index), 0);
                    }
                    progressReset = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemProgress(
                            playlist.getUri(index), 0);
                    progressReset = true;
                }
                // Rows are redrawn only when some progress was actually reset.
                if (progressReset) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        // Delete the local file
        case 19:
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem != null) {
                    // The cached file is deleted directly when the cache service is bound,
                    // otherwise through a DELETE intent carrying the item's uri.
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(selectedItem.uri);
                    } else {
                        Intent downloadIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", selectedItem.uri);
                        startService(downloadIntent);
                    }
                }
            }
            break;

        default:
            // Unknown groups go to the superclass, and its answer is returned.
            handled = super.onContextItemSelected(item);
            break;
        } // end switch

        return handled;

    } // end onContextItemSelected method

    /**
     * Create information dialogs to display track details
     * @param dialogId The ID of the dialog to create
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {

        // Managed dialogs: the framework calls this once per id until removeDialog, and
        // onPrepareDialog on each showDialog.
        Dialog dialog;
        switch (dialogId) {

        case 2:

            // Create a custom dialog to display the track info
            LayoutInflater inflater = LayoutInflater.from(this);
            // Inflated without a parent and kept in trackInfoView, so onPrepareDialog can fill it
            // and onSaveInstanceState can read its scroll.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing only clears the flag; the managed dialog is kept and filled
                            // again on the next showDialog(2).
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
            break;

        case 3:
            // The spinner has no fixed end. Cancelling it stops the fetch and removes the dialog,
            // so the next showDialog(3) builds a new one and starts a fresh fetch.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Without a task there is nothing to stop, and the dialog is left in place.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            dialog = progressDialog;
            break;

        default:
            dialog = super.onCreateDialog(dialogId);
            break;
        } // end switch

        return dialog;

    } // end onCreateDialog method

    /**
     * Performs any required preparation tasks for the dialog
     * @param dialogId The ID of the dialog that is being displayed
     * @param dialog The dialog to display
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        // The superclass prepares first; each case then fills or starts its own content.
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {

        case 2:

            // The fields are filled only while the info should show; otherwise the view keeps what
            // it last held.
            if (showingTrackInfo && trackInfoView != null) {

                TextView trackTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackTitleView != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    String displayTitle =
                            ((trackInfoTitle != null && trackInfoTitle.length() > 0)) ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    trackTitleView.setText(displayTitle);
                }

                View trackArtistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
                View trackArtistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView trackArtistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider line and text are shown or hidden together,
                // based on whether its string has text. The album, year, server and description
                // sections below follow the same rule.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (trackArtistHeaderView != null) {
                        trackArtistHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (trackArtistLineView != null) {
                        trackArtistLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackArtistView != null) {
                        trackArtistView.setText(trackInfoArtist);
                        trackArtistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackArtistHeaderView != null) {
                        trackArtistHeaderView.setVisibility(View.GONE);
                    }
                    if (trackArtistLineView != null) {
                        trackArtistLineView.setVisibility(View.GONE);
                    }
                    if (trackArtistView != null) {
                        trackArtistView.setVisibility(View.GONE);
                    }
                }

                View trackAlbumHeaderView = trackInfoView.findViewById(R.id.album_heading);
                View trackAlbumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView trackAlbumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (trackAlbumHeaderView != null) {
                        trackAlbumHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (trackAlbumLineView != null) {
                        trackAlbumLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackAlbumView != null) {
                        trackAlbumView.setText(trackInfoAlbum);
                        trackAlbumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackAlbumHeaderView != null) {
                        trackAlbumHeaderView.setVisibility(View.GONE);
                    }
                    if (trackAlbumLineView != null) {
                        trackAlbumLineView.setVisibility(View.GONE);
                    }
                    if (trackAlbumView != null) {
                        trackAlbumView.setVisibility(View.GONE);
                    }
                }

                View trackYearHeaderView = trackInfoView.findViewById(R.id.year_heading);
                View trackYearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView trackYearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (trackYearHeaderView != null) {
                        trackYearHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (trackYearLineView != null) {
                        trackYearLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackYearView != null) {
                        trackYearView.setText(trackInfoYear);
                        trackYearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackYearHeaderView != null) {
                        trackYearHeaderView.setVisibility(View.GONE);
                    }
                    if (trackYearLineView != null) {
                        trackYearLineView.setVisibility(View.GONE);
                    }
                    if (trackYearView != null) {
                        trackYearView.setVisibility(View.GONE);
                    }
                }

                View trackShoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View trackShoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView trackShoutcastView =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // This section is filled only for live streams; setStreamTrackInfo builds its
                // text.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (trackShoutcastHeaderView != null) {
                        trackShoutcastHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (trackShoutcastLineView != null) {
                        trackShoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackShoutcastView != null) {
                        trackShoutcastView.setText(trackInfoShoutcast);
                        trackShoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackShoutcastHeaderView != null) {
                        trackShoutcastHeaderView.setVisibility(View.GONE);
                    }
                    if (trackShoutcastLineView != null) {
                        trackShoutcastLineView.setVisibility(View.GONE);
                    }
                    if (trackShoutcastView != null) {
                        trackShoutcastView.setVisibility(View.GONE);
                    }
                }

                View trackDescriptionHeaderView =
                        trackInfoView.findViewById(R.id.description_heading);
                View trackDescriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView trackDescriptionView =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (trackDescriptionHeaderView != null) {
                        trackDescriptionHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (trackDescriptionLineView != null) {
                        trackDescriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackDescriptionView != null) {
                        trackDescriptionView.setText(trackInfoDescription);
                        trackDescriptionView.setVisibility(View.VISIBLE);

                        // Restore the description scroll position
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting delays the scroll until after the new text has been laid
                            // out; scrolling at once would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (trackDescriptionHeaderView != null) {
                        trackDescriptionHeaderView.setVisibility(View.GONE);
                    }
                    if (trackDescriptionLineView != null) {
                        trackDescriptionLineView.setVisibility(View.GONE);
                    }
                    if (trackDescriptionView != null) {
                        trackDescriptionView.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case 3:

            // This runs on each showing of the progress dialog, including one the framework
            // restores after recreation, so an interrupted fetch starts again.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {

                    // isUrlChanged is false for a null URL or one equal to lastFailedUrl; such a
                    // stream shows what is already known, without a server query.
                    if (isUrlChanged(audioItem.uri)) {

                        // Query the stream server for its info
                        trackInfoItem = audioItem;

                        // Both outcomes open the info dialog. An error passes the empty
                        // StreamInfo, so only the title and description appear.
                        TrackInfoCallback callback = new TrackInfoCallback() {

                            @Override
                            public void onInfoReady(StreamInfo streamInfo) {
                                showTrackInfoAsync(audioItem, streamInfo);
                            }

                            @Override
                            public void onError(String error) {
                                showTrackInfoAsync(audioItem, StreamInfo.empty());
                            }
                        };
                        // The task is stored so that cancelling the progress dialog or onDestroy
                        // can stop it.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(audioItem.uri);

                    } else {

                        // Display the data we already have.
                        showTrackInfoAsync(audioItem, StreamInfo.empty());
                    }
                } else {
                    trackInfoItem = audioItem;

                    final AudioItem selectedItemCopy = audioItem;
                    TrackInfoCallback callback = new TrackInfoCallback() {

                        @Override
                        public void onError(String error) {
                            // An error is treated as a result with no tags, so the dialog still
                            // opens with the item's own title and description.
                            onInfoReady(null);
                        }

                        @Override
                        public void onInfoReady(final StreamInfo taggedInfo) {

                            // The fields are cleared before posting, so a cancel arriving in
                            // between finds no task and leaves the dialog to this callback.
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                // Dialogs must be changed on the UI thread, and the handler posts
                                // there whatever thread the callback ran on.
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        // The item's values are the defaults; tags override them.
                                        // An empty tag title keeps the item's title, and null
                                        // album, artist or year keep "".
                                        trackInfoTitle = selectedItemCopy.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = selectedItemCopy.description;

                                        // Use whatever metadata we could read
                                        if (taggedInfo != null) {
                                            if (taggedInfo.title != null && taggedInfo.title.length() > 0) {
                                                trackInfoTitle = taggedInfo.title;
                                            }
                                            if (taggedInfo.album != null) {
                                                trackInfoAlbum = taggedInfo.album;
                                            }
                                            if (taggedInfo.artist != null) {
                                                trackInfoArtist = taggedInfo.artist;
                                            }
                                            if (taggedInfo.year != null) {
                                                trackInfoYear = taggedInfo.year;
                                            }
                                        }

                                        // New content starts scrolled to the top.
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Bundled assets are read through a file descriptor; any other item is queried
                    // by its uri.
                    if (selectedItemCopy.isAsset()) {
                        MetadataTask metadataTask = new MetadataTask(callback);
                        trackInfoTask = metadataTask;
                        try {
                            String filename = selectedItemCopy.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to playlist.folder when it is set.
                            // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a descriptor.
                            metadataTask.execute(getAssets().openFd(filename));
                        } catch (IOException ex) {
                            // On failure the dialog still opens, showing only the item's title and
                            // description.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        trackInfoTitle = selectedItemCopy.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = selectedItemCopy.description;

                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        // Remote items are read by uri on the task's thread.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(selectedItemCopy.uri);
                    }
                }
            } else {
                // With no item to fetch, for example a restored progress dialog with no fetch
                // pending, the dialog is just closed.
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

        default:
            break;
        } // end switch

    } // end onPrepareDialog method

    /**
     * Checks for permission to write to the external storage, then sets the sound
     * @param ringtoneType The type of action to take
     * @param audioIndex The zero-based index of the audio item within the playlist
     */
    private void requestStoragePermission(int ringtoneType, int audioIndex) {

        // The menu group goes into pendingRequestCode and the track index into
        // pendingTrackIndex. Both values survive the permission dialogs and are reset to -1 when
        // the request ends, whether it was granted, refused or cancelled.
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = audioIndex;

        // With the storage permission already granted, the sound is set at once below; otherwise
        // the user is asked first.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // When the system says an explanation is due, this app's dialog comes first, and the
            // system request follows only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user, then request the permission.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {

                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingRequestCode still holds ringtoneType here, so
                            // onRequestPermissionsResult receives the menu group as the request
                            // code.
                            ActivityCompat.requestPermissions(Radio257931.this, new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                            break;

                        // User hit Cancel on the file save permission dialog
                        default:
                            // Any button other than OK, here Cancel, drops the request.
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        } // end switch
                    }
                };
                DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // User canceled the file save permission dialog
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        listener,
                        onCancelListener);

            } else {

                // Wait for the onRequestPermissionsResult callback to set the ringtone
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }

        } else {

            // We already have permission to write files.  Set the ringtone now.
            switch (ringtoneType) {
            // The menu group maps to a RingtoneManager type: 1 ringtone, 2 notification, 3 alarm.
            case 1:
                setRingtone(audioIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(audioIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(audioIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            } // end switch

            // Reset the pending info
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }

    } // end requestStoragePermission method

    private boolean canWriteSettings() {

        boolean writeSettings;
        // The check exists only from API 23; earlier versions count as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // API 23 or higher requires permission to write system settings
            writeSettings = Settings.System.canWrite(this);

        } else {
            writeSettings = true;
        }
        return writeSettings;
    }

    /**
     * Stores the request, then explains why the write-settings permission is needed. OK opens the
     * system screen for this package, and its result comes back in onActivityResult under
     * REQUEST_CODE_WRITE_CHECK. Cancel or dismissal drops the request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int audioIndex) {

        pendingRequestCode = ringtoneType;
        pendingTrackIndex = audioIndex;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {

                case DialogInterface.BUTTON_POSITIVE:

                    // Show the system Write Settings screen
                    Intent permissionsIntent =
                            new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI makes the system screen open on this app's own entry.
                    Uri packageUri =
                            Uri.parse("package:com.mivorio.dev665279.app975260");
                    permissionsIntent.setData(packageUri);

                    // Get the response in onActivityResult
                    startActivityForResult(permissionsIntent, REQUEST_CODE_WRITE_CHECK);

                    break;

                // User hit Cancel on the Write Settings permission dialog
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                } // end switch
            }

        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                // User canceled the Write Settings permission dialog
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }

        };

        // Explain why the Write Settings permission is needed
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                clickListener,
                cancelListener);
    }

    /**
     * Both buttons share clickListener, which tells them apart by the which argument:
     * BUTTON_POSITIVE goes ahead, anything else cancels. Dismissing the dialog calls
     * cancelListener.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Broadcast listener class to process status updates from the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Called when the broadcast occurs.
         * @param context The context of this callback
         * @param intent The intent that resulted in the callback
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // Ignore updates for other playlists
            String action = intent.getAction();
            // Every broadcast is ignored while the service is not playing this list, errors
            // included, so another list's events never change this screen.
            if (isPlaylistPlaying() == false) {
                return;
            }

            // Handle state change messages
            if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action)) {
                // PlaybackState.valueOf throws IllegalArgumentException when the extra names no
                // constant, and NullPointerException when it is missing.
                String s = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(s);
                switch (playbackState) {

                // The audio service is preparing to play a new track
                case Preparing:
                    // Preparing shows the pause button, a still time display and a zeroed
                    // position.
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                // The audio service is done playing a track
                case Stopped:

                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopTimeBlink();

                    // Keep "no track" text, otherwise clear the status text
                    if (statusText != null &&
                            statusText.equals(getString(R.string.no_track)) == false) {
                        setTrackTitle("");
                    }
                    break;

                // Playing refreshes the title and time and restarts the once-a-second updates
                // through refreshPlaybackUi.
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    break;

                // Paused shows the play button and makes the elapsed time blink.
                case Paused:
                    updatePlayPauseButtons(false);
                    startTimeBlink();
                    break;

                default:
                    break;
                } // end switch

                // Rows are redrawn after any state change, so the list shows the current track's
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            // Update the position in the track
            else if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(action)) {

                // The position extra defaults to 0 when missing. The seek bar moves only if it has
                // been looked up; the time text changes in both cases.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);

                    // Update the elapsed track time
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            }

            // Do we have new strings to display on the status line?
            else if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");

                // If there is nothing defined, show that no track is loaded
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Example: the service is stopped and the title reads "Song A". The new text
                    // is then replaced by "", clearing the title, while a title of no_track is
                    // left to take the new text.
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            statusText.equals(getString(R.string.no_track)) == false) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }

            // Is this a broadcast error?
            else if (!"com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action)) {

                // Display the service's error message in the title bar.
                String errorMessage = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }

        } // end onReceive

    } // end AudioServiceReceiver class

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        } // end onReceive

    } // end AudioCacheServiceReceiver class

    /**
     * Broadcast listener class for status updates from the Set Ringtone service
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    } // end SetRingtoneReceiver

    /**
     * Broadcast listener class to process status updates from the PlaylistManager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Called when the broadcast occurs.
         * @param context The context of this callback
         * @param intent The intent that resulted in the callback
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev665279.app975260.Radio257931.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Give the service the new playlist if it has none or is playing ours
                boolean audioServiceActing = false;
                if (audioService != null) {
                    // This is decided before playlist is replaced, by comparing the service's list
                    // with the old one.
                    audioServiceActing = (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist));
                }

                // Loaded lists always start with repeat OFF and with the shuffle mode from
                // preferences.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

                // Copy the updated playlist
                Playlist loadedPlaylist = Radio257931_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service receives the new list, with its current track carried over,
                    // before the rows are rebuilt. This order means refreshPlaylistAdapter sees
                    // the service's list when it decides on autoplay.
                    applyPlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    if (cacheBound) {
                        // A sync needs the bound cache service, and it checks the new list's
                        // items.
                        startCacheSync();
                    }
                    // The loaded list is written back to the manager's file through
                    // savePlaylistFile.
                    savePlaylistFile();

                    if (audioServiceActing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // Check for a paused playback
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }

            } else if ("com.mivorio.dev665279.app975260.Radio257931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // The playlist file wasn't present so create it now
                expandPlaylist();

            } else if ("com.mivorio.dev665279.app975260.Radio257931.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Give the service the new playlist if it has none or is playing ours
                boolean audioServiceActing = false;
                if (audioService != null) {
                    audioServiceActing = (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist));
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

                // Copy the updated playlist
                Playlist loadedPlaylist = Radio257931_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);
                    refreshPlaylistAdapter();

                    if (audioServiceActing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh progress is hidden whether or not a list came back.
                hideRefreshProgress();

            } else if ("com.mivorio.dev665279.app975260.Radio257931.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev665279.app975260.Radio257931.PlaylistManager.broadcast.ERROR".equals(action)) {

                String responseStatus = intent.getStringExtra(
                        "com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
                if (responseStatus != null) {
                    // valueOf throws IllegalArgumentException for a status that names no
                    // PlaylistStatus constant.
                    PlaylistStatus errorType = PlaylistStatus.valueOf(responseStatus);
                    switch (errorType) {
                    case ERROR_LOADING:
                        break;

                    case ERROR_SAVING:
                        break;

                    case ERROR_EXPANDING:
                        // Only expansion errors change the screen, by hiding the refresh progress.
                        hideRefreshProgress();
                        break;

                    default:
                        break;
                    }
                }
            }

        } // end onReceive

    } // end PlaylistManagerReceiver class

    /**
     * Gets the playlist shuffle mode
     * @return The current ShuffleMode
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        // Resolution order: the saved PLAYLIST_MODE preference, then this list's mode, then the
        // service's mode, then SEQUENTIAL. valueOf throws IllegalArgumentException for a saved
        // name that is not a constant.
        Playlist.ShuffleMode shuffleMode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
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

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes go to this named file in private mode. This is separate from
        // the activity-private file that getPreferences uses for the list position and the
        // current track.
        return getSharedPreferences("com.mivorio.dev665279.app975260.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * True only with a bound service reference, a list, and the service holding the same list.
     * Most UI updates are gated on this.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Any phone type other than NONE counts as cellular, as does a missing TelephonyManager.
     */
    private boolean isCellularDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Updates the play and pause buttons
     * @param playing True if playback is active, false otherwise
     */
    private void updatePlayPauseButtons(boolean playing) {

        // Pause is shown only when playing is requested and the service is playing this list;
        // otherwise play is shown.
        boolean playbackActive = (playing &&
                isPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playbackActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playbackActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Does nothing unless the service is playing this list. Otherwise it sets the title, time and
     * buttons from the service and restarts the once-a-second updates while playing.
     */
    private void refreshPlaybackUi() {

        if (audioService != null && isPlaylistPlaying()) {

            // Read the current track data from the service
            if (audioService.hasTrack()) {
                // The title is set only when the view reference is null, that is, before its first
                // lookup or after playTrackAt or onStop cleared it.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int elapsedMilliseconds = audioService.getPosition();
                String elapsedTime = elapsedMilliseconds != -1
                        ? TimeFormatter.format(elapsedMilliseconds)
                        : "0:00";
                setCurrentTimeText(elapsedTime);
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing before posting keeps exactly one pending update, however often this
                    // runs.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }

    }

    /**
     * The view is looked up on first use; if it is missing, the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Set the Shuffle mode
     */
    private void setPlaybackMode(Playlist.ShuffleMode playlistShuffleMode, String toastMessage) {

        // Sets the same mode on both this list and the service's list, which may be one object,
        // then stores it in preferences. commit writes synchronously.
        if (playlist != null) {
            playlist.shuffleMode = playlistShuffleMode;
        }
        Playlist currentPlaylist;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        } else {
            currentPlaylist = null;
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = playlistShuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistShuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }

    }

    /**
     * Sets the current repeat mode
     * @param repeatMode The new RepeatMode to set
     * @param toastMessage The message to display to the user
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

        // The service, this list and the REPEAT_MODE preference all get the new mode; the toast
        // appears only for a non-empty message.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the preferences with the new repeat mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Displays a Toast message
     * @param message The message to display
     */
    private void showToast(String message) {

        // One Toast is reused, so quick taps replace its text rather than queueing one toast after
        // another.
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
     * Saves the list position and the playback state in the preferences
     */
    private void savePlaybackState() {

        // -1 means no row is fully visible, so position 0 is stored. getPreferences writes to this
        // activity's own file, which refreshPlaylistAdapter reads.
        if (layoutManager != null) {
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == -1) {
                topIndex = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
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
     * The manager loads the file only if it is newer than maxAgeMillisecs, and the result arrives
     * by PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFile(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257931.PlaylistManager.action.LOAD", null,
                this, Radio257931_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257931_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * The list is handed over through the manager's static setLoadedPlaylist before the save
     * service starts, so it must be set first.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257931.PlaylistManager.action.SAVE", null,
                this, Radio257931_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257931_playlist.json");
        Radio257931_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the PlaylistManager to expand the playlist from the app resources
     */
    private void expandPlaylist() {
        // A placeholder list with this activity's path, id and modes is handed to the manager, and
        // the resource array ids are sent. The manager fills the list and, because
        // SAVE_AFTER_EXPANDING is true, saves it to the file.
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257931.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio257931_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio257931/radio_playlist_975260_665279_257931";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio257931_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257931_track_files);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257931_track_titles);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257931_track_descriptions);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257931_track_types);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257931_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh progress shows now, or once the menu exists.
        updateRefreshMenuItem();
    }

    /**
     * Keeps the current track of the service's playlist in the new playlist and hands it to the service
     * @param newPlaylist The playlist to hand to the service
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        // When the service's list does not match this activity's, the list is handed over only if
        // it is the same list. Its current track is then kept: the service's own index if that
        // index still points to the playing item, else the playing item's index in the new list,
        // found first by item and then by uri. Example: the item playing at index 3 now sits at 5,
        // so the new list's current index becomes 5.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureInitialized();
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int trackIndex = currentPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            trackIndex = newPlaylist.indexOf(playingItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes the service's playback state, so rows and buttons show it
                // correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Shows the track info dialog for a stream on the UI thread
     * @param item       The item at trackInfoItem
     * @param streamInfo The result of the stream info task
     */
    private void showTrackInfoAsync(final AudioItem item, final StreamInfo streamInfo) {

        // The fields are cleared at once, so a cancel arriving before the post runs finds no task.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, and the
                    // stream's fields are filled first.
                    removeDialog(3);
                    setStreamTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;

                    // Show the dialog view
                    showingTrackInfo = true;
                    showDialog(2);

                    isUrlChanged(item.uri);
                }
            });
        }

    } // end showTrackInfoAsync

    /**
     * Fills the track info fields from the stream info
     * @param item       The stream item
     * @param streamInfo The stream info, or the empty stream info
     */
    private void setStreamTrackInfo(AudioItem item, StreamInfo streamInfo) {
        // The comparison is by reference with what StreamInfo.empty() returns. Example: item
        // "Station" with song "Song" gives a title of "Station", two line separators, then "Song".
        String shoutcast;
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = streamInfo.getSongTitle().length() > 0 ?
                    item.title + separator + separator + streamInfo.getSongTitle() :
                    item.title;
            // Status non-zero shows as online. Listener counts and bitrate follow on separate
            // lines.
            shoutcast = getString((streamInfo.status != 0) ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) + separator +
                    getString(R.string.metadata_current_listeners,
                            Integer.valueOf(streamInfo.currentListeners),
                            Integer.valueOf(streamInfo.uniqueListeners)) + separator +
                    getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(streamInfo.peakListeners)) + separator +
                    getString(R.string.metadata_max_listeners,
                            Integer.valueOf(streamInfo.maxListeners)) + separator +
                    getString(R.string.metadata_bitrate,
                            Integer.valueOf(streamInfo.bitrate));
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

    /**
     * False for a null URL or one equal to lastFailedUrl.
     */
    private boolean isUrlChanged(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the service's
     * cache path.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Checks the cache records of the playlist's items against the files on disk, in place of a
     * check that is still running.
     */
    private void startCacheSync() {
        // The earlier sync is cancelled first, so only the newest one can redraw the list.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.radio = this;
        cacheTask.execute();
    }

    /**
     * Sets the ringtone, notification sound, or alarm sound from the item at the selected index
     * @param audioIndex The zero-based index of the audio item within the playlist
     * @param ringtoneType The type of sound to set
     */
    private void setRingtone(int audioIndex, int ringtoneType) {

        // Every sound type needs mounted external storage; otherwise a toast names the type.
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {

            // Get the selected track
            if (playlist != null) {
                AudioItem playlistItem = playlist.isValidIndex(audioIndex) ?
                        playlist.getItem(audioIndex) : null;

                if (playlistItem != null) {

                    boolean playlistIsStream =
                            playlistItem.type.isLiveStream();
                    // A live stream cannot be set as a sound; a toast names the type.
                    if (playlistIsStream) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {

                        // Ringtones can only be set on a phone
                        if (isCellularDevice() == true || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // Only the ringtone requires a phone; notification and alarm sounds
                            // are set on any device.
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM",
                                    playlistItem);
                            setRingtoneIntent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            setRingtoneIntent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(setRingtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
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
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    } // end setRingtone

    /**
     * Gets the user-visible name of the ringtone type
     * @param ringtoneType The type of ringtone
     * @return The name of the ringtone type
     */
    private String getRingtoneTypeName(int ringtoneType) {

        // Only the three RingtoneManager types used here are accepted; any other throws
        // IllegalArgumentException.
        String ringtoneTypeName;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            ringtoneTypeName = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            ringtoneTypeName = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            ringtoneTypeName = getString(R.string.alarm_sound);
            break;

        default:
            throw new java.lang.IllegalArgumentException("Invalid type: " + ringtoneType);
        } // end switch

        return ringtoneTypeName;

    }

    /**
     * Plays the track at the given index
     * @param index The zero-based index of the selected audio item within the list
     */
    private void playTrackAt(int index) {

        // The index is set on the list first, so the service and the rows see the chosen track.
        // The item itself comes from the adapter.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedTrack = adapter != null ?
                    adapter.getItem(index) :
                    null;
        if (selectedTrack != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Create an intent to start the Audio Service
            Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio257931.this,
                    audioService.getClass());
            playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Clearing the view reference makes refreshPlaybackUi set the new title.
            trackTitleView = null;
            // Without a bound service the play intent is also used to bind, and onServiceConnected
            // refreshes the screen later.
            if (serviceBound == false) {
                serviceStarting = true;
                bindService(playIntent, playerServiceConnection,
                        Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Load the playlist into the user interface
     */
    private void refreshPlaylistAdapter() {

        // The adapter is created once and afterwards only gets the new list, then the saved scroll
        // position is restored.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio257931));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the scroll position within the list.
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int topIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topIndex);
            }
        }

        // Start any requested playback
        if (playlist != null && audioService != null) {
            // An explicit track index wins over autoStart. It is cleared even when playback does
            // not start.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && sameList == false)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else {
                // Without an autostart request there is nothing more to do.
                if (!autoStart) {
                    return;
                }
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && sameList == false)) {
                    playTrackAt(0);
                }
            }
            autoStart = false;
        }
    }

    /**
     * Shows the refresh progress indicator, or remembers to do so once the menu item exists
     */
    private void updateRefreshMenuItem() {
        // When the item exists, its action view is expanded at once; otherwise the request is kept
        // in progressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh item's action view and drops any delayed request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void resetSeekBar() {

        // The seek bar is looked up here if needed, then its position and the time are set to
        // zero.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Blinking starts only when the time view has already been looked up, and starts from a
     * visible state.
     */
    private void startTimeBlink() {

        // Start the timer that blanks the time elapsed control every second
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void stopTimeBlink() {

        // Stop the timer that blanks the time elapsed control, leaving the time visible
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Example: title "T", album "A", year "Y" gives "T (A, Y)". A remote item then adds a space
     * and its uri. With no title the uri alone is used. The result is always formatted through
     * listening_to, even when empty.
     */
    private String describeTrack(AudioItem selectedItem) {
        String shareText = "";
        if (selectedItem != null) {
            String title = selectedItem.title;
            if (title != null && title.length() > 0) {
                String album = selectedItem.album;
                String artist = selectedItem.artist;
                String year = selectedItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (selectedItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += selectedItem.uri;
                }
                shareText = title;
            } else if (selectedItem.uri != null && selectedItem.uri.length() > 0) {
                shareText = selectedItem.uri;
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventKey() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Brings the cache states of the playlist's items in line with the files and the playback
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set before execute; the task reads the activity's fields through it.
         */
        Radio257931 radio;

        @Override
        protected Object doInBackground(Object[] params) {

            // The activity's fields are read from the task's worker thread.
            Playlist currentPlaylist = radio.playlist;
            boolean changed = false;

            if (currentPlaylist != null && radio.audioCacheService != null) {

                // Read once per pass and used to decide whether queued downloads are requested
                // again.
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (radio.audioService != null) {

                    boolean playlistIsCurrent = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When this list is not the service's, each item is compared with
                    // AudioItem.empty() rather than with a playing item.
                    AudioItem playingTrack = playlistIsCurrent ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int count = radio.playlist.size();
                    // The loop checks for cancellation before each item, so a cancelled sync stops
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {

                            String fileUrlString = item.uri;
                            boolean isPlayingTrack = item.isSameAs(playingTrack);

                            if (radio.audioCacheService.isTracked(fileUrlString)) {
                                CacheItem cacheItem =
                                        radio.audioCacheService.getItem(fileUrlString);

                                // A cached item stays cached only while its file exists. A
                                // DOWNLOADED item becomes cached under the same test, or drops
                                // back to NONE.
                                if (cacheItem.saved) {

                                    // The cached file is gone
                                    if (!radio.cachedFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemSaved(fileUrlString, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {

                                    if (radio.cachedFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemSaved(fileUrlString, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(fileUrlString, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state comes from the cache item read before the updates
                                // above, so changes made earlier in this pass are not seen here.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // While downloads are allowed, queued items that are remote and
                                // not streams are requested again.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {

                                    // Requeue queued downloads
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playlistIsCurrent || !isPlayingTrack)) {

                                    // The item is no longer the one being played
                                    radio.audioCacheService.setItemStatus(fileUrlString, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Set the state of the current track from the service
                            if (playlistIsCurrent && isPlayingTrack) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setItemStatus(fileUrlString,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setItemStatus(fileUrlString,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setItemStatus(fileUrlString,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    } // end for each file in the playlist

                } else {

                    // Without a bound audio service, only the files are checked against the cache
                    // records.
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String fileUrlString = item.uri;

                            if (radio.audioCacheService.isTracked(fileUrlString)) {
                                CacheItem cacheItem =
                                        radio.audioCacheService.getItem(fileUrlString);

                                if (cacheItem.saved) {
                                    if (radio.cachedFileExists(cacheItem.fileName)) {
                                        // An item whose file still exists is skipped without
                                        // marking a change.
                                        continue;
                                    }
                                    radio.audioCacheService.setItemSaved(fileUrlString, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (radio.cachedFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemSaved(fileUrlString, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(fileUrlString, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }

            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }

            // The result is boxed for onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {

            Boolean changed = (Boolean) result;
            // onPostExecute runs on the UI thread. The rows are redrawn only if this pass changed
            // something and was not cancelled.
            if (!isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    } // end CacheSyncTask inner class

} // end Radio257931 class
