/*
 * Runs a radio screen that shows one playlist in a RecyclerView, sends play, pause, stop, skip and
 * mode changes to a bound AudioService, and queues downloads and cache updates through
 * AudioCacheService. onCreate builds the list from resource arrays or, for expandable lists, asks
 * Radio257932_PlaylistManager to load or expand it; the manager's broadcasts later swap in the
 * result. onStart binds both services and registers the local receivers that onStop removes. Track
 * info flows from a context-menu choice through pendingItem and progress dialog 3, whose
 * preparation starts a lookup, to showTrackInfo and dialog 2.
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
import android.content.res.AssetManager;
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
 * Radio screen: shows a playlist in a RecyclerView, plays it through a bound AudioService, and
 * handles downloads through AudioCacheService. Service broadcasts are received only between
 * onStart and onStop, when the receivers are registered.
 */
public class Radio257932 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Name given to the cache service's requestLoad each time the cache connection comes up, right
     * after switchFile; it is used nowhere else in this class.
     */
    private static final String CACHE_FILENAME = "Radio257932_cache.dat";
	/**
	 * Keys for the saved instance bundle. Each is written in onSaveInstanceState and read back in
	 * onCreate, so renaming one side alone loses that value on recreation.
	 */
	private static final String PENDING_ITEM_STATE = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	/**
	 * lastBadHtml is written under this key even when it is null. After recreation, a stream whose
	 * uri matched it is therefore still not queried again. Bundle.getString gives null when the
	 * key is absent, so an older bundle simply starts with no remembered uri.
	 */
	private static final String HTML_STATE = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * These two keys hold showRefreshProgress and needRefreshAction. onCreate reads both back, and
	 * onCreateOptionsMenu then uses them to keep or drop the refresh item and to replay a spinner
	 * request made before the menu existed.
	 */
	private static final String IN_PROGRESS_ACTION = "StartProgressWhenActionReady";
	private static final String NEED_PROGRESS_ACTION = "NeedRefreshAction";
    /**
     * Restored into playlistExpandable, which decides whether onStop saves the list through the
     * manager and whether onRestart reloads or expands it.
     */
    private static final String IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Holds statusText. onCreate passes a restored value to setTitleText at once, before any
     * service has connected, so the saved title is back in the view while binding is still under
     * way.
     */
    private static final String STATUS_TEXT = "StatusText";
    /**
     * The one file name used by load, save, expand and the download reload intent; they must agree
     * for a saved list to be found again.
     */
    private static final String PLAYLIST_FILENAME = "Radio257932_playlist.json";
    /**
     * onCreate and expandPlaylist both build the playlist key from this prefix plus the same
     * suffix, and the two must stay identical.
     */
    private static final String KEY_PREFIX = "Radio257932/";
    /**
     * The four arrays are always passed together and are expected to list the same tracks in the
     * same order.
     */
    private static final int RESOURCES_ID = R.array.Radio257932_track_files;
    private static final int TRACK_TITLES_ID = R.array.Radio257932_track_titles;
    private static final int TRACK_DESCRIPTIONS_ID = R.array.Radio257932_track_descriptions;
    private static final int TRACK_TYPES_ID = R.array.Radio257932_track_types;
    /**
     * Request code for the write-settings screen. It must differ from the permission request codes
     * 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Passed to the playlist manager as the maximum age of the saved playlist: 86,400,000 ms is 24
     * hours.
     */
    private static final long PLAYLIST_MAX_AGE_MS = 86400000L;
    private static boolean enabled = true;

    /**
     * One helper shared by every instance of this screen; isParentReachable asks it about this
     * activity, passing the key "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * Builds the event name, e.g. "Radio" gives "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * -1 means not read yet. onCreate fills it from AppInfo, and share texts pass it to
     * getAppName.
     */
    private int appNameId = -1;

    // Permission requests
    private int pendingPermRequest = -1;
    /**
     * With pendingPermRequest: -1 means nothing pending. The request holds menu group 1, 2 or 3
     * and the arg holds the track index. Every refusal, cancel and completed set resets both to
     * -1.
     */
    private int pendingPermArg = -1;

    /**
     * Read from PodcastPreferences in each onStart; the intents and service fields in this class
     * set player type 3 directly instead of passing this value.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The list shown in the rows and handed to the service. It can be replaced by the service's
     * own equal instance on connection, or by the manager's list after a load or expand, so a
     * reference taken earlier may point to an older object.
     */
    private Playlist playlist;
    private Toast toast = null;
    /**
     * ARGB colour: alpha 0xdf (223 of 255, about 87%) over white. It stays in use until
     * applyThemeColors replaces it.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Starts equal to accentColor in applyThemeColors and, when the toolbar theme resolves, takes
     * the theme's accent color computed from accentColor.
     */
    private int accentColorAlt = 0xdfffffff;

    /**
     * Track index from the launch intent extra "AutoPlayTrack"; -1 means none. It is reset to -1
     * as soon as it is used.
     */
    private int autoPlayTrack = -1;
    /**
     * serviceBindRequested is set before bindService so a second onStart does not bind again
     * before the connection arrives. onStop clears both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags decide which sound entries onCreateTrackMenu adds and whether groups 1 to 3 act
     * in onContextItemSelected. When a flag is false, the matching group breaks out of the switch
     * and the method still returns true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    // Set to true if links are shareable
    private boolean shareAllowed = true;

    // Set to true if the Share menu item should be visible
    private boolean shareMenuVisible = true;

    // For blinking the current time
    private boolean blinkVisible = false;
    /**
     * Toggles the current time view on each tick while paused. blinkVisible starts false, so the
     * first tick hides the view.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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
     * recyclerView is found in onCreate and then read by playTrack, the receivers,
     * onServiceConnected and the cache sync. layoutManager is what savePlaybackState asks for the
     * first fully visible row and what refreshList scrolls back.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set when the binder connects and cleared only in onDestroy. onStop unbinds without clearing
     * it, so a non-null audioService does not prove the service is still bound; serviceBound
     * tracks that.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Connection for the AudioService binding made in onStart and, after a lost connection, in
     * playTrack. onServiceConnected is where the activity first learns what the service holds, so
     * it settles which playlist object both sides use and fires any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Later steps test audioService for null before using it; serviceBound is set either
            // way.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // serviceBound becomes true even if the binder's reference came back null, because it
            // only records that the connection exists; onStop relies on it to decide whether to
            // unbind.
            serviceBound = true;

            // Called before the playlist checks below, so it only updates the controls if the
            // service already holds an equal playlist from an earlier session.
            updateUiFromService();

            // Receivers are registered only between onStart and onStop, so a Paused broadcast sent
            // while the activity was stopped was never seen; the paused state is recovered from
            // the service here instead.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            // Check for playlist mismatch
            if ((playlist != null) && (audioService != null)) {
                // A service with no playlist or an empty one gets this activity's playlist. A
                // different non-empty playlist is left alone, so whatever the service is playing
                // keeps playing.
                Playlist p = audioService.getPlaylist();
                if ((p == null) || (p.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(p)) {
                        // When the service already holds an equal playlist, the activity adopts
                        // the service's instance. After this, current index, modes and playback
                        // state live in one object, and the adapter is pointed at it too.
                        playlist = p;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                        if (pa != null) {
                            pa.setPlaylist(p);
                        }
                    }
                }

                // An explicit track index from the launch intent wins over plain autoplay. Both
                // flags are cleared so refreshList does not start the same track a second time.
                // Playback starts only when the service is stopped, or paused on another playlist.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // canAutoPlay is worked out after any adoption above. A service paused on this
                // same list therefore never counts as free and is left paused. A service paused on
                // another screen's list lets, for example, autoPlayTrack 2 start track 2 here.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The cache file is switched before the load request, so the load reads from the new
            // file.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad(CACHE_FILENAME);
            // Every new cache connection starts a fresh sync, and startCacheSync cancels one still
            // running, so the records are checked against the files each time the cache service is
            // bound.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache holder is dropped with the connection.
            pendingHolder = null;
        }
    };
    private CacheLoader pendingHolder;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync task exists. startCacheSync replaces it, and onStop cancels and clears it
     * so no task outlives the started state.
     */
    private CacheSyncTask cacheTask;

    /**
     * Looked up lazily by findViewById and kept. Every use checks for null, so a layout without
     * one of these buttons only loses that control.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it,
     * such as track-info results and failures, run there and may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Shows the playback position once a second and reposts itself only while playing, so pausing
     * or stopping ends the loop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run() {
            if (audioService != null) {
                // Without a seek bar the loop is carried by the current time view; that view must
                // exist for the repost.
                if (seekBar == null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    seekBar.setProgress(pos);
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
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
     * Registered with the local broadcast manager for five service actions. State changes drive
     * the buttons, blinking and row redraw; position and text broadcasts update the time and
     * title; errors replace the title with their message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about other playlists are ignored, so one radio screen never shows
            // another's state.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action)) {
                String sState = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or names no PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sState);
                if (state == AudioService.PlaybackState.Preparing) {
                    if (audioService != null) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    // Show pause button and stop flashing currentTimeView
                    updatePlayPauseButtons(true);
                    stopBlinking();

                    // Reset seekbar/current time
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                } else if (state == AudioService.PlaybackState.Playing) {
                    // Playing refreshes title and time from the service, which also restarts the
                    // once-a-second position loop through updateUiFromService.
                    updateUiFromService();

                    // Show pause button and stop flashing currentTimeView
                    updatePlayPauseButtons(true);
                    stopBlinking();
                } else if (state == AudioService.PlaybackState.Paused) {
                    // Show play button and start flashing currentTimeView
                    updatePlayPauseButtons(false);
                    // The blinker toggles the time view on each tick until a Preparing, Playing or
                    // Stopped broadcast stops it and makes the view visible again.
                    startBlinking();
                } else if (state == AudioService.PlaybackState.Stopped) {
                    // The seek bar is looked up again here because onStop drops the reference;
                    // this is the only place in the class that finds it.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);

                    stopBlinking();
                    // Stopping clears the title unless it already shows the "no track" text.
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        setTitleText("");
                    }
                }

                // Every state change redraws the rows so per-track indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A broadcast without the position extra shows position 0 and the matching
                    // "0:00" text.
                    int pos = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text becomes the "no track" text. When the service is stopped,
                // any other text is blanked, matching the Stopped branch above.
                if ((s == null) || (s.length() == 0)) {
                    s = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            s = "";
                        }
                    }
                }
                setTitleText(s);
            } else if ("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED".equals(action)) {
                // No-op
            } else if ("com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");
                // A null message leaves the current title as it was.
                if (msg != null) {
                    setTitleText(msg);
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing and the service
     * holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();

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
     * Found on first use by setCurrentTimeText. The position loop posts through this view whenever
     * seekBar is null, and onStop removes the loop's callbacks from it.
     */
    private TextView currentTimeView;
    /**
     * Assigned only in the receiver's Stopped branch and dropped in onStop. Until a Stopped
     * broadcast arrives after a start, the position loop updates only the time text.
     */
    private SeekBar seekBar;

    /**
     * Last text passed to setTitleText. It is saved in the bundle, and the Stopped and now-playing
     * branches compare it with the "no track" text to decide whether stopping blanks the title.
     */
    private String statusText;
    private TextView trackTitleView;
    private void setTitleText(String s) {
        // The text is kept even when the view is missing, so it can be saved in the bundle and
        // compared against the "no track" text.
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Last toolbar swatch color applied as the controls' background; kept only when
     * onToolbarSwatchReady gets a value other than -1.
     */
    private int toolbarColor;

    // Spinner
    private MenuItem refreshMenuItem;
    /**
     * showRefreshProgress remembers a spinner request made while no refresh menu item existed.
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item at all.
     */
    private boolean showRefreshProgress;
    private boolean needRefreshAction;

    /**
     * playlistExpandable selects the manager-based load, save and expand path. autoPlayOnStart
     * asks for track 0 once both the service and the list are ready. retainingInstance is set when
     * a configuration change keeps the instance and cleared on pause.
     */
    private boolean playlistExpandable;
    private boolean autoPlayOnStart;
    private boolean retainingInstance;

    /**
     * Any non-negative row goes straight to playTrack. When the row has an item and the service is
     * known, that hands this playlist to the service even if it was playing another one.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info) and
     * the item id carries the track position. onContextItemSelected reads both back.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        // Nothing is added for a missing playlist or an out-of-range position, so the context menu
        // stays empty in those cases.
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry, group 6, appears only for a non-null item, while the sound and
                // share entries depend only on the flags below.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtones are offered only on devices with telephony.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257932_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the system write-settings screen: if writing is now allowed, the stored request
     * carries on to the storage permission step, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both halves of the pending pair must still be set. A request cleared while the
                // settings screen was open, for example by a cancelled dialog, is not resumed.
                if ((pendingPermRequest != -1) && (pendingPermArg != -1)) {
                    requestStoragePermissionThenSet(pendingPermRequest, pendingPermArg);
                }
            } else {
                pendingPermRequest = -1;
                pendingPermArg = -1;
            }
        }

        // The superclass runs last for every request code, including the write-settings one
        // handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // A null view is ignored. Ids not listed below fall through with no effect, and only play,
        // pause and stop are given this activity as listener in onCreate.
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands this activity's playlist to the service first. Pressing play
                // therefore takes over from whatever list the service held, starting at the
                // playlist's current index.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent audioIntent;
                audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist the intent asks for track 0.
                audioIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                audioIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                startService(audioIntent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(audioIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(audioIntent);
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist, previous and next go through the service.
            // Otherwise only the local current index moves and the rows are redrawn, with no
            // sound.
            if (isPlayingThisPlaylist()) {
                Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(audioIntent);
            } else if (playlist != null) {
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
                Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(audioIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The toggle reads the stored default mode first, not the playlist's own field. A
            // stored SHUFFLE therefore flips to SEQUENTIAL even if the playlist is still
            // sequential.
            Playlist.ShuffleMode mode = getDefaultPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // A missing playlist or repeat mode counts as OFF, so the first press gives ONE_TRACK.
            // Each press moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
            // OFF.
            Playlist.RepeatMode mode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
            }
        }
    }

    /**
     * Item id -1 has no track position and goes to the superclass. Every group handled here
     * returns true, even when its conditions fail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int idx = item.getItemId();
        if (idx == -1) {
            return super.onContextItemSelected(item);
        }
        int menuGroupId = item.getGroupId();
        switch (menuGroupId) {
            case 1:
                // Set as ringtone
                if (ringtoneAllowed) {
                    // Setting a sound needs two grants in order: write-settings first, then
                    // storage. The pending group and index survive both round trips in
                    // pendingPermRequest and pendingPermArg.
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(1, idx);
                    } else {
                        requestWriteSettingsPermission(1, idx);
                    }
                    return true;
                }
                break;
            case 2:
                // Set as notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(2, idx);
                    } else {
                        requestWriteSettingsPermission(2, idx);
                    }
                    return true;
                }
                break;
            case 3:
                // Set as alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(3, idx);
                    } else {
                        requestWriteSettingsPermission(3, idx);
                    }
                    return true;
                }
                break;
            case 4:
                // Share text is describeTrack's "listening to" line for the chosen row.
                Intent intent = null;
                // Share
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(idx);
                        // A null item produces the toast below and no share intent.
                        if (audioItem != null) {
                            String s = describeTrack(audioItem);
                            if (s.length() == 0) {
                                s = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, s);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // When no intent was built, the case breaks and the method still returns true
                    // at its end.
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 11:
                // Download file and play it
                if (playlist != null) {
                    AudioItem item11 = playlist.getItem(idx);
                    // Only downloadable, non-live items can be downloaded and played.
                    if ((item11 != null) && item11.isDownloadable() && !item11.type.isLiveStream()) {
                        // Set up pending intent to play file after download
                        int reqCode = RequestCodes.next();
                        Playlist currentlyPlaying = playlist;
                        String title = item11.title;

                        // PendingIntent target
                        intent = new Intent("com.mivorio.dev665279.app975260.audio.action.PLAY", null, this, AudioService.class);
                        // The play intent carries the track index and player type 3, plus the
                        // playlist id when there is a playlist, the manager prefix, and the title
                        // when it is non-empty.
                        intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", idx);
                        intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                        if (currentlyPlaying != null) {
                            intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_ID", currentlyPlaying.id);
                        }
                        // The reload PendingIntent below wraps the manager's load intent for
                        // PLAYLIST_FILENAME, the same file savePlaylist writes and loadPlaylist
                        // reads.
                        intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX", Radio257932_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev665279.app975260.extra.TITLE", title);
                        }

                        // Intent used to reload the playlist
                        intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        Radio257932_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME),
                                        0));

                        // Create pending intent to perform the play
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, reqCode, intent, 0);
                        // reqCode was drawn before the reload PendingIntent drew its own code from
                        // RequestCodes.next(), so the two PendingIntents are created with
                        // separately drawn request codes.
                        if (autoPlayIntent != null) {
                            // Without a bound cache service the download is sent as a service
                            // intent using the application context, carrying the same autoplay
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(item11.uri, false, true, autoPlayIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", item11.uri);
                                intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                // The intent was built with the application context but is started
                                // from the activity; either way it targets AudioCacheService with
                                // the DOWNLOAD action.
                                startService(intent);
                            }
                        } else {
                            // No PendingIntent means nothing will play the file, so no download is
                            // queued.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            case 12:
                // Download file
                if (playlist != null) {
                    AudioItem item12 = playlist.getItem(idx);
                    if ((item12 != null) && item12.isDownloadable() && !item12.type.isLiveStream()) {
                        // Plain download: no autoplay, and the fallback intent sets AUTOPLAY to
                        // false.
                        if (audioCacheService != null) {
                            // downloadFile takes only the uri, so no autoplay PendingIntent is
                            // attached on this path.
                            audioCacheService.downloadFile(item12.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", item12.uri);
                            intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            case 13:
                // Cancel file download
                if ((playlist != null) && (audioCacheService != null)) {
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    AudioItem item13 = playlist.getItem(idx);
                    if (item13 != null) {
                        audioCacheService.cancelDownload(item13.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both play the chosen track.
                playTrack(idx);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop only act when the service holds this playlist and the row is
                // playable.
                if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(idx)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            // Stop uses the same guard as pause: it acts only on the current row of this playlist
            // while the service holds it.
            case 17:
                if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(idx)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 18:
                // Reset track progress
                if ((audioService != null) && (playlist != null)) {
                    // Progress reset: for the playlist in the service, playback restarts and the
                    // cached progress is zeroed. For any other playlist only the cached progress
                    // is zeroed, which needs the cache service.
                    boolean updateAdapter = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(idx)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(idx), 0);
                        }
                        updateAdapter = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(idx), 0);
                            updateAdapter = true;
                        }
                    }

                    if (updateAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            // true is returned here only when the adapter was redrawn. Every other
                            // path through this case breaks out and still reaches the final return
                            // true.
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // Delete downloaded file
                if (playlist != null) {
                    AudioItem item19 = playlist.getItem(idx);
                    if (item19 != null) {
                        // Deleting falls back to a DELETE service intent when the cache service is
                        // not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item19.uri);
                            return true;
                        } else {
                            intent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", item19.uri);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem item6 = playlist.getItem(idx);
                    if (item6 != null) {
                        item6.type.isLiveStream();
                        // The item is parked in pendingItem, and onPrepareDialog starts the lookup
                        // for it.
                        pendingItem = item6;
                        // showDialog calls onPrepareDialog every time, even when dialog 3 already
                        // exists, so each info choice starts its own lookup for the item parked
                        // just above.
                        showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken once here; onStart registers and onStop unregisters all three receivers through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio257932_activity_title);

        // The controls stub is inflated before the buttons are looked up, because they live in
        // radio_controls. View.NO_ID leaves the inflated root with the id from its own layout.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            int layoutId = R.layout.radio_controls;
            musicControls.setLayoutResource(layoutId);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Only play, pause and stop get this activity as their click listener here.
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

        // audio_main must contain R.id.recycler; there is no null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // A vertical linear layout; its first fully visible row is what savePlaybackState stores
        // and refreshList scrolls back to.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A recreated activity reads the id again, since a new instance starts with -1.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean showingInfo = false;
        if (savedInstanceState != null) {
            // These values restore the info dialog's contents. The platform's managed-dialog state
            // brings dialogs 2 and 3 back and prepares them again, and onPrepareDialog then reads
            // the fields restored here.
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(HTML_STATE);
            // A saved pendingItem means a track info lookup was running when the activity was
            // recreated. It counts as showing info, so the playlist below is loaded with a max age
            // of 0 instead of the usual 24 hours.
            pendingItem = savedInstanceState.getParcelable(PENDING_ITEM_STATE);
            if (pendingItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // Restore status text
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTitleText(statusText);
            }

            showRefreshProgress = savedInstanceState.getBoolean(IN_PROGRESS_ACTION);
            needRefreshAction = savedInstanceState.getBoolean(NEED_PROGRESS_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE);
        }

        // Check if we got here from a notification intent
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The extra is read only on a fresh launch, so a recreated activity holding the same
            // intent does not autoplay the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay applies only to a fresh launch that did not come from a notification. A
        // recreated activity or a notification tap leaves playback as it is.
        autoPlayOnStart = (savedInstanceState == null) && !fromNotification;
        // If the playlist manager is already loading, no second load is started. A fresh instance
        // only works out whether the list can expand, and the spinner is shown when an expand is
        // in progress.
        if (Radio257932_PlaylistManager.isLoadingOrExpanding(this)) {
            // On a fresh instance during a manager load, needRefreshAction and playlistExpandable
            // get the same value, so the refresh item is offered exactly when the list can expand.
            // A recreated instance keeps the values from the bundle.
            if (savedInstanceState == null) {
                // New Activity/playlist, initialization required
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_ID, RESOURCES_ID);
            }
            if (Radio257932_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        } else {
            // With no load running, expandability is worked out afresh even for a recreated
            // instance, replacing the value restored from the bundle.
            playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_ID, RESOURCES_ID);
            if (playlistExpandable) {
                boolean longDelay = showingTrackInfo || showingInfo;
                needRefreshAction = true;
                // Expandable lists load through the playlist manager, with a max age of 0 while
                // track info is showing or pending.
                loadPlaylist(!longDelay ? PLAYLIST_MAX_AGE_MS : 0);
            } else {
                // Fixed lists are built straight from the resource arrays and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = KEY_PREFIX + "radio_playlist_975260_665279_257932";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, RESOURCES_ID, TRACK_TITLES_ID,
                        TRACK_DESCRIPTIONS_ID, TRACK_TYPES_ID);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getDefaultPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name becomes the playlist id, the same id expandPlaylist gives its
                // list, so both ways of building this screen's playlist produce the same key and
                // id.
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                // refreshList installs the adapter and scrolls to the saved row. Its autoplay step
                // needs audioService, which is still null this early, so autoplay waits for
                // onServiceConnected.
                refreshList();
            }
        }


        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Rotation is recorded only when a default display is available; otherwise it stays
            // -1.
            rotation = display.getRotation();
        }

        // Set initial icon color state
        applyThemeColors(-1);
    }

    /**
     * Builds dialog 2, the info dialog around audio_track_info, and dialog 3, an indeterminate
     * progress dialog; other ids go to the superclass. A dialog is built again only after
     * removeDialog, and the paths here that end a lookup remove dialog 3.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case TRACK_INFO_DIALOG_ID:
                android.content.Context context = this;
                LayoutInflater inflater = LayoutInflater.from(context);
                // The track info view is kept so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // OK and back both clear showingTrackInfo through the listeners below. The dialog
                // stays managed, so later showDialog(2) calls reuse it and onPrepareDialog refills
                // its views.
                return new android.support.v7.app.AlertDialog.Builder(context).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismissing or cancelling clears showingTrackInfo so the dialog
                                // is not brought back after recreation.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
            case GETTING_TRACK_INFO_DIALOG_ID:
                Context context1 = this;
                ProgressDialog progressDialog = new ProgressDialog(context1);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // The progress dialog has no buttons. Back cancels it, which is what triggers the
                // listener below.
                dialog = progressDialog;
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running lookup and removes the dialog, so the next
                        // showDialog builds it again.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                // A cancel with no task running only dismisses the dialog. It stays created, and
                // the next showDialog(3) reuses it and prepares it again.
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is shown as an action; otherwise it is removed from the menu.
        if (shareMenuVisible) {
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

        // The refresh item stays only for expandable lists. A spinner asked for before the menu
        // existed is shown now.
        if (needRefreshAction) {
            // The item is kept so showRefreshSpinner and hideRefreshSpinner can expand or collapse
            // it later without searching the menu again.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (showRefreshProgress) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            // With the item removed and refreshMenuItem null, later spinner requests are only
            // remembered in showRefreshProgress.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The lookup is cancelled so its result is not posted to a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        // Only the reference is dropped here; the binding itself was released in onStop.
        audioService = null;
        if (blinker != null) {
            // The blinker is stopped so no tick reaches the time view after destruction.
            blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        if (id == R.id.refresh) {
            // Scroll position and current track are saved before the list is rebuilt by expanding.
            savePlaybackState();

            expandPlaylist();

            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.stop) {
            // The menu's stop item sends the stop action whether or not the service holds this
            // playlist.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (id == R.id.share) {
            String musicName = "";
            String desc = "";

            // With a current track in the service, the share text is "listening to" plus its title
            // (unless that is the "no track" text), followed by the uri when the item is
            // shareable.
            if ((audioService != null) && audioService.hasTrack()) {
                musicName = audioService.getNowPlayingText();
                if ((musicName != null) && (musicName.length() > 0) && !musicName.equals(getString(R.string.no_track))) {
                    desc = getString(R.string.listening_to, musicName);
                }

                // Include URI in share message
                AudioItem item1 = audioService.getCurrentItem();
                if ((item1 != null) && item1.isRemote()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item1.uri;
                }
            } else {
                // Without a current track in the service, the playlist's current item is described
                // instead.
                if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem item2 = playlist.getCurrentItem();
                    // describeTrack already formats with listening_to and appends a remote uri, so
                    // both branches give text of the same form.
                    desc = describeTrack(item2);
                }
            }

            // Empty text falls back to listening_to with the app name looked up through appNameId.
            if (desc.length() == 0) {
                desc = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
            }

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, desc);
            startActivity(intent);
            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            // The shuffle items leave handled false, so the superclass still receives them after
            // the mode is set.
            handled = false;
        } else if (id == R.id.shuffle_mode_on) {
            setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (id == R.id.repeat_mode_off) {
            // Repeat items are handled only when a playlist exists; otherwise they go to the
            // superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.goto_current_track) {
            // Go to current track shows only a toast saying there is none; the list never scrolls.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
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

        // Saved on every pause, so the list position survives even when the process is killed in
        // the background.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Builds a "listening to" line, e.g. title "Song", album "A", artist "B", year "1999" gives
     * "Song (A, B, 1999)". Missing parts are skipped, as in "Song (B, 1999)". Without a title the
     * uri is used, or "" without one.
     */
    private String describeTrack(AudioItem item) {
        String title;
        if (item != null) {
            title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // The parenthesised part keeps the order album, artist, year and joins only the
                // parts present with ", ". For example, album "A" and year "1999" alone give "Song
                // (A, 1999)".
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
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }

                // Include URI in share message
                if (item.isRemote()) {
                    // A shareable item has its uri added after one space.
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    title = item.uri;
                } else {
                    title = "";
                }
            }
        } else {
            title = "";
        }
        return getString(R.string.listening_to, title);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // When showingTrackInfo is false, the views keep whatever they last held.
                if (showingTrackInfo) {
                    updateTrackInfoDisplay(this);
                }
                break;
            case GETTING_TRACK_INFO_DIALOG_ID:
                // The lookup starts when the progress dialog is prepared, not when the menu item
                // is chosen. A dialog restored after recreation therefore starts its own lookup
                // for the saved pendingItem.
                final AudioItem item = pendingItem;
                if (item != null) {
                    boolean isShoutcast = item.type.isLiveStream();
                    if (isShoutcast) {
                        // A live stream is queried again only when its uri differs from
                        // lastBadHtml; otherwise the info dialog opens at once with empty stream
                        // info.
                        boolean isNew = isDifferentFromLastHtml(item.uri);
                        if (isNew) {
                            // pendingItem already holds item here. Setting it again keeps it in
                            // place while the task runs, so onSaveInstanceState saves it and a
                            // restored dialog starts the lookup again.
                            pendingItem = item;

                            // Fetch stream metadata
                            TrackInfoCallback listener = new Radio257932StreamInfoCallback(this, item);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTask = task;
                            task.execute(item.uri);
                        } else {
                            // No dialog is removed here. showTrackInfo posts the removal of dialog
                            // 3 together with the info display.
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        // Non-live items are read from a local asset with MetadataTask or from a
                        // remote uri with RemoteInfoTask. Both report through the same listener.
                        pendingItem = item;

                        AssetFileDescriptor afd = null;
                        boolean isAsset = item.isAsset();

                        TrackInfoCallback listener = new Radio257932TrackInfoCallback(this, item);

                        if (isAsset) {
                            MetadataTask task = new MetadataTask(listener);
                            pendingTask = task;
                            AssetManager assets = getAssets();
                            String assetPath = item.uri;
                            // Local asset paths are prefixed with the playlist's audio folder when
                            // it is set, e.g. folder "audio" and uri "track1.mp3" give
                            // "audio/track1.mp3".
                            String assetFolder = (playlist != null) ? playlist.folder : null;
                            if ((assetFolder != null) && !"".equals(assetFolder)) {
                                assetPath = assetFolder + "/" + assetPath;
                            }
                            // AssetManager.openFd throws when the asset is missing or stored
                            // compressed. In that case the progress dialog is removed and the info
                            // dialog opens with the item's own title and description.
                            try {
                                afd = assets.openFd(assetPath);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                if (handler != null) {
                                    handler.post(new Radio257932ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch. The removal and the failure
                    // toast are posted rather than done at once because the dialog is still being
                    // prepared.
                    if (handler != null) {
                        handler.post(new Radio257932TrackInfoErrorRunnable(this));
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

    /**
     * Track info dialog contents, kept in fields so they survive recreation through the bundle.
     */
    boolean showingTrackInfo;
    /**
     * Created with dialog 2 in onCreateDialog and kept. updateTrackInfoDisplay fills views inside
     * it, and onSaveInstanceState reads its ScrollView offset.
     */
    View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Read from the live ScrollView when saving and applied after layout in
     * updateTrackInfoDisplay. showTrackInfo and resetTrackInfoDisplay set it to 0.
     */
    int trackInfoScrollY;

    /**
     * Set by the info menu entry and read by onPrepareDialog to start the lookup. Cancelling,
     * onDestroy, hideTrackInfoLoading and showTrackInfo clear it.
     */
    AudioItem pendingItem;

    /**
     * At most one lookup runs at a time; every completion, error and cancel sets this back to
     * null.
     */
    TrackInfoTask pendingTask;
    /**
     * A stream uri equal to this value is not queried again; the value is kept across recreation.
     */
    volatile String lastBadHtml;

    /**
     * Dialog ids for showDialog and removeDialog. onCreateDialog and onPrepareDialog switch on
     * them, and other ids go to the superclass.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    /**
     * The track-info lookup is over: the task and the pending item are forgotten.
     */
    static void hideTrackInfoLoading(Radio257932 radio) {
        radio.pendingTask = null;
        radio.pendingItem = null;
    }

    /**
     * The track info dialog opens at the top.
     */
    static void resetTrackInfoDisplay(Radio257932 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Fills the track info dialog's views from the track info fields. Each section is shown only
     * when its value is non-empty; otherwise its heading, divider and text are all hidden.
     */
    static void updateTrackInfoDisplay(final Radio257932 radio) {
        // Before dialog 2 has been created there is no view to fill, so the fields wait until
        // onPrepareDialog calls this again.
        if (radio.trackInfoView == null) return;
        TextView title = (TextView) radio.trackInfoView.findViewById(R.id.title_text);
        if (title != null) {
            // A null or empty title shows track_has_no_title rather than a blank line; unlike the
            // other sections, the title is never hidden.
            if ((radio.trackInfoTitle == null) || (radio.trackInfoTitle.length() == 0)) {
                title.setText(radio.getString(R.string.track_has_no_title));
            } else {
                title.setText(radio.trackInfoTitle);
            }
        }

        // Each view is checked on its own, so a layout that leaves out a heading or divider still
        // shows the rest of its section.
        View artistHeading = radio.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = radio.trackInfoView.findViewById(R.id.artist_line);
        TextView artist = (TextView) radio.trackInfoView.findViewById(R.id.artist_text);
        if ((radio.trackInfoArtist != null) && (radio.trackInfoArtist.length() > 0)) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artist != null) {
                artist.setText(radio.trackInfoArtist);
                artist.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artist != null) {
                artist.setVisibility(View.GONE);
            }
        }

        View albumHeading = radio.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = radio.trackInfoView.findViewById(R.id.album_line);
        TextView album = (TextView) radio.trackInfoView.findViewById(R.id.album_text);
        if ((radio.trackInfoAlbum != null) && (radio.trackInfoAlbum.length() > 0)) {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
            }
            if (album != null) {
                album.setText(radio.trackInfoAlbum);
                album.setVisibility(View.VISIBLE);
            }
        } else {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.GONE);
            }
            if (album != null) {
                album.setVisibility(View.GONE);
            }
        }

        View yearHeading = radio.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = radio.trackInfoView.findViewById(R.id.year_line);
        TextView year = (TextView) radio.trackInfoView.findViewById(R.id.year_text);
        if ((radio.trackInfoYear != null) && (radio.trackInfoYear.length() > 0)) {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
            }
            if (year != null) {
                year.setText(radio.trackInfoYear);
                year.setVisibility(View.VISIBLE);
            }
        } else {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.GONE);
            }
            if (year != null) {
                year.setVisibility(View.GONE);
            }
        }

        View shoutcastHeading = radio.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = radio.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcast = (TextView) radio.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((radio.trackInfoShoutcast != null) && (radio.trackInfoShoutcast.length() > 0)) {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcast != null) {
                shoutcast.setText(radio.trackInfoShoutcast);
                shoutcast.setVisibility(View.VISIBLE);
            }
        } else {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcast != null) {
                shoutcast.setVisibility(View.GONE);
            }
        }

        View descriptionHeading = radio.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = radio.trackInfoView.findViewById(R.id.description_line);
        TextView description = (TextView) radio.trackInfoView.findViewById(R.id.description_text);
        if ((radio.trackInfoDescription != null) && (radio.trackInfoDescription.length() > 0)) {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (description != null) {
                description.setText(radio.trackInfoDescription);
                description.setVisibility(View.VISIBLE);
                // The saved offset is applied only when a description is present. With none, the
                // ScrollView keeps its current position.
                final ScrollView scrollView = (ScrollView) radio.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // Scrolling is posted so it runs after the description has
                    // been laid out. Before layout the ScrollView has no content
                    // height and the restored offset would be lost.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, radio.trackInfoScrollY);
                        }
                    });
                }
            }
        } else {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);
            }
            if (description != null) {
                description.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Turns a lookup result into dialog 2. A real StreamInfo adds the song title and a block of
     * station figures, while null or StreamInfo.empty() shows the item's title alone.
     * onPrepareDialog also calls it directly for a stream uri equal to lastBadHtml. The pending
     * task and item are cleared at once, and the UI work runs in a posted runnable.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Cleared before posting so a second result or a cancel finds no task. All UI work goes
        // through handler, which was created with the activity and so runs on the main thread.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    if ((info != null) && (info != StreamInfo.empty())) {
                        // Build string from info
                        String title = item.title;
                        String linefeed = System.getProperty("line.separator");
                        // A non-empty song title goes under the title after two line separators,
                        // e.g. "Song" and "Live" give "Song\n\nLive" on Unix-style systems.
                        if (info.getSongTitle().length() > 0) {
                            title += linefeed + linefeed + info.getSongTitle();
                        }
                        trackInfoTitle = title;

                        // Status, listener counts, peak, maximum and bitrate each go on their own
                        // line in the shoutcast section. Artist, album and year are cleared so
                        // values from an earlier track do not show up.
                        String text =
                                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + linefeed +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + linefeed +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + linefeed +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + linefeed +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                        // The status line reads offline for status 0 and online for any other
                        // value. The listener line takes currentListeners first and
                        // uniqueListeners second.
                        trackInfoShoutcast = text;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = "";
                    }

                    // The description always comes from the item itself, whatever the lookup
                    // returned.
                    trackInfoDescription = item.description;
                    // Every new result opens scrolled to the top, unlike a dialog restored from
                    // the bundle.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * A null uri never counts as different; any non-null uri differs while lastBadHtml is null.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by its which argument.
        // Back or a touch outside goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the request, then asks before opening the system write-settings screen for this app.
     * The result comes back through onActivityResult with REQUEST_WRITE_SETTINGS; any answer other
     * than the positive button clears the request.
     */
    private void requestWriteSettingsPermission(int request, int arg) {
        // The pair is stored before the dialog so onActivityResult can resume the same request
        // once the settings screen closes.
        pendingPermRequest = request;
        pendingPermArg = arg;
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Must name this app's package, or the settings screen opens for
                                // another app.
                                intent.setData(Uri.parse("package:com.mivorio.dev665279.app975260"));
                                // The pending pair stays set while the settings screen is open;
                                // onActivityResult either carries it on or clears it.
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermRequest = -1;
                                pendingPermArg = -1;
                                break;
                            default:
                                pendingPermRequest = -1;
                                pendingPermArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermArg = -1;
                    }
                });
    }

    /**
     * request (menu group 1, 2 or 3) doubles as the permission request code, and
     * onRequestPermissionsResult maps it back to a RingtoneManager type. The pending pair is
     * stored first so the rationale dialog and the permission result can find the track index.
     */
    private void requestStoragePermissionThenSet(int request, int index) {
        pendingPermRequest = request;
        pendingPermArg = index;
        // Only WRITE_EXTERNAL_STORAGE is checked here; both callers have already found that
        // settings can be written.
        int status = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (status != PackageManager.PERMISSION_GRANTED) {
            // The rationale is shown only when the system asks for one. Otherwise the permission
            // is requested directly and the sound is set in onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermRequest, set at the top of this method,
                                        // becomes the request code, so onRequestPermissionsResult
                                        // maps the answer back to the same sound type.
                                        ActivityCompat.requestPermissions(Radio257932.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermRequest = -1;
                                        pendingPermArg = -1;
                                        break;
                                    default:
                                        pendingPermRequest = -1;
                                        pendingPermArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermRequest = -1;
                                pendingPermArg = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        request);
                // Returns with the pending pair still set; onRequestPermissionsResult reads the
                // index and then clears it.
                return;
            }
        } else {
            // Permission already granted: the sound is set now and the request is cleared. Any
            // other request does nothing.
            switch (request) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermRequest = -1;
            pendingPermArg = -1;
        }
    }

    /**
     * Request codes 1 to 3 come from requestStoragePermissionThenSet. An empty grantResults array
     * means the request was interrupted and counts as a refusal. The pending pair is cleared
     * whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The track index is taken from pendingPermArg as stored when the request was made. A
        // refusal only skips setAsSound.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Also cleared for codes passed to the superclass.
        pendingPermRequest = -1;
        pendingPermArg = -1;
    }

    /**
     * Brings an expandable list back in line with the manager: an expanded list is expanded again,
     * a saved one is reloaded with the 24-hour limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.refresh();

            // Status values other than EXPANDED and SAVED leave the list as it is.
            PlaylistStatus status = Radio257932_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MS);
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
        // Marks that this instance is being kept across a configuration change; onPause clears the
        // flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The superclass runs first, so the platform's own state, including managed dialogs, is
        // written before these keys.
        super.onSaveInstanceState(outState);

        // pendingItem is stored only when set, so its presence on restore marks a lookup in
        // progress.
        AudioItem item = pendingItem;
        if (item != null) {
            outState.putParcelable(PENDING_ITEM_STATE, item);
        }
        outState.putString(HTML_STATE, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live view only while info is showing. Otherwise the
        // key is absent and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollLayout = trackInfoView.findViewById(R.id.scrollview);
            if (scrollLayout != null) {
                trackInfoScrollY = scrollLayout.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        // The text fields are written even when no dialog is showing, so the last info survives
        // recreation and can refill a restored dialog.
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(IN_PROGRESS_ACTION, showRefreshProgress);
        outState.putBoolean(NEED_PROGRESS_ACTION, needRefreshAction);
        outState.putBoolean(IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on each start, so preference changes take effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start. The bind intent, like every hand-over in this class, uses player
        // type 3; keep all sites in step.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev665279.app975260.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache connection has no separate requested flag; only cacheBound, set in
        // onServiceConnected, prevents another bind.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when null, and onStop unregisters and nulls
        // it, so repeated starts never register twice.
        if (audioReceiver == null) {
            // The filter must name every action AudioServiceReceiver handles, or that broadcast
            // never reaches it.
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
            // These five actions are the ones PlaylistManagerReceiver tests for; a broadcast for
            // any other action is not delivered.
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.Radio257932.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257932.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257932.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257932.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // When audioService is still null, as on a first start, this does nothing and
        // onServiceConnected refreshes the controls instead.
        updateUiFromService();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless a save is already running.
        if (playlistExpandable && !Radio257932_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling stops the sync between items, because doInBackground checks isCancelled on
        // each loop step, and onPostExecute then skips the redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
            // Stops the once-a-second position loop so no tick runs while the activity is stopped.
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // Drop our view references
        trackTitleView = null;
        // View references are dropped and looked up again on next use.
        seekBar = null;
        hideRefreshSpinner();
    }



    @Override
    protected void onToolbarSwatchReady(int titleColor, int alternateColor) {
        // -1 means no toolbar colour; the controls keep their background.
        if (titleColor != -1) {
            toolbarColor = titleColor;
            // music_controls is the stub's id. Because the stub was inflated with View.NO_ID, this
            // finds the inflated controls only if radio_controls gives its root that same id.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // The alternate colour is applied even when no toolbar colour came; -1 there makes
        // applyThemeColors use the theme's text colour.
        applyThemeColors(alternateColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // Noop
    }

    private void applyThemeColors(int alternateColor) {
        // -1 means no colour supplied: the toolbar theme's colour is used. If the theme cannot be
        // resolved, accentColor keeps its previous value.
        if (alternateColor == -1) {
            int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                alternateColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                accentColor = alternateColor;
            }
        } else {
            accentColor = alternateColor;
        }

        // accentColorAlt starts as accentColor and is replaced by the theme's accent only when the
        // toolbar theme resolves.
        accentColorAlt = accentColor;
        int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), accentColor);
        }

        // Colour filters use SRC_IN, so each icon keeps its shape and takes accentColor as its
        // only colour.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Writes the list row, the playlist's playback state name and its current index to the
     * activity's own preferences; refreshList reads the row back when the list is shown again.
     */
    private void savePlaybackState() {
        // Store the current list position
        int index = 0;
        if (layoutManager != null) {
            // First fully visible row; NO_POSITION (-1), as with an empty list, is stored as 0.
            // Nothing is written without a layout manager.
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            // getPreferences gives this activity's own file, separate from the shared file
            // getPrefs opens.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        AudioService.PlaybackState playerState = playlist.playbackState;
                        editor.putString("playerState", playerState.name());

                        // Store the current track
                        int trackIndex = playlist.getCurrentIndex();
                        // This is the playlist's own current index, -1 when no track is current.
                        editor.putInt("currentTrack", trackIndex);
                    }

                    // commit writes synchronously, so the values are on disk before pausing
                    // continues.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Needs mounted external storage, a playlist and a valid index. Live streams are refused for
     * every sound type, and ringtones are also refused on devices without telephony. The work
     * itself is handed to SetRingtoneService.
     */
    private void setAsSound(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    // The whole item, the playlist's folder and the sound type go to
                    // SetRingtoneService, and the sound itself is set there.
                    Intent i = new Intent(this, SetRingtoneService.class);
                    i.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM", item);
                    i.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    i.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(i);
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
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Registered in onStart for SetRingtoneService's two result actions. Both branches are empty,
     * so a result changes nothing on this screen.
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

    /**
     * Brings the cache service's per-track records into line with files on disk and with what the
     * audio service is doing. The activity field must be set before execute. doInBackground runs
     * on a worker thread; onPostExecute runs on the main thread and alone touches the adapter.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute. doInBackground reads the playlist and both
         * services through it on the worker thread.
         */
        Radio257932 activity;

        @Override
        protected Object doInBackground(Object[] pObjects) {
            // bHasOnline stays true unless both the playlist and the cache service are present, in
            // which case NetworkState.isDownloadAllowed() decides whether QUEUED items are
            // retried.
            boolean bHasOnline = true;
            boolean bChanged = false;
            AudioItem playingItem;
            String trackUri;
            boolean bPlaying;
            boolean bCurrent;
            boolean bFound;
            CacheItem item;
            int count;
            int i;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                bHasOnline = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    bPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the compared item is
                    // AudioItem.empty(), and bCurrent is only acted on together with bPlaying.
                    playingItem = bPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = activity.playlist.size();
                    bChanged = false;
                    // The loop stops early once the task is cancelled; records already changed
                    // stay changed.
                    for (i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            trackUri = audioItem.uri;
                            bCurrent = audioItem.isSameAs(playingItem);
                            // Only items the cache service already tracks have their records
                            // checked here, but the play-state update below runs for any item that
                            // is the current track.
                            if (activity.audioCacheService.isTracked(trackUri)) {
                                item = activity.audioCacheService.getItem(trackUri);
                                // Saved items whose cache file has gone are marked unsaved.
                                // DOWNLOADED items that are not yet saved are marked saved when
                                // the file exists, otherwise they are reset to NONE.
                                if (item.saved) {
                                    // Check if file actually exists
                                    bFound = ((activity.audioCacheService != null) &&
                                            (item.fileName != null) &&
                                            (item.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getCachePath(item.fileName))).exists());
                                    if (!bFound) {
                                        activity.audioCacheService.setItemSaved(trackUri, false);
                                        bChanged = true;
                                    }
                                } else {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Check if file actually exists
                                        bFound = ((activity.audioCacheService != null) &&
                                                (item.fileName != null) &&
                                                (item.fileName.length() > 0) &&
                                                (new File(activity.audioCacheService.getCachePath(item.fileName))).exists());
                                        if (bFound) {
                                            activity.audioCacheService.setItemSaved(trackUri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                        }
                                        bChanged = true;
                                    }
                                }

                                // Retry items that were queued for download
                                CacheItem.CacheState state = item.state;
                                // QUEUED items are downloaded again when the device is online,
                                // unless they are live streams or not downloadable.
                                if (bHasOnline && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else {
                                    // A playing or streaming item that isn't the current track is set back to STOPPED
                                    if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                        // Only the current track of the playing playlist may stay
                                        // PLAYING or STREAMING; every other track in those states
                                        // becomes STOPPED.
                                        if (!bPlaying || !bCurrent) {
                                            activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
                                            bChanged = true;
                                        }
                                    }
                                }
                            }

                            // The current track's cache state follows the player. Streaming and
                            // local playback get different states, and paused gets PAUSED.
                            if (bPlaying && bCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.PLAYING);
                                    }
                                    bChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.PAUSED);
                                    bChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; play states are left as
                    // they are.
                    count = activity.playlist.size();
                    bChanged = false;
                    for (i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            trackUri = audioItem.uri;
                            if (activity.audioCacheService.isTracked(trackUri)) {
                                item = activity.audioCacheService.getItem(trackUri);
                                if (item.saved) {
                                    // Check if file actually exists
                                    bFound = ((activity.audioCacheService != null) &&
                                            (item.fileName != null) &&
                                            (item.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getCachePath(item.fileName))).exists());
                                    if (!bFound) {
                                        activity.audioCacheService.setItemSaved(trackUri, false);
                                        bChanged = true;
                                    }
                                } else {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Check if file actually exists
                                        bFound = ((activity.audioCacheService != null) &&
                                                (item.fileName != null) &&
                                                (item.fileName.length() > 0) &&
                                                (new File(activity.audioCacheService.getCachePath(item.fileName))).exists());
                                        if (bFound) {
                                            activity.audioCacheService.setItemSaved(trackUri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                        }
                                        bChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }
            // The Boolean tells onPostExecute whether any record changed and the rows need
            // redrawing.
            return new Boolean(bChanged);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object results) {
            // The list is redrawn only when the task finished normally and changed at least one
            // record.
            if (!isCancelled()) {
                Boolean b = (Boolean) results;
                if (b.booleanValue()) {
                    // Update display
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    // Checks the cache records of the playlist's items against the files on disk, in place of a
    // check that is still running
    private void startCacheSync() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        // A new task is made each time, since an AsyncTask can be executed only once.
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Asks the manager service to load the saved list. The answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, which expands the list when none was loaded.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257932.PlaylistManager.action.LOAD", null, this,
                Radio257932_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // 0 is passed while track info is showing, PLAYLIST_MAX_AGE_MS otherwise.
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Sends the current playlist to be written to PLAYLIST_FILENAME. Completion arrives as
     * PLAYLIST_SAVED, which the receiver accepts without acting on it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257932.PlaylistManager.action.SAVE", null, this,
                Radio257932_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist is handed over through the manager before the SAVE intent starts, so the
        // service saves this instance.
        Radio257932_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257932.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Radio257932_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = KEY_PREFIX + "radio_playlist_975260_665279_257932";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getDefaultPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // A new resource-keyed playlist with the same key and id as onCreate is handed over before
        // the EXPAND intent starts. The expanded list is saved afterwards, and the spinner stays
        // until EXPANDED or ERROR_EXPANDING arrives.
        Radio257932_PlaylistManager.setCurrentPlaylist(builder.build());
        // The four resource ids name the arrays the manager expands from, the same ones onCreate
        // builds a fixed list from.
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID", RESOURCES_ID);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID", TRACK_TITLES_ID);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID", TRACK_DESCRIPTIONS_ID);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID", TRACK_TYPES_ID);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    // Brings the given playlist in line with the one held by the audio service and hands it over
    private void syncServicePlaylist(Playlist target) {
        // Nothing happens without both a service and a target. With a service but no service
        // playlist, target is handed over without any index or state carried across.
        if ((audioService != null) && (target != null)) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's playlist state differs from this activity's, the service's
                // position is carried over to target. A service playing some other playlist is
                // left untouched.
                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSameAs(target)) {
                        return;
                    }
                    // For example, if the service is on index 4 and its item 4 is the item
                    // playing, target's index becomes 4 when that index is valid there. If the
                    // service's index were -1 and the playing item sat at position 2 of target,
                    // target would move to 2.
                    int index = audioServicePlaylist.getCurrentIndex();
                    // If the service's own index is unset (-1) or no longer matches the item
                    // actually playing, the position is found in target, first by the item and
                    // then by its uri. A missing item leaves the index at -1.
                    if ((index == -1) ||
                            !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playerItem = audioService.getCurrentItem();
                        if (playerItem != null) {
                            index = target.indexOf(playerItem);
                            if (index == -1) {
                                index = target.indexOfUri(playerItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // target's current index only changes for a valid position, so a track that
                    // cannot be found keeps target's own index.
                    if (target.isValidIndex(index)) {
                        target.setCurrentIndex(index);
                    }
                }
                // target takes on the service's playback state before the service gets it, so both
                // report the same state.
                target.playbackState = audioService.getState();
            }
            // The service gets target even when it had no playlist before.
            audioService.setPlaylist(target);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the manager's results on the main thread, where local broadcasts are delivered. A
     * loaded or expanded list replaces playlist and is synced with the service. A missing saved
     * list triggers an expand, and among the errors only an expand error changes the UI.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev665279.app975260.Radio257932.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced below, so this compares the service's
                // playlist with the old list. A null service playlist counts as a match, and so
                // does a null audioService never reaching the later setPlaylist.
                boolean isPlaylistMatch = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                // A loaded list always starts with repeat OFF and the stored or current shuffle
                // mode, whatever modes it was saved with.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getDefaultPlaylistMode();

                // A null playlist from the manager leaves the current list in place.
                Playlist p = Radio257932_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    // Because playlist is already the new list when syncServicePlaylist runs, that
                    // method's matches test compares the service's list with the new list.
                    playlist = p;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // After loading, the list is synced with the service, redrawn and saved again.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The sync runs only while the cache service is bound; otherwise
                    // onServiceConnected starts one when the binding arrives.
                    if (cacheBound) {
                        startCacheSync();
                    }

                    // Save expanded playlist
                    savePlaylist();

                    // Reset audio service playlist
                    if (isPlaylistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Refreshes the controls after the swap; it acts only if the service now holds
                    // an equal list.
                    updateUiFromService();

                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.mivorio.dev665279.app975260.Radio257932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list: the list is rebuilt by expanding instead.
                expandPlaylist();
            } else if ("com.mivorio.dev665279.app975260.Radio257932.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaylistMatch = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getDefaultPlaylistMode();

                Playlist p = Radio257932_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshList();

                    // Reset audio service playlist
                    if (isPlaylistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is hidden even when no playlist came back.
                hideRefreshSpinner();
            } else if ("com.mivorio.dev665279.app975260.Radio257932.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev665279.app975260.Radio257932.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // valueOf throws if the status extra names no PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(s);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies the repeat mode to the service and to the playlist, and stores it as "REPEAT_MODE"
     * in the shared audio preferences. A toast shows only for non-empty text.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save default repeat mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * A stored PLAYLIST_MODE wins. Without one, the playlist's mode is used, then the service's,
     * then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getDefaultPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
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
     * The shuffle mode goes on both this playlist and the service's, which can be the same object,
     * and is stored as "PLAYLIST_MODE".
     */
    private void setPlaybackMode(Playlist.ShuffleMode shuffle, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
        }

        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = shuffle;
        }

        // Save default shuffle mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            // One Toast is reused so quick repeated toggles replace its text instead of queueing
            // toasts.
            if (this.toast == null) {
                // Created once with empty text, so every reuse keeps LENGTH_SHORT.
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Moves the playlist to index, hands the list to the service and sends a play intent for that
     * index. If the connection is gone, the same intent is used to bind again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set before the row is looked up. Without an adapter or item, nothing
            // plays but the current index has still moved.
            playlist.setCurrentIndex(index);
        }
        AudioItem song = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so nothing plays until refreshList has installed one.
        song = adapter != null ? adapter.getItem(index) : null;
        if (song != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Only the track index travels in the play intent; the playlist itself was set on
                // the service just before.
                intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", index);
                startService(intent);

                // Ensure UI updates
                if (trackTitleView != null) {
                    // Clearing the cached title view is what makes updateUiFromService write the
                    // new title, since that method only sets the title while trackTitleView is
                    // null; setTitleText then looks the view up again.
                    trackTitleView = null;
                }
                // If the connection was lost, the service is bound again with the play intent and
                // the UI updates in onServiceConnected.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    // The play intent, with its action and index extra, doubles as the bind
                    // intent.
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateUiFromService();
                }
            }
        }
    }

    /**
     * Named preferences shared by the audio screens; the list position goes to the activity's own
     * preferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev665279.app975260.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Decides whether a sound request from groups 1 to 3 can skip the write-settings screen and go
     * straight to the storage step.
     */
    private boolean canWriteSettings() {
        boolean result;
        // Below Android 6.0 (API 23) the write-settings permission is granted at install time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            result = true;
        } else {
            result = Settings.System.canWrite(this);
        }
        return result;
    }
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean result;
        if (tm != null) {
            // PHONE_TYPE_NONE means the device has no voice radio, so ringtones are neither
            // offered nor set.
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            } else {
                result = true;
            }
        } else {
            // A missing TelephonyManager counts as telephony.
            result = true;
        }
        return result;
    }

    /**
     * Installs or updates the adapter, scrolls to the saved row and consumes any pending autoplay
     * request once the service is known.
     */
    private void refreshList() {
        if ((recyclerView == null)) {
            return;
        }

        // The adapter is created once; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio257932));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved list position
        int index = 0;
        // Scrolls back to the row stored by savePlaybackState, or 0 if none was stored.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Without a service the autoplay request is kept, and onServiceConnected tries it instead.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isPlaylistMatch = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay only fires when the service is stopped, or is paused on a different
                // playlist. The request is consumed either way, so it is tried at most once.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean isPlaylistMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistMatch)) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Brings the title, time and play/pause buttons in line with the service when it holds this
     * playlist. It is called on connection, at start, after a play, on a Playing broadcast and
     * after a load.
     */
    private void updateUiFromService() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is written only before the title view has been looked up; playTrack
                // clears that view to force a refresh.
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                // Set initial time field to current time
                int pos = audioService.getPosition();
                setCurrentTimeText((pos != -1) ? TimeFormatter.format(pos) : "0:00");
                // The once-a-second position loop starts only while playing.
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    // Callbacks are removed first, so repeated calls leave only one position loop
                    // running.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            // The buttons follow isPlaying even when the service has no track loaded.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * True when the service holds an equal playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Stopping always leaves the time view visible.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            // Starting is allowed before the time view exists; each tick checks for the view
            // itself.
            blinker.start();
        }
    }

    /**
     * Without a refresh menu item the request is only remembered in showRefreshProgress, and
     * onCreateOptionsMenu replays it once the item exists. With an item, the flag is cleared
     * because nothing is left to replay.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            // The refresh item's action view is expanded to show the spinner.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            showRefreshProgress = false;
        } else {
            showRefreshProgress = true;
        }
    }

    /**
     * The flag is cleared either way, so a stale request is not replayed by onCreateOptionsMenu.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        showRefreshProgress = false;
    }
}
