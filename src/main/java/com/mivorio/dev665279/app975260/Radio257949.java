/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * sending it start-service intents for play, pause, stop, previous and next. AudioService and
 * AudioCacheService are bound in onStart and unbound in onStop; three local broadcast receivers
 * registered in between feed service state, position, now-playing text and playlist results back
 * into the controls. An expandable playlist is loaded, expanded and saved by intents to
 * Radio257949_PlaylistManager, which hands the list over through its static current playlist and
 * answers with broadcasts. Context menu actions set a track as a system sound after permission
 * checks, share it, cache it, or open a track info dialog filled by background tasks. Instance
 * state keeps the dialog contents and the refresh progress flags across recreation.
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
 * This activity is its own click listener for the play, pause and stop buttons, and
 * updatePlaylistView passes it to the PlaylistAdapter three times, so row clicks arrive in
 * onItemClick and row context menus are built by onCreateTrackMenu.
 */
public class Radio257949 extends MivorioActivity
                                implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * -1 means not resolved yet; onCreate fills it once from AppInfo, and both share paths pass it
     * to AppInfo.getAppName when they need a fallback text.
     */
    int appNameId = -1;

    /**
     * Sound type code and playlist index waiting for a permission answer, -1 meaning nothing
     * waits. They carry the request across the confirm dialog, the system settings screen and
     * onRequestPermissionsResult, and each path that ends or abandons the request sets both back
     * to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;

    /**
     * Keys in the activity's own preferences file; savePosition writes all three and
     * updatePlaylistView reads INDEX_KEY back to restore the list's scroll position.
     */
    private final static String PLAYER_STATE = "playerState";
    private final static String CURRENT_TRACK = "currentTrack";
    private final static String INDEX_KEY = "listIndex";

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate.
     */
    private final static String STATUS_TEXT = "StatusText";
    private final static String GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String LAST_BAD_7_HTML = "LastBad7Html";
    private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Managed dialog ids for showDialog; the progress dialog GETTING_INFO_DIALOG starts the lookup
     * in onPrepareDialog and is removed and replaced by TRACK_INFO_DIALOG once the result is
     * ready.
     */
    private final static int TRACK_INFO_DIALOG = 2;
    private final static String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static int GETTING_INFO_DIALOG = 3;
    private final static String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private final static String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private final static String NEED_REFRESH_ACTION = "NeedRefreshAction";

    /**
     * trySetSound passes the sound type as the permission request code, so these three values
     * serve both as type codes in trySetSound and as request codes in onRequestPermissionsResult.
     */
    private final static int RINGTONE_PERMISSION_CODE = 1;
    private final static int NOTIFICATION_SOUND_PERMISSION_CODE = 2;
    private final static int ALARM_SOUND_PERMISSION_CODE = 3;

    /**
     * Last text given to setTrackTitle. It is saved in the bundle so onCreate can show it before
     * the service reconnects, and the receiver compares it with the no_track string to decide
     * whether a stop clears the title.
     */
    private String statusText;
    /**
     * Set in playerConnection.onServiceConnected and cleared only in onDestroy; callers check for
     * null because clicks and broadcasts can arrive before binding completes.
     */
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    // Receiver for broadcasts sent by audio service
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Obtained in onCreate, before onStart registers the three receivers on it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Created on the first showToast and reused, so later messages replace the text of the same
     * Toast object.
     */
    private Toast toast = null;
    /**
     * applyThemeColor, called at the end of onCreate and again from onToolbarSwatchReady, replaces
     * controlColor when a swatch or a toolbar theme text color is available and always sets
     * accentColor from it.
     */
    private int controlColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBinding keeps onStart from calling bindService again while a bind is pending;
     * serviceBound becomes true in onServiceConnected. onStop clears both after unbinding so the
     * next onStart binds afresh.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gate the ringtone, notification and alarm entries in onCreateTrackMenu and the matching
     * cases in onContextItemSelected.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    /**
     * canShare gates the share entry of the row context menu; shareEnabled gates the share item of
     * the toolbar menu.
     */
    private boolean canShare = true;
    private boolean shareEnabled = true;

    /**
     * Created with no looper argument, so it uses the looper of the thread constructing the
     * activity; the track info callbacks post their dialog changes through it.
     */
    private final Handler handler = new Handler();

    /**
     * At most one cache check is kept here; startCacheSync cancels the previous task before
     * starting a new one, and onStop cancels and clears it.
     */
    private PlaylistCacheTask cacheTask;
    private int displayRotation = -1;

    /**
     * Contents of the track info dialog, filled before showDialog(TRACK_INFO_DIALOG) and copied
     * into its views by onPrepareDialog. All are saved in the bundle so the dialog can be rebuilt
     * after recreation; a null or empty field hides its heading, line and text.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while the progress dialog is working on it. It is
     * parcelled into the bundle so the recreated activity still knows which item was being looked
     * up.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running lookup task, cancelled in onDestroy and when the progress dialog is cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose lookup returned no info; isNewHtml uses it to skip a
     * second query of the same URI. Volatile so a write made on another thread is visible to the
     * main thread.
     */
    volatile String lastBadHtml;

    /**
     * One helper shared by every instance through the static field; in this class only
     * isParentReachable uses it.
     */
    private static MivorioActivity.ActivityHelper activityHelper =
            new MivorioActivity.ActivityHelper();

    /**
     * Result of Playlist.isExpandable for the track resource arrays. When true the list travels
     * through the PlaylistManager load, expand and save actions; when false onCreate builds it
     * directly from the resource arrays.
     */
    private boolean playlistIsExpandable;
    /**
     * True only on a fresh start that did not come from a notification. Whichever of
     * updatePlaylistView and onServiceConnected first has both a playlist and a service consumes
     * it, playing track 0 if the service is idle.
     */
    private boolean autoPlayFirst;
    /**
     * Non-null while registered: onStart creates and registers each receiver, onStop unregisters
     * it and sets the field back to null.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    private static boolean sEnabled = true;

    /**
     * The adapter is created by the first updatePlaylistView; layoutManager supplies the first
     * fully visible row to savePosition and scrolls back to it later.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh toolbar item, null before the menu exists or when needRefreshAction is false;
     * startRefreshProgress and stopRefreshProgress expand and collapse its action view.
     */
    private MenuItem refreshItem;

    /**
     * Records a progress request made while refreshItem was still null, so onCreateOptionsMenu can
     * start it once the item exists; saved in the bundle across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    boolean showingTrackInfo;
    /**
     * List shown by the adapter. It can be replaced by the service's Playlist object when both
     * describe the same list, or by the manager's list after a load or expand.
     */
    private Playlist playlist;
    private CacheLoader cacheLoader;

    /**
     * Views looked up lazily and cached; onStop sets trackTitleView and seekBar back to null so
     * they are found again on the next use.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog; onSaveInstanceState reads its scroll position.
     */
    private View dialogView;
    /**
     * Index from the AutoPlayTrack extra on a fresh start, -1 when none. It takes priority over
     * autoPlayFirst and is consumed the same way, once both a playlist and a service exist.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Visibility the blink runnable applies on its next tick; it flips after each tick.
     */
    private boolean blinkVisible = false;

    @Override
    public String[] getParentClassNamesArray() {
        return (getResources().getStringArray(com.mivorio.dev665279.app975260.R.array.activity_000_classes));
    }

    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev665279.app975260.R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev665279.app975260.R.string.Radio257949_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the fixed key "material".
        return (activityHelper.isReachable(this, "material"));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Each time the activity leaves the foreground the first fully visible row, playback state and
     * current index are written to preferences.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Coming back from the stopped state, an expandable list is brought up to date from the status
     * the manager last stored: EXPANDED expands it again, SAVED asks for the saved file with a
     * maximum age of 86400000 ms, that is 24 hours. Any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio257949_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Cancels a running track info lookup and stops the blink timer before the base class tears
     * the activity down, so neither keeps acting on this instance.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is stored and onCreate reads the default 0.
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            outState.putParcelable(GETTING_TRACK_INFO, gettingTrackInfo);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && dialogView != null) {
            ScrollView scrollview = dialogView.findViewById(com.mivorio.dev665279.app975260.R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binding and receiver registration each happen only when not already done, so a second
     * onStart without onStop adds nothing. The bind intent carries the START action and a player
     * type extra to AudioService.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to AudioService
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.START", null, this,
                    AudioService.class);
            bindIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Registered with a local broadcast manager, so only broadcasts sent inside this app
        // through LocalBroadcastManager reach these receivers.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev665279.app975260.Radio257949.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257949.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257949.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257949.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // While audioService is still null, as on the first start, this does nothing;
        // onServiceConnected refreshes the controls once the bind completes.
        updatePlaybackUi();
    }

    /**
     * Refreshes time text and play/pause buttons only when the service is playing this activity's
     * playlist; otherwise the controls keep their state. A position of -1 from the service shows
     * 0:00.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                // The title is pulled from the service only when the cached view is null, which
                // onStop and playTrackAt force; in between, broadcasts keep it current.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int s = audioService.getPosition();
                if (s != -1) {
                    setTimeText(TimeFormatter.format(s));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Any pending tick is removed before scheduling a new one 1000 ms later, so
                    // repeated calls keep a single ticker running.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPause(audioService.isPlaying());
        }
    }

    /**
     * Compares with isSameAs rather than by reference, because the service may hold a different
     * Playlist object for the same list.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The playing flag only counts for this activity's playlist, so a different playlist playing
     * in the service still shows the play button here. Exactly one of play and pause is visible
     * afterwards.
     */
    private void updatePlayPause(boolean isPlaying) {
        boolean playing = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev665279.app975260.R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev665279.app975260.R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * An expandable list is saved on each stop unless the manager reports it is already saving or
     * expanding. Unbinding resets the binding flags, the receivers are removed, and the progress
     * ticker is taken off the time view's queue.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Radio257949_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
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
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        // Dropping the cached views makes the next setTrackTitle look the view up again and lets
        // updatePlaybackUi reload the title from the service.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A color of -1 means no swatch, leaving the controls bar background untouched; the control
     * color is applied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int controlColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(com.mivorio.dev665279.app975260.R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(controlColor);
    }

    /**
     * Builds the controls and list, restores dialog and refresh state from the bundle, then
     * obtains the playlist either from the manager for an expandable list or straight from the
     * resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.mivorio.dev665279.app975260.R.string.Radio257949_activity_title);

        // The controls bar is a ViewStub filled with the radio controls layout; if inflation
        // returns null the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(com.mivorio.dev665279.app975260.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.mivorio.dev665279.app975260.R.layout.radio_controls);
            // The inflated root keeps the id from its own layout instead of taking the stub's id.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up after the stub has inflated, so views from the controls layout
        // are in the tree by then.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev665279.app975260.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev665279.app975260.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(com.mivorio.dev665279.app975260.R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = findViewById(com.mivorio.dev665279.app975260.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // True when a dialog was showing or a lookup was running before recreation; it selects a
        // maximum age of 0 instead of 86400000 for the load below.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            restoringTrackInfo = showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            gettingTrackInfo = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }
            // Shows the last status text at once, before the service has reconnected and sent its
            // own.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // Extras are read only on a fresh start; after recreation autoPlayTrackIndex stays -1 and
        // autoPlayFirst is false, so a rotation does not start playback again.
        boolean startedFromNotification = false;
        Intent startingIntent = getIntent();
        if (startingIntent != null && savedInstanceState == null) {
            autoPlayTrackIndex = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startedFromNotification = startingIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = (savedInstanceState == null && !startedFromNotification);
        // When the manager is already loading or expanding, its broadcast will deliver the list,
        // so no new request is sent here; only the flags are set on a fresh start, and the refresh
        // progress is resumed while an expand runs.
        if (!Radio257949_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    com.mivorio.dev665279.app975260.R.array.Radio257949_track_types,
                    com.mivorio.dev665279.app975260.R.array.Radio257949_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Example: a first launch with no dialog gives isFreshInstance true and a maximum
                // age of 86400000; a recreation with the track info dialog open gives false and a
                // maximum age of 0.
                boolean isFreshInstance = !showingTrackInfo && !restoringTrackInfo;
                loadPlaylist(isFreshInstance ? 86400000L : 0L);
            } else {
                // A fixed list is built here from the four resource arrays with repeat OFF, the
                // stored shuffle mode and the activity's class name as its id, and is shown at
                // once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio257949/radio_playlist_975260_665279_257949";
                builder = builder.fromResources(this,
                        com.mivorio.dev665279.app975260.R.array.Radio257949_track_files,
                        com.mivorio.dev665279.app975260.R.array.Radio257949_track_titles,
                        com.mivorio.dev665279.app975260.R.array.Radio257949_track_descriptions,
                        com.mivorio.dev665279.app975260.R.array.Radio257949_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                updatePlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                        com.mivorio.dev665279.app975260.R.array.Radio257949_track_types,
                        com.mivorio.dev665279.app975260.R.array.Radio257949_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Radio257949_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout =
                (LinearLayout) findViewById(com.mivorio.dev665279.app975260.R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColor take the control color from the toolbar theme;
        // onToolbarSwatchReady can later apply a swatch color instead.
        applyThemeColor(-1);
    }

    /**
     * The share item is removed when shareEnabled is false, otherwise pinned to the toolbar with
     * the share icon. The refresh item is kept only when needRefreshAction is set, and a progress
     * request remembered in startProgressWhenReady is started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev665279.app975260.R.menu.radio_list_options_menu, menu);
        if (!shareEnabled) {
            menu.removeItem(com.mivorio.dev665279.app975260.R.id.share);
        } else {
            MenuItem item = menu.findItem(com.mivorio.dev665279.app975260.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.mivorio.dev665279.app975260.R.drawable.ic_share_black_24dp);
                }
            }
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(com.mivorio.dev665279.app975260.R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(com.mivorio.dev665279.app975260.R.id.refresh);
        }
        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return (super.onPrepareOptionsMenu(menu));
    }

    /**
     * The text is recorded in statusText even when the view cannot be found, so it still reaches
     * the bundle and can be restored later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(com.mivorio.dev665279.app975260.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Places a playlist built without tracks, carrying path, source, shuffle, repeat and id, in
     * the manager's static slot, then starts the EXPAND action with the resource ids of the four
     * arrays, the file name and a request to save afterwards. Progress starts at once and stops on
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257949.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), com.mivorio.dev665279.app975260.Radio257949_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio257949/radio_playlist_975260_665279_257949";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio257949_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID",
                com.mivorio.dev665279.app975260.R.array.Radio257949_track_files);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID",
                com.mivorio.dev665279.app975260.R.array.Radio257949_track_titles);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.mivorio.dev665279.app975260.R.array.Radio257949_track_descriptions);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.mivorio.dev665279.app975260.R.array.Radio257949_track_types);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257949_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Asks the manager to load the saved JSON file no older than maxAgeMillis; the answer arrives
     * as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, on which the receiver falls back to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257949.PlaylistManager.action.LOAD", null,
                this, Radio257949_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257949_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The list to save is handed over through setCurrentPlaylist before the SAVE action starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257949.PlaylistManager.action.SAVE", null,
                this, Radio257949_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257949_playlist.json");
        Radio257949_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Marks the index current in the playlist first, so even without a bound service the index is
     * recorded. Playback starts only if the adapter has an item at that index and the service is
     * known: the service gets this playlist, auto-play is turned off and the play action is sent
     * with TRACK_INDEX.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi fetch the now-playing text
            // from the service.
            trackTitleView = null;
            // After a disconnect, binding again with the same intent lets onServiceConnected
            // refresh the controls; while still bound they are refreshed here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Creates the adapter on the first call and reuses it afterwards, then scrolls to the row
     * savePosition stored, 0 if none. Auto-play runs here only when both a playlist and a service
     * exist.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }
        PlaylistAdapter adapter;
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist,
                    com.mivorio.dev665279.app975260.R.layout.audio_list_row_radio257949);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt(INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // The test reads as stopped OR (paused AND another list). Example: the service
                // paused on this same list gives false OR (true AND false), so nothing restarts;
                // paused on another list gives true and the track plays.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrackAt(autoPlayTrackIndex);
                }
                // Both flags are cleared whether or not a track started, so auto-play is tried
                // only once.
                autoPlayTrackIndex = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrackAt(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Each added entry uses the action as group id and the row position as item id, which
     * onContextItemSelected reads back. An invalid position adds nothing; a null item gets the
     * generic header and no track info entry, but the sound and share entries can still appear.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu contextMenu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(ContextMenuGroup.CONTEXT_MENU_ID_TRACK_INFO, position, 0,
                    com.mivorio.dev665279.app975260.R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(com.mivorio.dev665279.app975260.R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a device with telephony, as judged by isPhoneDevice.
        if (canSetRingtone && isPhoneDevice()) {
            contextMenu.add(ContextMenuGroup.CONTEXT_MENU_ID_RINGTONE, position, 0,
                    com.mivorio.dev665279.app975260.R.string.audio_context_menu_ringtone);
        }
        if (canSetNotificationSound) {
            contextMenu.add(ContextMenuGroup.CONTEXT_MENU_ID_NOTIFICATION_SOUND, position, 0,
                    com.mivorio.dev665279.app975260.R.string.audio_context_menu_notification_sound);
        }
        if (canSetAlarmSound) {
            contextMenu.add(ContextMenuGroup.CONTEXT_MENU_ID_ALARM_SOUND, position, 0,
                    com.mivorio.dev665279.app975260.R.string.audio_context_menu_alarm_sound);
        }
        if (canShare) {
            contextMenu.add(ContextMenuGroup.CONTEXT_MENU_ID_SHARE, position, 0,
                    com.mivorio.dev665279.app975260.R.string.audio_context_menu_share);
        }
    }

    /**
     * Group ids that onContextItemSelected reads as action codes through getGroupId.
     */
    private static class ContextMenuGroup {
        static final int CONTEXT_MENU_ID_RINGTONE = 1;
        static final int CONTEXT_MENU_ID_NOTIFICATION_SOUND = 2;
        static final int CONTEXT_MENU_ID_ALARM_SOUND = 3;
        static final int CONTEXT_MENU_ID_SHARE = 4;
        static final int CONTEXT_MENU_ID_TRACK_INFO = 6;
        static final int CONTEXT_MENU_ID_START_PLAYING = 14;
        static final int CONTEXT_MENU_ID_PLAY = 15;
        static final int CONTEXT_MENU_ID_PAUSE = 16;
        static final int CONTEXT_MENU_ID_STOP = 17;
        static final int CONTEXT_MENU_ID_RESET = 18;
    }

    /**
     * Builds share text: with no title it is the URI; otherwise the title, then any of album,
     * artist and year in parentheses separated by commas, then the URI for remote items, all
     * placed in the listening_to string. Example: title "Song", no album, artist "Band", year
     * "1999" and a remote URI U give "Song (Band, 1999) U".
     */
    private String getListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            // With neither title nor URI the format string is filled with an empty value.
            if (item.title == null || item.title.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            } else {
                String title = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (haveArtist) {
                            title += artist;
                            if (haveYear) {
                                title += ", " + year;
                            }
                        } else if (haveYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            }
        }
        return (getString(com.mivorio.dev665279.app975260.R.string.listening_to, text));
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return (("Radio").toLowerCase() + "_event");
    }

    /**
     * The item id carries the row position set in onCreateTrackMenu and the group id the action.
     * Cases that break fall through to the final return true, so a disabled or failed action still
     * consumes the selection; the default case goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 is handed to the base class without looking at the group.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem clickedItem;
        switch (item.getGroupId()) {
            // The three sound actions first need write access to system settings; without it a
            // rationale dialog leads to the settings screen, with it trySetSound checks storage
            // permission next.
            case ContextMenuGroup.CONTEXT_MENU_ID_RINGTONE:
                if (!canSetRingtone) {
                    break;
                }
                if (canWriteSettings()) {
                    trySetSound(RINGTONE_PERMISSION_CODE, itemId);
                } else {
                    showWriteSettingsRationale(RINGTONE_PERMISSION_CODE, itemId);
                }
                return true;

            case ContextMenuGroup.CONTEXT_MENU_ID_NOTIFICATION_SOUND:
                if (!canSetNotificationSound) {
                    break;
                }
                if (canWriteSettings()) {
                    trySetSound(NOTIFICATION_SOUND_PERMISSION_CODE, itemId);
                } else {
                    showWriteSettingsRationale(NOTIFICATION_SOUND_PERMISSION_CODE, itemId);
                }
                return true;

            case ContextMenuGroup.CONTEXT_MENU_ID_ALARM_SOUND:
                if (!canSetAlarmSound) {
                    break;
                }
                if (canWriteSettings()) {
                    trySetSound(ALARM_SOUND_PERMISSION_CODE, itemId);
                } else {
                    showWriteSettingsRationale(ALARM_SOUND_PERMISSION_CODE, itemId);
                }
                return true;

            // Shares the listening text for the clicked row as plain text; a missing playlist or
            // item shows an error toast instead, and an empty text falls back to the app name.
            case ContextMenuGroup.CONTEXT_MENU_ID_SHARE:
                Intent send = null;
                if (canShare) {
                    String text = null;
                    if (playlist != null) {
                        clickedItem = playlist.getItem(itemId);
                        if (clickedItem != null) {
                            text = getListeningText(clickedItem);
                            if (text.length() == 0) {
                                String title = AppInfo.getAppName(this, appNameId);
                                text = getString(com.mivorio.dev665279.app975260.R.string.listening_to, title);
                            }
                            send = new Intent(Intent.ACTION_SEND);
                            send.setType("text/plain");
                            send.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, com.mivorio.dev665279.app975260.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.mivorio.dev665279.app975260.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (send != null) {
                        startActivity(send);
                        return true;
                    }
                }
                break;

            // Stores the item and shows the progress dialog; onPrepareDialog then starts the
            // lookup for gettingTrackInfo.
            case ContextMenuGroup.CONTEXT_MENU_ID_TRACK_INFO:
                if (playlist != null) {
                    clickedItem = playlist.getItem(itemId);
                    if (clickedItem != null) {
                        clickedItem.type.isLiveStream();
                        gettingTrackInfo = clickedItem;
                        showDialog(GETTING_INFO_DIALOG);
                    }
                }
                break;

            // Both codes play the selected row the same way as a row click.
            case ContextMenuGroup.CONTEXT_MENU_ID_START_PLAYING:
            case ContextMenuGroup.CONTEXT_MENU_ID_PLAY:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the service plays this list and the row is its current
            // track; otherwise nothing is sent.
            case ContextMenuGroup.CONTEXT_MENU_ID_PAUSE:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;

            case ContextMenuGroup.CONTEXT_MENU_ID_STOP:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;

            // For the current track of the playing list the service position is reset as well as
            // the cached progress; for any other row only the cached progress for its URI is set
            // to 0, which needs the bound cache service. The list is redrawn when something was
            // reset.
            case ContextMenuGroup.CONTEXT_MENU_ID_RESET:
                if (audioService != null && playlist != null) {
                    boolean canReset = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    boolean didReset = false;
                    if (canReset) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        didReset = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                            didReset = true;
                        }
                    }
                    if (didReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Only for downloadable items that are not live streams. A PLAY intent for
            // AudioService carrying the track index, player type, playlist id, manager prefix,
            // title and a pending load intent for the saved playlist is wrapped in a PendingIntent
            // and given to the cache as the autoplay intent of the download.
            case 11:    // Enqueue and Play
                if (playlist != null) {
                    AudioItem enqueueItem = playlist.getItem(itemId);
                    if (enqueueItem != null && enqueueItem.isDownloadable() && !enqueueItem.type.isLiveStream()) {
                        // A fresh request code per call keeps this PendingIntent from matching one
                        // made by an earlier enqueue, which with flags 0 would be returned still
                        // holding its old extras.
                        int requestCode = RequestCodes.next();
                        Playlist currPlaylist = playlist;
                        String trackTitle = enqueueItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                        if (currPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_ID",
                                    currPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX",
                                com.mivorio.dev665279.app975260.Radio257949_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TITLE", trackTitle);
                        }
                        // A fixed list is saved here, as the load intent reads its file.
                        if (!playlistIsExpandable) {
                            savePlaylist();
                        }
                        Intent requestIntent = Radio257949_PlaylistManager.createLoadIntent(this,
                                "Radio257949_playlist.json");
                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        requestIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (pendingIntent != null) {
                            // Through the bound cache service when there is one, otherwise through
                            // a DOWNLOAD start intent carrying the same URI and autoplay
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(enqueueItem.uri,
                                        false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI",
                                        enqueueItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        } else {
                            Toast.makeText(this, com.mivorio.dev665279.app975260.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;

            // Same eligibility as enqueue, but the file is only downloaded; the fallback intent
            // sets AUTOPLAY false.
            case 12:    // Download and Keep
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(itemId);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(downloadItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI",
                                    downloadItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                break;

            // Needs the bound cache service; without it the selection is consumed and nothing is
            // cancelled.
            case 13:    // Cancel Download
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelItem = playlist.getItem(itemId);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                        return true;
                    }
                }
                break;

            // Deletes the cached file for the row's URI, directly through the bound service or
            // through a DELETE start intent.
            case 19:    // Delete File
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(itemId);
                    if (deleteItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(deleteItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI",
                                    deleteItem.uri);
                            startService(deleteIntent);
                        }
                        return true;
                    }
                }
                break;

            default:
                return (super.onContextItemSelected(item));
        }
        return true;
    }

    /**
     * Applies the mode to this activity's playlist and to whatever playlist the service holds,
     * then stores its name under PLAYLIST_MODE, where getShuffleMode reads it. A non-empty message
     * is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist playbackPlaylist;
        SharedPreferences preferences;
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        playbackPlaylist = null;
        if (audioService != null) {
            playbackPlaylist = audioService.getPlaylist();
        }
        if (playbackPlaylist != null) {
            playbackPlaylist.shuffleMode = mode;
        }
        preferences = getAudioPreferences();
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
     * Sets the repeat mode on the service and this playlist and stores its name under REPEAT_MODE
     * with commit; a non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        SharedPreferences preferences;
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        preferences = getAudioPreferences();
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
     * Settings.System.canWrite exists from API 23; before that the write-settings permission is
     * granted at install time, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Second step after write-settings access. Without storage permission it shows the rationale
     * dialog, whose OK requests the permission, or requests it directly; the answer continues in
     * onRequestPermissionsResult using the pending fields. With permission the type code is mapped
     * to a RingtoneManager type and the sound is set at once, then the pending fields are cleared.
     */
    private void trySetSound(int type, int itemIndex) {
        pendingRingtoneType = type;
        pendingItemIndex = itemIndex;
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(com.mivorio.dev665279.app975260.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio257949.this,
                                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingRingtoneType);
                                        break;
                                    // Cancel drops the pending request.
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }},
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
                return;
            }
        } else {
            // A type outside the three codes sets nothing but still clears the pending fields.
            switch (type) {
                case RINGTONE_PERMISSION_CODE:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_SOUND_PERMISSION_CODE:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_SOUND_PERMISSION_CODE:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * OK opens the system write-settings screen for this package with request code 50;
     * onActivityResult resumes with trySetSound if access was granted there. Cancel or back drops
     * the pending request.
     */
    private void showWriteSettingsRationale(int type, int itemIndex) {
        pendingRingtoneType = type;
        pendingItemIndex = itemIndex;
        showConfirmDialog(
                getString(com.mivorio.dev665279.app975260.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev665279.app975260"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }},
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * One listener serves both OK and Cancel and tells them apart by its which argument; back or a
     * touch outside goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks in order for mounted external storage, a playlist, an item at a valid index, an item
     * that is not a live stream, and for ringtones a device with telephony; each failure shows its
     * own toast and stops. On success SetRingtoneService receives the item, the playlist folder
     * and the RingtoneManager type.
     */
    private void setItemAsSound(int itemIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(com.mivorio.dev665279.app975260.R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, com.mivorio.dev665279.app975260.R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, com.mivorio.dev665279.app975260.R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, com.mivorio.dev665279.app975260.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(com.mivorio.dev665279.app975260.R.string.unable_to_set_no_external_storage,
                        getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display name; other types throw IllegalArgumentException.
     * Every caller of setItemAsSound in this class passes one of the three handled types.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = com.mivorio.dev665279.app975260.R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = com.mivorio.dev665279.app975260.R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = com.mivorio.dev665279.app975260.R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as a device
     * without one.
     */
    private boolean isPhoneDevice() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The result code is not read; write access is checked again directly. With access granted and
     * a request pending, trySetSound continues it; without access the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    trySetSound(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One permission was requested, so only the first grant result is read. The pending fields are
     * cleared afterwards in every case, including request codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_SOUND_PERMISSION_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_SOUND_PERMISSION_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * found says whether this method fully handled the item. Shuffle items change the mode and
     * still set it false, as do repeat items without a playlist and unknown ids, so the base class
     * gets those items too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean found = true;
        switch (item.getItemId()) {
            // Always shows the no_current_track toast.
            case com.mivorio.dev665279.app975260.R.id.goto_current_track:
                Toast.makeText(this, com.mivorio.dev665279.app975260.R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The scroll position is saved before the expand replaces the list, so
            // updatePlaylistView can scroll back to it.
            case com.mivorio.dev665279.app975260.R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case com.mivorio.dev665279.app975260.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                found = false;
                break;

            case com.mivorio.dev665279.app975260.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                found = false;
                break;

            case com.mivorio.dev665279.app975260.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    found = false;
                }
                break;

            case com.mivorio.dev665279.app975260.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    found = false;
                }
                break;

            case com.mivorio.dev665279.app975260.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    found = false;
                }
                break;

            // Prefers the service's now-playing text unless it is empty or equals no_track, adding
            // the URI of a remote current item; with no track in the service it describes the
            // playlist's current item. Empty text falls back to the app name.
            case com.mivorio.dev665279.app975260.R.id.share:
                String text = "";
                AudioItem item2;
                if (audioService == null || !audioService.hasTrack()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        item2 = playlist.getCurrentItem();
                        text = getListeningText(item2);
                    }
                } else {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(com.mivorio.dev665279.app975260.R.string.no_track))) {
                        text = (getString(com.mivorio.dev665279.app975260.R.string.listening_to, title));
                    }
                    item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                }
                if (text.length() == 0) {
                    String title = AppInfo.getAppName(this, appNameId);
                    text = getString(com.mivorio.dev665279.app975260.R.string.listening_to, title);
                }
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(send);
                break;

            case com.mivorio.dev665279.app975260.R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            default:
                found = false;
                break;
        }
        if (found)  {
            return(true);
        }
        if (super.onOptionsItemSelected(item)) {
            return(true);
        }
        return(false);
    }

    /**
     * Creates the managed dialogs. The track info dialog inflates its layout into dialogView and
     * clears showingTrackInfo on OK or cancel; the progress dialog is indeterminate and its cancel
     * ends the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                dialogView = LayoutInflater.from(this).inflate(com.mivorio.dev665279.app975260.R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(com.mivorio.dev665279.app975260.R.string.track_info_dialog_title)
                        .setView(dialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case GETTING_INFO_DIALOG:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(com.mivorio.dev665279.app975260.R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling with no task running leaves the dialog and fields alone;
                        // otherwise the dialog is removed so the next showDialog creates it
                        // afresh.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(GETTING_INFO_DIALOG);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For the track info dialog it copies the fields
     * into the views, hiding heading, divider and text for each empty field; for the progress
     * dialog it starts the lookup chosen by the kind of item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && dialogView != null) {
                    TextView textView = dialogView.findViewById(com.mivorio.dev665279.app975260.R.id.title_text);
                    if (textView != null) {
                        // An empty title is shown as the track_has_no_title string instead of a
                        // blank line.
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(com.mivorio.dev665279.app975260.R.string.track_has_no_title));
                    }
                    View heading = dialogView.findViewById(com.mivorio.dev665279.app975260.R.id.artist_heading);
                    View line = dialogView.findViewById(com.mivorio.dev665279.app975260.R.id.artist_line);
                    TextView content = dialogView.findViewById(com.mivorio.dev665279.app975260.R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoArtist);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }
                    heading = dialogView.findViewById(com.mivorio.dev665279.app975260.R.id.album_heading);
                    line = dialogView.findViewById(com.mivorio.dev665279.app975260.R.id.album_line);
                    content = dialogView.findViewById(com.mivorio.dev665279.app975260.R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoAlbum);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }
                    heading = dialogView.findViewById(com.mivorio.dev665279.app975260.R.id.year_heading);
                    line = dialogView.findViewById(com.mivorio.dev665279.app975260.R.id.year_line);
                    content = dialogView.findViewById(com.mivorio.dev665279.app975260.R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoYear);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }
                    heading = dialogView.findViewById(com.mivorio.dev665279.app975260.R.id.shoutcast_heading);
                    line = dialogView.findViewById(com.mivorio.dev665279.app975260.R.id.shoutcast_line);
                    content = dialogView.findViewById(com.mivorio.dev665279.app975260.R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoShoutcast);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }
                    heading = dialogView.findViewById(com.mivorio.dev665279.app975260.R.id.description_heading);
                    line = dialogView.findViewById(com.mivorio.dev665279.app975260.R.id.description_line);
                    content = dialogView.findViewById(com.mivorio.dev665279.app975260.R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoDescription);
                            content.setVisibility(View.VISIBLE);
                            // Only the description branch restores the scroll offset. The scroll
                            // is posted so it runs after the new text is laid out;
                            // trackInfoScrollY is 0 for a fresh dialog and the saved offset after
                            // recreation.
                            final ScrollView scrollView = dialogView.findViewById(com.mivorio.dev665279.app975260.R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Live streams are queried by StreamInfoTask unless the URI is the one in lastBadHtml,
            // which gets StreamInfo.empty() without a query. Other items are read by MetadataTask
            // from the asset file or by RemoteInfoTask for remote URIs.
            case GETTING_INFO_DIALOG:
                if (gettingTrackInfo != null) {
                    final AudioItem current = gettingTrackInfo;
                    if (current.type.isLiveStream()) {
                        if (isNewHtml(current.uri)) {
                            gettingTrackInfo = current;
                            // onError is routed to onInfoReady(null), so a failed lookup still
                            // ends in the info dialog, and the null result records the URI in
                            // lastBadHtml.
                            TrackInfoCallback listener = new TrackInfoCallback() {
                                @Override
                                public void onError(String error) {
                                    onInfoReady(null);
                                }

                                @Override
                                public void onInfoReady(StreamInfo info) {
                                    if (info == null) {
                                        lastBadHtml = current.uri;
                                    }
                                    showTrackInfoDialog(current, info);
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{current.uri});
                        } else {
                            showTrackInfoDialog(current, StreamInfo.empty());
                        }
                    } else {
                        gettingTrackInfo = current;
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onError(String error) {
                                onInfoReady(null);
                            }

                            @Override
                            public void onInfoReady(final StreamInfo info) {
                                // The task fields are cleared at once; the dialog swap is posted
                                // through the main-thread handler so it runs on the UI thread
                                // whatever thread calls back.
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(GETTING_INFO_DIALOG);
                                            trackInfoTitle = current.title;
                                            // Missing info leaves artist, album and year empty,
                                            // which hides their rows; the shoutcast block is
                                            // always empty for items that are not live streams.
                                            trackInfoArtist = (info != null) ? info.artist : "";
                                            trackInfoAlbum = (info != null) ? info.album : "";
                                            trackInfoYear = (info != null) ? info.year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = current.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG);
                                        }});
                                }
                            }
                        };
                        if (current.isAsset()) {
                            MetadataTask metadataTask = new MetadataTask(listener);
                            trackInfoTask = metadataTask;
                            try {
                                String fromUri = current.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "radio" and URI "a.mp3" give the asset path
                                // "radio/a.mp3"; a null or empty folder uses the URI alone.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + fromUri : fromUri;
                                metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException ioe) {
                                // Fall back to the info held by the playlist item
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(GETTING_INFO_DIALOG);
                                            fillStreamInfo(current, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG);
                                        }});
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{current.uri});
                        }
                    }
                } else {
                    // Without an item the progress dialog is removed and an error toast is shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(GETTING_INFO_DIALOG);
                                Toast.makeText(Radio257949.this,
                                        com.mivorio.dev665279.app975260.R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }});
                    }
                }
                break;
        }
    }

    /**
     * Shared end of the live stream paths: clears the task fields, then on the main thread
     * replaces the progress dialog with the info dialog filled by fillStreamInfo and scrolled to
     * the top.
     */
    private void showTrackInfoDialog(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_INFO_DIALOG);
                    fillStreamInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Real stream info is any info other than null or the object returned by StreamInfo.empty(),
     * compared by reference. It adds the current song to the title and builds the shoutcast block
     * of status, listeners, peak, maximum and bitrate, one per line; otherwise only the item title
     * is used. Artist, album and year are always cleared here.
     */
    private void fillStreamInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        if (info != null && info != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            // Example: item title "Station" and song "Tune" give "Station", two line separators,
            // then "Tune"; an empty song title leaves just "Station".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + newline + newline + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? com.mivorio.dev665279.app975260.R.string.metadata_status_online
                            : com.mivorio.dev665279.app975260.R.string.metadata_status_offline)).append(newline)
                    .append(getString(com.mivorio.dev665279.app975260.R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(newline)
                    .append(getString(com.mivorio.dev665279.app975260.R.string.metadata_peak_listeners,
                            info.peakListeners)).append(newline)
                    .append(getString(com.mivorio.dev665279.app975260.R.string.metadata_max_listeners,
                            info.maxListeners)).append(newline)
                    .append(getString(com.mivorio.dev665279.app975260.R.string.metadata_bitrate,
                            info.bitrate)).toString();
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
     * False for a null URI or the URI stored in lastBadHtml, true otherwise.
     */
    private boolean isNewHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    // Checks the cache records of the playlist's items against the files on disk, in place of a
    // check that is still running
    private void startCacheSync() {
        // Cancelling the old task asks it to stop: its loop checks isCancelled before each item,
        // and AsyncTask calls onCancelled instead of onPostExecute for it.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new PlaylistCacheTask();
        cacheTask.owner = this;
        cacheTask.execute();
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks for
     * the file at the path the cache service gives for that name.
     */
    private boolean isCachedFilePresent(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getCachePath(filename)).exists();
    }

    /**
     * Stores the first completely visible row, or 0 when no row is fully visible, together with
     * the playlist's playback state and current index. commit writes synchronously before
     * returning.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(INDEX_KEY, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Walks every playlist item on a background thread and brings the cache service's records in
     * line with the files on disk and, when the player is bound, with its playback. It returns
     * whether any record changed; onPostExecute redraws the list only in that case and only if not
     * cancelled.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Radio257949 owner;

        @Override
        protected Object doInBackground(Object[] objects) {
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;
            if (ownerPlaylist != null && owner.audioCacheService != null) {
                boolean connected = NetworkState.isConnected();
                // With the player bound, QUEUED items are downloaded while the network is up,
                // stale PLAYING or STREAMING records of other items become STOPPED, and the
                // service's current item is marked from its live state.
                if (owner.audioService != null) {
                    boolean isCurrent = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another list, cur is an empty item and every
                    // isCurrent test below is false, so sameUrl does not matter.
                    AudioItem cur = (isCurrent) ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean sameUrl = item.isSameAs(cur);
                            if (owner.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                // A saved item loses the flag when its file is gone. A DOWNLOADED
                                // item becomes saved when its file exists, and falls back to NONE
                                // when it does not.
                                if (cacheItem.saved) {
                                    if (!owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemSaved(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemSaved(url, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (connected && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    if (!(isCurrent && sameUrl)) {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            if (isCurrent && sameUrl) {
                                CacheItem.CacheState status;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current item that is neither playing nor paused keeps its
                                    // record unchanged.
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCacheService.setItemStatus(url, status);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player only the disk checks run; a saved item whose file exists
                    // and an unsaved item that is not DOWNLOADED are skipped, and every other
                    // tracked item counts as changed.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                if (cacheItem.saved) {
                                    if (owner.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemSaved(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemSaved(url, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    AudioCacheService service = owner.audioCacheService;
                }
            }
            return (new Boolean(changed));
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean value = (Boolean)result;
            if (!isCancelled()) {
                if (value && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    /**
     * Loads the banner again into the same content layout when the base class signals a delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout =
                (LinearLayout) findViewById(com.mivorio.dev665279.app975260.R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the service this playlist and starts it on the playlist's current index, 0
     * without a playlist. Previous and next go to the service only when it plays this list;
     * otherwise they move the playlist's current index locally and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == com.mivorio.dev665279.app975260.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == com.mivorio.dev665279.app975260.R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == com.mivorio.dev665279.app975260.R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == com.mivorio.dev665279.app975260.R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.mivorio.dev665279.app975260.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == com.mivorio.dev665279.app975260.R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.mivorio.dev665279.app975260.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == com.mivorio.dev665279.app975260.R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode and shows the
                // matching toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(com.mivorio.dev665279.app975260.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(com.mivorio.dev665279.app975260.R.string.audio_shuffle_is_off));
                }
            } else if (id == com.mivorio.dev665279.app975260.R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                // repeat mode counts as OFF, so the first tap selects ONE_TRACK.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(com.mivorio.dev665279.app975260.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(com.mivorio.dev665279.app975260.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(com.mivorio.dev665279.app975260.R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Named preferences file that holds the PLAYLIST_MODE and REPEAT_MODE entries.
     */
    private SharedPreferences getAudioPreferences() {
        return (getSharedPreferences("com.mivorio.dev665279.app975260.AudioActivity",
                MODE_PRIVATE));
    }

    /**
     * Uses the stored preference first; without one, the playlist's mode, then the service's, then
     * SEQUENTIAL. valueOf throws IllegalArgumentException if the stored name matches no
     * ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            String saved = preferences.getString("PLAYLIST_MODE", null);
            if (saved != null) {
                shuffle = Playlist.ShuffleMode.valueOf(saved);
            }
        }
        if (shuffle == null) {
            if (playlist != null) {
                return(playlist.shuffleMode);
            }
            if (audioService != null) {
                return(audioService.getShuffleMode());
            }
            shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return(shuffle);
    }

    /**
     * Ticks once a second while the service reports playing, rescheduling itself on the seek bar
     * when one is cached and on the time view otherwise; it stops rescheduling as soon as playback
     * stops. A position of -1 shows 0:00, and the seek bar clamps the -1 to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int s = audioService.getPosition();
                    if (s != -1) {
                        seekBar.setProgress(s);
                        setTimeText(TimeFormatter.format(s));
                    } else {
                        seekBar.setProgress(s);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int s = audioService.getPosition();
                    if (s != -1) {
                        setTimeText(TimeFormatter.format(s));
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

    // Toggles the elapsed time view on each tick while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies blinkVisible and then flips it, so the time view alternates
            // between visible and invisible; stopBlinking leaves it VISIBLE.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Started when the service reports Paused for this list, both from broadcasts and on
     * connecting.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops the timer only when the time view is cached, and then shows the view again so a stop
     * during the invisible phase does not leave it hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar if needed, then sets it to 0 and the time text to 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.mivorio.dev665279.app975260.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Looks up and caches the time view on first use; text is dropped when the layout has no such
     * view.
     */
    private void setTimeText(String s) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(com.mivorio.dev665279.app975260.R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(s);
        }
    }

    /**
     * With the refresh item present its action view is expanded now; before the menu exists the
     * request is remembered in startProgressWhenReady and carried out by onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also cancels a remembered request, so a later onCreateOptionsMenu does not start progress
     * that already ended.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * A swatch of -1 takes the text color of the toolbar theme as control color when the attribute
     * resolves, otherwise the previous controlColor stays. accentColor derives from controlColor
     * through the same theme. Play, pause and stop icons are tinted with SRC_IN, and the title and
     * time text are colored.
     */
    private void applyThemeColor(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarStyle = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarStyle));
                controlColor = swatchColor;
            }
        } else {
            controlColor = swatchColor;
        }
        accentColor = controlColor;
        int toolbarStyle = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarStyle), controlColor);
        }
        ImageView v = findViewById(com.mivorio.dev665279.app975260.R.id.play);
        if (v != null) {
            v.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        v = findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(controlColor);
        }
        TextView time = findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(controlColor);
        }
        v = findViewById(R.id.stop);
        if (v != null) {
            v.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Empty or null messages are ignored; others reuse the single cached Toast.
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
     * On connect it refreshes the controls, resumes blinking for a paused track of this list,
     * reconciles playlists and consumes the auto-play flags. A non-empty service list that is the
     * same list as ours replaces our object so both share one instance; a null or empty service
     * list takes ours; a different non-empty list is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // audioService stays null if serviceRef yields null, and the checks that follow
            // allow for that.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            // Make sure service and activity playlists are up to date
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && (playlist.size() != 0)) {
                    if (Radio257949.this.playlist.isSameAs(playlist)) {
                        Radio257949.this.playlist = playlist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(Radio257949.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Auto-play here makes the same stopped or paused check as updatePlaylistView.
                // Whichever of the two runs first with both a playlist and a service consumes the
                // flags.
                boolean isCurrentPlaylist = Radio257949.this.playlist.isSameAs(audioService.getPlaylist());
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                        playTrackAt(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; audioService keeps its last reference until onDestroy,
            // and playTrackAt binds again when it sees serviceBound false.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Calls switchFile and then requestLoad with the two cache file names before starting
            // the check that compares cache records with files on disk.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio257949_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound makes the next onStart bind the cache service again.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Broadcasts are ignored unless the service plays this activity's playlist. STATE_CHANGED sets
     * buttons, blinking and time text for each state and redraws the list; POSITION_CHANGED moves
     * the seek bar and time text; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message
     * as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPause(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPause(false);
                        stopBlinking();
                        // On stop the title is cleared unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(com.mivorio.dev665279.app975260.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPause(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPause(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int s = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(s);
                        setTimeText(TimeFormatter.format(s));
                    } else {
                        int s = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(s));
                    }
                } else {
                    if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String text = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");
                        if (text != null && text.length() != 0) {
                            // While the service is stopped a non-empty text becomes an empty
                            // title, unless the current status is null or already no_track; an
                            // empty text always shows no_track.
                            if (audioService != null &&
                                    audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(com.mivorio.dev665279.app975260.R.string.no_track))) {
                                    text = "";
                                }
                            }
                        } else {
                            text = getString(com.mivorio.dev665279.app975260.R.string.no_track);
                        }
                        setTrackTitle(text);
                    } else {
                        if (!"com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED".equals(action)
                                && "com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action)) {
                            String message = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");
                            if (message != null) {
                                setTrackTitle(message);
                            }
                        }
                    }
                }
            }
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
     * Handles the manager's answers. LOADED and EXPANDED take the manager's static playlist, set
     * repeat OFF and the stored shuffle mode, hand it to the service and redraw; LOADED also
     * starts a cache check when bound, saves the list and refreshes the controls. NOT_LOADED falls
     * back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev665279.app975260.Radio257949.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the playlist field is replaced, because isSameAs
                // must compare against the list shown so far. A service with no playlist at all
                // also counts as needing the new one.
                boolean needsSync = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist))) ? true : false;
                // A loaded list always starts with repeat OFF, whatever the stored REPEAT_MODE
                // says; shuffle follows the stored mode.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loaded = Radio257949_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylistToService(playlist);
                    updatePlaylistView();
                    if (cacheBound) {
                        startCacheSync();
                    }
                    savePlaylist();
                    if (needsSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.mivorio.dev665279.app975260.Radio257949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev665279.app975260.Radio257949.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Taken before the playlist field is replaced, as in the loaded branch.
                boolean needsSync = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist))) ? true : false;
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist expanded = Radio257949_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylistToService(playlist);
                    updatePlaylistView();
                    if (needsSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress stops even when the manager returned no playlist.
                stopRefreshProgress();
            } else if ("com.mivorio.dev665279.app975260.Radio257949.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev665279.app975260.Radio257949.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING has an effect here: it ends the refresh progress.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }

        /**
         * When the service holds a list that does not match the new one, a different list is left
         * in the service untouched; the same list carries the service's current track into the new
         * one. The new list then takes the service's playback state and is set on the service,
         * which also happens directly when the service has no list.
         */
        private void syncPlaylistToService(Playlist fromPlaylist) {
            if (audioService != null && fromPlaylist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null) {
                    Playlist.ensureInitialized();
                    if (!currentPlaylist.matches(playlist)) {
                        // A service playlist other than the new one is left as it is
                        if (!currentPlaylist.isSameAs(fromPlaylist)) {
                            return;
                        }
                        int newIndex = currentPlaylist.getCurrentIndex();
                        // The service's stored index is kept if it still points at its current
                        // item; otherwise the item is searched in the new list by identity, then
                        // by URI. Example: index 3 holding the current item keeps 3; if the item
                        // now sits at 5, 5 becomes current; if it is nowhere, -1 fails
                        // isValidIndex and the current index stays as it was.
                        if (newIndex == -1 ||
                                !AudioItem.areSame(currentPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                            // Look for the current track by item first, then by URL
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                newIndex = fromPlaylist.indexOf(currentItem);
                                if (newIndex == -1) {
                                    newIndex = fromPlaylist.indexOfUri(currentItem.uri);
                                }
                            } else {
                                newIndex = -1;
                            }
                        }
                        if (fromPlaylist.isValidIndex(newIndex)) {
                            fromPlaylist.setCurrentIndex(newIndex);
                        }
                    }
                    fromPlaylist.playbackState = audioService.getState();
                }
                audioService.setPlaylist(fromPlaylist);
                audioService.playerType = 3;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
