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

public class Radio257926 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
    private static boolean enabledByDefault = true;

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached, passing the "material" key.
     */
    private static ActivityHelper parentChecker = new ActivityHelper();
    /**
     * Each of the three receivers is created and registered in onStart only while its field is
     * null, and is unregistered and set back to null in onStop, so each start/stop cycle registers
     * each receiver once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the track info result dialog (id 2) should be up. showTrackInfo sets it, the
     * dialog's OK and cancel handlers clear it, and it is carried across recreation under
     * "ShowingTrackInfo" so that onCreate passes a zero age limit when it loads the playlist.
     */
    boolean showingTrackInfo;
    /**
     * Texts for dialog 2. showTrackInfo fills them, onPrepareDialog copies them into the inflated
     * view, and onSaveInstanceState and onCreate carry them across recreation, so a recreated
     * dialog can be filled again without another fetch.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's scroll view. onSaveInstanceState reads it from the
     * view only while the dialog is shown, onPrepareDialog applies it after layout, and
     * showTrackInfo resets it to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * Item whose info the progress dialog (id 3) is fetching. onPrepareDialog reads it to pick a
     * fetch task; showTrackInfo, the failure path and the progress dialog's cancel handler clear
     * it. It is saved as "GettingTrackInfo", and after recreation onCreate treats a restored value
     * as a fetch still pending.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch for the progress dialog; one is held at a time. It is cancelled when the
     * progress dialog is cancelled and in onDestroy, and showTrackInfo drops the reference as soon
     * as a result or an error arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream URL by canQueryStreamInfo and carried across recreation under the
     * "LastBad7Html" key; being volatile, a write made on another thread is seen by the UI thread.
     */
    volatile String lastErrorHtml;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and restored in onCreate, and the player receiver compares it with the no_track
     * string to decide whether to blank the title on stop.
     */
    private String statusText;
    private SeekBar seekBar;
    private View trackInfoView;
    private MenuItem refreshMenuItem;
    int appNameId = -1;
    /**
     * The pending ringtone action (1 ringtone, 2 notification, 3 alarm) and the list position it
     * applies to; both are -1 when nothing is pending. They must outlive a trip to the system
     * settings screen, because onActivityResult resumes the action only when both are set.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionPosition = -1;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One toast is reused by showToast, so a new message replaces the one already on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for the control icons and texts. It keeps this starting value when applyToolbarColor is
     * given -1 and the theme has no toolbar_theme attribute.
     */
    private int toolbarTextColor = -536870913;
    private int toolbarTextColorAlt = -536870913;
    /**
     * Each of these flags both adds its entry in onCreateTrackMenu and gates the matching group in
     * onContextItemSelected. With these starting values only track info (group 6) and share (group
     * 4) are offered, and the ringtone entry also needs telephony.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Chooses in onCreateOptionsMenu whether the share item is pinned to the toolbar with its icon
     * or removed from the menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * Last real background color from onToolbarSwatchReady, painted onto the music controls bar.
     */
    private int toolbarColor;
    private LocalBroadcastManager broadcastManager;
    private boolean retainingInstance;
    /**
     * True when refresh progress should be shown but the refresh menu item did not exist yet.
     * onCreateOptionsMenu replays it once the item is found, hideRefreshItem clears it, and it is
     * saved as "StartProgressWhenActionReady".
     */
    private boolean progressRunning;
    /**
     * Whether the playlist is handled through the playlist manager (load, expand, save) instead of
     * being built in place from resources. It decides saving in onStop and reloading in onRestart,
     * and is saved as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh menu item in the menu; every assignment in onCreate ties it to
     * playlistExpandable. Saved as "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * Request to play the first track once both the playlist and the player connection exist. It
     * is set only on a fresh start that did not come from a notification, and is cleared the first
     * time both are present, whether or not anything plays.
     */
    private boolean autoPlayPending;
    /**
     * The activity's playlist. It may be replaced by the service's own instance when both are the
     * same playlist, or by the manager's current playlist when a load or expand finishes, so other
     * code should not hold on to an older reference.
     */
    private Playlist playlist;
    private CacheLoader cacheLoader;
    /**
     * Taken from the binder in onServiceConnected and left in place on disconnect; serviceBound
     * tracks the connection. Methods check it for null because clicks and broadcasts can arrive
     * before the connection is made, and onDestroy clears it.
     */
    private AudioService audioService;
    /**
     * Set while a bind request for the player is outstanding so onStart does not bind twice.
     * onStop clears both flags after unbinding, and playTrack sets this one when it binds with its
     * play intent.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    /**
     * Created with the activity on the main thread, so it posts to that thread's looper; used to
     * run dialog changes after the current callback has returned.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is read only when
     * there is no saved state, so recreation does not restart a track, and it takes precedence
     * over autoPlayPending.
     */
    private int autoPlayTrack = -1;
    private boolean timeBlinkVisible = false;
    /**
     * Cache service from its binder. While it is null the download and delete actions fall back to
     * starting AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * The cache check currently running; startCacheSync cancels it before starting a new one and
     * onStop cancels it outright.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    /**
     * Connection to the player service. On connect it refreshes the controls, decides which
     * playlist instance both sides share, and carries out any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder hands over the service through serviceRef, whose get() can yield null,
            // which is why the code below checks audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs before any playlist is handed over, so the controls reflect the service only if
            // it is already playing this activity's playlist.
            updatePlaybackUi();

            // A service found paused on this playlist gets the blinking time display back after a
            // restart of the activity.
            if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startTimeBlink();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service receives this playlist. The player type value set here is the
                // same one this class sets on every hand-over, and auto-play is switched off so
                // the hand-over does not start playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play may start only when the service is stopped, or paused on a different
                // playlist. If the service's playlist was empty it has just been replaced by this
                // one, so the paused test fails and only a stopped service leads to auto-play.
                final boolean mayAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));

                // Both requests are cleared even when mayAutoPlay is false, so auto-play is tried
                // once; refreshPlaylistView applies the same rule when the playlist arrives after
                // the connection.
                if (autoPlayTrack >= 0)
                {
                    if (mayAutoPlay)
                        playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (mayAutoPlay)
                        playTrack(0);

                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service; on connect it selects the cache file, asks for the saved
     * cache records, then checks them against the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // switchFile comes before requestLoad and the sync task, which starts last so it reads
            // records from the selected file.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio257926_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // The cache loader reference does not outlive the cache service connection.
            cacheLoader = null;
        }
    };
    // Toggles the time display while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // The timer flips the flag on each tick, so the time text alternates between visible
            // and invisible; nothing happens while the view has not been looked up.
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and time once a second while the service reports playing, posting
     * itself again on the seek bar or, without one, on the time view. A position of -1 means the
     * service has none, and "0:00" is shown.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    final int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the controls and list, restores dialog and flag state, reads auto-play requests from
     * the intent, and then either builds the playlist at once or asks the manager to load it,
     * unless the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio257926_activity_title);

        // The radio controls layout is put into the stub's place; NO_ID as inflated id lets the
        // inflated root keep its own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Buttons are looked up only while their field is null; updatePlayControls uses the same
        // lazy lookup, so either can run first.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The list needs the recycler in the layout; the adapter is attached later by
        // refreshPlaylistView once a playlist exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no app name id has been set yet.
        if (appNameId == -1)
        {
            appNameId = AppInfo.getAppNameId(this);
        }

        // Becomes true when a track info fetch was in progress before recreation; with
        // showingTrackInfo it forces a zero age limit for the playlist load.
        boolean trackInfoPending = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null)
                trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Restores both the saved text and the title view in one step, since setTrackTitle
            // stores the text and writes the view.
            if (statusText != null)
                setTrackTitle(statusText);

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null)
        {
            // Only a fresh start reads the requested track, so a rotation or process restore does
            // not restart playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A launch from a notification does not auto-play, so the service keeps whatever it is
        // doing.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is not busy, the playlist is either loaded through it or built here.
        // When it is busy, its broadcast will deliver the playlist; a fresh start recomputes the
        // flags, and a running expansion shows refresh progress.
        if (!Radio257926_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257926_track_types, R.array.Radio257926_track_files);

            if (playlistExpandable)
            {
                // The age limit goes out as MAX_AGE_MILLISECS: 0 while track info is shown or
                // being fetched, one day otherwise (24 × 60 × 60 × 1000 = 86400000 ms).
                long maxAge = 0;

                refreshNeeded = true;

                if (showingTrackInfo || trackInfoPending)
                    maxAge = 0;
                else
                {
                    maxAge = 86400000L; // one day
                }

                loadPlaylistWithMaxAge(maxAge);
            }
            else
            {
                // A non-expandable playlist is built in place from the files, titles, descriptions
                // and types arrays, using the same path and id as expandPlaylist, with shuffle
                // taken from preferences and repeat OFF.
                final Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);

                expander.path = "Radio257926/radio_playlist_975260_665279_257926";
                Playlist.PlaylistBuilder trackExpander = expander.fromResources(this, R.array.Radio257926_track_files, R.array.Radio257926_track_titles, R.array.Radio257926_track_descriptions, R.array.Radio257926_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getPlaybackMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.id = getClass().getName();

                playlist = trackExpander.build();

                // Attaches the adapter, restores the scroll position and may start auto-play right
                // away if the service is already connected.
                refreshPlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio257926_track_types, R.array.Radio257926_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Radio257926_PlaylistManager.isExpanding(this))
            {
                updateRefreshItem();
            }
        }

        // Makes the hardware volume keys control music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
        {
            rotation = display.getRotation();
        }

        // Applies the theme's toolbar text color until onToolbarSwatchReady supplies a real one.
        applyToolbarColor(-1);
    }

    /**
     * Reads the player type, binds the player and cache services, registers the three local
     * receivers and refreshes the controls. The bind intent uses the START action and the same
     * player type value as the rest of the class.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // serviceBinding keeps a second bind from being sent while the first has not connected
        // yet.
        if (!serviceBound)
            if (!serviceBinding)
            {
                serviceBinding = true;
                Intent serviceIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.START", null, this,
                        AudioService.class);
                serviceIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
            }
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // All five player actions share one receiver; the DEFAULT category is added to the
            // filter.
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev665279.app975260.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter managerFilter = new IntentFilter("com.mivorio.dev665279.app975260.Radio257926.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.mivorio.dev665279.app975260.Radio257926.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.mivorio.dev665279.app975260.Radio257926.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.mivorio.dev665279.app975260.Radio257926.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.mivorio.dev665279.app975260.Radio257926.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
        }

        // If the service is not connected yet this does nothing, and onServiceConnected repeats
        // it.
        updatePlaybackUi();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Stores the list position and playback state in this activity's preferences each time it
     * leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Refreshes the title, time and play/pause buttons, but only while the service is playing this
     * activity's playlist; otherwise the controls keep their state.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlaybackActive())
        {
            if (audioService.hasTrack())
            {
                // The title is taken from the service only when the view has not been looked up
                // yet, which is the case after onStop and after playTrack; later broadcasts set it
                // otherwise.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();

                if (position != -1)
                {
                    setTimeText(TimeFormatter.format(position));
                }
                else
                    setTimeText("0:00");

                // Removing before posting keeps a single pending tick, so repeated calls do not
                // speed up the once-a-second update.
                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops the
     * cache check, unbinds both services, unregisters the receivers and drops view references so
     * the next start looks them up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
            if (!Radio257926_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressRunnable);
        }

        // With the title view dropped, the next updatePlaybackUi call rewrites the title from the
        // service.
        trackTitleView = null;
        seekBar = null;

        stopTimeBlink();
        hideRefreshItem();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio257926_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 as background means no color; the foreground is passed on, and there -1 falls back to the
     * theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        if (backgroundColor != -1)
        {
            this.toolbarColor = backgroundColor;

            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(foregroundColor);
    }

    /**
     * Chooses the tint for the play, pause and stop icons and the title and time texts. Each view
     * is looked up again on every call, so views missing from the layout are skipped.
     */
    private void applyToolbarColor(int foregroundColor)
    {
        // -1 means no color was given, so use the toolbar theme's icon color
        if (foregroundColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                foregroundColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.toolbarTextColor = foregroundColor;
            }
        } else {
            this.toolbarTextColor = foregroundColor;
        }

        this.toolbarTextColorAlt = this.toolbarTextColor;

        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.toolbarTextColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.toolbarTextColor);
        }

        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarTextColor);
        }

        final TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarTextColor);
        }

        final ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Cancels a running track info fetch and drops references before the superclass tears the
     * activity down.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Inflates the radio menu, then keeps or removes the share and refresh items according to the
     * flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem menuItem;

        if (shareMenuVisible)
        {
            menuItem = menu.findItem(R.id.share);

            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when refreshNeeded is true; if progress was requested
        // before the item existed, it is shown now, which also clears progressRunning.
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressRunning)
                updateRefreshItem();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Handles refresh, shuffle, repeat, share and stop. Shuffle choices and repeat choices without
     * a playlist set handled to false, so the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            // Stores the list position first, then asks the manager to rebuild the playlist from
            // resources.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                this.getAnalyticsEvent();
                this.getActivityTitleForAnalytics();

                break;
            case R.id.shuffle_mode_on:
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;

                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;

                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;

                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                // Built in order: the service's now-playing text (unless it equals no_track) plus
                // the URI of a remote current item, otherwise the playlist's current item,
                // otherwise the app name. Example: now playing "Song A" on a remote item with URI
                // U gives listening_to("Song A") + " " + U.
                String shareText = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String playingText = audioService.getNowPlayingText();

                    if (playingText != null && playingText.length() > 0
                            && !playingText.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, playingText);

                    AudioItem item2 = audioService.getCurrentItem();

                    if (item2 != null && item2.isRemote())
                    {
                        if (shareText.length() > 0)
                            shareText += " ";

                        shareText += item2.uri;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        shareText = formatTrackTitle(playlist.getCurrentItem());
                    }
                }

                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

                final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            // Stop goes through the service's own stop action started as a service command, not a
            // direct method call.
            case R.id.stop:
                if (audioService != null)
                {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }

                break;
            default:
                handled = false;
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * The item id is the playlist position given in onCreateTrackMenu and the group id picks the
     * action; an id of -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int playlistPosition = item.getItemId();

        if (playlistPosition == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            // The ringtone, notification and alarm groups share one path: with system settings
            // writable, go to the storage permission step; otherwise ask for settings access
            // first. The codes 1, 2 and 3 travel through both steps.
            case 1: // Ringtone
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(1, playlistPosition);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, playlistPosition);
                    }

                    return true;
                }

                break;
            case 2: // Notification
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(2, playlistPosition);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, playlistPosition);
                    }

                    return true;
                }

                break;
            case 3: // Alarm
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(3, playlistPosition);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, playlistPosition);
                    }

                    return true;
                }

                break;
            // The share text comes from formatTrackTitle, falling back to the app name; a missing
            // item or playlist shows an error toast instead.
            case 4: // Share
                if (shareEnabled)
                {
                    String message = null;
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        final AudioItem item2 = playlist.getItem(playlistPosition);

                        if (item2 != null)
                        {
                            message = formatTrackTitle(item2);

                            if (message.length() == 0)
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                }

                break;
            // Stores the item and opens the progress dialog; onPrepareDialog for dialog 3 then
            // starts the fetch that suits the item.
            case 6: // Track Info
                if (playlist != null)
                {
                    final AudioItem infoItem = playlist.getItem(playlistPosition);

                    if (infoItem != null)
                    {
                        infoItem.type.isLiveStream();

                        pendingTrackItem = infoItem;

                        showDialog(3);
                    }
                }

                return true;
            // Only downloadable items that are not live streams are handled. A play intent with
            // track index, player type, playlist id, manager prefix and title is wrapped in a
            // PendingIntent and handed over with the download so playback can start once the file
            // is ready.
            case 11: // Download and play
                if (playlist != null)
                {
                    final AudioItem item2 = playlist.getItem(playlistPosition);

                    if (item2 != null)
                    {
                        if (item2.isDownloadable() && !item2.type.isLiveStream())
                        {
                            int requestCode = RequestCodes.next();
                            Playlist activePlaylist = playlist;
                            String title = item2.title;
                            Intent playIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.PLAY",
                                    null, Radio257926.this,
                                    AudioService.class);
                            playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", playlistPosition);
                            playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);

                            if (activePlaylist != null)
                                playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_ID", activePlaylist.id);

                            playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX", Radio257926_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TITLE", title);
                            }

                            // A PendingIntent that loads the saved playlist file travels inside
                            // the play intent under PLAYLIST_LOAD_INTENT.
                            Intent reloadIntent = Radio257926_PlaylistManager.createLoadIntent(Radio257926.this, "Radio257926_playlist.json");
                            playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT", PendingIntent
                                    .getService(Radio257926.this, RequestCodes.next(), reloadIntent, 0));
                            // With flags 0 an existing PendingIntent for an equal intent is
                            // returned with its old extras, so each PendingIntent here gets its
                            // own RequestCodes.next() value.
                            PendingIntent playIntentPending =
                                    PendingIntent.getService(Radio257926.this, requestCode, playIntent, 0);

                            if (playIntentPending != null)
                            {
                                // A bound cache service queues the download directly; without one
                                // the same request goes as a DOWNLOAD intent with AUTOPLAY and the
                                // PendingIntent as extras.
                                if (audioCacheService != null)
                                    audioCacheService.enqueueDownload(item2.uri, false, true, playIntentPending);
                                else
                                {
                                    final Intent downloadIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", item2.uri);
                                    downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT", playIntentPending);

                                    startService(downloadIntent);
                                }
                            }
                            else
                            {
                                Toast.makeText(Radio257926.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            this.getAnalyticsEvent();
                            this.getActivityTitleForAnalytics();

                            return true;
                        }
                    }
                }

                break;
            // Same download as above without the play request: a direct downloadFile call, or a
            // DOWNLOAD intent with AUTOPLAY false.
            case 12: // Download for later play
                if (playlist != null)
                {
                    final AudioItem item2 = playlist.getItem(playlistPosition);

                    if (item2 != null)
                    {
                        if (item2.isDownloadable() && !item2.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                                audioCacheService.downloadFile(item2.uri);
                            else
                            {
                                final Intent downloadIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", item2.uri);
                                downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            }

                            return true;
                        }
                    }
                }

                break;
            // Needs a bound cache service; there is no intent fallback for removing a queued
            // download.
            case 13: // Remove from queued downloads
                if (playlist != null && audioCacheService != null)
                {
                    final AudioItem item2 = playlist.getItem(playlistPosition);

                    if (item2 != null)
                    {
                        audioCacheService.cancelDownload(item2.uri);
                        return true;
                    }
                }

                break;
            case 14: // Play
            case 15:
            { // Play Selected
                playTrack(playlistPosition);

                this.getAnalyticsEvent();
                this.getActivityTitleForAnalytics();

                return true;
            }
            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current track; the action is sent as a service command.
            case 16: // Pause
                if (audioService != null && playlist != null)
                {
                    boolean b = playlist.isSameAs(audioService.getPlaylist());

                    if (b && playlist.isCurrentIndex(playlistPosition))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }

                return true;
            case 17: // Stop
                if (audioService != null && playlist != null)
                {
                    boolean b = playlist.isSameAs(audioService.getPlaylist());

                    if (b && playlist.isCurrentIndex(playlistPosition))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                }

                return true;
            case 18: // Reset Position
                if (audioService != null && playlist != null)
                {
                    boolean b = playlist.isSameAs(audioService.getPlaylist());
                    boolean bChanged = false;

                    // For the current track, the player is rewound before its stored position is
                    // reset.
                    if (b && playlist.isCurrentIndex(playlistPosition))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.resetPosition();

                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(playlistPosition), 0);

                        bChanged = true;
                    }
                    else
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(playlistPosition), 0);
                            bChanged = true;
                        }
                    }

                    // The list is redrawn only when a position was reset, and only then does this
                    // case return early.
                    if (bChanged)
                    {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();

                            return true;
                        }
                    }
                }

                break;
            // Deletes the cached file directly through the bound service, or by a DELETE intent
            // when it is not bound.
            case 19: // Delete From Download Cache
                if (playlist != null)
                {
                    final AudioItem item2 = playlist.getItem(playlistPosition);

                    if (item2 != null)
                    {
                        if (audioCacheService != null)
                            audioCacheService.deleteCachedFile(item2.uri);
                        else
                        {
                            final Intent deleteIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", item2.uri);

                            startService(deleteIntent);
                        }

                        return true;
                    }
                }

                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Groups whose checks fail break out of the switch and still report the item as handled,
        // so the superclass does not receive them.
        return true;
    }

    /**
     * Writes the same keys that onCreate reads back, plus the current scroll offset of the track
     * info dialog when it is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);

        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause sets the flag
     * back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * For an expandable playlist, the manager's stored status decides: EXPANDED starts a new
     * expansion, SAVED loads the file with a one-day limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Radio257926_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50: returning from the write settings screen
        if (requestCode == 50)
        {
            // When access was granted and an action is still pending, the flow moves on to the
            // storage permission step; when it was refused, the pending action is dropped.
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingPermissionPosition != -1)
                {
                    setRingtoneWithPermission(pendingPermissionType, pendingPermissionPosition);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play, pause and stop need a connected service; next and previous
     * step the service when it plays this playlist, and otherwise move the playlist's current
     * index locally.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
            switch (v.getId())
            {
                case R.id.play:
                    if (audioService != null)
                    {

                        // The play button always hands this playlist to the service first and
                        // plays its current index, or index 0 when there is no playlist.
                        audioService.setPlaylist(playlist);

                        audioService.playerType = 3;

                        final Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", playlist != null ? playlist
                                .getCurrentIndex() : 0);
                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                        startService(playIntent);

                        this.getAnalyticsEvent();
                        this.getActivityTitleForAnalytics();
                    }

                    break;
                case R.id.pause:
                    if (audioService != null)
                    {
                        final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);

                    }

                    break;
                case R.id.stop:
                    if (audioService != null)
                    {
                        final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);

                    }
                    break;
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step; a
                // missing playlist or mode counts as OFF.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                    switch (repeatMode)
                    {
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
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the mode from
                    // getPlaybackMode, which reads preferences first.
                    if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setPlaybackMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }

                    break;
                case R.id.next:
                    if (isPlaybackActive())
                    {
                        final Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass());
                        startService(nextIntent);
                    }
                    else if (playlist != null)
                    {
                        // Without active playback only the playlist's current index moves, and the
                        // list is redrawn to show the new current row.
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.prev:
                    if (isPlaybackActive())
                    {
                        final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass());
                        startService(prevIntent);
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();

                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                default:
                    break;
            }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        this.getAnalyticsEvent();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Every entry uses the row's position as item id and a
     * group id that onContextItemSelected maps to an action; track info is added only when the
     * item exists.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs a device with telephony.
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the fetch for
     * pendingTrackItem, or removes itself when there is nothing to fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) // Track Info
        {
            // Each of the artist, album, year, stream and description sections shows its heading,
            // divider line and text together only when its text is non-empty, and hides all three
            // otherwise; an empty title shows track_has_no_title.
            if (this.showingTrackInfo && trackInfoView != null)
            {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (title != null)
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));

                {
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    boolean show = trackInfoArtist != null && trackInfoArtist.length() > 0;

                    if (show)
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);

                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);

                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);

                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);

                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                }

                {
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    boolean show = trackInfoAlbum != null && trackInfoAlbum.length() > 0;

                    if (show)
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);

                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);

                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);

                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);

                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                }

                {
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    boolean show = trackInfoYear != null && trackInfoYear.length() > 0;

                    if (show)
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);

                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);

                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);

                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);

                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                }

                {
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    boolean show = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;

                    if (show)
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);

                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);

                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);

                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);

                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                }

                {
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    boolean show = trackInfoDescription != null && trackInfoDescription.length() > 0;

                    if (show)
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);

                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);

                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                // Posting the scroll lets it run after the dialog has laid out its
                                // text, so the restored offset is not lost.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);

                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);

                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) // Track Info Progress
        {
            if (this.pendingTrackItem != null)
            {
                final AudioItem item = this.pendingTrackItem;

                // Live streams use StreamInfoTask only when canQueryStreamInfo allows the URL;
                // otherwise the dialog gets empty info at once. Other items read tags from an
                // asset file or from a remote URI.
                if (item.type.isLiveStream())
                {
                    if (canQueryStreamInfo(item.uri))
                    {
                        pendingTrackItem = item;

                        TrackInfoCallback listener = new TrackInfoCallback()
                        {
                            @Override
                            public final void onInfoReady(StreamInfo metadata)
                            {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public final void onError(String error)
                            {
                                showTrackInfo(item, StreamInfo.empty());
                            }
                        };

                        // The task is stored before it runs so cancelling the progress dialog can
                        // stop it.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    }
                    else
                    {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else
                {
                    pendingTrackItem = item;

                    TrackInfoCallback listener = new TrackInfoCallback()
                    {
                        @Override
                        public final void onInfoReady(StreamInfo metadata)
                        {
                            showTrackInfo(item, metadata);
                        }

                        @Override
                        public final void onError(String error)
                        {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    };

                    if (item.isAsset())
                    {
                        MetadataTask assetInfoTask = new MetadataTask(listener);
                        trackInfoTask = assetInfoTask;

                        try
                        {

                            AssetFileDescriptor afd = null;

                            // Asset names are taken relative to the playlist's folder when it has
                            // one. Example: folder "music" and uri "a.mp3" give "music/a.mp3".
                            String filename = item.uri;

                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                            {
                                filename = folder + "/" + filename;
                            }

                            afd = getAssets().openFd(filename);

                            assetInfoTask.execute(afd);

                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the fetch state is cleared and empty
                            // info is posted, so the dialog switch happens after onPrepareDialog
                            // has returned.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(item.uri);
                    }
                }
            }
            else
            {
                // A progress dialog prepared with no item to fetch removes itself on the next
                // message-loop pass.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Dialog 2 inflates the view that onPrepareDialog fills later; its OK and cancel handlers both
     * clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the
     * fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2: // Track Info
            {
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            case 3: // Track Info Progress
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // removeDialog drops the managed dialog, so the next showDialog(3) builds
                        // a new one and prepares a fresh fetch.
                        if (Radio257926.this.trackInfoTask != null)
                        {
                            Radio257926.this.trackInfoTask.cancel(true);
                            Radio257926.this.trackInfoTask = null;
                            pendingTrackItem = null;

                            Radio257926.this.removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            }
        }

        return super.onCreateDialog(id);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR".equals(action))
            {
            }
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
     * Receives the playlist manager's results. A loaded or expanded playlist becomes the
     * activity's playlist and is synced with the player; a failed load starts an expansion, and an
     * expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev665279.app975260.Radio257926.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old playlist; a service with no playlist counts as matching.
                boolean playlistMatchesService = audioService != null
                        && (audioService.getPlaylist() == null || audioService
                        .getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                Playlist savedPlaylist = Radio257926_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null)
                {
                    // The received playlist always starts with repeat OFF and with the shuffle
                    // mode from getPlaybackMode.
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (cacheBound)
                    {
                        startCacheSync();
                    }

                    // After a load the playlist is handed back to the manager to be saved, and the
                    // service also receives it when it held the old playlist.
                    savePlaylist();

                    if (playlistMatchesService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startTimeBlink();
                    }
                }
            }
            else if ("com.mivorio.dev665279.app975260.Radio257926.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev665279.app975260.Radio257926.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption as after a load, without the cache check and the save, followed by
                // hiding the refresh progress.
                boolean playlistMatchesService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                Playlist savedPlaylist = Radio257926_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null)
                {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (playlistMatchesService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshItem();
            }
            else if ("com.mivorio.dev665279.app975260.Radio257926.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev665279.app975260.Radio257926.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String status = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    // The STATUS extra holds a PlaylistStatus name; only ERROR_EXPANDING changes
                    // the screen, by hiding the refresh progress.
                    PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);

                    switch (statusEnum)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            return;

                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Turns player broadcasts into UI changes, but ignores all of them while the service is not
     * playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlaybackActive())
                return;

            if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);

                // The STATE extra holds an AudioService.PlaybackState name. Preparing resets the
                // time and shows pause, Playing refreshes the controls, Paused shows play and
                // starts blinking, and Stopped resets the seek bar and may clear the title.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state)
                {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayControls(true);
                        stopTimeBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayControls(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        updatePlayControls(false);
                        startTimeBlink();
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayControls(false);
                        stopTimeBlink();

                        // On stop the title is blanked unless it already shows the no_track text.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;

                    default:
                        break;
                }

                // After any state change the list is redrawn so each row's state matches the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(action))
            {
                // The SEEK_POSITION extra moves the seek bar when there is one and always updates
                // the time text; a missing extra counts as 0.
                if (seekBar != null)
                {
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
                String text = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");

                // Empty text shows the no_track string; a stopped service with a status other than
                // no_track clears the title. Example: stopped, with status "Song A", incoming
                // "Song B" gives "".
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }

                setTrackTitle(text);
            }
            else if ("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action))
            {
                // Player errors are shown in the title line when the broadcast carries a message.
                String message = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");

                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Checks the cache records of the playlist items against the files on disk and the player's
     * state, in the background, reading fields of the activity it is given; the result tells
     * onPostExecute whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio257926 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean modified = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Queued downloads are restarted only while NetworkState reports downloads as
                // allowed.
                boolean wifi = NetworkState.isDownloadAllowed();


                if (activity.audioService != null)
                {
                    final boolean matches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the current-item test runs against
                    // an empty item instead of the service's track.
                    AudioItem current = matches ? activity.audioService.getCurrentItem() : AudioItem
                            .empty();

                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++)
                    {
                        // cancel(true) from startCacheSync or onStop is checked once per item, so
                        // the loop stops within one item.
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String from = item.uri;
                            boolean isCurrent = item.isSameAs(current);

                            if (activity.audioCacheService.isTracked(from))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(from);

                                // A saved entry stays saved only while its file exists. Otherwise
                                // its saved flag is cleared.
                                if (cacheItem.saved)
                                {
                                    boolean valid = false;

                                    if (activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0 && new File(
                                            activity.audioCacheService.getCachePath(cacheItem.fileName))
                                            .exists()) valid = true;

                                    if (!valid)
                                    {
                                        activity.audioCacheService.setItemSaved(from, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean valid = false;

                                    if (activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0 && new File(
                                            activity.audioCacheService.getCachePath(cacheItem.fileName))
                                            .exists()) valid = true;

                                    if (valid)
                                    {
                                        activity.audioCacheService.setItemSaved(from, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(from,
                                                CacheItem.CacheState.NONE);
                                    }

                                    modified = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries are queued again only while downloads are allowed, and
                                // only for downloadable items that are not live.
                                if (wifi && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                {
                                    if (!matches || !isCurrent)
                                    {
                                        activity.audioCacheService.setItemStatus(from,
                                                CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing,
                            // depending on isStreaming, or PAUSED while paused.
                            if (matches)
                            {
                                if (isCurrent)
                                {
                                    if (activity.audioService.isPlaying())
                                    {
                                        if (activity.audioService.isStreaming())
                                            activity.audioCacheService.setItemStatus(from,
                                                    CacheItem.CacheState.STREAMING);
                                        else
                                            activity.audioCacheService.setItemStatus(from,
                                                    CacheItem.CacheState.PLAYING);

                                        modified = true;
                                    }
                                    else if (activity.audioService.isPaused())
                                    {
                                        activity.audioCacheService.setItemStatus(from,
                                                CacheItem.CacheState.PAUSED);

                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a connected player only the saved and downloaded checks run; a saved
                    // entry whose file exists and any entry neither saved nor downloaded are
                    // skipped without marking a change.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String from = item.uri;

                            if (activity.audioCacheService.isTracked(from))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(from);
                                boolean valid = false;

                                if (cacheItem.saved)
                                {
                                    if (activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0 && new File(
                                            activity.audioCacheService.getCachePath(cacheItem.fileName))
                                            .exists())
                                    {
                                        valid = true;
                                    }
                                    else
                                    {
                                        valid = false;
                                    }

                                    if (!valid)
                                    {
                                        activity.audioCacheService.setItemSaved(from, false);
                                    }
                                    else
                                        continue;
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        if (activity.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0 && new File(
                                                activity.audioCacheService
                                                        .getCachePath(cacheItem.fileName)).exists())
                                        {
                                            valid = true;
                                        }
                                        else
                                        {
                                            valid = false;
                                        }
                                    }
                                    else
                                        continue;

                                    if (valid)
                                    {
                                        activity.audioCacheService.setItemSaved(from, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService
                                                .setItemStatus(from, CacheItem.CacheState.NONE);
                                    }
                                }

                                modified = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(modified);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The list is redrawn only when the task was not cancelled and at least one record
            // changed.
            Boolean modified = (Boolean) result;

            if (!isCancelled())
                if (modified && activity.recyclerView != null)
                {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
        }
    }

    /**
     * Checks the cache records of the playlist's items against the files on disk, in place of a
     * check that is still running.
     */
    private void startCacheSync()
    {
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
        }
        // An AsyncTask instance can run only once, so each check gets a new task; the activity is
        // set before execute because doInBackground reads it.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Asks the manager to load the playlist file within the given age limit;
     * PlaylistManagerReceiver handles the LOADED and NOT_LOADED answers, and NOT_LOADED falls back
     * to expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAge)
    {
        String playlistFilename = "Radio257926_playlist.json";

        final Intent loadIntent = new Intent("com.mivorio.dev665279.app975260.Radio257926.PlaylistManager.action.LOAD", null,
                this, Radio257926_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", playlistFilename);
        loadIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(loadIntent);
    }

    private void savePlaylist()
    {
        String playlistFilename = "Radio257926_playlist.json";

        final Intent saveIntent = new Intent("com.mivorio.dev665279.app975260.Radio257926.PlaylistManager.action.SAVE", null,
                this, Radio257926_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", playlistFilename);

        // The playlist goes to the manager through setCurrentPlaylist, not in the intent, and is
        // set before the service is started.
        Radio257926_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Shuffle mode comes from the "PLAYLIST_MODE" preference first, then from the playlist, then
     * from the service, and is SEQUENTIAL when none of them exists.
     */
    private Playlist.ShuffleMode getPlaybackMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            else if (audioService != null)
                return audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be
     * separate objects, stores it with a synchronous commit and shows the message when it is
     * non-empty.
     */
    private void setPlaybackMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist servicePlaylist;

        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;

        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Applies the repeat mode to the service and the playlist and stores it under "REPEAT_MODE";
     * playlists built or received in this class start with repeat OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * A named preferences file for audio modes; list position and playback state go to this
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev665279.app975260.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) as "listIndex", plus the
     * playlist's playback state name and current index; refreshPlaylistView scrolls back to
     * "listIndex".
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisiblePosition == RecyclerView.NO_POSITION)
                firstVisiblePosition = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisiblePosition);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands the manager an empty playlist with this screen's path, id and modes, then sends EXPAND
     * with the four resource array ids and the file name, asking it to save after expanding, and
     * shows refresh progress.
     */
    private void expandPlaylist()
    {
        String playlistFilename = "Radio257926_playlist.json";

        final Intent expandIntent = new Intent("com.mivorio.dev665279.app975260.Radio257926.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio257926_PlaylistManager.class);

        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.path = "Radio257926/radio_playlist_975260_665279_257926";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio257926_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257926_track_files);
        expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257926_track_titles);
        expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257926_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257926_track_types);
        expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", playlistFilename);
        expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        updateRefreshItem();
    }

    /**
     * Hides the refresh progress and clears the request so onCreateOptionsMenu does not show it
     * again.
     */
    private void hideRefreshItem()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        progressRunning = false;
    }

    // Shows the refresh progress now, or remembers to do so once the menu item exists
    private void updateRefreshItem()
    {
        boolean b = true;

        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            b = false;
        }

        progressRunning = b;
    }

    /**
     * Hands a new playlist to the service while keeping the service's current track selected. If
     * the service holds a playlist that neither matches the activity's playlist nor is the same as
     * the new one, nothing is handed over.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();

                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // The service's index is kept when it points at the service's current item;
                    // otherwise the item is searched in the new playlist, first as an item, then
                    // by URI. Example: index 4 while the current item sits at position 2 gives
                    // index 2.
                    int trackIndex = servicePlaylist.getCurrentIndex();

                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        final AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                        {
                            trackIndex = newPlaylist.indexOf(item);

                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                        }
                        else
                            trackIndex = -1;
                    }

                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }

                // The new playlist takes over the service's playback state so rows show playing or
                // paused correctly.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Attaches an adapter on first use or swaps its playlist, scrolls to the saved position, and
     * carries out a pending auto-play when the player connection already exists, by the same rule
     * as onServiceConnected.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257926));
        }
        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            final int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                final boolean matches = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !matches))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                final boolean matches = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !matches))
                {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEvent()
    {
        return ("Radio").toLowerCase() + "_event";
    }

    /**
     * Makes the position current, takes the item from the adapter and, when the service is
     * connected, hands over the playlist and sends a play command for that index. Needs the
     * recycler view to be set up.
     */
    private void playTrack(final int playlistPosition)
    {
        if (playlist != null)
            playlist.setCurrentIndex(playlistPosition);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = adapter != null ? adapter.getItem(playlistPosition) : null;

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", playlistPosition);
                startService(playIntent);

                // Dropping the title view makes the next updatePlaybackUi take the new track's
                // title from the service.
                trackTitleView = null;

                // When the service is not bound, it is bound with the play intent, and
                // onServiceConnected refreshes the controls.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                }
                else
                    updatePlaybackUi();
            }
        }
    }

    private void startTimeBlink()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Stops blinking only when the time view exists, and leaves the time visible.
     */
    private void stopTimeBlink()
    {
        if (blinkTimer != null && timeCurrentView != null)
        {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setTimeText("0:00");
    }

    /**
     * Play is hidden and pause shown only while playing and the service holds this playlist; in
     * every other case it is the other way round.
     */
    private void updatePlayControls(final boolean playing)
    {
        boolean playingThisPlaylist = playing && isPlaybackActive();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            if (playingThisPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (playingThisPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the fetch state at once, then on the handler removes the progress dialog, fills the
     * trackInfo fields from the item and its info, and shows dialog 2.
     */
    void showTrackInfo(final AudioItem trackItem, final StreamInfo info)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);

                    // Listener counts and status are shown only for a live stream with real info.
                    // The title gains the current song after a blank line when there is one.
                    // Example: "Station" with song "Tune" gives "Station", two line separators,
                    // then "Tune".
                    if (info != null && info != (StreamInfo.empty()) && trackItem.type.isLiveStream())
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        trackInfoTitle = info.getSongTitle().length() > 0 ? trackItem.title + lineSeparator + lineSeparator + info.getSongTitle() : trackItem.title;

                        String streamDetails;

                        int currentListeners = info.currentListeners;
                        int maxListeners = info.maxListeners;
                        int peakListeners = info.peakListeners;
                        int bitRate = info.bitrate;
                        int streamStatus = info.status;
                        int totalListeners = info.uniqueListeners;

                        // Any status other than 0 is reported as online.
                        boolean streamOnline = streamStatus != 0;
                        streamDetails = getString(streamOnline ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                        streamDetails += getString(R.string.metadata_current_listeners, currentListeners, totalListeners) + lineSeparator;
                        streamDetails += getString(R.string.metadata_peak_listeners, peakListeners) + lineSeparator;
                        streamDetails += getString(R.string.metadata_max_listeners, maxListeners) + lineSeparator;
                        streamDetails += getString(R.string.metadata_bitrate, bitRate);

                        trackInfoShoutcast = streamDetails;
                    }
                    else
                    {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year come from a file's tags; a stream's info leaves them
                    // blank.
                    trackInfoArtist = info != null ? info.artist : "";
                    trackInfoAlbum = info != null ? info.album : "";
                    trackInfoYear = info != null ? info.year : "";
                    trackInfoDescription = trackItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    Radio257926.this.showDialog(2);

                    canQueryStreamInfo(trackItem.uri);
                }
            });
        }
    }

    // False for the stream URL that last failed to return stream info
    private boolean canQueryStreamInfo(String url)
    {
        return url != null && !url.equals(lastErrorHtml);
    }

    /**
     * Assumes telephony when there is no telephony manager; only an explicit PHONE_TYPE_NONE means
     * none.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);

        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The view is looked up only while the field is null, so after onStop the next call finds it
     * again.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * The text is stored even when the view cannot be found, so it can be saved and shown later.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Builds the share text: title, then artist, album and year in brackets separated by commas,
     * then the URI for remote items; with no title only the URI. Example: "Song", artist "A", no
     * album, year "1999", local, gives listening_to("Song (A, 1999)").
     */
    private String formatTrackTitle(AudioItem item)
    {
        String trackTitle = "";

        if (item != null)
        {
            String titleText = item.title;

            if (titleText != null && titleText.length() > 0)
            {
                String artistText = item.artist;
                String albumText = item.album;
                String yearText = item.year;

                boolean hasArtist = artistText != null && artistText.length() > 0;
                boolean hasAlbum = albumText != null && albumText.length() > 0;
                boolean hasYear = yearText != null && yearText.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    titleText += " (";

                    if (hasArtist)
                    {
                        titleText += artistText;

                        if (hasAlbum)
                        {
                            titleText += ", " + albumText;
                        }

                        if (hasYear)
                        {
                            titleText += ", " + yearText;
                        }
                    }
                    else if (hasAlbum)
                    {
                        titleText += albumText;

                        if (hasYear)
                        {
                            titleText += ", " + yearText;
                        }
                    }
                    else if (hasYear)
                    {
                        titleText += yearText;
                    }

                    titleText += ")";
                }

                if (item.isRemote())
                {
                    if (titleText.length() > 0)
                    {
                        titleText += " ";
                    }

                    titleText += item.uri;
                }

                trackTitle = titleText;
            }
            else
            {
                if (item.uri != null && item.uri.length() > 0)
                {
                    trackTitle = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * One listener handles both buttons and tells them apart by the button constant it receives.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener chosenListener, DialogInterface.OnCancelListener dialogCanceledListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message).setPositiveButton(android.R.string.ok, chosenListener);
        builder.setNegativeButton(android.R.string.cancel, chosenListener);
        builder.setOnCancelListener(dialogCanceledListener);

        android.support.v7.app.AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * True only when the service holds the same playlist as this activity; most player UI updates
     * depend on it.
     */
    private boolean isPlaybackActive()
    {
        return audioService != null && this.playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws, so callers pass only
     * the alarm, notification and ringtone constants.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resourceId;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resourceId);
    }

    /**
     * Needs mounted external storage and a valid item. Live streams are refused, and so is a
     * ringtone on a device without telephony; otherwise SetRingtoneService receives the item, the
     * playlist folder and the type.
     */
    private void setMediaAsType(int position, int type)
    {
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            final Playlist appPlaylist = playlist;

            if (appPlaylist != null)
            {
                AudioItem item = null;

                if (appPlaylist.isValidIndex(position))
                    item = appPlaylist.getItem(position);
                else
                    item = null;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER", appPlaylist.folder);
                        intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    // requestCode: 1 ringtone, 2 notification sound, 3 alarm sound
    private void setRingtoneWithPermission(int requestCode, final int position)
    {
        // The action is recorded first, so both the rationale dialog and the permission result can
        // carry it out later. With storage permission already granted it runs at once and the
        // pending state is cleared.
        pendingPermissionType = requestCode;
        pendingPermissionPosition = position;

        boolean haveWriteExternalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!haveWriteExternalStoragePermission)
        {
            boolean shouldShowDialog = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowDialog)
            {
                DialogInterface.OnClickListener dialogChosenListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending action (1, 2 or 3), which
                                // onRequestPermissionsResult maps back to a ringtone type.
                                ActivityCompat.requestPermissions(Radio257926.this, new String[]
                                        { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionPosition = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionPosition = -1;
                    }
                };

                showChoiceDialog(getString(R.string.file_save_permission_request), dialogChosenListener, dialogCancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]
                        { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else
        {
            switch (pendingPermissionType)
            {
                case 1:
                    setMediaAsType(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setMediaAsType(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setMediaAsType(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionPosition = -1;
        }
    }

    /**
     * Before Android 6.0 system settings need no runtime grant, so this is true there.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Records the pending action and offers to open the system screen for writing settings for
     * this package; its result comes back to onActivityResult with request code 50. Cancel or the
     * negative button drop the pending action.
     */
    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        pendingPermissionType = requestCode;
        pendingPermissionPosition = position;

        DialogInterface.OnClickListener dialogChosenListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev665279.app975260"));

                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionPosition = -1;
                        return;
                }
            }
        };

        DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingPermissionPosition = -1;
            }
        };

        showChoiceDialog(getString(R.string.write_settings_permission_request), dialogChosenListener, dialogCancelListener);
    }

    /**
     * Codes 1 to 3 run the pending action when the first result is granted; an empty result array
     * counts as refused. The pending action is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setMediaAsType(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setMediaAsType(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setMediaAsType(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionPosition = -1;
    }
}
