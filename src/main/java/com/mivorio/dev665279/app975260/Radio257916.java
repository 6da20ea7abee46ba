/*
 * Shows a fixed list of radio streams and tracks in a RecyclerView and controls their playback
 * through a bound AudioService. It tracks cached copies through a bound AudioCacheService, and it
 * loads, expands and saves the list through Radio257916_PlaylistManager. The activity and the
 * services share the `playlist` and `audioService` fields, and isPlaylistPlaying decides whether
 * service state belongs to this screen: broadcasts and UI syncs are ignored unless the service
 * holds the same list. onStart binds both services and registers the local receivers, and onStop
 * undoes all of it and saves the list. Track info runs from a context-menu choice through progress
 * dialog 3 and a background lookup to info dialog 2. Setting a ringtone runs through a
 * write-settings check, a storage permission request and SetRingtoneService.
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

/**
 * The activity is its own listener for the control buttons, for playlist row clicks and for
 * building row context menus, so updateAdapter passes `this` three times to PlaylistAdapter.
 */
public class Radio257916 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * One helper is shared by every instance of this activity; only isParentReachable uses it.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Static and never changed here, so every instance reports the toolbar as enabled.
     */
    private static boolean enabled = true;

    @Override
    protected boolean isToolbarEnabled() { return enabled; }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * The ids looked up later in onCreate (the music_controls stub, recycler, contentAdLayout)
     * must exist in this layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257916_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    /**
     * The parent class names come from a string-array resource rather than from code, so changing
     * the parent means editing that array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reachability is decided by the shared static helper with the fixed key "material"; this
     * activity adds no logic of its own.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Background pass that brings each playlist item's cache record in line with the files on disk
     * and, when the audio service is bound, with what the service is playing. It returns a Boolean
     * telling onPostExecute whether any record changed. The `activity` field must be set before
     * execute(), as startCacheSync does, because doInBackground reads the activity's fields
     * directly.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio257916 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            // Work starts only when both a playlist and a bound cache service exist. These fields
            // are read from the background thread, so a list swapped mid-pass is picked up by
            // later reads of activity.playlist.
            Playlist currentPlaylist = activity.playlist;
            boolean touched = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // The network decision is read once, so every queued item in this pass follows the
                // same answer even if connectivity changes during the loop.
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                // With the audio service bound, the pass also fixes play-state marks; without it,
                // only the saved and downloaded marks are reconciled.
                if (activity.audioService != null) {
                    // The service's current item is used only when the service holds this same
                    // list. Otherwise AudioItem.empty() is compared, and every branch that reacts
                    // to the current track also requires sameList.
                    boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem song = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int length = activity.playlist.size();
                    int i = 0;
                    // isCancelled is checked before each item, so a cancel from startCacheSync or
                    // onStop stops the pass between items. Changes already made to earlier items
                    // are kept.
                    while (i < length && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            // The item uri is the key for every cache-service call in this pass.
                            String file = item.uri;
                            boolean cur = item.isSameAs(song);
                            // Untracked items skip all record checks, but they can still receive a
                            // play-state mark in the sameList && cur block below.
                            if (activity.audioCacheService.isTracked(file)) {
                                CacheItem ci = activity.audioCacheService.getItem(file);
                                // A saved mark is dropped when the file is gone from storage.
                                if (ci.saved) {
                                    if (!activity.isCachedFileAvailable(ci.fileName)) {
                                        activity.audioCacheService.setItemSaved(file, false);
                                        touched = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFileAvailable(ci.fileName)) {
                                        activity.audioCacheService.setItemSaved(file, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(file, CacheItem.CacheState.NONE);
                                    }
                                    touched = true;
                                }
                                CacheItem.CacheState state = ci.state;
                                // Queued items are handed to the downloader only when downloads
                                // are allowed, the item is downloadable and it is not a live
                                // stream; queued live streams stay queued.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!sameList || !cur) {
                                        activity.audioCacheService.setItemStatus(file, CacheItem.CacheState.STOPPED);
                                        touched = true;
                                    }
                                }
                            }
                            // The service's current row gets its mark from the live service:
                            // STREAMING or PLAYING while playing, PAUSED while paused. A stopped
                            // service leaves the mark unchanged. This runs even for items the
                            // cache does not track.
                            if (sameList && cur) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(file, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(file, CacheItem.CacheState.PLAYING);
                                    }
                                    touched = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(file, CacheItem.CacheState.PAUSED);
                                    touched = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    int length = activity.playlist.size();
                    int i = 0;
                    while (i < length && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String file = item.uri;
                            if (activity.audioCacheService.isTracked(file)) {
                                CacheItem ci = activity.audioCacheService.getItem(file);
                                if (ci.saved) {
                                    if (!activity.isCachedFileAvailable(ci.fileName)) {
                                        activity.audioCacheService.setItemSaved(file, false);
                                        touched = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFileAvailable(ci.fileName)) {
                                        activity.audioCacheService.setItemSaved(file, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(file, CacheItem.CacheState.NONE);
                                    }
                                    touched = true;
                                }
                            }
                        }
                        i++;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed so onPostExecute can unbox it. A pass that changed nothing returns false and
            // causes no redraw.
            return new Boolean(touched);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean bool = (Boolean) result;
            if (!isCancelled() && bool) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * A cancelled pass ends without any refresh; the replacing task started by startCacheSync
         * does its own.
         */
        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Root view of info dialog 2. It is inflated in onCreateDialog and read by onPrepareDialog to
     * fill its sections and by onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog. It is saved and restored across recreation, applied by a
     * posted scrollTo in onPrepareDialog, and reset to 0 whenever new info arrives.
     */
    int trackInfoScrollY;
    /**
     * These trackInfo strings are the whole content of dialog 2. They are written by showTrackInfo
     * or MetadataCallback, saved in the Bundle, and any that is null or empty hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means a lookup is in progress. It is saved as
     * a Parcelable so a recreated activity re-shows progress dialog 3, whose preparation restarts
     * the lookup. It is cleared on completion, on cancel and in onDestroy.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose lookup failed or returned nothing. It is written from the
     * lookup callbacks, hence volatile, and read in onPrepareDialog to skip a repeat lookup.
     */
    volatile String lastBadHtml;
    /**
     * True while info dialog 2 is open. It is cleared by the dialog's OK button and cancel, and
     * when restored it makes onCreate load the playlist with max age 0.
     */
    boolean showingTrackInfo;
    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo.getAppNameId.
     */
    int appNameId = -1;
    /**
     * True when the list is managed by Radio257916_PlaylistManager (loaded, expanded, saved)
     * rather than built straight from resources. It gates the save in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the service and the list are ready. It is set only on a
     * fresh launch not coming from a notification, and cleared after one attempt.
     */
    private boolean autoPlayPending;
    /**
     * Set when refresh progress should show but no menu item exists yet; onCreateOptionsMenu then
     * applies it.
     */
    private boolean progressActive;
    /**
     * Whether the refresh menu item is kept; it is removed from the menu when false.
     */
    private boolean needRefreshAction;
    /**
     * Flipped on every blinker tick to alternate the elapsed-time view between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * Guards against a second bindService while a bind is pending, because serviceBound only turns
     * true in onServiceConnected.
     */
    private boolean bindRequested = false;
    /**
     * The four flags below decide which set-as and share entries onCreateTrackMenu adds;
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * The two pending fields remember a set-as request across the write-settings screen, the
     * rationale dialog and the permission prompt; -1 means no request is pending. The type holds
     * the menu code 1, 2 or 3, not a RingtoneManager constant.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemId = -1;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
     * once, by whichever of onServiceConnected or updateAdapter first sees both list and service.
     */
    private int autoPlayTrack = -1;
    private int rotation = -1;
    private int toolbarColor;
    private String statusText;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused, so a fast series of mode changes replaces the message instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    private CacheLoader serviceRequest;
    /**
     * The sync task currently running; startCacheSync replaces it and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    private Radio257916.AudioServiceReceiver audioServiceReceiver;
    private Radio257916.SetRingtoneReceiver setRingtoneReceiver;
    private Radio257916.PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local broadcasts only; the three receivers are registered with and removed from this
     * manager.
     */
    private LocalBroadcastManager broadcastManager;
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list the screen shows. It can be replaced by a PlaylistManager broadcast or by the
     * service's own instance when both describe the same list.
     */
    private Playlist playlist;
    /**
     * Null until the service connects and again after onDestroy. A disconnect leaves it set; only
     * serviceBound is cleared.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * On connect, the activity and the service agree on one list, then any pending autoplay is
     * tried once.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            // The service object comes from the binder's serviceRef, and later steps check the
            // result for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Syncs the UI first; if the service is paused on this list, the blinker starts so the
            // elapsed time flashes.
            syncPlaybackUi();
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // A service with no list or an empty list gets ours. A service already holding the
            // same list keeps its instance, and the activity and adapter adopt it so index changes
            // made by the service show in the rows. A service playing a different list is left
            // alone.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // Autoplay may only start when the service is stopped, or paused on another list.
                // For example, a service paused on this same list gives false, so reopening the
                // screen does not restart it.
                boolean mayAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit AutoPlayTrack wins over the default track 0. Both flags are cleared
                // whether or not playback started, so autoplay is attempted only once.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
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
        public final void onServiceDisconnected(ComponentName componentName) { serviceBound = false; }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            // After taking the service, the file switch and load request are issued before the
            // first sync pass starts.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio257916_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            serviceRequest = null;
        }
    };

    /**
     * Tick callback for the paused state: it toggles the elapsed-time view. Each place that stops
     * the blinker also sets the view VISIBLE, because a stop can land on an invisible tick.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the activity on the main thread, so lookup callbacks post their dialog work
     * here.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Each run shows the service position and schedules itself again in 1000 ms only while the
     * service is playing, so the loop ends by itself on pause or stop. A position of -1 shows
     * "0:00" and is also passed to the seek bar as is.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int elapsed = audioService.getPosition();
                    if (elapsed != -1) {
                        seekBar.setProgress(elapsed);
                        setCurrentTimeText(TimeFormatter.format(elapsed));
                    } else {
                        seekBar.setProgress(elapsed);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int elapsed = audioService.getPosition();
                    if (elapsed != -1) {
                        setCurrentTimeText(TimeFormatter.format(elapsed));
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
     * True unless telephony reports PHONE_TYPE_NONE; a missing TelephonyManager also counts as a
     * phone. It decides whether ringtone entries are offered and whether a ringtone may be set.
     */
    private boolean isPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257916_activity_title);

        // The controls stub is inflated once with radio_controls. NO_ID as the inflated id keeps
        // the id that the layout's root already has.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up after the stub inflates, and each listener is attached only if its
        // view exists in the inflated layout.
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

        // The recycler is required here; later code calls recyclerView.getAdapter() without a null
        // check in several places.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        Intent intent;
        boolean gettingTrackInfo = false;
        // Restores the track-info state and flags. A restored trackInfoItem means a lookup was
        // running, which later forces a max-age-0 load.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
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
            // A restored status line is shown at once instead of waiting for the next service
            // broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh launch, so a rotation does not restart a
            // track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = (savedInstanceState == null && !fromNotification);
        // When the manager is idle, the list is either requested from the manager (expandable) or
        // built in place from the resource arrays and shown immediately.
        if (!Radio257916_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257916_track_types, R.array.Radio257916_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 h = 24 × 60 × 60 × 1000 = 86,400,000 ms, the same age onRestart passes. An
                // open or fetching info dialog sends 0 instead.
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // The path, source, modes and class-name id here match those used by
                // startPlaylistExpand, so both paths describe the same list.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio257916/radio_playlist_975260_665279_257916";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio257916_track_files,
                        R.array.Radio257916_track_titles,
                        R.array.Radio257916_track_descriptions,
                        R.array.Radio257916_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                updateAdapter();
            }
        } else {
            boolean possibleToExpand = false;
            if (savedInstanceState == null) {
                possibleToExpand = Playlist.isExpandable(this, R.array.Radio257916_track_types,
                        R.array.Radio257916_track_files);
                playlistExpandable = possibleToExpand;
                needRefreshAction = possibleToExpand;
            }
            if (Radio257916_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current display rotation is stored in `rotation`.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 tells applyToolbarTheme to take the text colour from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        // For a managed list, re-reads the manager's status file: EXPANDED starts a fresh
        // expansion and returns, SAVED reloads with a 24 h max age, and any other status does
        // nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio257916_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev665279.app975260.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.Radio257916.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257916.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257916.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257916.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        syncPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio257916_PlaylistManager.isSavingOrExpanding(this)) {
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
            unbindService(audioCacheConnection);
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
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // Dropping trackTitleView makes the next syncPlaybackUi set the title from the service
        // again; the seek bar is looked up anew when needed.
        trackTitleView = null;
        seekBar = null;
        if (blinker != null) {
            blinker.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        hideRefreshItem();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int action, int text) {
        if (action != -1) {
            toolbarColor = action;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(text);
    }

    /**
     * Initial colour values, replaced as soon as applyToolbarTheme runs in onCreate.
     */
    private int textColor = -536870913;
    private int tintColor = -536870913;

    /**
     * With -1, the text colour comes from the toolbar_theme attribute; if that attribute is
     * missing, textColor keeps its previous value. SRC_IN recolours each icon while keeping its
     * shape.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                textColor = color;
            }
        } else {
            textColor = color;
        }

        tintColor = textColor;
        int tt = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (tt != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, tt), textColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(textColor);
        }
        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(textColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Lower-cases the fixed type name and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Keeps the text in statusText as well as in the view, because it is saved across recreation
     * and compared with the no_track string on stop.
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
     * Selects the row on our list, reads the item through the adapter, and only with an item and a
     * service hands our list to the service and starts the play action for that index. Clearing
     * trackTitleView makes the next UI sync take the title from the service. If the binding was
     * lost, it binds again using the same play intent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter pla = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (pla != null) {
            item = pla.getItem(position);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * Looks the view up lazily, since the controls come from an inflated stub.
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
     * Null or empty messages are ignored; otherwise the single reused toast shows the new text.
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

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    String event = getEventName();
                    String activity = getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; with no list, the state counts as
                // OFF, so the first tap sets ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * A stored preference wins; valueOf throws if the stored name matches no constant. Without a
     * preference, the mode falls back to our list's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String stored = getPreferencesForPlaylist().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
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
     * Sets the mode on our list and on the service's list, which may be a different object, then
     * persists it synchronously with commit().
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }
        SharedPreferences prefs = getPreferencesForPlaylist();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * The service is told through setRepeatMode, while our list's field is set directly; the
     * choice is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPreferencesForPlaylist();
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

    @Override
    public void onCreateTrackMenu(ContextMenu contextMenu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && isPhone()) {
                    contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        String event = getEventName();
        String activity = getActivityTitleForAnalytics();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // access the external storage for a ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // access the external storage for a notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // access the external storage for an alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRingtoneType = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // We only get this after requesting it to set a ringtone, so we set it now.
                if (pendingRingtoneType != -1 && pendingItemId != -1) {
                    startSetAsFlow(pendingRingtoneType, pendingItemId);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the first fully visible row (NO_POSITION becomes 0), the list's playback state name
     * and its current index, in activity-private preferences.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        configChanging = false;
    }

    /**
     * Creates the adapter once and later only swaps its list, then scrolls to the saved row. It
     * then runs the same once-only autoplay check as onServiceConnected, so autoplay happens on
     * whichever of the two finds both list and service first.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio257916));
        } else {
            PlaylistAdapter pla = (PlaylistAdapter) recyclerView.getAdapter();
            if (pla != null) {
                pla.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisible = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist serviceList = audioService.getPlaylist();
                boolean sameList = playlist.isSameAs(serviceList);
                boolean resume = audioService.isStopped();
                // Paused counts only when the service is paused on another list; stopped always
                // allows playback.
                boolean autoPlay = audioService.isPaused() && !sameList;
                if (resume || autoPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist serviceList = audioService.getPlaylist();
                boolean sameList = playlist.isSameAs(serviceList);
                boolean resume = audioService.isStopped();
                boolean autoPlay = audioService.isPaused() && !sameList;
                if (resume || autoPlay) {
                    int track = 0;
                    playTrack(track);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * A named file for the shuffle and repeat choices, separate from the activity-private
     * preferences holding list position.
     */
    private SharedPreferences getPreferencesForPlaylist() {
        return getSharedPreferences("com.mivorio.dev665279.app975260.AudioActivity", MODE_PRIVATE);
    }

    // Checks that a cached file exists on storage.
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    // Checks the cache records of the playlist's items against the files on disk, in place of a
    // check that is still running
    private void startCacheSync() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(loaded)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = loaded.indexOf(current);
                            if (index == -1) {
                                index = loaded.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded list takes over the service's playback state before it is given to
                // the service.
                loaded.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this screen's list, which also covers
     * the case where no service is connected.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int seekPosition;
            String errorMessage;

            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or names no constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing shows the new title and the pause button and resets the time to
                    // 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets time and buttons and blanks the title, unless it is null or
                    // already the no_track text, which then stays visible.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        } else {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // syncPlaybackUi restarts the one-second progress loop for the new track.
                    case Playing: {
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row's play mark follows the
                // service.
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    seekPosition = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekPosition = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                    } else {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action)) {
                // Errors replace the title line; a broadcast without a message changes nothing.
                errorMessage = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for both ringtone results; neither action changes anything on screen.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the manager's answers to loadPlaylist, savePlaylist and startPlaylistExpand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean autoStart;

            if ("com.mivorio.dev665279.app975260.Radio257916.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // autoStart is computed before playlist is replaced, so it compares the service's
                // list with the list that was shown until now.
                autoStart = audioService != null && (
                        audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // Every loaded list gets repeat OFF and the stored or derived shuffle mode,
                // whatever it was saved with.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlaylistMode();

                Playlist loaded = Radio257916_PlaylistManager.getLastPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = mode;

                    // The service is synced after the field is replaced, so the comparison inside
                    // syncServicePlaylist uses the new list.
                    syncServicePlaylist(playlist);

                    updateAdapter();
                    // A new list needs a fresh sync pass, but only if the cache service is already
                    // bound; otherwise the cache connection starts one.
                    if (cacheBound) {
                        startCacheSync();
                    }
                    // The freshly loaded list is written back right away through the manager.
                    savePlaylist();
                    if (autoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev665279.app975260.Radio257916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpand();
            } else if ("com.mivorio.dev665279.app975260.Radio257916.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                autoStart = audioService != null && (
                        audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlaylistMode();

                Playlist loaded = Radio257916_PlaylistManager.getLastPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = mode;

                    syncServicePlaylist(playlist);

                    updateAdapter();
                    if (autoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshItem();
            } else if ("com.mivorio.dev665279.app975260.Radio257916.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev665279.app975260.Radio257916.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws if the status names no constant. Only an expansion error ends the
                // refresh progress.
                String status = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshItem();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through
     * PlaylistManagerReceiver; maxAge is in milliseconds.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257916.PlaylistManager.action.LOAD", null,
                this, Radio257916_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257916_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the list to save is handed over through the
     * manager's static slot before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257916.PlaylistManager.action.SAVE", null,
                this, Radio257916_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257916_playlist.json");
        Radio257916_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager's static slot with a list built with the same settings as in onCreate,
     * then passes the resource array ids and asks for a save after expanding. The application
     * context is used for the intent, and refresh progress is shown until PLAYLIST_EXPANDED or an
     * expansion error arrives.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257916.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio257916_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio257916/radio_playlist_975260_665279_257916";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio257916_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257916_track_files);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257916_track_titles);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257916_track_descriptions);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257916_track_types);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257916_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    /**
     * Works only when the service holds this list. The title is refreshed only when trackTitleView
     * was dropped, and the progress loop is removed before it is reposted so two loops never run
     * at once.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int elapsed = audioService.getPosition();
                if (elapsed != -1) {
                    setCurrentTimeText(TimeFormatter.format(elapsed));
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
     * Play and pause are never shown together, and "playing" counts only if the service holds this
     * list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThis = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service holds the same list, whatever its playback state, so paused and
     * stopped states also pass.
     */
    private boolean isPlaylistPlaying() {
        boolean activeLoadedList = audioService != null && playlist != null;
        if (activeLoadedList) {
            activeLoadedList = playlist.isSameAs(audioService.getPlaylist());
        }
        return activeLoadedList;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * ringtoneType is the menu code 1–3 and is mapped to a RingtoneManager type only when the
     * service starts. Without storage permission, the request goes out either after a rationale
     * dialog or directly, with the menu code as request code, and finishes in
     * onRequestPermissionsResult. With permission, the service starts now and the pending request
     * is cleared.
     */
    private void startSetAsFlow(int ringtoneType, int itemId) {
            pendingRingtoneType = ringtoneType;
            pendingItemId = itemId;
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Should we show a rationale why the permission is needed?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    String msg = getString(R.string.file_save_permission_request);
                    showConfirmDialog(msg,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int button) {
                                    switch (button) {
                                        case DialogInterface.BUTTON_POSITIVE: {
                                            // pendingRingtoneType holds the same menu code, so
                                            // onRequestPermissionsResult receives 1, 2 or 3.
                                            ActivityCompat.requestPermissions(Radio257916.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    pendingRingtoneType);
                                            break;
                                        }
                                        case DialogInterface.BUTTON_NEGATIVE: {
                                            pendingRingtoneType = -1;
                                            pendingItemId = -1;
                                            break;
                                        }
                                        default: {
                                            pendingRingtoneType = -1;
                                            pendingItemId = -1;
                                            break;
                                        }
                                    }
                                }
                            },
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    pendingRingtoneType = -1;
                                    pendingItemId = -1;
                                }
                            });
                    return;
                }
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
                return;
            }
            // Permission already granted
            switch (ringtoneType) {
                case 1: {
                    startSetRingtoneService(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    startSetRingtoneService(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    startSetRingtoneService(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemId = -1;
            return;
    }

    /**
     * After confirmation, opens the system write-settings screen for this package with request
     * code 50. The pending request stays set until onActivityResult or a refusal clears it.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemId) {
            pendingRingtoneType = ringtoneType;
            pendingItemId = itemId;
            String msg = getString(R.string.write_settings_permission_request);
            showConfirmDialog(msg,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int button) {
                            switch (button) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(Uri.parse("package:com.mivorio.dev665279.app975260"));
                                    startActivityForResult(intent, 50);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    pendingRingtoneType = -1;
                                    pendingItemId = -1;
                                    break;
                                }
                                default: {
                                    pendingRingtoneType = -1;
                                    pendingItemId = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingRingtoneType = -1;
                            pendingItemId = -1;
                        }
                    });
    }

    /**
     * One click listener serves both buttons and switches on which one was pressed; Back or a
     * touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Refuses with a toast when external storage is not mounted, there is no list, the index is
     * invalid, the item is a live stream, or a ringtone is requested on a device without
     * telephony. Otherwise it passes the item, the list folder and the type to SetRingtoneService.
     */
    private void startSetRingtoneService(int itemId, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeStr = getRingtoneTypeName(ringtoneType);
                        String msg = getString(R.string.unable_to_set_live_stream, typeStr);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
        } else {
            String typeStr = getRingtoneTypeName(ringtoneType);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeStr);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are valid; any other value throws
     * IllegalArgumentException, including the unmapped menu type 3.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int res = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                res = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                res = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                res = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(res);
    }

    /**
     * Before API 23 there is no separate write-settings permission, so it always counts as
     * granted.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * With the menu item present, expanding its action view shows progress. Without it,
     * progressActive records the request so onCreateOptionsMenu applies it later.
     */
    private void updateRefreshItem() {
        boolean progressNeeded;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressNeeded = false;
        } else {
            progressNeeded = true;
        }
        progressActive = progressNeeded;
    }

    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * A null uri counts as "not different", so a live stream without a uri skips the lookup and
     * shows empty info.
     */
    private boolean differsFromLastBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Title with details: artist "A", year "2001", no album gives "Song (A, 2001)"; album only
     * gives "Song (Alb)". A remote item appends a space and its uri. With no title, the uri alone
     * is used, and with neither an empty text is used. The result is wrapped in the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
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
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Used for live streams: a null result and an error both record the uri as failed and show the
     * dialog with title and description only.
     */
    final class StreamInfoCallback implements TrackInfoCallback {

        private final AudioItem item;

        StreamInfoCallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onInfoReady(StreamInfo info) {
            if (info == null) {
                // Remember the stream so the next request skips the lookup.
                lastBadHtml = item.uri;
                info = StreamInfo.empty();
            }
            showTrackInfo(item, info);
        }

        @Override
        public void onError(String error) {
            lastBadHtml = item.uri;
            showTrackInfo(item, StreamInfo.empty());
        }
    }

    /**
     * Marks the lookup as finished, then on the main thread closes progress dialog 3, composes the
     * info and opens dialog 2, whose contents onPrepareDialog fills in. StreamInfo.empty() is
     * compared by identity, so only that exact object counts as having no stream details.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String crlf = System.getProperty("line.separator");
                        // A non-empty song title goes below the item title after a blank line; the
                        // listener, peak, max and bitrate lines each end with the platform line
                        // separator.
                        trackInfoTitle = (streamInfo.getSongTitle().length() > 0) ? item.title + crlf + crlf + streamInfo.getSongTitle() : item.title;
                        shoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf +
                                getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + crlf +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + crlf +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + crlf +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Callback for file metadata lookups. A null result or an error falls back to the
     * title-only dialog, with no stream details.
     */
    final class MetadataCallback implements TrackInfoCallback {

        private final AudioItem item;

        MetadataCallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onInfoReady(final StreamInfo result) {
            if (result == null) {
                showTrackInfo(item, null);
                return;
            }
            trackInfoTask = null;
            trackInfoItem = null;
            mainHandler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);
                    trackInfoTitle = result.title != null && result.title.length() > 0 ? result.title : item.title;
                    trackInfoAlbum = result.album;
                    trackInfoArtist = result.artist;
                    trackInfoYear = result.year;
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }

        @Override
        public void onError(String error) {
            showTrackInfo(item, null);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling removes dialog 3 so the next showDialog(3) creates a new one and its
                // preparation starts a new lookup. If no task is running, the dialog is left as it
                // is.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                return dialog;
            default:
                break;
        }

        dialog = super.onCreateDialog(id);
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String str = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleView.setText(str);
                    }
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable so the
                            // scroll view has laid out the new text first.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Showing dialog 3 is what starts a lookup, including when the dialog is re-shown
            // after recreation with a restored trackInfoItem. Live streams whose uri failed last
            // time skip the lookup. Assets are opened from the list folder and other items are
            // fetched by uri. With no item, the dialog is removed through a post rather than
            // during preparation.
            case 3:
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (!differsFromLastBadHtml(item.uri)) {
                            showTrackInfo(item, StreamInfo.empty());
                            return;
                        }

                        trackInfoItem = item;

                        TrackInfoCallback cb = new StreamInfoCallback(item);
                        StreamInfoTask streamTask = new StreamInfoTask(cb);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        trackInfoItem = item;
                        TrackInfoCallback cb = new MetadataCallback(item);
                        if (item.isAsset()) {
                            MetadataTask metadataTask = new MetadataTask(cb);
                            trackInfoTask = metadataTask;
                            try {
                                String str;
                                String file = item.uri;
                                // With folder "radio" and file "a.mp3" the asset path is
                                // "radio/a.mp3"; with no folder or an empty folder it is just
                                // "a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder == null || "".equals(folder)) {
                                    str = file;
                                } else {
                                    str = folder + "/" + file;
                                }
                                metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(str)});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        public final void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(cb);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            public final void run() {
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

    /**
     * The share item is forced into the toolbar when enabled and removed otherwise. The refresh
     * item is kept only when needRefreshAction is true, and any progress requested before the menu
     * existed is applied here. The menu is then passed on to the base class's three-argument
     * variant.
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                updateRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean used = false;
        int menuItemId = item.getItemId();
        if (menuItemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            used = true;
        } else if (menuItemId == R.id.share) {
            // With a current service track, the text is listening_to plus the now-playing text
            // (skipped when empty or no_track), followed by the uri for remote items. Without one,
            // the list's current row is described. If all of these give nothing, the app name is
            // shared instead.
            String shareText = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title == null || title.length() <= 0 || title.equals(getString(R.string.no_track))) {
                } else {
                    shareText = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    String url = audioItem.uri;
                    if (shareText.length() > 0) {
                        shareText = shareText + " ";
                    }
                    shareText = shareText + url;
                }
            } else if (playlist != null) {
                if (playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to,
                        AppInfo.getAppName(Radio257916.this, appNameId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            used = true;
        } else if (menuItemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                used = true;
            }
        } else if (menuItemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                used = true;
            }
        } else if (menuItemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                used = true;
            }
        } else if (menuItemId == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (menuItemId == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (menuItemId == R.id.goto_current_track) {
            // Only shows a toast; no scrolling takes place.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            used = true;
        } else if (menuItemId == R.id.refresh) {
            // Saves the scroll position before expanding, so the refreshed list can return to the
            // same row.
            savePlaylistState();
            startPlaylistExpand();
            String event = getEventName();
            String activity = getActivityTitleForAnalytics();
            used = true;
        }
        if (!used) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String event;
        String activity;
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: {
                // ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        startSetAsFlow(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            }
            case 2: {
                // notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        startSetAsFlow(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            }
            case 3: {
                // alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        startSetAsFlow(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            }
            case 4: {
                // share
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppInfo.getAppName(Radio257916.this, appNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            case 6: {
                // track info
                if (playlist != null) {
                    AudioItem sourceItem = playlist.getItem(trackIndex);
                    if (sourceItem != null) {
                        sourceItem.type.isLiveStream();
                        // The item must be stored before showDialog(3), because preparing that
                        // dialog reads it to start the lookup.
                        trackInfoItem = sourceItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 11: {
                // download, then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        // Builds a play intent for after the download, carrying the list id, the
                        // manager prefix, the title and a pending load intent for the list. Each
                        // PendingIntent gets its own code from RequestCodes.next so one does not
                        // replace the other.
                        int intentId = RequestCodes.next();
                        Playlist currentList = playlist;
                        String trackTitle = audioItem.title;
                        Intent playTrackIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.PLAY", null,
                                this, AudioService.class);
                        playTrackIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", trackIndex);
                        playTrackIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                        if (currentList != null) {
                            playTrackIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_ID", currentList.id);
                        }
                        playTrackIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio257916_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playTrackIntent.putExtra("com.mivorio.dev665279.app975260.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Radio257916_PlaylistManager.createLoadIntent(this, "Radio257916_playlist.json");
                        playTrackIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                loadIntent, 0));
                        PendingIntent playTrackPendingIntent = PendingIntent.getService(this, intentId,
                                playTrackIntent, 0);
                        if (playTrackPendingIntent != null) {
                            // A bound cache service queues the download directly; otherwise the
                            // cache service is started with the same uri and autoplay intent.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, playTrackPendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT", playTrackPendingIntent);
                                startService(intent);
                            }
                            event = getEventName();
                            activity = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        // Download only, with no autoplay; live streams and non-downloadable items
                        // are ignored.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Both groups simply play the row.
            case 14:
            case 15: {
                playTrack(trackIndex);
                event = getEventName();
                activity = getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // pause
                if (audioService != null && playlist != null) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (sameList && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: {
                // stop
                if (audioService != null && playlist != null) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (sameList && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 18: {
                // On the service's current row, the playback position and the cached progress are
                // both reset; any other row only has its cached progress set to 0, which needs the
                // cache service. Rows are redrawn only if something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (sameList && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex),
                                    0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(trackIndex),
                                0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

}
